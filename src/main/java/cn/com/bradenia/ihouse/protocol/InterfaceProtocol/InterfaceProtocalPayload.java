/*
 * Base type for frame payloads, each producing its own wire bytes through getBytes.
 */
package cn.com.bradenia.ihouse.protocol.InterfaceProtocol;

public abstract class InterfaceProtocalPayload {
	public abstract byte[] getBytes();
}
