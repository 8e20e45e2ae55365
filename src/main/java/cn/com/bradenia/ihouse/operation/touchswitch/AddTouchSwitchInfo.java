/*
 * Registers touch-switch bindings from a request: each touchSwitch child gives a source aid and
 * channel plus a target aid and channel, and each one is checked, stored through the user-data
 * SQLite store and answered. The answers go into a fresh MyNodeList that replaces msg._list, one
 * entry per child in request order. Each entry is either an echo of the stored binding or an error
 * element. A request with no touchSwitch children, or any SQLite failure, turns the whole reply
 * into an error instead.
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

public class AddTouchSwitchInfo extends XmlHandler{

    @Override
    public XmlMessage handle(XmlMessage msg) throws Exception{
        NodeList list = msg._list;
        List<Element> elementlist = new ArrayList<Element>();
        MyNodeList aswlist = new MyNodeList();
        // Children with other names are skipped, so a request holding only other nodes ends up as
        // FORMAT_ERROR below.
        for(int i=0;i<list.getLength();i++){
            Node node = list.item(i);
            if(node.getNodeName().compareTo("touchSwitch")==0){
                elementlist.add((Element) node);
            }
        }
        if(elementlist.size()==0){
            msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
            return msg;
        }else{
            for(int i=0;i<elementlist.size();i++){
                try{
                    TouchSwitch ts = new TouchSwitch();
                    Element e = elementlist.get(i);
                    // getAttribute returns an empty string for an absent attribute, so these empty
                    // checks catch missing fields; the four are read in order and the first
                    // missing one gives this child a single PARA_ERROR.
                    String tmp = e.getAttribute("aid");
                    if(tmp.compareTo("")==0){
                        e = errElement(ErrCodeEnum.PARA_ERROR, null);
                        aswlist.add(e);
                    }else{
                        // A non-numeric value throws NumberFormatException, which the
                        // SQLiteException catch below does not take, so it leaves handle.
                        ts._aid = Integer.parseInt(tmp);
                        tmp = e.getAttribute("channel");
                        if(tmp.compareTo("")==0){
                            e = errElement(ErrCodeEnum.PARA_ERROR, null);
                            aswlist.add(e);
                        }else{
                            ts._channel = Integer.parseInt(tmp);
                            tmp = e.getAttribute("targetAid");
                            if(tmp.compareTo("")==0){
                                e = errElement(ErrCodeEnum.PARA_ERROR, null);
                                aswlist.add(e);
                            }else{
                                ts._targetAid = Integer.parseInt(tmp);
                                tmp = e.getAttribute("targetChannel");
                                if(tmp.compareTo("")==0){
                                    e = errElement(ErrCodeEnum.PARA_ERROR, null);
                                    aswlist.add(e);
                                }else{
                                    ts._targetChannel = Integer.parseInt(tmp);
                                    // A binding the store already reports is answered with
                                    // RECORD_REPEAT and is not written again.
                                    boolean ret = XmlBundle.getUserdataSQLite().isExist(ts);
                                    if(ret){
                                        e = errElement(ErrCodeEnum.RECORD_REPEAT, null);
                                        aswlist.add(e);
                                    }else{
                                        XmlBundle.getUserdataSQLite().add(ts);
                                        // The echo is built from the parsed ints, so a value sent
                                        // as "07" comes back as "7".
                                        Element device = _document.createElement("touchSwitch");
                                        device.setAttribute("aid", "" + ts._aid);
                                        device.setAttribute("channel", "" + ts._channel);
                                        device.setAttribute("targetAid", "" + ts._targetAid);
                                        device.setAttribute("targetChannel", "" + ts._targetChannel);
                                        aswlist.add(device);
                                    }
                                }
                            }
                        }
                    }
                }catch(SQLiteException e){
                    DBGMessage.printExcepiton(e);
                    // Answers gathered for earlier children are dropped; the reply carries only
                    // DATABASE_ERROR.
                    msg = errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
                    return msg;
                }
            }
            // Example: a child with aid 3, channel 1, targetAid 5 and targetChannel 2, followed by
            // one without channel, gives the stored echo and then a PARA_ERROR element.
            msg._list = aswlist;
            return msg;
        }
    }

}
