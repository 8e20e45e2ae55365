/*
 * Implements IUserdataSQLite over the user-data SQLite database by handing each call to one of
 * five table objects, which run their SQL through this helper. onCreate builds every table in a
 * new database, and onUpgrade adds the body infrared table to a version 1 database. The infrared,
 * touch switch, LCD plug and extra info methods are synchronized on this instance, so their
 * check-then-write sequences do not interleave with one another. The body infrared methods are
 * declared without synchronized.
 */
package cn.com.bradenia.ihouse.internal.SQLite.userdata;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.com.bradenia.ihouse.SQLite.BodyInfrared;
import cn.com.bradenia.ihouse.SQLite.ExtraInfo;
import cn.com.bradenia.ihouse.SQLite.IUserdataSQLite;
import cn.com.bradenia.ihouse.SQLite.InfraredInfo;
import cn.com.bradenia.ihouse.SQLite.LcdPlug;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.SQLite.TouchSwitch;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.List;

public class UserdataSQLiteImpl extends DatabaseHelper implements IUserdataSQLite{
	/**
	 * Each table object receives this helper; LcdPlugTable and TouchSwitchTable run all their
	 * statements through its do_exec, do_search_return_int and getReadableDatabase.
	 */
	private final ExtraInfoTable extraInfoTable = new ExtraInfoTable(this);
	private final InfraredInfoTable infraredInfoTable = new InfraredInfoTable(this);
	private final LcdPlugTable lcdPlugTable = new LcdPlugTable(this);
	private final TouchSwitchTable touchSwitchTable = new TouchSwitchTable(this);
	private final BodyInfraredTable bodyInfraredTable = new BodyInfraredTable(this);
	
	private static final String _dbname = "userdata.db";
	/**
	 * Version 2 is the schema that includes the body infrared table, matching the check in
	 * onUpgrade.
	 */
	private static final int DATABASE_VERSION = 2;
	public UserdataSQLiteImpl(Context ctx) {
		super(ctx, _dbname, DATABASE_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase database) {
		try {
			// SQLite accepts an encoding change only before the database holds any content, so
			// this runs before any table is created.
			String sql ="pragma encoding='UTF-8';";
			do_raw_exec(database, sql);
			
			extraInfoTable.onCreate(database);
			infraredInfoTable.onCreate(database);
			lcdPlugTable.onCreate(database);
			touchSwitchTable.onCreate(database);
			bodyInfraredTable.onCreate(database);
		} catch(Exception e) {
			DBGMessage.printExcepiton(e);
		}
	}

	/**
	 * Nothing is done on downgrade, so the existing tables are left as they are.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// For example, oldVersion 1 and newVersion 2 create the body infrared table, while
		// oldVersion 2 skips it because onCreate already made it. The other four tables are not
		// touched here.
		if (oldVersion < 2 && newVersion >= 2) {
			bodyInfraredTable.onCreate(db);
		}
	}
	
	@Override
	synchronized public boolean isExist(InfraredInfo dev) throws SQLiteException {
		return infraredInfoTable.isExist(dev);
	}
	@Override
	synchronized public void add(InfraredInfo dev) throws SQLiteException {
		infraredInfoTable.add(dev);
	}
	@Override
	synchronized public void update(InfraredInfo dev) throws SQLiteException {
		infraredInfoTable.update(dev);
	}
	@Override
	synchronized public List<InfraredInfo> getInfraredInfo(int aid) throws SQLiteException {
		return infraredInfoTable.getInfraredInfo(aid);
	}
	@Override
	synchronized public List<InfraredInfo> getAllInfraredInfo() throws SQLiteException {
		return infraredInfoTable.getAllInfraredInfo();
	}
	@Override
	synchronized public void delete(InfraredInfo dev) throws SQLiteException {
		infraredInfoTable.delete(dev);
	}
	
	@Override
	synchronized public boolean isExist(TouchSwitch dev) throws SQLiteException {
		return touchSwitchTable.isExist(dev);
	}
	@Override
	synchronized public void add(TouchSwitch dev) throws SQLiteException {
		touchSwitchTable.add(dev);
	}
	@Override
	synchronized public void update(TouchSwitch dev) throws SQLiteException {
		touchSwitchTable.update(dev);
	}
	@Override
	synchronized public void delete(TouchSwitch dev) throws SQLiteException {
		touchSwitchTable.delete(dev);
	}
	@Override
	synchronized public List<TouchSwitch> getTouchSwitchInfo(int aid) throws SQLiteException {
		return touchSwitchTable.getTouchSwitchInfo(aid);
	}
	@Override
	synchronized public List<TouchSwitch> getAllTouchSwitchInfo() throws SQLiteException {
		return touchSwitchTable.getAllTouchSwitchInfo();
	}
	@Override
	synchronized public TouchSwitch get(TouchSwitch dev) throws SQLiteException {
		return touchSwitchTable.get(dev);
	}
	
	@Override
	synchronized public boolean isExist(LcdPlug dev) throws SQLiteException {
		return lcdPlugTable.isExist(dev);
	}
	@Override
	synchronized public void add(LcdPlug dev) throws SQLiteException {
		lcdPlugTable.add(dev);
	}
	@Override
	synchronized public void updateRoomInfo(LcdPlug dev) throws SQLiteException {
		lcdPlugTable.updateRoomInfo(dev);
	}
	@Override
	synchronized public void updateDefaultRoom(LcdPlug dev) throws SQLiteException {
		lcdPlugTable.updateDefaultRoom(dev);
	}
	@Override
	synchronized public void delete(LcdPlug dev) throws SQLiteException {
		lcdPlugTable.delete(dev);
	}
	@Override
	synchronized public List<LcdPlug> getLcdPlugInfo(int aid) throws SQLiteException {
		return lcdPlugTable.getLcdPlugInfo(aid);
	}
	@Override
	synchronized public List<LcdPlug> getAllLcdPlugInfo() throws SQLiteException {
		return lcdPlugTable.getAllLcdPlugInfo();
	}
	@Override
	synchronized public LcdPlug get(LcdPlug dev) throws SQLiteException {
		return lcdPlugTable.get(dev);
	}
	
	@Override
	synchronized public boolean isExist(ExtraInfo einfo) throws SQLiteException {
		return extraInfoTable.isExist(einfo);
	}
	@Override
	synchronized public void add(ExtraInfo einfo) throws SQLiteException {
		extraInfoTable.add(einfo);
	}
	@Override
	synchronized public void update(ExtraInfo einfo) throws SQLiteException {
		extraInfoTable.update(einfo);
	}
	@Override
	synchronized public void delete(ExtraInfo einfo) throws SQLiteException {
		extraInfoTable.delete(einfo);
	}
	@Override
	synchronized public List<ExtraInfo> get(ExtraInfo dev) throws SQLiteException {
		return extraInfoTable.get(dev);
	}
	@Override
	public boolean isExist(BodyInfrared bi) throws SQLiteException {
		return bodyInfraredTable.isExist(bi);
	}
	@Override
	public void add(BodyInfrared bi) throws SQLiteException {
		bodyInfraredTable.add(bi);
	}
	@Override
	public void update(BodyInfrared bi) throws SQLiteException {
		bodyInfraredTable.update(bi);
	}
	@Override
	public void delete(BodyInfrared bi) throws SQLiteException {
		bodyInfraredTable.delete(bi);
	}
	@Override
	public BodyInfrared get(BodyInfrared bi) throws SQLiteException {
		return bodyInfraredTable.get(bi);
	}
	@Override
	public List<BodyInfrared> getAllBodyInfrared() throws SQLiteException {
		return bodyInfraredTable.getAll();
	}
	@Override
	public void deleteBodyInfrared(int aid) throws SQLiteException {
		bodyInfraredTable.delete(aid);
	}
	@Override
	public List<BodyInfrared> getBodyInfrared(int aid) throws SQLiteException {
		return bodyInfraredTable.get(aid);
	}
}
