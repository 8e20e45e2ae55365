/*
 * Builds interface-protocol frames for the coordinator chip, covering local chip operations,
 * coordinator addressing, network start, node data sends, authentication replies, AID-to-SID
 * answers and unregistered-node searches. Most methods wrap a payload object's bytes in an
 * InterfaceProtocol with a control type and a null port. sendNodeInfo returns a SendNodeInfo
 * frame, and both it and accept set the port from the node record. Several methods read or advance
 * shared counters in PlcPara, and startNetwork also persists them and resets node flags in the
 * device database. The order of calls therefore decides which sequence numbers each frame carries.
 */
package cn.com.bradenia.ihouse.plcHandle;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.payload.app2app.ApplicationDIDEnum;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.ApplicationProtocol;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.IAppBodyCMD;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.AID_LIST;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.AddressMappingPayload;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.AidSidMapping;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.CommInfoPayload;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.NotifyPanidPayload;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.OperationPayload;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.RequestAuthenticatePayload;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.SendNodeInfo;
import cn.com.bradenia.ihouse.protocol.Service.IBaudType;
import cn.com.bradenia.ihouse.protocol.Service.ICtrlType;
import cn.com.bradenia.ihouse.protocol.Service.IDirectionType;
import cn.com.bradenia.ihouse.protocol.Service.ILocateOperationCtrlType;
import cn.com.bradenia.ihouse.protocol.Service.IParityType;
import cn.com.bradenia.ihouse.protocol.Service.IRemoteOperationCtrlType;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.DebugInfo;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.ArrayList;
import java.util.List;

public class InterfaceProtocolPacket {
	public static InterfaceProtocol readPlcChipFullInfo() throws Exception{
		DBGMessage.println(DebugInfo._FUNC_()) ;
		OperationPayload payload = new OperationPayload(IDirectionType.ASK,ILocateOperationCtrlType.READ_FULL_INFO,null) ;
		InterfaceProtocol frame = new InterfaceProtocol(null,ICtrlType.LOCAL_OPRATION,payload.getBytes()) ;
		return frame ;
	}
	
	public static InterfaceProtocol setCoordinatorMode() throws Exception{
		DBGMessage.println(DebugInfo._FUNC_()) ;
		// The mode value sent is a single zero byte.
		OperationPayload payload = new OperationPayload(IDirectionType.ASK,ILocateOperationCtrlType.SET_OPERATION_MODE,new byte[1]) ;
		InterfaceProtocol frame = new InterfaceProtocol(null,ICtrlType.LOCAL_OPRATION,payload.getBytes()) ;
		return frame ;
	}
	
	public static InterfaceProtocol setCoordinatorNodeAddress(byte chipNumb) throws Exception{
		DBGMessage.println(DebugInfo._FUNC_()) ;
		// The AID and PAN ID are encoded little-endian. The current control task number is passed
		// as it stands, without advancing it.
		NotifyPanidPayload payload = new NotifyPanidPayload(
				chipNumb
				,ToolFunc.int2byteLittleEndian(PlcPara.COORDINATOR_AID)
				,ToolFunc.short2byteLittleEndian(PlcPara.PANID)
				,PlcPara.CTRL_TASK_NO   
				) ;
		InterfaceProtocol frame = new InterfaceProtocol(null,ICtrlType.NOTIFY_PANID,payload.getBytes()) ;
		return frame ;
	}
	
	public static InterfaceProtocol startNetwork() throws Exception{
		DBGMessage.println(DebugInfo._FUNC_()) ;
		byte[] msg = new byte[4] ;
		msg[0] = (byte)0x1 ;   //启动命令
		// Pre-increment advances the shared byte counter before it is written, so each call
		// carries a new number. A byte wraps from 127 to -128. msg[2] is left zero.
		msg[1] = ++PlcPara.CTRL_TASK_NO ;   
		msg[3] = ++PlcPara.NETWORK_NO ;     //组网流水号
		OperationPayload payload = new OperationPayload(IDirectionType.ASK,IRemoteOperationCtrlType.CONTROL_NETWORK,msg) ;
		byte[] buf = payload.getBytes() ;
		
		InterfaceProtocol frame = new InterfaceProtocol(null,ICtrlType.REMOTE_OPRATION,buf) ;
		// Both advanced counters are stored so the persisted values match the ones just placed in
		// the frame.
		PlcBundle.getParaSQLite().updateRecord("CTRL_TASK_NO", new byte[]{PlcPara.CTRL_TASK_NO});
		PlcBundle.getParaSQLite().updateRecord("NETWORK_NO", new byte[]{PlcPara.NETWORK_NO});
		//组网时，更新注册节点的joining标志
		PlcBundle.getDevSQLite().updatePlcNode(-1, "JOINING", 0);
		// 组网时，更新注册节点的注册成功标志
		PlcBundle.getDevSQLite().updatePlcNode(-1, "REGSUCC", 0);
		
		return frame ;
	}
	public static InterfaceProtocol startNetworkWithSameTaskNo() throws Exception{
		DBGMessage.println(DebugInfo._FUNC_()) ;
		byte[] msg = new byte[4] ;
		msg[0] = (byte)0x1 ;   //启动命令
		// Neither counter is advanced or persisted. The frame therefore repeats the numbers of the
		// last startNetwork call, as long as nothing else changed them in between.
		msg[1] = PlcPara.CTRL_TASK_NO ;    //相同的流水
		msg[3] = PlcPara.NETWORK_NO ;
		OperationPayload payload = new OperationPayload(IDirectionType.ASK,IRemoteOperationCtrlType.CONTROL_NETWORK,msg) ;
		byte[] buf = payload.getBytes() ;
		
		InterfaceProtocol frame = new InterfaceProtocol(null,ICtrlType.REMOTE_OPRATION,buf) ;
		
		return frame ;
	}
	
	public static InterfaceProtocol readOperationMode() throws Exception{
		DBGMessage.println(DebugInfo._FUNC_()) ;
		OperationPayload payload = new OperationPayload(IDirectionType.ASK,ILocateOperationCtrlType.READ_OPERATION_MODE,null) ;
		InterfaceProtocol frame = new InterfaceProtocol(null,ICtrlType.LOCAL_OPRATION,payload.getBytes()) ;
		return frame ;
	}
	
	public static InterfaceProtocol setCommBaud() throws Exception{
		DBGMessage.println(DebugInfo._FUNC_()) ;
		// The requested link settings are fixed at 115200 baud with no parity.
		CommInfoPayload commData = new CommInfoPayload(IBaudType.B115200,IParityType.NO) ;
		OperationPayload payload = new OperationPayload(IDirectionType.ASK,ILocateOperationCtrlType.SET_COMM_PARA,commData.getBytes()) ;
		
		InterfaceProtocol frame = new InterfaceProtocol(null,ICtrlType.LOCAL_OPRATION,payload.getBytes()) ;
		
		return frame ;
	}
	/**告知协调器向某节点发送一个数据*/
	public static InterfaceProtocol sendNodeInfo(PlcNodeInfo node,ApplicationProtocol ap) throws Exception{
		// Masking with 0xffffffffL logs the AID as unsigned, so an AID of -1 prints as 4294967295.
		DBGMessage.println(DebugInfo._FUNC_()+" : aid = "+(0xffffffffL&ap.getTaid())) ;
		SendNodeInfo frame = new SendNodeInfo(node.SID,node.RELAY_SID,ap) ;
		frame.setPort(node.COMM_PORT) ;
		return frame ;
	}
	/**获取设备的设备描述与设备信息*/
	public static InterfaceProtocol obtainDeviceInfo(PlcNodeInfo node) throws Exception{
		DBGMessage.println(DebugInfo._FUNC_()) ;
		// Builds a GET body with two items, device info and device description, each with null
		// data.
		List<AppBody.Item> dataList = new ArrayList<AppBody.Item>() ;
		AppBody.Item item = new AppBody.Item() ;
		item.DID = ApplicationDIDEnum.DEVICE_INFO.getType() ;
		item.DATA = null ;
		dataList.add(item) ;
		item = new AppBody.Item() ;
		item.DID = ApplicationDIDEnum.DEVICE_DESCRIPTION_INFO.getType() ;
		item.DATA = null ;
		dataList.add(item) ;
		AppBody body = new AppBody(IAppBodyCMD.GET, dataList) ;
		ApplicationProtocol ap = new ApplicationProtocol(PlcPara.COORDINATOR_AID,node.AID,body.getBytes()) ;
		return sendNodeInfo(node,ap) ;
	}
	
	/**
	 * Sets authenticate flag 1 on the first entry of the list getAIDLIST returns, and so changes
	 * the caller's payload. It echoes TNO, EID, the AID list and the user data. Zero is passed in
	 * the two positions where accept passes the node's SID and GID.
	 */
	public static InterfaceProtocol decline(RequestAuthenticatePayload payload) throws Exception{
		AID_LIST aidList = payload.getAIDLIST()  ;
		aidList.get(0).setAuthenticateFlag(0x1) ;
		
		AddressMappingPayload p = new AddressMappingPayload(
				payload.getTNO()
				,payload.getEID()
				,(short)0
				,(short)0
				,payload.getAIDLIST()
				,payload.getUSERDATA()) ;		
				
		InterfaceProtocol frame = new InterfaceProtocol(null,ICtrlType.ADDRESS_MAPPING,p.getBytes()) ;
		return frame ;
	}
	
	/**
	 * Reads userdata[0], so the request's user data must hold at least one byte. Example:
	 * userdata[0] = 0x03 sets bit 0, so the in-memory node gets PASSWD 0 and a button-registration
	 * log. REGPROP becomes 3 and is saved. Bit 1 is set, so the error is logged, but the mapping
	 * frame is still built with the node's EID, SID, GID and little-endian password.
	 */
	public static InterfaceProtocol accept(RequestAuthenticatePayload payload,PlcNodeInfo node) throws Exception{
		byte[] userdata = payload.getUSERDATA() ;
		//USERDATA的bit0为1指按键方式注册，节点的密码置为0
		if((userdata[0]&0x01)==0x01){
			node.PASSWD = 0 ;
			DBGMessage.println("button registe") ;
		}
		else
			DBGMessage.println("passwd registe") ;
		// REGPROP is stored as 0 to 255 and compared after casting back to byte. For example, 0x80
		// is stored as 128, and (byte)128 equals the incoming -128, so a repeat does not rewrite
		// the database.
		if(userdata[0]!=(byte)node.REGPROP) {
			node.REGPROP = userdata[0]&0xff ;
			PlcBundle.getDevSQLite().updatePlcNode(node.AID,"REGPROP",node.REGPROP) ;
		}
		if((node.REGPROP&2)!=0)
			DBGMessage.println(0,"node passwd error") ;
		AddressMappingPayload p = new AddressMappingPayload(
				payload.getTNO()
				,node.EID
				,node.SID
				,node.GID
				,payload.getAIDLIST()
				,ToolFunc.short2byteLittleEndian(node.PASSWD)) ;
		InterfaceProtocol frame = new InterfaceProtocol(null,ICtrlType.ADDRESS_MAPPING,p.getBytes()) ;
		frame.setPort(node.COMM_PORT) ;
		return frame ;
	}
	
	/**
	 * Result 0 is sent only for a node found in the database with JOINING equal to 1. A missing
	 * node gives result 1 with the requested AID and SID 0. A found node that is not joining gives
	 * result 1 with its own AID and SID.
	 */
	public static InterfaceProtocol aidSidMapping(int aid) throws Exception{
		byte result = 0 ;
		AidSidMapping payload ;
		//根据AID从数据库中提取出SID
		PlcNodeInfo node=PlcBundle.getDevSQLite().searchPlcNode("AID", aid);
		if(node==null){
			//未查到此AID
			result=1;
			payload = new AidSidMapping(result,aid,(short)0) ;
			
		}else {
			if(node.JOINING!=1)
				result=1;
			payload = new AidSidMapping(result,node.AID,node.SID) ;
		}		
		InterfaceProtocol frame = new InterfaceProtocol(null,ICtrlType.ANSWER_AID_SID_MAPPED,payload.getBytes()) ;
		return frame ;
	}
	public static InterfaceProtocol searchUnregisterNodes(List<PlcNodeInfo> nodeList) throws Exception{
		String msg = DebugInfo._FUNC_() + "# aid = ";
		for(PlcNodeInfo node : nodeList) {
			msg += (0xffffffffL&node.AID)+" ";
		}
			
		DBGMessage.println(msg) ;
		
		// The count is cast to byte, so 256 nodes would be sent as 0.
		byte searchNodeNumb = (byte)nodeList.size() ;
		byte tag = 0x0 ;  //无符合搜索结果的标志
		
		AID_LIST aidList = new AID_LIST(searchNodeNumb) ;
		int i = 0 ;
		for(PlcNodeInfo node : nodeList){
			// Each list item carries two zero flag bytes and the node's AID.
			AID_LIST.AID_LIST_ITEM item = new AID_LIST.AID_LIST_ITEM((byte)0x0,(byte)0x0,node.AID) ;
			aidList.addItem(item,i++) ;
		}
		// The data holds three header bytes (task number, count, tag) plus the AID list without
		// its first byte, which the arraycopy from offset 1 skips.
		byte[] data = new byte[aidList.getLength()+3 - 1 ] ;
		i = 0 ;
		PlcPara.SEARCH_TASK_NO++ ; 
		// Zero is skipped after incrementing. For example, -1 becomes 0 and is then set to 1, so
		// the search task number sent is never 0.
		PlcPara.SEARCH_TASK_NO = (byte)((PlcPara.SEARCH_TASK_NO!=0)?PlcPara.SEARCH_TASK_NO:(PlcPara.SEARCH_TASK_NO+1)) ;
		data[i++] = PlcPara.SEARCH_TASK_NO ;
		data[i++] = searchNodeNumb ;
		data[i++] = tag ;
		//去掉AID-LIST中的须符合搜索结果标志位短度
		System.arraycopy(aidList.getBytes(), 1, data, i, aidList.getLength() - 1);
		i += aidList.getLength()-1;
		OperationPayload payload = new OperationPayload(IDirectionType.ASK,IRemoteOperationCtrlType.SEARCH_UNREGISTER_NODE,data) ;
		InterfaceProtocol frame = new InterfaceProtocol(null,ICtrlType.REMOTE_OPRATION,payload.getBytes()) ;
		return frame ;
	}
}
