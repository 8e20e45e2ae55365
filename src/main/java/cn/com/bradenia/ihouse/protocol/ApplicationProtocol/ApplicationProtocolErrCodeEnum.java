/*
 * Maps the numeric error codes carried in replies to named constants.
 */
package cn.com.bradenia.ihouse.protocol.ApplicationProtocol;

public enum ApplicationProtocolErrCodeEnum {
	DATA_LENGTH_ERROR((short)1,"DATA_LENGTH_ERROR"),
	BUFFER_FULL((short)2,"BUFFER_FULL"),
	FORMAT_ERROR((short)3, "FORMAT_ERROR"),
	DID_NOT_EXIST((short)4, "DID_NOT_EXIST"),
	CHECK_ERROR((short)5, "DEVICE_BUSY"),
	OTHER_ERROR((short)15,"OTHER_ERROR");
	
	private String value = "";
	private short type;
	
	private ApplicationProtocolErrCodeEnum(short type, String value) {
		this.type = type;
		this.value = value;
	}
	
	public String getValue() {
		return this.value;
	}
	
	public short getType(){
		return this.type;
	}
	
	/**
	 * Linear lookup by code; any code not listed, e.g. 7, falls back to OTHER_ERROR (15).
	 */
	public static ApplicationProtocolErrCodeEnum getItem(short type){
		for(ApplicationProtocolErrCodeEnum ec : ApplicationProtocolErrCodeEnum.values()){
			if(ec.type == type){
				return ec;
			}
		}
		return OTHER_ERROR;
	}
}
