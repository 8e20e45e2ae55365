/*
 * Links integer device aids to text room rids in the DeviceRoomMap table, one row per pair under a
 * composite primary key. Adding or deleting a single pair logs and returns on a null map or a
 * failed existence check, and that check counts matching rows. Aids are concatenated into the SQL
 * as numbers, while rids are bound or escaped. getDeviceAid lists a room's aids by counting its
 * rows and then fetching one aid per offset.
 */
package cn.com.bradenia.ihouse.internal.SQLite.room;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import cn.com.bradenia.ihouse.SQLite.DeviceRoomMap;
import cn.com.bradenia.ihouse.SQLite.RoomInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.internal.SQLite.AbstractTable;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.DebugInfo;

import java.util.ArrayList;
import java.util.List;

public class DeviceRoomMapTable extends AbstractTable {
	
	public DeviceRoomMapTable(DatabaseHelper helper) {
		super("DeviceRoomMap", helper);
	}

	@Override
	protected String getCreateTableSql() {
		final String SQL_CREATE_ROOM = "CREATE TABLE [DeviceRoomMap]("
				+"[rid] TEXT, "
				+"[aid] INTEGER, "
				+"PRIMARY KEY ([rid], [aid])"
				+");";
		return SQL_CREATE_ROOM;
	}
	
	/**
	 * Returns only the first row with this aid, so if the aid is linked to several rooms the other
	 * rooms are not seen; returns null when there is none.
	 */
	synchronized public DeviceRoomMap getDevRoomMap(int aid) throws SQLiteException {
		DeviceRoomMap map = null;
		
		String sql = "SELECT * FROM ["+getName()+"] WHERE [aid] = " + aid;

		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		if(!cursor.moveToNext()) 
			cursor.close();
		else {
			int col = 0;
			String rid = cursor.getString(col++);
			int rowAid = cursor.getInt(col++);
			cursor.close();
			
			map = new DeviceRoomMap(rid, rowAid);
		}
		
		return map;
	}
	
	void addDevRoomMap(DeviceRoomMap map) throws SQLiteException {
		if(map == null) {
			DBGMessage.println(1, DebugInfo._FUNC_() + " para is null");
			return;
		}else if(isExist(map)) {
			DBGMessage.println(1, map.toString() + "is already exist");
			return;
		}

		// The aid is written into the SQL as a number while the rid is bound as ?1.
		String sql = "INSERT INTO [" + getName() + "] VALUES(?1, " + map.getAid() +");";
		DBGMessage.println(sql);
		List<Object> args = new ArrayList<Object>();
		args.add(map.getRid());
		helper.do_exec(sql, args.toArray());
	}

	void deleteDevRoomMap(DeviceRoomMap map) throws SQLiteException {
		if(map == null) {
			DBGMessage.println(1, DebugInfo._FUNC_() + " para is null");
			return;
		}else if(!isExist(map)){
			DBGMessage.println(1, map.toString()+ "is not exist");
			return;
		}
		
		String sql = "DELETE FROM [" + getName() + "] WHERE [aid] = " + map.getAid() + " AND [rid] = ?1;";		
		DBGMessage.println(sql);		
		List<Object> args = new ArrayList<Object>();
		args.add(map.getRid());
		helper.do_exec(sql, args.toArray());
	}

	public void deleteDevRoomMap(int aid) throws SQLiteException {

		// Removes this device from every room, with no existence check.
		String sql = "DELETE FROM [" + getName() + "] WHERE [aid] = " + aid;
		DBGMessage.println(sql);		
		helper.do_exec(sql);
	}
	
	public boolean isExist(DeviceRoomMap map) throws SQLiteException{
		boolean flag = false;
		if(map == null) {
			DBGMessage.println(1, DebugInfo._FUNC_() + " para is null");
		}else {
			String sql = "SELECT COUNT(*) FROM ["+getName()+"] WHERE [aid] = " + map.getAid() + " AND [rid] = " + DatabaseUtils.sqlEscapeString(String.valueOf(map.getRid())) +";";
			DBGMessage.println(sql);
			int numb = helper.do_search_return_int(sql);
			// The count here is 0 or 1, because the pair is the primary key.
			if(numb > 0) {
				flag = true;
			}
		}
		return flag;
	}
	
	public List<Integer> getDeviceAid(RoomInfo roomInfo) throws SQLiteException{
		List<Integer> aids = null;
		// A null room gives a null result rather than an empty list.
		if(roomInfo == null) {
			DBGMessage.println(1, DebugInfo._FUNC_() + " para is null");
		}else{
			String sql = "SELECT COUNT(*) FROM ["+getName()+"] WHERE [rid] = "+DatabaseUtils.sqlEscapeString(String.valueOf(roomInfo.getRid()))+";";
			DBGMessage.println(sql);
			int numb = helper.do_search_return_int(sql);
			aids = new ArrayList<Integer>();
			// For a room with two devices this runs the count, then aid queries at offsets 0 and
			// 1, three queries in all.
			for(int i = 0; i < numb; i++) {
				sql = "SELECT aid FROM ["+getName()+"] WHERE rid = "+DatabaseUtils.sqlEscapeString(String.valueOf(roomInfo.getRid()))+" LIMIT 1 OFFSET ";
				sql += i;
				int aid = helper.do_search_return_int(sql);
				aids.add(aid);
			}
		}
		return aids;
	}
	
	
}
