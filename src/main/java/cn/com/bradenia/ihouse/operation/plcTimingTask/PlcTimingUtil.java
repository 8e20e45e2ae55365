/*
 * Turns a stored timing task into a timing DOM element; the get, delete and update handlers all
 * use it, so they reply with tasks in one shape.
 */
package cn.com.bradenia.ihouse.operation.plcTimingTask;

import cn.com.bradenia.ihouse.SQLite.PlcTimingItem;
import cn.com.bradenia.ihouse.util.ToolFunc;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PlcTimingUtil {

	/**
	 * A null task yields null, which callers check. frameBody is written only when present,
	 * encoded by ToolFunc.encode, and a null description becomes the text "null" through
	 * concatenation.
	 */
	public static Element createTaskElement(Document document, PlcTimingItem task) {
		Element e;
		if (task == null)
			e = null;
		else {
			e = document.createElement("timing");
			e.setAttribute("taskno", "" + task.getTaskNo());
			e.setAttribute("aid", "" + task.getAid());
			if (task.getFrameBody() != null)
				e.setAttribute("frameBody", ToolFunc.encode(task.getFrameBody()));
			e.setAttribute("fireTime", task.getFireTime());
			e.setAttribute("nextTime", task.getNextTime());
			e.setAttribute("priority", "" + task.getPriority());
			e.setAttribute("state", "" + task.getState());
			e.setAttribute("description", "" + task.getDescription());
		}
		return e;
	}
}
