/*
 * Stores timing-task execution logs in table PlcTimingTaskLog, keyed by task number plus fired
 * time. The table is declared with a foreign key to PlcTimingTask(taskno) with cascading delete
 * and update. addTaskLog trims the table toward MAX_TASKLOG_RECORD_NUMB before each insert. Reads
 * count the matching rows, then fetch each one with a LIMIT 1 OFFSET query that getLog maps to one
 * object. All SQL runs through the DatabaseHelper given to the constructor.
 */
package cn.com.bradenia.ihouse.internal.SQLite.timing;

import android.database.Cursor;

import cn.com.bradenia.ihouse.SQLite.PlcTimingTaskLog;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.internal.SQLite.AbstractTable;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

public class PlcTimingTaskLogTable extends AbstractTable {

	public PlcTimingTaskLogTable(DatabaseHelper helper) {
		super("PlcTimingTaskLog", helper);
	}
	
	/**
	 * Cap on kept log rows; checkOverFlow prunes once the count reaches it.
	 */
	private static final int MAX_TASKLOG_RECORD_NUMB = 500; 
	
	/**
	 * Get timing task log create sql
	 */
	protected String getCreateTableSql() {
		return "CREATE TABLE [PlcTimingTaskLog]" +
			" ( [taskno] INTEGER," +
				" [firedtime] TEXT," +
				" [result] INTEGER," +
				" PRIMARY KEY([taskno], [firedtime])," +
				" FOREIGN KEY(taskno) REFERENCES PlcTimingTask(taskno)" +
				" ON DELETE CASCADE" +
				" ON UPDATE CASCADE" +
			");";
	}
	
	public void addTaskLog(PlcTimingTaskLog _taskLogIn)
			throws SQLiteException {
		if (null == _taskLogIn) {
			DBGMessage.println(1,
					"plc timing task log is null");
			return;
		}
		
		// Pruning runs before the insert. Once the cap is reached, at most 499 old rows remain, so
		// the table holds at most 500 after the insert.
		checkOverFlow();
		
		//setting PREPARE String
		String sql = "INSERT INTO [PlcTimingTaskLog] VALUES(?1,?2,?3)";
		
		//setting prepare data
		List<Object> objList = new ArrayList<Object>();
		// The values follow the column order taskno, firedtime, result for ?1 to ?3.
		objList.add(_taskLogIn.getTaskNo());
		objList.add(_taskLogIn.getFiredTime());
		objList.add(_taskLogIn.getResult());
		
		//execute this sql
		helper.do_exec(sql, objList.toArray());
	}

	/**
	 * colname goes into the SQL text as written, so it must name a column of this table. value is
	 * an int, so it needs no quoting.
	 */
	public List<PlcTimingTaskLog> getTimingTaskLog(String colname, int value) throws SQLiteException {
		//1.get all row number of table 'PlcTimingTaskLog' action the colname's value
		String sql = "SELECT COUNT(*) FROM [PlcTimingTaskLog] WHERE " + colname + " = " + value;
		int numb = helper.do_search_return_int(sql);
		
		//new List
		List<PlcTimingTaskLog> list = new ArrayList<PlcTimingTaskLog>();
		PlcTimingTaskLog log = null;
	
		//一条一条查询出来，然后加入到list中去
		for (int i = 0;i < numb;i ++) {
			// Uses the same filter as the count, sorted by firedtime text descending, so the list
			// runs from newest to oldest.
			sql = "SELECT * FROM [PlcTimingTaskLog] WHERE "
				+colname + " = "
				+value
				+" ORDER BY firedtime DESC LIMIT 1 OFFSET ";
			sql += i;
			log = getLog(sql);
			if (null != log)
				list.add(log);
		}//end for
		
		return list;
	}

	public List<PlcTimingTaskLog> getAllTimingTaskLog() throws SQLiteException {
		//1.get all row number of table 'PlcTimingTaskLog'
		String sql = "SELECT COUNT(*) FROM [PlcTimingTaskLog]";
		int numb = helper.do_search_return_int(sql);
		
		//new List
		List<PlcTimingTaskLog> list = new ArrayList<PlcTimingTaskLog>();
		PlcTimingTaskLog log = null;
	
		//一条一条查询出来，然后加入到list中去
		for (int i = 0;i < numb;i ++) {
			// There is no ORDER BY here, so the list order follows SQLite's scan order.
			sql = "SELECT * FROM [PlcTimingTaskLog] LIMIT 1 OFFSET ";
			sql += i;
			log = getLog(sql);
			if (null != log)
				list.add(log);
		}//end for
		
		return list;
	}
	
	/**
	 * 获取一条记录
	 * @param sql	sql语句
	 * @return		PlcTimingTaskLog
	 * @throws SQLiteException
	 */
	private PlcTimingTaskLog getLog(String sql) throws SQLiteException {
		PlcTimingTaskLog log = null;
		Cursor c = helper.getReadableDatabase().rawQuery(sql, null);
		
		// No row at this offset yields null. The cursor is closed on both paths.
		if (!c.moveToNext()) { //table is empty
			c.close();
		} else {
			// Columns are read by position, matching SELECT * over taskno, firedtime and result.
			int col = 0;
			int taskno = c.getInt(col++);
			String firedtime = c.getString(col++);
			int result = c.getInt(col++);
			
			log = new PlcTimingTaskLog(taskno, firedtime, result);
			c.close();
		}
		
		return log;
	}
	
	/**
	 * 检查表PlcTimingTaskLog是否已经达到最大的记录条数
	 * 如果超过则删除超过的记录条数
	 * @throws SQLiteException
	 */
	private void checkOverFlow() throws SQLiteException {
		String sql = "SELECT COUNT(*) FROM [PlcTimingTaskLog]";
		long number = helper.do_search_return_int(sql);
		if (number >= MAX_TASKLOG_RECORD_NUMB) {
			//超过定时任务日志最大记录条数则清除最早的部分
			do {
				// The firedtime at offset 499 (the 500th newest) marks the cut, and it and every
				// older row are deleted. Example: 520 rows leave 499 before the insert, or fewer
				// if other rows share the cut time.
				sql = "SELECT firedtime FROM [PlcTimingTaskLog] ORDER BY firedtime DESC LIMIT 1 OFFSET "+(MAX_TASKLOG_RECORD_NUMB-1);
				Cursor c = helper.getReadableDatabase().rawQuery(sql, null);
				
				if (!c.moveToNext()) { //table is empty
					c.close();
					break;
				} else {
					String time = c.getString(0);
					c.close();
					sql = "DELETE FROM [PlcTimingTaskLog] WHERE firedtime <= ?1;";
					helper.do_exec(sql, new Object[] { time });
					break;
				}
			} while (true);
		}//end if
	}

}
