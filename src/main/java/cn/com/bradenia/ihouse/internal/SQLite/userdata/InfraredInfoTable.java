/*
 * Stores an alias for each infrared entry identified by the pair aid and number. Existence is
 * checked with a COUNT query before add and update, which throw on a duplicate or missing pair,
 * while delete skips a missing one. Reads count the matching rows, then fetch each by offset and
 * fill InfraredInfo fields column by column.
 */
package cn.com.bradenia.ihouse.internal.SQLite.userdata;

import android.database.Cursor;

import cn.com.bradenia.ihouse.SQLite.InfraredInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.internal.SQLite.AbstractTable;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

public class InfraredInfoTable extends AbstractTable {
	public InfraredInfoTable(DatabaseHelper helper) {
		super("InfraredInfo", helper);
	}

	// 转义单引号，使其可安全放入SQL字符串字面量
	private static String quote(String s) {
		// A null alias is stored as the text null, because String.valueOf turns null into that
		// word before quotes are doubled.
		return String.valueOf(s).replace("'", "''");
	}

    @Override
    protected String getCreateTableSql() {
		// aid and number together form the primary key, so each pair has one alias.
		String sql = "CREATE TABLE [InfraredInfo]" + " (" + " [aid] INTEGER, "
			+ " [number] INTEGER, " + " [alias] TEXT, "
			+ " PRIMARY KEY ([aid], [number])" + ");";
		return sql;
    }

	public boolean isExist(InfraredInfo dev) throws SQLiteException {
		boolean ret = false;
		// A null entry counts as absent, so the result is false without running a query.
		if (dev != null) {
			String sql;
			int num = 0;
			sql = "SELECT COUNT(*) from [InfraredInfo] WHERE aid = " + dev._aid + " and number = " + dev._number;
			num = this.helper.do_search_return_int(sql);
			if (num > 0)
				ret = true;
		}
		return ret;
	}

	/* package */void add(InfraredInfo dev) throws SQLiteException {
		if (isExist(dev)) {
			throw new SQLiteException(this.getName() + " record repeat!!!");
		} else {
			String sql = "INSERT INTO [InfraredInfo] values("
					+ dev._aid + ", " + dev._number + ", '" + quote(dev._alias) + "' )";
			DBGMessage.println(3, sql);
			helper.do_exec(sql);
		}
	}

	public void update(InfraredInfo dev) throws SQLiteException {
		if (!isExist(dev)) {
			throw new SQLiteException(this.getName() + "INFRARED_RECORD_NOT_EXIT");
		} else {
			String sql = "UPDATE [InfraredInfo] SET " + "alias = '"
					+ quote(dev._alias) + "' WHERE aid = " + dev._aid
					+ " AND number = " + dev._number + ";";
			DBGMessage.println(3, sql);
			helper.do_exec(sql);
		}
	}

	private InfraredInfo getInfraredInfo(String sql) throws SQLiteException {
		// The object is created up front and replaced by null when the query returns no row.
		// Otherwise the first row fills aid, number and alias in that column order.
		InfraredInfo info = new InfraredInfo();
		Cursor c = helper.getReadableDatabase().rawQuery(sql, null);
		if (!c.moveToNext()) {
			info = null;
			c.close();
		} else {
			int i = 0;
			info._aid = c.getInt(i++);
			info._number = c.getInt(i++);
			info._alias = c.getString(i++);
			c.close();
		}
		return info;
	}

	public List<InfraredInfo> getInfraredInfo(int aid)
			throws SQLiteException {
		ArrayList<InfraredInfo> infoList = new ArrayList<InfraredInfo>();
		String sql = "SELECT COUNT(*) FROM [InfraredInfo] "
				+ "where aid = " + aid;
		int numb = this.helper.do_search_return_int(sql);
		// With 2 rows for the aid, offsets 0 and 1 are fetched in turn. Null results are skipped,
		// so the list can be shorter than the count.
		for (int i = 0; i < numb; i++) {
			sql = "SELECT * FROM [InfraredInfo] WHERE aid = " + aid + " LIMIT 1 OFFSET ";
			sql += i;
			InfraredInfo item = getInfraredInfo(sql);
			if (item != null) {
				infoList.add(item);
			}
		}
		return infoList;
	}

	public List<InfraredInfo> getAllInfraredInfo()
			throws SQLiteException {
		ArrayList<InfraredInfo> infoList = new ArrayList<InfraredInfo>();
		String sql = "SELECT COUNT(*) FROM [InfraredInfo]";
		int numb = this.helper.do_search_return_int(sql);
		for (int i = 0; i < numb; i++) {
			sql = "SELECT * FROM [InfraredInfo] LIMIT 1 OFFSET ";
			sql += i;
			InfraredInfo item = getInfraredInfo(sql);
			if (item != null) {
				infoList.add(item);
			}
		}
		return infoList;
	}

	public void delete(InfraredInfo dev) throws SQLiteException {
		// Deletion runs only when the pair exists, so removing an absent entry does nothing.
		if (isExist(dev)) {
			String sql = "DELETE FROM [InfraredInfo] "
					+ " WHERE aid = " + dev._aid + " and number = "
					+ dev._number + ";";
			DBGMessage.println(3, sql);
			helper.do_exec(sql);
		}
	}
}
