/*
 * Stores events in an SQLite table keyed by aid and time, each carrying a frame blob, and reads
 * them back as Event objects. addEvent trims the table before every insert: first the whole table,
 * then the event's own aid. After the insert, the table holds at most 2000 rows and that aid at
 * most 50. The Event read methods count or bound the rows, then fetch one row per query with LIMIT
 * 1 OFFSET i through getEventInfo, and collect the non-null results. The lists come back with time
 * text running from newest to oldest.
 */
package cn.com.bradenia.ihouse.internal.SQLite.device;

import android.database.Cursor;

import cn.com.bradenia.ihouse.SQLite.Event;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.internal.SQLite.AbstractTable;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

public class EventInfoTable extends AbstractTable{
	/**
	 * Whole-table cap used by checkOverflow; cap - 1 is also the OFFSET of the cutoff row it looks
	 * up.
	 */
	private final static int MAX_RECORD_NUMBER = 2000;
	/**
	 * Per-aid cap used by checkOverFlowByAID in the same way, with cap - 1 as the cutoff OFFSET.
	 */
	private final static int MAX_RECORD_NUMBER_OF_AID = 50;
	public EventInfoTable(DatabaseHelper helper) {
		super("EventInfo", helper);
	}
	@Override
	protected String getCreateTableSql() {
		// The composite primary key allows one event per aid per time string, and the column order
		// aid, time, frame is what getEventInfo reads by position.
		return "CREATE TABLE [EventInfo] ("//事件信息表
				+ "[aid] INTEGER, "
				+ "[time] TEXT, "
				+ "[frame] BLOB, "
				+ "PRIMARY KEY ([aid], [time]));";
		
	}	
	
	/** 
	 * <p>Description: obtain eventinfo from database<p>
	 * @param sql
	 * @return
	 * @throws SQLiteException
	 */
	private Event getEventInfo(String sql) throws SQLiteException{
		Event event = null ;
		Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
		// Only the first result row is read; an empty result leaves event null, which every caller
		// skips.
		if(cursor.moveToNext()){
			int aid = cursor.getInt(0);
			String time = cursor.getString(1);
			byte[] data = cursor.getBlob(2);
			event =  Event.createEvent(aid, time, data);
		}
		cursor.close();
		return event;
		
	}
	/** 
	 * <p>Description: add event into eventinfotable<p>
	 * @param event
	 * @throws SQLiteException
	 */
	public void addEvent(Event event) throws SQLiteException{
		// A null event is only logged at level 1; nothing is thrown and no trimming happens.
		if(event == null){
			DBGMessage.println(1, "event is null in addEvent() function");
		}else{
		    // Both trims run before the insert, so the new row is never among the deleted ones;
		    // the per-aid count is taken after the global trim may already have removed some of
		    // this aid's rows.
		    checkOverflow();  
		    checkOverFlowByAID(event.getAid());
			// Values are bound as ?1 to ?3; repeating an existing aid and time meets the primary
			// key.
			String sql = "INSERT INTO [EventInfo] VALUES(?1,?2,?3)";
			List<Object> params = new ArrayList<Object>();
			params.add(event.getAid());
			params.add(event.getTime());
			params.add(event.getFrame());			
			helper.do_exec(sql, params.toArray());
		}
	}
	
	/** 
	 * <p>Description: delete the eventinfo of aid<p>
	 * @param aid
	 * @throws SQLiteException
	 */
	public void deleteEvent(int aid) throws SQLiteException{
		String sql = "DELETE FROM [EventInfo] WHERE aid = " + aid;
		helper.do_exec(sql);
	}
	private int obtainRecordsNumber() throws SQLiteException {
		String sql = "SELECT COUNT(*) FROM [EventInfo];";
		int recordnumb = helper.do_search_return_int(sql);
		// A negative count from do_search_return_int becomes an SQLiteException, so callers only
		// ever see zero or more.
		if(recordnumb < 0){
			throw new SQLiteException("obtain eventInfo records number failure!!!");
		}
		return recordnumb;
	}
	/** 
	 * <p>Description: obtain the eventlist of aid<p>
	 * @param aid
	 * @return
	 * @throws SQLiteException
	 */
	public List<Event> getEventInfoByAid(int aid,int count) throws SQLiteException{
		List<Event> eventlist = new ArrayList<Event>();
		Event event = null;
		String sql = null;
		// Each pass asks for the i-th newest event of the aid. For example, count 5 with 3 stored
		// rows yields 3 events, because offsets 3 and 4 return null. A count of zero or less gives
		// an empty list.
		for(int i =0; i<count; i++){
		    sql = "SELECT * FROM [EventInfo] WHERE aid = " + aid + " ORDER BY TIME DESC LIMIT 1 OFFSET ";
		    sql = sql + i;
		    event = getEventInfo(sql);
		    if(event != null){
		        eventlist.add(event);
		    }
		}
		return eventlist;
	}
	
	/** 
	 * <p>Description: obtain the eventlist of aid<p>
	 * @param aid
	 * @return
	 * @throws SQLiteException
	 */
	public List<Event> getAllEventInfoByAid(int aid) throws SQLiteException{
	    
        String sql = "SELECT COUNT(*) FROM [EventInfo] WHERE aid = " + aid;
        // This unchecked count bounds the loop; the rows are then fetched one by one, newest time
        // first.
        int numb = helper.do_search_return_int(sql);
        
		List<Event> eventlist = new ArrayList<Event>();
		Event event = null;
		for(int i =0; i<numb; i++){
		    sql = "SELECT * FROM [EventInfo] WHERE AID = " + aid + " ORDER BY TIME DESC LIMIT 1 OFFSET ";
		    sql = sql + i;
		    event = getEventInfo(sql);
		    if(event != null){
		        eventlist.add(event);
		    }
		}
		return eventlist;
	}	
	
	/** 
	 * <p>Description: obtain the eventinfolist from eventinfotable<p>
	 * @return
	 * @throws SQLiteException
	 */
	public List<Event> getAllEventInfo() throws SQLiteException{
		// The checked count is used here, so a failed count throws rather than yielding an empty
		// list.
		int recordsnumb = obtainRecordsNumber();
		List<Event> eventlist = new ArrayList<Event>();
		Event event = null;
		String sql = null;
	    for (int i = 0; i < recordsnumb; i++) {
            sql = "SELECT * FROM [EventInfo] ORDER BY TIME DESC LIMIT 1 OFFSET ";
            sql += i;
            event = getEventInfo(sql);
            if(event != null){
                eventlist.add(event);
            }
        }
        return eventlist;
	}
	
	/**
	 * <p>Description: check up if the records is 2000 and delete the old one<p>
	 * @throws SQLiteException
	 */
	private void checkOverflow() throws SQLiteException{
	    String sql ;	  
	    int recordsnumb =  obtainRecordsNumber();
	    // Trimming happens only at or above the cap. With exactly 2000 rows, OFFSET 1999 picks the
	    // oldest time in text order, and the delete removes it, leaving room for the insert.
	    if(recordsnumb >= MAX_RECORD_NUMBER){
    	    sql = "SELECT time FROM [EventInfo]  ORDER BY time DESC LIMIT 1 OFFSET " + (MAX_RECORD_NUMBER - 1);
    	    Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
            // No row at that offset means there is nothing to delete; the cursor is closed on both
            // branches.
            if (cursor.moveToNext() == false) {
                cursor.close();
            } else {
                String time  = cursor.getString(0);
                cursor.close();
                
                // Times compare as text, and every row at or before the cutoff is removed, so rows
                // sharing that time all go and the total can drop well below the cap.
                sql = "DELETE FROM [EventInfo] WHERE time <= " + "'" + time + "'" + ";";
                helper.do_exec(sql);
               
            }
	    }
	}
	
    /** 
     * <p>Description: check the overflow of certain aid<p>
     * @throws SQLiteException
     */
    private void checkOverFlowByAID(int aid) throws SQLiteException{
        String sql = "SELECT COUNT(*) FROM [EventInfo] WHERE aid = " + aid;
        int recordsnumb = helper.do_search_return_int(sql);
        // Same scheme per aid. With 50 rows for aid 7, OFFSET 49 finds its oldest time, and the
        // delete, limited to aid 7, leaves at most 49 rows before the insert.
        if(recordsnumb >=MAX_RECORD_NUMBER_OF_AID){
            sql = "SELECT time FROM [EventInfo] WHERE aid = " + aid + " ORDER BY time DESC LIMIT 1 OFFSET " + (MAX_RECORD_NUMBER_OF_AID - 1);
            
            Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
            if (cursor.moveToNext() == false) {
                cursor.close();
            } else {
                String time  = cursor.getString(0);
                cursor.close();
                
                sql = "DELETE FROM [EventInfo] WHERE aid = "+ aid+ " AND time <= " + "'" + time + "'" + ";";
                helper.do_exec(sql);
               
            }            
        }
    }
    
    /**
     * <p>Description: obtain all aid <p>
     * @throws SQLiteException
     */
    public  List<Integer> getAllEventAid()  throws SQLiteException{
        // The distinct aids are counted first, then each one is fetched by offset. The query has
        // no ORDER BY, so the list order is not fixed by the SQL.
        String sql = "SELECT COUNT(DISTINCT aid) FROM [EventInfo]";
        int numb = helper.do_search_return_int(sql); 
        List<Integer> list = new ArrayList<Integer>();
        int aid;
        for(int i = 0; i < numb; i ++){
            sql = "SELECT DISTINCT aid FROM [EventInfo] LIMIT 1 OFFSET ";
            sql += i;
            aid = helper.do_search_return_int(sql);
            list.add(aid);
        }
        
        return list;        
    }
}
