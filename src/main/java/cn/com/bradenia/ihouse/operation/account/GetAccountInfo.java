/*
 * Answers account lookups from the <account> elements of a request, with no privilege check of its
 * own. Each username is looked up in order and echoed with its stored fields, the password only
 * when the caller's privilege is 0. A username of "all" stops the scan and replaces everything
 * with every stored account except localServer. An unknown name, or an exception during a lookup,
 * turns the whole reply into a single error, and a request with no <account> gives FORMAT_ERROR.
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

public class GetAccountInfo extends XmlHandler {

	@Override
	public XmlMessage handle(XmlMessage msg) throws Exception {
		
		NodeList list = msg._list;
		List<Element> accountList = new ArrayList<Element>();
		XmlHandler.MyNodeList aswlist = new XmlHandler.MyNodeList();
		Element e;
		// <account> xxxxxxxxxxxxxxxx </account>
		for(int i=0;i<list.getLength();i++){
			Node node = list.item(i);
			if(node.getNodeName().compareTo("account") == 0)
			{
				accountList.add((Element)node);
			}
		}
		if(accountList.size() != 0)
		{
			boolean all = false;
			// i advances only on success, since each failure returns and the "all" case breaks
			// out.
			for(int i=0;i<accountList.size();){
				try {
					String username = accountList.get(i).getAttribute("username");
					if(username.compareTo("all") != 0 )
					{
						Account account = XmlBundle.getParaSQLite().searchAccount(username);
						if(account == null){
							return errHandle(msg,ErrCodeEnum.RECORD_NOT_EXIST);
						}else{
							e  = createElement(account);
							aswlist.add(e);
							i++;
						}
					}else{
						all = true;
						break;
					}
				} catch (Exception e1) {
					DBGMessage.printExcepiton(e1);
					return errHandle(msg,ErrCodeEnum.DATABASE_ERROR);
				}				
			}
			if(all){
				// Results gathered before "all" are discarded: for usernames a, all, b the reply
				// is every account, not a followed by the rest.
				aswlist = (XmlHandler.MyNodeList)this.getAllAccountInfo();
			}
			msg._list = aswlist;
		}else{
			return errHandle(msg,ErrCodeEnum.FORMAT_ERROR);
		}
		return msg;
	}
	
	private NodeList getAllAccountInfo() throws SQLiteException{
		XmlHandler.MyNodeList list = new XmlHandler.MyNodeList();
		List<Account> accountList =  XmlBundle.getParaSQLite().getAllAccountInfo();	
		Element e;
		Account account;
		for(int i=0;i<accountList.size();i++)
		{
			account = accountList.get(i);
			e = createElement(account);
			if(e!=null)
			{
				list.add(e);
			}
		}		
		return list;
	}

	private Element createElement(Account account){
		Element e=null;
		if(account == null){
		}else if("localServer".compareTo(account._username) == 0){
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
