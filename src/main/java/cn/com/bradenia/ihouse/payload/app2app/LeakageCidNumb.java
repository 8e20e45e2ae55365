/*
 * Syncs a node's leakage-protection map rows with the breaker channel number it reports: GET fills
 * in missing channels, SET deletes rows.
 */
package cn.com.bradenia.ihouse.payload.app2app;

import cn.com.bradenia.ihouse.SQLite.LeakageProtectionMap;
import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.IAppBodyCMD;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.List;

/**
 * 
 * LeakageCidNumb.java
 * 
 * @description: 漏电保护设备绑定的断路器通道数目
 */
public class LeakageCidNumb implements Handler {
	@Override
	public void handle(PlcNodeInfo node, AppBody.Item item, byte cmd) {
		try {
			List<LeakageProtectionMap> list = PlcBundle.getDevSQLite().getCircuitBreakerByAid(node.AID);
			// Read unsigned from the first data byte; empty or null data throws here and is only
			// logged by the catch below.
			int numb = item.DATA[0] & 0X00FF;

			switch (cmd) {
			case IAppBodyCMD.GET: // read
				readLeakageCidNumb(node, list, numb);
				break;
			case IAppBodyCMD.SET: // delete
				// 255 means delete every row for this node; any other value deletes only that
				// channel.
				if (numb == 255) {
					PlcBundle.getDevSQLite().deleteLeakageProtectionMapByAid(node.AID);
				} else {
					PlcBundle.getDevSQLite().deleteLeakageProtectionMap(node.AID, numb);
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		}
	}

	/**
	 * Adds an empty-named row for each channel id 0..numb missing from list, e.g. numb 3 with rows
	 * {0, 2} adds 1 and 3. The loop is skipped whenever list already has numb + 1 rows, whatever
	 * their ids.
	 */
	private void readLeakageCidNumb(PlcNodeInfo node, List<LeakageProtectionMap> list, int numb) throws SQLiteException {
		if (list.size() - 1 != numb) {
			for (int i = 0; i <= numb; i++) {
				boolean found = false;

				for (int j = 0; j < list.size(); j++) {
					LeakageProtectionMap map = list.get(j);
					if (i == map.getCbid()) {
						found = true;
						break;
					}
				}

				if (!found) {
					PlcBundle.getDevSQLite().addLeakageProtectionMap(LeakageProtectionMap.createLeakageProtectionMap(node.AID, i, ""));
				}
			}
		}
	}
}
