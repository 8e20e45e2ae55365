package cn.com.bradenia.ihouse.gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.bradenia.ihouse.gateway.box.GatewayHost;
import cn.com.bradenia.ihouse.protocol.asp.AttributeType;
import cn.com.bradenia.ihouse.protocol.stun.AttrBytes;
import cn.com.bradenia.ihouse.protocol.stun.AttrXorAddress;
import cn.com.bradenia.ihouse.protocol.stun.Attribute;
import cn.com.bradenia.ihouse.protocol.stun.Message;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stun.StunServerStandIn;

/** A phone logs in over UDP 7001 and talks over LAN TCP and UDT; the gateway registers with STUN. */
@RunWith(RobolectricTestRunner.class)
public class ClientLoginTest {
	/**
	 * An account read whose response names admin, which is what assertXmlAnswer looks for.
	 */
	private static final byte[] XML = ("<message transactionId=\"1\" type=\"request\">"
			+ "<operation type=\"14\"><account username=\"admin\"/></operation></message>").getBytes();

	private final GatewayHost host = new GatewayHost();
	private LanClient client;
	private StunServerStandIn stun;

	/** starts the gateway as Android does; the answer to the first probing without GID */
	private Message start() throws Exception {
		client = new LanClient();
		host.start();
		Message answer = null;
		// The gateway may not answer the first probes while it starts, so up to seven are sent.
		for (int i = 0; i < 7 && answer == null; i++) {
			answer = client.probe(false);
		}
		assertNotNull("gateway answers probing", answer);
		return answer;
	}

	@After
	public void stop() throws Exception {
		if (client != null) {
			client.close();
		}
		host.detach();
		host.awaitStop();
		if (stun != null) {
			stun.stop();
		}
	}

	@Test
	public void discoveryAndLogin() throws Exception {
		Message probing = start();
		assertEquals(1, probing.getMessageClass());
		assertArrayEquals(LanClient.GID, (byte[]) probing.getPayload().get(0).getValue());
		// The probing answer carries the GID first and then the client's own UDP address as the
		// gateway saw it.
		assertEquals(client.udp.getLocalSocketAddress(), probing.getPayload().get(1).getValue());

		// bad digest: no answer
		Message msg = new Message(4, 0, null, list(new AttrBytes(35, client.mac)));
		byte[] bytes = msg.getBytesWithMessageDigest();
		// Flipping one bit of the last byte breaks the message digest, so the gateway must stay
		// silent.
		bytes[bytes.length - 1] ^= 1;
		client.send(bytes);
		assertNull(client.receive(msg.getTransactionID()));

		// an address that never logged in gets no session on 8999
		client.openTcp();
		// A TCP request before any login gets no answer, and a raw connection to 8999 is closed:
		// read returns -1 within the 3 s timeout.
		assertNull(client.request(9, XML));
		Socket stray = new Socket("127.0.0.1", 8999);
		stray.setSoTimeout(3000);
		assertEquals("the gateway closes that stream", -1, stray.getInputStream().read());
		stray.close();

		Message unknown = client.login("nobody", "admin123");
		assertEquals(2, unknown.getMessageClass());
		// An unknown name and a wrong password get the same class 2 and code 1074, so the reply
		// does not tell which one was wrong.
		assertEquals(1074, LanClient.errorCode(unknown));
		Message wrong = client.login("admin", "wrong");
		assertEquals(2, wrong.getMessageClass());
		assertEquals(1074, LanClient.errorCode(wrong));
		Message ok = client.login("admin", "admin123");
		assertEquals(8, ok.getMessageMethod());
		assertEquals(1, ok.getMessageClass());
	}

	private static void assertXmlAnswer(byte[] packet) throws Exception {
		assertNotNull("answer", packet);
		String xml = new String(LanClient.value(packet, AttributeType.DATA), "UTF-8");
		assertTrue(xml, xml.contains("type=\"response\"") && xml.contains("admin"));
	}

	@Test
	public void lanTcpSession() throws Exception {
		start();
		assertEquals(1, client.login("admin", "admin123").getMessageClass());
		client.openTcp();
		// Both packet versions are answered, each in the version it was asked in: first byte 1 or
		// 0x5e.
		byte[] v1 = client.request(true, 9, XML);
		assertEquals(1, v1[0]);
		assertXmlAnswer(v1);
		byte[] v5e = client.request(false, 9, XML);
		assertEquals(0x5e, v5e[0]);
		assertXmlAnswer(v5e);
		// An unknown service 77 gets an ERROR attribute holding 6 in four bytes.
		assertArrayEquals(new byte[] { 0, 0, 0, 6 }, LanClient.value(client.request(77, XML), AttributeType.ERROR));
	}

	@Test
	public void udtSession() throws Exception {
		start();
		assertEquals(1, client.login("admin", "admin123").getMessageClass());
		client.openUdt();
		// the first datagram carries only the first byte of the packet
		byte[] packet = LanClient.asp(false, 9, XML);
		// Datagram one is 0xD0 plus packet byte 0. Byte 0 is then overwritten with 0xD0, so
		// datagram two is 0xD0 plus bytes 1 onward, and the two together carry the packet once.
		client.send(new byte[] { (byte) 0xD0, packet[0] });
		packet[0] = (byte) 0xD0;
		client.send(packet);
		assertXmlAnswer(client.readPacket());
		// After the split packet the session still answers a whole one.
		assertXmlAnswer(client.request(9, XML));
		assertArrayEquals(new byte[] { 0, 0, 0, 6 }, LanClient.value(client.request(77, XML), AttributeType.ERROR));
	}

	@Test
	public void registrationKeepAliveAndProbing() throws Exception {
		stun = new StunServerStandIn();
		stun.start(3478);
		start();
		// Polls up to 100 times 100 ms, about 10 s, for the first keep-alive, which follows the
		// single registration.
		for (int i = 0; i < 100 && stun.getKeepAlives() == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, stun.getRegistrations());
		assertTrue("keep-alive after registration", stun.getKeepAlives() > 0);

		// the server announces a remote peer (one address); the gateway probes it until it answers
		LanClient peer = new LanClient();
		try {
			InetSocketAddress peerAddr = (InetSocketAddress) peer.udp.getLocalSocketAddress();
			stun.announce(peer.mac, peerAddr, peerAddr);
			Message probing = peer.receive(null);
			assertEquals(4, probing.getMessageMethod());
			assertEquals(0, probing.getMessageClass());
			Message answer = new Message(4, 1, probing.getTransactionID(),
					list(new AttrBytes(35, peer.mac), new AttrXorAddress(33, peerAddr)));
			peer.send(answer.getBytesWithMessageDigest());
			// An answer with the probing's transaction ID, the peer's MAC and its address stops
			// further probing.
			assertNull("probing ends once answered", peer.receive(null));
		} finally {
			peer.close();
		}
	}

	/**
	 * Collects the attributes into the ArrayList that Message takes.
	 */
	private static ArrayList<Attribute> list(Attribute... attrs) {
		ArrayList<Attribute> list = new ArrayList<Attribute>();
		for (Attribute attr : attrs) {
			list.add(attr);
		}
		return list;
	}
}
