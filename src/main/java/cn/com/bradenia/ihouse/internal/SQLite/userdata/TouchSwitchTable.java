/*
 * Keeps, for each (aid, channel) pair, one target aid and target channel in an SQLite table, using
 * the same check-then-write pattern as the LCD plug table. add throws on an existing key, update
 * throws on a missing one, and delete ignores a missing one. All four values are integers written
 * straight into the SQL text. Reads map the first cursor row to a TouchSwitch, and the list
 * readers repeat that for each row by offset.
 */
package cn.com.bradenia.ihouse.internal.SQLite.userdata;

import android.database.Cursor;

import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.SQLite.TouchSwitch;
import cn.com.bradenia.ihouse.internal.SQLite.AbstractTable;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

public class TouchSwitchTable extends AbstractTable {

	public TouchSwitchTable(DatabaseHelper helper) {
		super("TouchSwitch", helper);
	}

	@Override
	protected String getCreateTableSql() {
		// The primary key (aid, channel) is what isExist, update, delete and get match on, and the
		// column order fixes the positional order used in add and the cursor reader.
		String createTableSql = "" + "CREATE TABLE [" + name + "] ( " + " [aid] INTEGER, "
				+ " [channel] INTEGER, " 
				+ " [target_aid] INTEGER, "
				+ " [target_channel] INTEGER, " 
				+ " PRIMARY KEY ([aid], [channel]));";
		return createTableSql;
	}

	public boolean isExist(TouchSwitch dev) throws SQLiteException {
		String sql = "SELECT COUNT(*) FROM [" + name + "] WHERE aid = " + dev._aid + " AND channel = "
				+ dev._channel + ";";
		int ret = helper.do_search_return_int(sql);
		return ret > 0;
	}
	
	void add(TouchSwitch dev) throws SQLiteException {
		if (isExist(dev))
			throw new SQLiteException(getName() + " RECORD_REPEAT");
		String sql = "INSERT INTO [" + name + "] VALUES("
				+ dev._aid + ", " 
				+ dev._channel + ", "
				+ dev._targetAid + ", "
				+ dev._targetChannel + ")";
		DBGMessage.println(3, sql);
		helper.do_exec(sql);
	}
	
	public void update(TouchSwitch dev) throws SQLiteException {
		if(!isExist(dev))
			throw new SQLiteException(getName() + " RECORD_NOT_EXIT");
		// Only the target columns change; the key columns pick the row and stay the same.
		String sql = "UPDATE [" + name + 
				"] SET target_aid = " + dev._targetAid +
				", target_channel = " + dev._targetChannel +
				" WHERE aid = " + dev._aid +
				" AND channel = " + dev._channel +";";
		DBGMessage.println(3, sql);
		helper.do_exec(sql);
	}
	
	public void delete(TouchSwitch dev) throws SQLiteException {
		if (isExist(dev)) {
			String sql = "DELETE FROM [" + name +"] WHERE aid = "+dev._aid+
					" AND channel = "+dev._channel+";";
			DBGMessage.println(3, sql);
			helper.do_exec(sql);
		}
	}
	
	private TouchSwitch getTouchSwitchInfo(String sql) throws SQLiteException {
		TouchSwitch info = new TouchSwitch();
		Cursor c = helper.getReadableDatabase().rawQuery(sql, null);
		// Returns null when the query finds no row, and the cursor is closed either way.
		if(!c.moveToNext()) {
			c.close();
			info = null;
		} else {
			int col = 0;
			info._aid = c.getInt(col++);
			info._channel = c.getInt(col++);
			info._targetAid = c.getInt(col++);
			info._targetChannel = c.getInt(col++);
			c.close();
		}
		return info;
	}
	
	public List<TouchSwitch> getTouchSwitchInfo(int aid) throws SQLiteException {
		List<TouchSwitch> infoList = new ArrayList<TouchSwitch>();
        String sql = "SELECT COUNT(*) FROM ["+name+"] WHERE aid = "+aid;
	    int numb = helper.do_search_return_int(sql);
		// The method counts first and then reads row i with OFFSET i. With 2 rows for aid 7 it
		// issues offsets 0 and 1, and a null from an offset that finds no row is dropped.
		for(int i = 0;i < numb;i++) {
			sql = "SELECT * FROM [" + name +
					"] WHERE aid = "+aid+" LIMIT 1 OFFSET ";
			sql += i;
			TouchSwitch info = getTouchSwitchInfo(sql);
			if(info != null)
				infoList.add(info);
		}
		return infoList;
	}
	public List<TouchSwitch> getAllTouchSwitchInfo() throws SQLiteException {
		List<TouchSwitch> infoList = new ArrayList<TouchSwitch>();
        String sql = "SELECT COUNT(*) FROM ["+name+"]";
	    int numb = helper.do_search_return_int(sql);
		for(int i = 0;i < numb;i++) {
			sql = "SELECT * FROM [" + name +
					"] LIMIT 1 OFFSET ";
			sql += i;
			TouchSwitch info = getTouchSwitchInfo(sql);
			if(info != null)
				infoList.add(info);
		}
		return infoList;
	}
	/**
	 * Returns null when no row has this aid and channel.
	 */
	public TouchSwitch get(TouchSwitch dev) throws SQLiteException {
		String sql ="SELECT * FROM ["+name+"] WHERE aid = "+dev._aid + " AND channel = " +dev._channel;
		return getTouchSwitchInfo(sql);
	}
}
