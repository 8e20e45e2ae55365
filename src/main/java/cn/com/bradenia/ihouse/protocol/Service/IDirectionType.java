/*
 * Byte codes that mark a service message as a question or its answer.
 */
package cn.com.bradenia.ihouse.protocol.Service;

/*
 * 服务方向
 */
public interface IDirectionType {
	public static final byte ASK    = 0x00;   //询问
	public static final byte ANSWER = 0x01;   //回答
}
