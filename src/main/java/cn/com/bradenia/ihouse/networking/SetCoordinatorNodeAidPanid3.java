/*
 * Last per-chip address phase: index 3 on chip 3's port, then StartNetworking, whether the caller
 * advances it or it passes TRYCNT tries.
 */
package cn.com.bradenia.ihouse.networking;

import cn.com.bradenia.ihouse.plcHandle.InterfaceProtocolPacket;
import cn.com.bradenia.ihouse.plcHandle.PlcComm;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;

public class SetCoordinatorNodeAidPanid3 implements NetworkingPhase {

	private final int index = 3;
	private final int chipNumb = 3;
	private int _tryCnt = 0; 

	@Override
	public InterfaceProtocol request() throws Exception {
		InterfaceProtocol protocol;
		protocol = InterfaceProtocolPacket.setCoordinatorNodeAddress((byte) index);
		protocol.setPort(PlcComm.getInstance().getCommPort(chipNumb));
		// The retry counter is per instance, so each new phase object starts again at zero.
		if ( ++_tryCnt > NetworkingContext.TRYCNT ) {
			nextPhase();
			protocol = null;
		}
		
		return protocol;
	}

	@Override
	public void nextPhase() {
		NetworkingContext.getInstance().setPhase(new StartNetworking());
	}

}
