/*
 * Handles a search for unregistered nodes in two modes chosen by the target AID. A taid of -1
 * switches NetworkingContext to the SearchUnregisterDevices phase and returns no frame. Any other
 * taid looks the node up and builds a device-info request for it. generateAswPayload answers with
 * SUCCESS_ASW and copies the node's reply body into the NetBody when the reply is a RecvNodeInfo.
 */
package cn.com.bradenia.ihouse.payload.app2net;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.networking.NetworkingContext;
import cn.com.bradenia.ihouse.networking.SearchUnregisterDevices;
import cn.com.bradenia.ihouse.payload.PlcPayload;
import cn.com.bradenia.ihouse.plcHandle.InterfaceProtocolPacket;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.NetBody;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.RecvNodeInfo;
import cn.com.bradenia.ihouse.service.IAnswerType;

public class SearchUnregisterNodes extends PlcPayload {
	@Override
	public InterfaceProtocol requestHandle() throws Exception{
		InterfaceProtocol ip = null;
		int taid = getTaid();
		// -1 stands for "all nodes" here, so the search runs through the networking phase rather
		// than as a single request.
		if (-1 == taid) {
			NetworkingContext.getInstance().setPhase(new SearchUnregisterDevices());
		} else {
			PlcNodeInfo node = PlcBundle.getDevSQLite().searchPlcNode("AID", taid);
			ip = InterfaceProtocolPacket.obtainDeviceInfo(node);
		}
		return ip;
	}
	
	@Override
	public PlcPayload generateAswPayload(InterfaceProtocol requset) {
		// One node: its answer's body (cmd, then items) follows the DID; all: the request comes back.
		NetBody nb = (NetBody)getBody();
		// Any other reply type leaves the NetBody as it was built for the request.
		if (requset instanceof RecvNodeInfo)
			nb.setData(((RecvNodeInfo)requset).getApp().getFbd());
		return new PlcPayload(getSno(), IAnswerType.SUCCESS_ASW, getTaid(), nb);
	}
	
}
