/*
 * Encodes and decodes a packet made of a 12-byte header followed by a sequence of attributes.
 * getBytes lays out the magic bytes, the total length, the application port, the service port, two
 * zeroed reserved bytes, the level and a checksum of the first 11 bytes, then appends each
 * attribute's own encoding. checkHead and getPacketLength validate a header at an offset inside a
 * larger buffer, so a caller can find packet boundaries. The caller then hands exactly one packet
 * to parse, which rebuilds the object and passes each attribute's bytes to AttributeV5e.parse.
 */
package cn.com.bradenia.ihouse.protocol.asp.v5e;

import cn.com.bradenia.ihouse.protocol.asp.AttributeType;
import cn.com.bradenia.ihouse.protocol.asp.Toolkit;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * ASP协议定义
 * 
 */
public class AspV5e
{
	//魔术字
	public static final byte[] MAGIC_CODE = {94,94};
	//ASP头的字节长度
	public static final short HEAD_LENGTH = 12;
	
	//应用端口号
	private short _appPort;
	//业务端口号
	private short _servicePort;
	//级别
	private byte _level;
	//属性列表
	private ArrayList<AttributeV5e> _attrs = new ArrayList<AttributeV5e>();
	
	/**
	 * Used only by parse, which fills the fields directly and appends to the empty list made by
	 * the field initializer.
	 */
	private AspV5e() {
	}
	
	public AspV5e(short appPort, short servicePort, byte level, ArrayList<AttributeV5e> attrs) {
		_appPort = appPort;
		_servicePort = servicePort;
		_level = level;
		// Keeps the caller's list itself (it may be null), so later changes to that list show up
		// in getBytes and equals.
		_attrs = attrs;
	}
	
	public AspV5e(short appPort, short servicePort, ArrayList<AttributeV5e> attrs) {
		_appPort = appPort;
		_servicePort = servicePort;
		// Level is 0 in this form.
		_level = 0;
		_attrs = attrs;
	}
	
	public byte[] getBytes() throws Exception
	{
		// Total size is the header plus each attribute's full encoded length; one attribute with 4
		// value bytes gives 12 + (4 + 4) = 20, and that total goes into bytes 2-3 as a short.
		int size = HEAD_LENGTH;
		if (_attrs != null) {
			for (AttributeV5e attr : _attrs) {
				size+=attr.getLength();
			}
		}
		byte[] data = new byte[size];
		int index=0;
		System.arraycopy(MAGIC_CODE, 0, data, index, 2);
		index+=2;
		byte[] tmp = Toolkit.short2byte((short)size);
		System.arraycopy(tmp,0,data,index,2);
		index+=2;
		System.arraycopy(Toolkit.short2byte(_appPort), 0, data, index, 2);
		index+=2;
		System.arraycopy(Toolkit.short2byte(_servicePort), 0, data, index, 2);
		index+=2;
		index+=2;//跳过两个保留字节
		data[index++] = _level;
		// The checksum covers bytes 0-10, so the level must be written before it, and any change
		// to the header fields needs the checksum computed again.
		data[index++] = Toolkit.calculateCS(Arrays.copyOf(data, 11));
		// Attributes follow in list order with no padding; a null or empty list yields a bare
		// 12-byte header.
		if(_attrs != null){
			for (AttributeV5e attr : _attrs) {
				byte[] tmp1 = attr.getBytes();
				System.arraycopy(tmp1, 0, data, index, tmp1.length);
				index+=tmp1.length;
			}
		}
		return data;
	}
	
	/**
	 * 检查ASP头
	 * @param data  输入待检测的的内容
	 * @param begin  ASP包在输入待检测的内容的起始位置
	 * @param length  ASP包的允许的最大长度
	 * @return		参数是否是个能被系统正确解析的ASP头
	 */
	public static boolean checkHead(byte[] data, int begin, int length) {
		boolean status = false;
		if (data == null || begin < 0) {
			return false;
		}

		// Ensures the whole header lies inside data, so the range copies below stay in bounds.
		if (data.length - begin < HEAD_LENGTH) {
			return false;
		}
		
		if (!Arrays.equals(MAGIC_CODE, Arrays.copyOfRange(data, begin, begin+2))) {
			return false;
		}

		// The checksum is the last header byte.
		int csIndex = begin+HEAD_LENGTH-1;
		try{	
			byte cs = Toolkit.calculateCS(Arrays.copyOfRange(data, begin, csIndex));
			if (data[begin+HEAD_LENGTH-1] != cs) {
				return status;
			}
			// The declared length is only compared with the limit; whether data really holds that
			// many bytes is left to the caller.
			int aspLen = Toolkit.byte2short(Arrays.copyOfRange(data, begin+2, begin+4));
			if (aspLen <= length) {	
				status = true;
			} 
		}catch(Exception e){
			// Any exception from the checksum or conversion helpers is logged and reported as
			// false.
			DBGMessage.printExcepiton(e);
		}
		return status;
	}
	/**
	 * 从输入数据的指定位置解析出一个ASP包并返回其长度
	 * @param data  输入待检测的的内容
	 * @param begin  ASP包在输入待检测的内容的起始位置
	 * @param length  ASP包的允许的最大长度
	 * @return		ASP包的长度,如果解析失败返回-1
	 */
	public static int getPacketLength(byte[] data, int begin, int length) {
		if (data == null || begin < 0) {
			return -1;
		}

		// A limit smaller than the header can never fit a packet.
		if (length < HEAD_LENGTH || data.length - begin < HEAD_LENGTH) {
			return -1;
		}
		
		if (!Arrays.equals(MAGIC_CODE, Arrays.copyOfRange(data, begin, begin+2))) {
			return -1;
		}

		int csIndex = begin+HEAD_LENGTH-1;
		try{	
			byte cs = Toolkit.calculateCS(Arrays.copyOfRange(data, begin, csIndex));
			if (data[begin+HEAD_LENGTH-1] != cs) {
				return -1;
			}
			int aspLen = Toolkit.byte2short(Arrays.copyOfRange(data, begin+2, begin+4));
			// Returns the declared length, for example 20 for a header plus one attribute with 4
			// value bytes, even if fewer bytes have arrived so far.
			if (aspLen <= length) {	
				return aspLen;
			} 
		}catch(Exception e){
			DBGMessage.printExcepiton(e);
		}
		return -1;
	}
	
	/**
	 * Expects data to start at the magic bytes and end exactly at the packet's last byte; the
	 * length field is not read, so any trailing bytes are parsed as further attributes, and
	 * malformed input throws IllegalArgumentException.
	 */
	public static AspV5e parse(byte[] data) {
		if (data == null) {
			throw new IllegalArgumentException("data is null");
		}
		if (data.length<HEAD_LENGTH) {
			throw new IllegalArgumentException("data is too short");
		}
		
		if (!Arrays.equals(MAGIC_CODE,Arrays.copyOf(data, 2))) {
			throw new IllegalArgumentException("data magic code error");
		}

		if (data[11] != Toolkit.calculateCS(Arrays.copyOf(data, 11))) {
			throw new IllegalArgumentException("head cs error");
		}
		// Skips the magic bytes, then the length field.
		int index = 2;
		index+=2;
		AspV5e asp = new AspV5e();
		asp._appPort = Toolkit.byte2short(Arrays.copyOfRange(data, index, 6)); 
		index+=2;
		asp._servicePort = Toolkit.byte2short(Arrays.copyOfRange(data, index, 8));
		index+=2;
		// Skips the two reserved bytes.
		index+=2;
		asp._level = data[index++];
		index++;//跳过CS校验
		while(index < data.length){
			// Fewer than 4 leftover bytes cannot hold an attribute header.
			if (data.length - index < AttributeV5e.MIN_LENGTH) {
				throw new IllegalArgumentException("data format error");
			}
			// The length field is read unsigned (0-65535) and counts only the value, so the 4-byte
			// attribute header is added; a field of 4 at offset 12 gives 8 bytes, ending at 20.
			int attrLen = Toolkit.byte2short(Arrays.copyOfRange(data, index+2, index+4)) & 0xffff;
			attrLen+= AttributeV5e.MIN_LENGTH;
			if (attrLen > data.length - index) {
				throw new IllegalArgumentException("data format error");
			}
			AttributeV5e attr = AttributeV5e.parse(Arrays.copyOfRange(data, index, index+attrLen));
			// Null means an unknown attribute type; it is dropped, but its bytes are still
			// skipped.
			if(attr != null){
				asp._attrs.add(attr);
			}
			
			index+=attrLen;
		}
		return asp;
	}
	/**
	 * 判断两个asp内容是否相同
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AspV5e other = (AspV5e)obj;
		if (_appPort != other._appPort)
		{
			return false;
		}
		if (_servicePort != other._servicePort)
		{
			return false;
		}
		if (_level != other._level)
		{
			return false;
		}
		// Attributes are compared element by element in order; a null list equals only another
		// null list, not an empty one.
		if (_attrs == null && other._attrs == null)
		{
			return true;
		}
		if (_attrs == null && other._attrs != null || _attrs != null
		        && other._attrs == null)
		{
			return false;
		}
		if (_attrs.size() == other._attrs.size())
		{
			int size = _attrs.size();
			for (int i = 0; i < size; i++)
			{
				if (!_attrs.get(i).equals(other._attrs.get(i)))
				{
					return false;
				}
			}
			return true;
		}
		else
		{
			return false;
		}
	}
	public short getAppPort() {
		return _appPort;
	}
	public void setAppPort(short appPort) {
		this._appPort = appPort;
	}
	public short getServicePort() {
		return _servicePort;
	}
	public void setServicePort(short servicePort) {
		this._servicePort = servicePort;
	}
	public byte getLevel() {
		return _level;
	}
	public void setLevel(byte level) {
		this._level = level;
	}
	public ArrayList<AttributeV5e> getAttrs() {
		return _attrs;
	}
	public void setAttrs(ArrayList<AttributeV5e> attrs) {
		this._attrs = attrs;
	}

	
	/**
	 * Self-check that round-trips a packet through getBytes and parse (the assertion runs only
	 * when assertions are enabled), then prints an encoding with one attribute and one with none.
	 */
	public static void main(String[] args) throws Exception{
		//有属性
		AttributeV5e attr = new AttributeV5e(AttributeType.DATA.getType(), new byte[]{0x01,0x02,0x03,0x04});
		ArrayList<AttributeV5e> attrs = new ArrayList<AttributeV5e>();
		attrs.add(attr);
		AspV5e asp = new AspV5e((short)1, (short)2, attrs);
		assert(asp.equals(AspV5e.parse(asp.getBytes())));
		
		attr = new AttributeV5e(AttributeType.GID.getType(), new byte[]{0x01,0x02,0x03,0x04});
		attrs = new ArrayList<AttributeV5e>();
		attrs.add(attr);
		asp = new AspV5e((short)0, (short)0,attrs);
		DBGMessage.printMsg("asp : ", asp.getBytes());
		
		//无属性
		attrs = new ArrayList<AttributeV5e>();
		asp = new AspV5e((short)0, (short)0,attrs);
		DBGMessage.printMsg("asp : ", asp.getBytes());
	}
}
