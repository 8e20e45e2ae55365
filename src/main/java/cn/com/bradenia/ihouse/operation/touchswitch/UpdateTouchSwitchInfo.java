/*
 * Rewrites touch-switch bindings described by the touchSwitch children of a request, each giving
 * source aid and channel and target aid and channel. Every child is validated, checked against the
 * store with all four values, updated through the user-data SQLite store and answered. The
 * answers, one per child in request order, replace msg._list. No matching children gives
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

public class UpdateTouchSwitchInfo extends XmlHandler{

    @Override
    public XmlMessage handle(XmlMessage msg) throws Exception{
        NodeList list = msg._list;
        List<Element> elementlist = new ArrayList<Element>();
        MyNodeList aswlist = new MyNodeList();
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            // Only children named touchSwitch are processed; others are ignored without an answer.
            if (node.getNodeName().compareTo("touchSwitch") == 0) {
                elementlist.add((Element) node);
            }
        }
        if (elementlist.size() == 0) {
            msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
            return msg;
        } else {
            for (int i = 0; i < elementlist.size(); i++) {
                try{
                    TouchSwitch ts = new TouchSwitch();
                    Element e = elementlist.get(i);
                    // Missing attributes come back from getAttribute as empty strings; the fields
                    // are checked in the order aid, channel, targetAid, targetChannel, and the
                    // first missing one gives this child a single PARA_ERROR.
                    String tmp = e.getAttribute("aid");
                    if(tmp.compareTo("")==0){
                        e = errElement(ErrCodeEnum.PARA_ERROR, null);
                        aswlist.add(e);
                    }else{
                        // Non-numeric text throws NumberFormatException, which the catch below
                        // does not take, so it propagates out of handle.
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
                                    // isExist receives all four parsed values; when it reports
                                    // false, the answer is RECORD_NOT_EXIST and update is not
                                    // called.
                                    boolean ret = XmlBundle.getUserdataSQLite().isExist(ts);
                                    if(!ret){
                                        e = errElement(ErrCodeEnum.RECORD_NOT_EXIST, null);
                                        aswlist.add(e);
                                    }else{
                                        XmlBundle.getUserdataSQLite().update(ts);
                                        // The echo is rebuilt from the parsed ints, so aid "07" is
                                        // answered as "7".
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
                    // Answers already gathered for earlier children are discarded.
                    msg = errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
                    return msg;
                }
            }
            // Example: a child with aid 2, channel 1, targetAid 4 and targetChannel 3 that the
            // store reports, followed by one lacking targetAid, yields the echo and then a
            // PARA_ERROR element.
            msg._list = aswlist;
            return msg;
        }
    }

}
