/*
 * Requests coordinator mode. When advanced, a single-chip setup goes to
 * SetCoordinatorNodeAidPanid, and any other chip count goes through the three per-chip phases,
 * starting with SetCoordinatorNodeAidPanid1.
 */
package cn.com.bradenia.ihouse.networking;

import cn.com.bradenia.ihouse.plcHandle.InterfaceProtocolPacket;
import cn.com.bradenia.ihouse.plcHandle.PlcPara;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;

public class SetCoordinatorMode implements NetworkingPhase {

	@Override
	public InterfaceProtocol request() throws Exception {
		return InterfaceProtocolPacket.setCoordinatorMode();
	}

	@Override
	public void nextPhase() {
		if(PlcPara.PLC_CHIP_NUMB == 1){
			NetworkingContext.getInstance().setPhase(new SetCoordinatorNodeAidPanid());
		}else{
			NetworkingContext.getInstance().setPhase(new SetCoordinatorNodeAidPanid1());
		}
	}

}
