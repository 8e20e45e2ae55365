/*
 * Byte constants for the control-type field of protocol packets, all distinct and in three ranges:
 * 0x01–0x02 for error and acknowledge replies, 0x10–0x18 for PAN ID, authentication, address
 * mapping and network-exit messages, and 0x20–0x21 for local versus remote operations.
 */
package cn.com.bradenia.ihouse.protocol.Service;

/**
 * 控制类型
 */
public interface ICtrlType {
	public static final byte ERROR_PACKET          = 0x01;   //服务器回应的错误码
	public static final byte ACK_PACKET            = 0x02;     
	public static final byte LOCAL_OPRATION        = 0x20;   //通讯局部操作(本地操作)
	public static final byte REMOTE_OPRATION       = 0x21;   //通讯远程操作
	public static final byte REQEST_PANID          = 0x10;
	public static final byte NOTIFY_PANID          = 0x11;
	public static final byte REQUEST_AUTHENTICATE  = 0x12;
	public static final byte ADDRESS_MAPPING       = 0x13;
	public static final byte AUTHENTICATE_SUCCESS  = 0x14;
	public static final byte ASK_NODE_EXIT_NETWORK = 0x15;
	public static final byte NODE_EXIT_NETWORK_NOTIFY = 0x16;
	public static final byte FIND_SID_BY_AID       = 0x17;
	public static final byte ANSWER_AID_SID_MAPPED = 0x18;
}
