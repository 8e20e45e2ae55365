/*
 * Keeps one user-info row per node AID in the PlcNodeUserInfo table, holding a type, alias, info
 * text and an extension blob. Rows are read through the private getPlcNodeUserInfo(String), which
 * maps the first row by column position; TYPE is written as text from ToolFunc.hex2String and read
 * back into bytes with string2hex. addPlcNodeUserInfo looks up the AID first and either patches
 * the non-null fields of the existing row or inserts a new one. Bulk reads count the matching rows
 * and then fetch them one by one with LIMIT 1 OFFSET i.
 */
package cn.com.bradenia.ihouse.internal.SQLite.device;

import android.database.Cursor;

import cn.com.bradenia.ihouse.SQLite.PlcNodeUserInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.internal.SQLite.AbstractTable;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.DebugInfo;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.ArrayList;
import java.util.List;

public class PlcNodeUserInfoTable extends AbstractTable {

	public PlcNodeUserInfoTable(DatabaseHelper helper) {
		super("PlcNodeUserInfo", helper);
	}

	@Override
	protected String getCreateTableSql() {
		return "CREATE TABLE [PlcNodeUserInfo] ( "
				+ "[AID] INTEGER PRIMARY KEY, "
				+ " [TYPE] TEXT, "
				+ " [ALIAS] TEXT, "
				+ " [INFO] TEXT, "
				+ " [EXTEND] BLOB);";
	}

	/**
	 * 通过@param sql 返回PlcNodeUserInfo，查询无果时返回null
	 * 
	 * @throws SQLiteException
	 */
	private PlcNodeUserInfo getPlcNodeUserInfo(String sql)
			throws SQLiteException {
		// The object is created before the query and replaced by null when no row matches, so
		// callers must check for null.
		PlcNodeUserInfo node = new PlcNodeUserInfo();
		Cursor c = helper.getReadableDatabase().rawQuery(sql, null); // 读取模式
		if (c.moveToNext()) {
			int column = 0;
			node.AID = c.getInt(column++);
			String type = c.getString(column++);
			// A NULL TYPE column leaves node.TYPE at its default instead of being converted.
			if (type != null) {
				node.TYPE = ToolFunc.string2hex(type.getBytes());
			}
			node.ALIAS = c.getString(column++);
			node.INFO = c.getString(column++);
			node.EXTEND = c.getBlob(column++);
			c.close();
		} else {
			c.close();
			node = null;
		}
		return node;
	}

	/**
	 * description : 按表中的位置(偏移量)提取一条记录 param offset 记录的偏移量
	 * return PlcNodeUserInfo 结构体，没有记录时返回null
	 * 
	 * @throws SQLiteException
	 */
	PlcNodeUserInfo getPlcNodeUserInfo(int offset) throws SQLiteException {
		// OFFSET counts from 0, so offset 0 returns the first row in SQLite's order and an offset
		// past the end returns null.
		String sql = "SELECT * FROM [PlcNodeUserInfo] LIMIT 1"
				+ "  OFFSET " + offset; // offset
														// 是从0开始索引记录
		return getPlcNodeUserInfo(sql);
	}

	/**
	 * Description : 往PlcNodeUserInfo表中添加数据项,如果已经存在，则进行更新。
	 * 
	 * @param info
	 * @throws SQLiteException
	 */
	void addPlcNodeUserInfo(PlcNodeUserInfo info) throws SQLiteException {
		if (info == null) {
			DBGMessage.println(1, DebugInfo._FUNC_() + "node is null");
			return;
		}

		// Lookup is by AID alone, so at most one row per node exists and a second add becomes an
		// update.
		PlcNodeUserInfo existing = searchPlcNodeUserInfo("AID", info.AID);
		if (existing != null) { // 说明相应的AID对应的行，已经存在，只修改不添加
			DBGMessage.println(2, info.AID + " is already exit in PlcNodeUserInfo table");
			// Only non-null fields are written, so null in the incoming object means keep the
			// stored value.
			if (info.TYPE != null) {
				updatePlcNodeUserInfo(existing.AID, "TYPE",
						ToolFunc.hex2String(info.TYPE));
			}
			if (info.ALIAS != null) {
				updatePlcNodeUserInfo(existing.AID, "ALIAS", info.ALIAS);
			}

			if (info.INFO != null) {
				updatePlcNodeUserInfo(existing.AID, "INFO", info.INFO);
			}

			// EXTEND is never changed on an existing row; a non-null value only produces a log
			// line.
			if (info.EXTEND != null) {
				DBGMessage.println(0,
						DebugInfo._FUNC_() + " : node user info extend info will not update");
			}
		} else {
			// Parameters are bound in the table's column order because the insert names no
			// columns.
			String sql = "insert into [PlcNodeUserInfo] values(?1,?2,?3,?4,?5)";
			List<Object> list = new ArrayList<Object>();
			list.add(info.AID);
			list.add(ToolFunc.hex2String(info.TYPE));
			list.add(info.ALIAS);
			list.add(info.INFO);
			list.add(info.EXTEND);
			helper.do_exec(sql, list.toArray());
		}
	}

	/**
	 * description : 通过给定条件搜索相应的PlcNodeUserInfo param colname 字段名称 param value
	 * 相应数值 return 返回第一个找到相应的PlcNodeUserInfo return
	 * 若未找到合适的PlcNodeUserInfo则会返回null
	 * 
	 * @throws SQLiteException
	 */
	PlcNodeUserInfo searchPlcNodeUserInfo(String colname, int value)
			throws SQLiteException {
		String sql = "SELECT * FROM [PlcNodeUserInfo] WHERE " + colname + " = " + value;
		return getPlcNodeUserInfo(sql);
	}

	/**
	 * description 通过给定条件搜索相应的PlcNodeUserInfo param colname 字段名称 param value
	 * 相应数值 return 返回第一个找到相应的PlcNodeUserInfo return
	 * 若未找到合适的PlcNodeUserInfo则会返回null
	 * 
	 * @throws SQLiteException
	 */
	PlcNodeUserInfo searchPlcNodeUserInfo(String colname, String value)
			throws SQLiteException {
		// String.valueOf maps a null value to the text "null", and single quotes are doubled so
		// the value stays one literal; LIKE without wildcards is a case-insensitive match for
		// ASCII.
		String sql = "SELECT * FROM [PlcNodeUserInfo] WHERE " + colname + " LIKE '" + String.valueOf(value).replace("'", "''") + "'";
		return getPlcNodeUserInfo(sql);
	}

	/**
	 * 通过给定设备的 设备主键以及需要修改的相应项进行修改设备相值
	 * 
	 * @param aid
	 *            PlcNodeInfo对应的主键
	 * @param item
	 *            需要进行设备的相应项
	 * @param para
	 *            修改的数值
	 * @throws SQLiteException
	 */
	void updatePlcNodeUserInfo(int aid, String item, String para)
			throws SQLiteException {
		// The item text is placed directly as the column name, while the value is quoted with its
		// single quotes doubled.
		String sql = "UPDATE [PlcNodeUserInfo] SET " + item
				+ "='" + String.valueOf(para).replace("'", "''") + "' WHERE AID = " + aid;
		DBGMessage.println(3, sql);
		helper.do_exec(sql);
	}

	/**
	 * 通过给定设备的设备主键以及需要修改的相应项进行修改设备相值
	 * 
	 * @param aid
	 *            PlcNodeInfo对应的主键
	 * @param item
	 *            需要进行设备的相应项
	 * @param para
	 *            修改的数值
	 * @throws SQLiteException
	 */
	void updatePlcNodeUserInfo(int aid, String item, int para)
			throws SQLiteException {

		// The int overload writes the value unquoted, so it is stored as a number.
		String sql = "UPDATE [PlcNodeUserInfo] SET " + item
				+ "=" + para + " WHERE AID = " + aid;
		DBGMessage.println(3, sql);
		helper.do_exec(sql);
	}

	/**
	 * description : 返回数据库中PLC设备UserInfo表中的设备数量 param none return 数据库中 UserInfo
	 * 表中的设备数量
	 * 
	 * @throws SQLiteException
	 */
	int getPlcNodeUserInfoNumber() throws SQLiteException {
		String sql = "SELECT COUNT(*) FROM [PlcNodeUserInfo];";
		return helper.do_search_return_int(sql);
	}

	/**
	 * description : 删除指定AID的设备用户信息 param aid 设备主键 return 无返回
	 * 
	 * @throws SQLiteException
	 */
	void deletePlcNodeUserInfo(int aid) throws SQLiteException {
		// Deleting an AID with no row changes nothing and raises no error.
		String sql = "DELETE FROM [PlcNodeUserInfo] WHERE AID = " + aid;
		helper.do_exec(sql);
	}

	/*
	 * description : 获取所有设备的用户信息 param none return
	 * 返回设备用户信息列表，出现异常时返回null
	 */
	public ArrayList<PlcNodeUserInfo> getAllDeviceUserInfo() {

		try {
			// 先查看数据库中的设备数量
			String sql = "SELECT COUNT(*) FROM [PlcNodeUserInfo]";
			// Rows added or removed between the count and the per-offset reads may be skipped;
			// empty fetches are left out.
			int numb = helper.do_search_return_int(sql);

			ArrayList<PlcNodeUserInfo> list = new ArrayList<PlcNodeUserInfo>();
			for (int i = 0; i < numb; i++) {
				sql = "SELECT * FROM [PlcNodeUserInfo] LIMIT 1 OFFSET ";
				sql += i;
				PlcNodeUserInfo node = getPlcNodeUserInfo(sql);
				if (node != null) {
					list.add(node);
				}
			}
			return list;
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		}
		return null;
	}

	/*
	 * 返回给定设备类型的所有设备用户信息
	 * 
	 * @param type 需要获取的设备的类型
	 * 
	 * @return 空表 表示没有搜索到或者type为null
	 * 
	 * @throws SQLiteException
	 */
	public List<PlcNodeUserInfo> getAllDeviceUserInfoByType(byte[] type)
			throws SQLiteException {

		ArrayList<PlcNodeUserInfo> list = new ArrayList<PlcNodeUserInfo>();
		// A null type returns an empty list without touching the database.
		if (type != null) {
			String hexType = ToolFunc.hex2String(type);

			// 先查询到符合条件的设备Count数
			String sql = "SELECT COUNT(*) FROM [PlcNodeUserInfo] WHERE type = '" + hexType + "'";

			int numb = helper.do_search_return_int(sql);

			for (int i = 0; i < numb; i++) {
				sql = "SELECT * FROM [PlcNodeUserInfo] WHERE type = '" + hexType + "'" + " LIMIT 1"
						+ " OFFSET " + i;

				PlcNodeUserInfo node = getPlcNodeUserInfo(sql);
				if (node != null) {
					list.add(node);
				}
			}
		}

		return list;
	}

}
