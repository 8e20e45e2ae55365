/*
 * Registers each room name the node lists, adding a row only for names not already stored. DATA
 * holds names that each end in a zero byte, and begin marks where the current name starts.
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

public class ReadLcdRoomList implements Handler {

	@Override
	public void handle(PlcNodeInfo pni, AppBody.Item item, byte arg) {
		if(item.DATA==null){
			new Exception("data content error!!!").printStackTrace();
		}else{
			try {
				// One LcdPlug is reused, and its _room is overwritten for each name found.
				LcdPlug lp = new LcdPlug(pni.AID);
				int begin = 0;
				for(int i=0;i<item.DATA.length;i++){
					int db=item.DATA[i]&0xff;
					if(db==0){
						// begin == i means a leading or doubled zero, so empty names are skipped;
						// "A\0\0B\0" stores A and B. Bytes after the last zero are never stored.
						if(begin!=i){
							lp._room = new String(Arrays.copyOfRange(item.DATA, begin, i));
							LcdPlug stored = PlcBundle.getUserdataSQLite().get(lp);
							if(stored==null){
								DBGMessage.println(1, DebugInfo._DEBUG_INFO_()+" aid = "+pni.AID+lp._room+" info not exist in db");
								PlcBundle.getUserdataSQLite().add(lp);
							}
						}
						begin = i+1;
					}
				}
			} catch (SQLiteException e) {
				DBGMessage.printExcepiton(e);
			}
		}
	}

}
