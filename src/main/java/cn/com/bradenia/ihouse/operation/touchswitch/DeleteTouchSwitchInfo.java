/*
 * Removes touch-switch bindings named by the touchSwitch children of a request, keyed by source
 * aid and channel only. Each child is checked, looked up and deleted through the user-data SQLite
 * store, and the answers, one per child in order, replace msg._list. No matching children gives
 * FORMAT_ERROR, and a SQLite failure replaces the whole reply with DATABASE_ERROR.
 */
package cn.com.bradenia.ihouse.operation.touchswitch;

import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.SQLite.TouchSwitch;
import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.XmlService.main.XmlBundle;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeleteTouchSwitchInfo extends XmlHandler{

    @Override
    public XmlMessage handle(XmlMessage msg) throws Exception{
        NodeList list = msg._list;
        List<Element> elementlist = new ArrayList<Element>();
        MyNodeList aswlist = new MyNodeList();
        for(int i=0;i<list.getLength();i++){
            Node node = list.item(i);
            if (node.getNodeName().compareTo("touchSwitch") == 0) {
                elementlist.add((Element) node);
            }
        }
        if(elementlist.size()==0){
            msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
            return msg;
        }else{
            for (int i = 0; i < elementlist.size(); i++) {
                try {
                    TouchSwitch ts = new TouchSwitch();
                    Element e = elementlist.get(i);
                    // An absent attribute reads as an empty string; aid is checked before channel,
                    // so a child missing both gets one PARA_ERROR.
                    String tmp = e.getAttribute("aid");
                    if(tmp.compareTo("")==0){
                        e = errElement(ErrCodeEnum.PARA_ERROR, null);
                        aswlist.add(e);
                    }else{
                        // Non-numeric text throws NumberFormatException, which escapes the
                        // SQLiteException catch and leaves handle.
                        ts._aid = Integer.parseInt(tmp);
                        tmp = e.getAttribute("channel");
                        if(tmp.compareTo("")==0){
                            e = errElement(ErrCodeEnum.PARA_ERROR, null);
                            aswlist.add(e);
                        }else{
                            ts._channel = Integer.parseInt(tmp);
                            // Only _aid and _channel are set here; targetAid and targetChannel
                            // stay as a new TouchSwitch leaves them when the store is queried and
                            // asked to delete.
                            boolean ret = XmlBundle.getUserdataSQLite().isExist(ts);
                            if(!ret){
                                // A binding not found is answered with RECORD_NOT_EXIST and
                                // nothing is deleted.
                                Element e1=errElement(ErrCodeEnum.RECORD_NOT_EXIST, null);
                                aswlist.add(e1);
                            }else{
                                XmlBundle.getUserdataSQLite().delete(ts);
                                // The echo carries only aid and channel, not the target fields.
                                Element device = _document.createElement("touchSwitch");
                                device.setAttribute("aid", "" + ts._aid);
                                device.setAttribute("channel", "" + ts._channel);
                                aswlist.add(device);
                            }
                        }
                    }
                } catch (SQLiteException e) {
                    DBGMessage.printExcepiton(e);
                    // Answers already gathered for earlier children are discarded.
                    msg = errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
                    return msg;
                }

            }
            msg._list = aswlist;
            return msg;
        }
    }

}
