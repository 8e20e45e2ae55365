/*
 * Error codes numbered 1 to 15, each with a text value equal to its own constant name. getItem
 * maps a number back to its constant.
 */
package cn.com.bradenia.ihouse.XmlService;

/*****************************************************************
 * ErrCodeEnum
 * Description : Define enum to represent error codes
 ***************************************************************/
public enum ErrCodeEnum {
	OPERATION_TYPE_NOT_FOUND(1, "OPERATION_TYPE_NOT_FOUND"),
	PARA_ERROR(2, "PARA_ERROR"),
	FORMAT_ERROR(3,"FORMAT_ERROR"),
	DATABASE_ERROR(4, "DATABASE_ERROR"),
	
	RECORD_REPEAT(5, "RECORD_REPEAT"),
	RECORD_NOT_EXIST(6, "RECORD_NOT_EXIST"),
	GATEWAY_NODE(7, "GATEWAY_NODE"),
	IP_ERROR(8,"IP_ERROR"),
	
	NO_PASSWD(9,"NO_PASSWD"),
	PRIVILEGE_LOW(10,"PRIVILEGE_LOW"),
	ACCOUNT_NOT_EXIST(11,"ACCOUNT_NOT_EXIST"),
	ROOM_NOT_EXIST(12,"ROOM_NOT_EXIST"),

	ROOM_HAS_DEVICE(13,"ROOM_HAS_DEVICE"),
	DEVICE_NOT_EXIST(14,"DEVICE_NOT_EXIST"),
	XML_ERROR(15,"XML_ERROR");
	
	/**
	 * type is the numeric code that getItem matches. value is the text returned by getValue.
	 */
	private final int type;
    private final String value;

    private ErrCodeEnum(final int type, final String value) {
        this.type = type;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public int getType() {
        return type;
    }

    /**
     * 返回int类型的值对应枚举项，找不到时返回null
     */
    public static ErrCodeEnum getItem(final int type) {
        // Linear scan over values(). Each code is distinct, so at most one constant matches, and
        // numbers such as 0 or 16 return null.
        for (final ErrCodeEnum item : ErrCodeEnum.values()) {
            if (item.type == type) { return item; }
        }
        return null;
    }
}
