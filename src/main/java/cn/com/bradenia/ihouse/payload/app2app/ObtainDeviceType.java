/*
 * Handles a node's device-type reply: marks the node as joined and registered, then stores its
 * 8-byte type as a hex string in the user info TYPE column when it has changed.
 */
package cn.com.bradenia.ihouse.payload.app2app;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.PlcNodeUserInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.Arrays;

/**
 * 
 * ObtainDeviceType.java
 * 
 * @description: 获取设备类型，设备类型固定为8字节
 */
public class ObtainDeviceType implements Handler {
	@Override
	public void handle(PlcNodeInfo node, AppBody.Item item, byte cmd) {
		try {
			// The flags are set in memory and in the database before the data is checked, so even
			// a reply with bad data marks the node.
			if (node.JOINING == 0) {
				node.JOINING = 1;
				PlcBundle.getDevSQLite().updatePlcNode(node.AID, "JOINING", node.JOINING);
			}

			if (node.REGSUCC == 0) {
				node.REGSUCC = 1;
				PlcBundle.getDevSQLite().updatePlcNode(node.AID, "REGSUCC", node.REGSUCC);
			}

			if (item.DATA == null || item.DATA.length != 8) {
				return;
			}

			PlcNodeUserInfo pnui = PlcBundle.getDevSQLite().searchPlcNodeUserInfo("AID", node.AID);
			if (pnui == null) {
				new Exception("node user info don't be found!!!").printStackTrace();
				return;
			}

			// Skips the write when the stored bytes equal the reported ones.
			if (pnui.TYPE == null || !Arrays.equals(pnui.TYPE, item.DATA)) {
				PlcBundle.getDevSQLite().updatePlcNodeUserInfo(node.AID, "TYPE", ToolFunc.hex2String(item.DATA));
			}
		} catch (SQLiteException e) {
			DBGMessage.printExcepiton(e);
		}
	}
}
