/*
 * Maps each two-bit group type code to the fully qualified name of the strategy class that decodes
 * it. getItem scans values() and returns null for a code with no entry, such as 3.
 */
package cn.com.bradenia.ihouse.protocol.ApplicationProtocol.group;

enum GroupTypeEnum {
	BIT_REPRESENT(0,"cn.com.bradenia.ihouse.protocol.ApplicationProtocol.group.BitRepresentStrategy"),
	ONE_BYTE_SID_REPRESENT(1,"cn.com.bradenia.ihouse.protocol.ApplicationProtocol.group.OneByteRepresentStrategy"),
	TWO_BYTE_SID_REPRESENT(2,"cn.com.bradenia.ihouse.protocol.ApplicationProtocol.group.TwoByteRepresentStrategy");
	
	private String value = ""; 
	private int type ;
	
	GroupTypeEnum(int type,String value){
		this.type = type;
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}

	public int getType() {
		return type;
	}

	public static GroupTypeEnum getItem(int type){
		for(GroupTypeEnum i:GroupTypeEnum.values()){
			if(i.type==type){
				return i;
			}
		}
		return null;
	}
}
