/*
 * Plain stand-in for the modified UDT library: one session with a peer on the gateway's shared
 * UDP socket. Its receiver thread moves the peer's DATA datagrams into the input stream and ends
 * the session on a SHUTDOWN datagram; its sender thread sends what the output stream queues, as
 * DATA datagrams of at most 1024 bytes after the marker byte (see UDPEndPoint).
 */
package udt;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UDTSocket {
	private final UDPEndPoint _endpoint;
	private final Session _session;
	private final UDTInputStream _in = new UDTInputStream();
	private final UDTOutputStream _out;
	private final Receiver _receiver = new Receiver();
	private final Sender _sender = new Sender();

	UDTSocket(UDPEndPoint endpoint, SocketAddress peer) {
		_endpoint = endpoint;
		_session = new Session(peer);
		_out = new UDTOutputStream(_sender);
		_receiver._thread.start();
		_sender._thread.start();
	}

	public UDTInputStream getInputStream() {
		return _in;
	}

	public UDTOutputStream getOutputStream() {
		return _out;
	}

	public Session getSession() {
		return _session;
	}

	public Receiver getReceiver() {
		return _receiver;
	}

	public Sender getSender() {
		return _sender;
	}

	/** the peer of a session */
	public static class Session {
		private final DatagramPacket _datagram;

		Session(SocketAddress peer) {
			_datagram = new DatagramPacket(new byte[0], 0, peer);
		}

		/** a packet addressed to the peer */
		public DatagramPacket getDatagram() {
			return _datagram;
		}

		public SocketAddress getDestination() {
			return _datagram.getSocketAddress();
		}
	}

	public class Receiver implements Runnable {
		private final BlockingQueue<byte[]> _datagrams = new LinkedBlockingQueue<byte[]>();
		private final Thread _thread = new Thread(this, "UDT-Receiver");
		private volatile boolean _stopped;

		Receiver() {
			_thread.setDaemon(true);
		}

		void offer(byte[] datagram) {
			_datagrams.offer(datagram);
		}

		@Override
		public void run() {
			try {
				while (!_stopped) {
					byte[] data = _datagrams.take();
					if (data[0] == UDPEndPoint.SHUTDOWN) {
						stop();
					} else if (data.length > 1) {
						_in.put(Arrays.copyOfRange(data, 1, data.length));
					}
				}
			} catch (InterruptedException e) {
				stop();
			}
		}

		public Thread getThread() {
			return _thread;
		}

		/** true once the session has ended (by either side) */
		public boolean getStopped() {
			return _stopped;
		}

		/** tells the peer the session ends */
		public void sendShutdown() throws IOException {
			_endpoint.send(_session.getDestination(), new byte[] { UDPEndPoint.SHUTDOWN });
		}

		/** ends the session: both threads stop, the input stream reaches its end */
		public void stop() {
			if (_stopped) {
				return;
			}
			_stopped = true;
			_in.close();
			_endpoint.remove(UDTSocket.this);
			_thread.interrupt();
			_sender._thread.interrupt();
		}
	}

	public class Sender implements Runnable {
		private final BlockingQueue<byte[]> _datagrams = new LinkedBlockingQueue<byte[]>();
		private final Thread _thread = new Thread(this, "UDT-Sender");
		private int _pending;

		Sender() {
			_thread.setDaemon(true);
		}

		synchronized void send(byte[] datagram) throws IOException {
			if (_receiver.getStopped()) {
				throw new IOException("UDT session is closed");
			}
			_pending++;
			_datagrams.offer(datagram);
		}

		/** waits until every queued datagram is sent or the session ends */
		synchronized void flush() throws IOException {
			try {
				while (_pending > 0 && !_receiver.getStopped()) {
					wait(100);
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}

		@Override
		public void run() {
			try {
				while (!_receiver.getStopped()) {
					byte[] data = _datagrams.take();
					try {
						_endpoint.send(_session.getDestination(), data);
					} catch (IOException e) {
						_receiver.stop();
					}
					synchronized (this) {
						_pending--;
						notifyAll();
					}
				}
			} catch (InterruptedException e) {
				// session ended
			}
			synchronized (this) {
				notifyAll();
			}
		}

		public Thread getThread() {
			return _thread;
		}
	}
}
