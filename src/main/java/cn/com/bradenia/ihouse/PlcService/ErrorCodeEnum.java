/*
 * Error codes, each with a numeric type and a display string, looked up by number through getItem.
 * getValue is not always the constant's name: COMM_UNREACHABLE gives "COMM UNREACHABLE" and
 * SEARCH_UNREGISTER_NODES gives "Search unregister nodes".
 */
package cn.com.bradenia.ihouse.PlcService;

public enum ErrorCodeEnum {
	PLC_NETWORKING(0x0101, "PLC_NETWORKING"),
	DID_NOT_EXIST(0x0102, "DID_NOT_EXIST"),
	FORMAT_ERROR(0x0103, "FORMAT_ERROR"),
	PLC_BUSY(0x0104, "PLC_BUSY"),
	PLC_TIMEOUT(0x0105, "PLC_TIMEOUT"),
	QUEUING_TIMEOUT(0x0106, "QUEUING_TIMEOUT"),
	DATABASE_ERROR(0x0107,"DATABASE_ERROR"),
	PLCTASKNUMB_OVERFLOW(0x0108,"PLCTASKNUMB_OVERFLOW"),
	PARA_ERROR(0x0109,"PARA_ERROR"),
	PLC_NODE_NOT_IN_NETWORK(0x010A,"PLC_NODE_NOT_IN_NETWORK"),
	
	LOCMAC_ERROR(0x0111, "LOCMAC_ERROR"),
	DEVICE_NOT_EXIST(0x0113, "DEVICE_NOT_EXIST"),
	RECORD_REPEAT(0x0114,"RECORD_REPEAT"),
	INFRARED_RECORD_NOT_EXIT(0x0115,"INFRARED_RECORD_NOT_EXIT"),
	SERVICE_NOT_EXIST(0x0116,"SERVICE_NOT_EXIST"),
	COMM_UNREACHABLE(0x0117, "COMM UNREACHABLE"),
	SEARCH_UNREGISTER_NODES(0x0118, "Search unregister nodes"),
	;
	
	private String value = "";
	private int type;
	
	private ErrorCodeEnum(int type, String value) {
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
	 * Linear search over values(). A number with no constant returns null; for example
	 * getItem(0x0112) is null because the codes jump from 0x0111 to 0x0113.
	 */
	public static ErrorCodeEnum getItem(int type) {
		for (ErrorCodeEnum eces : ErrorCodeEnum.values()) {
			if (eces.type == type) {
				return eces;
			}
		}
		
		return null;
	}
}
