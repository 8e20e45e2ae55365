/*
 * Looks up stored timing tasks for each timing element of the request, by task number, by
 * description, or all at once, and returns them as elements built by PlcTimingUtil. Items are
 * handled in order. A missing record adds an error element and processing continues, while a
 * non-numeric number or any other exception replaces the whole reply with one error code. A taskno
 * of "all" stops the loop, and the reply becomes every stored task.
 */
package cn.com.bradenia.ihouse.operation.plcTimingTask;

import cn.com.bradenia.ihouse.SQLite.PlcTimingItem;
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
 * get PLC timing_scene task
 */
public class GetPlcTimingTask extends XmlHandler {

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
		// Set when an item asks for all tasks; it is checked after the loop so the full listing
		// replaces anything already collected.
		boolean flag = false;
		for (int i = 0; i < taskList.size(); i++) {
			try {
				Element e = taskList.get(i);
				String taskno = e.getAttribute("taskno");
				String description = e.getAttribute("description");
				// Absent attributes read as empty strings, so this catches elements with neither
				// key.
				if (taskno.compareTo("") == 0 && description.compareTo("") == 0) {
					e = errElement(ErrCodeEnum.PARA_ERROR, "no taskNo and description");
					aswlist.add(e);
					continue;
				}
				if (taskno.compareTo("") == 0) {
					// A description lookup may match several records, and all of them are
					// returned.
					MyNodeList nodeList = getPlcTimingItemByDescription(description);
					if (nodeList.getLength() == 0) {
						e = errElement(ErrCodeEnum.RECORD_NOT_EXIST, "description not exist in db");
						aswlist.add(e);
						continue;
					}
					aswlist.addAll(nodeList);
					continue;
				}
				// Checked before parsing so "all" never reaches Integer.parseInt; items after this
				// one are not read, and those before it are discarded at the end, e.g. taskno="3"
				// followed by taskno="all" returns only the full listing.
				if (taskno.compareTo("all") == 0) {
					flag = true;
					break;
				}
				// Any other non-numeric taskno throws NumberFormatException, which ends the
				// request with PARA_ERROR.
				List<PlcTimingItem> tasks = XmlBundle.geTimingSQLite().getTimingTask("taskno", Integer.parseInt(taskno));
				if (tasks.size() == 0) {
					e = errElement(ErrCodeEnum.RECORD_NOT_EXIST, "taskno not exist in db");
					aswlist.add(e);
					continue;
				}
				// Only the first record with this number is returned.
				e = PlcTimingUtil.createTaskElement(_document, tasks.get(0));
				aswlist.add(e);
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
			aswlist = getAllPlcTimingItem();
		msg._list = aswlist;
		return msg;
	}
	
	/**
	 * Builds one element per stored task, skipping any for which createTaskElement returns null.
	 */
	private MyNodeList getAllPlcTimingItem() throws SQLiteException {
		MyNodeList list = new MyNodeList();
		List<PlcTimingItem> tasks = XmlBundle.geTimingSQLite().getAllTimingTask();
		for (int i = 0; i < tasks.size(); i++) {
			PlcTimingItem task = tasks.get(i);
			Element e = PlcTimingUtil.createTaskElement(_document, task);
			if (e != null) {
				list.add(e);
			}
		}
		return list;
	}
	private MyNodeList getPlcTimingItemByDescription(String description) throws SQLiteException {
		MyNodeList list = new MyNodeList();
		List<PlcTimingItem> tasks = XmlBundle.geTimingSQLite().getTimingTask("description", description);
		for (int i = 0; i < tasks.size(); i++) {
			PlcTimingItem task = tasks.get(i);
			Element e = PlcTimingUtil.createTaskElement(_document, task);
			if (e != null) {
				list.add(e);
			}
		}
		return list;
	}
}
