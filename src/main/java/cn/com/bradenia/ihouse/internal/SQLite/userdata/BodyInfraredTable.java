/*
 * Stores body-infrared settings in a table keyed by the combination of aid, person and light; each
 * row also holds a taid number and a binary frame body. Each operation builds its SQL from the
 * setting's values and runs it through the shared helper, and writes bind only the frame body as a
 * parameter. add and update first check existence with a COUNT query, while delete does nothing
 * for an absent row. List reads first count the matching rows, then fetch them one at a time by
 * offset through getBodyInfrared.
 */
package cn.com.bradenia.ihouse.internal.SQLite.userdata;

import android.database.Cursor;

import cn.com.bradenia.ihouse.SQLite.BodyInfrared;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.internal.SQLite.AbstractTable;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

public class BodyInfraredTable extends AbstractTable {
	public BodyInfraredTable(DatabaseHelper helper) {
		super("BodyInfrared", helper);
	}

	@Override
	protected String getCreateTableSql() {
		// The three-column primary key allows one row per aid, person and light combination.
		// getBodyInfrared reads columns by position, so this column order must match it.
		String sql = "CREATE TABLE [BodyInfrared]" + "("
		+ "[aid] INTEGER," 
		+ " [person] INTEGER," 
		+ " [light] INTEGER," 
		+ " [taid] INTEGER," 
		+ " [frameBody] BLOB," 
		+ " PRIMARY KEY ([aid], [person], [light])" 
		+ ");";
		return sql;
	}

	public boolean isExist(BodyInfrared bi) throws SQLiteException {
		String sql = "SELECT COUNT(*) FROM [BodyInfrared]  WHERE aid = "
				+ bi.getAid() + " AND person = " + bi.getPersion() + " AND light = " + bi.getLight() + ";";
		DBGMessage.println(sql);
		return isExist(sql);
	}

	/**
	 * 增加一条人体红外设置，若记录已存在则抛出异常, 若失败则抛出异常
	 *
	 * @param bi
	 * @throws SQLiteException
	 */
	/* package */void add(BodyInfrared bi) throws SQLiteException {
		// Checked before inserting, so a duplicate key surfaces as this table's own exception
		// instead of a primary-key constraint error from SQLite.
		if (isExist(bi)) {
			throw new SQLiteException(this.getName() + " record repeat!!!");
		} else {
			String sql = "INSERT INTO [BodyInfrared] values(" 
		                + bi.getAid() + "," + bi.getPersion() + "," + bi.getLight() + "," + bi.getTaid() + ", ?1)";
			DBGMessage.println(sql);
			List<Object> args = new ArrayList<Object>();
			args.add(bi.getFrameBody());
			// The blob goes through the ?1 placeholder because a byte array cannot be concatenated
			// into the statement text.
			helper.do_exec(sql, args.toArray());
		}
	}

	/**
	 * 修改人体红外设置,如果不存在则抛出异常, 若失败则抛出异常
	 *
	 * @param bi
	 * @throws SQLiteException
	 */
	public void update(BodyInfrared bi) throws SQLiteException {
		if (!isExist(bi)) {
			throw new SQLiteException(this.getName() + " Record not exist!!!");
		} else {
			// Only taid and the frame body change; the three key columns select the row.
			String sql = "UPDATE [BodyInfrared] SET" 
			+ " taid = " + bi.getTaid() + " , frameBody = ?1"
			+ " WHERE aid = " + bi.getAid() + " AND person = " + bi.getPersion() + " AND light = " + bi.getLight() + ";";
			DBGMessage.println(sql);
			List<Object> args = new ArrayList<Object>();
			args.add(bi.getFrameBody());
			helper.do_exec(sql, args.toArray());
		}
	}

	/**
	 * 删除人体红外设置, 若失败则抛出异常
	 *
	 * @param bi
	 * @throws SQLiteException
	 */
	public void delete(BodyInfrared bi) throws SQLiteException {
		// An absent row is skipped without error, unlike update.
		if (isExist(bi)) {
			String sql = "DELETE FROM [BodyInfrared] "
					+ "  WHERE aid = " + bi.getAid() + " AND person = " + bi.getPersion() + " AND light = " + bi.getLight() + ";";
			DBGMessage.println(3, sql);
			helper.do_exec(sql);
		}
	}

	/**
	 * 删除指定aid的所有人体红外设置, 若失败则抛出异常
	 *
	 * @param aid
	 * @throws SQLiteException
	 */
	public void delete(int aid) throws SQLiteException {
		// Removes every row for the aid without an existence check; zero matching rows is not an
		// error.
		String sql = "DELETE FROM [BodyInfrared] " 
	                + "WHERE aid = " + aid + ";";
		DBGMessage.println(3, sql);
		helper.do_exec(sql);
	}

	private BodyInfrared getBodyInfrared(String sql) throws SQLiteException {
		BodyInfrared bi = null;
		Cursor c = helper.getReadableDatabase().rawQuery(sql, null);
		// An empty result closes the cursor and returns null. Otherwise only the first row is
		// read, in creation column order.
		if (!c.moveToNext()) {
			c.close();
		} else {
			int i = 0;
			int aid = c.getInt(i++);
			int persion = c.getInt(i++);
			int light = c.getInt(i++);
			int taid = c.getInt(i++);
			byte[] frameBody = c.getBlob(i++);
			c.close();
			bi = new BodyInfrared(aid, persion, light, taid, frameBody);
		}
		return bi;
	}

	/**
	 * 按aid、person、light搜索人体红外设置，不存在则返回null，若失败则抛出异常
	 *
	 * @param bi
	 * @return
	 * @throws SQLiteException
	 */
	/* package */BodyInfrared get(BodyInfrared bi) throws SQLiteException {
		String sql = "SELECT * FROM [BodyInfrared]  WHERE aid = "
				+ bi.getAid() + " AND person = " + bi.getPersion() + " AND light = " + bi.getLight() + ";";
		return getBodyInfrared(sql);
	}

	/**
	 * 按aid搜索人体红外设置，若失败则抛出异常
	 *
	 * @param aid
	 * @return
	 * @throws SQLiteException
	 */
	public List<BodyInfrared> get(int aid) throws SQLiteException {
		ArrayList<BodyInfrared> infoList = new ArrayList<BodyInfrared>();
		String sql = "SELECT COUNT(*) FROM [BodyInfrared] " + "WHERE aid = " + aid + ";";
		int numb = this.helper.do_search_return_int(sql);
		// For a count of 3, offsets 0, 1 and 2 are each fetched with a separate query. A row that
		// is missing by the time its offset is read comes back null and is skipped.
		for (int i = 0; i < numb; i++) {
			sql = "SELECT * FROM [BodyInfrared] WHERE aid = " + aid + " LIMIT 1 OFFSET ";
			sql += i;
			BodyInfrared item = getBodyInfrared(sql);
			if (item != null) {
				infoList.add(item);
			}
		}
		return infoList;
	}

	/**
	 * 得到所有的人体红外设置，若失败则抛出异常
	 *
	 * @return 记录列表
	 * @throws SQLiteException
	 */
	public List<BodyInfrared> getAll() throws SQLiteException {
		ArrayList<BodyInfrared> infoList = new ArrayList<BodyInfrared>();
		String sql = "SELECT COUNT(*) FROM [BodyInfrared];";
		int numb = this.helper.do_search_return_int(sql);
		for (int i = 0; i < numb; i++) {
			sql = "SELECT * FROM [BodyInfrared] LIMIT 1 OFFSET ";
			sql += i;
			BodyInfrared item = getBodyInfrared(sql);
			if (item != null) {
				infoList.add(item);
			}
		}
		return infoList;
	}
}
