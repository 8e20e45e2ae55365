/*
 * Keeps binary values under unique text keys in a single table. Keys go into the SQL as quoted
 * literals after quote doubles their single quotes, and values are bound as the ?1 parameter. add
 * overwrites any existing entry, update requires one, and delete ignores a missing one.
 */
package cn.com.bradenia.ihouse.internal.SQLite.userdata;

import android.database.Cursor;

import cn.com.bradenia.ihouse.SQLite.ExtraInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.internal.SQLite.AbstractTable;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

public class ExtraInfoTable extends AbstractTable {
	public ExtraInfoTable(DatabaseHelper helper) {
		super("ExtraInfo", helper);
	}

	// 转义单引号，使其可安全放入SQL字符串字面量
	private static String quote(String s) {
		// For example, it's becomes it''s. String.valueOf turns a null key into the text null, so
		// a null key matches the stored key 'null'.
		return String.valueOf(s).replace("'", "''");
	}

	@Override
	protected String getCreateTableSql() {
		// key is the primary key, so each key holds at most one value.
		String sql = "CREATE TABLE [ExtraInfo]" + " (" + " [key] TEXT, "
				+ " [value] BLOB, " + " PRIMARY KEY ([key])" + ");";
		return sql;
	}

	/**
	 * 判断记录是否存在
	 * 
	 * @param einfo
	 * @return
	 * @throws SQLiteException
	 */
	public boolean isExist(ExtraInfo einfo) throws SQLiteException {
		String sql = "SELECT COUNT(*) FROM [ExtraInfo] " + "WHERE key = '"
				+ quote(einfo._key) + "';";
		return isExist(sql);
	}

	/**
	 * 增加一条记录，若记录已存在则覆盖, 若失败则抛出异常
	 * 
	 * @param einfo
	 * @throws SQLiteException
	 */
	/* package */void add(ExtraInfo einfo) throws SQLiteException {
			// REPLACE removes any row with the same key before inserting, which is why this method
			// needs no existence check, unlike update.
			String sql = "REPLACE INTO [ExtraInfo] values(" + "'"
					+ quote(einfo._key) + "', ?1)";
			DBGMessage.println(sql);
			List<Object> args = new ArrayList<Object>();
			args.add(einfo._value);
			helper.do_exec(sql, args.toArray());
	}

	/**
	 * 更新记录,如果不存在则抛出异常, 若失败则抛出异常
	 * 
	 * @param einfo
	 * @throws SQLiteException
	 */
	public void update(ExtraInfo einfo) throws SQLiteException {
		// update never creates a row; a missing key raises SQLiteException.
		if (!isExist(einfo)) {
			throw new SQLiteException(this.getName() + " EXtraInfo _NOT_EXIT");
		} else {
			String sql = "UPDATE [ExtraInfo] SET " + "value = ?1"
					+ " WHERE key = '" + quote(einfo._key) + "';";
			DBGMessage.println(sql);
			List<Object> args = new ArrayList<Object>();
			args.add(einfo._value);
			helper.do_exec(sql, args.toArray());
		}
	}

	/**
	 * 删除记录, 若失败则抛出异常
	 * 
	 * @param einfo
	 * @throws SQLiteException
	 */
	public void delete(ExtraInfo einfo) throws SQLiteException {
		if (isExist(einfo)) {
			String sql = "DELETE FROM [ExtraInfo] " + " WHERE key = '"
					+ quote(einfo._key) + "';";
			DBGMessage.println(3, sql);
			helper.do_exec(sql);
		}
	}

	private ExtraInfo getExtraInfo(String sql) throws SQLiteException {
		ExtraInfo einfo = null;
		Cursor c = helper.getReadableDatabase().rawQuery(sql, null);
		// Returns null when no row matches; columns are read by position as key, then value.
		if (!c.moveToNext()) {
			c.close();
		} else {
			int i = 0;
			String key = c.getString(i++);
			byte[] value = c.getBlob(i++);
			c.close();
			einfo = new ExtraInfo(key, value);
		}
		return einfo;
	}

	/**
	 * 按关键词得到记录，若失败则抛出异常
	 * 
	 * @param dev
	 * @return
	 * @throws SQLiteException
	 */
	public List<ExtraInfo> get(ExtraInfo dev) throws SQLiteException {
		ArrayList<ExtraInfo> infoList = new ArrayList<ExtraInfo>();
		// Because key is unique, the count is 0 or 1, so the returned list has at most one entry.
		String sql = "SELECT COUNT(*) FROM [ExtraInfo] " + " WHERE key = '"
				+ quote(dev._key) + "'";
		int numb = this.helper.do_search_return_int(sql);
		for (int i = 0; i < numb; i++) {
			sql = "SELECT * FROM [ExtraInfo] WHERE key = '"
					+ quote(dev._key) + "' LIMIT 1 OFFSET ";
			sql += i;
			ExtraInfo item = getExtraInfo(sql);
			if (item != null) {
				infoList.add(item);
			}
		}
		return infoList;
	}
}
