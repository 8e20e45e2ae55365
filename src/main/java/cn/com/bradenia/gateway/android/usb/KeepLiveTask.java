/*
 * A Task subclass that UsbKeepLive queues as a keep-alive probe. Its interface packet is the one
 * built by InterfaceProtocolPacket.readPlcChipFullInfo(), and both answer-payload builders return
 * null, so no payload is made for a reply or for an error.
 */
package cn.com.bradenia.gateway.android.usb;

import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.plcHandle.InterfaceProtocolPacket;
import cn.com.bradenia.ihouse.plcHandle.task.Task;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.service.Payload;

public class KeepLiveTask extends Task {

	@Override
	public Payload generateAswPayload(InterfaceProtocol frame) throws Exception {
		
		return null;
	}

	@Override
	public Payload generateErrAswPayload() throws SQLiteException {
		
		return null;
	}

	@Override
	public InterfaceProtocol generateInterfaceProtocolPacket() throws Exception {
		
		return InterfaceProtocolPacket.readPlcChipFullInfo();
	}
	
}
