/*
 * Sets the system clock from a time request. Every gateway element in the request is handled, and
 * each gets a reply gateway element that echoes its time attribute. A request with no gateway
 * element gets FORMAT_ERROR.
 */
package cn.com.bradenia.ihouse.operation.gateway;

import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.TimerUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 设置网关时间客户端
 *
 */
public class ProofreadGatewayTime extends XmlHandler
{

	@Override
	public XmlMessage handle(XmlMessage msg) throws Exception 
	{
		NodeList list = msg._list;
		List<Element> elementlist = new ArrayList<Element>();
		MyNodeList aswlist = new MyNodeList();
		
		for(int i = 0;i<list.getLength();i++)
		{
			Node node = list.item(i);
			if(node.getNodeName().compareTo("gateway") == 0)
			{
				elementlist.add((Element)node);
			}
		}
		
		if(elementlist.size() == 0)
		{
			msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
			return msg;
		}
		
		for(int i = 0;i<elementlist.size();i++)
		{
			String tmp = elementlist.get(i).getAttribute("time");
			// The clock changes only when TimerUtil.checkTimer() returns false and time is
			// non-empty; in every other case the time is still echoed but nothing runs. Each
			// change runs on its own thread, so handle does not wait for date, and exec failures
			// are only logged.
			if(!TimerUtil.checkTimer() && tmp.compareTo("") != 0)
			{
				new Thread(new Runnable() {

					@Override
					public void run() {
						// This string is used only for the log line; the command that runs is
						// built separately as an argument array.
						final String command = "date -s \"" + tmp + "\"";
						DBGMessage.println(command);
						try {
							// 直接传参，不经过shell解析
							Runtime.getRuntime().exec(new String[]{"date", "-s", tmp});
						} catch (Exception e) {
							DBGMessage.printExcepiton(e);
						}
					}
				}).start();
			}
			Element element = _document.createElement("gateway");
			element.setAttribute("time", tmp);
			aswlist.add(element);
		}
		
		msg._list = aswlist;
		return msg;
	}

}
