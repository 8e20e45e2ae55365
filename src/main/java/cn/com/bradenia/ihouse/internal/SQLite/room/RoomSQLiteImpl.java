/*
 * Keeps an Android SQLite database, room.db at version 1, that holds rooms, account-to-room links
 * and device-to-room links. The constructor builds three table objects that are each handed this
 * helper, and onCreate runs their creation SQL. Every public method is synchronized on this
 * instance, so calls from different threads run one at a time. Most methods delegate to a table
 * object, while addRoomInfo and the two account queries build their SQL here. The account queries
 * first count the joined rows, then fetch them one by one with LIMIT 1 OFFSET i.
 */
package cn.com.bradenia.ihouse.internal.SQLite.room;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import cn.com.bradenia.ihouse.SQLite.Account;
import cn.com.bradenia.ihouse.SQLite.AccountRoomMap;
import cn.com.bradenia.ihouse.SQLite.DeviceRoomMap;
import cn.com.bradenia.ihouse.SQLite.IRoomSQLite;
import cn.com.bradenia.ihouse.SQLite.RoomInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.DebugInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 房间数据库实现类
 * @see RoomInfo AccountRoomMap DeviceRoomMap
 */
public class RoomSQLiteImpl extends DatabaseHelper implements IRoomSQLite {

	// 数据库名称
	private static final String dbname = "room.db";
	
	// 数据库版本号
	private static final int DATABASE_VERSION = 1;
	
	//数据表元数据
	private final RoomInfoTable roomInfoTable;
	private final AccountRoomMapTable accountRoomMapTable;
	private final DeviceRoomMapTable deviceRoomMapTable;
	
	public RoomSQLiteImpl(Context ctx) {
		super(ctx, dbname, DATABASE_VERSION);
		// Each table object gets this helper, so all three read and write the same room.db through
		// it.
		this.roomInfoTable = new RoomInfoTable(this);
		this.accountRoomMapTable = new AccountRoomMapTable(this);
		this.deviceRoomMapTable = new DeviceRoomMapTable(this);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs each table's creation SQL on the same db handle: RoomInfo first, then the account
		// map, then the device map.
		roomInfoTable.onCreate(db);
		accountRoomMapTable.onCreate(db);
		deviceRoomMapTable.onCreate(db);
	}

	/**
	 * Left empty, so no migration runs. Raising DATABASE_VERSION needs code here, or existing
	 * files keep their old tables.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The empty override leaves the schema untouched when a newer file is opened with a lower
	 * version.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	//--------------------------------------------------------------------------
	// Table: RoomInfo
	//--------------------------------------------------------------------------
	@Override
	public synchronized RoomInfo getRoomInfo(RoomInfo roomInfo)
			throws SQLiteException {
		return roomInfoTable.getRoomInfo(roomInfo);
	}

	/**
	 * 往表RoomInfo中添加数据
	 * @note   如果该场景已经存在则无法再添加
	 */
	@Override
	public synchronized void addRoomInfo(RoomInfo roomInfo)
			throws SQLiteException {
		// Duplicate guard: a room already present is logged at level 1 and skipped rather than
		// inserted. Both calls hold this object's lock, so no other synchronized call can insert
		// between the check and the insert.
		if(isExist(roomInfo)) {//已经存在则无法再添加
			DBGMessage.println(1, roomInfo.toString() + " is already exist");
			return;
		}
		
		// Positional binding puts rid in ?1 and rinfo in ?2, so the insert expects RoomInfo to
		// have exactly these two columns in this order.
		String sql = "INSERT INTO [RoomInfo] VALUES(?1, ?2);";
		DBGMessage.println(sql);
		do_exec(sql, new Object[] { roomInfo.getRid(), roomInfo.getRinfo() });
	
	}

	@Override
	public synchronized void updateRoomInfo(RoomInfo roomInfo)
			throws SQLiteException {
		roomInfoTable.updateRoomInfo(roomInfo);
	}
	
	@Override
	public synchronized void deleteRoomInfo(RoomInfo roomInfo)
			throws SQLiteException {
		roomInfoTable.deleteRoomInfo(roomInfo);
	}

	@Override
	public synchronized boolean isExist(RoomInfo roomInfo) throws SQLiteException {
		return roomInfoTable.isExist(roomInfo);
	}
	
	//--------------------------------------------------------------------------
	// Table: AccountRoomMap
	//--------------------------------------------------------------------------
	@Override
	public synchronized List<AccountRoomMap> getAllAccountroomMap()
			throws SQLiteException {
		return accountRoomMapTable.getAllAccountroomMap();
	}

	@Override
	public synchronized void addAccountRoomMap(AccountRoomMap accountRoomMap)
			throws SQLiteException {
		// Hands the room table to the map table; this is the only delegated call here that gets a
		// second table.
		accountRoomMapTable.addAccountRoomMap(roomInfoTable, accountRoomMap);
	}

	@Override
	public synchronized void deleteAccountRoomMap(AccountRoomMap accountRoomMap)
			throws SQLiteException {
		accountRoomMapTable.deleteAccountRoomMap(accountRoomMap);
	}

	@Override
	public synchronized void deleteAccountRoomMap(String username)
			throws SQLiteException {
		accountRoomMapTable.deleteAccountRoomMap(username);
	}

	@Override
	public synchronized void deleteAccountRoomMap(RoomInfo roomInfo)
			throws SQLiteException {
		accountRoomMapTable.deleteAccountRoomMap(roomInfo);
	}
	
	@Override
	public synchronized boolean isExist(AccountRoomMap accountRoomMap)
			throws SQLiteException {
		return accountRoomMapTable.isExist(accountRoomMap);
	}
	
	
	@Override
	public synchronized List<RoomInfo> getAllRoomInfo()
			throws SQLiteException {
		return roomInfoTable.getAllRoomInfo();
	}
	
	@Override
	public synchronized List<RoomInfo> getRoomInfo(Account account)
			throws SQLiteException {
		// Stays null when account is null, so callers get null rather than an empty list in that
		// case.
		List<RoomInfo> roomInfoList = null;
		RoomInfo roomInfoOut = null;
		
		if (null == account) {//param correctness check
			DBGMessage.println(1,
					DebugInfo._FUNC_() + " para is null");
		} else {
			// The username is escaped into a quoted SQL literal because these queries are built as
			// text, not bound. String.valueOf turns a null username into the text null, which then
			// matches only that literal.
			String quotedName = DatabaseUtils.sqlEscapeString(String.valueOf(account._username));
			//1.get the number of rooms mapped to this account
			String sql = "SELECT COUNT(*) FROM [AccountRoomMap],[RoomInfo] WHERE username = " +
					quotedName + " AND [AccountRoomMap].[rid] = [RoomInfo].[rid];";
			// The count of join rows sets how many single-row queries follow. Example: 3 linked
			// rooms give offsets 0, 1 and 2.
			int numb = do_search_return_int(sql);
			
			roomInfoList = new ArrayList<RoomInfo>();
			//一条一条查询出来，然后加入到list中去
			for (int i = 0;i < numb;i ++) {
				// [RoomInfo].[rid] is qualified because both joined tables have a rid column.
				// There is no ORDER BY, so which row each offset yields follows SQLite's scan
				// order for the join.
				sql = "SELECT [RoomInfo].[rid],rInfo FROM [AccountRoomMap],[RoomInfo] WHERE username = "
					+quotedName
					+" AND [AccountRoomMap].[rid] = [RoomInfo].[rid] LIMIT 1 OFFSET ";
				sql += i;
				roomInfoOut = roomInfoTable.getRoomInfo(sql);
				// A null result is skipped, so the list can hold fewer than numb rooms.
				if (null != roomInfoOut)
					roomInfoList.add(roomInfoOut);
			}//end for
		}//end if
		
		return roomInfoList;
	}
	
	//--------------------------------------------------------------------------
	// Table: DeviceRoomMap
	//--------------------------------------------------------------------------
	@Override
	public synchronized DeviceRoomMap getDevRoomMap(int aid) throws SQLiteException {
		return deviceRoomMapTable.getDevRoomMap(aid);
	}

	@Override
	public synchronized void addDevRoomMap(DeviceRoomMap devRoomMap)
			throws SQLiteException {
		deviceRoomMapTable.addDevRoomMap(devRoomMap);
	}

	@Override
	public synchronized void deleteDevRoomMap(DeviceRoomMap devRoomMap)
			throws SQLiteException {
		deviceRoomMapTable.deleteDevRoomMap(devRoomMap);
	}
	
	@Override
	public synchronized void deleteDevRoomMap(int aid)
			throws SQLiteException {
		deviceRoomMapTable.deleteDevRoomMap(aid);
	}
	
	@Override
	public synchronized boolean isExist(DeviceRoomMap devRoomMap)
			throws SQLiteException {
		return deviceRoomMapTable.isExist(devRoomMap);
	}
	
	
	//--------------------------------------------------------------------------
	// Table: 关联表
	//--------------------------------------------------------------------------
	@Override
	public synchronized List<Integer> getDeviceAid(RoomInfo roomInfo)
			throws SQLiteException {
		return deviceRoomMapTable.getDeviceAid(roomInfo);
	}
	
	@Override
	public synchronized List<Integer> getDeviceAid(Account account)
			throws SQLiteException {
		List<Integer> deviceAidList = null;
		int deviceAidOut = 0;
		
		if (null == account) {//param correctness check
			DBGMessage.println(1,
					DebugInfo._FUNC_() + " para is null");
		} else {
			String quotedName = DatabaseUtils.sqlEscapeString(String.valueOf(account._username));
			//1.get the number of devices in rooms mapped to this account
			String sql = "SELECT COUNT(*) FROM [DeviceRoomMap],[AccountRoomMap] WHERE [username] = "
					+quotedName
					+" AND [DeviceRoomMap].[rid] = [AccountRoomMap].[rid];";
			DBGMessage.println(sql);
			// Counts one per join row: a device whose room is linked to the account twice appears
			// twice.
			int numb = do_search_return_int(sql);
			
			deviceAidList = new ArrayList<Integer>();
			//一条一条查询出来，然后加入到list中去
			for (int i = 0;i < numb;i ++) {
				sql = "SELECT aid FROM [DeviceRoomMap],[AccountRoomMap] WHERE [username] = "
					+quotedName
					+" AND [DeviceRoomMap].[rid] = [AccountRoomMap].[rid] LIMIT 1 OFFSET ";
				sql += i;
				// Every offset's result is added with no skip, so the list always has exactly numb
				// entries.
				deviceAidOut = do_search_return_int(sql);
				deviceAidList.add(deviceAidOut);
			}//end for
		}//end if

		return deviceAidList;
	}

}
