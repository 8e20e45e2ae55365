/*
 * Processes one application data item from the sending node, with cmd as the item's command byte.
 */
package cn.com.bradenia.ihouse.payload.app2app;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody;

/**
 * 
 * Handler.java
 * @description:	应用数据处理
 */
public interface Handler {
	public void handle(PlcNodeInfo node, AppBody.Item item, byte cmd);
}
