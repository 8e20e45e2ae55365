/*
 * Encodes and decodes an 8-byte authentication-success payload. The SID is 16-bit little-endian in
 * bytes 0 and 1, the hop count is in the low four bits of byte 2, VER takes bytes 3 and 4 and
 * PrgTm takes bytes 5 to 7. parse logs and returns null for null input or any length other than 8.
 */
package cn.com.bradenia.ihouse.protocol.InterfaceProtocol;

import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.Arrays;

public class AuthenticateSuccessPayload extends InterfaceProtocalPayload {
	private static final int FIXED_LENGTH =		8;
	private short 		SID;
	private byte 		HOPS;
	private byte[] 		VER;
	private byte[]      PrgTm;
	
	
	public static AuthenticateSuccessPayload parse(byte[]data)
	{
		AuthenticateSuccessPayload p = null;
		
		int index = 0;
		if(data == null) 
		{
			DBGMessage.println(0,"data is null!!!");
		}
		else if(FIXED_LENGTH != data.length) 
		{
			DBGMessage.println(0,"para is error!!!");
		}
		else
		{	
			p = new AuthenticateSuccessPayload();
			p.SID = ToolFunc.byte2shortLittleEndian(Arrays.copyOf(data, 2));
			index += 2;
			// The high four bits of the hop byte are dropped, so 0xF2 is stored as 2.
			p.HOPS = (byte)(data[index++] & 0x0f);
			p.VER = Arrays.copyOfRange(data, index, 5);
			index += 2;
			p.PrgTm = Arrays.copyOfRange(data, index, 8);
			index += 3;
		}
		return p;
	}
	
	@Override
	public byte[] getBytes()
	{
		byte[] data = new byte[FIXED_LENGTH];
		int index = 0;
		System.arraycopy(ToolFunc.short2byteLittleEndian(SID), 0, data, index, 2);
		index += 2;
		
		data[index++] = HOPS;
		
		// getBytes copies VER and PrgTm at their own lengths, so both must be set, and their
		// lengths must total 5 to fill bytes 3 to 7.
		System.arraycopy(VER, 0, data, index, VER.length);
		index += VER.length;
		
		System.arraycopy(PrgTm, 0, data, index, PrgTm.length);
		index += PrgTm.length;
		
		return data;
	}
	public short getSID() {
		return SID;
	}
	public void setSID(short sID) {
		SID = sID;
	}
	public byte getHOPS() {
		return HOPS;
	}
	public void setHOPS(byte hOPS) {
		HOPS = hOPS;
	}
	public byte[] getVER() {
		return VER;
	}
	public void setVER(byte[] vER) {
		VER = vER;
	}
	public byte[] getPrgTm() {
		return PrgTm;
	}
	public void setPrgTm(byte[] prgTm) {
		PrgTm = prgTm;
	}
	public static void main(String[] args)
	{
		byte[] data = new byte[]{0x01,0x00,0x02,0x12,0x34,0x13,0x03,0x12};
		AuthenticateSuccessPayload p = parse(data);
		DBGMessage.printMsg(3, "AddressMappingPayload : ", p.getBytes());
		assert Arrays.equals(data, p.getBytes());
		
		// Byte 2 is 0xF2 here and re-encodes as 0x02, so the bytes differ, which is what the
		// assertion expects.
		byte[] data1 = new byte[]{0x01,0x00,(byte)0xF2,0x12,0x34,0x13,0x03,0x12};
		p = parse(data1);
		DBGMessage.printMsg(3, "AddressMappingPayload : ", p.getBytes());
		assert !Arrays.equals(data1, p.getBytes());
	}
}
