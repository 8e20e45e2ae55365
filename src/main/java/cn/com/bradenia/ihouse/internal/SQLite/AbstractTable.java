/*
 * Base for one table in the SQLite database: each subclass supplies its CREATE TABLE statement and
 * table-specific queries, and runs them through the DatabaseHelper it is given.
 */
package cn.com.bradenia.ihouse.internal.SQLite;

import android.database.sqlite.SQLiteDatabase;

/**
 * 对SQL函数的抽象
 * 各个表的特定SQL操作，函数在派生类里实现
 *
 */
public abstract class AbstractTable {
    protected final String name;

    public AbstractTable(String name,DatabaseHelper helper) {
        this.name = name;
        this.helper = helper;
    }
    
    protected final DatabaseHelper helper;

    /**
     * 在数据库的onCreate中调用，创建数据表
     * @param db
     */
    public final void onCreate(SQLiteDatabase db) {
        // Because the table is dropped first, calling this on an existing table discards its rows,
        // so it serves both first creation and upgrades.
        String sql = "drop table if exists [" + name + "];";
        db.execSQL(sql);

        sql = getCreateTableSql();
        db.execSQL(sql);
    }
    
    protected abstract String getCreateTableSql();

    /**
     * 获取表名
     * @return
     */
    protected String getName() {
        return name;
    }
    
    
    /**
     * True only when the first column of the first row is above zero; a query with no row yields
     * -1 from the helper, which gives false.
     */
    protected boolean isExist(String sql){
        int ret = helper.do_search_return_int(sql);
        return ret >0 ;
    }
}
