package cn.com.bradenia.ihouse.util;

import cn.com.bradenia.ihouse.protocol.asp.Toolkit;
import cn.com.bradenia.ihouse.protocol.stun.PrimitiveCasting;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * public Java工具类: 字节与基本类型的转换, 十六进制文本, Base64, 字节打印等.
 * 不带 LittleEndian 后缀的转换都是大端(网络侧), 带后缀的是小端(PLC侧).
 */
public class ToolFunc {
	
	private static final Random random = new Random();
	private static final Pattern IPV4 = Pattern.compile(
			"((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	
	/**
	 * @return 非负的随机整数
	 */
	public static int random_int() {
		return random.nextInt() & 0x7FFFFFFF;
	}
	
	/**
	 * 大端: 最多取最后4个字节, 例如 {0x12, 0x34, 0x56, 0x78} 得 0x12345678
	 */
	public static int byte2int(byte[] data) {
		int ret = 0;
		for (int i = 0; i < data.length; i++) {
			ret = (ret << 8) | (data[i] & 0xFF);
		}
		return ret;
	}
	
	/**
	 * 小端: 取 data[from, to) 的字节, data[from] 为最低字节
	 * @param to 结束下标(不包含)
	 */
	public static int byte2intLittleEndian(byte[] data, int from, int to) {
		int ret = 0;
		for (int i = to - 1; i >= from; i--) {
			ret = (ret << 8) | (data[i] & 0xFF);
		}
		return ret;
	}
	
	/** 大端: 前2个字节 */
	public static short byte2short(byte[] data) {
		return (short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
	}
	
	/** 小端: 前2个字节, data[0] 为低字节 */
	public static short byte2shortLittleEndian(byte[] data) {
		return (short) ((data[0] & 0xFF) | ((data[1] & 0xFF) << 8));
	}
	
	/** 大端4字节 */
	public static byte[] int2byte(int value) {
		return PrimitiveCasting.int_4Bytes(value);
	}
	
	/** 小端4字节 */
	public static byte[] int2byteLittleEndian(int value) {
		return new byte[] { (byte) value, (byte) (value >>> 8),
				(byte) (value >>> 16), (byte) (value >>> 24) };
	}
	
	/** 大端2字节 */
	public static byte[] short2byte(short value) {
		return Toolkit.short2byte(value);
	}
	
	/** 小端2字节 */
	public static byte[] short2byteLittleEndian(short value) {
		return new byte[] { (byte) value, (byte) (value >>> 8) };
	}
	
	/**
	 * 在 data[from, to) 中查找字节 b
	 * @return 第一个匹配的下标, 没有找到返回 -1
	 */
	public static int byteSearch(byte[] data, int from, int to, byte b) {
		for (int i = from; i < to; i++) {
			if (data[i] == b) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * 去掉 data 中所有出现在 invalid 里的字节(如密码后补的0)
	 * @return 新数组; data 为 null 时返回 null
	 */
	public static byte[] delInvalidByte(byte[] data, byte[] invalid) {
		if (data == null) {
			return null;
		}
		byte[] tmp = new byte[data.length];
		int len = 0;
		for (byte b : data) {
			boolean valid = true;
			for (byte v : invalid) {
				if (b == v) {
					valid = false;
					break;
				}
			}
			if (valid) {
				tmp[len++] = b;
			}
		}
		byte[] ret = new byte[len];
		System.arraycopy(tmp, 0, ret, 0, len);
		return ret;
	}
	
	/** 累加和校验 */
	public static byte calculateCS(byte[] data) {
		return Toolkit.calculateCS(data);
	}
	
	/**
	 * @return ip 是否为点分十进制的 IPv4 地址
	 */
	public static boolean checkIP(String ip) {
		return ip != null && IPV4.matcher(ip).matches();
	}
	
	/**
	 * @return 本机第一个非回环的 IPv4 地址; 没有时返回回环地址, 都没有时返回 null
	 */
	public static InetAddress getLocalHost() {
		InetAddress loopback = null;
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				if (!ni.isUp()) {
					continue;
				}
				Enumeration<InetAddress> addrs = ni.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					if (!(addr instanceof Inet4Address)) {
						continue;
					}
					if (!addr.isLoopbackAddress()) {
						return addr;
					}
					loopback = addr;
				}
			}
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		}
		return loopback;
	}
	
	/**
	 * 字节转十六进制文本(大写, 无分隔), 例如 {0x0A, (byte)0xFF} 得 "0AFF".
	 * 数据库按此文本做等值匹配, 大小写不能改变. null 得 null (未设置的列存为 NULL).
	 */
	public static String hex2String(byte[] data) {
		if (data == null) return null;
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}
	
	/**
	 * 十六进制文本(ASCII字节, 大小写均可)转字节, 每两个字符一个字节; hex2String 的逆操作.
	 * 数字文本即得BCD码, 例如 "1403" 得 {0x14, 0x03}.
	 * @throws NumberFormatException 含非十六进制字符时
	 */
	public static byte[] string2hex(byte[] text) {
		byte[] ret = new byte[text.length / 2];
		for (int i = 0; i < ret.length; i++) {
			int high = Character.digit(text[2 * i], 16);
			int low = Character.digit(text[2 * i + 1], 16);
			if (high < 0 || low < 0) {
				throw new NumberFormatException("not a hex string : " + new String(text));
			}
			ret[i] = (byte) ((high << 4) | low);
		}
		return ret;
	}
	
	/** Base64 编码, 用于XML属性中的二进制数据 */
	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
	
	/** Base64 解码, 忽略换行 */
	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
	
	public static void printMsg(String title, byte[] msg) {
		printMsg(title, msg, 0, (msg == null) ? 0 : msg.length);
	}
	
	/**
	 * 输出 title 后接 msg[begin, begin+len) 的每个字节("%02X ")
	 */
	public static void printMsg(String title, byte[] msg, int begin, int len) {
		Out.println(title + " " + hexBytes(msg, begin, len));
	}
	
	/**
	 * 输出 "title [address] ::" 后接每个字节("%02X "); protocol/stun/StunUtils 从 "::" 起读回这些字节
	 */
	public static void printMsg(SocketAddress addr, String title, byte[] msg, int begin, int len) {
		Out.println(title + " [" + addr + "] ::" + hexBytes(msg, begin, len));
	}
	
	private static String hexBytes(byte[] msg, int begin, int len) {
		if (msg == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(len * 3);
		for (int i = begin; i < begin + len && i < msg.length; i++) {
			sb.append(String.format("%02X ", msg[i]));
		}
		return sb.toString();
	}
}
