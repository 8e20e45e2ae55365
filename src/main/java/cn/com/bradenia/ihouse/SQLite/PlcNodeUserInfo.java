package cn.com.bradenia.ihouse.SQLite;

/**
 * 数据库节点用户信息
 * 
 * 数据库字段
 *      AID integer,                            // 节点地址， 唯一标识一个设备
 *      ALIAS text,                             // 用户别名
 *      TYPE blob,                              // 模块/平台加入时间/自定义数据
 *      INFO text,
 *      EXTEND blob,
 */
public class PlcNodeUserInfo {
   public int AID;                      // foreign key with PLCNODE table.
   public String ALIAS;
   public byte[] TYPE;                  // 由数据类型, 类别, 多路个数组成2字节信息
   public String INFO;
   public byte[] EXTEND;                // 扩展信息保留字段
   
   /**
    * Every field except AID starts null, and the caller fills them in.
    */
   public PlcNodeUserInfo(int aid) {
       this.AID = aid;
       this.ALIAS = null;
       this.TYPE = null;
       this.INFO = null;
       this.EXTEND = null;
   }
   
   /**
    * AID defaults to 0, which is not a valid node id.
    */
   public PlcNodeUserInfo() {
       this.AID = 0;
       this.ALIAS = null;
       this.TYPE = null;
       this.INFO = null;
       this.EXTEND = null;
   }
}
