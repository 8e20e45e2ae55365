/*
 * Adds body infrared records from a request. Each bodyInfrared child is validated, checked against
 * the device table and the user data store, and then inserted. A failure on one element adds an
 * error element to the reply and moves on to the next element, so the reply holds one entry per
 * bodyInfrared element, in request order. The entry for a stored record is built by
 * BodyInfraredUtil.createElement from the same values that were inserted. Only an SQLiteException
 * replaces the whole reply, and it does so with DATABASE_ERROR.
 */
package cn.com.bradenia.ihouse.operation.bodyInfrared;

import cn.com.bradenia.ihouse.SQLite.BodyInfrared;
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

public class AddBodyInfraredInfo extends XmlHandler {

    @Override
    public XmlMessage handle(XmlMessage msg) throws Exception {
        
        NodeList list = msg._list;
        // Child nodes that are not named bodyInfrared, such as text nodes, are dropped here and
        // never reach the loop.
        List<Element> elementlist = new ArrayList<Element>();
        MyNodeList aswlist = new MyNodeList();
        for(int i = 0; i < list.getLength(); i++) {
        	Node node = list.item(i);
        	if(node.getNodeName().compareTo("bodyInfrared") == 0) {
        		elementlist.add((Element)node);
        	}
        }
        
        
        // A request without any bodyInfrared element gets a single FORMAT_ERROR reply instead of a
        // per-element list.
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
                // getAttribute returns an empty string for an absent attribute, so this check
                // covers missing, empty and non-numeric values.
                if(!value.matches("-?\\d+")){
                    e = errElement(ErrCodeEnum.PARA_ERROR, null);
                    aswlist.add(e);
                    continue;
                }
                // The pattern also admits digit strings beyond int range, such as 3000000000.
                // parseInt then throws NumberFormatException, which the SQLiteException handler
                // does not catch, so it leaves handle.
                int aid = Integer.parseInt(value);
                if(XmlBundle.getDevSQLite().searchPlcNode("aid", aid) == null){
                    e = errElement(ErrCodeEnum.DEVICE_NOT_EXIST, null);
                    aswlist.add(e);
                    continue;
                }
                
                // 检查persion
                value = e.getAttribute("persion");
                if(!value.matches("-?\\d+")){
                    e = errElement(ErrCodeEnum.PARA_ERROR, null);
                    aswlist.add(e);
                    continue;
                }
                int persion = Integer.parseInt(value);
                // A value such as 2 passes the digit pattern but is refused here, because only 0
                // and 1 are accepted.
                if(persion != 0 && persion != 1){
                    e = errElement(ErrCodeEnum.PARA_ERROR, null);
                    aswlist.add(e);
                    continue;
                }
                
                // 检查light
                value = e.getAttribute("light");
                if(!value.matches("-?\\d+")) {
                    e = errElement(ErrCodeEnum.PARA_ERROR, null);
                    aswlist.add(e);
                    continue;
                }
                int light = Integer.parseInt(value);
                // light must lie in 0 to 2 inclusive, so -1 or 3 gives PARA_ERROR.
                if(light < 0 || light > 2){
                    e = errElement(ErrCodeEnum.PARA_ERROR, null);
                    aswlist.add(e);
                    continue;
                }
                
                // 检查taid
                value = e.getAttribute("taid");
                if(!value.matches("-?\\d+")) {
                    e = errElement(ErrCodeEnum.PARA_ERROR, null);
                    aswlist.add(e);
                    continue;
                }
                int taid = Integer.parseInt(value);
                // A taid of -1 skips the device lookup and is accepted. Any other value, for
                // example 7, must match an aid in the device table.
                if(taid != -1 && XmlBundle.getDevSQLite().searchPlcNode("aid", taid) == null){
                    e = errElement(ErrCodeEnum.DEVICE_NOT_EXIST, null);
                    aswlist.add(e);
                    continue;
                }
                
                // 检查frameBody
                value = e.getAttribute("frameBody");
                if(value.compareTo("") == 0) {
                    e = errElement(ErrCodeEnum.PARA_ERROR, null);
                    aswlist.add(e);
                    continue;
                }
                // The attribute text is converted through ToolFunc.string2hex. A null result, or
                // more than 80*2 = 160 bytes, is refused with PARA_ERROR.
                byte[] frameBody = ToolFunc.string2hex(value.getBytes());
                if(frameBody == null || frameBody.length > 80*2){
                    e = errElement(ErrCodeEnum.PARA_ERROR, null);
                    aswlist.add(e);
                    continue;
                }
                
                // 数据库入库
                BodyInfrared bi = new BodyInfrared(aid, persion, light, taid, frameBody);
                // A record that already exists is reported as RECORD_REPEAT and is not
                // overwritten. Changing such a record goes through the update handler.
                if(XmlBundle.getUserdataSQLite().isExist(bi)){
                    e = errElement(ErrCodeEnum.RECORD_REPEAT, null);
                    aswlist.add(e);
                    continue;
                }
                XmlBundle.getUserdataSQLite().add(bi);
                e = BodyInfraredUtil.createElement(_document, bi);
                aswlist.add(e);
            }
            // The reply list replaces the request's nodes in the same message object that is
            // returned.
            msg._list = aswlist;
            return msg;
            
        }catch(SQLiteException sqlEx){
            DBGMessage.printExcepiton(sqlEx);
            msg = errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
            return msg;
        }
    }
}
