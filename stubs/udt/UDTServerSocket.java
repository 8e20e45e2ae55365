/*
 * Plain stand-in for the modified UDT library: the server side on the gateway's shared UDP
 * socket. accept() hands over one session per peer address, opened by that peer's first DATA
 * datagram (see UDPEndPoint for the wire format).
 */
package udt;

import java.io.IOException;
import java.net.DatagramSocket;

public class UDTServerSocket {
	private final UDPEndPoint _endpoint;

	public UDTServerSocket(DatagramSocket socket) {
		_endpoint = new UDPEndPoint(socket);
	}

	/**
	 * Waits for the next new session; throws IOException once shut down.
	 */
	public UDTSocket accept() throws IOException, InterruptedException {
		return _endpoint.accept();
	}

	/** ends every session and the receive thread; the shared socket stays open */
	public void shutDown() {
		_endpoint.stop();
	}
}
