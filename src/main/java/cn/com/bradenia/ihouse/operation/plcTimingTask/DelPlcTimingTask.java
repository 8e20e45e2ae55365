/*
 * Deletes stored timing tasks named by the request's timing elements, either by task number or,
 * when no number is given, by description, and answers with the records removed. handle collects
 * the timing children and works through them in order. The reply is built from task elements made
 * by PlcTimingUtil, or from per-item error elements when a task is not found. A non-numeric number
 * or any other exception instead replaces the whole reply with a single error code.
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
 * delete a PLC timing_scene task
 */
public class DelPlcTimingTask extends XmlHandler {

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
		// A request with no timing element at all is a format error, not an empty reply.
		if (taskList.size() == 0) {
			msg = errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
			return msg;
		}
		for (int i = 0; i < taskList.size(); i++) {
			try {
				Element e = taskList.get(i);
				String taskno = e.getAttribute("taskno");
				String description = e.getAttribute("description");
				// Absent attributes read as empty strings, so this catches elements with neither
				// key; the item gets a parameter error and the loop moves on.
				if (taskno.compareTo("") == 0 && description.compareTo("") == 0) {
					e = errElement(ErrCodeEnum.PARA_ERROR, "no taskNo and description");
					aswlist.add(e);
					continue;
				}
				if (taskno.compareTo("") == 0) {
					// Elements are built before the delete so the reply still describes every
					// record that matched the description; an unknown description yields an error
					// element and nothing is deleted.
					MyNodeList nodeList = getPlcTimingItemByDescription(description);
					if (nodeList.getLength() == 0) {
						e = errElement(ErrCodeEnum.RECORD_NOT_EXIST, "description not exist in db");
						aswlist.add(e);
						continue;
					}
					aswlist.addAll(nodeList);
					XmlBundle.geTimingSQLite().delTimingTask("description", description);
					continue;
				}
				// taskno takes priority when both keys are given; a non-numeric value throws
				// NumberFormatException and aborts the request with PARA_ERROR.
				int tasknoInt = Integer.parseInt(taskno);
				List<PlcTimingItem> tasks = XmlBundle.geTimingSQLite().getTimingTask("taskno", tasknoInt);
				if (tasks.size() == 0) {
					e = errElement(ErrCodeEnum.RECORD_NOT_EXIST, "taskno not exist in db");
					aswlist.add(e);
					continue;
				}
				// The record was fetched before this delete so the reply can echo it; only the
				// first matching record is echoed.
				XmlBundle.geTimingSQLite().delTimingTask("taskno", tasknoInt);
				e = PlcTimingUtil.createTaskElement(_document, tasks.get(0));
				if (e != null) {
					aswlist.add(e);
				}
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
		msg._list = aswlist;
		return msg;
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
