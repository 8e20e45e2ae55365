package cn.com.bradenia.ihouse.gateway.asp;

import cn.com.bradenia.ihouse.protocol.asp.AttributeType;
import cn.com.bradenia.ihouse.service.Payload;

/**
 * The Interface AspCodec.<br>
 * decode asp protocol and encode Payload to packet
 */
public interface AspCodec {

	/**
	 * encode data in Payload to packet.<br>
	 * @param type:		attribute type
	 * @return:			packet which will send to APP
	 * @throws Exception: oversize exception
	 */
	public byte[] encode(Payload payload, AttributeType type) throws Exception;
	
	/**
	 * decode APP control command packet to Payload.<br>
	 * @param packet:	packet which will be decoded to Payload
	 * @return:			null if decode failed, nornal Payload else
	 */
	public Payload decode(String userName, boolean isForward, byte[] packet);
	
	/**
	 * Gets the packet length from data.
	 *
	 * @param data the data which is used to get packet length
	 * @param offset the offset
	 * @param length the length
	 * @return the packet length
	 */
	public int getPacketLen(byte[] data, int offset, int length);
}
