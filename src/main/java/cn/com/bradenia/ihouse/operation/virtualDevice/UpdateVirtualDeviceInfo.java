/*
 * Updates stored virtual devices from vdevice children, each of which must carry id, aid and
 * channel to identify an existing record. For each entry the record must exist and any given rid
 * must name an existing room; otherwise an error element is added and the next entry is processed.
 * The answer holds, in entry order, either an element built from the written values or an error. A
 * bad number fails the whole request with FORMAT_ERROR, and any other exception fails it with
 * DATABASE_ERROR.
 */
package cn.com.bradenia.ihouse.operation.virtualDevice;

import cn.com.bradenia.ihouse.SQLite.RoomInfo;
import cn.com.bradenia.ihouse.SQLite.VirtualDevice;
import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.XmlService.main.XmlBundle;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateVirtualDeviceInfo extends XmlHandler{

	@Override
	public XmlMessage handle(XmlMessage msg) throws Exception {
		NodeList list = msg._list;
		List<Element> vdevicelist = new ArrayList<Element>();
		MyNodeList aswlist = new MyNodeList();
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
				String tmpId = e.getAttribute("id");
				String tmpAid = e.getAttribute("aid");
				String tmpChannel = e.getAttribute("channel");
				// All three identifying attributes are required; one empty attribute fails the
				// whole request, not just this entry.
				if (tmpId.compareTo("") == 0 || tmpAid.compareTo("") == 0 || tmpChannel.compareTo("") == 0) {
					msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
					return msg;
				}
				int id = Integer.parseInt(tmpId);
				int aid = Integer.parseInt(tmpAid);
				int channel = Integer.parseInt(tmpChannel);
				VirtualDevice virtualDevice = VirtualDevice.createVirtualDevice(id, aid, channel);
				if (XmlBundle.getDevSQLite().getVirtualDevice(virtualDevice).isEmpty()) {
					// The error element carries only the id, even though the lookup also used aid
					// and channel.
					e = errElement(ErrCodeEnum.RECORD_NOT_EXIST, Integer.toString(id));
					aswlist.add(e);
					continue;
				}
				
				// Unlike the add handler, absent name, type and rid are not skipped; they are read
				// as empty strings and passed on as they are.
				String name = e.getAttribute("name");
				String type = e.getAttribute("type");
				String rid = e.getAttribute("rid");
				//检查房间是否存在
				if (rid.compareTo("") != 0) {
					RoomInfo room = new RoomInfo(rid);
					if (!XmlBundle.getRoomSQLite().isExist(room)) {
						e = errElement(ErrCodeEnum.ROOM_NOT_EXIST, rid);
						aswlist.add(e);
						continue;	
					}
				}
				virtualDevice = VirtualDevice.createVirtualDevice(id, aid, channel, name, type, rid);
				XmlBundle.getDevSQLite().updateVirtualDevice(virtualDevice);
				// The answer is built from the request values, not reread from the database.
				e = VirtualDeviceUtil.createElement(_document, virtualDevice);
				if (e != null) {
					aswlist.add(e);
				}
			} catch (NumberFormatException e) {
				DBGMessage.printExcepiton(e);
				msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
				return msg;
			} catch (Exception e) {
				DBGMessage.printExcepiton(e);
				msg = errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
				return msg;
			}
		}
		msg._list = aswlist;
		return msg;
	}

}
