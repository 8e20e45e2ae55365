/*
 * Reports the current debug settings as one debugInfo element: the print level from DBGMessage,
 * and the network debug flag and target address from Out.
 */
package cn.com.bradenia.ihouse.operation.gateway;

import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.Out;

import org.w3c.dom.Element;

/**
 * 输出调试等级
 * 
 */
public class ReadDebugInfo extends XmlHandler
{
	@Override
	public XmlMessage handle(XmlMessage msg)
	{
		/* 返回消息列表 */
		MyNodeList nodeList = new MyNodeList();
		/*
		 * 输出调试信息 <debugInfo printLevel="" networkDebug="" targetAddr="" />
		 */
		Element e = _document.createElement("debugInfo");
		// Appending an empty string turns the int level and the boolean flag into text, for
		// example 3 and false.
		e.setAttribute("printLevel", DBGMessage._default_level + "");
		e.setAttribute("networkDebug", Out.getNetworkDebug() + "");
		e.setAttribute("targetAddr", Out.getTargetAddr());
		nodeList.add(e);

		msg._list = nodeList;
		return msg;
	}
}
