/*
 * Base for handlers of one XML request/response exchange. parse() accepts a <message> root with
 * type and transactionId attributes and exactly one <operation> child, and turns it into an
 * XmlMessage. A subclass's handle() then replaces the message's node list with its answer
 * elements, and aswDocument() wraps that list in a response <message>. A document must be given
 * through newDocument() before any error or reply element is built, since all of them, and the
 * response root, are created in and appended to _document. MyNodeList is a plain growable NodeList
 * the handlers fill, unlike the child lists a DOM returns.
 */
package cn.com.bradenia.ihouse.operation;

import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XmlHandler {

	/**
	 * Carries one operation; parse() fills it and handle() overwrites _list with the reply nodes.
	 */
	public static class XmlMessage{
		public String _msgType;
		public int _transactionId;
		public int _opType;
		public NodeList _list;
		
		public XmlMessage(){		
		}
		
		public XmlMessage(String msgType,int transactionId,int opType,NodeList list){
			this._msgType =  msgType ;
			this._transactionId =  transactionId ;
			this._opType = opType;
			this._list = list;
		}
	}
	
	public static class MyNodeList implements NodeList{
		private List<Node> _list;
		
		public MyNodeList(){
			_list = new ArrayList<Node>();
		}
				
		@Override
		public Node item(int index) {
			Node node = null;
			// Out-of-range indexes give null rather than throwing, matching NodeList.item.
			if(0<=index && index<_list.size() ){
				node = _list.get(index);
			}
			return node;
		}

		public void add(Node node){
			_list.add(node);
		}
		
		public void addAll(MyNodeList list){
			_list.addAll(list._list);
		}
		
		@Override
		public int getLength() {
			return _list.size();
		}
		
	}
	
	protected Document _document;
	
	public static XmlMessage parse(Document doc) throws Exception{
		XmlMessage msg = new XmlMessage();
		String tmp;
		Element root = doc.getDocumentElement();
		// <message 
		if("message".compareTo(root.getNodeName()) != 0){
			throw new Exception("format error");
		}
		// type="request" 
		msg._msgType = root.getAttribute("type");
		// transactionId="1" 
		tmp = root.getAttribute("transactionId");
		// A missing transactionId gives an empty string, which parseInt rejects with
		// NumberFormatException.
		msg._transactionId = Integer.parseInt(tmp);
		// >
		// Whitespace between the tags (line breaks, indentation) counts as no child.
		MyNodeList list = new MyNodeList();
		for(Node child = root.getFirstChild(); child != null; child = child.getNextSibling()){
			// Keeps non-text nodes, comments included, and text with visible content, so stray
			// text beside <operation> fails the count below.
			if(child.getNodeType() != Node.TEXT_NODE || child.getNodeValue().trim().length() != 0){
				list.add(child);
			}
		}
		if(list.getLength() != 1){
			throw new Exception("format error");
		}
		//	<operation
		Element node = (Element)list.item(0);
		if("operation".compareTo(node.getNodeName()) != 0){
			throw new Exception("format error");
		}
		// type="1">
		msg._opType = Integer.parseInt(node.getAttribute("type"));
		// This live list still holds whitespace text nodes, so handlers select elements by name.
		msg._list = node.getChildNodes();
		return msg;
	}

	public void newDocument(Document doc){
		_document = doc;
	}
		
	public abstract XmlMessage handle(XmlMessage msg)throws Exception;
	
	protected XmlMessage errHandle(XmlMessage msg,ErrCodeEnum errcode){
		MyNodeList nodelist = new MyNodeList();		
		Element e = errElement(errcode, null);
		nodelist.add(e);
		msg._list = nodelist;
		return msg;
	}

	protected Element errElement(ErrCodeEnum errcode,String value){
		Element e = _document.createElement("error");
		// The numeric type goes into the reply; the text from getValue() goes only to the debug
		// log.
		e.setAttribute("type",""+errcode.getType());
    	if(value != null){
    		e.setAttribute("value",value);
    	}
    	DBGMessage.println(1, "type : "+errcode.getValue()+" value : "+value);
		return e;
	}
	
	protected Element errElement(ErrCodeEnum errcode,String key,String value){
		Element e = _document.createElement("error");
		e.setAttribute("type",""+errcode.getType());
		if(key != null){
			e.setAttribute("key",key);
    	}
    	if(value != null){
    		e.setAttribute("value",value);
    	}
    	DBGMessage.println(1, "type : "+errcode.getValue()+" value : "+value);
		return e;
	}

	public Document aswDocument(XmlMessage msg){
		if(msg._msgType.compareTo("request") == 0){
			Element message  = _document.createElement("message");
			// transactionId="" type="response">
			message.setAttribute("transactionId", ""+msg._transactionId);
			message.setAttribute("type", "response");
			// <operation type="">
			Element op = _document.createElement("operation");
			op.setAttribute("type", ""+msg._opType);
			for(int i=0;i<msg._list.getLength();i++){
				op.appendChild(msg._list.item(i));
			}
			// </operation>
			message.appendChild(op);
			// </message>
			_document.appendChild(message);
			return _document;
		}		
		// Messages whose type is not request get no response document.
		return null;
	}

}
