/*
 * Looks up the virtual devices named by vdevice children and answers with every match, or an error
 * element for each entry that matched nothing. Entries are parsed as in the delete handler: a
 * missing id, aid or channel becomes -1 in the query object. An entry with id "all" stops the
 * scan, and the full device list then replaces any answers gathered from earlier entries. A bad
 * number gives FORMAT_ERROR, and any other exception gives DATABASE_ERROR for the whole request.
 */
package cn.com.bradenia.ihouse.operation.virtualDevice;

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

public class GetVirtualDeviceInfo extends XmlHandler{

	@Override
	public XmlMessage handle(XmlMessage msg) throws Exception {
		NodeList list = msg._list;
		List<Element> vdevicelist = new ArrayList<Element>();
		MyNodeList aswlist = new MyNodeList();
		for(int i=0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeName().compareTo("vdevice") == 0) {
				vdevicelist.add((Element)node);
			}
		}
		if (vdevicelist.size() == 0) {
			msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
			return msg;			
		}

		boolean getAll = false;
		for(int i=0; i < vdevicelist.size(); i++) {
			try {
				Element e = vdevicelist.get(i);
				String tmpId = e.getAttribute("id");
				String tmpAid = e.getAttribute("aid");
				String tmpChannel = e.getAttribute("channel");
				// Unlike the delete handler, an entry with neither id nor aid is not rejected
				// here; it is queried as (-1, -1, -1).
				if (tmpId.compareTo("all") == 0) {
					getAll = true;
					break;
				} else {
					int id = 0, aid = 0, channel = 0;
					if (tmpId.compareTo("") == 0) {
						id = -1;
					} else {
						id = Integer.parseInt(tmpId);
					}
					if (tmpAid.compareTo("") == 0) {
						aid = -1;
					} else {
						aid = Integer.parseInt(tmpAid);
					}
					if (tmpChannel.compareTo("") == 0) {
						channel = -1;
					} else {
						channel = Integer.parseInt(tmpChannel);
					}
					
					// Only explicit values reach this check with channel set, such as id="-1"
					// aid="-1" channel="3".
					if (id == -1 && aid == -1 && channel != -1) {
						msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
						return msg;
					}
					
					VirtualDevice virtualDevice = VirtualDevice.createVirtualDevice(id, aid, channel);
					List<VirtualDevice> vlist = XmlBundle.getDevSQLite().getVirtualDevice(virtualDevice);					
					if (vlist.isEmpty()) {
						ErrCodeEnum ece = ErrCodeEnum.RECORD_NOT_EXIST;
						if (tmpId.compareTo("") == 0 ){ 
							// The error element carries the id, or the aid when no id was given,
							// which may be an empty string if both are absent.
							tmpId = tmpAid;
						}
						e = errElement(ece, tmpId);
						aswlist.add(e);
					} else {
						// One entry can add several elements, for example when only an aid is
						// given and several channels match.
						aswlist.addAll(VirtualDeviceUtil.createElements(_document, vlist));
					}
				}
			}catch(NumberFormatException e) {
				DBGMessage.printExcepiton(e);
				msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
				return msg;
			}catch(Exception e) {
				DBGMessage.printExcepiton(e);
				msg = errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
				return msg;
			}
		}
		if (getAll) {
			List<VirtualDevice> vlist = XmlBundle.getDevSQLite().getAllVirtualDevice();
			aswlist = VirtualDeviceUtil.createElements(_document, vlist);
		}
		msg._list = aswlist;
		return msg;
	}

}
