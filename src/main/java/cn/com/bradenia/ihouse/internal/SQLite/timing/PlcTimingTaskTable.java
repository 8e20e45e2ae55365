/*
 * Stores scheduled PLC timing tasks, one row per taskno, holding a device aid, frame bytes, fire
 * and next times, priority, state and a description. addTask binds all eight values by position.
 * Deletes and updates target one caller-named column, and updates also match on taskno. Reads
 * count the matching rows, then fetch each one with a LIMIT 1 OFFSET query whose single row
 * getPlcTimingTtem maps to a PlcTimingItem. The executable and expired queries pick state 1 tasks
 * by comparing nextTime text with the first ten characters of TimerUtil.getDateTimeofNow2()
 * followed by 00.
 */
package cn.com.bradenia.ihouse.internal.SQLite.timing;

import android.database.Cursor;
import android.database.DatabaseUtils;

import cn.com.bradenia.ihouse.SQLite.PlcTimingItem;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.internal.SQLite.AbstractTable;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.TimerUtil;

import java.util.ArrayList;
import java.util.List;

public class PlcTimingTaskTable extends AbstractTable {

	public PlcTimingTaskTable(DatabaseHelper helper) {
		super("PlcTimingTask", helper);
	}
	
	/**
	 * This column order is the order addTask binds and getPlcTimingTtem reads by index. Changing
	 * it requires updating both.
	 */
	protected String getCreateTableSql() {
		//create table sql string
		return "CREATE TABLE [PlcTimingTask] ("
		+ " [taskno] INTEGER PRIMARY KEY,"
		+ " [aid] INTEGER,"
		+ " [frameBody] BLOB,"
		+ " [fireTime] TEXT,"
		+ " [nextTime] TEXT,"
		+ " [priority] INTEGER,"
		+ " [state] INTEGER,"
		+ " [description] TEXT"
		+");";
	}

	public void addTask(PlcTimingItem _taskIn)
			throws SQLiteException {
		// A null task is logged at level 1 and nothing is inserted.
		if (null == _taskIn) {//param correct check
			DBGMessage.println(1,
					"plc timing task is null");
		} else {
			//setting PREPARE string
			String sql = "INSERT INTO [PlcTimingTask] VALUES(?1,?2,?3,?4,?5,?6,?7,?8)";
			
			//setting PREPARE data
			List<Object> objList = new ArrayList<Object>();
			// The bind order ?1 to ?8 follows the CREATE TABLE columns. taskno is the INTEGER
			// PRIMARY KEY, so SQLite rejects a second row with the same taskno.
			objList.add(_taskIn.getTaskNo());
			objList.add(_taskIn.getAid());
			objList.add(_taskIn.getFrameBody());
			objList.add(_taskIn.getFireTime());
			objList.add(_taskIn.getNextTime());
			objList.add(_taskIn.getPriority());
			objList.add(_taskIn.getState());
			objList.add(_taskIn.getDescription());
			
			//prepare!
			helper.do_exec(sql, objList.toArray());
		}//end if
	}
	
	/**
	 * The int value is written into the SQL text, and colname is used as given, so it must name a
	 * column.
	 */
	public void delTask(String colname, int valueIn)
			throws SQLiteException {
		String sql = "DELETE FROM [PlcTimingTask] WHERE " + colname + " = " + valueIn;
			
		helper.do_exec(sql);
	}
	
	/**
	 * The string value is bound to ?1 rather than quoted into the text.
	 */
	public void delTask(String colname, String valueIn)
			throws SQLiteException {
		String sql = "DELETE FROM [PlcTimingTask] WHERE " +colname + " = ?1;";
		helper.do_exec(sql, new Object[] { valueIn });
	}
	
	public void updateTask(int taskno,
			String colname, int value) throws SQLiteException {
		// The int value is written directly into the SQL. Only the row whose taskno matches is
		// changed.
		String sql = "UPDATE [" +this.getName()+ "] SET " +colname+ " = " +value+ "  WHERE taskno = " +taskno;
		helper.do_exec(sql);
	}

	public void updateTask(int taskno,
			String colname, String value) throws SQLiteException {
		String sql = "UPDATE [" +this.getName()+ "] SET " +colname+ " = ?1 WHERE taskno = " +taskno;
		helper.do_exec(sql, new Object[] { value });
	}
	
	public void updateTask(int taskno,
			String colname, byte[] value) throws SQLiteException {
		// The byte array is bound to ?1 and stored as a BLOB.
		String sql = "UPDATE [" +this.getName()+ "] SET " +colname+ " = "+"?1"+" WHERE taskno = " +taskno;
		
		//setting PREPARE data
		List<Object> objList = new ArrayList<Object>();
		objList.add(value);
		
		helper.do_exec(sql, objList.toArray());
	}

	/**
	 * The list capacity is taken from the count. The row queries have no ORDER BY, so the order
	 * follows SQLite's scan.
	 */
	public List<PlcTimingItem> getTask(String colname, int value) throws SQLiteException {
		//1.get all row number of table 'PlcTimingTask' action the colname's value
		String sql = "SELECT COUNT(*) FROM [PlcTimingTask] WHERE " + colname + " = " + value;
		int numb = helper.do_search_return_int(sql);
		
		//new List
		List<PlcTimingItem> taskList = new ArrayList<PlcTimingItem>(numb);
		PlcTimingItem task = null;
		
		//一条一条查询出来，然后加入到list中去
		for (int i = 0;i < numb;i ++) {
			sql = "SELECT * FROM [PlcTimingTask] WHERE " + colname + " = " + value+ " LIMIT 1 OFFSET ";
			sql += i;
			task = getPlcTimingTtem(sql);
			
			//加入List
			if (null != task)
				taskList.add(task);
		}//end for
		
		return taskList;
	}

	public List<PlcTimingItem> getTask(String colname, String value) throws SQLiteException {
		//1.get all row number of table 'PlcTimingTask' action the colname's value
		String quotedValue = DatabaseUtils.sqlEscapeString(String.valueOf(value));
		String sql = "SELECT COUNT(*) FROM [PlcTimingTask] WHERE " + colname + " = " + quotedValue+";";
		int numb = helper.do_search_return_int(sql);
		
		//new List
		List<PlcTimingItem> taskList = new ArrayList<PlcTimingItem>(numb);
		PlcTimingItem task = null;
		
		//一条一条查询出来，然后加入到list中去
		for (int i = 0;i < numb;i ++) {
			sql = "SELECT * FROM [PlcTimingTask] WHERE " + colname + " = " + quotedValue+ " LIMIT 1 OFFSET ";
			sql += i;
			task = getPlcTimingTtem(sql);
			
			//加入List
			if (null != task)
				taskList.add(task);
		}//end for
		
		return taskList;
	}

	public List<PlcTimingItem> getAllTask() throws SQLiteException {
		//1.get all row number of table 'PlcTimingTask'
		String sql = "SELECT COUNT(*) FROM [PlcTimingTask];";
		int numb = helper.do_search_return_int(sql);
		
		//new List
		List<PlcTimingItem> taskList = new ArrayList<PlcTimingItem>(numb);
		PlcTimingItem task = null;
		
		//一条一条查询出来，然后加入到list中去
		for (int i = 0;i < numb;i ++) {
			sql = "SELECT * FROM [PlcTimingTask] LIMIT 1 OFFSET ";
			sql += i;
			task = getPlcTimingTtem(sql);
			
			//加入List
			if (null != task)
				taskList.add(task);
		}//end for
		
		return taskList;
	}

	public int generateTaskno() throws SQLiteException {
		// Returns the largest existing taskno itself, not the number after it.
		String sql = "SELECT Max(taskno) FROM [PlcTimingTask]";
		return helper.do_search_return_int(sql);
	}

	public List<PlcTimingItem> getExecutableTimingTask() throws SQLiteException {
		// The first ten characters of the current time string, with 00 appended, form the key
		// compared with nextTime.
		String nextTime = TimerUtil.getDateTimeofNow2().substring(0, 10);
		nextTime = nextTime+"00";
		
		//1.get all row number of table 'PlcTimingTask'
		String sql = "SELECT COUNT(*) FROM [PlcTimingTask] WHERE state = 1 AND nextTime = '"+nextTime+"';";
		int numb = helper.do_search_return_int(sql);
		
		//new List
		List<PlcTimingItem> taskList = new ArrayList<PlcTimingItem>();
		PlcTimingItem task = null;
		
		//一条一条查询出来，然后加入到list中去
		for (int i = 0;i < numb;i ++) {
			// ORDER BY priority DESC puts higher priorities first in the list. Ties follow
			// SQLite's order.
			sql = "SELECT * FROM [PlcTimingTask] WHERE state = 1 AND nextTime = '"+nextTime
				+"' ORDER BY priority DESC LIMIT 1"+" OFFSET ";
			sql += i;
			task = getPlcTimingTtem(sql);
			
			//加入List
			if (null != task)
				taskList.add(task);
		}//end for
		
		return taskList;
	}
	
	public List<PlcTimingItem> getExpiredTasks() throws SQLiteException {
		String nextTime = TimerUtil.getDateTimeofNow2().substring(0, 10);
		nextTime = nextTime+"00";
		
		//1.get all row number of table 'PlcTimingTask'
		String sql = "SELECT COUNT(*) FROM [PlcTimingTask] WHERE state = 1 AND nextTime < '"+nextTime+"';";
		int numb = helper.do_search_return_int(sql);
		
		//new List
		List<PlcTimingItem> taskList = new ArrayList<PlcTimingItem>();
		PlcTimingItem task = null;
		
		//一条一条查询出来，然后加入到list中去
		for (int i = 0;i < numb;i ++) {
			sql = "SELECT * FROM [PlcTimingTask] WHERE state = 1 AND nextTime < '"+nextTime+"' LIMIT 1"+" OFFSET ";
			sql += i;
			task = getPlcTimingTtem(sql);
			
			//加入List
			if (null != task)
				taskList.add(task);
		}//end for
		
		return taskList;
	}

	/**
	 * get a PlcTimingTask item
	 * @param sql	query returning one row
	 * @return PlcTimingItem
	 * @throws SQLiteException
	 */
	private PlcTimingItem getPlcTimingTtem(String sql) throws SQLiteException {
		PlcTimingItem task = null;
		Cursor c = helper.getReadableDatabase().rawQuery(sql, null);
		
		// Returns null when the offset finds no row. The cursor is closed on both paths.
		if (!c.moveToNext()) { //table is empty
			c.close();
		} else {
			// Reads by position in CREATE TABLE order, because the callers all use SELECT *.
			int col = 0;
			int taskno = c.getInt(col++);
			int aid = c.getInt(col++);
			byte [] frameBody = c.getBlob(col++);
			String fireTime = c.getString(col++);
			String nextTime = c.getString(col++);
			int priority = c.getInt(col++);
			int state = c.getInt(col++);
			String description = c.getString(col++);
			
			task = new PlcTimingItem(taskno, aid, frameBody, fireTime, nextTime, 
					priority, state, description);
			
			c.close();
		}
		
		return task;
	}

}
