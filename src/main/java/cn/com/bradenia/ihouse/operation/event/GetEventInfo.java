/*
 * Answers an event query by collecting the request's "event" elements and choosing, for each one,
 * one of four device-database lookups from two tests: whether "aid" is empty and whether "count"
 * equals "all". Each lookup returns Event objects, transform turns them into "event" elements
 * built on the handler's _document, and the collected elements replace msg._list. If the request
 * has no event element, a number fails to parse or the database throws, the result of errHandle is
 * returned instead and anything gathered so far is dropped.
 */
package cn.com.bradenia.ihouse.operation.event;

import cn.com.bradenia.ihouse.SQLite.Event;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.XmlService.main.XmlBundle;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetEventInfo extends XmlHandler {

	@Override
	public XmlMessage handle(XmlMessage msg) throws Exception {
		NodeList list = msg._list;
		List<Element> eventList = new ArrayList<Element>();
		MyNodeList aswlist = new MyNodeList();

		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeName().compareTo("event") == 0) {
				eventList.add((Element) node);
			}
		}
		if (eventList.size() != 0) {
			for (int x = 0; x < eventList.size(); x++) {
				try {
					Element e = eventList.get(x);
					String tmpAID = e.getAttribute("aid");
					String tmpCount = e.getAttribute("count");
					// An empty aid with count "all" replaces whatever earlier elements collected
					// and breaks out of the loop, so any later event elements are ignored.
					if (tmpAID.compareTo("") == 0 && tmpCount.compareTo("all") == 0) {
						aswlist = getAllEventInfo();
						break;
					} else if (tmpAID.compareTo("") != 0 && tmpCount.compareTo("all") == 0) {
						int aid = Integer.parseInt(tmpAID);
						aswlist.addAll(getAllEventInfoByAID(aid));
					} else if (tmpAID.compareTo("") != 0 && tmpCount.compareTo("all") != 0) {
						int aid = Integer.parseInt(tmpAID);
						int count = Integer.parseInt(tmpCount);
						aswlist.addAll(getEventInfoByAid(aid, count));
					} else if (tmpAID.compareTo("") == 0 && tmpCount.compareTo("all") != 0) {
						int count = Integer.parseInt(tmpCount);
						aswlist.addAll(getEventInfo(count));
					}
				} catch (NumberFormatException e) {
					DBGMessage.printExcepiton(e);
					msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
					return msg;
				} catch (SQLiteException e) {
					DBGMessage.printExcepiton(e);
					msg = errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
					return msg;
				}
			}
			msg._list = aswlist;
			return msg;
		} else {
			msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
			return msg;
		}
	}

	private MyNodeList getEventInfoByAid(int aid, int count) throws SQLiteException {
		List<Event> eventList = XmlBundle.getDevSQLite().getEventInfoByAid(aid, count);
		return transform(eventList);
	}

	private MyNodeList getAllEventInfoByAID(int aid) throws SQLiteException {
		List<Event> eventList = XmlBundle.getDevSQLite().getAllEventInfoByAid(aid);
		return transform(eventList);
	}

	/**
	 * Asks for the same count for every aid the database reports and concatenates the results in
	 * aid-list order, so 3 aids with count 5 make three separate queries.
	 */
	private MyNodeList getEventInfo(int count) throws SQLiteException {
		List<Event> eventList = new ArrayList<Event>();
		List<Integer> aidList = XmlBundle.getDevSQLite().getAllEventAid();
		for (int i = 0; i < aidList.size(); i++) {
			List<Event> elist = XmlBundle.getDevSQLite().getEventInfoByAid(aidList.get(i), count);
			eventList.addAll(elist);
		}
		return transform(eventList);
	}

	private MyNodeList getAllEventInfo() throws SQLiteException {
		List<Event> eventList = XmlBundle.getDevSQLite().getAllEventInfo();
		return transform(eventList);
	}

	/**
	 * Keeps the database order and drops null events instead of adding null nodes.
	 */
	private MyNodeList transform(List<Event> eventList) {
		MyNodeList list = new MyNodeList();
		for (int i = 0; i < eventList.size(); i++) {
			Event event = eventList.get(i);
			Element e = createElement(event);
			if (e != null) {
				list.add(e);
			}
		}
		return list;
	}

	private Element createElement(Event event) {
		Element e;
		if (event == null) {
			e = null;
		} else {
			e = _document.createElement("event");
			e.setAttribute("aid", "" + event.getAid());
			e.setAttribute("time", event.getTime());
			// Events without a frame produce no frame attribute, and a present frame is passed
			// through ToolFunc.encode first.
			if (event.getFrame() != null) {
				e.setAttribute("frame", ToolFunc.encode(event.getFrame()));
			}
		}
		return e;
	}

}
