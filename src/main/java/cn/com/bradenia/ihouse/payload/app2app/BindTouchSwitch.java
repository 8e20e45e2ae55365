/*
 * Records one touch-switch binding reported by a node, inserting it into the user database or
 * updating the existing row.
 */
package cn.com.bradenia.ihouse.payload.app2app;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.SQLite.TouchSwitch;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

public class BindTouchSwitch implements Handler {
	
	/**
	 * 1 byte source channel, 4 bytes target AID, 1 byte target channel.
	 */
	private static final int DATA_LENGTH = 6;
	
	@Override
	public void handle(PlcNodeInfo node, AppBody.Item item, byte cmd) {
		// Wrong length is only logged; nothing is thrown and nothing is stored.
		if(item.DATA == null || item.DATA.length != DATA_LENGTH){
			new Exception("data content error!!!").printStackTrace();
			return;
		}

		int index = 0;
		
		try {
			// Masking with 0xff reads the channel unsigned, so byte 0xFF gives 255, not -1.
			int ch = item.DATA[index++] & 0X00ff;
			int toAid = ToolFunc.byte2intLittleEndian(item.DATA, index, index + 4);
			index += 4;
			int toCh = item.DATA[index++] & 0X00ff;
			
			TouchSwitch touchSwitch = new TouchSwitch(node.AID, ch, toAid, toCh);
			
			if(PlcBundle.getUserdataSQLite().isExist(touchSwitch)){
				PlcBundle.getUserdataSQLite().update(touchSwitch);
			}else{
				PlcBundle.getUserdataSQLite().add(touchSwitch);
			}
			
		} catch (SQLiteException e) {
			DBGMessage.printExcepiton(e);
		}
	}
}
