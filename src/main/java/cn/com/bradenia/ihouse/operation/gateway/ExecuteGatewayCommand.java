/*
 * Handles a gateway command request. It takes the last gateway element in the request and echoes
 * its non-empty operation attribute in a new gateway element. For the operation reboot it also
 * starts a thread that runs the system reboot command, and a request with no gateway element gets
 * FORMAT_ERROR.
 */
package cn.com.bradenia.ihouse.operation.gateway;

import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 执行gateway指令
 *
 */
public class ExecuteGatewayCommand extends XmlHandler
{

	@Override
	public XmlMessage handle(XmlMessage msg) throws IOException
	{
		NodeList list = msg._list;
		Element gateway = null;
		// The loop does not stop at a match, so when several gateway elements are sent, the last
		// one is used.
		for(int i = 0;i<list.getLength();i++)
		{
			Node node = list.item(i);
			if(node.getNodeName().compareTo("gateway") == 0)
				gateway = (Element)node;
		}
		
		if(gateway == null)
			msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
		else
		{
			Element e = _document.createElement("gateway");
			
			/*
			 *  执行网关操作
			 * 
			 * <gateway operation="" />
			 */
			String tmp = gateway.getAttribute("operation");
			if(tmp != null && tmp.compareTo("") != 0)
			{
				DBGMessage.println(tmp);

				if(tmp.compareTo("reboot") == 0)
				{
					//执行reboot时需要延时
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								// The thread sleeps 3000 ms first, so handle has already returned
								// its reply before reboot runs; if exec fails, the failure is only
								// logged.
								Thread.sleep(3000L);
								Runtime.getRuntime().exec("reboot");
							} catch (Exception e) {
								DBGMessage.printExcepiton(e);
							}
						}
					}).start();
				}
				
				// Any non-empty operation is echoed, including ones other than reboot that start
				// no action.
				e.setAttribute("operation",tmp);
			}
			
			
			MyNodeList nodeList = new MyNodeList();
			nodeList.add(e);
			msg._list = nodeList;
		}

		return msg;
	}

}
