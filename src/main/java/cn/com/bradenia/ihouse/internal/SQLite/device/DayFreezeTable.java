/*
 * Stores one blob per (aid, cbid, time) in the DayFreeze table and reads it back. Each insert
 * first purges rows whose time is at or before a cut-off derived from the current time, then binds
 * the four values in column order. Reads either build a per-day list, one time string per day with
 * placeholders filling the gaps, or walk every cbid 0 row one OFFSET at a time. Every read decodes
 * rows through one private method that depends on the column order fixed by getCreateTableSql.
 */
package cn.com.bradenia.ihouse.internal.SQLite.device;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.bradenia.ihouse.SQLite.FreezeData;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.internal.SQLite.AbstractTable;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.TimerUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class DayFreezeTable extends AbstractTable {

	public DayFreezeTable(DatabaseHelper helper) {
		super("DayFreeze", helper);
	}

	@Override
	protected String getCreateTableSql() {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE [DayFreeze] (");
		sql.append(" [aid] INTEGER, ");
		sql.append(" [cbid] INTEGER, ");
		sql.append(" [time] TEXT,");
		sql.append(" [data] BLOB,");
		// The composite key rejects a second row with the same aid, cbid and time, which is why
		// callers check isExist before inserting.
		sql.append(" PRIMARY KEY([aid], [cbid], [time])");
		sql.append(");");
		return sql.toString();
	}

	public void addDayFreeze(FreezeData freezeData) throws Exception {
		// The purge runs before the null check, so expired rows are deleted even when the argument
		// is null.
		deleteExpiredData();
		if (freezeData == null) {
			DBGMessage.println(1, "freezeData is null!");
		} else {
			// Placeholders ?1 to ?4 take the args list in the order aid, cbid, time, data. That
			// order must match the CREATE TABLE column order, because VALUES names no columns.
			String sql = "INSERT INTO [DayFreeze] VALUES(?1,?2,?3,?4)";
			List<Object> args = new ArrayList<Object>();
			args.add(freezeData.getAid());
			args.add(freezeData.getCbid());
			args.add(freezeData.getTime());
			args.add(freezeData.getData());
			this.helper.do_exec(sql, args.toArray());
		}
	}
	
	boolean isExist(FreezeData freezeData) throws SQLiteException, ParseException {
		boolean result = false;
		if (freezeData != null) {
			String sql = "SELECT Count(*) FROM [DayFreeze] WHERE aid = "
					+ freezeData.getAid() + " AND cbid = "
					+ freezeData.getCbid() + " AND time = '"
					+ freezeData.getTime() + "'";
			// COUNT(*) always yields one row, so the helper returns 0 or the match count and never
			// its -1.
			if (this.helper.do_search_return_int(sql) != 0) {
				result = true;
			}
		}

		return result;
	}

	public void deleteDayFreezeByAid(int aid) throws SQLiteException {
		String sql = "DELETE FROM [DayFreeze] WHERE aid = " + aid;
		this.helper.do_exec(sql);
	}

	public void deleteDayFreeze(int aid, int cbid) throws SQLiteException {
		String sql = "DELETE FROM [DayFreeze] WHERE aid = " + aid
				+ " AND cbid = " + cbid;
		this.helper.do_exec(sql);
	}

	public List<FreezeData> getDayFreeze(int aid, int cbid, int last_days) throws SQLiteException,
			ParseException {
		List<FreezeData> freezeDatas = new ArrayList<FreezeData>();

		// Runs one query per day. With last_days 3 the list holds days 1, 2 and 3 in that order,
		// each a stored row or a null-day placeholder, so its size equals last_days; it is empty
		// when last_days is 0 or less.
		for (int i = 1; i <= last_days; ++i) {
			String lastDay = TimerUtil.getLastDayTime(i);
			String sql = "SELECT * FROM [DayFreeze] WHERE aid = " + aid + " AND cbid = " + cbid + " AND time = '" + lastDay + "'";
			FreezeData data = getDayFreeze(sql);
			if (data == null) {
				data = FreezeData.createNullDayFreeze(aid, cbid, i);
			}
			freezeDatas.add(data);
		}
		return freezeDatas;
	}

	public List<FreezeData> getAllLeakageProtectionDayFreeze()
			throws SQLiteException {
		String sql = "SELECT COUNT(*) FROM [DayFreeze] WHERE cbid = 0";
		// The count is taken first, then each row is fetched with LIMIT 1 OFFSET i; a fetch that
		// returns null because rows vanished after the count is skipped.
		int recordsnum = this.helper.do_search_return_int(sql);
		List<FreezeData> freezeDatas = new ArrayList<FreezeData>();
		for (int i = 0; i < recordsnum; ++i) {
			sql = "SELECT * FROM [DayFreeze] WHERE cbid = 0 LIMIT 1 OFFSET ";
			sql += i;
			FreezeData freezeData = getDayFreeze(sql);
			if (freezeData != null) {
				freezeDatas.add(freezeData);
			}
		}
		return freezeDatas;
	}

	private FreezeData getDayFreeze(String sql) throws SQLiteException {
		FreezeData freeze = null;
		SQLiteDatabase db = this.helper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		if (!cursor.moveToNext()) {
			cursor.close();
		} else {
			int index = 0;
			// Columns are read by position, so this depends on SELECT * returning aid, cbid, time
			// and data as declared in getCreateTableSql.
			int aid = cursor.getInt(index++);
			int cbid = cursor.getInt(index++);
			String time = cursor.getString(index++);
			byte[] data = cursor.getBlob(index++);
			cursor.close();
			freeze = FreezeData.createFreeze(aid, cbid, time, data);
		}

		return freeze;
	}
	
	private void deleteExpiredData() throws Exception {
		String now = TimerUtil.getDateTimeofNow2();
		String expiredTime = TimerUtil.getPreviousDateTime(now, 5184000L);
		// time is TEXT, so <= compares strings, and the stored time strings must sort in date
		// order for this cut-off to select the older rows.
		String sql = "DELETE FROM [DayFreeze] WHERE time <= '" + expiredTime + "';";
		this.helper.do_exec(sql);
	}
}
