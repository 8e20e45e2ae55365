package cn.com.bradenia.ihouse.SQLite;

import java.util.List;

/**
 * 数据库接口类
 * 
 * 数据在内存中的位置为小字节序",不保持底层返回值,
 * 对实际有用数据再次进行二次封装,提供Java版本接口
 * 数据库字段说明:
 *      AID  INTEGER PRIMARY KEY AUTOINCREMENT, // applicaiont id. 全局唯一
 *      SID  INTEGER,                           // short id.包含GID. 组内唯一即可
 *      GID  INTEGER,                           // 节点组号 16bit
 *      EID  BLOB,                              // element id. 64bit
 *      TD   INTEGER,                           // 节点类型. blob类型
 *      JOINING INTEGER,                        // 加入时间 (插收集器的时间)
 *      HOPS    INTEGER,                        // 跳数
 *      PASSWD  INTEGER,                        // 密码 16bit
 *      REGPROP INTEGER,                        // 注册使能 0:取消 1:注册
 *      REGSUCC INTEGER,                        // 注册成功 0:未成功 1:成功
 *      STATE   INTEGER,                        // 0: 离线  1: 在线
 *      RELAY_SID   INTEGER,                    // 中继节点的SID[两级中继用]
 *      EXTEND    BLOB,                         // 扩展空间(以后用)
 *      COMM_PORT TEXT,                         // 通讯端口
 * 数据库字段结束说明
 * @see cn.com.bradenia.ihouse.util.ToolFunc public Java工具类
 */
public interface IDevSQLite {
    /** 插入新节点到数据库 应用层*/
    public void addPlcNode(PlcNodeInfo plcNode, 
    PlcNodeUserInfo plcNodeUserInfo) throws SQLiteException;
    /** 删除一个节点 */
    public void deletePlcNode(int aid) throws SQLiteException;
    /** 搜索节点/PLC节点信息(物理地址 或 plc地址)*/
    public PlcNodeInfo searchPlcNode(String field, byte[] value) 
    throws SQLiteException;
    /** 搜索节点/PLC节点信息*/
    public PlcNodeInfo searchPlcNode(String field, int value) 
    throws SQLiteException;
    /** 获取返回所有节点信息 */
    public List<PlcNodeInfo> getAllNodes() throws SQLiteException;
    /** 更新节点信息 */
    public void updatePlcNode(int field, String column, int value) 
    throws SQLiteException;
    /** 更新plc 节点信息 */
    public void updatePlcNode(int field, String column, String value) 
    throws SQLiteException;
    /** 返回当前节点数量 */
    public int getPlcNodeNumber() throws SQLiteException;
    
    /** 数据库节点用户信息*/
    public PlcNodeUserInfo searchPlcNodeUserInfo(String field, int value) throws SQLiteException;
    
    /**
     * 通过设备唯一标识查询 
     */
    public PlcNodeUserInfo searchPlcNodeUserInfo(String field, String value) throws SQLiteException;
    /** 按表中的位置(偏移量)获取节点用户信息 */
    public PlcNodeUserInfo getPlcNodeUserInfo(int index) throws SQLiteException;
    /** 查询所有用户信息*/
    public List<PlcNodeUserInfo> getAllDeviceUserInfo();
    
    /**
     * 通过设备类型查询所有设备信息
     */
    public List<PlcNodeUserInfo> getAllDeviceUserInfoByType(byte[] type) throws SQLiteException;
    /** 返回当前节点数量 */
    public int getPlcNodeUserInfoNumber() throws SQLiteException;

    /** 更新节点信息 */
    public void updatePlcNodeUserInfo(int field, String column, String value) 
    throws SQLiteException;
    /** 更新节点信息 */
    public void updatePlcNodeUserInfo(int field, String column, int value) 
    throws SQLiteException;
    
    /**
     * Takes the aid, the node table's autoincrement primary key, which is globally unique.
     */
    public boolean isPlcNodeExist(int aid) throws SQLiteException;
    
    /** 
     * 获取所有未注册PLC节点(注册使能:1 表示没有注册过) */
    public List<PlcNodeInfo> searchUnregisterPlcNodes();
    /**
     * 
     * @param panid
     * @return 返回一个可用的sid 
     */
    public short obtainIdleSID(short panid) throws SQLiteException;
    /**
     * No SQLiteException is declared, so an implementation must handle database errors itself or
     * throw unchecked.
     */
    public PlcNodeInfo getNewDevice();
    // --------------------- 数据库读写的底层函数 -------------------------    
    /** 获取保存当前的数据库名字 */
    public String getdbname();
    /** 获取当前数据库版本(最终用户设置版本) */
    public int getdbUserVersion() throws SQLiteException;
    /** 设置当前最终用户数据库版本 */
    public void setdbUserVersion(int version) throws SQLiteException;
    // -------------------- 虚拟设备 ------------------------------
    
    /**
     * 查询所有虚拟设备信息
     * @throws SQLiteException
     */
    public List<VirtualDevice> getAllVirtualDevice() throws SQLiteException;
    /**
     * 通过RemoteID,AID查询虚拟设备的信息
     * @param virtualDev
     * @throws SQLiteException
     */
    public List<VirtualDevice> getVirtualDevice(VirtualDevice virtualDev) throws SQLiteException;
    /**
     * 添加虚拟设备
     * @param virtualDev
     * @throws SQLiteException
     */
    public void addVirtualDevice(VirtualDevice virtualDev) throws SQLiteException;
    /**
     * 更新虚拟设备的别名
     * @param virtualDev
     * @throws SQLiteException
     */
    public void updateVirtualDevice(VirtualDevice virtualDev) throws SQLiteException;
    /**
     * 删除虚拟设备
     * @param virtualDev
     * @throws SQLiteException
     */
    public void deleteVirtualDevice(VirtualDevice virtualDev) throws SQLiteException;
    /**
     * 删除虚拟设备
     * @param aid
     */
    public void deleteVirtualDeviceByAid(int aid) throws SQLiteException;
    /**
     * 通过remoteId删除某台虚拟设备
     * @param remoteId
     * @throws SQLiteException
     */
    public void deleteVirtualDeviceByRid(String remoteId) throws SQLiteException;
    /**
     * 删除所有虚拟设备
     * @throws SQLiteException
     */
    public void deleteAllVirtualDevice() throws SQLiteException;
    
    // -------------------- 窃电/闭路 ------------------------------
    
    /**
     * 添加被窃电设备
     * @param leakagemap
     * @throws SQLiteException
     */
    public void addLeakageProtectionMap(LeakageProtectionMap leakagemap) throws SQLiteException;
    
    /**
     * 通过(aid, cbid)查询
     * @param aid
     * @param cbid
     * @return
     * @throws SQLiteException
     */
    public LeakageProtectionMap getLeakageProtectionMap(int aid, int cbid) throws SQLiteException;
    
    /**
     * 查询所有受窃电保护的设备
     * @return
     * @throws SQLiteException
     * ArrayList<LeakageProtectionMap>
     */
    public List<LeakageProtectionMap> getAllLeakageProtectionMap() throws SQLiteException;
    
    /**
     * 通过(aid)查询受窃电保护的某设备的子路(按cbid由小到大排序)
     * @param aid
     * @return
     * @throws SQLiteException
     * ArrayList<LeakageProtectionMap>
     */
    public List<LeakageProtectionMap> getLeakageProtectionMapByAid(
            int aid) throws SQLiteException;
    
    /**
     * 通过aid删除限制窃电保护数据记录
     * @param aid
     * @throws SQLiteException
     * void
     */
    public void deleteLeakageProtectionMapByAid(int aid) throws SQLiteException;
    
    /**
     * 通过(aid, cbid)删除一条限制窃电保护数据记录
     * @param aid
     * @param cbid
     * @throws SQLiteException
     * void
     */
    public void deleteLeakageProtectionMap(int aid, int cbid) throws SQLiteException;
    
    /**
     * 更新限制窃电保护数据记录
     * @param aid
     * @param cbid
     * @param alias
     * @throws SQLiteException
     * void
     */
    public void updateLeakageProtectionMap(int aid, int cbid, String alias) throws SQLiteException;
    
    
    // -------------------- 冻结 ------------------------------
    /**
     * 添加闭路冻结数据
     * 
     * @param freezedata
     * @throws Exception
     */
    public void addHourFreeze(FreezeData freezedata) throws Exception;
    /** 
     * 使用(aid, cbid, lastday, data)
     * @param freezedata
     * @throws Exception
     */
    public void addDayFreeze(FreezeData freezedata) throws Exception;
    /** 
     * 使用(aid, cbid, lastday, data)
     * @param freezedata
     * @throws Exception
     */
    public void addMonthFreeze(FreezeData freezedata) throws Exception;
    
    /**
     * 查询所有受保护闭路应该保存的数据
     * 
     * @return ArrayList<FreezeData>
     * @throws SQLiteException
     */
    public List<FreezeData> getAllLeakageProtectionHourFreeze() 
    throws SQLiteException;
    /**
     * 只查询所有受数据保护闭路应该保存的值
     * @return
     * @throws SQLiteException
     * ArrayList<FreezeData>
     */
    public List<FreezeData> getAllLeakageProtectionDayFreeze() 
    throws SQLiteException;
    /**
     * 查询所有受数据保护闭路应该保存的月值
     * @return List<FreezeData>
     * @throws SQLiteException
     * ArrayList<FreezeData>
     */
    public List<FreezeData> getAllLeakageProtectionMonthFreeze() 
    throws SQLiteException;
    
    /**
     * 获取aid对应的设备保存的时间最近的num个时间点的闭路小时冻结信息(最近的num个)
     * @param aid
     * @param cbid
     * @param num
     * @return
     * @throws Exception
     */
    public List<FreezeData> getHourFreeze(int aid, int cbid, int num) 
    throws Exception;
    
    /**
     * 获取aid对应的设备保存的时间最近的num个时间点的闭路日冻结信息(最近的num个)
     * @param aid
     * @param cbid
     * @param num
     * @return
     * @throws Exception
     */
    public List<FreezeData> getDayFreeze(int aid, int cbid, int num) 
    throws Exception;
    
    /**
     * 获取aid对应的设备保存的时间最近的num个时间点的闭路月冻结信息(最近的num个)
     * @param aid
     * @param cbid
     * @param num
     * @return
     * @throws Exception
     */
    public List<FreezeData> getMonthFreeze(int aid, int cbid, int num) 
    throws Exception;
    
    /**
     * 删除aid对应的设备的小时冻结计量值
     * @param aid
     * @throws SQLiteException
     */
    public void deleteHourFreezeByAid(int aid) throws SQLiteException;
    
    /**
     * 删除aid对应的设备的日冻结计量值
     * 
     * @param aid
     * @throws SQLiteException
     */
    public void deleteDayFreezeByAid(int aid) throws SQLiteException;
    
    /**
     * 删除aid对应的设备的月冻结计量值
     * 
     * @param aid
     * @throws SQLiteException
     */
    public void deleteMonthFreezeByAid(int aid) throws SQLiteException;
    
    /**
     * 删除(aid, cbid)
     * @param aid
     * @param cbid
     * @throws SQLiteException
     */
    public void deleteHourFreeze(int aid, int cbid) throws SQLiteException;
    /**
     * 删除(aid, cbid)
     * @param aid
     * @param cbid
     * @throws SQLiteException
     */
    public void deleteDayFreeze(int aid, int cbid) throws SQLiteException;
    /**
     * 删除(aid, cbid)
     * @param aid
     * @param cbid
     * @throws SQLiteException
     */
    public void deleteMonthFreeze(int aid, int cbid) throws SQLiteException;
    
    /**
     * 使用(aid, cbid, time)来保存事件
     * @param event
     * @throws SQLiteException
     */
    public void addEvent(Event event) throws SQLiteException;
    
    /**
     * 查询所有事件(不去重，安时间由近到前)
     * @return ArrayList<Event>
     * @throws SQLiteException
     */
    public List<Event> getAllEventInfo() throws SQLiteException;
    
    /**
     * 只查询所有事件的aid(去重，安时间由近到前)
     * @return List<Integer>
     * @throws SQLiteException
     */
    public List<Integer> getAllEventAid() throws SQLiteException;
    
    /**
     * 查询所有事件(按时间由近到前)
     * @param aid
     * @return ArrayList<Event>
     * @throws SQLiteException
     */
    public List<Event> getAllEventInfoByAid(int aid) throws SQLiteException;

    /**
     * 只查询所有事件(按时间由近到前)
     * @param aid
     * @param type
     * @return ArrayList<Event>
     * @throws SQLiteException
     */
    public List<Event> getEventInfoByAid(int aid, int type) throws SQLiteException;
    
    /**
     * 删除aid设备安时间最近的num个事件
     * @param num
     * @throws SQLiteException
     */
    public void deleteEvent(int num) throws SQLiteException;
    
    /**
     * 获取aid设备所有的能读到的闭路器件的地址和其子路信息
     * @param aid 设备地址
     * @return List<LeakageProtectionMap>
     * @throws SQLiteException
     */
    public List<LeakageProtectionMap> getCircuitBreakerByAid(int aid)
                                        throws SQLiteException;
}
