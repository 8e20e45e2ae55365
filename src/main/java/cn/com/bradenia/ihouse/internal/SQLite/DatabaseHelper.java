package cn.com.bradenia.ihouse.internal.SQLite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 一些简单的SQL操作
 */
public abstract class DatabaseHelper extends SQLiteOpenHelper {
	
	public DatabaseHelper(Context context, String dbname, int dbversion) {
        super(context, dbname, null,dbversion);
    }

    /**
     * 执行select语句，返回一个int数据
     * @param sql
     * @return
     */
    public int do_search_return_int(String sql) {
        // Reads only column 0 of the first row, so "SELECT COUNT(*) ..." gives the count, and a
        // query with no rows returns -1; the cursor is closed on both paths.
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if( !cursor.moveToNext() ){
            cursor.close();
            return -1;
        }else{
            int ret = cursor.getInt(0);
            cursor.close();
            return ret;
        }     
    }

    /**
     *  执行select语句，返回一个byte[]数据
     * @param sql
     * @return
     */
    public byte[] do_search_return_bytes(String sql) 
    {
        // Uses the same single-cell pattern as do_search_return_int, but returns the first column
        // as a blob, or null when no row matches.
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if( !cursor.moveToNext() ){
            cursor.close();
            return null;
        }else{
            byte [] ret = cursor.getBlob(0);
            cursor.close();
            return ret;
        }
    }
    
    /**
     *  执行非查询语句，如INSERT，DELETE，UPDATE等
     * @param sql
     */
    public void do_exec(String sql) 
    {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sql);
    }

    /**
     *  执行非查询语句，如INSERT，DELETE，UPDATE等
     * @param sql
     * @param bindArgs
     */
    public void do_exec(String sql, Object[] bindArgs) 
    {
        SQLiteDatabase db = getWritableDatabase();
        // bindArgs fill the ?-placeholders in order, so values such as byte arrays reach SQLite
        // without being written into the SQL text.
        db.execSQL(sql, bindArgs);
    }

    /**
     *  在指定的数据库上执行非查询语句，如INSERT，DELETE，UPDATE等
     * @param database
     * @param sql
     */
    public void do_raw_exec(SQLiteDatabase database, String sql) {
    	// Uses the caller's open handle rather than the helper's getter, which suits code running
    	// inside onCreate or onUpgrade.
    	database.execSQL(sql);
    }
    
    /**
     * 获取当前sqlite数据库版本号
     * @return
     */
    public synchronized int getdbUserVersion(){
        String sql = "PRAGMA user_version;" ;
        return this.do_search_return_int(sql); 
    }
    
    /**
     * 设置当前sqlite数据库版本号
     * @param version
     */
    public synchronized void setdbUserVersion(int version){
        // SQLiteOpenHelper compares the stored value with its configured version on the next open,
        // so setting it changes whether onCreate or onUpgrade runs then.
        String sql = "PRAGMA user_version = "+version+";";
        this.do_exec(sql);
    }

    @SuppressLint("NewApi")
    public String getdbname(){
        return getDatabaseName();
    }
} //end class
