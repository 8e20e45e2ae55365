/*
 * Looks up user-data records for the "key" of each "modelInfo" element and returns one "modelInfo"
 * element per matching record. A key with no match gets a RECORD_NOT_EXIST entry, and processing
 * goes on with the next element. No modelInfo element means FORMAT_ERROR, and any exception makes
 * the whole reply DATABASE_ERROR.
 */
package cn.com.bradenia.ihouse.operation.extraInfo;

import cn.com.bradenia.ihouse.SQLite.ExtraInfo;
import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.XmlService.main.XmlBundle;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetExtraInfo extends XmlHandler {

	@Override
	public XmlMessage handle(XmlMessage msg) throws Exception {
		NodeList list = msg._list;
		List<Element> elementlist = new ArrayList<Element>();
		MyNodeList aswlist = new MyNodeList();

		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeName().compareTo("modelInfo") == 0) {
				elementlist.add((Element) node);
			}
		}
		if (elementlist.size() != 0) {
			for (int x = 0; x < elementlist.size(); x++) {
				try {
					Element e = elementlist.get(x);
					// Unlike the add, update and delete handlers, an empty key is not rejected
					// here and is passed to the query unchanged.
					String key = e.getAttribute("key");
					List<ExtraInfo> elist = XmlBundle.getUserdataSQLite().get(
					        new ExtraInfo(key, null));
					if (elist == null || elist.isEmpty()) {
						e = errElement(ErrCodeEnum.RECORD_NOT_EXIST, key, null);
						aswlist.add(e);
					} else {
						// A single key may return several records, and each becomes its own
						// element in the reply.
						for (ExtraInfo eInfo : elist) {
							Element modelInfo = ExtraInfoUtil.createElement(_document, eInfo);
							if (modelInfo != null) {
								aswlist.add(modelInfo);
							}
						}
					}
				} catch (Exception e) {
					DBGMessage.printExcepiton(e);
					msg = errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
					return msg;
				}
			}
			msg._list = aswlist;
			return msg;
		} else {
			msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
			return msg;
		}
	}
}
