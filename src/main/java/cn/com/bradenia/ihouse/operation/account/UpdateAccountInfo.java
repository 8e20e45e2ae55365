/*
 * Changes stored account fields from each <account> element: passwd, granted_privilege, alias,
 * icon, and a rename through newname. Each field is written only when its attribute is non-empty,
 * and the first three only when the value differs from the stored one. Privilege-0 callers may
 * edit any account; others may edit only their own and may not change its privilege, and breaking
 * either rule refuses the whole request. Each element's reply is a fresh database read of the
 * account after its updates, or a per-item error. A database exception replaces everything with
 * DATABASE_ERROR.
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

public class UpdateAccountInfo extends XmlHandler {

	@Override
	public XmlMessage handle(XmlMessage msg) throws Exception {
		NodeList list = msg._list;
		List<Element> elementlist = new ArrayList<Element>();
		XmlHandler.MyNodeList aswlist = new XmlHandler.MyNodeList();
		Element e;
		String tmp;
		Account a;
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
					e  = elementlist.get(i);
					tmp = e.getAttribute("username");
					if(tmp.compareTo("") == 0){					
						e = errElement(ErrCodeEnum.PARA_ERROR,null);
						aswlist.add(e);						
					}else{
						// A non-zero caller may name only itself; another name refuses the whole
						// request, even though earlier elements were already written.
						if (Handler.getAccount()._granted_privilege != 0 &&
								Handler.getAccount()._username.compareTo(tmp) != 0	){
							return errHandle(msg,ErrCodeEnum.PRIVILEGE_LOW);
						}
						a = XmlBundle.getParaSQLite().searchAccount(tmp);
						if(a == null){
							e = errElement(ErrCodeEnum.RECORD_NOT_EXIST,null);
							aswlist.add(e);	
						}else
						{							
							tmp = e.getAttribute("granted_privilege");
							// Non-zero callers may send granted_privilege only when it equals the
							// stored value; e.g. stored 1 and sent 1 passes, while stored 1 and
							// sent 0 refuses.
							if(tmp.compareTo("") != 0 && Handler.getAccount()._granted_privilege != 0
									&& a._granted_privilege != Integer.parseInt(tmp)){
								return errHandle(msg,ErrCodeEnum.PRIVILEGE_LOW);
							}
							
							// 修改密码
							tmp = e.getAttribute("passwd");
							// Compared with the stored password so an unchanged value causes no
							// write.
							if(tmp.compareTo("") != 0 && tmp.compareTo(new String(a._passwd)) != 0){								
								a._passwd = tmp.getBytes();
								XmlBundle.getParaSQLite().updateAccount(a._username, "passwd", a._passwd);
							}
							
							// 权限
							tmp = e.getAttribute("granted_privilege");
							if(tmp.compareTo("") != 0)
							{
								int value = Integer.parseInt(tmp);
								if(a._granted_privilege != value){
									a._granted_privilege = value;
									XmlBundle.getParaSQLite().updateAccount(a._username, "granted_privilege", a._granted_privilege);
								}
							}
							
							// 昵称
							tmp = e.getAttribute("alias");
							if(tmp.compareTo("") != 0 && !tmp.equals(a._alias)){								
								a._alias = tmp;
								XmlBundle.getParaSQLite().updateAccount(a._username, "alias", a._alias);
							}
							
							// 图标
							tmp = e.getAttribute("icon");
							if(tmp.compareTo("") != 0){
								// Written for every non-empty value without comparing, and a._icon
								// is left as is; createElement rereads the record anyway.
								XmlBundle.getParaSQLite().updateAccount(a._username, "icon", ToolFunc.decode(tmp));
							}
								
							// 帐号名
							tmp = e.getAttribute("newname");
							if(tmp.compareTo("") != 0){
								// Renamed last so every earlier update still finds the old name;
								// a._username then follows so createElement looks up the new one.
								XmlBundle.getParaSQLite().updateAccount(a._username, "username",tmp);
								a._username = tmp;
							}							

							aswlist.add(createElement(a));
							
							if(e.getAttribute("newname").compareTo("") != 0)
							{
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

	
	private Element createElement(Account account) throws SQLiteException{
		Element e=null;
		Account account1 = null;
		if(account != null)
		{
			// Rereads by name rather than using the in-memory copy, so the reply shows what the
			// database holds, icon included.
			account1 = XmlBundle.getParaSQLite().searchAccount(account._username);
		}
		if(account1 != null){
			e = _document.createElement("account");
			e.setAttribute("username", account1._username);
			if(account1._passwd != null)
			{
				e.setAttribute("passwd", new String(account1._passwd));
			}
			if(account1._alias != null){
				e.setAttribute("alias", account1._alias);
			}
			e.setAttribute("granted_privilege", ""+account1._granted_privilege);
			if(account1._icon != null){
				e.setAttribute("icon", ToolFunc.encode(account1._icon));
			}			
		}
		return e;
	}
	
}
