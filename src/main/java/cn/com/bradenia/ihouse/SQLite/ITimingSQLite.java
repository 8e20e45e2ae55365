package cn.com.bradenia.ihouse.SQLite;

import java.text.ParseException;
import java.util.List;

/**
 * 未做任何C层返回值分析，直接用JAVA代码实现
 */
public interface ITimingSQLite {
    
    // --------------- 定时任务表 ---------------
    
    /**
     * 按照take_no的值从数据库删除定时任务,应用层接口
     * @param key
     * @param value
     * @throws SQLiteException
     */
    public void delTimingTask(String key, int value) throws SQLiteException;
    /**
     * 按照键值对删除定时任务,应用层接口
     * @param key
     * @param value
     * @throws SQLiteException
     */
    public void delTimingTask(String key, String value) throws SQLiteException;
    /**
     * 按照键值增加定时任务
     * @throws SQLiteException
     */
    public void addTimingTask(PlcTimingItem data) throws SQLiteException;
    /**
     * 更新定时任务项
     * @param key
     * @param value
     * @throws SQLiteException
     */
    public void updateTimingTask(int key, String field, String value) throws SQLiteException;
    /**
     * Same key and field as the String overload; only the type of the stored value differs.
     */
    public void updateTimingTask(int key, String field, byte[] value) throws SQLiteException;
    public void updateTimingTask(int key, String field, int value) throws SQLiteException;
    /**
     *  搜索满足某个条件的定时任务
     * @param type
     * @param key
     * @return
     * @throws SQLiteException
     * ArrayList<PlcTimingItem>
     */
    public List<PlcTimingItem> getTimingTask(String type, String key) throws SQLiteException;
    /**
     * Same search as the String overload, but with an integer key.
     */
    public List<PlcTimingItem> getTimingTask(String type, int key) throws SQLiteException;
    /**
     * 搜索所有满足某个条件的定时任务
     * @return
     * @throws SQLiteException
     * ArrayList<PlcTimingItem>
     */
    public List<PlcTimingItem> getAllTimingTask() throws SQLiteException;
    /**
     * 搜索出所有可执行的定时任务
     * @return
     * @throws SQLiteException
     * ArrayList<PlcTimingItem>
     */
    public List<PlcTimingItem> getExecutableTimingTask() throws SQLiteException;
    /**
     * 检查过期的记录  
     * @throws SQLiteException
     */
    public void checkExpiredTask() throws SQLiteException, ParseException;
    /**
     * 产生一个唯一的任务号
     * @return
     * @throws SQLiteException
     * int
     */
    public int generateTaskno() throws SQLiteException;
    
    // --------------- 定时日志任务表 ---------------
    
    /**
     * 按照键值增加执行日志
     * @param log
     * @throws SQLiteException
     * void
     */
    public void addTimingTaskLog(PlcTimingTaskLog log) throws SQLiteException;
    /**
     * 查询按照taskno排序，同一个taskno下面按照时间由近到远排序
     * @param key
     * @param value
     * @return
     * @throws SQLiteException
     * ArrayList<PlcTimingTaskLog>
     */
    public List<PlcTimingTaskLog> getTimingTaskLog(String key,
                                      int value) throws SQLiteException;
    /**
     * 查询获取所有的定时日志任务，按照taskno和时间由近到远排序
     * @return List<PlcTimingTaskLog>
     * @throws SQLiteException
     * ArrayList<PlcTimingTaskLog>
     */
    public List<PlcTimingTaskLog> getAllTimingTaskLog() throws SQLiteException;
    
    // --------------- 通用接口 ---------------
    /** 获取保存当前的数据库名字 */
    public String getdbname();
    /** 获取当前数据库版本(最终用户设置版本) */
    public int getdbUserVersion() throws SQLiteException;
    /** 设置当前最终用户数据库版本 */
    public void setdbUserVersion(int version) throws SQLiteException;
}
