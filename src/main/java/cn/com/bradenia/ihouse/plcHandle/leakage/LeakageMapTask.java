/*
 * Asks one device for its LEAKAGE_CID_NUMB data and passes each reply item to a handler chosen by
 * its DID. The constructor resolves and checks the node. generateInterfaceProtocolPacket sends a
 * GET with a single empty item, and generateAswPayload verifies the sender and dispatches the
 * items. Neither answer method returns a payload, so results exist only through what the handlers
 * do.
 */
package cn.com.bradenia.ihouse.plcHandle.leakage;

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

public class LeakageMapTask extends Task{

	/**
	 * Never null after construction, which lets the later methods use it without a check.
	 */
	private PlcNodeInfo node;
	
	/**
	 * Throws IllegalArgumentException when the AID has no node row, rather than failing later on a
	 * null node.
	 */
	public LeakageMapTask(int aid) throws SQLiteException {
		node = PlcBundle.getDevSQLite().searchPlcNode("AID", aid);
		if(node == null) throw new IllegalArgumentException("aid not in db");
	}

	@Override
	public InterfaceProtocol generateInterfaceProtocolPacket() throws Exception {
		// generate obtain CID number item
		List<Item> items = new ArrayList<Item>();
		Item e = new Item();
		e.DID = ApplicationDIDEnum.LEAKAGE_CID_NUMB.getType();
		// A GET for this DID carries no data bytes.
		e.DATA = null;
		items.add(e);
		AppBody body = new AppBody(IAppBodyCMD.GET, items);
		ApplicationProtocol ap = new ApplicationProtocol(PlcPara.COORDINATOR_AID, node.AID, body.getBytes());
		InterfaceProtocol packet = InterfaceProtocolPacket.sendNodeInfo(node, ap);
		// Only one attempt is made. No PLC wait time is set here, unlike the energy task, so the
		// packet's own default applies.
		packet.setTryCount(1);
		return packet;
	}

	@Override
	public Payload generateErrAswPayload() throws SQLiteException {
		// Called when no answer arrives. It only logs and yields no payload.
		DBGMessage.println("Oh, my god!!!, here should not execute!, may be plc timeout?");
		return null;
	}

	@Override
	public Payload generateAswPayload(InterfaceProtocol frame) throws Exception {
		if (frame instanceof RecvNodeInfo) {
			DBGMessage.println("here we will handle and save leakage protection map");
			RecvNodeInfo recvFrame = (RecvNodeInfo) frame;
			ApplicationProtocol ap = recvFrame.getApp();
			// A reply from any other AID throws before the body is parsed.
			if (ap.getSaid() != node.AID) {
				throw new Exception("packet said = " + ap.getSaid() + " is not right");
			}
			AppBody body = AppBody.parse(ap.getFbd(), ap.getTaid());
			List<Item> items = body.getItems();
			// A body without items leads to no handler calls and still returns null.
			if (items != null) {
				for (Item e : items) {
					ApplicationDIDEnum didItem = ApplicationDIDEnum.getItem(e.DID);
					// Unknown DIDs are logged and skipped, and processing continues with the next
					// item.
					if (didItem == null) {
						DBGMessage.println(1, String.format("%04X DID not exist", e.DID));
						continue;
					}
					// An error item carries its code in DATA. The code is logged and the item
					// never reaches a handler.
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
