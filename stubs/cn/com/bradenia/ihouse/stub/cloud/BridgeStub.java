package cn.com.bradenia.ihouse.stub.cloud;

import cn.com.bradenia.ihouse.protocol.asp.AttributeType;
import cn.com.bradenia.ihouse.protocol.asp.v1.AspV1;
import cn.com.bradenia.ihouse.protocol.asp.v1.AttributeV1;
import cn.com.bradenia.ihouse.service.IServiceType;
import cn.com.bradenia.ihouse.util.DBGMessage;

import com.bradenia.portal.ipc.api.BridgeProtocol;
import com.bradenia.portal.ipc.api.GatewayInfoForBridge;
import com.bradenia.portal.ipc.api.LoginResultFromBridge;
import com.bradenia.portal.ipc.api.MobileInfoForBridge;
import com.bradenia.portal.ipc.api.MobileLoginResult;
import com.bradenia.portal.ipc.api.Peer;
import com.bradenia.portal.ipc.api.ServiceMessage;
import com.bradenia.river.portal.bridge.ipc.cfg.DefaultConfig;
import com.bradenia.river.portal.bridge.ipc.service.ServiceType;
import com.bradenia.river.portal.bridge.ipc.service.relay.RelayCodec;
import com.bradenia.river.portal.bridge.ipc.service.relay.RelayMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.session.IoSession;

/**
 * Stand-in for the cloud bridge (relay server, a server that can't be had): a plain server on
 * 127.0.0.1:port over the project's own MinaServer, BridgeProtocol and SSL. It accepts a gateway
 * login carrying the token the router stand-in issued for that gid, answers keep-alives, and relays
 * for mobiles. A mobile logs in with gid, user name and password, which go to the (last logged-in)
 * gateway as a mobile login push (serial 2); the gateway's accountVerification answers it. A
 * logged-in mobile's ASP packets go to the gateway as relay messages (serial 0, service 1) and the
 * gateway's relay messages for that mobile's token come back to it. When a mobile leaves, the
 * gateway gets notifyPeerOffline (serial 1). Mobiles are: Mobile objects (mobileLogin, for tests),
 * text clients on 127.0.0.1:port+1 (see the README), or Avro clients calling mobilelogin/request.
 */
public class BridgeStub implements BridgeProtocol {

	public final AtomicInteger gatewayLogins = new AtomicInteger();
	public final AtomicInteger keepalives = new AtomicInteger();
	private final Map<Long, String> tokens = new ConcurrentHashMap<Long, String>();
	private final Map<String, Mobile> mobiles = new ConcurrentHashMap<String, Mobile>();
	private final StubServer server;
	private volatile IoSession gateway;
	private ServerSocket lines;

	public BridgeStub(byte[] keyStore, String passwd) {
		server = new StubServer(keyStore, passwd, BridgeProtocol.class, this);
		server.closeListener = new StubServer.CloseListener() {
			@Override
			public void closed(IoSession session) {
				if (session == gateway)
					gateway = null;
				for (Mobile m : mobiles.values())
					if (m.session == session)
						m.logout();
			}
		};
	}

	/** Avro on 127.0.0.1:port, mobiles' text lines on 127.0.0.1:port+1. */
	public void start(int port) throws IOException {
		server.start(port);
		lines = new ServerSocket(port + 1, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLines();
			}
		}, "BridgeStub-lines");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		server.stop();
		try {
			if (lines != null)
				lines.close();
		} catch (IOException e) {
			DBGMessage.printExcepiton(e);
		}
	}

	public int getPort() {
		return server.getPort();
	}

	/** Called by the router stand-in: the token a gateway of this gid logs in with. */
	String issueToken(long gid) {
		String token = UUID.randomUUID().toString();
		tokens.put(gid, token);
		return token;
	}

	/** Closes the gateway's link, as a bridge that goes away would. */
	public void closeGateway() {
		IoSession g = gateway;
		if (g != null)
			g.close(true);
	}

	/** A mobile's login, pushed to the gateway; the answer comes through awaitLogin. */
	public Mobile mobileLogin(long gid, String username, String passwd) throws IOException {
		return login(new Mobile(gid, UUID.randomUUID().toString().substring(0, 8), null), username, passwd);
	}

	private Mobile login(Mobile m, String username, String passwd) throws IOException {
		mobiles.put(m.token, m);
		server.push(gateway, DefaultConfig.GATEWAY_MOBILE_REQUEST_RECEIVED, new MobileInfoForBridge(m.gid, username, passwd, m.token));
		return m;
	}

	@Override
	public LoginResultFromBridge gatwaylogin(GatewayInfoForBridge gatewayInfo) {
		if (!gatewayInfo.getToken().equals(tokens.get(gatewayInfo.getGid())))
			return LoginResultFromBridge.FAILURE;
		gateway = server.caller();
		gatewayLogins.incrementAndGet();
		DBGMessage.println(2, "bridge: gateway " + gatewayInfo.getGid() + " logged in");
		return LoginResultFromBridge.SUCCESS;
	}

	@Override
	public Void mobilelogin(MobileInfoForBridge mobileInfo) {
		try {
			login(new Mobile(mobileInfo.getGid(), mobileInfo.getMobileToken(), server.caller()),
					mobileInfo.getUsername(), mobileInfo.getPasswd());
		} catch (IOException e) {
			DBGMessage.printExcepiton(e);
		}
		return null;
	}

	@Override
	public void request(ServiceMessage message) {
		try {
			RelayMessage relay = (RelayMessage) RelayCodec.decode(message.getServicePack());
			Mobile m = relay == null ? null : mobiles.get(relay.getMobiletoken());
			if (m == null) {
				DBGMessage.println(1, "bridge: relay message for no mobile");
			} else if (server.caller() == gateway) {
				m.deliver(bytes(relay.getData()));
			} else if (m.loggedIn) {
				m.send(bytes(relay.getData()));
			}
		} catch (IOException e) {
			DBGMessage.printExcepiton(e);
		}
	}

	@Override
	public void accountVerification(MobileLoginResult result) {
		Mobile m = mobiles.get(result.getMobileToken());
		if (m != null)
			m.loginResult(result.getSuccess());
	}

	@Override
	public int keepalive(int heartbeat) {
		keepalives.incrementAndGet();
		return heartbeat;
	}

	private static byte[] bytes(ByteBuffer b) {
		byte[] data = new byte[b.remaining()];
		b.get(data);
		return data;
	}

	/** A mobile as the bridge sees it: its token, and where its packets go. */
	public class Mobile {
		public final String token;
		private final long gid;
		private final IoSession session;// null: a local mobile, its packets are queued
		private final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		private volatile boolean loggedIn;

		private Mobile(long gid, String token, IoSession session) {
			this.gid = gid;
			this.token = token;
			this.session = session;
		}

		/** TRUE or FALSE as the gateway answered, null if it did not answer in time. */
		public Boolean awaitLogin(long millis) throws InterruptedException {
			Object o = received.poll(millis, TimeUnit.MILLISECONDS);
			return o instanceof Boolean ? (Boolean) o : null;
		}

		/** The next ASP packet the gateway sent this mobile, or null. */
		public byte[] receive(long millis) throws InterruptedException {
			Object o = received.poll(millis, TimeUnit.MILLISECONDS);
			return o instanceof byte[] ? (byte[]) o : null;
		}

		public void send(byte[] asp) throws IOException {
			RelayMessage relay = new RelayMessage(gid, token, ByteBuffer.wrap(asp));
			server.push(gateway, DefaultConfig.SERVICE_MESSAGE_RECEIVED,
					new ServiceMessage(ServiceType.RELAY_SERVICE, RelayCodec.encode(relay)));
		}

		public void logout() {
			if (mobiles.remove(token) != null && loggedIn) {
				try {
					server.push(gateway, DefaultConfig.NOTIFY_PEER_OFFLINE, new Peer(token));
				} catch (IOException e) {
					DBGMessage.printExcepiton(e);
				}
			}
		}

		void loginResult(boolean success) {
			loggedIn = success;
			if (!success)
				mobiles.remove(token);
			if (session == null) {
				received.add(success);
				return;
			}
			try {
				server.push(session, DefaultConfig.MOBILE_LOGIN_RESPONSE_RECEIVED, success ? LoginResultFromBridge.SUCCESS : LoginResultFromBridge.FAILURE);
			} catch (IOException e) {
				DBGMessage.printExcepiton(e);
			}
		}

		void deliver(byte[] asp) throws IOException {
			if (session == null) {
				received.add(asp);
			} else {
				RelayMessage relay = new RelayMessage(gid, token, ByteBuffer.wrap(asp));
				server.push(session, DefaultConfig.SERVICE_MESSAGE_RECEIVED,
						new ServiceMessage(ServiceType.RELAY_SERVICE, RelayCodec.encode(relay)));
			}
		}
	}

	private void acceptLines() {
		while (!lines.isClosed()) {
			try {
				final Socket s = lines.accept();
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						serveLines(s);
					}
				}, "BridgeStub-mobile");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				DBGMessage.println(2, "bridge: mobile port closed");
			}
		}
	}

	/**
	 * One text mobile: "LOGIN user password [gid]", then "ASP hex" (an ASP packet) or "XML text"
	 * (wrapped in an ASP V1 packet of service 9). Answers: "LOGIN OK|FAILED|NO ANSWER", and "ASP hex"
	 * (plus "XML text" for service 9 data) for each packet the gateway sends this mobile.
	 */
	private void serveLines(Socket s) {
		Mobile m = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			final PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			String line;
			while ((line = in.readLine()) != null) {
				String[] w = line.trim().split(" ", 2);
				if (w[0].equals("LOGIN") && w.length == 2) {
					String[] a = w[1].split(" ");
					long gid = a.length > 2 ? Long.parseLong(a[2]) : tokens.keySet().iterator().next();
					m = mobileLogin(gid, a[0], a.length > 1 ? a[1] : "");
					Boolean ok = m.awaitLogin(10000);
					out.println("LOGIN " + (ok == null ? "NO ANSWER" : ok ? "OK" : "FAILED"));
					if (Boolean.TRUE.equals(ok))
						printReplies(m, out);
				} else if (m != null && w[0].equals("ASP") && w.length == 2) {
					m.send(hex(w[1]));
				} else if (m != null && w[0].equals("XML") && w.length == 2) {
					m.send(new AspV1((short) 0xFF, (short) IServiceType.XML_SERVICE, (byte) 0, Arrays.asList(
							new AttributeV1(AttributeType.DATA, w[1].getBytes("UTF-8")))).getBytes());
				} else {
					out.println("ERROR expected LOGIN user password [gid], ASP hex or XML text");
				}
			}
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		} finally {
			if (m != null)
				m.logout();
			try {
				s.close();
			} catch (IOException e) {
				DBGMessage.printExcepiton(e);
			}
		}
	}

	private void printReplies(final Mobile m, final PrintWriter out) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (mobiles.containsKey(m.token)) {
						byte[] asp = m.receive(500);
						if (asp == null)
							continue;
						StringBuilder sb = new StringBuilder("ASP ");
						for (byte b : asp)
							sb.append(String.format("%02X", b));
						out.println(sb);
						AspV1 v1 = asp[0] == 1 ? AspV1.parse(asp, 0, asp.length) : null;
						if (v1 != null && v1.getServicePort() == IServiceType.XML_SERVICE)
							for (AttributeV1 a : v1.getAttrs())
								out.println("XML " + new String(a.getValue(), "UTF-8"));
					}
				} catch (Exception e) {
					DBGMessage.printExcepiton(e);
				}
			}
		}, "BridgeStub-replies");
		t.setDaemon(true);
		t.start();
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
