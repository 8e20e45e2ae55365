/*
 * Shared base for the internal payloads, holding a 16-bit serial number and a one-byte answer
 * code; both subclasses here write these as their first three bytes.
 */
package cn.com.bradenia.ihouse.payload;

/**
 * 
 * 内部协议域基类
 *
 */
public abstract class AbstractPayload {
	protected short _sno;
	protected byte _asw;

	public AbstractPayload(short sno, byte asw) {
		this._sno = sno;
		this._asw = asw;
	}

	public short getSno() {
		return _sno;
	}

	public byte getAsw() {
		return _asw;
	}

	public void setAsw(byte asw) {
		this._asw = asw;
	}

	/**
	 * 判断对象是否相等
	 */
	public abstract boolean equals(Object obj);

	/**
	 * 返回对象的字节数组
	 */
	public abstract byte[] getBytes();
}
