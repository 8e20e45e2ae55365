/*
 * Removes the touch-switch row for one channel of the node. DATA must be exactly one byte, read
 * unsigned as a channel from 0 to 255, and delete runs only when isExist reports the row.
 */
package cn.com.bradenia.ihouse.payload.app2app;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.SQLite.TouchSwitch;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody;
import cn.com.bradenia.ihouse.util.DBGMessage;

public class UnbindTouchSwitch implements Handler {

	@Override
	public void handle(PlcNodeInfo plcNode, AppBody.Item item, byte appCtrl) {
		if(item.DATA!=null&&item.DATA.length==1){
			try{
				int ch = item.DATA[0]&0xff;
				TouchSwitch ts = new TouchSwitch(plcNode.AID, ch, 0, 0);
				if(PlcBundle.getUserdataSQLite().isExist(ts)){
					PlcBundle.getUserdataSQLite().delete(ts);
				}
			}catch (SQLiteException e) {
				DBGMessage.printExcepiton(e);
			}
		}else{
			// DATA that is null or not exactly one byte long only prints a stack trace.
			new Exception("data content error!!!").printStackTrace();
		}
	}

}
