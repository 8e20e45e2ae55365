/*
 * Byte codes for serial baud rates from 2400 to 115200; a larger code means a higher rate.
 */
package cn.com.bradenia.ihouse.protocol.Service;

public interface IBaudType {
	//串口波特率
	public static final byte B115200 = 4;   // 115200
	public static final byte B57600  = 3;   // 57600
	public static final byte B9600   = 2;   // 9600
	public static final byte B4800   = 1;   // 4800
	public static final byte B2400   = 0;   // 2400
}
