package cn.com.bradenia.ihouse.payload.app2net;

import cn.com.bradenia.ihouse.payload.PlcPayload;
import cn.com.bradenia.ihouse.plcHandle.PlcNetwork;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.service.IAnswerType;

/**
 * Asks the target node to leave the network; the chip's leave notice answers it.
 */
public class AskNodeExitNetwork extends PlcPayload {
	@Override
	public InterfaceProtocol requestHandle() throws Exception{
		return PlcNetwork.getInstance().askNodeExitNetwork(getTaid());
	}

	@Override
	public PlcPayload generateAswPayload(InterfaceProtocol requset) {
		// The request comes back with asw 2.
		return new PlcPayload(getSno(), IAnswerType.SUCCESS_ASW, getTaid(), getBody());
	}
}
