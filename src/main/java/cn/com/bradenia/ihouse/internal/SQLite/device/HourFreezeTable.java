/*
 * Keeps on-the-hour freeze data blobs per aid, cbid and time in SQLite and turns them into
 * FreezeData objects. Every insert first drops rows at or before a cutoff 345600 seconds back,
 * then inserts only when isExist finds no row with the same key. getHourFreeze(aid, cbid, n) looks
 * up one exact time per past hour and fills gaps with placeholders.
 * getAllLeakageProtectionHourFreeze walks every cbid 0 row by offset. Both reads map the first
 * result row by column position through the private getHourFreeze(String).
 */
package cn.com.bradenia.ihouse.internal.SQLite.device;

import android.database.Cursor;

import cn.com.bradenia.ihouse.SQLite.FreezeData;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.internal.SQLite.AbstractTable;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.TimerUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class HourFreezeTable extends AbstractTable {

	public HourFreezeTable(DatabaseHelper helper) {
		super("HourFreeze", helper);
		
	}

	@Override
	protected String getCreateTableSql() {
		return "CREATE TABLE [HourFreeze] ("//整点冻结数据
				+ " [aid] INTEGER, "
				+ " [cbid] INTEGER, "
				+ " [time] TEXT, "
				+ "[data] BLOB, "
				+ "PRIMARY KEY([aid], [cbid], [time]));";	
	}
	
	/** 
	 * <p>Description: add freezeData to hourfreezetable<p>
	 * @param freezeData
	 * @throws Exception
	 */
	public void addHourFreeze(FreezeData freezeData) throws Exception{
		// The purge runs first, even when the argument is null, so every call trims old rows.
		deleteExpiredData();
		if(freezeData == null){
			DBGMessage.println(1, "freezeData is null!");
		}else if(isExist(freezeData) == false){	
			String sql = "INSERT INTO [HourFreeze] VALUES(?1,?2,?3,?4)";
			List<Object> params = new ArrayList<Object>();
			params.add(freezeData.getAid());
			params.add(freezeData.getCbid());
			params.add(freezeData.getTime());
			params.add(freezeData.getData());
			helper.do_exec(sql, params.toArray());
		}
				
	}
	/** 
	 * <p>Description: delete all the data with aid from hourfreezetable<p>
	 * @param aid
	 * @throws SQLiteException
	 */
	public void deleteHourFreezeByAid(int aid) throws SQLiteException{
		String sql = "DELETE FROM [HourFreeze] WHERE aid = " + aid;
		helper.do_exec(sql);
	}
	/** 
	 * <p>Description: delete the data of aid and cbid from hourfreezetable<p>
	 * @param aid
	 * @param cbid
	 * @throws SQLiteException
	 */
	public void deleteHourFreezeByCbid(int aid,int cbid) throws SQLiteException{
		String sql = "DELETE FROM [HourFreeze] WHERE aid = " + aid + " AND " + "cbid = " + cbid;
		helper.do_exec(sql);
	}
	
	/** 
	 * <p>Description: get the recent hour freezes of aid and cbid <p>
	 * @param aid
	 * @param cbid
	 * @param freezeDataNumb
	 * @return
	 * @throws Exception
	 */
	public List<FreezeData> getHourFreeze(int aid,int cbid,int freezeDataNumb) throws Exception{
		List<FreezeData> list = new ArrayList<FreezeData>();
		// i runs from 1 to n, so the list always has n entries, with slot i-1 holding hour i. For
		// example, n = 3 with only hour 2 stored gives placeholder, stored row, placeholder. An n
		// of zero or less gives an empty list.
		for (int i = 1; i <= freezeDataNumb; i++) {			
			String time = TimerUtil.getLastHourTime(i);
            String sql = "SELECT * FROM [HourFreeze] " + "WHERE aid = "
                    + aid + " AND cbid = " + cbid + " AND time = " + "'" + time + "'";
            
            // The match is on the exact time string from TimerUtil.getLastHourTime(i), so a stored
            // row must carry that same text to be found.
            FreezeData freezeData = getHourFreeze(sql);
            
            if(freezeData == null){
            	freezeData = FreezeData.createNullHourFreeze(aid, cbid, i);         	
            }
           
            list.add(freezeData);
		}
		
		return list;
		
	}
	
	/** 
	 * <p>Description: judge freeze is existent or not<p>
	 * @param freezeData
	 * @return
	 * @throws SQLiteException
	 * @throws ParseException
	 */
	public boolean isExist(FreezeData freezeData) throws SQLiteException, ParseException {

		boolean isExist = false;
		if (freezeData != null) {
			String sql = "SELECT Count(*) FROM [HourFreeze] " + "WHERE aid = "
					+ freezeData.getAid() + " AND cbid = " + freezeData.getCbid()
					+ " AND time = " + "'" + freezeData.getTime() + "'";
			
			int freezeDataNumb = helper.do_search_return_int(sql);
			// Any nonzero count means the row is present; a null argument returns false without a
			// query.
			if (freezeDataNumb != 0) {
				isExist = true;
			}
		}
		return isExist;

	}
	/** 
	 * <p>Description: obtain the freeze of leakageprotection<p>
	 * @return
	 * @throws SQLiteException
	 */
	public List<FreezeData> getAllLeakageProtectionHourFreeze() throws SQLiteException{
		// Covers cbid 0 rows across all aids; the list follows the order SQLite yields for the
		// unsorted offset queries.
		String sql = "SELECT COUNT(*) FROM [HourFreeze] WHERE cbid = 0";
        int recordsnum = helper.do_search_return_int(sql);
        List<FreezeData> list = new ArrayList<FreezeData>();
        
        FreezeData freezeData;
        for(int i = 0; i < recordsnum; i++){
            sql = "SELECT * FROM [HourFreeze] WHERE cbid = 0" + " LIMIT 1 OFFSET ";
            sql = sql + i;
            freezeData = getHourFreeze(sql);
            if(freezeData != null){
                list.add(freezeData);
            }
        }
        
        return list;
	}
	
	
	private FreezeData getHourFreeze(String sql) throws SQLiteException{
		FreezeData freezeData = null;
		Cursor cursor = helper.getReadableDatabase().rawQuery(sql,null);
		 // Columns are read in schema order aid, cbid, time, data, and the cursor is closed on
		 // both branches.
		 if (cursor.moveToNext() == false) {			 
	            cursor.close();
	        }else {
	            int aid = cursor.getInt(0);
	            int cbid = cursor.getInt(1);
	            String time = cursor.getString(2);
	            byte[] data = cursor.getBlob(3);
	            cursor.close();
	            freezeData = FreezeData.createFreeze(aid, cbid, time, data);
	        }
		return freezeData;
	}
    
   
    /**
     * <p>Description: delete data saved more than 4 days ago</p>
     * @throws Exception
     */
    private void deleteExpiredData() throws Exception{
    	
    	String sql;
    	
    	String currentDate = TimerUtil.getDateTimeofNow2();
    	// 4 x 86400 = 345600 seconds, computed in int and then widened to long.
    	long secondsOfFourdays = 60 * 60 * 24 * 4;
    	String lastDate = TimerUtil.getPreviousDateTime(currentDate, secondsOfFourdays);
    	
    	// The cutoff compares as text, so a row is deleted when its time string sorts at or before
    	// lastDate.
    	sql = "DELETE FROM [HourFreeze] WHERE time <= " + "'" + lastDate + "'" + ";";
        helper.do_exec(sql); 	
    	
    }

}
