/*
 * Turns VirtualDevice records into vdevice DOM elements for the handlers' answers. Numeric fields
 * are written as decimal strings, and text fields are copied as they are.
 */
package cn.com.bradenia.ihouse.operation.virtualDevice;

import cn.com.bradenia.ihouse.SQLite.VirtualDevice;
import cn.com.bradenia.ihouse.operation.XmlHandler;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VirtualDeviceUtil {
	/**
	 * Returns null for a null device, which is why callers check the result before adding it. The
	 * element is created by the given document, so it belongs to the response document.
	 */
	public static Element createElement(Document document, VirtualDevice virtualDevice) {
		if (virtualDevice == null) {
			return null;
		}
		Element e = document.createElement("vdevice");
		e.setAttribute("id", "" + virtualDevice.getId());
		e.setAttribute("name", virtualDevice.getName());
		e.setAttribute("type", virtualDevice.getType());
		e.setAttribute("aid", "" + virtualDevice.getAid());
		e.setAttribute("channel", "" + virtualDevice.getChannel());
		e.setAttribute("rid", virtualDevice.getRid());
		return e;
	}
	
	/**
	 * Adds one entry per device in list order, so an empty list gives an empty node list.
	 */
	public static XmlHandler.MyNodeList createElements(Document document, List<VirtualDevice> virtualDevices) {
		XmlHandler.MyNodeList list = new XmlHandler.MyNodeList();
		for (int i = 0; i < virtualDevices.size(); i++) {
			Element e = createElement(document, virtualDevices.get(i));
			list.add(e);
		}
		return list;
	}
}
