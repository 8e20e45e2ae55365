/*
 * Stores the room record a node sends: the room name is the bytes before the first zero, and the
 * whole DATA array is kept as _info. A row is added when none is stored, and rewritten through
 * updateRoomInfo only when the stored row does not equal the new one.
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

public class SetLcdRoomInfo implements Handler {

	@Override
	public void handle(PlcNodeInfo pni, AppBody.Item item, byte arg) {
		if(item.DATA==null){
			new Exception("data content error!!!").printStackTrace();
		}else{
			try {
				LcdPlug lp = new LcdPlug(pni.AID);
				int i = arraySearch(item.DATA, (byte)0);
				if(i==-1){
					DBGMessage.println(1, DebugInfo._DEBUG_INFO_()+"data format error!!!");
					return;
				}else{
					lp._room = new String(Arrays.copyOf(item.DATA, i));
					// _info keeps the full array, including the name and its zero terminator, not
					// only the bytes after it.
					lp._info = item.DATA;
					LcdPlug stored = PlcBundle.getUserdataSQLite().get(lp);
					if(stored==null){
						PlcBundle.getUserdataSQLite().add(lp);
					}else if(!stored.equals(lp)){
						PlcBundle.getUserdataSQLite().updateRoomInfo(lp);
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
