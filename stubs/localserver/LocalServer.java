/*
 * Stand-in for the local TCP server (it can't be had): a plain server on 127.0.0.1 that accepts the
 * gateway's link (para.db localServer), speaks the project's own MinaProtocol frames, answers
 * keep-alives, and lets a test or a person authenticate a user through the gateway, forward that
 * user's ASP packets, and send NOTICE_CLIENT_OFFLINE and NOTICE_LOGIN_TCPSERVER.
 */
package localserver;

import cn.com.bradenia.ihouse.protocol.asp.AttributeType;
import cn.com.bradenia.ihouse.protocol.asp.v1.AspV1;
import cn.com.bradenia.ihouse.protocol.asp.v1.AttributeV1;
import cn.com.bradenia.ihouse.protocol.mina.CmdEnum;
import cn.com.bradenia.ihouse.protocol.mina.FunCodeEnum;
import cn.com.bradenia.ihouse.protocol.mina.MinaProtocol;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LocalServer implements Runnable {
	private ServerSocket _server;
	private volatile Socket _link;
	private volatile int _links = 0;
	private volatile boolean _answerKeepAlive = true;
	private final BlockingQueue<MinaProtocol> _received = new LinkedBlockingQueue<MinaProtocol>();

	public void start(int port) throws Exception {
		_server = new ServerSocket(port, 4, InetAddress.getByName("127.0.0.1"));
		new Thread(this, "LocalServer:" + port).start();
	}

	public void stop() {
		try {
			_server.close();
			if (_link != null)
				_link.close();
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		}
	}

	/** Accepts one gateway link at a time; a new link replaces the old one. */
	public void run() {
		while (!_server.isClosed()) {
			try {
				Socket sock = _server.accept();
				if (_link != null)
					_link.close();
				_link = sock;
				_links++;
				DBGMessage.println(2, "gateway linked from " + sock.getRemoteSocketAddress());
				final Socket s = sock;
				new Thread(new Runnable() {
					public void run() {
						read(s);
					}
				}, "LocalServer link").start();
			} catch (Exception e) {
				if (!_server.isClosed())
					DBGMessage.printExcepiton(e);
			}
		}
	}

	/** Cuts frames out of the stream with MinaProtocol.check; bytes before a frame are skipped. */
	private void read(Socket sock) {
		byte[] buf = new byte[64 * 1024 + 64];
		int len = 0;
		try {
			InputStream in = sock.getInputStream();
			int n;
			while ((n = in.read(buf, len, buf.length - len)) > 0) {
				len += n;
				int frameLen;
				while (len > 0 && (frameLen = MinaProtocol.check(buf, 0, len)) <= len) {
					if (frameLen < 0) {
						System.arraycopy(buf, 1, buf, 0, --len);
						continue;
					}
					received(MinaProtocol.parse(Arrays.copyOf(buf, frameLen)));
					System.arraycopy(buf, frameLen, buf, 0, len -= frameLen);
				}
			}
		} catch (Exception e) {
			DBGMessage.println(1, "gateway link: " + e);
		}
	}

	private void received(MinaProtocol packet) throws Exception {
		DBGMessage.printMsg(2, "from gateway " + packet.getCmd() + " " + packet.getFunCode() + " : ",
				packet.getUserData());
		if (packet.getCmd() == CmdEnum.FORWARD)
			DBGMessage.println(2, "forwarded: " + new String(packet.getUserData(), "UTF-8"));
		if (packet.getFunCode() == FunCodeEnum.KEEP_LIVE && _answerKeepAlive)
			send(MinaProtocol.newControlPacket(FunCodeEnum.KEEP_LIVE, packet.getSno(), packet.getUserData()).getBytes());
		_received.offer(packet);
	}

	/** Whether keep-alives are answered (on by default). */
	public void answerKeepAlive(boolean answer) {
		_answerKeepAlive = answer;
	}

	/** Number of gateway links accepted so far. */
	public int links() {
		return _links;
	}

	/** Next frame from the gateway with this function code, or null after timeoutMs. */
	public MinaProtocol next(FunCodeEnum funCode, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		MinaProtocol p;
		while ((p = _received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
			if (p.getFunCode() == funCode)
				return p;
		}
		return null;
	}

	public synchronized void send(byte[] bytes) throws Exception {
		OutputStream out = _link.getOutputStream();
		out.write(bytes);
		out.flush();
	}

	/** AUTHENTICATION: client id (16), gateway id (4), user name, 0, password. Returns the sno. */
	public byte authenticate(byte[] id16, int gid, String user, String password) throws Exception {
		ByteBuffer bb = ByteBuffer.allocate(16 + 4 + user.length() + 1 + password.length());
		bb.put(id16).putInt(gid).put(user.getBytes()).put((byte) 0).put(password.getBytes());
		MinaProtocol p = MinaProtocol.newControlPacket(FunCodeEnum.AUTHENTICATION, bb.array());
		send(p.getBytes());
		return p.getSno();
	}

	/** FORWARD of an XML request (service type 9) in an ASP V1 packet from the client id16. */
	public void forwardXml(int gid, byte[] id16, String xml) throws Exception {
		AspV1 asp = new AspV1((short) 0, (short) 9, (byte) 0,
				Collections.singletonList(new AttributeV1(AttributeType.DATA, xml.getBytes("UTF-8"))));
		send(MinaProtocol.newForwordPacket(gid, id16, asp.getBytes()).getBytes());
	}

	/** NOTICE_CLIENT_OFFLINE: client id (16), reason (1). */
	public void noticeClientOffline(byte[] id16, byte reason) throws Exception {
		byte[] udata = Arrays.copyOf(id16, 17);
		udata[16] = reason;
		send(MinaProtocol.newControlPacket(FunCodeEnum.NOTICE_CLIENT_OFFLINE, udata).getBytes());
	}

	/** NOTICE_LOGIN_TCPSERVER: port (2), IPv4 address (4) of the server the gateway moves to. */
	public void noticeLoginTcpServer(InetSocketAddress addr) throws Exception {
		byte[] udata = ByteBuffer.allocate(6).putShort((short) addr.getPort()).put(addr.getAddress().getAddress()).array();
		send(MinaProtocol.newControlPacket(FunCodeEnum.NOTICE_LOGIN_TCPSERVER, udata).getBytes());
	}

	/**
	 * java -cp ... localserver.LocalServer [port] (default 9100), then one command a line:
	 * auth ID USER PASSWORD | xml ID XML | offline ID | login HOST:PORT, where ID is a number
	 * naming the 16-byte client id; the gateway id is para.db's (10001) unless -Dgid=N says otherwise.
	 */
	public static void main(String[] args) throws Exception {
		LocalServer server = new LocalServer();
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 9100);
		int gid = Integer.getInteger("gid", 10001);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split(" ", 3);
			try {
				byte[] id = w.length > 1 && !w[0].equals("login") ? Arrays.copyOf(ToolFunc.int2byte(Integer.parseInt(w[1])), 16) : null;
				if (w[0].equals("auth") && w.length == 3)
					server.authenticate(id, gid, w[2].split(" ")[0], w[2].split(" ")[1]);
				else if (w[0].equals("xml") && w.length == 3)
					server.forwardXml(gid, id, w[2]);
				else if (w[0].equals("offline") && w.length == 2)
					server.noticeClientOffline(id, (byte) 0);
				else if (w[0].equals("login") && w.length == 2) {
					String[] hp = w[1].split(":");
					server.noticeLoginTcpServer(new InetSocketAddress(hp[0], Integer.parseInt(hp[1])));
				} else
					System.out.println("auth ID USER PASSWORD | xml ID XML | offline ID | login HOST:PORT");
			} catch (Exception e) {
				DBGMessage.printExcepiton(e);
			}
		}
		server.stop();
	}
}
