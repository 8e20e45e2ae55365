/*
 * Keeps monthly freeze data blobs per aid, cbid and time in SQLite and turns them into FreezeData
 * objects. addMonthFreeze drops rows at or before a cutoff 31,536,000 seconds back, then inserts
 * with no prior existence check. A repeated aid, cbid and time therefore meets the primary key.
 * isExist is the package-level key check. getMonthFreeze(aid, cbid, n) matches one exact time per
 * past month and fills gaps with placeholders, and getAllLeakageProtectionMonthFreeze walks every
 * cbid 0 row by offset, both mapping rows through the private getMonthFreeze(String).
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

public class MonthFreezeTable extends AbstractTable {

	public MonthFreezeTable(DatabaseHelper helper) {
		super("MonthFreeze", helper);

	}

	@Override
	protected String getCreateTableSql() {
		return "CREATE TABLE [MonthFreeze] (" // 月冻结数据
				+ " [aid] INTEGER, " + " [cbid] INTEGER, "
				+ " [time] TEXT, " + "[data] BLOB, "
				+ "PRIMARY KEY([aid], [cbid], [time]));";
	}

	/**
	 * <p>Description: add freezeData to monthFreezetable<p>
	 * @param freezeData
	 * @throws Exception
	 */
	public void addMonthFreeze(FreezeData freezeData) throws Exception {
		// The purge runs first, even when freezeData is null, which then returns after logging.
		deleteExpiredData();
		if (freezeData == null) {
			DBGMessage.println(1, "freezeData is null!");
			return;
		}else {
			// Values are bound as ?1 to ?4 in schema order aid, cbid, time, data.
			String sql = "INSERT INTO [MonthFreeze] VALUES(?1,?2,?3,?4)";
			List<Object> params = new ArrayList<Object>();
			params.add(freezeData.getAid());
			params.add(freezeData.getCbid());
			params.add(freezeData.getTime());
			params.add(freezeData.getData());
			helper.do_exec(sql, params.toArray());
		}

	}
	
	/** 
	 * <p>Description: judge freeze is existent or not<p>
	 * @param freezeData
	 * @return
	 * @throws SQLiteException
	 * @throws ParseException
	 */
	boolean isExist(FreezeData freezeData) throws SQLiteException, ParseException {
		boolean isExist = false;
		if (freezeData != null) {
			String sql = "SELECT Count(*) FROM [MonthFreeze] WHERE aid = "
			          + freezeData.getAid() + " AND cbid = " + freezeData.getCbid() 
			          + " AND time = " + "'" + freezeData.getTime()+ "'";
			  
			// Any nonzero count means the row is present; a null argument returns false without
			// querying.
			int freezeDataNumb = helper.do_search_return_int(sql);
			
			if(freezeDataNumb != 0){
				isExist = true;
			}
		}
		return isExist;
		
	}
	
	/** 
	 * <p>Description: delete all the data with aid from monthfreezetable<p>
	 * @param aid
	 * @throws SQLiteException
	 */
	public void deleteMonthFreezeByAid(int aid) throws SQLiteException{
		// Removes every cbid of the aid, including cbid 0.
		String sql = "DELETE FROM [MonthFreeze] WHERE aid = " + aid;
		helper.do_exec(sql);
	}
	/** 
	 * <p>Description: delete the data of aid and cbid from monthfreezetable<p>
	 * @param aid
	 * @param cbid
	 * @throws SQLiteException
	 */
	public void deleteMonthFreeze(int aid,int cbid) throws SQLiteException{
		String sql = "DELETE FROM [MonthFreeze] WHERE aid = " + aid + " AND " + "cbid = " + cbid;
		helper.do_exec(sql);
	}
	
	/** 
	 * <p>Description: get the recent month freezes of aid and cbid <p>
	 * @param aid
	 * @param cbid
	 * @param freezeDataNumb
	 * @return
	 * @throws SQLiteException
	 * @throws ParseException
	 */
	public List<FreezeData> getMonthFreeze(int aid,int cbid,int freezeDataNumb) throws SQLiteException, ParseException{
		List<FreezeData> list = new ArrayList<FreezeData>();
		// i runs from 1 to n, giving exactly n entries, with slot i-1 for month i. For example, n
		// = 12 with 10 stored months yields 10 stored rows and 2 createNullMonthFreeze
		// placeholders. An n of zero or less gives an empty list.
		for (int i = 1; i <= freezeDataNumb; i++) {			
			String time = TimerUtil.getLastMonthTime(i);
            String sql = "SELECT * FROM [MonthFreeze] " + "WHERE aid = "
                    + aid + " AND cbid = " + cbid + " AND time = " + "'" + time + "'";
             
            // The match is on the exact time text from TimerUtil.getLastMonthTime(i).
            FreezeData freezeData = getMonthFreeze(sql);
            
            if(freezeData == null){
            	freezeData = FreezeData.createNullMonthFreeze(aid, cbid, i);            	
            }
           
            list.add(freezeData);
		}
		
		return list;
		
	}
	/** 
	 * <p>Description: obtain the freeze of leakageprotection<p>
	 * @return
	 * @throws SQLiteException
	 */
	public List<FreezeData> getAllLeakageProtectionMonthFreeze() throws SQLiteException{
		String sql = "SELECT COUNT(*) FROM [MonthFreeze] WHERE cbid = 0";
        int recordsnum = helper.do_search_return_int(sql);
        List<FreezeData> list = new ArrayList<FreezeData>();
        
        FreezeData freezeData;
        // The count bounds the loop; a null row at any offset is skipped, so the list may be
        // shorter than the count.
        for(int i = 0; i < recordsnum; i++){
        	sql = "SELECT * FROM [MonthFreeze] WHERE cbid = 0" + " LIMIT 1 OFFSET ";
            sql = sql + i;
            freezeData = getMonthFreeze(sql);
            if(freezeData != null){
            	list.add(freezeData);
            }
        }
        
        return list;
	}
	
	
	private FreezeData getMonthFreeze(String sql) throws SQLiteException{
		FreezeData freezeData = null;
		Cursor cursor = helper.getReadableDatabase().rawQuery(sql,null);
		 // Columns are read by position aid, cbid, time, data, and the cursor is closed before
		 // returning on both branches.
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
    
    // Deletes data saved more than one year ago.
    private void deleteExpiredData() throws Exception {
    	
        String sql;
    	
    	String currentDate = TimerUtil.getDateTimeofNow2();
    	// 365 x 86400 = 31,536,000 seconds, which fits in int; the span is a fixed 365 days.
    	long secondsOfOneYear = 60 * 60 * 24 * 365;
    	String lastDate = TimerUtil.getPreviousDateTime(currentDate, secondsOfOneYear);
    	
    	// The cutoff compares as text, so a row is deleted when its time string sorts at or before
    	// lastDate.
    	sql = "DELETE FROM [MonthFreeze] WHERE time <= " + "'" + lastDate + "'" + ";";
        helper.do_exec(sql);    	  
         
    }

}
