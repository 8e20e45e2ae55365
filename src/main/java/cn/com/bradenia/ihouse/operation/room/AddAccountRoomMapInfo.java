/*
 * Adds links between account names and room ids. It collects every accountRoomMap child of the
 * request and rejects the whole request when there are none or when the caller's granted privilege
 * is not 0. Otherwise it checks each entry in turn against the account store, the room store and
 * the existing links before saving it. Each entry yields one reply element, either the saved link
 * or an error element, so the reply keeps the request order. Any exception stops the loop and
 * replaces the whole reply with DATABASE_ERROR.
 */
package cn.com.bradenia.ihouse.operation.room;

import cn.com.bradenia.ihouse.SQLite.AccountRoomMap;
import cn.com.bradenia.ihouse.SQLite.RoomInfo;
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

public class AddAccountRoomMapInfo extends XmlHandler {
    @Override
    public XmlMessage handle(XmlMessage msg) throws Exception {
		NodeList list = msg._list;
		List<Element> maps = new ArrayList<Element>();
		MyNodeList aswlist = new MyNodeList();
		int i;
		// Only children named exactly accountRoomMap are kept; other names are ignored rather than
		// reported.
		for (i = 0; i < list.getLength(); i++) {
		    Node node = list.item(i);
		    if (node.getNodeName().compareTo("accountRoomMap") == 0) {
		    	maps.add((Element) node);
		    }
		}

		if (maps.size() == 0) {
		    msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
		} else {
		    // The privilege check runs once, before any entry is touched, so a restricted caller
		    // changes nothing.
		    if (Handler.getAccount()._granted_privilege != 0)
		    {
		    	msg = errHandle(msg, ErrCodeEnum.PRIVILEGE_LOW);
		    }
			else {
				for (i = 0; i < maps.size(); i++) {
	 
				    try {
				    	Element e = maps.get(i);
				    	String username = e.getAttribute("username");
				    	String rid = e.getAttribute("rid");
				    	// An empty rid is a parameter error, but the username gets only a null
				    	// check, so an empty username passes on to the account lookup.
				    	if (username == null || rid == null || rid.compareTo("") == 0) {
				    		e = errElement(ErrCodeEnum.PARA_ERROR, null);
				    		aswlist.add(e);
				    		continue;
		 		    	}
				    	
				        // 如果给定username不存在
				    	if (XmlBundle.getParaSQLite().searchAccount(username) == null) {
				    		e = errElement(ErrCodeEnum.ACCOUNT_NOT_EXIST, null);
				    		aswlist.add(e);
				    		continue;
				    	}
				    	// 如果给定rid不存在
				    	if (!XmlBundle.getRoomSQLite().isExist(new RoomInfo(rid))) {
				    		e = errElement(ErrCodeEnum.ROOM_NOT_EXIST, null);
				    		aswlist.add(e);
				    		continue;
				    	}
				        
				        // Both ends exist at this point. The duplicate check below stops a pair
				        // from being stored twice and reports RECORD_REPEAT instead; checks run
				        // account, room, then link, so an unknown account with an unknown room
				        // gives ACCOUNT_NOT_EXIST.
				        AccountRoomMap map = new AccountRoomMap(username, rid);
				        
				        // 如果映射关系已经存在
	                    if (XmlBundle.getRoomSQLite().isExist(map)) {
	                    	e = errElement(ErrCodeEnum.RECORD_REPEAT, null);
	                        aswlist.add(e);
	                        continue;
	                    }
	                    
	                    // The echoed element is built from the same map object that was stored, so
	                    // it carries exactly the username and rid saved.
	                    XmlBundle.getRoomSQLite().addAccountRoomMap(map);
	                    Element mapElement = createAccountRoomMapElement(map);
	                    aswlist.add(mapElement);

				    } catch (Exception e) {
				        // Returning here drops the reply elements built so far; store calls
				        // already made for earlier entries are not undone in this method.
				        DBGMessage.printExcepiton(e);
				        msg = errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
				        return msg;
				    }
				}
				// The reply list replaces the request list only on the success path; the error
				// paths return whatever errHandle builds.
				msg._list = aswlist;
		    }
		}

		return msg;
    }

    /**
     * Builds an accountRoomMap element with username and rid attributes on the handler's shared
     * _document; a null map gives null.
     */
    private Element createAccountRoomMapElement(AccountRoomMap map) throws DOMException, UnsupportedEncodingException {
        Element e;
        if (map == null) {
            e = null;
        } else {
            e = _document.createElement("accountRoomMap");
            e.setAttribute("username", map.getUsername());
            e.setAttribute("rid", map.getRid());
        }
        return e;
    }
}
