/*
 * Answers a request for LcdPlug records. Each LcdPlug element in the request names an aid. The
 * matching rows are read from the user-data SQLite store, and each row becomes a new LcdPlug
 * element in the shared `_document`. Together these elements replace the message's node list. An
 * aid of "all" switches to one query that returns every record.
 */
package cn.com.bradenia.ihouse.operation.lcdPlug;

import cn.com.bradenia.ihouse.SQLite.LcdPlug;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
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

public class GetLcdPlugInfo extends XmlHandler {

	@Override
	public XmlMessage handle(XmlMessage msg) throws Exception {
		NodeList list = msg._list;
		List<Element> devlist = new ArrayList<Element>();
		MyNodeList aswlist = new MyNodeList();
		// request过滤
		for(int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if(node.getNodeName().compareTo("LcdPlug") == 0) {
				devlist.add((Element)node);
			}
		}
		// 判断request格式
		if(devlist.size() != 0) {
			boolean flag = false;
			for(int i = 0; i < devlist.size(); i++) {
				try {
					String aid_s = devlist.get(i).getAttribute("aid");
					// Once any element says "all", the loop stops and the full list fetched below
					// replaces everything gathered so far. So "all" wins over numeric aids in the
					// same request.
					if(aid_s.compareTo("all") == 0) {
						// 返回所用数据
						flag = true;
						break;
					} else {
						int aid = Integer.parseInt(aid_s);
						List<LcdPlug> infolist = XmlBundle.getUserdataSQLite().getLcdPlugInfo(aid);
						for(int j = 0; j < infolist.size(); j++) {
							LcdPlug node = infolist.get(j);
							Element e = createDeviceElement(node);
							if(e != null) {
								aswlist.add(e);
							}
						}
					}
				} catch (Exception e) {
					DBGMessage.printExcepiton(e);
					msg = errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
					return msg;
				}
			}
			if(flag) {
				aswlist = (MyNodeList) getAllLcdPlugInfo();
			}
			msg._list = aswlist;
			return msg;
		}
		// Reached only when the request held no LcdPlug element at all.
		msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
		return msg;
	}
	
	/**
	 * Builds the answer for aid "all" from every stored record, keeping the store's order.
	 */
	private NodeList getAllLcdPlugInfo() throws SQLiteException {
		MyNodeList list = new MyNodeList();
		List<LcdPlug> infolist = XmlBundle.getUserdataSQLite().getAllLcdPlugInfo();
		for(int i = 0; i < infolist.size(); i++) {
			LcdPlug node = infolist.get(i);
			Element e = createDeviceElement(node);
			if(e != null) {
				list.add(e);
			}
		}
		return list;
	}
	
	/**
	 * 设备信息转换为Element
	 */
	private Element createDeviceElement(LcdPlug node) {
		// Returns null for a null record so that callers can drop it.
		Element e = null;
		if(node == null) return null;
		e = _document.createElement("LcdPlug");
		//LcdPlug Element的属性
		e.setAttribute("aid",  "" + node._aid);
		e.setAttribute("room", node._room);
		e.setAttribute("default", node._default+"");
		// The info attribute is written only when the record has info, so a reply element may lack
		// it.
		if(node._info != null) {
			e.setAttribute("info", ToolFunc.encode(node._info));
		}
			
		return e;
	}

}
