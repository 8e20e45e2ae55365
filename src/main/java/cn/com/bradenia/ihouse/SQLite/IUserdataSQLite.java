package cn.com.bradenia.ihouse.SQLite;

import java.util.List;

/**
 * 未做任何C层返回值分析，直接用JAVA代码实现
 */
public interface IUserdataSQLite {
    
    /**
     * 返回指定aid设备(人体红外)的信息
     * @param aid
     * @throws SQLiteException
     */
    public List<BodyInfrared> getBodyInfrared(int aid) throws SQLiteException;
    
    /**
     * 查询所有BodyInfrared设备的信息
     * @return
     * @throws SQLiteException
     * @see List<BodyInfrared> 
     */
    public List<BodyInfrared> getAllBodyInfrared() throws SQLiteException;
    /**
     * 添加新的人体红外
     * @param bodyInfrared
     * @throws SQLiteException
     */
    public void add(BodyInfrared bodyInfrared) throws SQLiteException;
    /**
     * 删除人体红外信息
     * @param bodyInfrared
     * @throws SQLiteException
     */
    public void delete(BodyInfrared bodyInfrared) throws SQLiteException;
    
    /**
     * 通过指定aid删除人体红外设备信息
     * @param aid
     * @throws SQLiteException
     */
    public void deleteBodyInfrared(int aid) throws SQLiteException;
    
    /**
     * 返回指定设备信息
     * @param bodyInfrared
     * @throws SQLiteException
     */
    public BodyInfrared get(BodyInfrared bodyInfrared) throws SQLiteException;
    /**
     * 判断数据库中设备是否存在
     * @param data
     * @return boolean
     * @throws SQLiteException
     */
    public boolean isExist(BodyInfrared data) throws SQLiteException;
    /**
     * 更新设备信息
     * @param bodyInfrared
     * @throws SQLiteException
     */
    public void update(BodyInfrared bodyInfrared) throws SQLiteException;
    
    // --------------- 触面开关表 按键个数 ---------------
    
    /**
     * 判断touch Switch 表中某款超面开关是否存在
     * @param data
     * @return
     */
    public boolean isExist(TouchSwitch data) throws SQLiteException;
    /**
     * 添加新的触面开关信息
     * @param data
     * @throws SQLiteException
     */
    public void add(TouchSwitch data) throws SQLiteException;
    /**
     * 非通用接口，只能根据aid删除
     * @param data
     * @throws SQLiteException
     */
    public void delete(TouchSwitch data) throws SQLiteException;
    /**
     * 返回某一fixition模块的带有指定按键个数的触面开关的识别码
     * @param key
     * @return ArrayList<TouchSwitch>
     * @throws SQLiteException
     * ArrayList<TouchSwitch>
     */
    public List<TouchSwitch> getTouchSwitchInfo(int key) throws SQLiteException;
    /**
     * 返回触面开关信息(带id)
     * @param data
     * @return
     * @throws SQLiteException
     * TouchSwitch
     */
    public TouchSwitch get(TouchSwitch data) throws SQLiteException;
    /**
     * 返回所有触面开关设备的信息
     * @return
     * @throws SQLiteException
     * ArrayList<TouchSwitch>
     */
    public List<TouchSwitch> getAllTouchSwitchInfo() throws SQLiteException;
    /**
     * 修改触面开关信息
     * @param data
     * @throws SQLiteException
     */
    public void update(TouchSwitch data) throws SQLiteException;
    
    // --------------- LCD插座表 ---------------
    
    /**
     * 判断LCD插座表中的插座是否存在
     * @param data
     * @return
     * @throws SQLiteException
     */
    public boolean isExist(LcdPlug data) throws SQLiteException;
    /**
     * 添加LCD
     * @param data
     * @throws SQLiteException
     */
    public void add(LcdPlug data) throws SQLiteException;
    /**
     * 删除LCD插座
     * @param data
     * @throws SQLiteException
     */
    public void delete(LcdPlug data) throws SQLiteException;
    /**
     * 非通用接口：返回指定aid设备的lcd插座信息
     * @param aid
     * @return
     * @throws SQLiteException
     * List<LcdPlug>
     */
    public List<LcdPlug> getLcdPlugInfo(int aid) throws SQLiteException;
    /**
     * 通用接口
     * @param data
     * @return
     * @throws SQLiteException
     * LcdPlug
     */
    public LcdPlug get(LcdPlug data) throws SQLiteException;
    /**
     * 
     * 非通用接口：查询所有设备的主插座的信息(ll_main_plug)
     * 
     * @return
     * @throws SQLiteException
     */
    public List<LcdPlug> getAllLcdPlugInfo() throws SQLiteException;
    
    /**
     * Updates the plug from an LcdPlug whose _aid identifies the device.
     */
    public void updateRoomInfo(LcdPlug data) throws SQLiteException;
    
    /**
     * _default holds LcdPlug.DEFAULT_ROOM (1) or NOT_DEFAULT_ROOM (0).
     */
    public void updateDefaultRoom(LcdPlug data) throws SQLiteException;
    
    // --------------- 数据及设置表(存放aid的扩展信息) ---------------
    
    /**
     * 签到历史表['checkin']添加数据(aid, time, state)
     * @param data
     * @throws SQLiteException
     */
    public void add(ExtraInfo data) throws SQLiteException;
    /**
     * 签到历史表['checkin']移除数据(aid, time, state)
     * @param data
     * @throws SQLiteException
     */
    public void delete(ExtraInfo data) throws SQLiteException;
    
    /**
     * 获取该设备中所有的功能1的数据库记录(不识功能几)
     * @param data
     * @return List<ExtraInfo>
     * @throws SQLiteException
     */
    public List<ExtraInfo> get(ExtraInfo data) throws SQLiteException;
    
    /**
     * 判断数据库中签到记录是否存在
     * @param data
     * @return
     * @throws SQLiteException
     * boolean
     */
    public boolean isExist(ExtraInfo data) throws SQLiteException;
    /**
     * 修改数据记录
     *      ds_extras_info['data'] 主键
     *      ds_extras_info['set']
     *      ds_extras_info['file']
     *      ds_extras_info['default']
     *      
     * @param data
     * @throws SQLiteException
     */
    public void update(ExtraInfo data) throws SQLiteException;
    
    // --------------- 红外遥控器表 ---------------
    
    /**
     * 添加遥控器
     * @param data
     * @throws SQLiteException
     * void
     */
    public void add(InfraredInfo data) throws SQLiteException;
    /**
     * 删除遥控器
     * @param data
     * @throws SQLiteException
     * void
     */
    public void delete(InfraredInfo data) throws SQLiteException;
    /**
     * 判断红外遥控器是否已经存在
     * @param data
     * @return boolean
     * @throws SQLiteException
     */
    public boolean isExist(InfraredInfo data) throws SQLiteException;
    /**
     * 修改遥控器信息
     */
    public void update(InfraredInfo data) throws SQLiteException;
    /**
     * 返回指定设备的遥控器信息
     * @param aid
     * @return ArrayList<InfraredInfo>
     * @throws SQLiteException
     */
    public List<InfraredInfo> getInfraredInfo(int aid) throws SQLiteException;
    /**
     * 返回所有遥控器信息
     * @return ArrayList<InfraredInfo>
     * @throws SQLiteException
     */
    public List<InfraredInfo> getAllInfraredInfo() throws SQLiteException;
    
    // --------------- 通用接口 ---------------
    /** 获取保存当前的数据库名字 */
    public String getdbname();
    /** 获取当前数据库版本(最终用户设置版本) */
    public int getdbUserVersion() throws SQLiteException;
    /** 设置当前最终用户数据库版本 */
    public void setdbUserVersion(int version) throws SQLiteException;
    
    
}
