package cn.com.bradenia.ihouse.gateway.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.bradenia.ihouse.IO.Socket;
import cn.com.bradenia.ihouse.gateway.LanClient;
import cn.com.bradenia.ihouse.protocol.asp.AttributeType;

import java.net.DatagramSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start as the launcher runs it: a phone logs in and asks; a detach stops it; it starts again. */
@RunWith(RobolectricTestRunner.class)
public class GatewayStartTest {
	private static final byte[] XML = ("<message transactionId=\"7\" type=\"request\">"
			+ "<operation type=\"14\"><account username=\"admin\"/></operation></message>").getBytes();

	@Test
	public void answersALoginAndARequestStopsOnDetachAndStartsAgain() throws Exception {
		GatewayHost host = new GatewayHost();
		for (int round = 0; round < 2; round++) {
			host.start();
			LanClient client = new LanClient();
			try {
				for (int i = 0; i < 10 && client.probe(false) == null; i++)
					;
				assertEquals(1, client.login("admin", "admin123").getMessageClass());
				client.openTcp();
				byte[] answer = client.request(9, XML);
				assertNotNull("the gateway answers", answer);
				String xml = new String(LanClient.value(answer, AttributeType.DATA), "UTF-8");
				assertTrue(xml, xml.contains("transactionId=\"7\"") && xml.contains("type=\"response\""));
			} finally {
				client.close();
				host.detach();
			}
			assertTrue("the bundles stop", host.awaitStop());
		}
	}

	/** UDP 7001 taken when the shared socket is first asked for: it fails, and binds once the port is free */
	@Test
	public void udpSocketBindsOnceThePortIsFree() throws Exception {
		DatagramSocket taken = new DatagramSocket(7001);
		try {
			Socket.getSocket();
			fail("port 7001 is taken");
		} catch (RuntimeException expected) {
		} finally {
			taken.close();
		}
		Socket socket = Socket.getSocket();
		assertNotNull(socket.getDatagramSocket());
		socket.closeSocket();
	}
}
