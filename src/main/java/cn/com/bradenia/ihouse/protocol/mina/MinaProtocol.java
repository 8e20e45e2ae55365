package cn.com.bradenia.ihouse.protocol.mina;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Frame exchanged with a TCP server (relay or local). All fields big-endian.
 * <pre>
 * 0      0xCC
 * 1      command (CmdEnum)
 * 2..5   frame length (int), counting every byte from 0, as ASP V1 counts its packets
 * 6      function code (FunCodeEnum; FORWARD 0xFF on forward frames)
 * 7      sequence number, echoed in answers
 * CONTRAL: 8..   user data
 * FORWARD: 8..11 gateway id, 12..27 client id, 28.. ASP packet (user data)
 * </pre>
 */
public class MinaProtocol {
	private static final byte STC = (byte) 0xCC;
	private static final int HEAD_LENGTH = 8;
	private static final int GID_LENGTH = 4;
	private static final int CID_LENGTH = 16;
	/** A longer length is taken as no frame, so stray bytes do not hold the stream for long. */
	private static final int MAX_LENGTH = 16 * 1024 * 1024;

	private static byte _snoCounter = 0;

	private CmdEnum _cmd;
	private FunCodeEnum _funCode;
	private byte _sno;
	private int _gid;
	private byte[] _cid;
	private byte[] _userData;

	private MinaProtocol() {
	}

	private static synchronized byte nextSno() {
		return ++_snoCounter;
	}

	private static int minLength(CmdEnum cmd) {
		return cmd == CmdEnum.FORWARD ? HEAD_LENGTH + GID_LENGTH + CID_LENGTH : HEAD_LENGTH;
	}

	/**
	 * Checks the frame that starts at buf[start]; end is the limit of the valid bytes.
	 * 
	 * @return the frame length (it may reach past end: wait for more bytes), or -1 if no frame
	 *         starts here
	 */
	public static int check(byte[] buf, int start, int end) {
		if (end - start > 0 && buf[start] != STC) {
			return -1;
		}
		CmdEnum cmd = (end - start > 1) ? CmdEnum.getItem(buf[start + 1]) : null;
		if (end - start > 1 && cmd == null) {
			return -1;
		}
		// Header not complete yet: ask for at least the header.
		if (end - start < 6) {
			return HEAD_LENGTH;
		}
		int len = ByteBuffer.wrap(buf, start + 2, 4).getInt();
		if (len < minLength(cmd) || len > MAX_LENGTH) {
			return -1;
		}
		return len;
	}

	/**
	 * Builds a frame from exactly one whole frame's bytes.
	 */
	public static MinaProtocol parse(byte[] data) throws Exception {
		if (data == null || check(data, 0, data.length) != data.length) {
			throw new Exception("mina packet format error");
		}
		MinaProtocol packet = new MinaProtocol();
		ByteBuffer bb = ByteBuffer.wrap(data, 6, data.length - 6);
		packet._cmd = CmdEnum.getItem(data[1]);
		packet._funCode = FunCodeEnum.getItem(bb.get());
		packet._sno = bb.get();
		if (packet._cmd == CmdEnum.FORWARD) {
			packet._gid = bb.getInt();
			packet._cid = new byte[CID_LENGTH];
			bb.get(packet._cid);
		}
		packet._userData = Arrays.copyOfRange(data, bb.position(), data.length);
		return packet;
	}

	/**
	 * Control frame with a new sequence number.
	 */
	public static MinaProtocol newControlPacket(FunCodeEnum funCode, byte[] userData) {
		return newControlPacket(funCode, nextSno(), userData);
	}

	/**
	 * Control frame with the given sequence number (an answer echoes the request's).
	 */
	public static MinaProtocol newControlPacket(FunCodeEnum funCode, byte sno, byte[] userData) {
		MinaProtocol packet = new MinaProtocol();
		packet._cmd = CmdEnum.CONTRAL;
		packet._funCode = funCode;
		packet._sno = sno;
		packet._userData = userData == null ? new byte[0] : userData;
		return packet;
	}

	/**
	 * Forward frame carrying a whole ASP packet for the client id16 (16 bytes).
	 */
	public static MinaProtocol newForwordPacket(int gid, byte[] id16, byte[] data) {
		MinaProtocol packet = new MinaProtocol();
		packet._cmd = CmdEnum.FORWARD;
		packet._funCode = FunCodeEnum.FORWARD;
		packet._sno = nextSno();
		packet._gid = gid;
		packet._cid = Arrays.copyOf(id16, CID_LENGTH);
		packet._userData = data == null ? new byte[0] : data;
		return packet;
	}

	public byte[] getBytes() {
		int len = minLength(_cmd) + _userData.length;
		ByteBuffer bb = ByteBuffer.allocate(len);
		bb.put(STC).put(_cmd.getType()).putInt(len);
		bb.put(_funCode.getCode()).put(_sno);
		if (_cmd == CmdEnum.FORWARD) {
			bb.putInt(_gid).put(_cid);
		}
		bb.put(_userData);
		return bb.array();
	}

	public CmdEnum getCmd() {
		return _cmd;
	}

	public FunCodeEnum getFunCode() {
		return _funCode;
	}

	public byte getSno() {
		return _sno;
	}

	/**
	 * @return the 16-byte client id of a forward frame, null for a control frame
	 */
	public byte[] getCid() {
		return _cid;
	}

	public byte[] getUserData() {
		return _userData;
	}
}
