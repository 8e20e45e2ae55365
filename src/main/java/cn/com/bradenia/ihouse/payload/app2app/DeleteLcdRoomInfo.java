/*
 * Deletes this node's LCD room entries whose names arrive as 0-terminated strings in the item
 * data.
 */
package cn.com.bradenia.ihouse.payload.app2app;

import cn.com.bradenia.ihouse.SQLite.LcdPlug;
import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.Arrays;

/**
 * 
 * DeleteLcdRoomInfo.java
 * @description:	删除LCD房间信息
 */
public class DeleteLcdRoomInfo implements Handler {
	@Override
	public void handle(PlcNodeInfo node, AppBody.Item item, byte cmd) {
		if (item.DATA == null) {
			new Exception("data content error!!!").printStackTrace();
			return;
		}

		try {
			LcdPlug lcdPlug = new LcdPlug(node.AID);
			int begin = 0;

			for (int i = 0; i < item.DATA.length; i++) {
				int data = item.DATA[i] & 0X00FF;
				// Each 0 byte ends a name; a 0 right after another 0 (begin == i) skips the empty
				// name. For "A\0\0B\0", "A" and "B" are deleted; a final name with no closing 0 is
				// not deleted.
				if (data == 0 && begin != i) {
					lcdPlug._room = new String(Arrays.copyOfRange(item.DATA, begin, i));

					PlcBundle.getUserdataSQLite().delete(lcdPlug);
				}
				if (data == 0) {
					begin = i + 1;
				}
			}
		} catch (SQLiteException e) {
			DBGMessage.printExcepiton(e);
		}

	}
}
