package cn.com.bradenia.ihouse.SQLite;

/**
 * 节点信息
 * 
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
 * 
 * @see cn.com.bradenia.ihouse.util.ToolFunc public Java工具类
 */
public class PlcNodeInfo {
   // 数据库中定义的字段
   public int AID;                                              // PLC地址 == 参数1
   /**
    * SID and GID are Java shorts, so stored 16-bit values above 32767 read back as negative.
    */
   public short SID;                                            // PLC地址== 参数2
   public short GID;                                            // PLC地址== 【参数3】
   public byte[] EID;                                           // 物理地址
   public byte TD;                                              // 设备类型
   public int JOINING;                                          // 加入时间--/时针
   public byte HOPS;                                            // 跳数---/时针
   public short PASSWD;                                         // 密码:RPC通信密码(目前为空)
   public int REGPROP;                                          // 注册使能 1:注册 0:未注册
   public int REGSUCC;                                          // 注册成功 1:成功 0:失败
   public int STATE;                                            // 节点状态 0: 离线 1:在线
   /**
    * A RELAY_SID of 0 means the node is directly connected, so the default leaves every node
    * unrelayed.
    */
   public short RELAY_SID;                                      // 中继地址 0:直接连接
   public byte[] EXTEND;
   public String COMM_PORT;
   // 初始化各值
   public PlcNodeInfo() {
       AID = 0;
       SID = 0;
       GID = 0;
       // EID starts as eight zero bytes, matching the 64-bit element id column.
       EID = new byte[8];
       TD = 0;
       JOINING = 0;
       HOPS = 0;
       PASSWD = 0;
       REGPROP = 0;            
       REGSUCC = 0;
       STATE = 0;
       RELAY_SID = 0;         
       // EXTEND and COMM_PORT stay null until the caller sets them.
       EXTEND = null;
       COMM_PORT = null;
   }
}
