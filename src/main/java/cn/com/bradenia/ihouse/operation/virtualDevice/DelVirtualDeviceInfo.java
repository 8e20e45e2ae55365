/*
 * Deletes the virtual devices named by vdevice children and answers with the records removed, or
 * an error element for each entry that matched nothing. An entry selects by id, by aid, or by aid
 * with channel, and each missing attribute is passed as -1. If an entry has id "all", the scan
 * stops there. After the loop, every stored virtual device is read and then deleted, and that
 * listing replaces the answers from earlier entries.
 */
package cn.com.bradenia.ihouse.operation.virtualDevice;

import cn.com.bradenia.ihouse.SQLite.SQLiteException;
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

public class DelVirtualDeviceInfo extends XmlHandler{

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
		if(vdevicelist.size() == 0) {
			msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
			return msg;
		}
		
		// Delete-all is deferred until after the loop; entries before the "all" entry have already
		// been deleted by then.
		boolean delAll = false;
		for(int i=0 ; i < vdevicelist.size() ; i++) {
			try {
				Element e = vdevicelist.get(i);
				String tmpId = e.getAttribute("id");
				String tmpAid = e.getAttribute("aid");
				String tmpChannel = e.getAttribute("channel");
				// An entry must carry an id or an aid; with neither, the whole request fails with
				// FORMAT_ERROR.
				if (tmpId.compareTo("") == 0 && tmpAid.compareTo("") == 0) {
					msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
					return msg;
				}
				if (tmpId != null && tmpId.compareTo("all") == 0) {
					delAll = true;
					break;
				} else {
					// Missing attributes become -1; for example, aid="5" channel="2" without an id
					// builds the query (-1, 5, 2).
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
					
					// An entry with both id and aid empty has already returned above, so this case
					// is reached only with explicit values such as id="-1" aid="-1" channel="3".
					if (id == -1 && aid == -1 && channel != -1) {
						msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
						return msg;
					}
					
					VirtualDevice virtualDevice = VirtualDevice.createVirtualDevice(id, aid, channel);
					// The matches are fetched before deleting, so the answer can list the records
					// being removed.
					List<VirtualDevice> vlist = XmlBundle.getDevSQLite().getVirtualDevice(virtualDevice);
					if (vlist.isEmpty()) {
						ErrCodeEnum ece = ErrCodeEnum.RECORD_NOT_EXIST;
						if (tmpId.compareTo("") == 0) {
							// The error element carries the id, or the aid when no id was given.
							tmpId = tmpAid;
						}
						e = errElement(ece, tmpId);
						aswlist.add(e);
					} else {
						XmlBundle.getDevSQLite().deleteVirtualDevice(virtualDevice);
						aswlist.addAll(VirtualDeviceUtil.createElements(_document, vlist));
					}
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
		if (delAll) {
			// The full list is read before deleteAllVirtualDevice runs, so the answer reports what
			// was removed.
			List<VirtualDevice> vlist = XmlBundle.getDevSQLite().getAllVirtualDevice();
			XmlBundle.getDevSQLite().deleteAllVirtualDevice();
			aswlist = VirtualDeviceUtil.createElements(_document, vlist);
		}
		msg._list = aswlist;
		return msg;
	}

}
