/*
 * Plain stand-in for the modified UDT library: writes go to the session's sender thread as DATA
 * datagrams (marker byte 0xD0, then at most 1024 bytes); flush() waits until they are sent.
 */
package udt;

import java.io.IOException;
import java.io.OutputStream;

public class UDTOutputStream extends OutputStream {
	private static final int CHUNK = 1024;
	private final UDTSocket.Sender _sender;

	UDTOutputStream(UDTSocket.Sender sender) {
		_sender = sender;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = 0; i < len; i += CHUNK) {
			int n = Math.min(CHUNK, len - i);
			byte[] datagram = new byte[n + 1];
			datagram[0] = UDPEndPoint.DATA;
			System.arraycopy(b, off + i, datagram, 1, n);
			_sender.send(datagram);
		}
	}

	@Override
	public void flush() throws IOException {
		_sender.flush();
	}
}
