/*
 * Sends the coordinator address request with index 2 on chip 2's port; advancing, or running past
 * its retries, moves to SetCoordinatorNodeAidPanid3.
 */
package cn.com.bradenia.ihouse.networking;

import cn.com.bradenia.ihouse.plcHandle.InterfaceProtocolPacket;
import cn.com.bradenia.ihouse.plcHandle.PlcComm;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;

public class SetCoordinatorNodeAidPanid2 implements NetworkingPhase {

	private final int index = 2;
	private final int chipNumb = 2;
	private int _tryCnt = 0; 

	@Override
	public InterfaceProtocol request() throws Exception {
		InterfaceProtocol protocol;
		protocol = InterfaceProtocolPacket.setCoordinatorNodeAddress((byte) index);
		protocol.setPort(PlcComm.getInstance().getCommPort(chipNumb));
		// Each call counts a try; once the count passes NetworkingContext.TRYCNT, the packet built
		// above is dropped and the phase advances itself.
		if ( ++_tryCnt > NetworkingContext.TRYCNT ) {
			nextPhase();
			protocol = null;
		}
		
		return protocol;
	}

	@Override
	public void nextPhase() {
		NetworkingContext.getInstance().setPhase(new SetCoordinatorNodeAidPanid3());
	}

}
