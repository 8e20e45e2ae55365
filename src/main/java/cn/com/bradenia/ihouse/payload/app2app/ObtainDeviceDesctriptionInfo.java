/*
 * Stores the description text a node reports in its user info INFO column, writing only when it
 * differs from the stored value.
 */
package cn.com.bradenia.ihouse.payload.app2app;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.PlcNodeUserInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody;
import cn.com.bradenia.ihouse.util.DBGMessage;

/**
 * 
 * ObtainDeviceDesctriptionInfo.java
 * @description:	获取设备描述信息
 */
public class ObtainDeviceDesctriptionInfo implements Handler {
	@Override
	public void handle(PlcNodeInfo node, AppBody.Item item, byte cmd) {
		try {
			if (item.DATA == null) {
				return;
			}

			PlcNodeUserInfo pnui = PlcBundle.getDevSQLite().searchPlcNodeUserInfo("AID", node.AID);
			// A missing user-info row is logged and the item dropped.
			if (pnui == null) {
				new Exception("node user info don't be found!!!").printStackTrace();
				return;
			}

			// The text ends at the first 0 byte, or at the end of the data if there is none:
			// "Lamp" followed by two 0 bytes gives "Lamp".
			int idx = arraySearch(item.DATA, (byte) 0);
			if (idx == -1) {
				idx = item.DATA.length;
			}
			String description = new String(item.DATA, 0, idx);

			if (pnui.INFO == null || pnui.INFO.compareTo(description) != 0) {
				PlcBundle.getDevSQLite().updatePlcNodeUserInfo(node.AID, "INFO", description);
			}
		} catch (SQLiteException e) {
			DBGMessage.printExcepiton(e);
		}
	}

	/**
	 * Index of the first byte equal to target, or -1 when none matches or data is null.
	 */
	private int arraySearch(byte[] data, byte target) {
		if (data != null) {
			for (int index = 0; index < data.length; index++) {
				if (data[index] == target) {

					return index;
				}
			}
		} else {
			return -1;
		}

		return -1;
	}
}
