/*
 * Renames leakage-protection mappings. Each leakage element names an existing aid/cbid pair and a
 * new alias. After the store is updated, the mapping is read back and returned as a leakage
 * element. Elements are handled in order, and the first error stops the request. Updates already
 * written for earlier elements remain in the store.
 */
package cn.com.bradenia.ihouse.operation.leakageProtection;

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

public class UpdateLeakageProtectionMap extends XmlHandler {

	@Override
	public XmlMessage handle(XmlMessage msg) throws Exception {
		NodeList list = msg._list;
		List<Element> mapList = new ArrayList<Element>();
		MyNodeList aswlist = new MyNodeList();
		// request过滤
		for(int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if(node.getNodeName().compareTo("leakage") == 0) {
				mapList.add((Element)node);
			}
		}
		// 判断request格式
		if(mapList.size() != 0) {
			for(int i = 0; i < mapList.size(); i++) {
				try {
					Element e = mapList.get(i);
					LeakageProtectionMap map = LeakageProtectionUtil.generateMap(e);
					// An unknown pair stops the request with RECORD_NOT_EXIST before anything is
					// written for that element.
					if(map == null) {
						msg = errHandle(msg, ErrCodeEnum.RECORD_NOT_EXIST);
						return msg;
					}
					// A missing alias attribute reads as an empty string, and that empty string is
					// stored as the alias.
					String alias = e.getAttribute("alias");
					XmlBundle.getDevSQLite().updateLeakageProtectionMap(map.getAid(), map.getCbid(), alias);
					// Reading the row back means the reply carries the alias as stored, not the
					// request's text.
					map = XmlBundle.getDevSQLite().getLeakageProtectionMap(map.getAid(), map.getCbid());
					e = LeakageProtectionUtil.createMapElement(_document, map);
					if(e!=null) {
						aswlist.add(e);
					}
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
		msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
		return msg;
	}

}
