/*
 * Encodes and decodes a packet made of a 12-byte header followed by type-length-value attributes.
 * The header holds a two-byte version, a four-byte total length, the application port, service
 * type, priority and a checksum. getBytes sizes its buffer from the header plus each AttributeV1
 * length, then writes the header and the attributes. parse reverses that. getPacketLength runs the
 * same header checks without decoding attributes, so a receiver can tell whether a whole packet
 * has arrived before parsing it.
 */
package cn.com.bradenia.ihouse.protocol.asp.v1;

import cn.com.bradenia.ihouse.protocol.asp.Toolkit;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;
import cn.com.bradenia.ihouse.util.Version;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * the agreement is implemented to send app's data.
 */
public class AspV1 {
	/**
	 * 2 version + 4 length + 2 port + 2 service type + 1 priority + 1 checksum = 12 bytes.
	 */
	private static final int HEAD_SIZE = 12; //asp包头的字节数
	private static final Version version = new Version(1, 0); //asp协议版本号
	
	private final short aport; //应用端口
	private final short stype; //服务类型
	private final byte level; //优先级
	/**
	 * The list passed in is kept as the same reference, and getAttrs returns it.
	 */
	private final List<AttributeV1> attrs; //属性
	
	/**
	 * @param appPort 应用端口
	 * @param serType 服务类型
	 * @param level 优先级
	 * @param attrs 属性
	 */
	public AspV1(short appPort, short serType, byte level, List<AttributeV1> attrs) {
		this.aport = appPort;
		this.stype = serType;
		this.level = level;
		this.attrs = attrs;
	}
	
	/**
	 * @return 字节数组
	 * @throws Exception
	 */
	public byte[] getBytes() throws Exception {
		//计算包长度
		int len = HEAD_SIZE;
		// The length includes the header: 12 plus two 10-byte attributes gives 32.
		for (AttributeV1 attr : attrs) {
			len += attr.getLength();
		}
		
		//组包
		ByteBuffer buffer = ByteBuffer.allocate(len);
		//实现协议所用版本号
		buffer.put(version.getMajor());
		buffer.put(version.getMinor());
		//包括包头字节在内的整个包字节数
		buffer.putInt(len);
		//应用端口
		buffer.putShort(aport);
		//服务类型
		buffer.putShort(stype);
		//优先级
		buffer.put(level);
		//包头校验
		byte cs = ToolFunc.calculateCS(buffer.array());
		// The checksum is taken once the eleven header bytes are written and before any attribute,
		// so the rest of the freshly allocated array is still zero.
		buffer.put(cs);
		// Attributes follow the header in list order, and parse reads them back in that order.
		for (AttributeV1 attr : attrs) {
			buffer.put(attr.getBytes());
		}

		// The buffer was sized exactly, so the backing array is the whole packet with no spare
		// bytes.
		return buffer.array();
	}
		
	/**
	 * @param data
	 * @param pos
	 * @param len
	 * @return AspV1
	 */
	public static AspV1 parse(byte[] data, int pos, int len) {
		// The view starts at pos and ends at pos+len. ByteBuffer reads big-endian by default,
		// which matches getBytes.
		ByteBuffer buffer = ByteBuffer.wrap(data, pos, len);
		
		//只对版本号相同的作处理，如果以后有兼容的版本也可以处理
		Version version = new Version(buffer.getShort());
		// An incompatible version throws here, while getPacketLength returns -1 for the same case.
		if(!AspV1.version.isCompatiable(version)) {
			throw new IllegalArgumentException("version is not compatiable");
		}
		
		int packetLen = buffer.getInt();
		// A declared length larger than the supplied bytes throws, because the attributes would
		// run past the data.
		if(packetLen > len) {
			throw new IllegalArgumentException("packet len is not right");
		}
		
		short appPort = buffer.getShort();
		short serType = buffer.getShort();
		byte level = buffer.get();
		byte cs = buffer.get();		
		// The checksum covers bytes pos through pos+10, the header without its checksum byte. A
		// mismatch returns null instead of throwing.
		if(cs ==  Toolkit.calculateCS(Arrays.copyOfRange(data, pos, pos+HEAD_SIZE-1))){
			List<AttributeV1> attrs = new ArrayList<AttributeV1>();
			int index = HEAD_SIZE;
			// index is the offset within the packet. Each attribute adds 6 plus its value length
			// until the declared length is reached; for the first sample in main, 12 + 10 + 10 =
			// 32.
			while (index < packetLen) {
				AttributeV1 attr = AttributeV1.parse(buffer);
	
				index += attr.getLength();
				attrs.add(attr);
			}			
			return new AspV1(appPort, serType, level, attrs);
		}else{
			return null;
		}
		
	}
	
	/**
	 * @param data
	 * @param pos
	 * @param len
	 * @return -1表示包不完整或损坏，>0 表示包的长度
	 */
	public static int getPacketLength(byte[] data, int pos, int len){
		// With fewer than 12 bytes the header itself is incomplete, so the result is -1.
		if (len < HEAD_SIZE) {
			return -1;
		}
		ByteBuffer buffer = ByteBuffer.wrap(data, pos, len);

		// 只对版本号相同的作处理，如果以后有兼容的版本也可以处理
		Version version = new Version(buffer.getShort());
		if (!AspV1.version.isCompatiable(version)) {
			return -1;
		}

		int packetLen = buffer.getInt();
		// A declared length beyond the available bytes means the packet has not fully arrived.
		if (packetLen > len) {
			return -1;
		}
		// Port, service type and priority are read only to reach the checksum byte.
		buffer.getShort();
		buffer.getShort();
		buffer.get();
		byte cs = buffer.get();
		if (cs != Toolkit.calculateCS(Arrays.copyOfRange(data, pos,pos + HEAD_SIZE - 1))) {
			return -1;
		}

		return packetLen;
	}
	
	public short getAppPort() {
		return aport;
	}

	public short getServicePort() {
		return stype;
	}

	/**
	 * The byte priority is widened with sign extension, so 0x80 comes back as -128.
	 */
	public short getLevel() {
		return level;
	}

	public List<AttributeV1> getAttrs() {
		return attrs;
	}
	
	public static void main(String[] args) throws Exception {
		// A hand-built packet: total length 32 in byte 5, port 0x0101 = 257, service type 0x0202 =
		// 514, priority 0. The checksum 0x27 = 1 + 0x20 + 1 + 1 + 2 + 2 is the sum of bytes 0–10.
		byte[] data = new byte[HEAD_SIZE + 20];
		data[0] = 0x01; // version 1.0
		data[5] = 0x20; // 32
		data[6] = 0x01; // 257
		data[7] = 0x01;
		data[8] = 0x02; // 514
		data[9] = 0x02;
		data[11] = 0x27; // cs

		// The first attribute starts at offset 12: type 0 (DATA), length 4 in bytes 14–17, value
		// 1,2,3,4 in bytes 18–21.
		data[17] = 4;
		data[18] = 1;
		data[19] = 2;
		data[20] = 3;
		data[21] = 4;

		// The second attribute starts at offset 22 with the same layout and ends exactly at byte
		// 32.
		data[27] = 4;
		data[28] = 1;
		data[29] = 2;
		data[30] = 3;
		data[31] = 4;
		
		AspV1 asp = AspV1.parse(data, 0, data.length);

		assert asp.getAppPort() == 257;
		assert asp.getServicePort() == 514;
		assert asp.getLevel() == 0;

		DBGMessage.printMsg("asp :", asp.getBytes());

		// Re-encoding the parsed packet must reproduce the input. These asserts run only when
		// assertions are enabled.
		assert Arrays.equals(asp.getBytes(), data);
		
		
		byte[] data1= 
					new byte[]{0x01,0x00,0x00,0x00,0x00,(byte) 0xA9,0x00,(byte) 0xFF,0x00,0x09,0x00,(byte) 0xB2,
					0x00,0x00,0x00,0x00,0x00,(byte) 0x97,0x3C,
					0x3F,(byte) 0x78,0x6D,0x6C,0x20,0x76,0x65,0x72,0x73,0x69,0x6F,0x6E,0x3D,0x22,0x31,0x2E,0x30,0x22,
					0x20,0x65,0x6E,0x63,0x6F,0x64,0x69,0x6E,0x67,0x3D,0x22,0x75,0x74,0x66,0x2D,0x38,0x22,0x3F,0x3E,
					0x3C,0x6D,0x65,0x73,0x73,0x61,0x67,0x65,0x20,0x74,0x72,0x61,0x6E,0x73,0x61,0x63,0x74,0x69,0x6F,
					0x6E,0x49,0x64,0x3D,0x22,0x2D,0x31,0x31,0x33,0x30,0x30,0x30,0x31,0x35,0x32,0x31,0x22,0x20,
					0x74,0x79,0x70,0x65,0x3D,0x22,0x72,0x65,0x71,0x75,0x65,0x73,0x74,0x22,0x3E,0x3C,0x6F,0x70,0x65,
					0x72,0x61,0x74,0x69,0x6F,0x6E,0x20,0x74,0x79,0x70,0x65,0x3D,0x22,0x33,0x22,0x3E,0x3C,0x64,0x65,
					0x76,0x69,0x63,0x65,0x20,0x61,0x69,0x64,0x3D,0x22,0x61,0x6C,0x6C,0x22,0x2F,0x3E,0x3C,0x2F,0x6F,
					0x70,0x65,0x72,0x61,0x74,0x69,0x6F,0x6E,0x3E,0x3C,0x2F,0x6D,0x65,0x73,0x73,0x61,0x67,0x65,0x3E};
		
		
	
			// Header fields: length 0xA9 = 169, port 0x00FF = 255, service type 9, priority 0,
			// checksum 1 + 0xA9 + 0xFF + 9 = 434, which wraps to 0xB2. One DATA attribute of 6 +
			// 0x97 = 157 bytes fills the rest.
			asp=AspV1.parse(data1,0,data1.length);
			assert asp.getAppPort()==255;
			assert asp.getServicePort()==9;
			assert asp.getLevel()==0;
			
			DBGMessage.printMsg("asp :", asp.getBytes());			
			assert Arrays.equals(asp.getBytes(), data1);
			assert getPacketLength(data1, 0, data1.length) == data1.length;
	}
}
