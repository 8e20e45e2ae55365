/*
 * Deletes accounts named by the username attribute of each <account> element, only for callers
 * with privilege 0. An account that exists loses its room mappings first and then its record in
 * the parameter database. Empty usernames and unknown names yield per-item errors, and each
 * deleted account is echoed back by username only. A database exception replaces the whole reply
 * with DATABASE_ERROR.
 */
package cn.com.bradenia.ihouse.operation.account;

import cn.com.bradenia.ihouse.SQLite.Account;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.XmlService.main.Handler;
import cn.com.bradenia.ihouse.XmlService.main.XmlBundle;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeleteAccountInfo extends XmlHandler {

	@Override
	public XmlMessage handle(XmlMessage msg) throws Exception {
		NodeList list = msg._list;
		List<Element> elementlist = new ArrayList<Element>();
		XmlHandler.MyNodeList aswlist = new XmlHandler.MyNodeList();
		Element e;
		String tmp;
		Account a;
		// 权限检查
		if( Handler.getAccount()._granted_privilege != 0 ){			
			return errHandle(msg,ErrCodeEnum.PRIVILEGE_LOW);
		}else
		// <account> xxxxxxxxxxxxx </account>
		{
			// 提取 <account> xxxxxxxxxxxxx </account>
			for(int i=0;i<list.getLength();i++){
				Node node = list.item(i);
				if(node.getNodeName().compareTo("account") == 0)
				{
					elementlist.add((Element)node);
				}
			}
			if(elementlist.size() == 0){
				return errHandle(msg,ErrCodeEnum.FORMAT_ERROR);
			}			
			// 对每一个 <account> xxxxxxxxxxxxx </account>做处理
			// <account>xxxxxxxxxxxx</account>
			for(int i=0;i<elementlist.size();i++){
				try {
					Account account = new Account();
					// getAttribute gives an empty string when the attribute is missing, hence the
					// comparison with "".
					tmp = elementlist.get(i).getAttribute("username");
					if(tmp.compareTo("") == 0){	
						e = errElement(ErrCodeEnum.PARA_ERROR,null);
						aswlist.add(e);
					}else{
						account._username = tmp;	
						a = XmlBundle.getParaSQLite().searchAccount(account._username);
						if(a == null){
							e = errElement(ErrCodeEnum.RECORD_NOT_EXIST,null);
							aswlist.add(e);
						}else{	
							// Room mappings go before the account itself, so a failure between the
							// two steps leaves an account without mappings rather than mappings
							// for a missing account.
							XmlBundle.getRoomSQLite().deleteAccountRoomMap(account._username);
							XmlBundle.getParaSQLite().deleteAccount(account._username);
							aswlist.add(createElement(account));							
						}
					}

				} catch (SQLiteException e1) {
					DBGMessage.printExcepiton(e1);
					return errHandle(msg,ErrCodeEnum.DATABASE_ERROR);
				}			
			}
			msg._list = aswlist;
		}
		return msg;
	}

	private Element createElement(Account account){
		Element e=null;
		if(account == null){
		}else{
			e = _document.createElement("account");
			e.setAttribute("username", account._username);
		}
		return e;
	}

}
