/*
 * Sends the start-network request. When advanced, it logs completion and moves on to
 * SearchUnregisterDevices to query nodes not yet registered.
 */
package cn.com.bradenia.ihouse.networking;

import cn.com.bradenia.ihouse.plcHandle.InterfaceProtocolPacket;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.util.DBGMessage;

public class StartNetworking implements NetworkingPhase {

	@Override
	public InterfaceProtocol request() throws Exception {
		return InterfaceProtocolPacket.startNetwork();
	}

	@Override
	public void nextPhase() {
		DBGMessage.println("Networking Complication!!!"); 
		NetworkingContext.getInstance().setPhase(new SearchUnregisterDevices());
	}

}
