/*
 * Encodes one attribute as a 2-byte type code, a 4-byte big-endian value length and the value
 * bytes, and decodes that layout from a ByteBuffer. AspV1 uses getLength both to size a packet and
 * to step its offset through attributes while parse advances the shared buffer.
 */
package cn.com.bradenia.ihouse.protocol.asp.v1;

import cn.com.bradenia.ihouse.protocol.asp.AttributeType;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AttributeV1
{
	/**
	 * 2 type bytes plus 4 length bytes; an attribute with no value is exactly this size.
	 */
	private static final int MIN_LENGTH = 6; //属性的最少字节数
	
	private final AttributeType type; //属性类型
	private final byte[] value; //存储的数据

	/**
	 * @param type 属性的类型
	 * @param value 数据
	 */
	public AttributeV1(AttributeType type, byte[] value)
	{
		this.type = type;
		this.value = value;
	}

	/**
	 * @return 属性包的字节数组
	 */
	public byte[] getBytes()
	{
		int len = getLength();
		ByteBuffer buffer = ByteBuffer.allocate(len);
		buffer.order(ByteOrder.BIG_ENDIAN);
		//type
		buffer.putShort(type.getType());
		//len
		if (value != null)
		{
			buffer.putInt(value.length);
			buffer.put(value);
		}
		else
		{
			// A null value is written with length 0, so parsing it back yields an empty array
			// instead of null.
			buffer.putInt(0);
		}
		return buffer.array();
	}

	/**
	 * @return 属性包的字节数
	 */
	int getLength()
	{
		return MIN_LENGTH + (value == null ? 0 : value.length);
	}

	/**
	 * @param buffer
	 * @return AttributeV1 属性
	 */
	public static AttributeV1 parse(ByteBuffer buffer)
	{
		AttributeV1 v = null;

		// For an unknown type, only these two bytes are consumed and null is returned.
		short type = buffer.getShort();
		AttributeType attrType = AttributeType.find(type);
		if (attrType != null)
		{
			int len = buffer.getInt();
			// A negative length, or one beyond the remaining bytes, throws instead of reading past
			// the data.
			if (len < 0 || len > buffer.remaining())
			{
				throw new BufferUnderflowException();
			}
			byte[] value = new byte[len];
			buffer.get(value);

			v = new AttributeV1(attrType, value);
		}
		else
		{
			DBGMessage.println(0, "attribute type error, type = " + type); //protocol error
		}
		return v;
	}
	
	/**
	 * @return value 数据
	 */
	public byte[] getValue()
	{
		return value;
	}

	/**
	 * @return type 属性的类型
	 */
	public AttributeType getType()
	{
		return type;
	}

	public static void main(String[] args)
	{
		// Bytes 0–1 are zero (DATA), length 4 sits in bytes 2–5 and the value 1,2,3,4 in bytes
		// 6–9, for 6 + 4 = 10 bytes.
		byte[] attr = new byte[10];
		attr[5] = 0x04;
		attr[6] = 0x01;
		attr[7] = 0x02;
		attr[8] = 0x03;
		attr[9] = 0x04;

		ByteBuffer buffer = ByteBuffer.wrap(attr);
		AttributeV1 attribute = AttributeV1.parse(buffer);

		assert attribute.type == AttributeType.DATA;
		assert attribute.getLength() == attr.length;
		assert Arrays.equals(attribute.getValue(), new byte[] { 0x01, 0x02,0x03, 0x04 });

		DBGMessage.printMsg("attr : ", attribute.getBytes());

		assert Arrays.equals(attribute.getBytes(), attr);

		return;
	}
}
