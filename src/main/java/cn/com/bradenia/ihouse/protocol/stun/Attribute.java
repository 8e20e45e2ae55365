package cn.com.bradenia.ihouse.protocol.stun;

/**
 * STUN attribute: type (2), length of the value (2), value, padded with zeros to a multiple of 4.
 */
public abstract class Attribute {
	public int type;
	/** the whole attribute's size (4-byte head and value) before padding */
	public int length;

	protected Attribute(int type, int valueLength) {
		this.type = type;
		this.length = valueLength + 4;
	}

	public abstract Object getValue();

	/** writes the value (length - 4 bytes) at offset */
	protected abstract void writeValue(byte[] buffer, int offset);

	/**
	 * @return the padded size written
	 */
	public int toBytes(byte[] buffer, int offset) {
		PrimitiveCasting.int_2Bytes(buffer, offset, type);
		PrimitiveCasting.int_2Bytes(buffer, offset + 2, length - 4);
		writeValue(buffer, offset + 4);
		int round = length;
		for (; round % 4 != 0; round++) {
			buffer[offset + round] = 0;
		}
		return round;
	}

	/** the value of the attribute at startIndex, checked against the end of data */
	static byte[] valueOf(byte[] data, int startIndex) throws StunProtocolException {
		int len = PrimitiveCasting.int_2Bytes(data, startIndex + 2);
		if (startIndex + 4 + len > data.length) {
			throw new StunProtocolException(1025);
		}
		byte[] value = new byte[len];
		System.arraycopy(data, startIndex + 4, value, 0, len);
		return value;
	}
}
