/*
 * Plain stand-in for the STUN server the gateway registers with (a server that can't be had here).
 * It listens on 127.0.0.1 (para.db's stunServer is 127.0.0.1:3478) and speaks the project's own
 * STUN-style messages (protocol/stun/Message): a registering request (certificate, local address,
 * digest) is answered with a registering success response signed with the server's private key
 * (stubs/keys/serverPrivateKey.ser, Java-serialized; system property "stun.serverKey" names another
 * file), whose public half is para.db's serverPublicKeySerial; keep-alive indications (the GID) are
 * counted. announce() tells the registered gateway of a remote peer (a binding success response:
 * MAC, local and mapped address, signature), which the gateway then probes.
 */
package stun;

import cn.com.bradenia.ihouse.protocol.stun.AttrBytes;
import cn.com.bradenia.ihouse.protocol.stun.AttrXorAddress;
import cn.com.bradenia.ihouse.protocol.stun.Attribute;
import cn.com.bradenia.ihouse.protocol.stun.Message;
import cn.com.bradenia.ihouse.protocol.stun.StunUtils;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

public class StunServerStandIn implements Runnable {
	private DatagramSocket _socket;
	private PrivateKey _key;
	private volatile boolean _isRunning;
	private volatile SocketAddress _gateway;
	private volatile int _registrations;
	private volatile int _keepAlives;

	public void start(int port) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(
				System.getProperty("stun.serverKey", "stubs/keys/serverPrivateKey.ser")));
		try {
			_key = (PrivateKey) in.readObject();
		} finally {
			in.close();
		}
		_socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
		_isRunning = true;
		Thread thread = new Thread(this, "STUN-STANDIN");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		_isRunning = false;
		_socket.close();
	}

	/** the address the last registration came from, null before any */
	public SocketAddress getGateway() {
		return _gateway;
	}

	/** the registrations answered */
	public int getRegistrations() {
		return _registrations;
	}

	/** the keep-alive indications received */
	public int getKeepAlives() {
		return _keepAlives;
	}

	@Override
	public void run() {
		byte[] buff = new byte[2048];
		DatagramPacket packet = new DatagramPacket(buff, buff.length);
		while (_isRunning) {
			try {
				packet.setLength(buff.length);
				_socket.receive(packet);
				handle(Arrays.copyOf(buff, packet.getLength()), packet.getSocketAddress());
			} catch (Exception e) {
				if (_isRunning) {
					DBGMessage.printExcepiton(e);
				}
			}
		}
	}

	private void handle(byte[] data, SocketAddress from) throws Exception {
		Message msg = Message.parse(data, 0);
		ArrayList<Attribute> attrs = msg.getPayload();
		if (msg.getMessageMethod() != 2 || !StunUtils.check(data, attrs.get(attrs.size() - 1), null)) {
			DBGMessage.println(1, "stun stand-in: dropped message from " + from);
			return;
		}
		if (msg.getMessageClass() == 0) {
			// registering request: local address, certificate, digest
			_gateway = from;
			send(new Message(2, 1, msg.getTransactionID(), null));
			_registrations++;
		} else if (msg.getMessageClass() == 3) {
			_keepAlives++;
		}
	}

	/**
	 * Announces a remote peer to the registered gateway. Message salts only its last XOR address,
	 * so the local address is written already XORed with the transaction id.
	 */
	public void announce(byte[] mac, InetSocketAddress privAddr, InetSocketAddress pubAddr) throws Exception {
		byte[] id = new byte[16];
		new SecureRandom().nextBytes(id);
		byte[] ip = privAddr.getAddress().getAddress();
		for (int i = 0; i < ip.length; i++) {
			ip[i] ^= id[i];
		}
		int port = privAddr.getPort() ^ (((id[0] & 0xff) << 8) | (id[1] & 0xff));
		ArrayList<Attribute> payload = new ArrayList<Attribute>();
		payload.add(new AttrBytes(35, mac));
		payload.add(new AttrXorAddress(33, new InetSocketAddress(InetAddress.getByAddress(ip), port)));
		payload.add(new AttrXorAddress(32, pubAddr));
		send(new Message(1, 1, id, payload));
	}

	private void send(Message msg) throws Exception {
		byte[] bytes = msg.getBytesWithSignature(_key);
		_socket.send(new DatagramPacket(bytes, bytes.length, _gateway));
	}
}
