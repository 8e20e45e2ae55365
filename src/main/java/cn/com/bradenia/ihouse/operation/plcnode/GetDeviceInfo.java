/*
 * Answers queries for device details, either for the listed aids or for all devices when any tag
 * carries aid "all". Authorized accounts may read any node. Other accounts only get nodes whose
 * aids the room store lists for them, and get PRIVILEGE_LOW for the rest. Elements come from
 * DeviceUtil.createDeviceElement, so gateway nodes and nodes with broken room links are silently
 * left out.
 */
package cn.com.bradenia.ihouse.operation.plcnode;

import cn.com.bradenia.ihouse.SQLite.PlcNodeUserInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.XmlService.main.Handler;
import cn.com.bradenia.ihouse.XmlService.main.XmlBundle;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 获取节点信息
 * */
public class GetDeviceInfo extends XmlHandler {
	/**
	 * 获取指定设备或所有设备信息
	 */
	public XmlMessage handle(XmlMessage msg) throws Exception {
		NodeList list = msg._list;
		List<Element> devlist = new ArrayList<Element>();
		MyNodeList aswlist = new MyNodeList();
		// 读取所有devide标签
		for (int i = 0; i < list.getLength(); ++i) {
			Node node = list.item(i);
			if (node.getNodeName().compareTo("device") == 0) {
				devlist.add((Element) node);
			}//end if
		}///		  end for
		if (devlist.size() == 0) {// device标签不存在
			return errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
		}//		  end if
		boolean getall = false;
		for (int i = 0; i < devlist.size(); ++i) {
			try {
				Element e = devlist.get(i);
				String aid = e.getAttribute("aid");
				// The loop stops at the first "all" tag and the list is replaced afterwards.
				// Elements built for tags before it are dropped, and tags after it are never read.
				if (aid.compareTo("all") == 0) {// 获取全部设备
					getall = true;
					break;
				}
				int tmp = Integer.parseInt(aid);
				// Unlike the add, delete and update handlers, there is no request-wide privilege
				// check here. The test is made per aid, and the account's aid list is fetched
				// again for each tag.
				if (!DeviceUtil.isAuthorize()
						&& !XmlBundle.getRoomSQLite().getDeviceAid(Handler.getAccount()).contains(Integer.valueOf(tmp))) {
					/**用户权限不够，只能查看自己权限内的设备*/
					e = errElement(ErrCodeEnum.PRIVILEGE_LOW, aid);
					aswlist.add(e);
					continue;
				}
				PlcNodeUserInfo nodeUserInfo = null;
				nodeUserInfo = XmlBundle.getDevSQLite().searchPlcNodeUserInfo("AID", tmp);
				if(nodeUserInfo == null){//节点不存在
					e = errElement(ErrCodeEnum.RECORD_NOT_EXIST, aid);
				}
				else{
					e = DeviceUtil.createDeviceElement(_document, nodeUserInfo.AID);
				}
				if (e != null) {
					aswlist.add(e);
				}// end if
			} catch (Exception e1) {
				DBGMessage.printExcepiton(e1);
				return errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
			}
		}// for
		if (getall) {
			aswlist = (MyNodeList) getAllDeviceInfo();
		}
		msg._list = aswlist;
		return msg;
	}
	
	/**
	 * 获取所有节点信息
	 * @throws SQLiteException 
	 */
	private NodeList getAllDeviceInfo() throws SQLiteException {
		MyNodeList list = new MyNodeList();
		if (DeviceUtil.isAuthorize()) {
			// 获取所有用户信息
			List<PlcNodeUserInfo> plcNodes = XmlBundle.getDevSQLite().getAllDeviceUserInfo();
			for (int i = 0; i < plcNodes.size(); i++) {
				PlcNodeUserInfo nodeUserInfo = plcNodes.get(i);
				Element e = DeviceUtil.createDeviceElement(_document, nodeUserInfo.AID);
				if (e != null) {
					list.add(e);
				}
			}
			return list;
		} 
		else {/**用户权限不够，只能查看自己权限内的设备*/
			// Aids mapped to the account that no longer have records come back null from
			// createDeviceElement and are skipped.
			List<Integer> aids = XmlBundle.getRoomSQLite().getDeviceAid(Handler.getAccount());
			for (int aid : aids) {
				Element e = DeviceUtil.createDeviceElement(_document, aid);
				if (e != null) {
					list.add(e);
				}
			}
			return list;
		}
	}/* end getdevAll */

}
