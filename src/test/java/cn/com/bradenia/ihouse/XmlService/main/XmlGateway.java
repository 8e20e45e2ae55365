package cn.com.bradenia.ihouse.XmlService.main;

import static org.junit.Assert.assertNotNull;

import cn.com.bradenia.ihouse.XmlService.XmlService;
import cn.com.bradenia.ihouse.gateway.MainBundle;
import cn.com.bradenia.ihouse.gateway.box.GatewayHost;
import cn.com.bradenia.ihouse.internal.service.ServiceManager;
import cn.com.bradenia.ihouse.service.IService;
import cn.com.bradenia.ihouse.service.Payload;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts the gateway as Android does and keeps for the test the XmlService(9) that BootStrap binds
 * to XmlBundle: MainBundle's service manager registers every other service, so its loop does not
 * take the XML replies away. ask() puts a request payload into that service and reads the reply
 * from its send queue.
 */
public abstract class XmlGateway {

	private static volatile XmlService xml;
	private static volatile boolean running;
	private final GatewayHost host = new GatewayHost();
	private ServiceManager saved;

	@Before
	public void startGateway() throws Exception {
		saved = MainBundle._serviceManager;
		xml = null;
		running = false;
		MainBundle._serviceManager = new ServiceManager() {
			@Override
			public void registerService(IService service) {
				if (service.getType() == 9)
					xml = (XmlService) service;
				else
					super.registerService(service);
			}

			@Override
			public void obtainDownLinkPayload() {
				running = true;
				super.obtainDownLinkPayload();
			}
		};
		host.start();
		// MainBundle's loop runs once every server it starts is up.
		for (int i = 0; i < 600 && !running; i++)
			Thread.sleep(50);
		assertNotNull("XmlService bound", running ? xml : null);
	}

	@After
	public void stopGateway() throws Exception {
		host.detach();
		host.awaitStop();
		MainBundle._serviceManager = saved;
	}

	/** The reply's operation element to a request from user (a logged-in name) with these items. */
	protected Element ask(String user, int type, String items) throws Exception {
		return send(user, "<message transactionId=\"7\" type=\"request\"><operation type=\"" + type + "\">"
				+ items + "</operation></message>");
	}

	protected void xmlPut(String user, String request) throws Exception {
		xml.put(new Payload(user, false, 3, 9, request.getBytes("UTF-8")));
	}

	protected Element send(String user, String request) throws Exception {
		xmlPut(user, request);
		Payload reply = null;
		for (int i = 0; i < 400 && reply == null; i++) {
			reply = xml.get();
			if (reply == null)
				Thread.sleep(25);
		}
		assertNotNull("reply to " + request, reply);
		Element message = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(reply.getData())).getDocumentElement();
		return (Element) message.getElementsByTagName("operation").item(0);
	}

	protected static final String ADMIN = "admin&1";

	/** Room r1 and PLC node aid in it, added by the administrator. */
	protected void device(int aid) throws Exception {
		ask(ADMIN, 5, "<roomInfo rid=\"r1\" rInfo=\"hall\"/>");
		ask(ADMIN, 1, "<device aid=\"" + aid + "\" password=\"1234\" room=\"r1\"/>");
	}

	/** Attribute name of the n-th element tag in the reply, "" when absent. */
	protected static String at(Element op, String tag, int n, String name) {
		NodeList l = op.getElementsByTagName(tag);
		return n < l.getLength() ? ((Element) l.item(n)).getAttribute(name) : "";
	}

	/** Error type of the reply's first error, "" for none. */
	protected static String err(Element op) {
		return at(op, "error", 0, "type");
	}
}
