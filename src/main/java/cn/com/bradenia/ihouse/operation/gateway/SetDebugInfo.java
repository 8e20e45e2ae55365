/*
 * Applies debug settings from the last debugInfo element in a request. The print level and the
 * network debug flag are set and saved in the parameter store. The target address is checked and
 * then set on Out only. Each applied value is echoed in the reply element, and a request with no
 * debugInfo element gets FORMAT_ERROR.
 */
package cn.com.bradenia.ihouse.operation.gateway;

import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.XmlService.main.XmlBundle;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.Out;
import cn.com.bradenia.ihouse.util.ToolFunc;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * 设置调试等级
 * 
 */
public class SetDebugInfo extends XmlHandler {

	@Override
	public XmlMessage handle(XmlMessage msg) throws Exception
	{
		NodeList list = msg._list;
		Element debugInfo = null;
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeName().compareTo("debugInfo") == 0)
				debugInfo = (Element) node;
		}

		if (debugInfo == null)
			msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
		else {
			Element e = _document.createElement("debugInfo");
			/*
			 * 设置调试等级
			 * 
			 * <debugInfo printLevel="" />
			 */
			String tmp = debugInfo.getAttribute("printLevel");
			if (tmp != null && tmp.compareTo("") != 0) {
				// A non-numeric printLevel makes parseInt throw out of handle. The stored byte is
				// the level DBGMessage holds after the call, cut to 8 bits, so a level of 300
				// would be saved as 44.
				DBGMessage.set_default_level(Integer.parseInt(tmp));
				XmlBundle.getParaSQLite().updateRecord(
						"printLevel",
						new byte[] { (byte) DBGMessage._default_level });

				e.setAttribute("printLevel", tmp);
			}
			
			tmp = debugInfo.getAttribute("networkDebug");
			if (tmp != null && tmp.compareTo("") != 0) {
				boolean debug = false;
				// Only the exact text true turns debugging on; TRUE or 1 count as false. The flag
				// is saved as the text true or false.
				if(tmp.compareTo("true") == 0)
					debug = true;
				Out.setNetworkDebug(debug);
				tmp = debug + "";
				XmlBundle.getParaSQLite().updateRecord("networkDebug", tmp.getBytes());
				e.setAttribute("networkDebug", tmp);
			}
			
			tmp = debugInfo.getAttribute("targetAddr");
			if (tmp != null && tmp.compareTo("") != 0) 
			{
				if(ToolFunc.checkIP(tmp) == false)
				{
					// This return drops the reply element, but printLevel and networkDebug have
					// already been applied and saved.
					msg = errHandle(msg, ErrCodeEnum.IP_ERROR);
					return msg;
				}
				else
				{
					Out.setTargetAddr(tmp);
					e.setAttribute("targetAddr", tmp);
				}
			}
			
			MyNodeList nodeList = new MyNodeList();
			nodeList.add(e);
			msg._list = nodeList;
		}

		return msg;
	}
}
