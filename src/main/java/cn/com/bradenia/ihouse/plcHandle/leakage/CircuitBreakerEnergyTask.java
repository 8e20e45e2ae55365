/*
 * Asks one leakage-protection device for the POWER_ENERGY data of one breaker entry, then passes
 * each reply item to a handler chosen by its DID. The constructor resolves the target node from
 * the map row's AID. generateInterfaceProtocolPacket builds a GET frame from the coordinator to
 * that node, and generateAswPayload checks the sender and dispatches the reply items. No method
 * returns a payload, so the handlers are the only place the results go.
 */
package cn.com.bradenia.ihouse.plcHandle.leakage;

import cn.com.bradenia.ihouse.SQLite.LeakageProtectionMap;
import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.payload.app2app.ApplicationDIDEnum;
import cn.com.bradenia.ihouse.payload.app2app.Handler;
import cn.com.bradenia.ihouse.plcHandle.InterfaceProtocolPacket;
import cn.com.bradenia.ihouse.plcHandle.PlcPara;
import cn.com.bradenia.ihouse.plcHandle.task.ObtainDeviceTypeTask;
import cn.com.bradenia.ihouse.plcHandle.task.Task;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody.Item;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.ApplicationProtocol;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.ApplicationProtocolErrCodeEnum;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.IAppBodyCMD;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.RecvNodeInfo;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ObjectFactory;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.ArrayList;
import java.util.List;

public class CircuitBreakerEnergyTask extends Task{

	/**
	 * Looked up once, at construction. Its AID is both the address of the request and the sender
	 * expected on the reply.
	 */
	private PlcNodeInfo node;
	private LeakageProtectionMap map;
	/**
	 * The map row is kept for its breaker id. A failing lookup surfaces here as SQLiteException.
	 */
	public CircuitBreakerEnergyTask(LeakageProtectionMap map) throws SQLiteException{
		this.map = map;
		node = PlcBundle.getDevSQLite().searchPlcNode("AID", map.getAid());
	}
	@Override
	public InterfaceProtocol generateInterfaceProtocolPacket() throws Exception {
		List<Item> items = new ArrayList<Item>();
		Item e = new Item();
		e.DID = ApplicationDIDEnum.POWER_ENERGY.getType();
		// Only the low byte of the breaker id is sent. For example, a cbid of 0x0103 gives cid
		// 0x03.
		byte cid = (byte) (map.getCbid() & 0x00ff);
		byte lastCnt = 24;
		byte interval = 4;
		// The item data is always three bytes, in this order: cid, lastCnt, interval.
		e.DATA = new byte[] {cid, lastCnt, interval};
		items.add(e);
		AppBody body = new AppBody(IAppBodyCMD.GET, items);
		ApplicationProtocol ap = new ApplicationProtocol(PlcPara.COORDINATOR_AID, node.AID, body.getBytes());
		InterfaceProtocol packet = InterfaceProtocolPacket.sendNodeInfo(node, ap);
		// One attempt with a 5000 ms PLC wait, both set on the packet. This is separate from the
		// task's own _waitTime that isTimeout uses.
		packet.setTryCount(1);
		packet.setPlcWaitTime(5000);
		return packet;
	}

	@Override
	public Payload generateErrAswPayload() throws SQLiteException {
		// A timeout produces no error payload.
		return null;
	}

	@Override
	public Payload generateAswPayload(InterfaceProtocol frame) throws Exception {
		if (frame instanceof RecvNodeInfo) {
			DBGMessage.println("here we will handle and save power energy");
			RecvNodeInfo recvFrame = (RecvNodeInfo) frame;
			ApplicationProtocol ap = recvFrame.getApp();
			// A reply whose source AID differs from the queried node throws before any item is
			// handled.
			if (ap.getSaid() != node.AID) {
				throw new Exception("packet said = " + ap.getSaid() + " is not right");
			}
			AppBody body = AppBody.parse(ap.getFbd(), ap.getTaid());
			List<Item> items = body.getItems();
			if (items != null) {
				for (Item e : items) {
					ApplicationDIDEnum didItem = ApplicationDIDEnum.getItem(e.DID);
					// Unknown DIDs are logged and skipped, so the remaining items are still
					// processed.
					if (didItem == null) {
						DBGMessage.println(1, String.format("%04X DID not exist", e.DID));
						continue;
					}
					// An error item carries its error code in DATA. The code is only logged, and
					// no handler sees that item.
					if (e.ERRFLAG) {
						short errCode = ToolFunc.byte2shortLittleEndian(e.DATA);
						DBGMessage.println("error answer frame :" + ApplicationProtocolErrCodeEnum.getItem(errCode).getValue());
						continue;
					}
					// use reflection to handle the item
					Handler handler = (Handler) ObjectFactory.create(ObtainDeviceTypeTask.class.getClassLoader(), didItem.getValue());
					// Each handler receives the queried node, the item and the command of the
					// reply body.
					handler.handle(node, e, body.getCmd());
				}
			}
			return null;
		}
		return null;
	}

}
