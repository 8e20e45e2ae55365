/*
 * Changes the alias of infrared records that already exist, one answer element per infraredInfo
 * element in the request. Each element needs non-empty aid, number and alias. Empty values give
 * PARA_ERROR, and a record not found gives RECORD_NOT_EXIST; both let the loop continue. A
 * database exception stops processing and returns DATABASE_ERROR. A request without infraredInfo
 * elements becomes FORMAT_ERROR.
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

public class UpdateInfraredInfo extends XmlHandler{

	@Override
	public XmlMessage handle(XmlMessage msg) throws Exception {
		NodeList list = msg._list;
		List<Element> elementlist = new ArrayList<Element>();
		MyNodeList aswlist = new MyNodeList();
		for(int i = 0;i<list.getLength();i++){
			Node node = list.item(i);
			if(node.getNodeName().compareTo("infraredInfo")==0){
				elementlist.add((Element)node);
			}
		}
		// Empty here means no infraredInfo node at all. A request whose elements all fail
		// validation still returns a list of PARA_ERROR elements.
		if(elementlist.size()==0){
			msg = this.errHandle(msg,  ErrCodeEnum.FORMAT_ERROR);
		}else{
			for(int i =0;i<elementlist.size();i++){
				InfraredInfo info = new InfraredInfo();
				Element e = elementlist.get(i);
				String tmp = e.getAttribute("aid");
				// make sure it has aid field.
				if(tmp.compareTo("")==0){
					e = this.errElement(ErrCodeEnum.PARA_ERROR, null);
					aswlist.add(e);
					continue;
				}
				info._aid =Integer.parseInt(tmp);
				//make sure it has number field.
				tmp = e.getAttribute("number");
				if(tmp.compareTo("")==0){
					e = this.errElement(ErrCodeEnum.PARA_ERROR, null);
					aswlist.add(e);
					continue;
				}
				info._number = Integer.parseInt(tmp);
				//make sure it has alias field.
				tmp = e.getAttribute("alias");
				// Alias must be non-empty, so an update cannot clear it to a blank string.
				if(tmp.compareTo("")==0){
					e = this.errElement(ErrCodeEnum.PARA_ERROR, null);
					aswlist.add(e);
					continue;
				}
				info._alias = tmp;
				try{
					// to look up whether there is such record in the database.
					boolean ret = XmlBundle.getUserdataSQLite().isExist(info);
					// Unlike adding, a missing record is not created here; the element is answered
					// with RECORD_NOT_EXIST instead.
					if(ret){
						XmlBundle.getUserdataSQLite().update(info);
						Element device = _document.createElement("infraredInfo");
						device.setAttribute("aid", ""+info._aid);
						device.setAttribute("number",""+info._number);
						device.setAttribute("alias", info._alias);
						aswlist.add(device);
					}else{
						e = this.errElement(ErrCodeEnum.RECORD_NOT_EXIST, null);
						aswlist.add(e);
					}
				}catch(SQLiteException t){
					DBGMessage.printExcepiton(t);
					// Updates already applied for earlier elements remain in the database even
					// though their answer elements are discarded.
					msg = this.errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
					return msg;
				}	
			}
			msg._list = aswlist;
		}
	
		return msg;
	}
	
	
}
