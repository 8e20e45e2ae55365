package cn.com.bradenia.ihouse.gateway.box;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.bradenia.ihouse.SQLite.Account;
import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.PlcNodeUserInfo;
import cn.com.bradenia.ihouse.gateway.Client;
import cn.com.bradenia.ihouse.gateway.Gateway;
import cn.com.bradenia.ihouse.gateway.MainBundle;
import cn.com.bradenia.ihouse.gateway.cloud.MessageHandler;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.networking.NetworkingContext;
import cn.com.bradenia.ihouse.networking.ReadPlcChipFullInfo;
import cn.com.bradenia.ihouse.plcHandle.PlcState;
import cn.com.bradenia.ihouse.plcHandle.task.TaskManager;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.ApplicationProtocol;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test side of the USB adapter stand-in: starts the gateway through GatewayHost, connects to the
 * stand-in's port and plays the PLC chip with interface-protocol frames (0x9F frames encoded with
 * PlcCodecFactory). It also logs a client in whose payloads enter and leave through the services
 * BootStrap binds.
 */
public class PlcChip {
	/** The chip's EID; its first 4 bytes, little-endian, are the coordinator AID. */
	public static final byte[] EID = { 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88 };
	public static final int COORDINATOR = ToolFunc.byte2intLittleEndian(EID, 0, 4);

	public final GatewayHost host = new GatewayHost();
	public final BlockingQueue<Payload> toClient = new LinkedBlockingQueue<Payload>();
	private final BlockingQueue<InterfaceProtocol> frames = new LinkedBlockingQueue<InterfaceProtocol>();
	private Socket socket;
	private OutputStream out;
	private Client client;

	/** Starts the gateway and connects as the chip. */
	public PlcChip start() throws Exception {
		// Each start of the box is a new process, but here the PLC singletons keep the last
		// start's state: put them back to a process start's.
		NetworkingContext.getInstance().setPhase(new ReadPlcChipFullInfo());
		PlcState.getInstance().plcCommunitcationEnd();
		host.start();
		for (int i = 0; i < 200 && PlcBundle.getDevSQLite() == null; i++)
			Thread.sleep(100);
		long end = System.currentTimeMillis() + 20000;
		while (socket == null) {
			try {
				socket = new Socket("127.0.0.1", Integer.getInteger("pl2303.port", 9300));
			} catch (IOException e) {
				assertTrue("adapter stand-in not listening", System.currentTimeMillis() < end);
				Thread.sleep(100);
			}
		}
		out = socket.getOutputStream();
		final InputStream in = socket.getInputStream();
		Thread reader = new Thread("chip-reader") {
			public void run() {
				byte[] buf = new byte[4096];
				int len = 0;
				try {
					for (int n; (n = in.read(buf, len, buf.length - len)) > 0;) {
						len += n;
						int begin;
						while ((begin = ToolFunc.byteSearch(buf, 0, len, (byte) 0x9F)) >= 0) {
							byte[] f = Arrays.copyOfRange(buf, begin, len);
							int flen = PlcCodecFactory.decrypt(f, f.length);
							if (flen <= 0)
								break;
							frames.add(InterfaceProtocol.parse(null, Arrays.copyOf(f, flen)));
							System.arraycopy(buf, begin + flen, buf, 0, len -= begin + flen);
						}
					}
				} catch (Exception e) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		return this;
	}

	/** Detaches the adapter, waits for the gateway to stop and logs the client out. */
	public void stop() throws Exception {
		if (client != null)
			Gateway.getLoginedClients().remove(client);
		host.detach();
		if (socket != null)
			socket.close();
		host.awaitStop();
		TaskManager.getInstance().cancleScanningTask();
		while (!TaskManager.getInstance().isEmpty())
			TaskManager.getInstance().deleteErrorTask(TaskManager.getInstance().getFristTask());
	}

	/** Sends one frame as the chip: ctrl, two info bytes, payload, checksums, then encoded. */
	public void send(int ctrl, byte[] payload) throws Exception {
		byte[] b = new InterfaceProtocol(null, (byte) ctrl, payload).getBytes();
		PlcCodecFactory.encrypt(b, b.length);
		sendRaw(b);
	}

	public void sendRaw(byte[] b) throws IOException {
		out.write(b);
		out.flush();
	}

	/** An operation payload: direction bit and instruction, then data. */
	public static byte[] op(int dirInstr, byte[] data) {
		return ByteBuffer.allocate(1 + data.length).put((byte) dirInstr).put(data).array();
	}

	/** Chip full info: company, chip code, version, AID length 0, EID, SID, PANID, no groups. */
	public static byte[] chipInfo(short panid) {
		return ByteBuffer.allocate(25).put("ES".getBytes()).put("SSC16".getBytes()).put(new byte[4]).put((byte) 0)
				.put(EID).put(new byte[2]).put(ToolFunc.short2byteLittleEndian(panid)).array();
	}

	/** The next frame from the gateway with this ctrl (and instruction for ctrl 0x20/0x21, else -1). */
	public InterfaceProtocol expect(int ctrl, int instr, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		for (long left; (left = end - System.currentTimeMillis()) > 0;) {
			InterfaceProtocol f = frames.poll(left, TimeUnit.MILLISECONDS);
			if (f != null && f.getCtrl() == ctrl && (instr < 0 || (f.getPayload()[0] & 0x7F) == instr))
				return f;
		}
		return null;
	}

	public InterfaceProtocol expect(int ctrl, int instr) throws Exception {
		InterfaceProtocol f = expect(ctrl, instr, 10000);
		assertNotNull(String.format("no frame %02X/%02X from the gateway", ctrl, instr), f);
		return f;
	}

	/** The application frame inside a SendNodeInfo frame (ctrl 0x21, instruction 0x10). */
	public static ApplicationProtocol app(InterfaceProtocol f) throws Exception {
		return ApplicationProtocol.parse(Arrays.copyOfRange(f.getPayload(), 6, f.getPayload().length));
	}

	/** A node's frame as the chip hands it up (ctrl 0x21, instruction 0x91, by SID). */
	public void fromNode(short sid, int said, int taid, int sno, byte[] fbd) throws Exception {
		ApplicationProtocol ap = new ApplicationProtocol(said, taid, fbd);
		ap.setSno((byte) sno);
		byte[] a = ap.getBytes();
		send(0x21, op(0x91, ByteBuffer.allocate(4 + a.length).put((byte) 2).put(ToolFunc.short2byteLittleEndian(sid))
				.put((byte) 0).put(a).array()));
	}

	/** The addressed node answers a SendNodeInfo frame with fbd (the request's body when null). */
	public ApplicationProtocol answer(InterfaceProtocol query, byte[] fbd) throws Exception {
		ApplicationProtocol ap = app(query);
		short sid = ToolFunc.byte2shortLittleEndian(Arrays.copyOfRange(query.getPayload(), 2, 4));
		fromNode(sid, ap.getTaid(), ap.getSaid(), ap.getSno() | 0x80, fbd == null ? ap.getFbd() : fbd);
		return ap;
	}

	/**
	 * Brings the network up as the gateway expects it: the chip answers chip info, acks
	 * coordinator mode and AID/PANID. With waitWindow
	 * false the chip reports its info again once it has started the network, which ends the
	 * networking window at once; otherwise the gateway's own window runs out. Then nodes answer
	 * every query until the task queue is empty.
	 */
	public void network(boolean waitWindow) throws Exception {
		expect(0x20, 0x11);
		send(0x20, op(0x91, chipInfo((short) 0)));
		expect(0x20, 0x50);
		send(0x02, null);
		byte[] panid = Arrays.copyOfRange(expect(0x11, -1).getPayload(), 6, 8);
		send(0x02, null);
		expect(0x21, 0x01);
		if (!waitWindow)
			send(0x20, op(0x91, chipInfo(ToolFunc.byte2shortLittleEndian(panid))));
		long end = System.currentTimeMillis() + (waitWindow ? 45000 : 10000);
		while (!NetworkingContext.getInstance().isSuccess()) {
			assertTrue("networking did not succeed", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		answerAll(10000);
	}

	/** Nodes answer every query of the gateway until its task queue is empty. */
	public void answerAll(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		for (InterfaceProtocol f; (f = expect(0x21, 0x10, 400)) != null || !TaskManager.getInstance().isEmpty();) {
			assertTrue("task queue not empty", System.currentTimeMillis() < end);
			if (f != null)
				answer(f, null);
		}
	}

	/** Adds a node to dev.db as an XML AddPlcNode would. */
	public static PlcNodeInfo node(int aid, int sid, byte[] type) throws Exception {
		PlcNodeInfo n = new PlcNodeInfo();
		n.AID = aid;
		n.SID = (short) sid;
		n.EID = new byte[] { 1, 2, 3, 4, 5, 6, 7, (byte) aid };
		n.JOINING = 1;
		n.REGSUCC = 1;
		PlcNodeUserInfo u = new PlcNodeUserInfo(aid);
		u.TYPE = type;
		PlcBundle.getDevSQLite().addPlcNode(n, u);
		return n;
	}

	/** Logs a client in (as the network side does) whose answers land in toClient. */
	public PlcChip login() {
		Account a = new Account();
		a._username = "plc-client";
		client = new Client(null, a) {
			final MessageHandler handler = new MessageHandler(false) {
				public void addDownlinkPayloads(Payload p) {
					toClient.add(p);
				}
			};

			public MessageHandler getMessageHandler() {
				return handler;
			}

			public boolean isActive() {
				return true;
			}
		};
		Gateway.getLoginedClients().add(client);
		return this;
	}

	/** A client payload for service 17, 18 or 19: sno, asw, target AID (big-endian), body. */
	public void request(int stype, int sno, int asw, int taid, byte[] body) {
		byte[] data = ByteBuffer.allocate(7 + body.length).putShort((short) sno).put((byte) asw).putInt(taid).put(body)
				.array();
		assertTrue(MainBundle._serviceManager.dispatchPayload(new Payload("plc-client", false, 0, stype, data)));
	}

	/** The next payload the client gets. */
	public Payload reply(long ms) throws InterruptedException {
		return toClient.poll(ms, TimeUnit.MILLISECONDS);
	}

	/** The error code of an ErrPayload (sno, asw 0xFF, code), or -1 when it is not one. */
	public static int errCode(Payload p) {
		ByteBuffer b = ByteBuffer.wrap(p.getData());
		return p.getData().length == 7 && b.get(2) == -1 ? b.getInt(3) : -1;
	}
}
