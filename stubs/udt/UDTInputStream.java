/*
 * Plain stand-in for the modified UDT library: the bytes a UDT session received, in order.
 * read(byte[]) waits at most 50 ms and then returns 0, so the reader can also send; -1 once the
 * session has ended and everything is read.
 */
package udt;

import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UDTInputStream extends InputStream {
	private final BlockingQueue<byte[]> _chunks = new LinkedBlockingQueue<byte[]>();
	private byte[] _current;
	private int _pos;
	private volatile boolean _closed;

	void put(byte[] chunk) {
		_chunks.offer(chunk);
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (len == 0) {
			return 0;
		}
		if (_current == null || _pos == _current.length) {
			try {
				_current = _chunks.poll(50, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				_current = null;
			}
			_pos = 0;
			if (_current == null) {
				return _closed && _chunks.isEmpty() ? -1 : 0;
			}
		}
		int n = Math.min(len, _current.length - _pos);
		System.arraycopy(_current, _pos, b, off, n);
		_pos += n;
		return n;
	}

	@Override
	public int read() {
		byte[] b = new byte[1];
		int n;
		while ((n = read(b, 0, 1)) == 0) {
			if (Thread.currentThread().isInterrupted()) {
				return -1;
			}
		}
		return n < 0 ? -1 : b[0] & 0xff;
	}

	@Override
	public void close() {
		_closed = true;
	}
}
