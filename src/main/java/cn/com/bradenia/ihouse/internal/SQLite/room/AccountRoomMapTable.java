/*
 * Records which usernames are linked to which room ids, one row per pair under a composite primary
 * key. Adds and single-pair deletes check existence first and, when the check fails, only log
 * through DBGMessage and return, so callers get no error for a missing room or for a repeated or
 * absent pair. The bulk deletes by username or by room remove every matching pair without
 * checking. Reads run raw SQL and map the first cursor row to an AccountRoomMap.
 */
package cn.com.bradenia.ihouse.internal.SQLite.room;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import cn.com.bradenia.ihouse.SQLite.AccountRoomMap;
import cn.com.bradenia.ihouse.SQLite.RoomInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.internal.SQLite.AbstractTable;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

public class AccountRoomMapTable extends AbstractTable {

	public AccountRoomMapTable(DatabaseHelper helper) {
		super("AccountRoomMap", helper);
	}

	@Override
	protected String getCreateTableSql() {
		final String SQL_CREATE_ROOM = "CREATE TABLE [AccountRoomMap]( "
				+ "[username] TEXT, " + "[rid] TEXT, "
				+ "PRIMARY KEY ([username], [rid]));";
		return SQL_CREATE_ROOM;
	}
	
	private AccountRoomMap getAccountRoomMap(String sql)
			throws SQLiteException {
		AccountRoomMap map = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);		
		// No row gives null, which callers take as "not found".
		if (!cursor.moveToNext()) {
			cursor.close();
		} else {
			int col = 0;
			// Columns are read by position, username then rid, matching the create statement.
			String username = cursor.getString(col++);
			String rid = cursor.getString(col++);
			cursor.close();
			map = new AccountRoomMap(username, rid);
		}

		return map;
	}
	
	public List<AccountRoomMap> getAllAccountroomMap() throws SQLiteException {
		String sql = "SELECT COUNT(*) FROM [" + getName() + "]";
		DBGMessage.println(sql);
		// After the count, one single-row query runs per offset, so two pairs cost a count plus
		// queries at offsets 0 and 1.
		int numb = helper.do_search_return_int(sql);
		List<AccountRoomMap> accountRoomMaps = new ArrayList<AccountRoomMap>();
		for (int i = 0; i < numb; i++) {
			sql = "SELECT * FROM [" + getName() + "] LIMIT 1 OFFSET ";
			sql += i;
			AccountRoomMap accountRoomMap = getAccountRoomMap(sql);
			if (accountRoomMap != null)
				accountRoomMaps.add(accountRoomMap);
		}
		return accountRoomMaps;
	}
	
	public void addAccountRoomMap(RoomInfoTable roomTable,AccountRoomMap map) throws SQLiteException{
		// The room must already be in the given RoomInfoTable; a pair naming an unknown rid is
		// dropped with only a log line.
		if (!roomTable.isExist(new RoomInfo(map.getRid()))) {
			DBGMessage.println(1, new RoomInfo(map.getRid()).toString()
					+ "is not exist");
			return;
		}else if(isExist(map)) {
			DBGMessage.println(1, map.toString() + "is already exist");
			return;
		}

		String sql = "INSERT INTO [" + getName() + "] VALUES(?1, ?2);";
		DBGMessage.println(sql);
		List<Object> args = new ArrayList<Object>();
		args.add(map.getUsername());
		args.add(map.getRid());
		helper.do_exec(sql, args.toArray());
	}
	
	public void deleteAccountRoomMap(AccountRoomMap map) throws SQLiteException {
		if(!isExist(map)){
			DBGMessage.println(1, map.toString()+ "is not exist");
			return;
		}
		
		String sql = "DELETE FROM [" + getName() + "] WHERE [username] = ?1 AND [rid] = ?2;";
		DBGMessage.println(sql);		
		List<Object> args = new ArrayList<Object>();
		args.add(map.getUsername());
		args.add(map.getRid());
		helper.do_exec(sql, args.toArray());
	}
	
	public void deleteAccountRoomMap(String username) throws SQLiteException {
		
		String sql = "DELETE FROM [" + getName() + "] WHERE [username] = ?1;";
		DBGMessage.println(sql);		
		List<Object> args = new ArrayList<Object>();
		args.add(username);
		helper.do_exec(sql, args.toArray());
	}
	
	public void deleteAccountRoomMap(RoomInfo roomInfo) throws SQLiteException {
		
		String sql = "DELETE FROM [" + getName() + "] WHERE [rid] = ?1;";
		DBGMessage.println(sql);		
		List<Object> args = new ArrayList<Object>();
		args.add(roomInfo.getRid());
		helper.do_exec(sql, args.toArray());
	}
	
	public boolean isExist(AccountRoomMap map) throws SQLiteException{
		// Both values are escaped into string literals, and a null username or rid becomes the
		// text null, which matches only a row holding that exact text.
		String sql = "SELECT * FROM ["+getName()+"] WHERE [username] = " + 
				DatabaseUtils.sqlEscapeString(String.valueOf(map.getUsername())) + " AND [rid] = " + DatabaseUtils.sqlEscapeString(String.valueOf(map.getRid())) +";";
		DBGMessage.println(sql);
		return getAccountRoomMap(sql) != null;
	}
}
