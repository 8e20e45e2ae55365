/*
 * Stores rooms in the RoomInfo table as a rid primary key plus a text rinfo. Lookups put the rid
 * into the SQL as an escaped literal and map the first row to a RoomInfo, and isExist is one such
 * lookup. Add, update and delete check existence first and, when the check fails, only log through
 * DBGMessage and return. getAllRoomInfo counts the rows and then fetches one per offset.
 */
package cn.com.bradenia.ihouse.internal.SQLite.room;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import cn.com.bradenia.ihouse.SQLite.RoomInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.internal.SQLite.AbstractTable;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

public class RoomInfoTable extends AbstractTable {
	
	public RoomInfoTable(DatabaseHelper helper) {
		super("RoomInfo", helper);
	}

	@Override
	protected String getCreateTableSql() {
		final String SQL_CREATE_ROOM = "CREATE TABLE [RoomInfo]("
				+ "[rid] TEXT PRIMARY KEY, " 
				+ "[rinfo] TEXT);";
		return SQL_CREATE_ROOM;
	}

	
	public RoomInfo getRoomInfo(RoomInfo roomInfo) throws SQLiteException {

		String sql = "SELECT * FROM ["+getName()+"] WHERE [rid] = "+DatabaseUtils.sqlEscapeString(String.valueOf(roomInfo.getRid()))+";";

		return getRoomInfo(sql);
	}

	/**
	 * Runs whatever query it is given and reads the first row's first two columns as rid and
	 * rinfo, so the query must select them in that order; returns null when there is no row.
	 */
	public RoomInfo getRoomInfo(String sql)
			throws SQLiteException {
		RoomInfo roomInfo = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);		
		if (!cursor.moveToNext()) {
			cursor.close();
		} else {
			int col = 0;
			String rid = cursor.getString(col++);
			String rInfo = cursor.getString(col++);
			cursor.close();
			roomInfo = new RoomInfo(rid, rInfo);
		}

		return roomInfo;
	}
	
	void addRoomInfo(RoomInfo roomInfo) throws SQLiteException {
		// A repeated rid is logged and skipped, so the insert never reaches the primary key.
		if(isExist(roomInfo)) {
			DBGMessage.println(1, roomInfo.toString()+ " is already exist");
			return;
		}

		String sql = "INSERT INTO [" + getName() + "] VALUES(?1, ?2);";
		DBGMessage.println(sql);
		List<Object> args = new ArrayList<Object>();
		args.add(roomInfo.getRid());
		args.add(roomInfo.getRinfo());
		helper.do_exec(sql, args.toArray());
	}
	
	public void updateRoomInfo(RoomInfo roomInfo) throws SQLiteException {
		if(!isExist(roomInfo)){
			DBGMessage.println(1, roomInfo.toString() + " is not exist");
			return;
		}
		
		// SQLite column names ignore case, so [rInfo] refers to the rinfo column.
		String sql = "UPDATE ["+getName()+"] SET [rInfo] = ?1 WHERE [rid] = ?2;";
		DBGMessage.println(sql);		
		List<Object> args = new ArrayList<Object>();
		args.add(roomInfo.getRinfo());
		args.add(roomInfo.getRid());
		helper.do_exec(sql, args.toArray());
	}
	
	public void deleteRoomInfo(RoomInfo roomInfo) throws SQLiteException {
		if(!isExist(roomInfo)){
			DBGMessage.println(1, roomInfo.toString()+ " is not exist");
			return;
		}
		
		String sql = "DELETE FROM [" + getName() + "] WHERE [rid] = ?1;";		
		DBGMessage.println(sql);		
		List<Object> args = new ArrayList<Object>();
		args.add(roomInfo.getRid());
		helper.do_exec(sql, args.toArray());
	}
	
	public boolean isExist(RoomInfo roomInfo) throws SQLiteException{
		
		return getRoomInfo(roomInfo) != null;
	}
	
	public List<RoomInfo> getAllRoomInfo() throws SQLiteException {
		String sql = "SELECT COUNT(*) FROM [" + getName() + "]";
		int numb = helper.do_search_return_int(sql);
		List<RoomInfo> rooms = new ArrayList<RoomInfo>();
		// A row that is gone by the time its offset is fetched gives null and is skipped.
		for(int i = 0; i < numb; i++) {
			sql = "SELECT * FROM ["+getName()+"] LIMIT 1 OFFSET ";
			sql += i;
			RoomInfo roomInfo = getRoomInfo(sql);
			if(roomInfo != null)
				rooms.add(roomInfo);
		}
		return rooms;
	}
	
	
}
