/*
 * Sends the coordinator address request with index 1 on chip 1's port. It moves to
 * SetCoordinatorNodeAidPanid2 when advanced, or on its own after its retry limit.
 */
package cn.com.bradenia.ihouse.networking;

import cn.com.bradenia.ihouse.plcHandle.InterfaceProtocolPacket;
import cn.com.bradenia.ihouse.plcHandle.PlcComm;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;

public class SetCoordinatorNodeAidPanid1 implements NetworkingPhase {

	private final int index = 1;
	private final int chipNumb = 1;
	private int _tryCnt = 0; 

	@Override
	public InterfaceProtocol request() throws Exception {
		InterfaceProtocol protocol;
		protocol = InterfaceProtocolPacket.setCoordinatorNodeAddress((byte) index);
		protocol.setPort(PlcComm.getInstance().getCommPort(chipNumb));
		
		// With TRYCNT at 3, requests one to three return the packet; the fourth advances the phase
		// and returns null.
		if ( ++_tryCnt > NetworkingContext.TRYCNT ) {
			nextPhase();
			protocol = null;
		}
		
		return protocol;
	}

	@Override
	public void nextPhase() {
		NetworkingContext.getInstance().setPhase(new SetCoordinatorNodeAidPanid2());
	}

}
