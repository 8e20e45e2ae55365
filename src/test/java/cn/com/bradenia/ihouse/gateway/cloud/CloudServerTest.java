package cn.com.bradenia.ihouse.gateway.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.bradenia.ihouse.gateway.box.GatewayHost;
import cn.com.bradenia.ihouse.plcHandle.PlcHandler;
import cn.com.bradenia.ihouse.protocol.asp.AttributeType;
import cn.com.bradenia.ihouse.protocol.asp.v1.AspV1;
import cn.com.bradenia.ihouse.protocol.asp.v1.AttributeV1;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.stub.cloud.BridgeStub;
import cn.com.bradenia.ihouse.stub.cloud.RouterStub;

import com.bradenia.river.portal.bridge.ipc.api.BridgeClient;
import com.bradenia.river.portal.bridge.ipc.filter.SSLContextGenerator;
import com.bradenia.router.ipc.api.RouterClient;
import com.bradenia.router.ipc.proto.GatewayInfo;
import com.bradenia.router.ipc.util.PacketUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.service.IoService;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cloud as MainBundle starts it, against the router (9200, para.db entryServerAddr) and bridge
 * (9201) stand-ins on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServerTest {

	private static final long GID = 10001;
	private static final String GET_ACCOUNT_INFO =
			"<message transactionId=\"1\" type=\"request\"><operation type=\"14\"></operation></message>";
	private final GatewayHost host = new GatewayHost();
	private BridgeStub bridge;
	private RouterStub router;

	@Before
	public void setUp() throws Exception {
		byte[] keyStore = Files.readAllBytes(Paths.get("stubs/keys/cloud.p12"));
		bridge = new BridgeStub(keyStore, CloudServer.CERT_PASSWD);
		bridge.start(9201);
		router = new RouterStub(keyStore, CloudServer.CERT_PASSWD, bridge);
		router.start(9200);
	}

	@After
	public void tearDown() throws Exception {
		if (field(host, "service") != null) {
			host.detach();
			host.awaitStop();
		}
		router.stop();
		bridge.stop();
	}

	@Test
	public void routerLoginGivesBridgeAndTokenAndARouterErrorGoesBackToTheEntryStep() throws Exception {
		router.failNext(1, PacketUtil.REQUEST_GATEWAY_OFFLINE);
		host.start();
		// the bridge accepts only the token the router issued, at the address the router gave
		waitFor(45, () -> bridge.gatewayLogins.get() == 1);
		assertEquals(2, router.gatewayLogins.get());
	}

	@Test
	public void bridgeLoginKeepsAliveAndComesBackAfterTheLinkCloses() throws Exception {
		DatagramSocket status = new DatagramSocket(new InetSocketAddress("127.0.0.1", 60001));
		status.setSoTimeout(20000);
		loggedIn();
		// InnerServer's status datagrams follow the cloud link
		assertEquals("ConnectStunSuccess", nextStatusChange(status, "ConnectStunFailure"));
		// the box's 120 s writer idle, shortened on the live link
		Object client = field(field(CloudServer.getInstance(), "relayServer"), "client");
		IoSession session = (IoSession) field(field(client, "minaTransceiver"), "session");
		session.getConfig().setIdleTime(IdleStatus.WRITER_IDLE, 1);
		waitFor(10, () -> bridge.keepalives.get() >= 3);
		assertEquals(1, bridge.gatewayLogins.get());

		// a reconnect asks the domain entry first: para.db's entryServerDomain, on loopback
		bridge.closeGateway();
		waitFor(20, () -> bridge.gatewayLogins.get() == 2);
		assertEquals(2, router.gatewayLogins.get());
		// the closed client's login worker has ended with it
		assertTrue(((ExecutorService) field(client, "workers")).awaitTermination(5, TimeUnit.SECONDS));
		assertEquals("ConnectStunFailure", nextStatusChange(status, "ConnectStunSuccess"));
		assertEquals("ConnectStunSuccess", nextStatusChange(status, "ConnectStunFailure"));
		status.close();
	}

	@Test
	public void aRouterClientClosedAfterItsLoginReleasesItsConnector() throws Exception {
		RouterClient client = RouterClient.getPadGatewayRouterClient(
				Arrays.<SocketAddress>asList(new InetSocketAddress("127.0.0.1", 9200)), null,
				Files.readAllBytes(Paths.get("stubs/keys/cloud.p12")), CloudServer.CERT_PASSWD, 0L);
		client.requestGatewayLogin(GatewayInfo.newBuilder().setGid(GID).setBadBridgeIp("").build());
		client.close();
		assertTrue(((IoService) field(client.getMinaTransceiver(), "connector")).isDisposed());
	}

	@Test
	public void aBridgeClientWithoutAUsableSslContextIsNotBuilt() throws Exception {
		try {
			BridgeClient.getPadGatewayBridgeClient(new InetSocketAddress("127.0.0.1", 9201), null,
					Files.readAllBytes(Paths.get("stubs/keys/cloud.p12")), "wrong password", -1L,
					new RelayServerListener((int) GID)).close();
			fail("the client connects without SSL");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void aKeystoreStreamThatComesInPiecesGivesAnSslContext() throws Exception {
		byte[] keyStore = Files.readAllBytes(Paths.get("stubs/keys/cloud.p12"));
		assertNotNull(com.bradenia.router.ipc.sslfilter.SSLContextGenerator.getSslContext(
				inPieces(keyStore), CloudServer.CERT_PASSWD));
		assertNotNull(SSLContextGenerator.getSslContext(inPieces(keyStore), CloudServer.CERT_PASSWD));
	}

	/** A stream whose available() and first read give only the first half. */
	private static InputStream inPieces(byte[] b) {
		return new SequenceInputStream(new ByteArrayInputStream(b, 0, b.length / 2),
				new ByteArrayInputStream(b, b.length / 2, b.length - b.length / 2));
	}

	/** The next status datagram that differs from the given one. */
	private static String nextStatusChange(DatagramSocket status, String from) throws Exception {
		String text;
		do {
			DatagramPacket p = new DatagramPacket(new byte[64], 64);
			status.receive(p);
			text = new String(p.getData(), 0, p.getLength());
		} while (text.equals(from));
		return text;
	}

	@Test
	public void mobileLoginIsVerifiedAgainstTheAccounts() throws Exception {
		loggedIn();
		assertEquals(Boolean.TRUE, bridge.mobileLogin(GID, "admin", "admin123").awaitLogin(10000));
		assertEquals(Boolean.FALSE, bridge.mobileLogin(GID, "admin", "wrong").awaitLogin(10000));
		assertEquals(Boolean.FALSE, bridge.mobileLogin(GID, "nobody", "admin123").awaitLogin(10000));
		assertEquals(Boolean.FALSE, bridge.mobileLogin(GID + 1, "admin", "admin123").awaitLogin(10000));
	}

	@Test
	public void relayedRequestIsAnsweredAndAnEventReachesEveryCloudUser() throws Exception {
		loggedIn();
		BridgeStub.Mobile[] mobiles = { bridge.mobileLogin(GID, "admin", "admin123"),
				bridge.mobileLogin(GID, "admin", "admin123") };
		byte[] request = new AspV1((short) 0xFF, (short) 9, (byte) 0, Arrays.asList(
				new AttributeV1(AttributeType.DATA, GET_ACCOUNT_INFO.getBytes("UTF-8")))).getBytes();
		for (BridgeStub.Mobile m : mobiles) {
			assertEquals(Boolean.TRUE, m.awaitLogin(10000));
			m.send(request);
			String reply = data(m.receive(15000), 9);
			assertTrue(reply, reply.contains("transactionId=\"1\"") && reply.contains("type=\"response\"")
					&& reply.contains("<operation type=\"14\""));
		}

		PlcHandler.getInstance().upDeliverPayload(new Payload(17, 0x0102, new byte[] { 1, 2, 3 }));
		for (BridgeStub.Mobile m : mobiles)
			assertTrue(data(m.receive(15000), 17).endsWith("\u0001\u0002\u0003"));
	}

	private void loggedIn() throws Exception {
		host.start();
		waitFor(20, () -> bridge.gatewayLogins.get() == 1);
		// the gateway has the bridge's answer: a mobile's login pushed before it may race the answer
		waitFor(10, () -> field(CloudServer.getInstance(), "state") == CloudServerState.CONNECTED);
	}

	/** The DATA of an ASP V1 packet of the given service type, as text. */
	private static String data(byte[] asp, int stype) throws Exception {
		assertNotNull("no packet", asp);
		AspV1 v1 = AspV1.parse(asp, 0, asp.length);
		assertEquals(stype, v1.getServicePort());
		for (AttributeV1 a : v1.getAttrs())
			if (a.getType() == AttributeType.DATA)
				return new String(a.getValue(), "ISO-8859-1");
		return "";
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}
}
