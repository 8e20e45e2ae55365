/*
 * Opens the timing database and routes task and task-log operations to two table objects that
 * share this helper for database access. Creation and upgrade build both tables through their own
 * onCreate. Most methods hand the call straight to a table. checkExpiredTask moves each overdue
 * task's next run time past the current time, logs skipped runs, and disables tasks that have no
 * further run.
 */
package cn.com.bradenia.ihouse.internal.SQLite.timing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.com.bradenia.ihouse.SQLite.ITimingSQLite;
import cn.com.bradenia.ihouse.SQLite.PlcTimingItem;
import cn.com.bradenia.ihouse.SQLite.PlcTimingTaskLog;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;
import cn.com.bradenia.ihouse.util.TimerUtil;
import cn.com.bradenia.ihouse.util.TimingUtil;

import java.text.ParseException;
import java.util.List;

public class TimingSQLiteImpl extends DatabaseHelper implements ITimingSQLite {
	private final static int DATABASE_VERSION = 2;
	private final static String dbname = "timing.db";


	/**
	 * Both tables get this helper during field initialization, which runs after super() returns,
	 * so they exist before any onCreate or onUpgrade callback.
	 */
	private final PlcTimingTaskTable taskTable = new PlcTimingTaskTable(this);
	private final PlcTimingTaskLogTable logTable = new PlcTimingTaskLogTable(this);
	
	public TimingSQLiteImpl(Context ctx) {
		super(ctx, dbname, DATABASE_VERSION);
	}

	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "pragma encoding='UTF-8';";
		do_raw_exec(db, sql);
		
		taskTable.onCreate(db);
		logTable.onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVer, int newVer) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		// A database at version 1 gets both tables created here, and nothing else happens to its
		// existing contents.
		if ((oldVer < 2) && (newVer >= 2)) {
			taskTable.onCreate(db);
			logTable.onCreate(db);
		}
	}
	
	
	@Override
	public void addTimingTask(PlcTimingItem item) throws SQLiteException {
		taskTable.addTask(item);
	}


	@Override
	public void delTimingTask(String colname, int value) throws SQLiteException {
		taskTable.delTask(colname, value);
	}


	@Override
	public void delTimingTask(String colname, String value) throws SQLiteException {
		taskTable.delTask(colname, value);
	}


	@Override
	public void updateTimingTask(int taskno, String colname, int value) throws SQLiteException {
		taskTable.updateTask(taskno, colname, value);
	}


	@Override
	public void updateTimingTask(int taskno, String colname, String value) throws SQLiteException {
		taskTable.updateTask(taskno, colname, value);
	}


	@Override
	public void updateTimingTask(int taskno, String colname, byte[] value) throws SQLiteException {
		taskTable.updateTask(taskno, colname, value);
	}


	@Override
	public List<PlcTimingItem> getTimingTask(String colname, int value) throws SQLiteException {
		return taskTable.getTask(colname, value);
	}


	@Override
	public List<PlcTimingItem> getTimingTask(String colname, String value) throws SQLiteException {
		return taskTable.getTask(colname, value);
	}


	@Override
	public List<PlcTimingItem> getAllTimingTask() throws SQLiteException {
		return taskTable.getAllTask();
	}


	@Override
	public int generateTaskno() throws SQLiteException {
		// Returns one more than the value the task table reports; if that value is 7, the new task
		// number is 8.
		return taskTable.generateTaskno() + 1;
	}


	@Override
	public void checkExpiredTask() throws SQLiteException, ParseException {
		List<PlcTimingItem> taskList = taskTable.getExpiredTasks();
		String nowTime = TimerUtil.getDateTimeofNow2();
		for (PlcTimingItem item : taskList) {
			String nextTime = item.getNextTime();
			// Repeats until the next time is no longer before now, so a task that is several
			// periods overdue moves through each missed run rather than only one.
			while (TimerUtil.compareTime(nextTime, nowTime) < 0) {
				/**
				 * 若旧的nextTime早于140101，不记log，从当前时刻计算；否则记入log，从旧的nextTime计算。
				 */
				if (TimerUtil.compareTime(nextTime, "140101000000") < 0) {
					// 计算下一个有效时刻
					nextTime = TimingUtil.getNextTime(item.getFireTime().substring(1), nowTime);
				} else {
					// Each skipped run at or past the fixed threshold is logged with its own
					// scheduled time and state 2. The following time is then computed from that
					// scheduled time, not from now.
					PlcTimingTaskLog log = new PlcTimingTaskLog(item.getTaskNo(), item.getNextTime(), 2);
					logTable.addTaskLog(log);
					// 计算下一个有效时刻
					nextTime = TimingUtil.getNextTime(item.getFireTime().substring(1), item.getNextTime());
				}
				// A null next time means there is no further run: the state column is set to 0 and
				// the loop stops, leaving the last valid next time on the item.
				if (nextTime == null) {
					taskTable.updateTask(item.getTaskNo(), "state", 0);
					break;
				} else {
					item.setNextTime(nextTime);
				}
			}
			// Written once per task after the loop; if the loop never ran, this rewrites the
			// task's unchanged next time.
			taskTable.updateTask(item.getTaskNo(), "nextTime", item.getNextTime());
		}
	}


	@Override
	public List<PlcTimingItem> getExecutableTimingTask() throws SQLiteException {
		return taskTable.getExecutableTimingTask();
	}


	@Override
	public void addTimingTaskLog(PlcTimingTaskLog item) throws SQLiteException {
		logTable.addTaskLog(item);
	}


	@Override
	public List<PlcTimingTaskLog> getTimingTaskLog(String colname, int value) throws SQLiteException {
		return logTable.getTimingTaskLog(colname, value);
	}


	@Override
	public List<PlcTimingTaskLog> getAllTimingTaskLog() throws SQLiteException {
		return logTable.getAllTimingTaskLog();
	}


}
