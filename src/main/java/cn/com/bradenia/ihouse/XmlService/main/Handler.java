/*
 * Answers one XML request: parses the payload bytes into a DOM document, turns that into an
 * XmlMessage, runs the operation class chosen by its type, and serializes the answer into a
 * Payload addressed like the request. Unparsable XML gets an XML_ERROR reply; a document
 * XmlHandler.parse rejects gets FORMAT_ERROR. The static account is set before each operation
 * runs, and every Handler instance writes to that same static field. The builder and transformer
 * are reused across calls, so one instance serves one call at a time.
 */
package cn.com.bradenia.ihouse.XmlService.main;

import cn.com.bradenia.ihouse.SQLite.Account;
import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.operation.XmlHandler.XmlMessage;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.AccountNameCasting;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Answers one XML request payload at a time, on the XmlBundle thread.
 */
public class Handler {

	/**
	 * Static, so it holds whatever the most recent handle call on any Handler looked up.
	 */
	private static Account _account;

	/**
	 * The account of the request being handled: the one stored under the plain user name.
	 */
	public static Account getAccount() {
		return _account;
	}

	private final DocumentBuilder _builder;
	private final Transformer _transformer;

	public Handler() throws Exception {
		_builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		_transformer = TransformerFactory.newInstance().newTransformer();
		// The reply bytes are UTF-8, and the XML declaration says so.
		_transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	}

	/**
	 * Returns the reply for the same user, forward flag, plug id and service type, or null when
	 * the message is no request.
	 */
	public Payload handle(Payload payload) throws Exception {
		Document doc;
		try {
			// Both failure kinds mean nothing could be read from the request, so the error reply
			// carries no transaction id and no operation type.
			doc = _builder.parse(new ByteArrayInputStream(payload.getData()));
		} catch (SAXException e) {
			return reply(payload, errDocument("", "", ErrCodeEnum.XML_ERROR));
		} catch (IOException e) {
			return reply(payload, errDocument("", "", ErrCodeEnum.XML_ERROR));
		}

		XmlMessage msg;
		try {
			msg = XmlHandler.parse(doc);
		} catch (Exception e) {
			// The XML parsed, so the transaction id and the first operation element's type are
			// copied into the error reply. getAttribute gives "" when the attribute is absent, and
			// errDocument then leaves it out.
			Element root = doc.getDocumentElement();
			NodeList ops = root.getElementsByTagName("operation");
			String opType = ops.getLength() == 0 ? "" : ((Element) ops.item(0)).getAttribute("type");
			return reply(payload, errDocument(root.getAttribute("transactionId"), opType,
					ErrCodeEnum.FORMAT_ERROR));
		}

		XmlHandler operation = XmlBundle.newOperation(msg._opType);
		// The operation builds its answer in a new empty document from the shared builder.
		operation.newDocument(_builder.newDocument());
		// Logged-in names are "name&N"; the account is stored under the plain name.
		_account = XmlBundle.getParaSQLite().searchAccount(AccountNameCasting.depose(payload.getUsername()));
		DBGMessage.println(3, "xml operation " + msg._opType + " : " + operation.getClass().getSimpleName());
		// This runs after _account is set because operations read it through getAccount.
		Document asw = operation.aswDocument(operation.handle(msg));
		if (asw == null) {
			DBGMessage.println(1, "xml message type : " + msg._msgType + ", no answer");
			return null;
		}
		return reply(payload, asw);
	}

	/**
	 * The reply shape of XmlHandler.aswDocument with a single error; empty values are left out.
	 */
	private Document errDocument(String transactionId, String opType, ErrCodeEnum errcode) {
		Document doc = _builder.newDocument();
		Element message = doc.createElement("message");
		// For an XML_ERROR reply both values are "", so the output is just message type="response"
		// with an operation holding the error element.
		if (transactionId.length() > 0)
			message.setAttribute("transactionId", transactionId);
		message.setAttribute("type", "response");
		Element op = doc.createElement("operation");
		if (opType.length() > 0)
			op.setAttribute("type", opType);
		Element e = doc.createElement("error");
		// The numeric error type is written as decimal text; getValue is only logged.
		e.setAttribute("type", "" + errcode.getType());
		op.appendChild(e);
		message.appendChild(op);
		doc.appendChild(message);
		DBGMessage.println(1, "type : " + errcode.getValue());
		return doc;
	}

	/**
	 * The username, forward flag, plug id and service type are copied so the reply goes back the
	 * way the request came.
	 */
	private Payload reply(Payload request, Document doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		_transformer.transform(new DOMSource(doc), new StreamResult(out));
		return new Payload(request.getUsername(), request.isForword(), request.getPlugID(),
				request.getStype(), out.toByteArray());
	}
}
