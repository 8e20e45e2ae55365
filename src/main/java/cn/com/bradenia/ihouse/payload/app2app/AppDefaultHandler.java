/*
 * Handler for data identifiers with no defined processing; the item is accepted and dropped with
 * no effect.
 */
package cn.com.bradenia.ihouse.payload.app2app;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody;

/**
 * 
 * AppDefaultHandler.java
 * @description:	未定义的应用层数据类型
 */
public class AppDefaultHandler implements Handler {
	@Override
	public void handle(PlcNodeInfo node, AppBody.Item item, byte cmd) {
		//ignore
	}
}
