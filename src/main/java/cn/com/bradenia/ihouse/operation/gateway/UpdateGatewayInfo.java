/*
 * Updates gateway settings from the first gateway element in a request. A non-empty gid is parsed
 * and stored. Non-empty localServer and stunServer values go through updateServerAddr, which
 * checks the ip:port form before writing to the parameter store. Accepted values are echoed in the
 * reply, and a missing element or a rejected address gives FORMAT_ERROR.
 */
package cn.com.bradenia.ihouse.operation.gateway;

import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.XmlService.main.XmlBundle;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 设置网关信息
 * 
 */
public class UpdateGatewayInfo extends XmlHandler {

	@Override
	public XmlMessage handle(XmlMessage msg) throws Exception 
	{

		NodeList list = msg._list;
		Element gateway = null;
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeName().compareTo("gateway") == 0) {
				gateway = (Element) node;
				break;
			}
		}

		if (gateway == null)
			msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
		else {
			Element e = _document.createElement("gateway");

			/*
			 * 设置gateway的gid <gateway gid="" />
			 */
			String tmp = gateway.getAttribute("gid");
			if (tmp.compareTo("") != 0) 
			{
				// A non-numeric gid makes parseInt throw out of handle before anything is stored.
				int gid = Integer.parseInt(tmp);
				XmlBundle.getParaSQLite().updateRecord("gid",
						ToolFunc.int2byte(gid));
				e.setAttribute("gid", tmp);
			}
			

			/*
			 * 更新本地服务器地址信息 <gateway localServer="" />
			 */
			tmp = gateway.getAttribute("localServer");
			if (tmp.compareTo("") != 0) 
			{
				if(!updateServerAddr("localServer", tmp))
				{
					// Values written before a rejected address, such as gid, stay stored even
					// though the reply is an error.
					msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
					return msg;
				}
				else
				{
					e.setAttribute("localServer", tmp);
				}
			}
			/*
			 * 更新stun服务器地址信息 <gateway stunServer="" />
			 */
			tmp = gateway.getAttribute("stunServer");
			if (tmp.compareTo("") != 0) 
			{
				if(!updateServerAddr("stunServer", tmp))
				{
					msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
					return msg;
				}
				else
				{
					e.setAttribute("stunServer", tmp);
				}
			}

			MyNodeList nodeList = new MyNodeList();
			nodeList.add(e);
			msg._list = nodeList;
		}

		return msg;
	}
	
	/**
	 * For localServer, the text null deletes the record and succeeds without any address check;
	 * for stunServer, null fails the check. Otherwise a missing record is inserted and a differing
	 * one is updated, so sending the same address again writes nothing.
	 */
	private boolean updateServerAddr(String servername,String serverAddr) throws SQLiteException
	{
		
		if(servername.compareTo("localServer") == 0 && serverAddr.compareTo("null") == 0)
		{
			XmlBundle.getParaSQLite().deleteRecord(servername);
			return true;
		}
		
		if(!checkIpAddr(serverAddr))
			return false;
		
		byte[] addr = XmlBundle.getParaSQLite().getValue(servername);
		if(addr == null)
			XmlBundle.getParaSQLite().insertRecord(servername, serverAddr.getBytes());
		else
		{
			if(new String(addr).compareTo(serverAddr) != 0)
			{
				XmlBundle.getParaSQLite().updateRecord(servername, serverAddr.getBytes());
			}
		}
		return true;
	}
	
	private boolean checkIpAddr(String addr)
	{
		boolean suc = false;
		String[] ip_port = addr.split(":");
		if(ip_port == null || ip_port.length != 2)
		{
			DBGMessage.println(0," address fomate error : " + addr);
		}
		else
		{
			if(ToolFunc.checkIP(ip_port[0]) == false)
			{
				DBGMessage.println(0,"check ipv4 address fomate error : " + addr);
			}
			else
				suc = true;
		}
		return suc;
	}

}
