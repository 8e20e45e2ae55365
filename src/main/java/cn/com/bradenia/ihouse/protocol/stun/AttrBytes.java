package cn.com.bradenia.ihouse.protocol.stun;

/**
 * Attribute whose value is raw bytes (name, password, MAC, GID, digest, MAC code, signature,
 * certificate, PSK).
 */
public class AttrBytes extends Attribute {
	private byte[] value;

	public AttrBytes(int type, byte[] value) {
		super(type, value.length);
		this.value = value;
	}

	@Override
	public byte[] getValue() {
		return value;
	}

	@Override
	protected void writeValue(byte[] buffer, int offset) {
		System.arraycopy(value, 0, buffer, offset, value.length);
	}

	static AttrBytes parse(byte[] data, int startIndex) throws StunProtocolException {
		return new AttrBytes(PrimitiveCasting.int_2Bytes(data, startIndex), valueOf(data, startIndex));
	}
}
