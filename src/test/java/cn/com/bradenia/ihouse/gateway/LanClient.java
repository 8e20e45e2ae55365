package cn.com.bradenia.ihouse.gateway;

import cn.com.bradenia.ihouse.crypto.Asymmetric;
import cn.com.bradenia.ihouse.crypto.Symmetric;
import cn.com.bradenia.ihouse.gateway.asp.AspFilter;
import cn.com.bradenia.ihouse.protocol.asp.AttributeType;
import cn.com.bradenia.ihouse.protocol.asp.v1.AspV1;
import cn.com.bradenia.ihouse.protocol.asp.v1.AttributeV1;
import cn.com.bradenia.ihouse.protocol.asp.v5e.AspV5e;
import cn.com.bradenia.ihouse.protocol.asp.v5e.AttributeV5e;
import cn.com.bradenia.ihouse.protocol.stun.AttrBytes;
import cn.com.bradenia.ihouse.protocol.stun.Attribute;
import cn.com.bradenia.ihouse.protocol.stun.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A phone on the LAN, built from the project's own protocol classes: STUN-style messages to UDP
 * 7001 to log in, then ASP packets over LAN TCP 8999 (openTcp) or UDT on 7001 (openUdt).
 */
public class LanClient {
	public static final InetSocketAddress GATEWAY = new InetSocketAddress("127.0.0.1", 7001);
	public static final byte[] GID = { 0, 0, 0x27, 0x11 };
	public final DatagramSocket udp;
	public final byte[] mac = new byte[6];
	private Socket tcp;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	public LanClient() throws IOException {
		udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		udp.setSoTimeout(200);
		new SecureRandom().nextBytes(mac);
	}

	/** a request of the method with the attributes and its digest; the gateway's answer, null if none */
	public Message exchange(int method, Attribute... attrs) throws Exception {
		Message msg = new Message(method, 0, null, new ArrayList<Attribute>(Arrays.asList(attrs)));
		send(msg.getBytesWithMessageDigest());
		return receive(msg.getTransactionID());
	}

	public void send(byte[] datagram) throws IOException {
		udp.send(new DatagramPacket(datagram, datagram.length, GATEWAY));
	}

	/** the next STUN message with this transaction id (any if null) within 3 s, else null */
	public Message receive(byte[] id) throws Exception {
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			byte[] data = receiveDatagram();
			if (data != null && (data[0] & 0xC0) == 0) {
				Message msg = Message.parse(data, 0);
				if (id == null || Arrays.equals(id, msg.getTransactionID())) {
					return msg;
				}
			}
		}
		return null;
	}

	private byte[] receiveDatagram() throws IOException {
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		try {
			udp.receive(packet);
		} catch (SocketTimeoutException e) {
			return null;
		}
		byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
		if (data.length > 0 && data[0] == (byte) 0xD0) {
			received.write(data, 1, data.length - 1);
			return null;
		}
		return data;
	}

	/** probing, the gateway's GID first when withGid (as a broadcast does) */
	public Message probe(boolean withGid) throws Exception {
		AttrBytes macAttr = new AttrBytes(35, mac);
		return withGid ? exchange(4, new AttrBytes(48, GID), macAttr) : exchange(4, macAttr);
	}

	/**
	 * Probing with the GID, certificate request, pre-shared key under the gateway's RSA key, then
	 * user name and password under the pre-shared key; returns the gateway's last answer.
	 */
	public Message login(String user, String password) throws Exception {
		probe(true);
		Message cert = exchange(8, new AttrBytes(112, new byte[0]));
		byte[] certificate = (byte[]) cert.getPayload().get(0).getValue();
		Key gateKey = Asymmetric.generatePublicKey(
				Arrays.copyOfRange(certificate, 4, 4 + Asymmetric.PUBLICKEY_LENGTH));
		byte[] psk = new byte[16];
		new SecureRandom().nextBytes(psk);
		exchange(8, new AttrBytes(118, Asymmetric.encrypt(psk, gateKey)));
		Key shared = Symmetric.generateKey(psk);
		return exchange(8, new AttrBytes(6, Symmetric.encrypt(user.getBytes("UTF-8"), shared)),
				new AttrBytes(7, Symmetric.encrypt(password.getBytes("UTF-8"), shared)));
	}

	/** the error code of a failure answer */
	public static int errorCode(Message answer) {
		return (Integer) answer.getPayload().get(0).getValue();
	}

	public void openTcp() throws IOException {
		tcp = new Socket("127.0.0.1", 8999);
		tcp.setSoTimeout(200);
	}

	/** a bare DATA datagram opens the UDT session from the logged-in address */
	public void openUdt() throws IOException {
		send(new byte[] { (byte) 0xD0 });
	}

	/** one ASP packet (V1 if v1, else V5e) with a DATA attribute for the service type */
	public static byte[] asp(boolean v1, int serviceType, byte[] data) throws Exception {
		if (v1) {
			ArrayList<AttributeV1> attrs = new ArrayList<AttributeV1>();
			attrs.add(new AttributeV1(AttributeType.DATA, data));
			return new AspV1((short) 1, (short) serviceType, (byte) 0, attrs).getBytes();
		}
		ArrayList<AttributeV5e> attrs = new ArrayList<AttributeV5e>();
		attrs.add(new AttributeV5e(AttributeType.DATA.getType(), data));
		return new AspV5e((short) 1, (short) serviceType, attrs).getBytes();
	}

	/** sends a V5e request over the open session; the answer packet, null if none within 5 s or the stream was cut */
	public byte[] request(int serviceType, byte[] data) throws Exception {
		return request(false, serviceType, data);
	}

	public byte[] request(boolean v1, int serviceType, byte[] data) throws Exception {
		byte[] packet = asp(v1, serviceType, data);
		if (tcp != null) {
			tcp.getOutputStream().write(packet);
		} else {
			byte[] datagram = new byte[packet.length + 1];
			datagram[0] = (byte) 0xD0;
			System.arraycopy(packet, 0, datagram, 1, packet.length);
			send(datagram);
		}
		return readPacket();
	}

	byte[] readPacket() throws IOException {
		long end = System.currentTimeMillis() + 5000;
		byte[] buff = new byte[4096];
		while (System.currentTimeMillis() < end) {
			byte[] data = received.toByteArray();
			int len = data.length > 0 ? AspFilter.getInstance().getPacketLen(data, 0, data.length) : -1;
			if (len > 0) {
				received.reset();
				received.write(data, len, data.length - len);
				return Arrays.copyOf(data, len);
			}
			if (tcp == null) {
				receiveDatagram();
				continue;
			}
			try {
				int n = tcp.getInputStream().read(buff);
				if (n < 0) {
					return null;
				}
				received.write(buff, 0, n);
			} catch (SocketTimeoutException e) {
				// nothing yet
			} catch (SocketException e) {
				return null;
			}
		}
		return null;
	}

	/** the value of the first attribute of that type in an ASP packet (V1 or V5e), else null */
	public static byte[] value(byte[] packet, AttributeType type) throws Exception {
		if (packet[0] == 0x5e) {
			for (AttributeV5e attr : AspV5e.parse(packet).getAttrs()) {
				if (attr.getType() == type.getType()) {
					return attr.getData();
				}
			}
		} else {
			for (AttributeV1 attr : AspV1.parse(packet, 0, packet.length).getAttrs()) {
				if (attr.getType() == type) {
					return attr.getValue();
				}
			}
		}
		return null;
	}

	public void close() throws IOException {
		if (tcp != null) {
			tcp.close();
		} else {
			send(new byte[] { (byte) 0xD1 });
		}
		udp.close();
	}
}
