/*
 * Represents one tag-length-value attribute: a 2-byte type, a 2-byte length counting only the
 * value bytes, then the value. The constructor and setData keep _length equal to the value array's
 * size. getLength adds the 4-byte header so AspV5e can size its buffer before calling getBytes,
 * while parse reverses the encoding for exactly one attribute's bytes handed over by AspV5e.parse.
 */
package cn.com.bradenia.ihouse.protocol.asp.v5e;

import cn.com.bradenia.ihouse.protocol.asp.AttributeType;
import cn.com.bradenia.ihouse.protocol.asp.Toolkit;

import java.util.Arrays;

public class AttributeV5e
{
	//属性的最小长度
	public static final int MIN_LENGTH=4;
	//属性类型
	private short _type;
	//属性长度
	private int _length;
	//属性值
	private byte[] _data;
	
	/**
	 * Null data counts as an empty value of length 0.
	 */
	public AttributeV5e(short type,byte[] data){
		_type = type;
		_length = data!=null?data.length:0;
		_data = data;
	}

	public byte[] getData() {
		return _data;
	}

	public void setData(byte[] _data) {
		this._data = _data;
		this._length = _data!=null?_data.length:0;
	}
	
	private AttributeV5e(){
		
	}
	
	public byte[] getBytes(){
		// The encoded size is the value length plus 4; the length is cast to short, so the field
		// keeps only its low 16 bits.
		int size = _length+4;
		byte[] content = new byte[size];
		int index=0;
		System.arraycopy(Toolkit.short2byte(_type), 0, content, index,2);
		index+=2;
		System.arraycopy(Toolkit.short2byte((short)_length), 0, content, index,2);
		index+=2;
		// Skipping the copy when the length is 0 means null data is never touched.
		if (_length!=0)
		{
			System.arraycopy(_data, 0, content, index,_data.length);
		}
		return content;
	}
	
	/**
	 * Needs exactly one attribute: the length field must equal data.length - 4.
	 */
	public static AttributeV5e parse(byte[] data){
		if (data == null)
		{
			throw new IllegalArgumentException("data is null");
		}
		if (data.length < MIN_LENGTH)
		{
			throw new IllegalArgumentException("data is too short");
		}
		int index = 0;
		AttributeV5e attr = new AttributeV5e();
		attr._type = Toolkit.byte2short(Arrays.copyOf(data, 2));
		index+=2;
		// Unknown types are printed to the error stream and give null, which AspV5e.parse skips
		// instead of failing.
		if (AttributeType.find(attr._type) == null)
		{
			new Exception("unknow attribute type").printStackTrace();
			return null;
		}
		// Read unsigned, so a field value up to 65535 is accepted.
		attr._length = Toolkit.byte2short(Arrays.copyOfRange(data, index,4)) & 0xffff;
		index+=2;
		if (attr._length != data.length - MIN_LENGTH)
		{
			throw new IllegalArgumentException("data format error");
		}
		attr._data = Arrays.copyOfRange(data, index,data.length);
		return attr;
	}
	
	/**
	 * 判断两个属性内容是否相同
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
		AttributeV5e other = (AttributeV5e) obj;
		if (_type != other._type)
		{
			return false;
		}
		if (_length != other._length)
		{
			return false;
		}
		// Values are compared only when the length is not 0, so null and empty data count as
		// equal.
		if (_length != 0 && !Arrays.equals(_data,other._data)) {
			return false;
		}
		return true;
	}

	public short getType() {
		return _type;
	}

	public void setType(short _type) {
		this._type = _type;
	}

	/**
	 * Full encoded size: the value plus the 4-byte header.
	 */
	public int getLength() {
		return _length+MIN_LENGTH;
	}

	/**
	 * Builds an 8-byte attribute whose length field is 4 and whose value is 1,2,3,4, parses it,
	 * prints its type name and checks a round trip; the second case differs only in byte 1 of the
	 * type field.
	 */
	public static void main(String[] args) throws Exception{
		byte[] data = new byte[8];

		data[3] = 4;
		data[4] = 1;
		data[5] = 2;
		data[6] = 3;
		data[7] = 4;
		AttributeV5e asp = AttributeV5e.parse(data);
		assert(asp!=null);
		System.out.println(AttributeType.find(asp._type).getValue());
		assert(asp.equals(AttributeV5e.parse(asp.getBytes())));
		data = new byte[8];
		data[1] = 1;
		data[3] = 4;
		data[4] = 1;
		data[5] = 2;
		data[6] = 3;
		data[7] = 4;
		asp = AttributeV5e.parse(data);
		assert(asp!=null);
		System.out.println(AttributeType.find(asp._type).getValue());
		assert(asp.equals(AttributeV5e.parse(asp.getBytes())));
	}
	
}
