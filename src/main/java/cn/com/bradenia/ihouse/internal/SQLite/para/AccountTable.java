/*
 * Stores user accounts in the "accounts" table, keyed by username, with insert, delete, lookup,
 * per-column update and full listing. Each write first looks the account up through searchAccount,
 * so an insert throws SQLiteException for an existing username and a delete or update throws for a
 * missing one. Writes bind their values and run through the helper's do_exec, while reads map the
 * first cursor row to an Account by column position.
 */
package cn.com.bradenia.ihouse.internal.SQLite.para;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.bradenia.ihouse.SQLite.Account;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.internal.SQLite.AbstractTable;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.ArrayList;
import java.util.List;

public class AccountTable extends AbstractTable {
	public AccountTable(DatabaseHelper helper) {
		super("accounts", helper);
	}

	@Override
	protected String getCreateTableSql() {
		// This column order fixes the positions getAccountInfo reads and the order of the five
		// values insertAccount binds.
		return "CREATE TABLE [accounts] ( [username] CHAR,  [passwd] TEXT NOT NULL, " +
				"[granted_privilege] INTEGER,  [alias] TEXT,  [icon] TEXT,  " +
				"CONSTRAINT [sqlite_autoindex_accounts_1] PRIMARY KEY ([username]))";
	}

	void insertAccount(Account account) throws SQLiteException {
			// searchAccount throws for a null username, so an account with a null _username fails
			// here before any insert is built.
			if(searchAccount(account._username) != null)
				throw new SQLiteException("record repeat");
			
			String sql = "INSERT INTO ["+getName()+"] values(?1,?2,?3,?4,?5);";
			List<Object> args = new ArrayList<Object>();
			args.add(account._username);
			args.add(account._passwd);
			args.add(account._granted_privilege);
			args.add(account._alias);
			args.add(account._icon);
			helper.do_exec(sql, args.toArray());
	}

	void deleteAccount(String username) throws SQLiteException {
			if(searchAccount(username) == null)
				throw new SQLiteException("record not exist");
			
			String sql = "DELETE FROM ["+getName()+"] WHERE username = ?1;";
			List<Object> args = new ArrayList<Object>();
			args.add(username);
			helper.do_exec(sql, args.toArray());
	}

	Account searchAccount(String username) throws SQLiteException {
		Account account = null;
		if(username == null) 
			throw new SQLiteException("username null");
		
		String sql = "SELECT * FROM ["+getName()+"] WHERE username = ?1;";
		account = getAccountInfo(sql, new String[] { username });
		return account;
	}

	/**
	 * Wraps a column name in double quotes and doubles any quote inside it, so alias becomes
	 * "alias" and a"b becomes "a""b"; a null name becomes the identifier null.
	 */
	private static String quoteColumn(String colname) {
		return "\"" + String.valueOf(colname).replace("\"", "\"\"") + "\"";
	}

	/**
	 * A column name cannot be a bind argument, so it is quoted into the SQL text while the value
	 * and username are bound as ?1 and ?2; the byte[] and String overloads follow the same steps.
	 */
	void updateAccount(String username, String colname, int value) throws SQLiteException {
		if(searchAccount(username) == null) 
			throw new SQLiteException("account not exist");

			String sql = "UPDATE ["+getName()+"] SET " + quoteColumn(colname)+" = ?1"+" WHERE username = ?2;";
			List<Object> args = new ArrayList<Object>();
			args.add(value);
			args.add(username);
			helper.do_exec(sql, args.toArray());
	}

	void updateAccount(String username, String colname, byte[] value) throws SQLiteException {
		if(searchAccount(username) == null) 
			throw new SQLiteException("account not exist");

			String sql = "UPDATE ["+getName()+"] SET " + quoteColumn(colname)+" = ?1"+" WHERE username = ?2;";
			List<Object> args = new ArrayList<Object>();
			args.add(value);
			args.add(username);
			helper.do_exec(sql, args.toArray());
	}

	void updateAccount(String username, String colname, String value) throws SQLiteException {
		if(searchAccount(username) == null) 
			throw new SQLiteException("account not exist");

			String sql = "UPDATE ["+getName()+"] SET "+ quoteColumn(colname) + " = ?1" +" WHERE username = ?2;";
			List<Object> args = new ArrayList<Object>();
			args.add(value);
			args.add(username);
			helper.do_exec(sql, args.toArray());
	}
	
	private Account getAccountInfo(String sql, String[] selectionArgs) throws SQLiteException {
		Account account = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(sql, selectionArgs);
		// When no row matches, the cursor is closed and null is returned, which the callers treat
		// as a missing account.
		if(!c.moveToNext()) 
			c.close();
		else {
			int tmp = 0;
			account = new Account();
			account._username 			= c.getString(tmp++);
			// The password blob passes through ToolFunc.delInvalidByte before it is stored on the
			// Account.
			account._passwd				= ToolFunc.delInvalidByte(c.getBlob(tmp++), new byte[1]);
			account._granted_privilege 	= c.getInt(tmp++);
			account._alias				= c.getString(tmp++);
			account._icon				= c.getBlob(tmp++);
			c.close();
		}
		return account;
	}

	List<Account> getAllAccountInfo() throws SQLiteException {
		ArrayList<Account> accountList = new ArrayList<Account>();
		// One count query comes first, then one query per offset, so three rows cost four queries:
		// the count, then offsets 0, 1 and 2.
		String sql = "SELECT COUNT(*) FROM [" + getName() + "]";
		int numb = helper.do_search_return_int(sql);
		for(int i = 0; i < numb; i++) {
			sql = "SELECT * FROM ["+getName()+"] LIMIT 1 OFFSET ";
			sql += i;
			Account account = getAccountInfo(sql, null);
			// A null fetch, as when rows go away between the count and a fetch, is skipped, so the
			// list can be shorter than the count.
			if(account != null)
				accountList.add(account);
		}
		return accountList;
	}
}
