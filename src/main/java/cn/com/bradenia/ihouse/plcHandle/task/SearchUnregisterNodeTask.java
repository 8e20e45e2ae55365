/*
 * Processes replies from one node without sending anything itself. generateInterfaceProtocolPacket
 * returns null, which the Task contract treats as no frame to send. generateAswPayload checks that
 * the reply comes from the given node, parses the body and passes each known, non-error item to a
 * handler. No payload is ever returned.
 */
package cn.com.bradenia.ihouse.plcHandle.task;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.payload.app2app.ApplicationDIDEnum;
import cn.com.bradenia.ihouse.payload.app2app.Handler;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody.Item;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.ApplicationProtocol;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.ApplicationProtocolErrCodeEnum;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.RecvNodeInfo;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ObjectFactory;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.List;

public class SearchUnregisterNodeTask extends Task{

	private PlcNodeInfo _node;
	
	public SearchUnregisterNodeTask(PlcNodeInfo node) {
		_node = node;
	}

	@Override
	public InterfaceProtocol generateInterfaceProtocolPacket() throws Exception {
		// With null returned, this task only handles answers.
		return null;
	}

	@Override
	public Payload generateErrAswPayload() {
		return null;
	}

	@Override
	public Payload generateAswPayload(InterfaceProtocol frame) throws Exception {
		if (frame instanceof RecvNodeInfo) {
			RecvNodeInfo recvFrame = (RecvNodeInfo) frame;
			ApplicationProtocol ap = recvFrame.getApp();
			// A reply from any other AID throws before the body is parsed.
			if (ap.getSaid() != _node.AID) {
				throw new Exception("packet said = " + ap.getSaid() + " is not right");
			}
			AppBody body = AppBody.parse(ap.getFbd(), ap.getTaid());
			List<Item> items = body.getItems();
			if (items != null) {
				for (Item e : items) {
					ApplicationDIDEnum didItem = ApplicationDIDEnum.getItem(e.DID);
					// Unknown DIDs are logged and skipped, and the loop moves on.
					if (didItem == null) {
						DBGMessage.println(1, String.format("%04X DID not exist", e.DID));
						continue;
					}
					// An error item's code is logged, and the item is not handed to a handler.
					if (e.ERRFLAG) {
						short errCode = ToolFunc.byte2shortLittleEndian(e.DATA);
						DBGMessage.println("error answer frame :" + ApplicationProtocolErrCodeEnum.getItem(errCode).getValue());
						continue;
					}
					// use reflection to handle the item
					Handler handler = (Handler) ObjectFactory.create(SearchUnregisterNodeTask.class.getClassLoader(), didItem.getValue());
					// Each handler receives this node, the item and the command of the reply body.
					handler.handle(_node, e, body.getCmd());
				}
			}
			return null;
		}
		return null;
	}

}
