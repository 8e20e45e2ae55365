/*
 * Encodes and decodes an address attribute whose port and IP bytes are XORed with the message's
 * transaction id. parse undoes the XOR on a copy of the value and keeps the id as the salt, so
 * writing the attribute back applies the same XOR again.
 */
package cn.com.bradenia.ihouse.protocol.stun;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * XOR address attribute (32 mapped, 33 local): reserved (1), family (1: 1 IPv4, 2 IPv6), port (2)
 * and address (4 or 16), port and address XORed with the transaction id from its first byte on.
 */
public class AttrXorAddress extends Attribute {
	private InetSocketAddress address;
	/** the message's transaction id, set by Message; null XORs with zeros */
	byte[] xor_salt;

	public AttrXorAddress(int type, InetSocketAddress address) {
		// The value length is 4 + 4 = 8 for IPv4 and 4 + 16 = 20 for IPv6, the only two lengths
		// parse accepts.
		super(type, 4 + address.getAddress().getAddress().length);
		this.address = address;
	}

	@Override
	public InetSocketAddress getValue() {
		return address;
	}

	private static void xor(byte[] buffer, int offset, int length, byte[] salt) {
		// Each field starts at salt[0]: the port uses salt bytes 0 and 1, and an IPv4 address uses
		// bytes 0 to 3. A null salt leaves the bytes unchanged.
		for (int i = 0; salt != null && i < length; i++) {
			buffer[offset + i] ^= salt[i];
		}
	}

	@Override
	protected void writeValue(byte[] buffer, int offset) {
		byte[] ip = address.getAddress().getAddress();
		buffer[offset] = 0;
		buffer[offset + 1] = (byte) (ip.length == 4 ? 1 : 2);
		PrimitiveCasting.int_2Bytes(buffer, offset + 2, address.getPort());
		System.arraycopy(ip, 0, buffer, offset + 4, ip.length);
		xor(buffer, offset + 2, 2, xor_salt);
		xor(buffer, offset + 4, ip.length, xor_salt);
	}

	static AttrXorAddress parse(byte[] data, int startIndex, byte[] id) throws StunProtocolException {
		byte[] value = valueOf(data, startIndex);
		if (value.length != 8 && value.length != 20) {
			throw new StunProtocolException(1025);
		}
		xor(value, 2, 2, id);
		xor(value, 4, value.length - 4, id);
		byte[] ip = new byte[value.length - 4];
		System.arraycopy(value, 4, ip, 0, ip.length);
		try {
			AttrXorAddress attr = new AttrXorAddress(PrimitiveCasting.int_2Bytes(data, startIndex),
					new InetSocketAddress(InetAddress.getByAddress(ip), PrimitiveCasting.int_2Bytes(value, 2)));
			attr.xor_salt = id;
			return attr;
		} catch (UnknownHostException e) {
			throw new StunProtocolException(1025);
		}
	}
}
