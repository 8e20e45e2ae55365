/*
 * Stores PLC node records in the PlcNodeInfo table and turns rows back into PlcNodeInfo objects,
 * using the helper held by AbstractTable. Every read goes through getPlcNodeInfo, which takes only
 * the first row of a query and reads it by column position, so the column order in the CREATE
 * statement, the read order and the insert's fourteen parameters must stay aligned. Most public
 * lookups only see rows with STATE 0, while searchPlcNodeByAid ignores STATE so that addPlcNode
 * can choose to skip, patch or replace an existing row. List methods count the matching rows first
 * and then fetch one row per OFFSET.
 */
package cn.com.bradenia.ihouse.internal.SQLite.device;

import android.database.Cursor;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.internal.SQLite.AbstractTable;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.ArrayList;
import java.util.List;

public class PlcNodeInfoTable extends AbstractTable {

	public PlcNodeInfoTable(DatabaseHelper helper) {
		super("PlcNodeInfo", helper);
	}

	@Override
	protected String getCreateTableSql() {
		// Column positions here are relied on by getPlcNodeInfo and by the positional insert in
		// addPlcNode, so adding or reordering a column means changing all three.
		return "CREATE TABLE [PlcNodeInfo] ( "
				+ "[AID] INTEGER PRIMARY KEY, "
				+ " [SID] INTEGER, "
				+ " [GID] INTEGER, "
				+ " [EID] TEXT, "
				+ " [TD] INTEGER, "
				+ " [JOINING] INTEGER,"
				+ " [HOPS] INTEGER, "
				+ " [PASSWD] INTEGER, "
				+ " [REGPROP] INTEGER, "
				+ " [REGSUCC] INTEGER, "
				+ " [STATE] INTEGER, "
				+ " [RELAY_SID] INTEGER, "
				+ " [EXTEND] BLOB, "
				+ " [COMM_PORT] TEXT);";
	}

	/*
	 * description :
	 * 		根据给定的sql语句返回相应的PlcNodeInfo结构，如果查询无果的话，
	 * 		则返回null
	 */
	private PlcNodeInfo getPlcNodeInfo(String sql) {
		PlcNodeInfo node = new PlcNodeInfo();
		// Only the first row of the result is used, so a query matching several rows silently
		// yields the first one SQLite returns.
		Cursor c = helper.getReadableDatabase().rawQuery(sql, null); // 读取模式
		// moveToNext moves from before the first row to the first row; on an empty result it
		// returns false and the method returns null, closing the cursor on both paths.
		if (c.moveToNext()) {
			int column = 0;
			node.AID = c.getInt(column++);
			// INTEGER columns are narrowed to the field widths, so a stored SID of 70000 would
			// come back as 4464 after the short cast.
			node.SID = (short) c.getInt(column++);
			node.GID = (short) c.getInt(column++);
			// EID is stored as text produced by ToolFunc.hex2String on insert and is turned back
			// into bytes with string2hex here.
			node.EID = ToolFunc.string2hex(c.getString(column++).getBytes());
			node.TD = (byte) c.getInt(column++);
			node.JOINING = c.getInt(column++);
			node.HOPS = (byte) c.getInt(column++);
			node.PASSWD = (short) c.getInt(column++);
			node.REGPROP = c.getInt(column++);
			node.REGSUCC = c.getInt(column++);
			node.STATE = c.getInt(column++);
			node.RELAY_SID = (short) c.getInt(column++);
			node.EXTEND = c.getBlob(column++);
			node.COMM_PORT = c.getString(column++);
			c.close();
		} else {
			c.close();
			node = null;
		}
		return node;
	}

	/**
	 * 添加节点，如果节点已经存在且状态为0，则不再添加。
	 * 
	 * @param info
	 */
	void addPlcNode(PlcNodeInfo info) {
		if (info == null) {
			DBGMessage.println(1, "node is null in addPlcNode() function");
			return;
		}

		// 先查找数据库中是否已存在此AID的记录(不过滤状态)
		PlcNodeInfo existing = searchPlcNodeByAid(info.AID);
		// An existing row is handled by STATE: 0 keeps the row untouched, 2 only patches STATE and
		// PASSWD, and any other value deletes the row and reinserts it below. For example an
		// existing row with STATE 1 and SID 5, given info with SID 9, is reinserted with SID 5.
		if (existing != null) { // 如果数据库中存在此node
			if (existing.STATE == 0) // 状态为0时不再添加
			{
				// Masking with 0xFFFFFFFFL prints AID as an unsigned 32-bit value, so an AID of -1
				// is logged as 4294967295.
				DBGMessage.println(0, (info.AID & 0xFFFFFFFFL) + " is already exit in PlcNodeInfo table");
				return;
			} else if (existing.STATE == 2) // 状态为2时只修改状态和密码
			{
				updatePlcNode(existing.AID, "STATE", info.STATE);
				updatePlcNode(existing.AID, "PASSWD", info.PASSWD);
				return;
			} else { // 其他状态
				// This writes into the caller's object, so the caller sees the old SID after the
				// call.
				info.SID = existing.SID; // 仍然使用原先的SID
				
				// 先将其进行删除，
				deletePlcNodeIndeed(existing.AID);
			}
		}

		// 代码执行到这里，说明没有记录或者旧记录已被删除
		String sql = "insert into [PlcNodeInfo] values(?1,?2,?3,?4,?5,?6,?7,?8,?9,?10,?11,?12,?13,?14)";
		List<Object> list = new ArrayList<Object>();
		list.add(info.AID);
		list.add(info.SID);
		list.add(info.GID);
		list.add(ToolFunc.hex2String(info.EID));
		list.add(info.TD);
		list.add(info.JOINING);
		list.add(info.HOPS);
		list.add(info.PASSWD);
		list.add(info.REGPROP);
		list.add(info.REGSUCC);
		list.add(info.STATE);
		list.add(info.RELAY_SID);
		list.add(info.EXTEND);
		list.add(info.COMM_PORT);
		// The list order matches the table's column order because the insert names no columns.
		helper.do_exec(sql, list.toArray());
	}

	/**
	 * 根据AID从表中删除对应的节点记录
	 */
	void deletePlcNodeIndeed(int _aid) {
		String sql = "DELETE FROM [PlcNodeInfo] WHERE AID = " + _aid;
		helper.do_exec(sql);
	}

	/**
	 * description : (值为 string) 给定设备主键以及需要修改的设定值进行更新操作
	 * 
	 * @param aid
	 *            指定进行修改操作的设备主键值，当aid为-1时，表示修改数据库中所有的值
	 * @param columnName
	 *            修改数据库中的项
	 * @param value
	 *            修改参数
	 */
	void updatePlcNode(int aid, String columnName, String value) {
		String sql = "";
		// String.valueOf turns a null value into the text "null", and doubling single quotes keeps
		// a value such as O'Neil inside the literal as 'O''Neil'.
		String escaped = String.valueOf(value).replace("'", "''");
		// An aid of -1 drops the WHERE clause, so the new value is written to every row.
		if (aid == -1)
			sql = "UPDATE [PlcNodeInfo] SET " + columnName + "='" + escaped + "'";
		else
			sql = "UPDATE [PlcNodeInfo] SET " + columnName + "='" + escaped + "' where "
					+ "AID" + " = " + aid;
		DBGMessage.println(3, sql);
		helper.do_exec(sql);
	}

	/**
	 * description : (值为INT参数); 根据给定的主键信息和修改项进行更新操作
	 * 
	 * @param aid
	 *            指定进行修改操作的设备主键值，当aid为-1时，表示修改数据库中所有的值
	 * @param columnName
	 *            修改数据库中的项
	 * @param value
	 *            修改参数
	 */
	void updatePlcNode(int aid, String columnName, int value) {
		String sql = "";
		// As in the string overload, aid -1 updates every row; the value is written as a bare
		// number.
		if (aid == -1)
			sql = "UPDATE [PlcNodeInfo] SET " + columnName + "=" + value;
		else
			sql = "UPDATE [PlcNodeInfo] SET " + columnName + "=" + value + " where "
					+ "AID" + " = " + aid;
		DBGMessage.println(3, sql);
		helper.do_exec(sql);
	}

	/**
	 * description : 返回PlcNodeInfo表中状态为0的设备数量
	 */
	int getPlcNodeNumber() {
		String sql = "SELECT COUNT(*) FROM [PlcNodeInfo] WHERE STATE = 0;";
		return helper.do_search_return_int(sql);
	}

	/**
	 * description : 在状态为0的设备中按给定字段模糊匹配查找设备
	 * 
	 * @param colname
	 * @param eid
	 * @return
	 */
	public PlcNodeInfo searchPlcNode(String colname, byte[] eid) {

		// LIKE with no wildcard in the pattern compares the hex text case-insensitively for ASCII
		// in SQLite, and only the first matching STATE 0 row is returned.
		String sql = "SELECT * FROM [PlcNodeInfo] WHERE STATE = 0 AND " + colname + " LIKE '"
				+ ToolFunc.hex2String(eid) + "'";
		return getPlcNodeInfo(sql);
	}

	/**
	 * description : 给定字段名称以及数据获取对应的PlcNodeInfo param colname param value return
	 * 对应情况下的PlcNodeInfo
	 */
	public PlcNodeInfo searchPlcNode(String colname, int value) {
		// 只搜索状态为0的设备
		String sql = "SELECT * FROM [PlcNodeInfo] WHERE STATE = 0 AND " + colname + " = " + value;
		return getPlcNodeInfo(sql);
	}

	/**
	 * 给定AID 搜索对应的PlcNodeInfo @note 状态未被过滤
	 */
	PlcNodeInfo searchPlcNodeByAid(int aid) {
		String sql = "SELECT * FROM [PlcNodeInfo] WHERE AID = " + aid;
		return getPlcNodeInfo(sql);
	}

	/*
	 * description : 获取数据库中未注册的设备列表 param none return
	 * 返回未注册的设备列表
	 */
	public List<PlcNodeInfo> searchUnregisterPlcNodes() {
		try {
			// Counting first and then reading one row per offset means rows added or removed
			// between the two steps can be missed; a fetch that finds no row is skipped rather
			// than added as null.
			String sql = "SELECT COUNT(*) FROM [PlcNodeInfo] WHERE JOINING = 0 AND STATE = 0";
			int numb = helper.do_search_return_int(sql);
			List<PlcNodeInfo> list = new ArrayList<PlcNodeInfo>();
			for (int i = 0; i < numb; i++) {
				sql = "SELECT * FROM [PlcNodeInfo]" + " WHERE JOINING = 0 AND STATE = 0"
						+ " LIMIT 1" + " OFFSET " + i;
				PlcNodeInfo node = getPlcNodeInfo(sql);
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
	 * description : 为SID寻找一个没有使用的ID值并返回 param none return
	 * 返回一个空闲的SID
	 */
	short obtainIdleSID(short panid) {
		List<Short> list = obtainAllSID();
		if (list != null) {
			// The panid is added to the used set so it is never handed out as a SID.
			list.add(panid);

			// 从1开始寻找未被占用的SID
			for (int i = 1; i < 0x7FFF; i++) {
				if (list.indexOf((short) i) == -1) // 说明当前i值空闲
				{
					return (short) i;
				}
			}

			// 没有空闲的SID时，随机计算出一个来作为SID
			DBGMessage.println(0, "here will never execute");
			return (short) ToolFunc.random_int();
		} else {
			// obtainAllSID returns null only when the row count comes back negative.
			DBGMessage.println(0, "Something must be error");
			return (short) ToolFunc.random_int();
		}
	}

	/**
	 * description : 返回当前存在的设备使用的SID序列
	 */
	private List<Short> obtainAllSID() {
		List<Short> list = new ArrayList<Short>();
		// 先获取当前所拥有的设备数
		String sql = "SELECT COUNT(*) FROM [PlcNodeInfo];";
		int numb = helper.do_search_return_int(sql);

		// A negative count is treated as a failed query and yields null instead of an empty list.
		if (numb < 0) {
			list = null;
		} else {
			for (int i = 0; i < numb; i++) {
				sql = "SELECT * FROM [PlcNodeInfo] "
						+ " LIMIT 1" + " OFFSET " + i;
				PlcNodeInfo node = getPlcNodeInfo(sql);
				if (node != null) {
					list.add(node.SID);
				}
			}
		}
		return list;
	}

	/**
	 * 获取所有节点
	 * 
	 * @return
	 */
	public List<PlcNodeInfo> getAllNodes() {

		// Unlike searchUnregisterPlcNodes, no STATE filter is applied, so nodes in every state are
		// returned.
		List<PlcNodeInfo> list = new ArrayList<PlcNodeInfo>();
		// 先获取当前所拥有的设备数
		String sql = "SELECT COUNT(*) FROM [PlcNodeInfo];";
		int numb = helper.do_search_return_int(sql);

		if (numb < 0) {
			list = null;
		} else {
			for (int i = 0; i < numb; i++) {
				sql = "SELECT * FROM [PlcNodeInfo] "
						+ " LIMIT 1" + " OFFSET " + i;
				PlcNodeInfo node = getPlcNodeInfo(sql);
				if (node != null) {
					list.add(node);
				}
			}
		}
		return list;
	}

}
