/*
 * Saves hourly freeze readings reported by a node, but only when the node's user-info TYPE equals
 * LeakageProtection.TYPE and TimerUtil.checkTimer() passes. DATA is a 3-byte header (cid, record
 * count, record width, which must be 4) followed by that many 4-byte records. Each record becomes
 * one FreezeData passed to addHourFreeze. Any exception is logged and not rethrown.
 */
package cn.com.bradenia.ihouse.payload.app2app;

import cn.com.bradenia.ihouse.SQLite.FreezeData;
import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.PlcNodeUserInfo;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.plcHandle.leakage.LeakageProtection;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.TimerUtil;

import java.util.Arrays;

public class PowerEnergy implements Handler {

	@Override
	public void handle(PlcNodeInfo plcNode, AppBody.Item item, byte appCtrl) {
		try {
			PlcNodeUserInfo ui = PlcBundle.getDevSQLite().searchPlcNodeUserInfo("AID", plcNode.AID);
			if(Arrays.equals(LeakageProtection.TYPE, ui.TYPE)){
				if(!TimerUtil.checkTimer()){
					DBGMessage.println(1, "clock is error, not save the freeze data");
					return;
				}
				if(item==null||item.DATA==null||item.DATA.length<3){
					DBGMessage.println(1, "DATA FORMAT ERROR");
					return;
				}
				int pos = 0;
				int cid = item.DATA[pos]&0xff;
				pos += 1;
				int freeze = item.DATA[pos]&0xff;
				pos += 1;
				int type = item.DATA[pos]&0xff;
				pos += 1;
				// Records follow the 3-byte header, so freeze = 3 needs at least 3*4+3 = 15 bytes;
				// any trailing bytes beyond that are ignored.
				if(type!=4||item.DATA.length<freeze*4+3){
					DBGMessage.println(1, "DATA FORMAT ERROR");
					return;
				}
				// Indexes start at 1, so the first record is stored with index 1.
				for(int i=1;i<=freeze;i++){
					FreezeData hf = FreezeData.createHourFreeze(plcNode.AID,
							cid, i, Arrays.copyOfRange(item.DATA, pos, pos+4));
					pos += 4;
					PlcBundle.getDevSQLite().addHourFreeze(hf);
				}
			}
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		}
	}

}
