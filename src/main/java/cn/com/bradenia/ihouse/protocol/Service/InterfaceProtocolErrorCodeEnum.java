/*
 * Protocol error codes, each stored as one byte with a readable name; getItem maps a received byte
 * back to its constant.
 */
package cn.com.bradenia.ihouse.protocol.Service;

public enum InterfaceProtocolErrorCodeEnum {
	FORMAT_ERROR((byte)0x11,"FORMAT_ERROR"), CHECK_ERROR((byte)0x12,"CHECK_ERROR"), LENGTH_ERROR((byte)0x13,"LENGTH_ERROR"), 
	NO_PANID((byte)0x14,"NO_PANID"), OTHER_ERROR((byte)0xFF,"OTHER_ERROR");
	
	private String value = "";
	private byte type;
	private InterfaceProtocolErrorCodeEnum(byte type,String value)
	{
		this.type = type;
		this.value = value;
	}
	public String getValue()
	{
		return value; 
	}
	
	public byte getType()
	{
		return type; 
	}
	
	/**
	 * Scans every constant and returns null when no code matches, so callers must check the
	 * result. OTHER_ERROR's 0xFF is stored as byte -1, so a received 0xFF matches it.
	 */
	public static InterfaceProtocolErrorCodeEnum getItem(byte type){
		for (InterfaceProtocolErrorCodeEnum item: InterfaceProtocolErrorCodeEnum.values()) {
			if(item.type==type){
				return item;
			}
		}
		return null;
	}
}
