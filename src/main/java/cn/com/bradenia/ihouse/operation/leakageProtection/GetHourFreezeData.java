/*
 * Returns hour freeze records for leakage-protection circuits. Each leakage element carries an
 * aid, a cbid and a count. The aid/cbid pair must resolve to a stored mapping through
 * LeakageProtectionUtil.generateMap. The count is then handed to getHourFreeze on the device
 * SQLite store. The built elements from all request elements are concatenated in order and replace
 * the message's node list. Any error on one element aborts the request, discarding results
 * gathered for earlier ones.
 */
package cn.com.bradenia.ihouse.operation.leakageProtection;

import cn.com.bradenia.ihouse.SQLite.FreezeData;
import cn.com.bradenia.ihouse.SQLite.LeakageProtectionMap;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.XmlService.main.XmlBundle;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetHourFreezeData extends XmlHandler {

	@Override
	public XmlMessage handle(XmlMessage msg) throws Exception {
		NodeList list = msg._list;
		List<Element> freezeDataList = new ArrayList<Element>();
		MyNodeList aswlist = new MyNodeList();
		// request过滤
		for(int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if(node.getNodeName().compareTo("leakage") == 0) {
				freezeDataList.add((Element)node);
			}
		}
		// 判断request格式
		if(freezeDataList.size() != 0) {
			for(int i = 0; i < freezeDataList.size(); i++) {
				try {
					Element e = freezeDataList.get(i);
					LeakageProtectionMap map = LeakageProtectionUtil.generateMap(e);
					// An unmapped aid/cbid pair answers RECORD_NOT_EXIST; count is never parsed in
					// that case.
					if(map == null) {
						msg = errHandle(msg, ErrCodeEnum.RECORD_NOT_EXIST);
						return msg;
					}
					String tmp = e.getAttribute("count");
					// getAttribute yields an empty string for a missing count, so parseInt throws
					// and the request is answered with FORMAT_ERROR.
					int count = Integer.parseInt(tmp);
					List<FreezeData> dataList = XmlBundle.getDevSQLite().getHourFreeze(map.getAid(), map.getCbid(), count);
					MyNodeList myNodeList = LeakageProtectionUtil.transform(_document, dataList);
					aswlist.addAll(myNodeList);
				} catch(NumberFormatException e) {
					DBGMessage.printExcepiton(e);
					msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
					return msg;
				} catch(SQLiteException e) {
					DBGMessage.printExcepiton(e);
					msg = errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
					return msg;
				}
			}
			msg._list = aswlist;
			return msg;
		}
		// Reached only when the request held no leakage element.
		msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
		return msg;
	}

}
