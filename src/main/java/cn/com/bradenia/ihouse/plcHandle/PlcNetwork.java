/*
 * Keeps the node rows in the device SQLite store in step with what PLC nodes report as they join
 * and leave. requestAuthenticatePacketHandle answers a join request: an unknown AID is passed to a
 * ClientStartScanningTask at the head of the queue or declined, while a known node has its EID,
 * SID, TD, JOINING, HOPS, RELAY_SID and COMM_PORT refreshed, each written only when it changed,
 * before an accept frame is built. The other handlers record hop changes after authentication,
 * clear join flags when nodes leave, map an AID to its SID frame, and build the frame that asks a
 * node to leave. Callers learn of errors by exception, or, in askNodeExitNetwork, by a null return
 * with PlcPara.ERROR_CODE set.
 */
package cn.com.bradenia.ihouse.plcHandle;

import cn.com.bradenia.ihouse.PlcService.ErrorCodeEnum;
import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.plcHandle.task.Task;
import cn.com.bradenia.ihouse.plcHandle.task.TaskManager;
import cn.com.bradenia.ihouse.plcHandle.task.app2net.ClientStartScanningTask;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.AID_LIST;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.AuthenticateSuccessPayload;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.RequestAuthenticatePayload;
import cn.com.bradenia.ihouse.protocol.Service.ICtrlType;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.Arrays;

public class PlcNetwork {
	private static PlcNetwork _network = new PlcNetwork();
	
	private PlcNetwork() {
		
	}
	
	public static PlcNetwork getInstance() {
		return _network;
	}
	/*
	 * 处理PLC节点入网请求
	 */
	public InterfaceProtocol requestAuthenticatePacketHandle(byte[] data, String port) throws Exception {
		InterfaceProtocol frame = null;
		
		RequestAuthenticatePayload payload = RequestAuthenticatePayload.parse(data);
		
		// A join frame must carry exactly one AID; any other count throws before anything is
		// looked up.
		if(payload.getAIDLIST().getAidNumber() != 1) {
			throw new Exception("aidNumb !=1 in JOINING frame");
		}
		
		byte[] tmp = payload.getAIDLIST().getAid(0);
		// An AID that is missing or not four bytes long is declined, not rejected by exception.
		if(tmp == null || tmp.length != 4) {
			DBGMessage.println("decline");
			frame = InterfaceProtocolPacket.decline(payload);
		} else {
			// The AID is read little-endian into a signed int; the mask only logs it as unsigned.
			int aid = ToolFunc.byte2intLittleEndian(tmp, 0, 4);
			
			DBGMessage.println("AID = " + (aid & 0xFFFFFFFFl));
			PlcNodeInfo node = PlcBundle.getDevSQLite().searchPlcNode("AID", aid);
			//判断是否有此节点
			if(node == null) {
				//判断是否有搜索入网任务
				Task task = TaskManager.getInstance().getFristTask();
				if(task != null && task instanceof ClientStartScanningTask) {
					ClientStartScanningTask scanTask = (ClientStartScanningTask)task;
					frame = scanTask.handleNewDevice(payload, port);
				} else {
					DBGMessage.println("decline");
					frame = InterfaceProtocolPacket.decline(payload);
				}
			} else {	//有该节点就更新相关信息
				// An EID of eight zero bytes throws before any field of the row is written.
				if(Arrays.equals(payload.getEID(), new byte[8])) {
					throw new Exception("eid is all 0x00");
				}
				
				if(!Arrays.equals(node.EID, payload.getEID())) {
					DBGMessage.println(1, "eid is not equal");
					DBGMessage.printMsg(1, "eid in db is :", node.EID);
					node.EID = payload.getEID();
					PlcBundle.getDevSQLite().updatePlcNode(node.AID, "EID", ToolFunc.hex2String(node.EID));
				}
				
				// A SID of 0 means none is assigned, so a free SID under the current PANID is
				// taken and stored.
				if(node.SID == 0) {
					node.SID = PlcBundle.getDevSQLite().obtainIdleSID(PlcPara.PANID);
					PlcBundle.getDevSQLite().updatePlcNode(node.AID, "SID", node.SID);
				}
				
				if(node.TD != payload.getAIDLIST().getTd(0)) {
					node.TD = payload.getAIDLIST().getTd(0);
					PlcBundle.getDevSQLite().updatePlcNode(node.AID, "TD", node.TD);
				}
				
				if(node.JOINING != 1) {
					node.JOINING = 1;
					PlcBundle.getDevSQLite().updatePlcNode(node.AID, "JOINING", node.JOINING);
				}
				
				byte[] tno = payload.getTNO();
				// TNO byte 0 is the hop count and bytes 1 to 2 are the parent SID, little-endian;
				// a nonzero parent adds one hop, so {2, 0x05, 0x00} gives 3 and {2, 0, 0} gives 2.
				short parentSid = ToolFunc.byte2shortLittleEndian(Arrays.copyOfRange(tno, 1, 3));
				int hops = tno[0] & 0xFF;
				hops += parentSid == 0 ? 0 : 1;
				if(hops != node.HOPS) {
					node.HOPS = (byte)hops;
					PlcBundle.getDevSQLite().updatePlcNode(node.AID, "HOPS", node.HOPS);
				}
				if(payload.getRelaySid() != node.RELAY_SID) {
					node.RELAY_SID = payload.getRelaySid();
					PlcBundle.getDevSQLite().updatePlcNode(node.AID, "RELAY_SID", node.RELAY_SID);
				}
				// The null check comes first, so a node with no stored port always gets this one.
				if(node.COMM_PORT == null || node.COMM_PORT.compareTo(port) != 0) {
					node.COMM_PORT = port;
					PlcBundle.getDevSQLite().updatePlcNode(node.AID, "COMM_PORT", node.COMM_PORT);
				}
				frame = InterfaceProtocolPacket.accept(payload, node);
			}
		}
		
		return frame;
	}
	
	/*
	 * 处理节点从MCU获得SID更新数据库中
	 */
	public void authenticateSuccessPacketHandle(byte[] data) throws SQLiteException {
		AuthenticateSuccessPayload payload = AuthenticateSuccessPayload.parse(data);
		// Unparseable data is ignored without error.
		if(payload == null) {
			return;
		}
		
		PlcNodeInfo node = PlcBundle.getDevSQLite().searchPlcNode("SID", payload.getSID());
		
		if(node == null) {
			DBGMessage.println(payload.getSID() + " not find in db");
		} else {
			// Hops are updated only for nodes still flagged as joining.
			if(node.JOINING == 1 && node.HOPS != payload.getHOPS()) {
				node.HOPS = payload.getHOPS();
				PlcBundle.getDevSQLite().updatePlcNode(node.AID, "HOPS", node.HOPS);
			}
		}
	}
	/*
	 *处理节点退网请求
	 */
	public void nodeExitNetworkNotifyHandle(byte[] data) throws Exception {
		if(data == null || data.length < 2) {
			throw new Exception("data is wrong!!!");
		}
		int index = 0;
		// The low bit of the first byte tells who asked for the exit; it is only logged, and both
		// cases are handled the same way. The bytes after it form an AID_LIST.
		int operationMode = data[index++];
		//退网发起者
		if((operationMode & 0x01) == 0) {	//节点向协调器申请退网
			DBGMessage.println("node ask to quit network");
		} else {			//协调器主动请求该节点退网
			DBGMessage.println("node request to quit network");
		}
		
		AID_LIST list = AID_LIST.parse(Arrays.copyOfRange(data, index, data.length));
		
		for(int i = 0; i < list.getAidNumber(); i++) {
			byte[] tmp = list.getAid(i);
			// Items with a missing or wrongly sized AID are skipped, so one bad item does not stop
			// the rest.
			if(tmp == null || tmp.length != 4) { 
				continue;	//没有AID跳过
			}
			
			int aid = ToolFunc.byte2intLittleEndian(tmp, 0, 4);
			PlcNodeInfo node = PlcBundle.getDevSQLite().searchPlcNode("AID", aid);
			if(node == null) {
				DBGMessage.println(aid + " not find in db");
			} else {
				// Only nodes still flagged as joining are reset, clearing both REGSUCC and
				// JOINING.
				if(node.JOINING == 1) {
					node.REGSUCC = 0;
					PlcBundle.getDevSQLite().updatePlcNode(node.AID, "REGSUCC", node.REGSUCC);
					
					node.JOINING = 0;
					PlcBundle.getDevSQLite().updatePlcNode(node.AID, "JOINING", node.JOINING);
				}
			}
		}
	}
	
	public InterfaceProtocol findSidByAidHandle(byte[] data) throws Exception {
		// Exactly five bytes: byte 0 is skipped and bytes 1 to 4 are the AID, little-endian.
		if(data == null || data.length != 5) {
			throw new Exception("data is wrong !!!");
		}
		
		int aid = ToolFunc.byte2intLittleEndian(data, 1, data.length);
		
		return InterfaceProtocolPacket.aidSidMapping(aid);
	}
	
	/*
	 * 发起节点退网请求
	 */
	public InterfaceProtocol askNodeExitNetwork(int aid) throws Exception {
		DBGMessage.println(this.getClass().getName() + "# aid = " + (aid&0xFFFFFFFFl));
		
		PlcNodeInfo node = PlcBundle.getDevSQLite().searchPlcNode("AID", aid);
		// Failures return null and leave the reason in the shared static ERROR_CODE, so callers
		// must check for null.
		if(node == null) {
			PlcPara.ERROR_CODE = ErrorCodeEnum.DEVICE_NOT_EXIST.getType();
			return null;
		}
		if(node.SID == 0) {
			PlcPara.ERROR_CODE = ErrorCodeEnum.PLC_NODE_NOT_IN_NETWORK.getType();
			return null;
		}
		
		// The registration flags are cleared in the store before the exit frame is even built, and
		// only when REGSUCC is 1.
		if(node.REGSUCC == 1) {
			node.REGSUCC = 0;
			PlcBundle.getDevSQLite().updatePlcNode(node.AID, "REGSUCC", node.REGSUCC);
			
			node.JOINING = 0;
			PlcBundle.getDevSQLite().updatePlcNode(node.AID, "JOINING", node.JOINING);
		}
		
		AID_LIST list = new AID_LIST(1);
		// The list holds one item made of the node's TD, a zero byte and its AID.
		AID_LIST.AID_LIST_ITEM item = new AID_LIST.AID_LIST_ITEM(node.TD, (byte)0, node.AID);
		list.addItem(item, 0);
		
		byte[] tmp = list.getBytes();
		//首字节为0，向节点发送退网请求
		byte[] data = new byte[1 + tmp.length];
		
		int index = 0;
		data[index++] = 0;
		System.arraycopy(tmp, 0, data, index, tmp.length);
		index += tmp.length;
		
		return new InterfaceProtocol(null, ICtrlType.ASK_NODE_EXIT_NETWORK, data);
	}
	
	
	//测试
	public static void main(String[] argv) throws Exception {
		// A manual check: builds the same exit frame for a fixed AID and prints it, then feeds a
		// hand-made eight-byte notification to nodeExitNetworkNotifyHandle.
		AID_LIST list = new AID_LIST(1);
		AID_LIST.AID_LIST_ITEM item = new AID_LIST.AID_LIST_ITEM((byte)0, (byte)0, 0xCA000001);
		list.addItem(item, 0);
		
		byte[] tmp = list.getBytes();
		//首字节为0，向节点发送退网请求
		byte[] data = new byte[1 + tmp.length];
		
		int index = 0;
		data[index++] = 0;
		System.arraycopy(tmp, 0, data, index, tmp.length);
		index += tmp.length;
		
		InterfaceProtocol frame = new InterfaceProtocol(null, ICtrlType.ASK_NODE_EXIT_NETWORK, data);
		DBGMessage.printMsg("frame : ", frame.getBytes());
		
		PlcNetwork network = new PlcNetwork();
		byte[] data1 = new byte[8];
		
		data1[0] = 1;
		data1[1] = 1;
		data1[3] = 4;
		data1[4] = (byte)0xA6;
		data1[5] = 2;
		data1[7] = (byte)0xCA;
		network.nodeExitNetworkNotifyHandle(data1);
	}
}
