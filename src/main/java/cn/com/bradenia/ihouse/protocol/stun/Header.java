package cn.com.bradenia.ihouse.protocol.stun;

import java.security.SecureRandom;

/**
 * 20-byte STUN header: type (2, method << 2 | class, top two bits zero), length of what follows
 * (2, big-endian) and the 16-byte transaction id.
 */
final class Header {
	private static final SecureRandom RANDOM = new SecureRandom();

	int type;
	int vLength;
	byte[] id;

	/**
	 * @param transactionID null makes a new random 16-byte id
	 */
	Header(int mMethod, int mClass, int vLength, byte[] transactionID) {
		this.type = ((mMethod << 2) | (mClass & 0x03)) & 0x3fff;
		this.vLength = vLength;
		if (transactionID == null) {
			transactionID = new byte[16];
			RANDOM.nextBytes(transactionID);
		}
		this.id = transactionID;
	}

	int getmMethod() {
		return type >> 2;
	}

	int getmClass() {
		return type & 0x03;
	}

	byte[] getId() {
		return id;
	}

	int toBytes(byte[] buffer, int offset) {
		PrimitiveCasting.int_2Bytes(buffer, offset, type);
		PrimitiveCasting.int_2Bytes(buffer, offset + 2, vLength);
		System.arraycopy(id, 0, buffer, offset + 4, 16);
		return 20;
	}

	static Header parse(byte[] data, int startIndex) throws StunProtocolException {
		// a STUN message is at least 20 bytes and its first two bits are zero
		if (data == null || data.length - startIndex < 20 || (data[startIndex] & 0xc0) != 0) {
			throw new StunProtocolException(1025);
		}
		int type = PrimitiveCasting.int_2Bytes(data, startIndex);
		byte[] id = new byte[16];
		System.arraycopy(data, startIndex + 4, id, 0, 16);
		return new Header(type >> 2, type & 0x03, PrimitiveCasting.int_2Bytes(data, startIndex + 2), id);
	}
}
