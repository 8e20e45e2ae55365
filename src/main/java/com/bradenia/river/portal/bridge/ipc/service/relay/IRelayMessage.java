package com.bradenia.river.portal.bridge.ipc.service.relay;

/**
 * A message carried by the relay service. RelayCodec handles only version 1.
 */
public interface IRelayMessage {
	
	/**
	 * 用于兼容。
	 * @return int
	 */
	public int getVersion();
}
