/*
 * Reads infrared records for the aid values in a request's infraredInfo elements and returns them
 * as infraredInfo elements. A numeric aid adds every record the database returns for that aid. The
 * value "all" switches to a full dump of every record. With no infraredInfo element the message
 * becomes FORMAT_ERROR. Any exception while looking up records, including a non-numeric aid,
 * becomes DATABASE_ERROR.
 */
package cn.com.bradenia.ihouse.operation.infrared;

import cn.com.bradenia.ihouse.SQLite.InfraredInfo;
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

public class GetInfraredInfo extends XmlHandler{

	@Override
	public XmlMessage handle(XmlMessage msg) throws Exception {
		NodeList list = msg._list;
		List<Element> devlist = new ArrayList<Element>();
		MyNodeList aswlist = new MyNodeList();
		for(int i = 0;i<list.getLength();i++){
			Node node = list.item(i);
			if(node.getNodeName().compareTo("infraredInfo")==0){
				devlist.add((Element)node);
			}
		}
		if(devlist.size()==0){
			msg = this.errHandle(msg,  ErrCodeEnum.FORMAT_ERROR);
		}else{
			boolean flag = false;
			try{
				for(int i =0;i<devlist.size();i++){
					Element element = devlist.get(i);
					String aid = element.getAttribute("aid");
					// "all" ends the loop at once, and the full list built later replaces anything
					// gathered. For example, aid=3 then aid=all returns all records, not the aid 3
					// records plus all.
					if(aid.compareTo("all")==0){
						flag = true;
						break;
					}else{
						int tmp = Integer.parseInt(aid);
						List<InfraredInfo> infolist = XmlBundle.getUserdataSQLite().getInfraredInfo(tmp);
						for(int j = 0;j<infolist.size();j++){
							InfraredInfo node = infolist.get(j);
							Element e =createDeviceElement(node);
							if(e!=null){
								aswlist.add(e);
							}
						}
					}
				}
			}catch(Exception e){
				DBGMessage.printExcepiton(e);
				msg = this.errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
				return msg;
			}
			if(flag){
				// The cast holds because getAllInfraredInfo always builds a MyNodeList. This call
				// sits outside the try, so its SQLiteException leaves handle instead of becoming
				// an error message.
				aswlist = (MyNodeList)getAllInfraredInfo();
			}
			msg._list = aswlist;
		}
	
		return msg;
	}

	private NodeList getAllInfraredInfo() throws SQLiteException {
		MyNodeList list = new MyNodeList();
		List<InfraredInfo> infolist = XmlBundle.getUserdataSQLite().getAllInfraredInfo();
		for(int i = 0;i<infolist.size();i++){
			InfraredInfo node = infolist.get(i);
			Element e =createDeviceElement(node);
			if(e!=null){
				list.add(e);
			}
		}
		return list;
	}

	private Element createDeviceElement(InfraredInfo node) {
		Element e =null;
		// Null entries from the database give a null element, which both callers skip instead of
		// adding.
		if(node==null){
			e = null;
		}else{
			e = _document.createElement("infraredInfo");
			e.setAttribute("aid", ""+node._aid);
			e.setAttribute("number",""+node._number);
			// Alias is optional in the answer; a record without one yields an element with only
			// aid and number.
			if(node._alias!=null){
				e.setAttribute("alias", node._alias);
			}
		}
		return e;
	}
	
}
