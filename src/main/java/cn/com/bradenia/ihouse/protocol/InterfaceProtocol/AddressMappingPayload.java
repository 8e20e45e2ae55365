/*
 * Encodes and decodes the address-mapping payload: 5 TNO bytes, 8 EID bytes, SID and GID as 16-bit
 * little-endian values, an AID_LIST, then a one-byte user-data length and the user data. parse
 * walks the bytes in that order with a running index. It passes the rest of the array to
 * AID_LIST.parse and uses that list's getLength to move past it. getBytes writes the same fields
 * in the same order.
 */
package cn.com.bradenia.ihouse.protocol.InterfaceProtocol;

import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.Arrays;

public class AddressMappingPayload extends InterfaceProtocalPayload {
	
	/**
	 * 17 bytes of fixed fields plus the AID count byte and the user-data length byte: the shortest
	 * payload, with an empty list and no user data.
	 */
	public static final int FIXED_LENGTH =		19;
	private byte[] 		TNO;
	private byte[] 		EID;
	private short 	    SID;
	private short	    GID;
	private AID_LIST	AIDLIST;
	private byte[]      USERDATA;

	public AddressMappingPayload(){}
	public AddressMappingPayload(byte[] tno,byte[] eid,short sid,short gid,AID_LIST aidlist,byte[] userdata)
	{
		TNO = tno;
		EID = eid;
		SID = sid;
		GID = gid;
		AIDLIST = aidlist;
		USERDATA = userdata;
	}
	public static AddressMappingPayload parse(byte[]data) throws Exception
	{
		AddressMappingPayload p = null;
		int index = 0;
		if(data == null) 
		{
			// A null or too-short array is only logged and parse returns null, while a bad AID
			// list or user-data length throws.
			DBGMessage.println(0,"data is null!!!");
		}
		else if(data.length < FIXED_LENGTH) 
		{
			DBGMessage.println(0,"para is error!!!");
		}
		else
		{	
			p = new AddressMappingPayload();
			p.TNO = Arrays.copyOfRange(data, index, index+5);
			index += 5;
			p.EID = Arrays.copyOfRange(data, index, index+8);
			index += 8;
			p.SID = ToolFunc.byte2shortLittleEndian(Arrays.copyOfRange(data, index, index+2));
			index += 2;
			p.GID = ToolFunc.byte2shortLittleEndian(Arrays.copyOfRange(data, index, index+2));
			index += 2;
			
			p.AIDLIST = AID_LIST.parse(Arrays.copyOfRange(data, index, data.length));
			index += p.AIDLIST.getLength();
			
			// The user-data length byte must still be present after the AID list.
			if(index >= data.length)
			{
				throw new Exception("data too short");
			}
			int len = data[index++] & 0xFF;
			if(len > data.length - index)
			{
				throw new Exception("user data length is wrong");
			}
			p.USERDATA = new byte[len];
			System.arraycopy(data, index, p.USERDATA, 0, len);
			index += len;

		}
		return p;
	}
	
	@Override
	public byte[] getBytes()
	{
		// 18 covers the 17 fixed bytes and the user-data length byte; AIDLIST.getLength already
		// includes the list's own count byte.
		int dlen = AIDLIST.getLength() + 18;
		if(USERDATA != null)
		{
			dlen += USERDATA.length;
		}
		
		byte[] data = new byte[dlen];
		int index = 0;
		
		System.arraycopy(TNO, 0, data, index, 5);
		index += 5;
		System.arraycopy(EID, 0, data, index, 8);
		index += 8;
		
		System.arraycopy(ToolFunc.short2byteLittleEndian(SID), 0, data, index, 2);
		index += 2;
		
		System.arraycopy(ToolFunc.short2byteLittleEndian(GID), 0, data, index, 2);
		index += 2;
		
		System.arraycopy(AIDLIST.getBytes(), 0, data, index, AIDLIST.getLength());
		index += AIDLIST.getLength();
		
		if(USERDATA != null)
		{
			data[index++] = (byte) USERDATA.length;
			System.arraycopy(USERDATA, 0, data, index, USERDATA.length);
			index += USERDATA.length;
		}
		else
		{
			// A null USERDATA is written as length 0, which parse reads back as an empty array.
			data[index++] = 0;
		}
		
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
		AddressMappingPayload other = (AddressMappingPayload) obj;
		if(!Arrays.equals(TNO, other.TNO))
		{
			return false;
		}
		
		if(!Arrays.equals(EID,other.EID))
		{
			return false;
		}
		
		if(SID != other.SID)
		{
			return false;
		}
		
		if(GID != other.GID)
		{
			return false;
		}
		
		// USERDATA plays no part in the comparison.
		if(!AIDLIST.equals(other.AIDLIST))
		{
			return false;
		}
		
		return true;
	}
	public static void main(String[] args)
	{
		// The sample has TNO {1,0,0,0,0}, EID 1 to 8, SID bytes 1,1 and GID 0. It also has two AID
		// entries from byte 17 with AIDs 1,2,3,4 and 4,3,2,1, and one user-data byte, 32 bytes in
		// all.
		byte[] data = new byte[32];
		data[0] = 1;
		data[5] = 1;
		data[6] = 2;
		data[7] = 3;
		data[8] = 4;
		data[9] = 5;
		data[10] = 6;
		data[11] = 7;
		data[12] = 8;
		data[13] = 1;
		data[14] = 1;
		
		data[17] = 2;
		
		data[19] = 4;
		data[20] = 1;
		data[21] = 2;
		data[22] = 3;
		data[23] = 4;
		
		data[25] = 4;
		data[26] = 4;
		data[27] = 3;
		data[28] = 2;
		data[29] = 1;
		
		data[30] = 1;
		data[31] = 1;
		try {
			AddressMappingPayload payload = parse(data);
			assert payload.equals(parse(payload.getBytes()));
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		}
	}


}
