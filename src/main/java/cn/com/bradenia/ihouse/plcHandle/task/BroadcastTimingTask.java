/*
 * Builds one SET frame, addressed to the group-target node, that sends the current date and time
 * to the registered nodes. The coordinator and the group target are left out of the group.
 * generateInterfaceProtocolPacket looks up the group node and, if it exists, wraps the body from
 * generateBroadcastFrameBody. Both answer methods return null.
 */
package cn.com.bradenia.ihouse.plcHandle.task;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.plcHandle.InterfaceProtocolPacket;
import cn.com.bradenia.ihouse.plcHandle.PlcPara;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody.Item;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.ApplicationProtocol;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.IAppBodyCMD;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.group.BitRepresentStrategy;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.TimerUtil;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 任务名称：广播定时  实现对广播对时命令的生成
 * 
 *
 */
public class BroadcastTimingTask extends Task{

	@Override
	public InterfaceProtocol generateInterfaceProtocolPacket() throws Exception {
		// get the broadcast node
		PlcNodeInfo node = PlcBundle.getDevSQLite().searchPlcNode("AID", PlcPara.GROUP_TARGET_AID);
		InterfaceProtocol protocol = null;
		// Without a group-target row, no frame is built and null is returned, which means nothing
		// is sent.
		if (node != null) {
			ApplicationProtocol ap = new ApplicationProtocol(PlcPara.COORDINATOR_AID, node.AID, generateBroadcastFrameBody());
			protocol = InterfaceProtocolPacket.sendNodeInfo(node, ap);
		}
		return protocol;
	}

	@Override
	public Payload generateErrAswPayload() throws SQLiteException {
		return null;
	}

	@Override
	public Payload generateAswPayload(InterfaceProtocol frame) throws Exception {
		// do nothing
		return null;
	}
	
	private byte[] generateBroadcastFrameBody() throws SQLiteException {
		List<PlcNodeInfo> nodes = PlcBundle.getDevSQLite().getAllNodes();
		// Matching nodes are collected first and removed in a second loop. Removing from the list
		// inside its own for-each would throw ConcurrentModificationException.
		List<PlcNodeInfo> delList = new ArrayList<PlcNodeInfo>();
		for (PlcNodeInfo node : nodes) {
			if (node.AID == PlcPara.COORDINATOR_AID || node.AID == PlcPara.GROUP_TARGET_AID) {
				delList.add(node);
			}
		}
		for (PlcNodeInfo node : delList) {
			nodes.remove(node);
		}
		// The group address is built only from the remaining nodes, and both items carry it.
		byte[] groupAddr = BitRepresentStrategy.generateGroupAddress(nodes);
		String date = TimerUtil.getDateTimeofNow2();
		byte[] bcdDate = ToolFunc.string2hex(date.getBytes());
		ArrayList<Item> items = new ArrayList<AppBody.Item>();
		// Bytes 0 to 2 feed item 0xC010 and bytes 3 to 5 feed item 0xC011, each reversed. If
		// bcdDate is shorter than 3 bytes, copyOf pads with zeros, while copyOfRange below throws.
		byte[] tmp = Arrays.copyOf(bcdDate, 3);
		Item item = new Item((short)0xC010, invertOrder(tmp), groupAddr);
		items.add(item);
		tmp = Arrays.copyOfRange(bcdDate, 3, 6);
		item = new Item((short)0xC011, invertOrder(tmp), groupAddr);
		items.add(item);
		AppBody body = new AppBody(IAppBodyCMD.SET, items);
		return body.getBytes();
	}
	
	/**
	 * Reverses the array in place and returns the same array. For example, {1,2,3} takes one swap
	 * to become {3,2,1}, with the middle byte staying put. Callers pass fresh copies, so bcdDate
	 * itself is left unchanged.
	 */
	private byte[] invertOrder(byte[] data) {
		if (data == null) {
			data = null;
		} else {
			for (int i = 0; i < data.length / 2; i++) {
				byte tmp = data[i];
				data[i] = data[data.length - i - 1];
				data[data.length - i - 1] = tmp;
			}
		}
		return data;
	}
}
