/*
 * Encodes and decodes a fixed 7-byte pairing of an AID and a SID. Byte 0 holds a three-bit
 * authentication flag above a five-bit AID length that must be 4, bytes 1 to 4 hold the AID, and
 * bytes 5 and 6 hold the SID as a 16-bit little-endian value. parse rejects null input, any length
 * other than 7 and any AID length other than 4.
 */
package cn.com.bradenia.ihouse.protocol.InterfaceProtocol;

import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.Arrays;

public class AidSidMapping extends InterfaceProtocalPayload {
	
	public static final int FIXED_LENGTH =		7;
	
	private byte 	_authenticateFlag;
	private int		_aid;
	private	short	_sid;
	
	public AidSidMapping(){}
	
	public AidSidMapping(byte flag,int aid,short sid)
	{
		_authenticateFlag = flag;
		_aid = aid;
		_sid = sid;
	}
	
	public static AidSidMapping parse(byte[] data) throws Exception
	{
		AidSidMapping map = new AidSidMapping();
		int index = 0;
		if(data == null)
		{
			throw new Exception("data is null");
		}
		if(data.length != FIXED_LENGTH)
		{
			throw new Exception("data length is not right");
		}
		
		// The top three bits give the flag, so a first byte of 0x24 parses as flag 1 with length
		// 4.
		map._authenticateFlag = (byte) ((data[index]&0xFF)>>5);
		if((data[index++]&0x1F) != 4)
		{
			throw new Exception("Aid length != 4");
		}
		
		map._aid = ToolFunc.byte2intLittleEndian(data, index, 5);
		index += 4;
		// The copy from index 5 to 7 takes exactly the two SID bytes.
		map._sid = ToolFunc.byte2shortLittleEndian(Arrays.copyOfRange(data, index, 7));
		index += 2;
		
		return map;

	}
	
	@Override
	public byte[] getBytes()
	{
		byte[] data = new byte[FIXED_LENGTH];
		int index = 0;
		// The length bits are always 4, matching the four AID bytes written next.
		data[index++] = (byte)((_authenticateFlag<<5) | 4); 
		
		System.arraycopy(ToolFunc.int2byteLittleEndian(_aid), 0, data, index, 4);
		index += 4;
		
		System.arraycopy(ToolFunc.short2byteLittleEndian(_sid), 0, data, index, 2);
		return data;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AidSidMapping other = (AidSidMapping) obj;
		if(_authenticateFlag != other._authenticateFlag)
		{
			return false;
		}
		if(_aid != other._aid)
		{
			return false;
		}
		if(_sid != other._sid)
		{
			return false;
		}
		
		return true;
			
	}

	public static void main(String[] args) throws Exception
	{
		// Flag 1, AID 1 and SID 2 encode with 0x24 as the first byte, and parsing those bytes back
		// must give an equal object.
		AidSidMapping map = new AidSidMapping();
		map._authenticateFlag = 1;
		map._aid = 1;
		map._sid = 2;
		
		DBGMessage.printMsg("aid <==> sid frame payload : ", map.getBytes());
		assert map.equals(parse(map.getBytes()));
	}
}
