/*
 * Deletes rooms together with the data tied to them. For each roomInfo entry with a non-empty rid
 * that the store reports as existing, it first unlinks and deletes every device whose aid is
 * mapped to the room. It then reloads and deletes the room record, removes the account links to
 * that room, and echoes the reloaded room. The request is refused as a whole when it has no
 * roomInfo children or the caller's granted privilege is not 0. Missing rooms give
 * RECORD_NOT_EXIST and exceptions give DATABASE_ERROR.
 */
package cn.com.bradenia.ihouse.operation.room;

import cn.com.bradenia.ihouse.SQLite.RoomInfo;
import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.XmlService.main.Handler;
import cn.com.bradenia.ihouse.XmlService.main.XmlBundle;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeleteRoomInfo extends XmlHandler {

    @Override
    public XmlMessage handle(XmlMessage msg) throws Exception {
        NodeList list = msg._list;
        List<Element> roomlist = new ArrayList<Element>();
        MyNodeList aswlist = new MyNodeList();
        int i;
        for (i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node.getNodeName().compareTo("roomInfo") == 0) {
                roomlist.add((Element) node);
            }
        }

        if (roomlist.size() == 0) {
            msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
        } else {
        	if (Handler.getAccount()._granted_privilege != 0)
		    {
		    	msg = errHandle(msg, ErrCodeEnum.PRIVILEGE_LOW);
		    }
				else {
				for (i = 0; i < roomlist.size(); i++) {
	
				    try {
				    	Element e = roomlist.get(i);
				    	String rid = e.getAttribute("rid");
				        // An empty rid is skipped without a reply element.
				        if (rid == null || rid.compareTo("") == 0)
				        {
				        	continue;
				        }
				        
				        // 判断给定记录是否存在，不存在回复失败
	                    String rInfo = e.getAttribute("rInfo");
	                    RoomInfo room = new RoomInfo(rid,rInfo);
				        if (!XmlBundle.getRoomSQLite().isExist(room))
	                    {
				        	e = errElement(ErrCodeEnum.RECORD_NOT_EXIST, null);
	                        aswlist.add(e);
	                        continue;
	                    }
	                        
	                    // 删除某个房间信息，将该房间下的所有设备都删除
                        List<Integer> aidList = XmlBundle.getRoomSQLite().getDeviceAid(room);
                        // Each aid is removed from the device-room map before deletePlcNode is
                        // called for it. For example, a room with aids 3 and 7 gets
                        // deleteDevRoomMap(3), deletePlcNode(3), then the same two calls for 7.
                        Iterator<Integer> it = aidList.iterator();
                        while(it.hasNext())
                        {
                            int aid = it.next();
                            XmlBundle.getRoomSQLite().deleteDevRoomMap(aid);
                            XmlBundle.getDevSQLite().deletePlcNode(aid);
                        }
                     // 检查room_info的对应信息
                        room = XmlBundle.getRoomSQLite().getRoomInfo(room);
                        // room now holds the record reloaded just above, so the delete, the
                        // account-link removal and the echo all use the stored rInfo rather than
                        // the rInfo sent in the request.
                        XmlBundle.getRoomSQLite().deleteRoomInfo(room);
                     // 删除account_room_map对应的数据
					    XmlBundle.getRoomSQLite().deleteAccountRoomMap(room);
					    
					    // The echo is built only after the device, room and account-link deletions
					    // have all been issued.
					    Element roomElement = createRoomInfoElement(room);
	                    aswlist.add(roomElement);
				    } catch (Exception e) {
				        // An exception part-way through leaves earlier deletions in place, since
				        // this method performs no rollback.
				        DBGMessage.printExcepiton(e);
				        msg = errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
				        return msg;
				    }
				}
	        msg._list = aswlist;
			}
        }

        return msg;
    
    }
    
    
    private Element createRoomInfoElement(RoomInfo roomInfo) throws DOMException, UnsupportedEncodingException {
        Element e;
        if (roomInfo == null) {
            e = null;
        } else {
            e = _document.createElement("roomInfo");
            e.setAttribute("rid", roomInfo.getRid());
            e.setAttribute("rInfo", roomInfo.getRinfo());
        }
        return e;
    }
}
