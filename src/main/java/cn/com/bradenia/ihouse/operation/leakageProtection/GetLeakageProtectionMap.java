/*
 * Reports the configured leakage-protection mappings of aid, cbid and alias. Each leakage
 * element's aid is either "all" or a number. "all" returns every mapping in the device SQLite
 * store. A number returns that aid's mappings from getCircuitBreakerByAid. Each mapping becomes a
 * leakage element through LeakageProtectionUtil.createMapElement, and the result replaces the
 * message's node list.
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

public class GetLeakageProtectionMap extends XmlHandler {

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
					String tmp = mapList.get(i).getAttribute("aid");
					// "all" replaces anything gathered for earlier elements and stops the loop. A
					// request of aid=3 followed by aid=all therefore answers with every mapping
					// exactly once.
					if(tmp.compareTo("all") == 0) {
						// 返回所用数据
						List<LeakageProtectionMap> maplist = XmlBundle.getDevSQLite().getAllLeakageProtectionMap();
						aswlist = transform(maplist);
						break;
					} else {
						int aid = Integer.parseInt(tmp);
						// An aid with no mappings fails the whole request with RECORD_NOT_EXIST,
						// even if earlier elements matched.
						if(XmlBundle.getDevSQLite().getCircuitBreakerByAid(aid).size() == 0) {
							msg = errHandle(msg, ErrCodeEnum.RECORD_NOT_EXIST);
							return msg;
						}
						List<LeakageProtectionMap> maplist = XmlBundle.getDevSQLite().getCircuitBreakerByAid(aid);
						aswlist.addAll(transform(maplist));
					}
				} catch(NumberFormatException e) {
					// A missing or non-numeric aid other than "all" ends the request with
					// FORMAT_ERROR.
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
	
	/**
	 * Converts mappings to leakage elements, keeping their order and dropping any null entries.
	 */
	private MyNodeList transform(List<LeakageProtectionMap> mapList) {
		MyNodeList list = new MyNodeList();
		for(int i = 0; i < mapList.size(); i++) {
			LeakageProtectionMap map = mapList.get(i);
			Element e = LeakageProtectionUtil.createMapElement(_document, map);
			if(e!=null) {
				list.add(e);
			}
		}
		return list;
	}
	
}
