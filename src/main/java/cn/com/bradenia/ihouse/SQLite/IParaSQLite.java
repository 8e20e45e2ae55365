package cn.com.bradenia.ihouse.SQLite;

import java.util.List;

/**
 * 系统配置和参数库
 * 注释参考设备信息库
 */
public interface IParaSQLite {
    // --------------- 密码管理表 (用户名,密码,有效期,等级,额外信息) ---------------
    public void insertAccount(Account account) throws SQLiteException;
    /**
     * Accounts are keyed by username, and every account method takes it as the lookup key.
     */
    public void deleteAccount(String username) throws SQLiteException;
    /**
     * The three overloads differ only in the value's type. field names a column of the account
     * table.
     */
    public void updateAccount(String username, String field, String fieldValue)
                        throws SQLiteException;
    public void updateAccount(String username, String field, int fieldValue)
                        throws SQLiteException;
    public void updateAccount(String username, String field, byte[] fieldValue)
                        throws SQLiteException;
    /**
     * Looks up the single account stored for this username.
     */
    public Account searchAccount(String username) throws SQLiteException;
    /**
     * Returns every row of the account table.
     */
    public List<Account> getAllAccountInfo() throws SQLiteException;
    
    /**
     * 搜索key对应值
     * @param key
     * @return byte[]
     */
    public byte[] getValue(String key) throws SQLiteException;
    /**
     * 向数据库中插入一条[key, 值]的信息
     * @param key
     * @param fieldValue
     * @throws SQLiteException
     * void
     */
    public void insertRecord(String key, byte[] fieldValue) throws SQLiteException;
    /**
     * 根据key值删除一条数据库记录
     * @param key
     * @throws SQLiteException
     * void
     */
    public void deleteRecord(String key) throws SQLiteException;
    
    /**
     * 更新key对应的值为fieldValue
     * @param key 字段，对应数据库中表中的字段
     * @param fieldValue 字段值
     * @throws SQLiteException
     * void
     */
    public void updateRecord(String key, byte[] fieldValue)
                            throws SQLiteException;
    
    /** 获取保存当前的数据库名字 */
    public String getdbname();
    /** 获取当前数据库版本(最终用户设置版本) */
    public int getdbUserVersion() throws SQLiteException;
    /** 设置当前最终用户数据库版本 */
    public void setdbUserVersion(int version) throws SQLiteException;
}
