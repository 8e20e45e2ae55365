/*
 * Byte sub-codes for remote operations: 0x01 controls network forming, and 0x10–0x13 send,
 * receive, broadcast or search node information.
 */
package cn.com.bradenia.ihouse.protocol.Service;

public interface IRemoteOperationCtrlType {
	public static final byte CONTROL_NETWORK        = 0x01;    //开关组网，分创建网络和开放入网(包括定时开放入网和取消定时开放入网)
	public static final byte SEND_NODEINFO          = 0x10;    //发送节点自身信息
	public static final byte RECV_NODEINFO          = 0x11;    //接收节点信息
	public static final byte BROADCAST_INFO         = 0x12;   //广播
	public static final byte SEARCH_UNREGISTER_NODE = 0x13;
}
