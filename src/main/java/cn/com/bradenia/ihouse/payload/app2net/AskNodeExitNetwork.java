package cn.com.bradenia.ihouse.payload.app2net;

import cn.com.bradenia.ihouse.payload.PlcPayload;
import cn.com.bradenia.ihouse.plcHandle.PlcNetwork;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;

/**
 * Asks the target node to leave the network; this request produces no answer payload.
 */
public class AskNodeExitNetwork extends PlcPayload {
	@Override
	public InterfaceProtocol requestHandle() throws Exception{
		return PlcNetwork.getInstance().askNodeExitNetwork(getTaid());
	}

	@Override
	public PlcPayload generateAswPayload(InterfaceProtocol requset) {
		// No reply is built for this request.
		return null;
	}
}
