/*
 * Byte sub-codes for local operations. 0x01–0x04 cover a send test and reads of device
 * information, 0x10–0x11 read the switch mode or all information, and 0x50–0x52 write settings, so
 * read and write codes sit in separate ranges.
 */
package cn.com.bradenia.ihouse.protocol.Service;

public interface ILocateOperationCtrlType {
	public static final byte PLC_SEND_TEST            = 0x01;
	public static final byte OBTAIN_COMPANY_CODE_VERSION_INFO = 0x02;      //读公司网络码
	public static final byte OBTAIN_ZERO_INFO         = 0x03;               //读零序电流和零序阀值
	public static final byte OBTAIN_MEMORY_INFO       = 0x04;             //读扇区类型、最大注册数、是否写保护
	
	public static final byte READ_OPERATION_MODE            = 0x10;    //读开关动作模式
	public static final byte READ_FULL_INFO                 = 0x11;    //读全部信息
	
	public static final byte SET_OPERATION_MODE             = 0x50;    //设置开关动作模式
	public static final byte SET_NODE_ADDRESS               = 0x51;    //设置开关自身地址
	public static final byte SET_COMM_PARA                  = 0x52;    //设置自身通信参数
}
