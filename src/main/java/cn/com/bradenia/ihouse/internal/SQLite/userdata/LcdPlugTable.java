/*
 * Stores per-device room records in an SQLite table keyed by the pair (aid, room), each with a
 * default flag and an opaque info blob. Every write first calls isExist, so add rejects an
 * existing key and both updates reject a missing one, while delete quietly does nothing when the
 * row is absent. Reads go through the private cursor reader, which fills one LcdPlug from the
 * first result row; the list readers call it once per row, stepping through rows by offset.
 */
package cn.com.bradenia.ihouse.internal.SQLite.userdata;

import android.database.Cursor;

import cn.com.bradenia.ihouse.SQLite.LcdPlug;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.internal.SQLite.AbstractTable;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.DebugInfo;

import java.util.ArrayList;
import java.util.List;

public class LcdPlugTable extends AbstractTable{

	public LcdPlugTable(DatabaseHelper helper) {
		super("LcdPlug", helper);
	}
	@Override
	protected String getCreateTableSql() {
		// The column order here fixes the positional order that add's VALUES list and the cursor
		// reader rely on.
		String createTableSql ="" +
				"CREATE TABLE [" + name +"] ( " +
				"[aid] INTEGER, "+ 
				" [room] TEXT, " +
				" [defFlag] INTEGER, " +
				" [info] BLOB, " +
				" PRIMARY KEY ([aid], [room]));";
		return createTableSql;
	}

	// Doubles single quotes so the value can be embedded in an SQL string literal.
	private static String escape(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	public boolean isExist(LcdPlug dev) throws SQLiteException {
		String sql ="SELECT COUNT(*) FROM ["+name+"] WHERE aid = "+dev._aid+
				" AND room = '"+escape(dev._room)+"'" +";";
		int ret = helper.do_search_return_int(sql);
		return ret > 0;
	}

	void add(LcdPlug dev) throws SQLiteException {
		if (isExist(dev))
			throw new SQLiteException(getName() + " RECORD_REPEAT");
		// aid, room and defFlag are written into the SQL text, while the info bytes go through the
		// argument array as bound parameter ?1.
		String sql = "INSERT INTO ["+ name+"] VALUES(" + dev._aid + ", " + "'" + escape(dev._room) + "'" +
				"," + dev._default +", "+ "?1"+")";
		List<Object> args = new ArrayList<Object>();
		args.add(dev._info);
		helper.do_exec(sql, args.toArray());
	}

	public void updateRoomInfo(LcdPlug dev) throws SQLiteException {
		if(!isExist(dev))
			throw new SQLiteException(getName() + " LCDPLUG_NOT_EXIT");
		String sql = "UPDATE ["+name+"] SET info = ?1 WHERE aid = "+dev._aid 
				+" AND room = '"+escape(dev._room)+"'"+";";
		List<Object> args = new ArrayList<Object>();
		args.add(dev._info);
		helper.do_exec(sql, args.toArray());
	}

	/**
	 * Only a dev with _default == DEFAULT_ROOM changes anything. Any other value just logs and returns.
	 */
	public void updateDefaultRoom(LcdPlug dev) throws SQLiteException {
		if(!isExist(dev))
			throw new SQLiteException(getName() + " LCDPLUG_NOT_EXIT");
		if(dev._default != LcdPlug.DEFAULT_ROOM) {
			DBGMessage.println(0, DebugInfo._DEBUG_INFO_()+dev._aid+" "+dev._room+" is not default room");
		} else {
			// Clearing every row of this aid before setting the chosen one leaves exactly one
			// default room per aid; for example, rooms A(1) and B(0) with dev B end as A(0) and
			// B(1).
			String sql = "UPDATE ["+name+"] SET defFlag = 0 WHERE aid = "+dev._aid;
			helper.do_exec(sql);
			sql = "UPDATE ["+name+"] SET defFlag = 1 WHERE aid = "+dev._aid 
					+" AND room = '"+escape(dev._room)+"'"+";";
			helper.do_exec(sql);
		}
	}

	public void delete(LcdPlug dev) throws SQLiteException {
		if (isExist(dev)) {
			String sql = "DELETE FROM ["+ name+"] WHERE aid = "+dev._aid+
					" AND room = '"+escape(dev._room)+"'" +";";
			DBGMessage.println(3, sql);
			helper.do_exec(sql);
		}
	}
	
	private LcdPlug getLcdPlugInfo(String sql) throws SQLiteException {
		LcdPlug info = new LcdPlug();
		Cursor c = helper.getReadableDatabase().rawQuery(sql, null);
		// When no row is found the result is null, not an empty LcdPlug, and the cursor is closed
		// on both branches.
		if(!c.moveToNext()) {
			c.close();
			info = null;
		} else {
			// Columns are read by position 0 to 3, so they must stay in the order of the CREATE
			// TABLE statement.
			int col = 0;
			info._aid = c.getInt(col++);
			info._room = c.getString(col++);
			info._default = c.getInt(col++);
			info._info = c.getBlob(col++);
			c.close();
		}
		return info;
	}
	
	public List<LcdPlug> getLcdPlugInfo(int aid) throws SQLiteException {
		List<LcdPlug> infoList = new ArrayList<LcdPlug>();
        String sql = "SELECT COUNT(*) FROM ["+name+"] WHERE aid = "+aid;
	    int numb = helper.do_search_return_int(sql);
		// Rows are fetched one at a time with LIMIT 1 OFFSET i. For an aid with 3 rows this runs
		// offsets 0, 1 and 2, and any offset that finds no row gives null, which is skipped.
		for(int i = 0;i < numb;i++) {
			sql = "SELECT * FROM [" + name +
					"] WHERE aid = "+aid+" LIMIT 1 OFFSET ";
			sql += i;
			LcdPlug info = getLcdPlugInfo(sql);
			if(info != null)
				infoList.add(info);
		}
		return infoList;
	}
	public List<LcdPlug> getAllLcdPlugInfo() throws SQLiteException {
		List<LcdPlug> infoList = new ArrayList<LcdPlug>();
        String sql = "SELECT COUNT(*) FROM ["+name+"]";
	    int numb = helper.do_search_return_int(sql);
		for(int i = 0;i < numb;i++) {
			sql = "SELECT * FROM [" + name +
					"] LIMIT 1 OFFSET ";
			sql += i;
			LcdPlug info = getLcdPlugInfo(sql);
			if(info != null)
				infoList.add(info);
		}
		return infoList;
	}
	/**
	 * Returns null when no row matches the (aid, room) key.
	 */
	public LcdPlug get(LcdPlug dev) throws SQLiteException {
		String sql ="SELECT * FROM ["+name+"] WHERE aid = "+dev._aid+
				" AND room = '"+escape(dev._room)+"'" +";";
		return getLcdPlugInfo(sql);
	}
}
