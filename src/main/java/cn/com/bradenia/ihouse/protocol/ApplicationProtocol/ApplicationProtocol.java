/*
 * Builds and parses the application-layer frame: start byte 0x7E, a 4-byte source ID (said), a
 * 4-byte target ID (taid), a sequence number, a body-length byte, the body, and a checksum from
 * ToolFunc.calculateCS over all preceding bytes. The constructor gives each new frame the next
 * number from a class-wide counter, while parse keeps the number found in the frame. The fixed
 * overhead is 12 bytes and whole frames are capped at 230.
 */
package cn.com.bradenia.ihouse.protocol.ApplicationProtocol;

import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.Arrays;

public class ApplicationProtocol {
	private static final int FIXED_LENGTH = 12;
	private static final int MAX_PACKET_LENGTH = 230;

	private final static byte _stc = 0x7e;

	private int _said;
	private int _taid;
	private byte _sno;
	private int _len;
	private byte[] _fbd;

	/**
	 * Counter shared by every instance, advanced once per constructed frame.
	 */
	private static byte _SNO = 0;

	private ApplicationProtocol() {

	}

	public ApplicationProtocol(int said, int taid, byte[] fbd) throws Exception {
		_said = said;
		_taid = taid;
		_fbd = fbd;

		_len = 0;
		if (_fbd != null) {
			_len = _fbd.length;
		}

		// Limits the body to 218 bytes, so the length always fits the single length byte.
		if ((FIXED_LENGTH + _len) > MAX_PACKET_LENGTH) {
			throw new Exception("Application Protocol packet too long");
		}

		_sno = calSno();
	}

	public byte[] getFbd() {
		return _fbd;
	}

	public byte[] getBytes() throws Exception {
		byte[] ret = new byte[FIXED_LENGTH + _len];
		int count = 0;

		ret[count++] = _stc;
		System.arraycopy(ToolFunc.int2byteLittleEndian(_said), 0, ret, count, 4);
		count += 4;
		System.arraycopy(ToolFunc.int2byteLittleEndian(_taid), 0, ret, count, 4);
		count += 4;
		ret[count++] = _sno;
		ret[count++] = (byte) _len;
		if (_len > 0) {
			System.arraycopy(_fbd, 0, ret, count, _len);
			count += _len;
		}

		// The checksum covers the start byte through the body and fills the final slot.
		ret[count++] = ToolFunc.calculateCS(Arrays.copyOf(ret, count));

		return ret;
	}

	private static byte calSno() {
		// Cycles through 1 to 127 and never gives 0: after 127, (127 + 1) & 0x7f is 0, which is
		// then bumped to 1.
		_SNO = (byte) ((_SNO + 1) & 0x7f);

		if (_SNO == 0) {
			_SNO += 1;
		}

		return _SNO;
	}

	public byte getSno() {
		return _sno;
	}

	/**
	 * Replaces the counter-assigned number; getBytes writes whatever value is set.
	 */
	public void setSno(byte sno) {
		_sno = sno;
	}

	public static ApplicationProtocol parse(byte[] frame) throws Exception {
		int count = 0;

		if (frame == null) {
			throw new Exception("data is null!!!");
		}
		if (frame.length < FIXED_LENGTH) {
			throw new Exception("data length <  FIXED_LENGTH!!!");
		}

		if (frame[count++] != _stc) {
			throw new Exception("data formate error!!!");
		}

		ApplicationProtocol ret = new ApplicationProtocol();
		ret._said = ToolFunc.byte2intLittleEndian(frame, count, count + 4);
		count += 4;
		ret._taid = ToolFunc.byte2intLittleEndian(frame, count, count + 4);
		count += 4;
		ret._sno = frame[count++];
		// Masked to read the length unsigned, so 0xC8 gives 200 rather than -56.
		ret._len = frame[count++] & 0xff;

		// The body occupies offsets 11 to 11 + len, and the checksum byte sits right after it at
		// 11 + len.
		ret._fbd = Arrays.copyOfRange(frame, count, ret._len + 11);
		count += ret._len;

		byte cs = ToolFunc.calculateCS(Arrays.copyOf(frame, count));

		if (cs != frame[count]) {
			throw new Exception("cs error");
		}

		return ret;
	}

	@Override
	public boolean equals(Object obj) {
		// Sequence numbers are not compared, and the body is compared only when this frame's own
		// length is nonzero. A parsed frame therefore equals its source regardless of numbering.
		boolean ret = true;

		if (this == obj) {

		} else if (obj == null) {
			ret = false;
		} else if (getClass() != obj.getClass()) {
			ret = false;
		} else {
			ApplicationProtocol other = (ApplicationProtocol) obj;
			if (_said != other._said) {
				ret = false;
			} else if (_taid != other._taid) {
				ret = false;
			} else if (_len != 0 && !Arrays.equals(_fbd, other._fbd)) {
				ret = false;
			}
		}

		return ret;
	}

	public int getSaid() {
		return _said;
	}

	public int getTaid() {
		return _taid;
	}

	public static void main(String[] args) {
		try {
			ApplicationProtocol app;

			app = new ApplicationProtocol(0x01, 0x02, null);
			DBGMessage.printMsg(3, "app frame :",
					app.getBytes());
			assert app.equals(ApplicationProtocol.parse(app.getBytes()));

			byte[] fbd = new byte[]{0x07, 0x0c, (byte) 0xc0, (byte) 0xaa};
			app = new ApplicationProtocol(0x0200000F, 0x02, fbd);
			DBGMessage
					.printMsg(3, "app frame :", app.getBytes());
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		}
	}
}
