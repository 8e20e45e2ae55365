/*
 * Holds process-wide constants and mutable static settings shared by the PLC handlers, and
 * estimates in milliseconds how long networking takes for NODE_NUMBER nodes.
 */
package cn.com.bradenia.ihouse.plcHandle;

public class PlcPara {
	public final static int PLCTIMEOUT = 3 * 1000;
	public final static int SECOND = 1000;
	/**
	 * Half of PLCTIMEOUT, that is 1500.
	 */
	public final static int PLC_LOCAL_TIMEOUT = PLCTIMEOUT / 2;					//点对点通信超时时间
	
	public static short PANID = 0;                 				//PAN ID，需要向串口获得
    public static byte[] COORDINATOR_EID;            			//协调器EID，需要向串口获得
    public static int COORDINATOR_AID = 0;                 		//协调器AID，需要向串口获得
    public static final int TASK_MAX_NUMB = 50;					//允许最大任务数量
    public static int GROUP_TARGET_AID = -1;      					
    //本机组发送的目的地址
    public static short GROUP_TARGET_SID = -1;     				
    //本机组发送的目的地址
    public static byte CTRL_TASK_NO = 0;            			//入网控制任务号（用于开关入网使用）
    /**
     * One shared slot for all handlers; each failure overwrites the last code stored.
     */
    public static int ERROR_CODE = 0;							//任务ERROR_CODE
    public static byte NETWORK_NO = 0;
    public static int NODE_NUMBER = 20;							//Plc节点数量
    public static int PLC_CHIP_NUMB = 1;						//本地PLC芯片数量
    public static byte SEARCH_TASK_NO = 0;						//搜索入网的任务号
    
    public static boolean IS_COMM_VALID = true;					//是否正在通信
    
    public static boolean IS_FIRST_START = false;				//系统启动标志
    
    // 根据节点数量估算组网所需时间（毫秒）
    public static int obtainNetworkingTime() {
    	int time = 1 * SECOND;
		// Integer division puts the node count in buckets of ten: 20 nodes gives case 2, so 70 ×
		// 1000 = 70000 ms. Empty cases fall through, so 11 to 14 share 410 and 17 to 20 share 540.
		switch((NODE_NUMBER) / 10) {
			case 0: time *= 30;
				break;
			case 1: time *= 50;
				break;
			case 2: time *= 70;
				break;
			case 3: time *= 80;
				break;
			case 4: time *= 100;
				break;
			case 5: time *= 150;
				break;
			case 6: time *= 210;
				break;
			case 7: time *= 240;
				break;
			case 8: time *= 270;
				break;
			case 9: time *= 310;
				break;
			case 10: time *= 390;
				break;
			case 11: ;
			case 12: ;
			case 13: ;
			case 14: time *= 410;
				break;
			case 15: ;
			case 16: time *= 460;
				break;
			case 17: ;
			case 18: ;
			case 19: ;
			case 20: time *= 540;
				break;
			default: 
				// Counts of 210 and up, or -10 and below, reach the default: 900 seconds, plus a
				// printed stack trace.
				time *= 900;
				new Exception("Plc node is too many, numb = " + NODE_NUMBER).printStackTrace();
				;
		}
		
		return time;
    }
}
