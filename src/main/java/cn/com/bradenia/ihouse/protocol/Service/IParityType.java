/*
 * Byte codes for serial parity: none is zero, then even, then odd.
 */
package cn.com.bradenia.ihouse.protocol.Service;

public interface IParityType {
	//校验位
	public static final byte NO   = 0;   // 无校验
	public static final byte EVEN = 1;   // 偶校验
	public static final byte ODD  = 2;   // 奇校验
}
