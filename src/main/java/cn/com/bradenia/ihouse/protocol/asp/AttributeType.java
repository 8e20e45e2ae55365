/*
 * Attribute types, each a 16-bit wire code with a readable label; find turns a decoded code into
 * its constant.
 */
package cn.com.bradenia.ihouse.protocol.asp;

/**
 * 属性的类型
 */
public enum AttributeType {
	DATA((short)0x0000,"DATA ATTRIBUTE"), ERROR((short)0x0001,"ERROR ATTRIBUTE"), AID((short)0x0002, "AID ATTRIBUTE"), GID((short)0x0003, "GID ATTRIBUTE");
	
	private String value = "";
	private short type;
	private AttributeType(short type,String value)
	{
		this.type = type;
		this.value = value;
	}
	public String getValue()
	{
		return value; 
	}
	
	public short getType()
	{
		return type; 
	}
	
	/**
	 * Returns null when the code matches none of the four constants, and AttributeV1.parse rejects
	 * the attribute in that case.
	 */
	public static AttributeType find(int type){
		for (AttributeType item: AttributeType.values()) {
			if(item.type==type){
				return item;
			}
		}
		return null;
	}
}
