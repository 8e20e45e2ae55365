/*
 * Starts networking and answers the app once a joining node authenticates. requestHandle builds
 * the start frame. generateAswPayload parses the reply as a RequestAuthenticatePayload, requires
 * exactly one 4-byte AID, looks it up in the device database and, if it is found, answers
 * SUCCESS_ASW with that AID as the NetBody data.
 */
package cn.com.bradenia.ihouse.payload.app2net;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.payload.PlcPayload;
import cn.com.bradenia.ihouse.plcHandle.InterfaceProtocolPacket;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.NetBody;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.RequestAuthenticatePayload;
import cn.com.bradenia.ihouse.service.IAnswerType;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

/**
 * start network Handler
 */
public class StartNetwork extends PlcPayload{
	
	@Override
	public InterfaceProtocol requestHandle() throws Exception{
		return InterfaceProtocolPacket.startNetwork();
	}

	@Override
	public PlcPayload generateAswPayload(InterfaceProtocol requset) throws Exception{
		PlcPayload ipp = null;
		byte[] dp = requset.getPayload();
		RequestAuthenticatePayload rpp = RequestAuthenticatePayload.parse(dp);
		int aidNumb = rpp.getAIDLIST().getAidNumber();
		// A count other than one throws, while the later failures only return null.
		if(aidNumb!=1){
			throw new Exception("aidNumb !=1 in JOINING frame");
		}
		
		byte[] tmp = rpp.getAIDLIST().getAid(0);
		// A missing AID or one of the wrong length is logged, and null is returned.
		if(tmp==null||tmp.length!=4){
			DBGMessage.println(1, "aid len != 4");
		}else{
			// Little-endian means bytes {0x01, 0x00, 0x00, 0x00} give AID 1.
			int aid = ToolFunc.byte2intLittleEndian(tmp, 0, 4);
			PlcNodeInfo node = PlcBundle.getDevSQLite().searchPlcNode("AID", aid);
			if(node!=null){
				NetBody nb = (NetBody)getBody();
				// The stored node's AID is written back as 4 little-endian bytes, the same layout
				// as the one just read.
				nb.setData(ToolFunc.int2byteLittleEndian(node.AID));
				ipp =  new PlcPayload(getSno(), IAnswerType.SUCCESS_ASW, getTaid(), nb);
			}
		}
		
		// Stays null when the AID is malformed or no node with it is stored.
		return ipp;
	}

}
