/*
 * Handler for the plug-control identifier; its handle method is empty, so such items cause no
 * change.
 */
package cn.com.bradenia.ihouse.payload.app2app;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody;

/**
 * 
 * ControlPlug.java
 * @description:	控制插座
 */
public class ControlPlug implements Handler {
	@Override
	public void handle(PlcNodeInfo node, AppBody.Item item, byte cmd) {
	}
}
