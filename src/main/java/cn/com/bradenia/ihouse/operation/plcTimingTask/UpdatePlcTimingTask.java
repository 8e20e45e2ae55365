/*
 * Changes stored timing tasks field by field from the attributes of each timing element in the
 * request, then answers with each task as it reads after the changes. A task must already exist
 * under taskno. Each non-empty attribute among aid, frameBody, fireTime, state and description is
 * written by its own updateTimingTask call, in that order. Changing fireTime, or setting state to
 * 0, also recomputes nextTime from the current time. Missing tasks or devices add error elements
 * and the loop continues, while a non-numeric value or any other exception ends the whole reply
 * with one error code.
 */
package cn.com.bradenia.ihouse.operation.plcTimingTask;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.PlcTimingItem;
import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.XmlService.main.XmlBundle;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.TimerUtil;
import cn.com.bradenia.ihouse.util.TimingUtil;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * update a PLC timing_scene task
 */
public class UpdatePlcTimingTask extends XmlHandler {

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
		for (int i = 0; i < taskList.size(); i++) {
			try {
				Element e = taskList.get(i);
				String tmp = e.getAttribute("taskno");
				// taskno is required here; an absent or non-numeric value throws
				// NumberFormatException and aborts the request with PARA_ERROR.
				int taskno = Integer.parseInt(tmp);
				List<PlcTimingItem> items = XmlBundle.geTimingSQLite().getTimingTask("taskno", taskno);
				if (items.size() == 0) {
					e = errElement(ErrCodeEnum.RECORD_NOT_EXIST, "taskno not exist in db");
					aswlist.add(e);
					continue;
				}
				tmp = e.getAttribute("aid");
				// The device must exist in the device database before the task is pointed at it.
				// If it does not, this item gets an error and none of its other fields are
				// written, because aid is the first field changed.
				if (tmp.compareTo("") != 0) {
					int aid = Integer.parseInt(tmp);
					PlcNodeInfo node = XmlBundle.getDevSQLite().searchPlcNode("AID", aid);
					if (node == null) {
						e = errElement(ErrCodeEnum.DEVICE_NOT_EXIST, "aid not exist");
						aswlist.add(e);
						continue;
					}
					XmlBundle.geTimingSQLite().updateTimingTask(taskno, "aid", aid);
				}
				String tmp1 = e.getAttribute("frameBody");
				if (tmp1.compareTo("") != 0) {
					// The attribute text is decoded with ToolFunc.decode and stored as raw bytes.
					byte[] frameBody = ToolFunc.decode(tmp1);
					XmlBundle.geTimingSQLite().updateTimingTask(taskno, "frameBody", frameBody);
				}
				tmp1 = e.getAttribute("fireTime");
				if (tmp1.compareTo("") != 0) {
					String now = TimerUtil.getDateTimeofNow2();
					// The first character of the new fireTime is dropped before the next firing
					// time is computed against the current time; the stored fireTime keeps that
					// character.
					String nextTime = TimingUtil.getNextTime(tmp1.substring(1), now);
					// fallback when no next fire time can be computed
					if (nextTime == null) {
						nextTime = "120101000000";
					}
					// fireTime and nextTime are written together so the stored schedule and its
					// next firing agree.
					XmlBundle.geTimingSQLite().updateTimingTask(taskno, "fireTime", tmp1);
					XmlBundle.geTimingSQLite().updateTimingTask(taskno, "nextTime", nextTime);
				}
				tmp1 = e.getAttribute("state");
				if (tmp1.compareTo("") != 0) {
					int state = Integer.parseInt(tmp1);
					// State 0 recomputes nextTime from the stored fireTime, re-read here so that a
					// fireTime changed earlier in the same element is used. For example,
					// taskno="5" state="0" reads task 5, drops the first character of its
					// fireTime, computes the next time from now, then stores nextTime and state 0.
					if (state == 0) {
						PlcTimingItem item = XmlBundle.geTimingSQLite().getTimingTask("taskno", taskno).get(0);
						String fireTime = item.getFireTime();
						// Guards substring(1) against a null or empty value.
						if (fireTime != null && fireTime.length() > 0) {
							fireTime = fireTime.substring(1);
						}
						String nextTime = TimingUtil.getNextTime(fireTime, TimerUtil.getDateTimeofNow2());
						if (nextTime == null) {
							nextTime = "120101000000";
						}
						XmlBundle.geTimingSQLite().updateTimingTask(taskno, "nextTime", nextTime);
					}
					XmlBundle.geTimingSQLite().updateTimingTask(taskno, "state", state);
				}
				tmp1 = e.getAttribute("description");
				if (tmp1.compareTo("") != 0) {
					XmlBundle.geTimingSQLite().updateTimingTask(taskno, "description", tmp1);
				}
				// Re-read after all writes so the reply shows the stored result rather than the
				// request's values.
				PlcTimingItem item = XmlBundle.geTimingSQLite().getTimingTask("taskno", taskno).get(0);
				e = PlcTimingUtil.createTaskElement(_document, item);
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

}
