package cn.com.bradenia.ihouse.SQLite;

/**
 * 红外遥控器的信息
 */
public class InfraredInfo {
    public int _aid;            // 设备地址
    public int _number;         // 遥控器识别码
    public String _alias;       // 别名
    
    /**
     * Leaves the fields at their Java defaults: 0 for the ints and null for _alias.
     */
    public InfraredInfo() {
        
    }
    
    /**
     * 
     * @param aid 设备地址
     * @param number 遥控器识别码
     * @param alias 别名
     */
    public InfraredInfo(int aid, int number, String alias) {
        _aid = aid;
        _number = number;
        _alias = alias;
    }
    
}
