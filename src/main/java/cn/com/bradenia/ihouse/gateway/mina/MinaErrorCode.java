/*
 * Maps each error code to the one-byte type that packets carry and to a name string; getItem turns
 * a received byte back into the constant.
 */
package cn.com.bradenia.ihouse.gateway.mina;

public enum MinaErrorCode {
	NO_ERROR((byte)0, "NO_ERROR"),
	USERNAME_PASSWORD_ERROR((byte)1, "USERNAME_PASSWORD_ERROR"),
	GID_NOT_EXIST((byte)2, "GID_NOT_EXIST"),
	MULTI_USERS_LOGIN((byte)3, "MULTI_USERS_LOGIN");
	
	
	private byte _type;
	private String _value;
	
	private MinaErrorCode(byte type, String value){
		_type = type;
		_value = value;
	}
	
	/**
	 * 返回此枚举类型的Type
	 * 
	 * @return 此枚举类型的Type
	 */
	public byte getType() {
		return _type;
	}
	
	/**
	 * 返回此枚举类型的Value
	 * 
	 * @return 此枚举类型的Value
	 */
	public String getValue() {
		return _value;
	}
	
	/**
	 * 寻找type值为参数的枚举类型的实例，找不到则返回{@code null}
	 * 
	 * @param type 查询的枚举类型的type值
	 * @return type值为参数的枚举类型，找不到则返回{@code null}
	 */
	public static MinaErrorCode getItem(byte type){
		// Linear scan over values(); a byte with no matching constant, such as 4, falls through
		// and returns null, so callers must check for it.
		for(MinaErrorCode item : MinaErrorCode.values()){
			if(item._type == type)
				return item;
		}
		return null;
	}
}
