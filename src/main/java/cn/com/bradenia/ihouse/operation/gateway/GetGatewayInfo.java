/*
 * Builds one gateway element that describes this gateway. From the parameter store it reads the
 * gid, the version and the STUN and local server addresses. It adds the local IP address, and from
 * the device store it adds the coordinator's aid and panid. Any exception while gathering these
 * turns the whole reply into DATABASE_ERROR.
 */
package cn.com.bradenia.ihouse.operation.gateway;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.PlcNodeUserInfo;
import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.XmlService.main.XmlBundle;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.net.InetAddress;

import org.w3c.dom.Element;

/**
 * 获取gateway状态的客户端
 *
 */
public class GetGatewayInfo extends XmlHandler
{

	@Override
	public XmlMessage handle(XmlMessage msg) 
	{
		MyNodeList nodeList = new MyNodeList();
		try
		{
			Element e = _document.createElement("gateway");
			
			/*
			 * 获取gid和版本号
			 * 
			 * <gateway gid="" version="" />
			 */
			byte[] tmp = XmlBundle.getParaSQLite().getValue("gid");
			// ToolFunc.byte2int turns the stored gid bytes into an int, which is sent as decimal
			// text.
			e.setAttribute("gid","" + ToolFunc.byte2int(tmp));
			tmp = XmlBundle.getParaSQLite().getValue("gatewayVersion");
			e.setAttribute("version",new String(tmp));
			
			/*
			 * 获取stun服务器地址信息
			 * 
			 * <gateway stunServer="" />
			 */
			tmp = XmlBundle.getParaSQLite().getValue("stunServer");
			// A missing record is reported as the literal text null, which is also the value
			// UpdateGatewayInfo accepts for deleting localServer.
			String addr = "null";
			if(tmp != null)
				addr = new String(tmp);
			e.setAttribute("stunServer", addr);
			
			/*
			 * 获取本地服务器地址信息
			 * 
			 * <gateway localServer="" />
			 */
			tmp = XmlBundle.getParaSQLite().getValue("localServer");
			addr = "null";
			if(tmp != null)
				addr = new String(tmp);
			e.setAttribute("localServer", addr);
			
			/*
			 * 获取本地IP地址信息
			 * 
			 * <gateway ip="" />
			 */
			InetAddress ip = ToolFunc.getLocalHost();
			addr = "null";
			if(ip != null)
				addr = ip.getHostAddress();
			e.setAttribute("ip", addr);
			
			/*
			 *  获取gateway的aid和panid
			 * 
			 * <gateway aid="" panid="" />
			 */
			PlcNodeUserInfo nodeUserInfo = XmlBundle.getDevSQLite().searchPlcNodeUserInfo("ALIAS", "coordinate");
			// If no node has the alias coordinate, this is only logged: aid and panid are left out
			// and the reply still succeeds.
			if(nodeUserInfo == null)
			{
				DBGMessage.println(3,"get gateway aid error");
			}
			else
			{
				int aid = nodeUserInfo.AID;
				e.setAttribute("aid", "" + aid);
				
				// panid is the SID of the node whose AID matches the coordinator's aid; if no such
				// node is found, only aid is sent.
				PlcNodeInfo nodeInfo = XmlBundle.getDevSQLite().searchPlcNode("AID", aid);
				if(nodeInfo != null)
					e.setAttribute("panid", "" + nodeInfo.SID);
			}

			nodeList.add(e);
		}
		catch (Exception e) 
		{
			DBGMessage.printExcepiton(e);
			msg = errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
			return msg;
		}
		msg._list = nodeList;
		return msg;
	}

}
