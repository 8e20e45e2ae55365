/*
 * Keeps name-to-blob parameters in the Para table, with name as the primary key. getValue puts the
 * key into the SQL as an escaped literal and reads one blob. Insert, update and delete bind their
 * arguments and run through the helper's do_exec without checking whether the key exists.
 */
package cn.com.bradenia.ihouse.internal.SQLite.para;

import android.database.DatabaseUtils;

import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.internal.SQLite.AbstractTable;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class ParaTable extends AbstractTable {

	public ParaTable(DatabaseHelper helper) {
		super("Para", helper);
	}

	@Override
	protected String getCreateTableSql() {
		final String SQL_CREATE_PARA = "CREATE TABLE [Para] " +
										"([name] TEXT PRIMARY KEY, " +
										"[value] BLOB);";
		return SQL_CREATE_PARA;
	}

	public byte[] getValue(String key) throws SQLiteException {
		final String sql = "SELECT VALUE FROM [Para] WHERE name = "+DatabaseUtils.sqlEscapeString(String.valueOf(key))+" LIMIT 1 OFFSET 0; ";

		return helper.do_search_return_bytes(sql);
	}

	void insertRecord(String key, byte[] value) throws SQLiteException {
		// A repeated name breaks the primary key, so an insert cannot add a second row for one
		// key.
		final String SQL_INSERT = "INSERT INTO [Para] VALUES(?1, ?2);";
		List<Object> args = new ArrayList<Object>();
		args.add(key);
		args.add(value);
		helper.do_exec(SQL_INSERT, args.toArray());
	}

	public void deleteRecord(String key) throws SQLiteException {
		final String SQL_DELETE = "DELETE FROM [Para] WHERE name = ?1";
		List<Object> args = new ArrayList<Object>();
		args.add(key);
		helper.do_exec(SQL_DELETE, args.toArray());
	}

	public void updateRecord(String key, byte[] value)
			throws SQLiteException {
		// A name that is not in the table matches no row, so nothing changes; deleteRecord behaves
		// the same way.
		final String SQL_UPDATE = "UPDATE [Para] SET value = ?1 WHERE name = ?2";

		List<Object> args = new ArrayList<Object>();
		args.add(value);
		args.add(key);
		helper.do_exec(SQL_UPDATE, args.toArray());
	}

}
