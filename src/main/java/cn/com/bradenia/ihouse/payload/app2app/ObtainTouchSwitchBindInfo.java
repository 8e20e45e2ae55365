/*
 * Reconciles the user database with a node's full list of touch-switch bindings, adding missing
 * rows and updating rows that differ.
 */
package cn.com.bradenia.ihouse.payload.app2app;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.SQLite.TouchSwitch;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

/**
 * 
 * ObtainTouchSwitchBindInfo.java
 * @description:	触摸开关绑定数据
 */
public class ObtainTouchSwitchBindInfo implements Handler {
	@Override
	public void handle(PlcNodeInfo node, AppBody.Item item, byte cmd) {
		// Data is a run of 6-byte records laid out as in BindTouchSwitch; empty data passes this
		// check and stores nothing.
		if (item.DATA == null || item.DATA.length % 6 != 0) {
			new Exception("data content error!!!").printStackTrace();
			return;
		}

		try {
			// i steps through record starts, e.g. 12 bytes give records at 0 and 6.
			for (int i = 0; i < item.DATA.length - 1; i += 6) {
				int index = i;
				int ch = item.DATA[index++] & 0X00ff;
				int toAid = ToolFunc.byte2intLittleEndian(item.DATA, index, index + 4);
				index += 4;
				int toCh = item.DATA[index++] & 0X00ff;
				

				TouchSwitch touchSwitch = new TouchSwitch(node.AID, ch, toAid, toCh);
				// A null result adds the reported binding; a stored row not equal to it is
				// overwritten by update; both cases log a warning.
				TouchSwitch tmpTouchSwitch = PlcBundle.getUserdataSQLite().get(touchSwitch);

				if (tmpTouchSwitch == null) {
					DBGMessage.println(1, "TouchSwitch table may be confused");
					PlcBundle.getUserdataSQLite().add(touchSwitch);
				} else if (!touchSwitch.equals(tmpTouchSwitch)) {
					DBGMessage.println(1, "TouchSwitch table may be confused");
					PlcBundle.getUserdataSQLite().update(touchSwitch);
				}
			}

		} catch (SQLiteException e) {
			DBGMessage.printExcepiton(e);
		}
	}
}
