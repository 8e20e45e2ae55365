package cn.com.bradenia.ihouse.SQLite;

import java.util.List;

/**
 * 房间信息接口，
 * 未做任何C层返回值分析，直接用JAVA代码实现
 */
public interface IRoomSQLite {
    
    // --------------- 房间信息表 ---------------
    /**
     * 判断某个房间是否存在
     * 精确到RID,方便删除操作
     */
    public boolean isExist(RoomInfo room) throws SQLiteException;
    /**
     * 添加普通房间(Rid > 0)
     * @param room
     * @throws SQLiteException
     */
    public void addRoomInfo(RoomInfo room) throws SQLiteException;
    /**
     * 此函数接口有问题,无法准确同步添加到其他表中
     * @param room
     * @throws SQLiteException
     */
    public void deleteRoomInfo(RoomInfo room) throws SQLiteException;
    /**
     * 只能修改房间的别名和描述信息
     * @param room
     * @throws SQLiteException
     */
    public void updateRoomInfo(RoomInfo room) throws SQLiteException;
    /**
     * 根据条件获取房间信息
     * @param  room
     * @return RoomInfo
     * @throws SQLiteException
     */
    public RoomInfo getRoomInfo(RoomInfo room) throws SQLiteException;
    /**
     * 根据条件获取房间信息
     * @param account
     * @return ArrayList<RoomInfo>
     * @throws SQLiteException
     */
    public List<RoomInfo> getRoomInfo(Account account) throws SQLiteException;
    /**
     * 获取所有房间信息
     * @return ArrayList<RoomInfo>
     * @throws SQLiteException
     */
    public List<RoomInfo> getAllRoomInfo() throws SQLiteException;
    
    
    // --------------- 用户-房间表 ---------------
    /**
     * 判断用户与房间关系是否已经存在
     * @param data
     * @return boolean
     * @throws SQLiteException
     */
    public boolean isExist(AccountRoomMap data) throws SQLiteException;
    /**
     * Adds one user-room link. Check isExist first if duplicates matter.
     */
    public void addAccountRoomMap(AccountRoomMap accountroomMap) throws SQLiteException;
    /**
     * The overloads pick the scope by argument: a room, a username, or a single map entry.
     */
    public void deleteAccountRoomMap(RoomInfo room) throws SQLiteException;
    public void deleteAccountRoomMap(String username) throws SQLiteException;
    public void deleteAccountRoomMap(AccountRoomMap accountRoomMap) throws SQLiteException;
    /**
     * 返回“用户-房间”表的所有信息
     * @return ArrayList<AccountRoomMap>
     * @throws SQLiteException
     */
    public List<AccountRoomMap> getAllAccountroomMap() throws SQLiteException;
    
    // --------------- 节点-房间表 ---------------
    /**
     * 判断“设备-房间”关系是否存在
     * 注意:只判断aid和rid是否相同
     * 
     * @param data
     * @return boolean
     * @throws SQLiteException
     */
    public boolean isExist(DeviceRoomMap data) throws SQLiteException;
    /**
     * 获取房间对应的所有节点地址
     * @param room
     * @return ArrayList<Integer>
     * @throws SQLiteException
     */
    public List<Integer> getDeviceAid(RoomInfo room) throws SQLiteException;
    /**
     * 获取用户可以访问的权限范围的所有节点地址
     * @param account
     * @return ArrayList<Integer>
     * @throws SQLiteException
     */
    public List<Integer> getDeviceAid(Account account) throws SQLiteException;
    /**
     * Adds one device-room link. isExist treats a link as present when aid and rid match.
     */
    public void addDevRoomMap(DeviceRoomMap devRoomMap) throws SQLiteException;
    /**
     * Takes only the aid, unlike the overload below, which removes a row only when both aid and
     * rid match.
     */
    public void deleteDevRoomMap(int aid) throws SQLiteException;
    /**
     * 只能删除aid和rid相同的数据
     * @param devRoomMap
     * @throws SQLiteException
     */
    public void deleteDevRoomMap(DeviceRoomMap devRoomMap) throws SQLiteException;
    /**
     * Returns one map for the aid, not a list.
     */
    public DeviceRoomMap getDevRoomMap(int aid) throws SQLiteException;
    
    
    // --------------- 通用接口 ---------------
    /** 获取保存当前的数据库名字 */
    public String getdbname();
    /** 获取当前数据库版本(最终用户设置版本) */
    public int getdbUserVersion() throws SQLiteException;
    /** 设置当前最终用户数据库版本 */
    public void setdbUserVersion(int version) throws SQLiteException;
}
