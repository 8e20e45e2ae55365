/*
 * Single-chip address phase: sends the coordinator node address request with index 1 without
 * choosing a port, then moves to StartNetworking.
 */
package cn.com.bradenia.ihouse.networking;

import cn.com.bradenia.ihouse.plcHandle.InterfaceProtocolPacket;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;

public class SetCoordinatorNodeAidPanid implements NetworkingPhase {

	private final int index = 1;

	@Override
	public InterfaceProtocol request() throws Exception {
		return InterfaceProtocolPacket.setCoordinatorNodeAddress((byte) index);
	}

	@Override
	public void nextPhase() {
		NetworkingContext.getInstance().setPhase(new StartNetworking());
	}

}
