/*
 * First networking phase: it requests the PLC chip's full information, then hands over to
 * ObtainBasicPara when the caller advances it.
 */
package cn.com.bradenia.ihouse.networking;

import cn.com.bradenia.ihouse.plcHandle.InterfaceProtocolPacket;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;

public class ReadPlcChipFullInfo implements NetworkingPhase {

	@Override
	public InterfaceProtocol request() throws Exception {
		return InterfaceProtocolPacket.readPlcChipFullInfo();
	}
	
	@Override
	public void nextPhase() {
		NetworkingContext.getInstance().setPhase(new ObtainBasicPara());
	}

}
