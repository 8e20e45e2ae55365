/*
 * Plain stand-in for the modified UDT library (package udt), which no registry serves. It shares
 * the gateway's UDP socket: one receive thread reads every datagram; a datagram whose first byte
 * is DATA (0xD0) or SHUTDOWN (0xD1) belongs to the UDT session of its sender, every other one
 * (STUN messages, whose first two bits are zero, and the gateway's own datagrams) is queued with
 * its exact bytes and sender in _stunMessages for the gateway's StunMessage.
 */
package udt;

import cn.com.bradenia.ihouse.util.DBGMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class UDPEndPoint implements Runnable {
	/** first byte of a datagram carrying session data (may be empty: it then only opens the session) */
	public static final byte DATA = (byte) 0xD0;
	/** first byte of the one-byte datagram that ends a session */
	public static final byte SHUTDOWN = (byte) 0xD1;

	/** every datagram that is not UDT, for the gateway's StunMessage */
	public static final BlockingQueue<DBGMessage> _stunMessages = new LinkedBlockingQueue<DBGMessage>(256);

	private static final Logger LOGGER = Logger.getLogger(UDPEndPoint.class.getName());

	private final DatagramSocket _socket;
	private final Map<SocketAddress, UDTSocket> _sessions = new ConcurrentHashMap<SocketAddress, UDTSocket>();
	private final BlockingQueue<UDTSocket> _accepted = new LinkedBlockingQueue<UDTSocket>();
	private volatile boolean _running = true;
	private final Thread _thread;

	public UDPEndPoint(DatagramSocket socket) {
		_socket = socket;
		_thread = new Thread(this, "UDT-EndPoint");
		_thread.setDaemon(true);
		_thread.start();
	}

	@Override
	public void run() {
		byte[] buff = new byte[65536];
		DatagramPacket packet = new DatagramPacket(buff, buff.length);
		while (_running && !_socket.isClosed()) {
			try {
				packet.setLength(buff.length);
				_socket.receive(packet);
			} catch (SocketTimeoutException e) {
				continue;
			} catch (IOException e) {
				break;
			}
			if (packet.getLength() == 0) {
				continue;
			}
			byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
			SocketAddress peer = packet.getSocketAddress();
			if (data[0] != DATA && data[0] != SHUTDOWN) {
				if (!_stunMessages.offer(new DBGMessage(3, "Recv Msg ", data, peer))) {
					DBGMessage.println(1, "stun message queue is full!!!");
				}
				continue;
			}
			UDTSocket session = _sessions.get(peer);
			if (session == null && data[0] == DATA && _running) {
				session = new UDTSocket(this, peer);
				_sessions.put(peer, session);
				LOGGER.info("new session from " + peer);
				_accepted.offer(session);
			}
			if (session != null) {
				session.getReceiver().offer(data);
			}
		}
	}

	UDTSocket accept() throws IOException, InterruptedException {
		while (_running) {
			UDTSocket session = _accepted.poll(100, TimeUnit.MILLISECONDS);
			if (session != null) {
				return session;
			}
		}
		throw new IOException("UDT end point is shut down");
	}

	void send(SocketAddress peer, byte[] data) throws IOException {
		_socket.send(new DatagramPacket(data, data.length, peer));
	}

	void remove(UDTSocket session) {
		_sessions.remove(session.getSession().getDatagram().getSocketAddress(), session);
		LOGGER.info("session ended " + session.getSession().getDestination());
	}

	/** stops taking datagrams and ends every session; the socket itself belongs to the gateway */
	void stop() {
		_running = false;
		for (UDTSocket session : _sessions.values()) {
			session.getReceiver().stop();
		}
		_accepted.clear();
	}
}
