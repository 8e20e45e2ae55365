/*
 * Marks one room as the node's default. The room name is the bytes before the first zero in DATA.
 * The LcdPlug is built with _default 1 and is added when no stored row matches, otherwise it is
 * passed to updateDefaultRoom.
 */
package cn.com.bradenia.ihouse.payload.app2app;

import cn.com.bradenia.ihouse.SQLite.LcdPlug;
import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.DebugInfo;

import java.util.Arrays;

public class SetLcdDefaultRoom implements Handler {

	@Override
	public void handle(PlcNodeInfo pni, AppBody.Item item, byte arg) {
		if(item.DATA==null){
			new Exception("data content error!!!").printStackTrace();
		}else{
			try {
				LcdPlug lp = new LcdPlug(pni.AID);
				int i = arraySearch(item.DATA, (byte)0);
				// Without a zero byte there is no terminated name, so nothing is written.
				if(i==-1){
					DBGMessage.println(1, DebugInfo._DEBUG_INFO_()+"data format error!!!");
					return;
				}else{
					// For DATA {0x41, 0x42, 0x00, ...}, i is 2, so the room is "AB".
					lp._room = new String(Arrays.copyOf(item.DATA, i));
					lp._default = 1;
					LcdPlug stored = PlcBundle.getUserdataSQLite().get(lp);
					if(stored==null){
						DBGMessage.println(1, DebugInfo._DEBUG_INFO_()+" aid = "+pni.AID+" room = "+lp._room+" info not exist in db");
						PlcBundle.getUserdataSQLite().add(lp);
					}else{
						PlcBundle.getUserdataSQLite().updateDefaultRoom(lp);
					}
				}
			} catch (SQLiteException e) {
				DBGMessage.printExcepiton(e);
			}
		}
	}

	/**
	 * Returns the index of the first byte equal to b, or -1 when data is null or has no such byte.
	 */
	private int arraySearch(byte[] data, byte b) {
		if(data!=null){
			for(int i=0;i<data.length;i++){
				if(data[i]==b){
					return i;
				}
			}
			return -1;
		}else return -1;
	}

}
