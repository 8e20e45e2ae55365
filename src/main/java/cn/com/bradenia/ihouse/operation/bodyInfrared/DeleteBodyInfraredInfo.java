/*
 * Deletes the body infrared records named by the bodyInfrared elements of a request. An element
 * with only aid removes every record under that aid, and one that also carries persion and light
 * removes the single matching record. Unlike the add and update handlers, any invalid element or
 * missing record stops the loop and replaces the whole reply with one error. Deletions already
 * done for earlier elements are not undone here. Any exception, not only database ones, becomes
 * DATABASE_ERROR.
 */
package cn.com.bradenia.ihouse.operation.bodyInfrared;

import cn.com.bradenia.ihouse.SQLite.BodyInfrared;
import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.XmlService.main.XmlBundle;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeleteBodyInfraredInfo extends XmlHandler {

    @Override
    public XmlMessage handle(XmlMessage msg) throws Exception {
        NodeList list = msg._list;
        List<Element> elementlist = new ArrayList<Element>();
        MyNodeList aswlist = new MyNodeList();
        for(int i = 0; i < list.getLength(); i++) {
        	Node node = list.item(i);
        	if(node.getNodeName().compareTo("bodyInfrared") == 0) {
        		elementlist.add((Element)node);
        	}
        }
        
        if(elementlist.size() == 0){
            msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
            return msg;
        }
        
        try{
            for (int i = 0; i < elementlist.size(); i++) {
                Element e = elementlist.get(i);
                String value = "";
                
                // 检查aid
                value = e.getAttribute("aid");
                if(value.compareTo("") == 0){
                    msg = errHandle(msg, ErrCodeEnum.PARA_ERROR);
                    return msg;
                }
                // aid is only checked for being empty. A non-numeric value throws
                // NumberFormatException, which the catch at the end reports as DATABASE_ERROR.
                int aid = Integer.parseInt(value);
                
                // 检查persion
                value = e.getAttribute("persion");
                if(value.compareTo("") == 0){
                    
                    // 删除aid下所有记录
                    if(XmlBundle.getUserdataSQLite().getBodyInfrared(aid).size() == 0){
                        msg = errHandle(msg, ErrCodeEnum.RECORD_NOT_EXIST);
                        return msg;
                    }
                    XmlBundle.getUserdataSQLite().deleteBodyInfrared(aid);
                    // The reply element for a bulk delete carries only aid and does not list the
                    // removed records.
                    e = _document.createElement("bodyInfrared");
                    e.setAttribute("aid", "" + aid);
                    
                }else{
                    // A non-numeric persion also throws here and ends as DATABASE_ERROR, while 2
                    // or -1 gives PARA_ERROR.
                    int persion = Integer.parseInt(value);
                    if(persion != 0 && persion != 1){
                        msg = errHandle(msg, ErrCodeEnum.PARA_ERROR);
                        return msg;
                    }
                    
                    // 检查light
                    value = e.getAttribute("light");
                    if(value.compareTo("") == 0) {
                        msg = errHandle(msg, ErrCodeEnum.PARA_ERROR);
                        return msg;
                    }
                    int light = Integer.parseInt(value);
                    if(light < 0 || light > 2){
                        msg = errHandle(msg, ErrCodeEnum.PARA_ERROR);
                        return msg;
                    }
                    
                    // 删除指定
                    BodyInfrared bi = new BodyInfrared(aid, persion, light);
                    // Only aid, persion and light identify the record. get returns the stored
                    // record, so the reply echoes its stored taid and frameBody.
                    bi = XmlBundle.getUserdataSQLite().get(bi);
                    if(bi == null){
                        msg = errHandle(msg, ErrCodeEnum.RECORD_NOT_EXIST);
                        return msg;
                    }
                    XmlBundle.getUserdataSQLite().delete(bi);
                    e = BodyInfraredUtil.createElement(_document, bi);
                }
                aswlist.add(e);
            }
            msg._list = aswlist;
            return msg;
            
        }catch(Exception e){
            DBGMessage.printExcepiton(e);
            msg = errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
            return msg;
        }
    }
}
