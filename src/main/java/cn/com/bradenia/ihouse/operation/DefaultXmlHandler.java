/*
 * Fallback handler that answers any operation type with a single OPERATION_TYPE_NOT_FOUND error
 * element.
 */
package cn.com.bradenia.ihouse.operation;

import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;

public class DefaultXmlHandler extends XmlHandler{

	@Override
	public XmlMessage handle(XmlMessage msg) throws Exception {
		return errHandle(msg, ErrCodeEnum.OPERATION_TYPE_NOT_FOUND);
	}

}
