/*
 * Deletes infrared records named by the aid and number attributes of a request's infraredInfo
 * elements, and answers with one element per request element. Existing records are deleted and
 * echoed back without alias; a record that does not exist gives RECORD_NOT_EXIST, and an empty aid
 * or number gives PARA_ERROR. A request without infraredInfo elements becomes FORMAT_ERROR, and a
 * database exception returns DATABASE_ERROR, dropping the answers collected so far.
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

public class DeleteInfraredInfo extends XmlHandler{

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
		// Checked after filtering, so a request holding only non-infraredInfo nodes is a format
		// error too.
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
				// Alias is never read, so only aid and number identify the record to delete.
				info._number = Integer.parseInt(tmp);
			
				try{
					// to look up whether there is such record in the database.
					boolean ret = XmlBundle.getUserdataSQLite().isExist(info);
					// Deletion happens only after the existence check. Deleting the same pair
					// twice in one request gives an echo for the first and RECORD_NOT_EXIST for
					// the second.
					if(ret){
						XmlBundle.getUserdataSQLite().delete(info);
						Element device = _document.createElement("infraredInfo");
						device.setAttribute("aid", ""+info._aid);
						device.setAttribute("number",""+info._number);
						aswlist.add(device);
					}else{
						//return list add err element
						Element e1 = this.errElement(ErrCodeEnum.RECORD_NOT_EXIST, null);
						aswlist.add(e1);
					}
				}catch(SQLiteException t){
					DBGMessage.printExcepiton(t);
					// Deletions already done for earlier elements are not undone when a later
					// element fails.
					msg = this.errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
					return msg;
				}
				
			}
			msg._list = aswlist;
		}
	
		return msg;
	}
	

}
