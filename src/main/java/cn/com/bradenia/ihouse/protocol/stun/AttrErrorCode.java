/*
 * Holds an error code as a fixed 4-byte value under attribute type 9. parse rejects any other
 * value length with StunProtocolException 1025.
 */
package cn.com.bradenia.ihouse.protocol.stun;

/**
 * ERROR-CODE attribute (type 9): the code as a 4-byte big-endian value.
 */
public class AttrErrorCode extends Attribute {
	private int code;

	public AttrErrorCode(int code) {
		super(9, 4);
		this.code = code;
	}

	@Override
	public Integer getValue() {
		return code;
	}

	@Override
	protected void writeValue(byte[] buffer, int offset) {
		PrimitiveCasting.int_4Bytes(buffer, offset, code);
	}

	static AttrErrorCode parse(byte[] data, int startIndex) throws StunProtocolException {
		byte[] value = valueOf(data, startIndex);
		// A value of 2 or 8 bytes fails here instead of being read in part.
		if (value.length != 4) {
			throw new StunProtocolException(1025);
		}
		return new AttrErrorCode(PrimitiveCasting.int_4Bytes(value));
	}
}
