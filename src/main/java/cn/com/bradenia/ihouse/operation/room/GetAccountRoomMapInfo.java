/*
 * Reads account-to-room links. Each accountRoomMap entry names a username whose rooms are looked
 * up and returned as username/rid pairs. A username of "all" stops the loop and replaces the whole
 * reply with every stored link the caller may see. No privilege gate rejects the request up front;
 * instead, a caller whose granted privilege is not 0 is limited to its own username, both per
 * entry and in the "all" listing. Exceptions end the request with DATABASE_ERROR.
 */
package cn.com.bradenia.ihouse.operation.room;

import cn.com.bradenia.ihouse.SQLite.Account;
import cn.com.bradenia.ihouse.SQLite.AccountRoomMap;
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

public class GetAccountRoomMapInfo extends XmlHandler {

    @Override
    public XmlMessage handle(XmlMessage msg) throws Exception {

		NodeList list = msg._list;
		List<Element> maps = new ArrayList<Element>();
		MyNodeList aswlist = new MyNodeList();
		int i;
		for (i = 0; i < list.getLength(); i++) {
		    Node node = list.item(i);
		    if (node.getNodeName().compareTo("accountRoomMap") == 0) {
		    	maps.add((Element) node);
		    }
		}
	
		if (maps.size() == 0) {
		    msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
		} else {
		    // Set when an entry asks for all links, and checked after the loop.
		    boolean isGetAll = false;
		    List<RoomInfo> rooms;
		    for (i = 0; i < maps.size(); i++) {
	
				try {
				    Element e = maps.get(i);
				    String username = e.getAttribute("username");
		             
                    if (username == null)
		            {
                        continue;
		            }
		            // 表现出请求所有映射信息，否则只请求某一用户信息
		            if (username.compareTo("all") ==0)
		            {
		                isGetAll = true;
		                // break leaves later entries unread. Because the reply is replaced after
		                // the loop, elements already built for earlier entries are dropped too;
		                // for example, entries bob then all yield only the full listing.
		                break;
		            }
		            // A restricted account may read only its own maps; other names get PRIVILEGE_LOW.
		            if (Handler.getAccount()._granted_privilege != 0
		            		&& Handler.getAccount()._username.compareTo(username) != 0)
		            {
		            	e = errElement(ErrCodeEnum.PRIVILEGE_LOW, null);
		            	aswlist.add(e);
		            	continue;
		            }
                            
		            // An Account with only the username set is passed to the room lookup by
		            // account.
		            Account account = new Account();
			        account._username = username;
			        rooms = XmlBundle.getRoomSQLite().getRoomInfo(account);
			        // A null list from the store is reported as RECORD_NOT_EXIST, while an empty
			        // list simply adds nothing for this user.
			        if (rooms == null)
	                {
			        	e = errElement(ErrCodeEnum.RECORD_NOT_EXIST, null);
	                    aswlist.add(e);
	                    continue;
	                }
		            for (RoomInfo roomInfo : rooms)
                    {
		                // One element per room, pairing the requested username with that room's
		                // rid.
		                Element roomElement = createAccountRoomMapElement(new AccountRoomMap(username,roomInfo.getRid()));
	                    aswlist.add(roomElement);
                    }
	
				} catch (Exception e) {
				    DBGMessage.printExcepiton(e);
				    msg = errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
				    return msg;
				}
		    }
		    // 获取全部关系映射
		    if (isGetAll)	
		    {
		        // The cast holds because getAllAccountRoomMapInfo builds a MyNodeList.
		        aswlist = (MyNodeList) getAllAccountRoomMapInfo();
		    }
		    msg._list = aswlist;
		}
	
		return msg;
    }

    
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
  
    /**
     * Fetches every stored link and keeps only those the caller may see: all of them for privilege
     * 0, otherwise only links whose username equals the caller's. Null elements are left out.
     */
    private NodeList getAllAccountRoomMapInfo() throws SQLiteException, DOMException, UnsupportedEncodingException
    {
        MyNodeList list = new MyNodeList();
        List<AccountRoomMap> maps = XmlBundle.getRoomSQLite().getAllAccountroomMap();
        int i;
        
        for (i = 0; i < maps.size(); i++) {
        	AccountRoomMap node = maps.get(i);
        	// A restricted account gets only its own maps, as GetRoomInfo gives only its own rooms.
        	if (Handler.getAccount()._granted_privilege != 0
        			&& Handler.getAccount()._username.compareTo(node.getUsername()) != 0) {
        		continue;
        	}
        	Element e = createAccountRoomMapElement(node);
            if (e != null) {
                list.add(e);
            }
        }
        return list;
    }
}
