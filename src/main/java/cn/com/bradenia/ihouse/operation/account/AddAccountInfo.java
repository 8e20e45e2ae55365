/*
 * Creates accounts from each <account> element of an operation, only when Handler.getAccount() has
 * granted_privilege 0. Each element needs a non-empty username and passwd, and may carry
 * granted_privilege, alias and icon. A username already in the parameter database is rejected;
 * otherwise the account is inserted. Each element yields either an error or an echo of the new
 * account, in request order. A database exception instead replaces the whole reply with one
 * DATABASE_ERROR, dropping results already gathered.
 */
package cn.com.bradenia.ihouse.operation.account;

import cn.com.bradenia.ihouse.SQLite.Account;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.XmlService.main.Handler;
import cn.com.bradenia.ihouse.XmlService.main.XmlBundle;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AddAccountInfo extends XmlHandler {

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
			// An empty body or one without <account> tags is a format error for the whole message,
			// not per item.
			if(elementlist.size() == 0){
				return errHandle(msg,ErrCodeEnum.FORMAT_ERROR);
			}
			// 对每一个 <account> xxxxxxxxxxxxx </account>做处理
			// <account>xxxxxxxxxxxx</account>
			for(int i=0;i<elementlist.size();i++){
				try {
					Account account = new Account();
					e  = elementlist.get(i);
					tmp = e.getAttribute("username");
					if(tmp.compareTo("") == 0){						
				        aswlist.add(errElement(ErrCodeEnum.PARA_ERROR,null));						
					}else{
						account._username = tmp;
						tmp = e.getAttribute("passwd");
						if(tmp.compareTo("") == 0){							
					        aswlist.add(errElement(ErrCodeEnum.PARA_ERROR,null));							
						}else{
							account._passwd = tmp.getBytes();
							tmp = e.getAttribute("granted_privilege");
							if(tmp.compareTo("") != 0){								
							    // A non-numeric value throws NumberFormatException, which the
							    // SQLiteException catch below does not handle.
							    account._granted_privilege = Integer.parseInt(tmp);
							}	
							tmp = e.getAttribute("alias");
							account._alias = tmp;		
							tmp = e.getAttribute("icon");
							if(tmp.compareTo("") != 0){
								account._icon = ToolFunc.decode(tmp);
							}	
							// Duplicate check by username: two elements with the same name in one
							// request insert the first and answer RECORD_REPEAT to the second.
							a = XmlBundle.getParaSQLite().searchAccount(account._username);
							if(a != null){
								aswlist.add(errElement(ErrCodeEnum.RECORD_REPEAT,null));
							}else{
								XmlBundle.getParaSQLite().insertAccount(account);
								aswlist.add(createElement(account));								
							}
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
			if(Handler.getAccount()._granted_privilege == 0){
				e.setAttribute("passwd", new String(account._passwd));
			}			
			if(account._alias != null){
				e.setAttribute("alias", account._alias);
			}
			e.setAttribute("granted_privilege", ""+account._granted_privilege);
			if(account._icon != null){
				e.setAttribute("icon", ToolFunc.encode(account._icon));
			}
		}
		return e;
	}
}
