package cn.com.bradenia.ihouse.util;

/**
 * 两字节的协议版本号: 主版本号在前, 次版本号在后(如 ASP V1 为 01 00, V5e 为 5E 5E)
 */
public class Version {
	private final byte _major;
	private final byte _minor;
	
	public Version(int major, int minor) {
		_major = (byte) major;
		_minor = (byte) minor;
	}
	
	/**
	 * @param data 前两个字节为 主版本号, 次版本号
	 */
	public Version(byte[] data) {
		this(data[0], data[1]);
	}
	
	/**
	 * @param version 大端读出的两个字节, 高字节为主版本号
	 */
	public Version(short version) {
		this(version >> 8, version);
	}
	
	public byte getMajor() {
		return _major;
	}
	
	public byte getMinor() {
		return _minor;
	}
	
	/**
	 * 目前只有版本号完全相同才兼容
	 */
	public boolean isCompatiable(Version version) {
		return version != null && _major == version._major && _minor == version._minor;
	}
	
	@Override
	public String toString() {
		return String.format("%02X %02X", _major, _minor);
	}
}
