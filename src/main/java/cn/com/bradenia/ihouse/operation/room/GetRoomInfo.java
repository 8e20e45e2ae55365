/*
 * Reads room records. Each roomInfo entry with a non-empty rid is looked up and echoed with its
 * stored rInfo, or answered with RECORD_NOT_EXIST. A rid of "all" instead ends the loop and makes
 * the reply the full listing. There is no up-front privilege gate; only the "all" listing depends
 * on the caller, giving every room for privilege 0 and otherwise the rooms returned for the
 * caller's account. Exceptions end the request with DATABASE_ERROR.
 */
package cn.com.bradenia.ihouse.operation.room;

import cn.com.bradenia.ihouse.SQLite.RoomInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.XmlService.main.Handler;
import cn.com.bradenia.ihouse.XmlService.main.XmlBundle;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetRoomInfo extends XmlHandler {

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
		    boolean isGetAll = false;
		    RoomInfo roomInfo;
		    for (i = 0; i < roomlist.size(); i++) {
	
				try {
				    Element e = roomlist.get(i);
				    String rid = e.getAttribute("rid");
				    // Empty rids are skipped and add nothing to the reply.
				    if (rid == null || rid.compareTo("") == 0) {
				    	continue;
				    }
				    if (rid.compareTo("all") == 0) {
						isGetAll = true;
						// break leaves later entries unread, and the listing assigned after the
						// loop replaces elements already built for earlier entries.
						break;
				    }
	
				    // The lookup uses a RoomInfo built from the rid alone; the returned record
				    // supplies the rInfo for the reply.
				    roomInfo = XmlBundle.getRoomSQLite().getRoomInfo(new RoomInfo(rid));
	
				    if (roomInfo == null) {
						e = errElement(ErrCodeEnum.RECORD_NOT_EXIST, null);
						aswlist.add(e);
						continue;
				    }
	
				    Element roomElement = createRoomInfoElement(roomInfo);
				    aswlist.add(roomElement);
	
				} catch (Exception e) {
				    DBGMessage.printExcepiton(e);
				    msg = errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
				    return msg;
				}
		    }
		    if (isGetAll) {
		    	// The cast holds because getAllRoomInfo builds a MyNodeList.
		    	aswlist = (MyNodeList) getAllRoomInfo();
		    }
	
		    msg._list = aswlist;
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

    private NodeList getAllRoomInfo() throws SQLiteException, DOMException, UnsupportedEncodingException {
        MyNodeList list = new MyNodeList();
        List<RoomInfo> roomlist;
        // Privilege 0 lists every room; any other value lists only the rooms the store returns for
        // the current account.
        if (Handler.getAccount()._granted_privilege == 0) {
            roomlist = XmlBundle.getRoomSQLite().getAllRoomInfo();
        } else {
            roomlist = XmlBundle.getRoomSQLite().getRoomInfo(Handler.getAccount());
        }
        int i;
        for (i = 0; i < roomlist.size(); i++) {
            RoomInfo node = roomlist.get(i);
            Element e = createRoomInfoElement(node);
            // A null element comes only from a null list entry and is left out of the reply.
            if (e != null) {
                list.add(e);
            }
        }
        return list;
    }
}
