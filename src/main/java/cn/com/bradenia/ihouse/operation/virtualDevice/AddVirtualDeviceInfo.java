/*
 * Adds one virtual device for each vdevice child of the request and answers with one element per
 * entry, either the stored device or an error. Each entry is checked in order: its aid must name
 * an existing PLC node and its rid an existing room, otherwise an error element for that entry is
 * added and the next entry is processed. Without an id attribute, a random id is drawn until the
 * device lookup finds nothing. A bad number or an SQLiteException ends the whole request with one
 * error, and the answers built so far are not returned.
 */
package cn.com.bradenia.ihouse.operation.virtualDevice;

import cn.com.bradenia.ihouse.SQLite.RoomInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.SQLite.VirtualDevice;
import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.XmlService.main.XmlBundle;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AddVirtualDeviceInfo extends XmlHandler{

	@Override
	public XmlMessage handle(XmlMessage msg) throws Exception {
		NodeList list = msg._list;
		List<Element> vdevicelist = new ArrayList<Element>();
		MyNodeList aswlist = new MyNodeList();
		// Only children named vdevice are kept; any other nodes, such as whitespace text, are
		// skipped.
		for (int i=0;i<list.getLength();i++) {
			Node node = list.item(i);
			if (node.getNodeName().compareTo("vdevice") == 0) {
				vdevicelist.add((Element) node);
			}
		}
		
		//如果没有vdevice节点，返回格式错误
		if (vdevicelist.size() == 0) {
			msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
			return msg;
		}
		
		for(int i=0 ; i < vdevicelist.size() ; i++) {
			try {
				Element e = vdevicelist.get(i);
				String tmp = e.getAttribute("aid");
				// getAttribute returns an empty string for a missing attribute, so a missing or
				// non-numeric aid throws NumberFormatException here and fails the whole request,
				// not just this entry.
				int aid = Integer.parseInt(tmp);
				
				boolean plcNode = XmlBundle.getDevSQLite().isPlcNodeExist(aid);
				if (!plcNode) {
					e = errElement(ErrCodeEnum.RECORD_NOT_EXIST, Integer.toString(aid));
					aswlist.add(e);
					continue;
				}
				tmp = e.getAttribute("rid");
				// Within this entry, a failed PLC node check has already moved on to the next
				// entry, so the room lookup only runs once the aid is known to exist.
				RoomInfo roomInfo = new RoomInfo(tmp);
				boolean blnRet = XmlBundle.getRoomSQLite().isExist(roomInfo);
				if (!blnRet) {
					e = errElement(ErrCodeEnum.ROOM_NOT_EXIST, tmp);
					aswlist.add(e);
					continue;
				}
				String rid = tmp;
				tmp = e.getAttribute("channel");
				// The channel is parsed only after the room check, so an entry with an unknown
				// room and a bad channel gives ROOM_NOT_EXIST rather than FORMAT_ERROR.
				int channel = Integer.parseInt(tmp);
				
				tmp = e.getAttribute("id");
				VirtualDevice virtualDevice;
				if (tmp.compareTo("") != 0) {
					// An explicit id is used as given; nothing here checks whether a device with
					// that id is already stored.
					virtualDevice = VirtualDevice.createVirtualDevice(Integer.parseInt(tmp), aid, channel);
				} else {
					//生成一个随机的虚拟设备号
					do {
						// Each candidate is built with this entry's aid and channel, and the loop
						// ends as soon as getVirtualDevice returns an empty list for it.
						virtualDevice = VirtualDevice.createVirtualDevice(ToolFunc.random_int(), aid, channel);
					} while(XmlBundle.getDevSQLite().getVirtualDevice(virtualDevice).isEmpty() == false);
				}
			
				virtualDevice.setRid(rid);
				tmp = e.getAttribute("name");
				// Name and type are set only when present, so absent ones keep whatever
				// createVirtualDevice gave them.
				if (tmp.compareTo("") != 0) {
					virtualDevice.setName(tmp);
				}
				tmp = e.getAttribute("type");
				if (tmp.compareTo("") != 0) {
					virtualDevice.setType(tmp);
				}
				XmlBundle.getDevSQLite().addVirtualDevice(virtualDevice);
				e = VirtualDeviceUtil.createElement(_document, virtualDevice);
				if (e != null) {
					aswlist.add(e);
				}
			} catch (NumberFormatException e) {
				DBGMessage.printExcepiton(e);
				msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
				return msg;
			} catch (SQLiteException e) {
				DBGMessage.printExcepiton(e);
				msg = errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
				return msg;
			}
		}		
		// The input list is replaced by the answers, in the same order as the vdevice entries.
		msg._list = aswlist;
		return msg;
	}

}
