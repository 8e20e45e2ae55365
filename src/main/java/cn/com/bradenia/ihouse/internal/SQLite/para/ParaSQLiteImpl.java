/*
 * Opens "para.db" at version 2 and serves IParaSQLite by passing each call to a ParaTable or
 * AccountTable built on this same helper. Every public method except getValue is synchronized on
 * this object, and getValue takes the same lock around its query. As a result, table operations
 * from threads sharing one instance run one at a time.
 */
package cn.com.bradenia.ihouse.internal.SQLite.para;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import cn.com.bradenia.ihouse.SQLite.Account;
import cn.com.bradenia.ihouse.SQLite.IParaSQLite;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;

import java.util.List;

public class ParaSQLiteImpl extends DatabaseHelper implements IParaSQLite {
    private final static int    DATABASE_VERSION                    = 2;  
    private final static String 		dbname = "para.db";

    /**
     * Both tables get this object as their helper, so all their SQL runs against this database.
     */
    private final ParaTable      	paraTable;
    private final AccountTable   	accountTable;

    public ParaSQLiteImpl(Context ctx){  
        super(ctx, dbname, DATABASE_VERSION);
        paraTable = new ParaTable(this);
        accountTable = new AccountTable(this);
    }  

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public byte[] getValue(String key) throws SQLiteException {
		// The key goes into the SQL as an escaped string literal, and a null key becomes the text
		// null. This reads the first matching value directly through do_search_return_bytes, not
		// through paraTable. SQLite table names ignore case, so [para] names the same table as
		// [Para].
		String sql = "select value from [para] where name = "+DatabaseUtils.sqlEscapeString(String.valueOf(key))+" limit 1 offset 0; ";

		synchronized(this) {
			return do_search_return_bytes(sql);
		}	
	}


	@Override
	synchronized public void insertRecord(String key, byte[] value) throws SQLiteException {
		paraTable.insertRecord(key, value);
	}

	@Override
	synchronized public void deleteRecord(String key) throws SQLiteException {
		paraTable.deleteRecord(key);
	}

	@Override
	synchronized public void updateRecord(String key, byte[] value) throws SQLiteException {
		paraTable.updateRecord(key, value);
	}

	@Override
	synchronized public void insertAccount(Account account) throws SQLiteException {
		accountTable.insertAccount(account);
	}

	@Override
	synchronized public void deleteAccount(String username) throws SQLiteException {
		accountTable.deleteAccount(username);
	}

	@Override
	synchronized public Account searchAccount(String username) throws SQLiteException {
		return accountTable.searchAccount(username);
	}

	@Override
	synchronized public void updateAccount(String username, String colname,
			int value) throws SQLiteException {
		accountTable.updateAccount(username, colname, value);
	}

	@Override
	synchronized public void updateAccount(String username, String colname,
			byte[] value) throws SQLiteException {
		accountTable.updateAccount(username, colname, value);
	}

	@Override
	synchronized public void updateAccount(String username, String colname,
			String value) throws SQLiteException {
		accountTable.updateAccount(username, colname, value);
	}

	@Override
	synchronized public List<Account> getAllAccountInfo() throws SQLiteException {
		return accountTable.getAllAccountInfo();
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
