/*
 * Byte codes for a node's role: coordinator (zero), smart-home device, smart meter or repeater
 * module.
 */
package cn.com.bradenia.ihouse.protocol.Service;

public interface INodeType {
	public static final byte  COORDINATOR                         = 0x00;  //协调器
	public static final byte  SMART_HOME                          = 0x01;   //智能家居
	public static final byte  SMART_METER                         = 0x02;  //智能电表
	public static final byte  REPEATOR_MODE                       = 0x03;  //中继模块
}
