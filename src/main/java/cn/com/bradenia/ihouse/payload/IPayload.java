/*
 * Payloads that build an outgoing frame and turn its reply frame into an answer payload.
 */
package cn.com.bradenia.ihouse.payload;

import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;

public interface IPayload {
	public InterfaceProtocol requestHandle() throws Exception;

	public PlcPayload generateAswPayload(InterfaceProtocol frame) throws Exception;
}
