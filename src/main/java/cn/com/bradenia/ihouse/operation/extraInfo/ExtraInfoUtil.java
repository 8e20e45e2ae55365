/*
 * Builds the "modelInfo" element that the extra-info handlers return, with the key as text and the
 * value bytes decoded as UTF-8; a null record gives null, which callers skip.
 */
package cn.com.bradenia.ihouse.operation.extraInfo;

import cn.com.bradenia.ihouse.SQLite.ExtraInfo;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExtraInfoUtil {
	private ExtraInfoUtil() {

	}

	static Element createElement(Document document, ExtraInfo value) throws DOMException,
	        UnsupportedEncodingException {
		Element e;
		if (value == null) {
			e = null;
		} else {
			e = document.createElement("modelInfo");
			e.setAttribute("key", "" + value._key);
			// A null value leaves out the value attribute, as with the key-only echo from a
			// delete.
			if (value._value != null) {
				e.setAttribute("value", new String(value._value, "UTF-8"));
			}
		}
		return e;
	}
}
