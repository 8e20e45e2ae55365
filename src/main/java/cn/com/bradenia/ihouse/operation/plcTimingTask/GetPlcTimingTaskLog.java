/*
 * Returns the firing log of timing tasks: the log rows for each timing element's task number, or
 * every row when a taskno of "all" appears. createElement turns each row into a timing element
 * carrying taskno, firedtime and result. Unlike the task queries, a task number with no log rows
 * adds nothing to the reply rather than an error element. A missing or non-numeric taskno aborts
 * the whole reply with PARA_ERROR.
 */
package cn.com.bradenia.ihouse.operation.plcTimingTask;

import cn.com.bradenia.ihouse.SQLite.PlcTimingTaskLog;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.XmlService.main.XmlBundle;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * get PLC timing_scene task log
 */
public class GetPlcTimingTaskLog extends XmlHandler {

	@Override
	public XmlMessage handle(XmlMessage msg) throws Exception {
		NodeList list = msg._list;
		List<Element> taskList = new ArrayList<Element>();
		MyNodeList aswlist = new MyNodeList();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeName().compareTo("timing") == 0) {
				taskList.add((Element)node);
			}
		}
		if (taskList.size() == 0) {
			msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
			return msg;
		}
		// Once "all" is seen the loop stops and the full log replaces any rows already gathered;
		// e.g. taskno="2" then "all" gives the whole log once, not task 2's rows plus the log.
		boolean flag = false;
		for (int i = 0; i < taskList.size(); i++) {
			try {
				String tmp = taskList.get(i).getAttribute("taskno");
				if (tmp.compareTo("all") == 0) {
					flag = true;
					break;
				}
				// An absent taskno reads as an empty string, which also fails to parse here.
				int taskno = Integer.parseInt(tmp);
				// All rows for the number are appended in the order getTimingTaskLog lists them.
				aswlist.addAll(getPlcTimingLogByTaskno(taskno));
			} catch (NumberFormatException e) {
				DBGMessage.printExcepiton(e);
				msg = errHandle(msg, ErrCodeEnum.PARA_ERROR);
				return msg;
			} catch (Exception e) {
				DBGMessage.printExcepiton(e);
				msg = errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
				return msg;
			}
		}
		if (flag)
			aswlist = getAllPlcTimingLog();
		msg._list = aswlist;
		return msg;
	}
	
	private MyNodeList getAllPlcTimingLog() throws SQLiteException {
		MyNodeList list = new MyNodeList();
		List<PlcTimingTaskLog> logs = XmlBundle.geTimingSQLite().getAllTimingTaskLog();
		for (int i = 0; i < logs.size(); i++) {
			PlcTimingTaskLog log = logs.get(i);
			Element e = createElement(log);
			if (e != null) {
				list.add(e);
			}
		}
		return list;
	}
	private MyNodeList getPlcTimingLogByTaskno(int taskno) throws SQLiteException {
		MyNodeList list = new MyNodeList();
		List<PlcTimingTaskLog> logs = XmlBundle.geTimingSQLite().getTimingTaskLog("taskno", taskno);
		for (int i = 0; i < logs.size(); i++) {
			PlcTimingTaskLog log = logs.get(i);
			Element e = createElement(log);
			if (e != null) {
				list.add(e);
			}
		}
		return list;
	}
	/**
	 * Returns null for a null log so callers can skip it; numeric fields become strings by
	 * concatenation.
	 */
	private Element createElement(PlcTimingTaskLog log) {
		Element e;
		if (log == null)
			e =  null;
		else {
			e = _document.createElement("timing");
			e.setAttribute("taskno", "" + log.getTaskNo());
			e.setAttribute("firedtime", log.getFiredTime());
			e.setAttribute("result", "" + log.getResult());
		}
		return e;
	}
}
