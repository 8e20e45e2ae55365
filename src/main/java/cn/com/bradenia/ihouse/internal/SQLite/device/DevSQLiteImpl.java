/*
 * Implements the device database "dev.db" as one SQLiteOpenHelper that owns eight table objects
 * and forwards each interface call to the matching table. Most methods are synchronized on this
 * instance, so multi-table sequences run as one unit. Creation builds every table, and upgrades
 * recreate the table groups tied to versions 5, 6 and 7. Deleting a node cascades to its user
 * info, events, virtual devices, leakage-protection maps and hour, day and month freeze rows.
 * Adding an hour freeze can chain into a day freeze and then a month freeze, and newly added nodes
 * are queued for getNewDevice to hand out one at a time.
 */
package cn.com.bradenia.ihouse.internal.SQLite.device;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.com.bradenia.ihouse.SQLite.Event;
import cn.com.bradenia.ihouse.SQLite.FreezeData;
import cn.com.bradenia.ihouse.SQLite.IDevSQLite;
import cn.com.bradenia.ihouse.SQLite.LeakageProtectionMap;
import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.PlcNodeUserInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.SQLite.VirtualDevice;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.TimerUtil;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class DevSQLiteImpl extends DatabaseHelper implements IDevSQLite {
	
	private final static String dbname = "dev.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions on the
	 * next open.
	 */
	private static final int DATABASE_VERSION = 7;

	/**
	 * Capped at 100 entries: offer in addPlcNode drops the node when the queue is full, and poll
	 * in getNewDevice returns null when it is empty, so neither side blocks.
	 */
	private BlockingQueue<PlcNodeInfo> newDevices = new ArrayBlockingQueue<PlcNodeInfo>(
			100);

	/**
	 * Each table object is given this helper and runs its SQL through it, so all tables share the
	 * one database file.
	 */
	private final PlcNodeUserInfoTable nodeUserInfoTable = new PlcNodeUserInfoTable(
			this);
	private final PlcNodeInfoTable nodeInfoTable = new PlcNodeInfoTable(this);

	private final EventInfoTable eventInfoTable = new EventInfoTable(this);

	private final VirtualDeviceTable  virtualDeviceTable = new VirtualDeviceTable(this);
	private final LeakageProtectionMapTable leakageProtectionMapTable = new LeakageProtectionMapTable(this);
	private final HourFreezeTable hourFreezeTable = new HourFreezeTable(this);
	private final DayFreezeTable dayFreezeTable = new DayFreezeTable(this);
	private final MonthFreezeTable monthFreezeTable = new MonthFreezeTable(this);
	
	public DevSQLiteImpl(Context context) {
		super(context, dbname, DATABASE_VERSION);
	}

	/**
	 * 当首次打开数据库的时候调用此函数。
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Any exception is logged and swallowed, so a failure leaves the later tables uncreated
		// while the method still returns normally.
		try {
			nodeInfoTable.onCreate(db);
			nodeUserInfoTable.onCreate(db);
			eventInfoTable.onCreate(db);
			virtualDeviceTable.onCreate(db);
			leakageProtectionMapTable.onCreate(db);
			hourFreezeTable.onCreate(db);
			dayFreezeTable.onCreate(db);
			monthFreezeTable.onCreate(db);
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		}
	}

	/**
	 * The empty body replaces the base class's default downgrade handling, so opening with a lower
	 * version leaves the schema and data as they are.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The steps run in order and each raises oldVersion when it finishes. Upgrading from 4 to
		// 7 runs all three blocks, and 6 to 7 runs only the last. Because AbstractTable.onCreate
		// drops before creating, every table recreated here loses its existing rows.
		if (oldVersion < 5 && newVersion >= 5) {
			nodeInfoTable.onCreate(db);
			nodeUserInfoTable.onCreate(db);
			oldVersion = 5;
		}
		
		if (oldVersion < 6 && newVersion >= 6) {
			eventInfoTable.onCreate(db);
			virtualDeviceTable.onCreate(db);
			oldVersion = 6;
		}
		
		if (oldVersion < 7 && newVersion >= 7) {
			leakageProtectionMapTable.onCreate(db);
			hourFreezeTable.onCreate(db);
			dayFreezeTable.onCreate(db);
			monthFreezeTable.onCreate(db);
		}
	}

	@Override
	public String getdbname() {
		// Returns the constant file name rather than asking SQLiteOpenHelper.
		return dbname;
	}

	@Override
	public PlcNodeInfo getNewDevice() {
		// This method is not synchronized and relies on the queue's own thread handling; null
		// means no new device is waiting.
		return newDevices.poll();
	}

	@Override
	public synchronized void addPlcNode(PlcNodeInfo nodeinfo, PlcNodeUserInfo nodeUserInfo) throws SQLiteException {
	    // The lookup runs before the insert, so the check below sees the node's earlier STATE
	    // rather than the one just written.
	    PlcNodeInfo previous = nodeInfoTable.searchPlcNodeByAid(nodeinfo.AID);
	    this.nodeInfoTable.addPlcNode(nodeinfo);
	    this.nodeUserInfoTable.addPlcNodeUserInfo(nodeUserInfo);
	    
	    boolean filter = false;
	    // The node is not queued when either its new STATE or its earlier stored STATE is 2. A
	    // node seen for the first time has no earlier record, so only its own STATE counts.
	    if(nodeinfo.STATE == 2)filter = true;
	    if(previous!=null && previous.STATE == 2)  filter = true;
		
		if (!filter) {
			newDevices.offer(nodeinfo);
		}
	}
	
	@Override
	public synchronized void updatePlcNode(int aid, String col, String value) throws SQLiteException {
		nodeInfoTable.updatePlcNode(aid, col, value);
	}

	@Override
	public synchronized void updatePlcNode(int aid, String col, int value)
			throws SQLiteException {
		nodeInfoTable.updatePlcNode(aid, col, value);
	}

	@Override
	public synchronized int getPlcNodeNumber() throws SQLiteException {
		return nodeInfoTable.getPlcNodeNumber();
	}

	@Override
	public synchronized PlcNodeInfo searchPlcNode(String colname, byte[] value)
			throws SQLiteException {
		return nodeInfoTable.searchPlcNode(colname, value);
	}

	@Override
	public synchronized PlcNodeInfo searchPlcNode(String colname, int value)
			throws SQLiteException {
		return nodeInfoTable.searchPlcNode(colname, value);
	}

	@Override
	public synchronized List<PlcNodeInfo> searchUnregisterPlcNodes() {
		return nodeInfoTable.searchUnregisterPlcNodes();
	}

	@Override
	public synchronized short obtainIdleSID(short panid) throws SQLiteException {
		return nodeInfoTable.obtainIdleSID(panid);
	}

	@Override
	public synchronized void deletePlcNode(int aid) throws SQLiteException {
		// Only a node whose user info alias equals "coordinate" is removed from the node table;
		// any other node is kept with STATE set to 1. Its user info and dependent rows are removed
		// in both cases.
		PlcNodeUserInfo info = nodeUserInfoTable.searchPlcNodeUserInfo("AID",
				aid);
		// 如要删除网关，则在PlcNode表里真正删除
		if (info != null && info.ALIAS != null
				&& info.ALIAS.compareTo("coordinate") == 0) {
			nodeInfoTable.deletePlcNodeIndeed(aid);
		} else {
			nodeInfoTable.updatePlcNode(aid, "STATE", 1);
		}
		nodeUserInfoTable.deletePlcNodeUserInfo(aid);
		eventInfoTable.deleteEvent(aid);
		virtualDeviceTable.deleteVirtualDeviceByAid(aid);
		// Calling this class's method rather than the table's also removes hour, day and month
		// freeze rows along with the maps.
		deleteLeakageProtectionMapByAid(aid);
	}

	@Override
	public synchronized PlcNodeUserInfo getPlcNodeUserInfo(int index)
			throws SQLiteException {
		return nodeUserInfoTable.getPlcNodeUserInfo(index);
	}

	@Override
	public synchronized PlcNodeUserInfo searchPlcNodeUserInfo(String colname,
			int value) throws SQLiteException {
		return nodeUserInfoTable.searchPlcNodeUserInfo(colname, value);
	}

	@Override
	public synchronized PlcNodeUserInfo searchPlcNodeUserInfo(String colname,
			String value) throws SQLiteException {
		return nodeUserInfoTable.searchPlcNodeUserInfo(colname, value);
	}

	@Override
	public synchronized void updatePlcNodeUserInfo(int aid, String col,
			String value) throws SQLiteException {
		nodeUserInfoTable.updatePlcNodeUserInfo(aid, col, value);
	}

	@Override
	public synchronized void updatePlcNodeUserInfo(int aid, String col, int value)
			throws SQLiteException {
		nodeUserInfoTable.updatePlcNodeUserInfo(aid, col, value);
	}

	@Override
	public synchronized int getPlcNodeUserInfoNumber() throws SQLiteException {
		return nodeUserInfoTable.getPlcNodeUserInfoNumber();
	}

	@Override
	public synchronized List<PlcNodeUserInfo> getAllDeviceUserInfo() {
		return nodeUserInfoTable.getAllDeviceUserInfo();
	}

	@Override
	public synchronized List<PlcNodeUserInfo> getAllDeviceUserInfoByType(
			byte[] type) throws SQLiteException {
		return nodeUserInfoTable.getAllDeviceUserInfoByType(type);
	}

	@Override
	public synchronized List<PlcNodeInfo> getAllNodes() throws SQLiteException {
		return nodeInfoTable.getAllNodes();
	}

	@Override
	public synchronized boolean isPlcNodeExist(int aid) throws SQLiteException {
		boolean result = false;
		// Besides answering, this repairs half-present nodes. User info without a node row loses
		// the user info and its dependents, and a node row without user info is deleted. The
		// result is true only when both records exist, so it is false after any repair.
		PlcNodeInfo nodeInfo = nodeInfoTable.searchPlcNode("AID", aid);
		PlcNodeUserInfo nodeUserInfo = nodeUserInfoTable.searchPlcNodeUserInfo(
				"AID", aid);
		if (nodeInfo == null && nodeUserInfo != null) {
			nodeUserInfoTable.deletePlcNodeUserInfo(aid);
			virtualDeviceTable.deleteVirtualDeviceByAid(aid);
			eventInfoTable.deleteEvent(aid);
			deleteLeakageProtectionMapByAid(aid);
		}
		if (nodeInfo != null && nodeUserInfo == null) {
			nodeInfoTable.deletePlcNodeIndeed(aid);
		}
		if (nodeUserInfo != null && nodeInfo != null) {
			result = true;
		}
		return result;
	}

	@Override
	public synchronized void addEvent(Event event) throws SQLiteException {
		eventInfoTable.addEvent(event);
	}

	@Override
	public synchronized void deleteEvent(int aid) throws SQLiteException {
		eventInfoTable.deleteEvent(aid);
	}

	@Override
	public synchronized List<Event> getEventInfoByAid(int aid, int recordNum)
			throws SQLiteException {
		return eventInfoTable.getEventInfoByAid(aid, recordNum);
	}

	@Override
	public synchronized List<Event> getAllEventInfoByAid(int aid) throws SQLiteException {
		return eventInfoTable.getAllEventInfoByAid(aid);
	}
	
	@Override
	public synchronized List<Event> getAllEventInfo() throws SQLiteException {
		return eventInfoTable.getAllEventInfo();
	}
	
	@Override
	public List<Integer> getAllEventAid() throws SQLiteException {
		return eventInfoTable.getAllEventAid();
	}
	
	@Override
	public synchronized void addVirtualDevice(VirtualDevice virtualDevice) throws SQLiteException {
		virtualDeviceTable.addVirtualDevice(virtualDevice);
	}

	@Override
	public synchronized void deleteVirtualDevice(VirtualDevice virtualDevice) throws SQLiteException {
		virtualDeviceTable.deleteVirtualDevice(virtualDevice);
	}
	
	@Override
	public synchronized void deleteVirtualDeviceByAid(int aid) throws SQLiteException {
		virtualDeviceTable.deleteVirtualDeviceByAid(aid);
	}
	
	@Override
	public synchronized void deleteVirtualDeviceByRid(String rid) throws SQLiteException {
		virtualDeviceTable.deleteVirtualDeviceByRid(rid);
	}	
	@Override
	public synchronized void deleteAllVirtualDevice() throws SQLiteException {
		virtualDeviceTable.deleteAllVirtualDevice();
	}

	@Override
	public synchronized void updateVirtualDevice(VirtualDevice virtualDevice) throws SQLiteException {
		virtualDeviceTable.updateVirtualDevice(virtualDevice);
	}

	@Override
	public synchronized List<VirtualDevice> getVirtualDevice(VirtualDevice info)
			throws SQLiteException {
		return virtualDeviceTable.getVirtualDevice(info);
	}
	
	@Override
	public synchronized List<VirtualDevice> getAllVirtualDevice()
			throws SQLiteException {
		return virtualDeviceTable.getAllVirtualDevice();
	}
	
	@Override
	public synchronized void addLeakageProtectionMap(LeakageProtectionMap map) throws SQLiteException {
		leakageProtectionMapTable.addLeakageProtectionMap(map);
	}

	@Override
	public synchronized void deleteLeakageProtectionMapByAid(int aid) throws SQLiteException {
		// Freeze rows for the aid are deleted before the map rows themselves.
		hourFreezeTable.deleteHourFreezeByAid(aid);
		dayFreezeTable.deleteDayFreezeByAid(aid);
		monthFreezeTable.deleteMonthFreezeByAid(aid);
		leakageProtectionMapTable.deleteLeakageProtectionMapByAid(aid);
	}

	@Override
	public synchronized void deleteLeakageProtectionMap(int aid, int cbid) throws SQLiteException {
		// Follows the same order as the aid-wide delete, limited to one aid and cbid pair.
		hourFreezeTable.deleteHourFreezeByCbid(aid, cbid);
		dayFreezeTable.deleteDayFreeze(aid, cbid);
		monthFreezeTable.deleteMonthFreeze(aid, cbid);
		leakageProtectionMapTable.deleteLeakageProtectionMap(aid, cbid);
	}

	@Override
	public synchronized void updateLeakageProtectionMap(int aid, int cbid, String alias) throws SQLiteException {
		leakageProtectionMapTable.updateLeakageProtectionMap(aid, cbid, alias);
	}

	@Override
	public synchronized LeakageProtectionMap getLeakageProtectionMap(int aid, int cbid) throws SQLiteException {
		return leakageProtectionMapTable.getLeakageProtectionMap(aid, cbid);
	}

	@Override
	public synchronized List<LeakageProtectionMap> getLeakageProtectionMapByAid(int aid) throws SQLiteException {
		return leakageProtectionMapTable.getLeakageProtectionMapByAid(aid);
	}
	
	@Override
	public synchronized List<LeakageProtectionMap> getCircuitBreakerByAid(int aid)
			throws SQLiteException {
		return leakageProtectionMapTable.getCircuitBreakerByAid(aid);
	}

	@Override
	public synchronized List<LeakageProtectionMap> getAllLeakageProtectionMap() throws SQLiteException {
		return leakageProtectionMapTable.getAllLeakageProtectionMap();
	}
	
	@Override
	public synchronized void addHourFreeze(FreezeData freezeData)
			throws Exception {
		// When hourFreezeTable.isExist reports a match, nothing is written and no day freeze is
		// derived.
		if (!hourFreezeTable.isExist(freezeData)) {
			hourFreezeTable.addHourFreeze(freezeData);
			// Characters 6 and 7 of this timestamp are compared with "00". The derived day freeze
			// reuses this hour record's aid, cbid and data and goes through addDayFreeze, so that
			// method's duplicate check and month chaining apply. The nested synchronized call
			// re-enters the lock this thread already holds.
			String dateTime = TimerUtil.getDateTimeofNow2();
			/** 如果是在每天的00:xx时间段，自动生成前一天的DayFreeze **/
			if (dateTime.substring(6, 8).compareTo("00") == 0) {
				FreezeData dayFreeze = FreezeData.createLastDayFreeze(freezeData.getAid(), freezeData.getCbid(), freezeData.getData());
				this.addDayFreeze(dayFreeze);
			}
		}
	}

	@Override
	public synchronized void deleteHourFreezeByAid(int aid) throws SQLiteException {
		hourFreezeTable.deleteHourFreezeByAid(aid);
	}

	@Override
	public synchronized void deleteHourFreeze(int aid, int cbid) throws SQLiteException {
		hourFreezeTable.deleteHourFreezeByCbid(aid, cbid);
	}

	@Override
	public synchronized List<FreezeData> getHourFreeze(int aid, int cbid, int last_hours)
			throws Exception {
		return hourFreezeTable.getHourFreeze(aid, cbid, last_hours);
	}

	@Override
	public synchronized List<FreezeData> getAllLeakageProtectionHourFreeze()
			throws SQLiteException {
		return hourFreezeTable.getAllLeakageProtectionHourFreeze();
	}

	@Override
	public synchronized void addDayFreeze(FreezeData freezeData)
			throws Exception {
		// The check on aid, cbid and time mirrors the DayFreeze primary key and avoids a failing
		// insert; day freezes derived in addHourFreeze also take this path.
		if (!dayFreezeTable.isExist(freezeData)) {
			dayFreezeTable.addDayFreeze(freezeData);
			// Characters 4 and 5 of this timestamp decide the month rollover, and the month freeze
			// copies this day record's aid, cbid and data.
			String dateTime = TimerUtil.getDateTimeofNow2();
			/** 如果是在每月1号，自动生成前一月的MonthFreeze **/
			if (dateTime.substring(4, 6).compareTo("01") == 0) {
				FreezeData monthFreeze = FreezeData.createLastMonthFreeze(freezeData.getAid(), freezeData.getCbid(), freezeData.getData());
				this.addMonthFreeze(monthFreeze);
			}
		}
	}

	@Override
	public synchronized void deleteDayFreezeByAid(int aid) throws SQLiteException {
		dayFreezeTable.deleteDayFreezeByAid(aid);
	}

	@Override
	public synchronized void deleteDayFreeze(int aid, int cbid) throws SQLiteException {
		dayFreezeTable.deleteDayFreeze(aid, cbid);
	}

	@Override
	public synchronized List<FreezeData> getDayFreeze(int aid, int cbid, int last_days)
			throws Exception {
		// Returns exactly last_days entries, with placeholders for days that have no stored row.
		return dayFreezeTable.getDayFreeze(aid, cbid, last_days);
	}
	
	@Override
	public synchronized List<FreezeData> getAllLeakageProtectionDayFreeze()
			throws SQLiteException {
		return dayFreezeTable.getAllLeakageProtectionDayFreeze();
	}

	@Override
	public synchronized void addMonthFreeze(FreezeData freezeData) throws Exception {
		// Like the other add methods, this skips the insert when monthFreezeTable.isExist reports
		// a match.
		if (!monthFreezeTable.isExist(freezeData)) {
			monthFreezeTable.addMonthFreeze(freezeData);
		}
	}

	@Override
	public synchronized void deleteMonthFreezeByAid(int aid) throws SQLiteException {
		monthFreezeTable.deleteMonthFreezeByAid(aid);
	}

	@Override
	public synchronized void deleteMonthFreeze(int aid, int cbid) throws SQLiteException {
		monthFreezeTable.deleteMonthFreeze(aid, cbid);
	}

	@Override
	public synchronized List<FreezeData> getMonthFreeze(int aid, int cbid, int last_months)
			throws Exception {
		return monthFreezeTable.getMonthFreeze(aid, cbid, last_months);
	}
	
	@Override
	public synchronized List<FreezeData> getAllLeakageProtectionMonthFreeze()
			throws SQLiteException {
		return monthFreezeTable.getAllLeakageProtectionMonthFreeze();
	}
}
