package cn.com.bradenia.ihouse.gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.bradenia.ihouse.gateway.box.GatewayHost;
import cn.com.bradenia.ihouse.gateway.mina.TcpContext;
import cn.com.bradenia.ihouse.gateway.mina.TcpKeepLive;
import cn.com.bradenia.ihouse.protocol.asp.v1.AspV1;
import cn.com.bradenia.ihouse.protocol.mina.FunCodeEnum;
import cn.com.bradenia.ihouse.protocol.mina.MinaProtocol;
import cn.com.bradenia.ihouse.service.Payload;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The gateway's links to the local and relay TCP servers, from the program's own start, with the
 * local server stand-in on 127.0.0.1:9100 (para.db localServer).
 */
@RunWith(RobolectricTestRunner.class)
public class TcpServerListTest {
	/**
	 * 10001 is 0x2711, so the gateway id appears as the bytes 0, 0, 0x27, 0x11 that the keep-alive
	 * test expects as a keep-alive's user data.
	 */
	private static final int GID = 10001;
	/**
	 * The client id; the gateway echoes it as the first 16 bytes of an answer's user data and as
	 * the cid of forwarded frames.
	 */
	private static final byte[] ID = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
	private static final String XML = "<message transactionId=\"1\" type=\"request\"><operation type=\"14\"><account username=\"admin\"/></operation></message>";
	/**
	 * Bounds every wait for a frame and each await poll loop.
	 */
	private static final long WAIT = 15000;

	private final GatewayHost host = new GatewayHost();
	private final LocalServer local = new LocalServer();
	private final LocalServer other = new LocalServer();

	@Before
	public void start() throws Exception {
		local.start(9100);
		other.start(40100);
		host.start();
		// Blocks until the first keep-alive arrives, so every test begins with the local link up.
		assertNotNull("link up with a keep-alive", local.next(FunCodeEnum.KEEP_LIVE, WAIT));
	}

	@After
	public void stop() throws Exception {
		host.detach();
		local.stop();
		other.stop();
		// Fails the test if gateway threads linger, because they would still hold the ports the
		// next test's start needs.
		assertTrue("gateway stopped", host.awaitStop());
	}

	@SuppressWarnings("unchecked")
	private static TCPServer server(String name) throws Exception {
		// The map is keyed by link name ("localServer", "relayServer"); an unknown name gives
		// null.
		Field f = TcpServerList.class.getDeclaredField("_serverMap");
		f.setAccessible(true);
		return ((Map<String, TCPServer>) f.get(TcpServerList.getInstance())).get(name);
	}

	/** Lets the keep-alive timer (120 s) expire now, as if the interval had passed. */
	private static void expireKeepAlive() throws Exception {
		// Path to the timer: the server's context, its _state field read as a TcpKeepLive, then
		// that object's _keepAliveTmPara; setting its start time to 0 makes the interval count as
		// passed.
		Field state = TcpContext.class.getDeclaredField("_state");
		state.setAccessible(true);
		Field timer = TcpKeepLive.class.getDeclaredField("_keepAliveTmPara");
		timer.setAccessible(true);
		((TmPara) timer.get(state.get(server("localServer").getContext()))).setStartm(0);
	}

	/**
	 * An answer's user data is the 16-byte client id, then one error byte: 0 on success, 1 for the
	 * wrong password in the authentication test.
	 */
	private static void assertAnswer(MinaProtocol answer, byte sno, int error) {
		assertNotNull(answer);
		assertEquals(sno, answer.getSno());
		assertArrayEquals(ID, Arrays.copyOf(answer.getUserData(), 16));
		assertEquals(error, answer.getUserData()[16]);
	}

	private static String forwarded(MinaProtocol frame) throws Exception {
		assertNotNull(frame);
		assertArrayEquals(ID, frame.getCid());
		byte[] asp = frame.getUserData();
		// A forwarded frame carries an ASP V1 packet whose first attribute is decoded as UTF-8
		// text.
		return new String(AspV1.parse(asp, 0, asp.length).getAttrs().get(0).getValue(), "UTF-8");
	}

	/**
	 * Polls every 50 ms and fails with the given message once WAIT has passed without done
	 * returning true.
	 */
	private static void await(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (!done.call()) {
			assertTrue(what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@Test
	public void linkSendsKeepAlivesAndReconnectsAfterFourUnanswered() throws Exception {
		final TcpContext context = server("localServer").getContext();
		// Waits until the first keep-alive's answer has reset the count, so the four unanswered
		// ones below start from zero.
		await("answered keep-alive clears the count", () -> context.getKeepLiveCnt() == 0);
		local.answerKeepAlive(false);
		// Each round checks the link is still the first one, expires the timer and takes the
		// unanswered keep-alive; after the fourth, the gateway reconnects, so the next keep-alive
		// comes on a second link.
		for (int i = 0; i < 4; i++) {
			assertEquals(1, local.links());
			expireKeepAlive();
			MinaProtocol keepAlive = local.next(FunCodeEnum.KEEP_LIVE, WAIT);
			assertArrayEquals(new byte[] { 0, 0, 0x27, 0x11 }, keepAlive.getUserData());
		}
		assertNotNull("keep-alive on the new link", local.next(FunCodeEnum.KEEP_LIVE, WAIT));
		assertEquals(2, local.links());
	}

	@Test
	public void serverAuthenticatesAUserAndForwardsItsRequestsAndEvents() throws Exception {
		// "admin12" is the wrong password, so the answer's error byte is 1 and no user is added.
		byte sno = local.authenticate(ID, GID, "admin", "admin12");
		assertAnswer(local.next(FunCodeEnum.AUTHENTICATION, WAIT), sno, 1);
		// a wrong gateway id gets no answer and adds no user
		local.authenticate(ID, GID + 1, "admin", "admin123");
		sno = local.authenticate(ID, GID, "admin", "admin123");
		assertAnswer(local.next(FunCodeEnum.AUTHENTICATION, WAIT), sno, 0);
		local.forwardXml(GID, ID, XML);
		String reply = forwarded(local.next(FunCodeEnum.FORWARD, WAIT));
		assertTrue(reply, reply.contains("type=\"response\"") && reply.contains("username=\"admin\""));
		// The event reaches the logged-in user as a forwarded frame carrying the same client id.
		TcpServerList.getInstance().dispatchEventReport(new Payload(9, 0, "<event/>".getBytes()));
		assertEquals("<event/>", forwarded(local.next(FunCodeEnum.FORWARD, WAIT)));
	}

	@Test
	public void aSecondLoginOfTheSameUserSendsTheFirstOffline() throws Exception {
		// Differs from ID only in its last byte, 99 instead of 16.
		byte[] second = Arrays.copyOf(ID, 16);
		second[15] = 99;
		byte sno = local.authenticate(ID, GID, "admin", "admin123");
		assertAnswer(local.next(FunCodeEnum.AUTHENTICATION, WAIT), sno, 0);
		// the same id again drops the name it had, and the other id's login drops the new one
		String firstName = server("localServer").getContext().getIdMap().findLoginedName("admin");
		sno = local.authenticate(ID, GID, "admin", "admin123");
		assertAnswer(local.next(FunCodeEnum.AUTHENTICATION, WAIT), sno, 0);
		assertNull(server("localServer").getContext().getIdMap().findId(firstName));
		local.authenticate(second, GID, "admin", "admin123");
		// Logging in from the second id sends an offline notice naming the first id in its first
		// 16 user-data bytes.
		MinaProtocol notice = local.next(FunCodeEnum.NOTICE_CLIENT_OFFLINE, WAIT);
		assertNotNull("first id told to go offline", notice);
		assertArrayEquals(ID, Arrays.copyOf(notice.getUserData(), 16));
		assertNull(server("localServer").getContext().getIdMap().findUserName(ID));
		assertNotNull(server("localServer").getContext().getIdMap().findUserName(second));
	}

	@Test
	public void noticesMoveTheLinksAndOfflineDropsTheUser() throws Exception {
		LocalServer relay = new LocalServer();
		relay.start(9101);
		try {
			// The relay link stays closed until a notice names an address for it.
			assertTrue("relay link idle until told", server("relayServer").getTcpSocket().isClosed());
			local.noticeLoginTcpServer(new InetSocketAddress("127.0.0.1", 40100));
			assertNotNull("local link moved", other.next(FunCodeEnum.KEEP_LIVE, WAIT));
			byte[] notice = MinaProtocol.newControlPacket(FunCodeEnum.NOTICE_LOGIN_TCPSERVER,
					new byte[] { 0x23, (byte) 0x8D, 127, 0, 0, 1 }).getBytes();
			try (DatagramSocket udp = new DatagramSocket()) {
				udp.send(new DatagramPacket(notice, notice.length, new InetSocketAddress("127.0.0.1", 7001)));
			}
			assertNotNull("relay link up", relay.next(FunCodeEnum.KEEP_LIVE, WAIT));
			byte sno = relay.authenticate(ID, GID, "admin", "admin123");
			assertAnswer(relay.next(FunCodeEnum.AUTHENTICATION, WAIT), sno, 0);
			final TCPServer s = server("relayServer");
			assertNotNull(s.getContext().getIdMap().findUserName(ID));
			relay.noticeClientOffline(ID, (byte) 3);
			// Removal after the offline notice is not synchronous, so the test polls rather than
			// checking once.
			await("user dropped", () -> s.getContext().getIdMap().findUserName(ID) == null);
		} finally {
			relay.stop();
		}
	}

	@Test
	public void localServerNoticeDatagramStoresAndMovesTheLink() throws Exception {
		// the local server's account, made again with the new link, takes its password from para.db
		MainBundle._paraSQLite.updateRecord("localServerPassword", "stored".getBytes());
		MainBundle._paraSQLite.deleteAccount("localServer");
		byte[] notice = "\u00CF127.0.0.1:40100".getBytes("ISO-8859-1");
		try (DatagramSocket udp = new DatagramSocket()) {
			udp.send(new DatagramPacket(notice, notice.length, new InetSocketAddress("127.0.0.1", 7001)));
		}
		assertNotNull("link moved", other.next(FunCodeEnum.KEEP_LIVE, WAIT));
		assertEquals("127.0.0.1:40100", new String(MainBundle._paraSQLite.getValue("localServer")));
		assertEquals("stored", new String(MainBundle._paraSQLite.searchAccount("localServer")._passwd));
	}

	@Test
	public void strayBytesAndMalformedFramesAreSkippedAndASplitFrameIsJoined() throws Exception {
		// stray bytes, a length shorter than a header, an unknown function code
		local.send(new byte[] { 0, (byte) 0xCC, 7, (byte) 0xCC, 5, 0, 0, 0, 3, (byte) 0xCC, 5, 0, 0, 0, 8, 0x7F, 1 });
		// 34 bytes: the 16-byte id, the 4-byte GID and the 14 bytes of "admin\0admin123".
		byte[] auth = MinaProtocol.newControlPacket(FunCodeEnum.AUTHENTICATION, (byte) 9,
				ByteBuffer.allocate(34).put(ID).putInt(GID).put("admin\0admin123".getBytes()).array()).getBytes();
		// The pauses let the junk be handled first, then split the frame into 1 byte and the rest,
		// so the gateway must join the two reads into one frame.
		Thread.sleep(300);
		local.send(Arrays.copyOf(auth, 1));
		Thread.sleep(300);
		local.send(Arrays.copyOfRange(auth, 1, auth.length));
		assertAnswer(local.next(FunCodeEnum.AUTHENTICATION, WAIT), (byte) 9, 0);
	}
}
