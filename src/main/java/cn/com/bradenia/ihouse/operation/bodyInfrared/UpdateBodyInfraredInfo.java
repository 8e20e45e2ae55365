/*
 * Updates existing body infrared records using the same checks as the add handler. aid must be a
 * known device, persion 0 or 1, light 0 to 2, taid -1 or a known device, and frameBody a
 * convertible value of at most 160 bytes. Each bodyInfrared element gives one reply entry in
 * request order, either the updated record or an error element, and a bad element does not stop
 * the others. An unknown aid or taid is reported as PARA_ERROR, and the record must already exist.
 * Only an SQLiteException replaces the whole reply with DATABASE_ERROR.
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

/**
 * 人体感应器信息更新
 */
public class UpdateBodyInfraredInfo extends XmlHandler {
    
    @Override
    public XmlMessage handle(XmlMessage msg) throws Exception {

        NodeList list = msg._list;
        List<Element> elementlist = new ArrayList<Element>();
        // Collects one reply entry per element and becomes the message's node list only after the
        // loop finishes.
        MyNodeList aswlist = new MyNodeList();
        for(int i = 0; i < list.getLength(); i++) {
        	Node node = list.item(i);
        	if(node.getNodeName().compareTo("bodyInfrared") == 0) {
        		elementlist.add((Element)node);
        	}
        }

        // A request without any bodyInfrared element gets a single FORMAT_ERROR reply.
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
                // getAttribute reads both absent and empty attributes as ""; neither is numeric.
                if(!value.matches("-?\\d+")){
                    e = errElement(ErrCodeEnum.PARA_ERROR, null);
                    aswlist.add(e);
                    continue;
                }
                // A digit string beyond int range passes the pattern, but parseInt then throws
                // NumberFormatException, which the SQLiteException handler does not catch.
                int aid = Integer.parseInt(value);
                // An aid absent from the device table is reported here as PARA_ERROR, not as
                // DEVICE_NOT_EXIST like in the add handler.
                if(XmlBundle.getDevSQLite().searchPlcNode("aid", aid) == null){
                    e = errElement(ErrCodeEnum.PARA_ERROR, null);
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
                // A taid of -1 skips the lookup. Any other value, for example 7, must be an aid in
                // the device table, otherwise the result is PARA_ERROR.
                if(taid != -1 && XmlBundle.getDevSQLite().searchPlcNode("aid", taid) == null){
                    e = errElement(ErrCodeEnum.PARA_ERROR, null);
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
                // A null result from string2hex, or more than 80*2 = 160 bytes, gives PARA_ERROR.
                byte[] frameBody = ToolFunc.string2hex(value.getBytes());
                if(frameBody == null || frameBody.length > 80*2){
                    e = errElement(ErrCodeEnum.PARA_ERROR, null);
                    aswlist.add(e);
                    continue;
                }
                
                // 数据库更新
                BodyInfrared bi = new BodyInfrared(aid, persion, light, taid, frameBody);
                // A missing record gives RECORD_NOT_EXIST and nothing is written, so this handler
                // never creates records.
                if(!XmlBundle.getUserdataSQLite().isExist(bi)){
                    e = errElement(ErrCodeEnum.RECORD_NOT_EXIST, null);
                    aswlist.add(e);
                    continue;
                }
                XmlBundle.getUserdataSQLite().update(bi);
                // The reply echoes the values sent in the request rather than rereading the store.
                e = BodyInfraredUtil.createElement(_document, bi);
                aswlist.add(e);
            }
            msg._list = aswlist;
            return msg;
            
        }catch(SQLiteException sqlEx){
            DBGMessage.printExcepiton(sqlEx);
            msg = errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
            return msg;
        }
    }
}
