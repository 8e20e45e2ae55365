/*
 * Encodes and decodes a network-layer body: a 2-byte DID converted with ToolFunc's little-endian
 * helpers, then every remaining byte as data. getBytes and parse are inverses. parse always yields
 * a data array, possibly empty, and equals treats null and empty data as the same, so a body built
 * with null data still equals its parsed form. main runs those round trips.
 */
package cn.com.bradenia.ihouse.protocol.ApplicationProtocol;

import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.Arrays;

public class NetBody implements IBody {

	/**
	 * Size of the DID prefix and the smallest input parse accepts.
	 */
	private static final int FIXED_LENGTH = 2;
	private short _did;
	private byte[] _data;

	private NetBody() {
		
	}

	public NetBody(short did, byte[] data) {
		_did = did;
		_data = data;
	}

	public short getDid() {
		return _did;
	}

	public void setDid(short _did) {
		this._did = _did;
	}

	public byte[] getData() {
		return _data;
	}

	public void setData(byte[] _data) {
		this._data = _data;
	}

	@Override
	public byte[] getBytes() {
		int length = 0;

		length += FIXED_LENGTH;

		if (_data != null) {
			length += _data.length;
		}

		byte[] body = new byte[length];

		int pos = 0;
		// DID 23 becomes the two bytes 0x17 0x00 at the start of the body.
		System.arraycopy(ToolFunc.short2byteLittleEndian(_did), 0, body, pos,
				FIXED_LENGTH);
		pos += FIXED_LENGTH;
		if (_data != null) {
			System.arraycopy(_data, 0, body, pos, _data.length);
			pos += _data.length;
		}

		return body;
	}

	public static NetBody parse(byte[] bs) throws Exception {

		if (bs == null) {
			throw new Exception("data is null");
		}

		if (bs.length < FIXED_LENGTH) {
			throw new Exception("data is too short!!!");
		}

		NetBody ret = new NetBody();
		
		int pos = 0;

		ret._did = ToolFunc.byte2shortLittleEndian(Arrays.copyOf(bs, FIXED_LENGTH));
		pos += FIXED_LENGTH;

		// A 2-byte input gives an empty array, not null.
		ret._data = Arrays.copyOfRange(bs, pos, bs.length);

		return ret;
	}

	@Override
	public boolean equals(Object obj) {
		boolean ret = true;

		if (this == obj) {

		} else if (obj == null) {
			ret = false;
		} else if (getClass() != obj.getClass()) {
			ret = false;
		} else {
			NetBody other = (NetBody) obj;
			if (_did != other._did) {
				// Null data matches null or empty data on the other side; two non-null arrays must
				// match byte for byte.
				ret = false;
			} else if (_data == null && other._data != null
					&& other._data.length != 0) {
				ret = false;
			} else if (other._data == null && _data != null
					&& _data.length != 0) {
				ret = false;
			} else if (_data != null && other._data != null
					&& !Arrays.equals(_data, other._data)) {
				ret = false;
			}
		}

		return ret;
	}

	public static void main(String[] args) {
		try {

			NetBody nb = new NetBody((short) 0, null);

			DBGMessage.printMsg(3, "NetBody ACK: ",
					nb.getBytes());
			assert nb.equals(parse(nb.getBytes()));
			
			nb = new NetBody((short) 23, new byte[]{1});

			DBGMessage.printMsg(3, "NetBody 设置波特率: ",
					nb.getBytes());
			assert nb.equals(parse(nb.getBytes()));
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		}
	}

}
