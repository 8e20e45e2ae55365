/*
 * Looks up touch-switch bindings for the touchSwitch children of a request and returns them as
 * touchSwitch elements in msg._list. A numeric aid lists every binding stored for that source aid.
 * An aid of "all" on any child switches to listing every binding in the store. createDeviceElement
 * turns each stored TouchSwitch into an element carrying all four fields, on both paths.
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

public class GetTouchSwitchInfo extends XmlHandler{

    @Override
    public XmlMessage handle(XmlMessage msg) throws Exception{
        NodeList list = msg._list;
        List<Element> devlist = new ArrayList<Element>();
        MyNodeList aswlist = new MyNodeList();
        for(int i=0;i<list.getLength();i++){
            Node node = list.item(i);
            if(node.getNodeName().compareTo("touchSwitch")==0){
                devlist.add((Element) node);
            }
        }
        if(devlist.size()==0){
            msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
            return msg;
        }else{
            boolean flag=false;
            for(int i=0;i<devlist.size();i++){
                try {
                    
                    Element e = devlist.get(i);
                    String aid = e.getAttribute("aid");
                    // An absent aid reads as an empty string, which is not "all" and makes
                    // parseInt throw; the catch below then reports it as DATABASE_ERROR.
                    if(aid.compareTo("all")!=0){
                        int tmp = Integer.parseInt(aid);
                        List<TouchSwitch> devList = XmlBundle.getUserdataSQLite().getTouchSwitchInfo(tmp);
                        // An aid with no stored bindings adds nothing, so the reply can be an
                        // empty list.
                        for (int j = 0; j < devList.size(); j++) {
                            TouchSwitch node = devList.get(j);
                            e=createDeviceElement(node);
                            if(e!=null){
                                aswlist.add(e);
                            }
                        }
                    }else{
                        // Children after the first "all" are not read.
                        flag = true;
                        break;
                    }
                } catch (Exception e) {
                    DBGMessage.printExcepiton(e);
                    msg = errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
                    return msg;
                }
            }
            if(flag){
                // The full listing replaces the list, so results from children read before "all"
                // are dropped. The cast holds because getAllTouchSwitchInfo builds a MyNodeList.
                // This call sits outside the try, so a SQLiteException here leaves handle.
                aswlist = (MyNodeList)getAllTouchSwitchInfo();
            }
            msg._list=aswlist;
            return msg;
        }
    }
    private NodeList getAllTouchSwitchInfo() throws SQLiteException{
        MyNodeList list = new MyNodeList();
        List<TouchSwitch> devList = XmlBundle.getUserdataSQLite().getAllTouchSwitchInfo();
        for (int i = 0; i < devList.size(); i++) {
            Element e;
            TouchSwitch dev = devList.get(i);
            e = createDeviceElement(dev);
            if (e != null) {
                list.add(e);
            }
        }
        return list;
    }
    
    private Element createDeviceElement(TouchSwitch dev) {
        Element e;
        // Both callers test for null and skip it, so a null entry from the store adds nothing to
        // the reply.
        if (dev == null) {
            e = null;
            return e;
        }
        e = _document.createElement("touchSwitch");
        e.setAttribute("aid", "" + dev._aid);
        e.setAttribute("channel", "" + dev._channel);
        e.setAttribute("targetAid", "" + dev._targetAid);
        e.setAttribute("targetChannel", "" + dev._targetChannel);

        return e;
    }

}
