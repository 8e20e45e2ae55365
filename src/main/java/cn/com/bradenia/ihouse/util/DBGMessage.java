package cn.com.bradenia.ihouse.util;

import java.net.SocketAddress;

/**
 * 调试信息的输出和调试等级的设置
 */
public class DBGMessage {
	
	private static final int PRINT_MAX_BYTES = 512; //最大打印字节数
	/**
	 * A message prints only when its level is at most this value, and volatile makes a change
	 * visible to all threads. The default 3 is GW_DEBUG.
	 */
	public static volatile int _default_level = 3;
	
	public final static int GW_ERR = 0; //错误
	public final static int GW_WARNING = 1; 	 
	public final static int GW_INFO = 2; 	 //通用信息
	public final static int GW_DEBUG = 3;	
	public final static int GW_NETWORK_DEBUG = 4;	
	
	private int _level;
	private String _title;
	public byte[] _msg;
	public SocketAddress _sockAddr;
	public String _userName;
	
	/**
	 * 获取字符级别描述
	 * @param level 等级
	 * @return 等级描述
	 */
	private static String getStringLevel(int level) {
		String str;
		// GW_NETWORK_DEBUG has no case of its own and is labelled "[UNKNOW]".
		switch (level) {
		case GW_ERR:
			str = "[ERROR] : ";
			break;
		case GW_WARNING:
			str = "[WARNING] : ";
			break;
		case GW_INFO:
			str = "[INFO] : ";
			break;
		case GW_DEBUG:
			str = "[DEBUG] : ";	
			break;
		default:
			str = "[UNKNOW] : ";	
			break;
		}
		return str;
		
	}
	
	/** 设置默认的 打印上限
	 * @param level 上限, 只打印比该等级高的信息
	 * @return 是否设置成功
	 */
	public static boolean set_default_level(int level) {
		boolean ret = false;
		// Only 0 to 3 are accepted here, so GW_NETWORK_DEBUG (4) cannot be set through this
		// method.
		if(level >= GW_ERR && level <= GW_DEBUG) {
			synchronized(DBGMessage.class) {
				_default_level = level;
			}
			ret = true;
		}else {
			println(GW_ERR,"" + DebugInfo._FUNC_() + " ERROR : para error");
		}
		return ret;
	}

	public DBGMessage(int level, String title, byte[] msg,
			SocketAddress sockAddr) {
		super();
		_level = level;
		_title = title;
		_msg = msg;
		_sockAddr = sockAddr;
	}

	public DBGMessage(int level, String title, byte[] msg,
			String username) {
		super();
		_level = level;
		_title = title;
		_msg = msg;
		_sockAddr = null;
		_userName = username;
	}

	public void print(){
		// Queued network messages carry level 4, so they pass only when _default_level is 4 or
		// more.
		if(_level <= _default_level){
			String tmp = "<<"+Thread.currentThread().getName() + ">>";
			tmp += getStringLevel(_level);
			tmp += _title;
			int len = PRINT_MAX_BYTES;
			// _msg must not be null. Output is capped at 512 bytes, so a 600-byte message prints
			// only its first 512.
			if(_msg.length <= PRINT_MAX_BYTES) {
				len = _msg.length;
			}
			if(_sockAddr == null) {
				ToolFunc.printMsg(tmp, _msg, 0, len);
			}else {
				ToolFunc.printMsg(_sockAddr, tmp, _msg, 0 , len);
			}
		}		
	}

	/**
	 * 打印调试信息
	 * @param level  等级, 只有优先级足够的时候才能打印
	 * @param format  格式字符串
	 * @param args   格式参数
	 */
	public static void printf(int level , String format,Object... args ){
		if(level <= _default_level){
			String tmp = "<<"+ Thread.currentThread().getName() + ">>"; //打印线程信息
			tmp += getStringLevel(level); //加入调试描述字符
			// format and args go straight to String.format, which throws if they do not match.
			Out.print(tmp + String.format(format, args));
		}
	}
	
	/** 输出一行调试信息
	 *  最多输出 PRINT_MAX_BYTES 个字符.
	 * @param level 等级
	 * @param str 打印字符串
	 */
	public static void println(int level , String str) {
		// A null string is dropped without output. Longer strings are cut to 512 characters,
		// counted in chars rather than bytes.
		if(level <= _default_level && str != null) {
			String tmp = "<<"+ Thread.currentThread().getName() + ">>"; //打印线程信息
			tmp += getStringLevel(level); //加入调试描述字符
			if(str.length() > PRINT_MAX_BYTES) {
				tmp += str.substring(0, PRINT_MAX_BYTES);
			}else{
				tmp += str;
			}
			Out.println(tmp);			
		}
	}
	
	/**
	 * An exception raised while logging goes to the standard error stack trace instead of reaching
	 * the caller.
	 */
	public static void printExcepiton(Exception e) { 
		try{
			Out.println(e);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	/** 默认 为 GW_DEBUG 等级
	 * @param str 打印字符串
	 */
	public static void println(String str) {
		println(DBGMessage.GW_DEBUG, str);
	}
	
    public static void printMsg(String title, byte[] msg) {
		printMsg(DBGMessage.GW_DEBUG,title,msg);
    }
	/**
	 * 打印字节
	 * @param level 等级
	 * @param title 标题
	 * @param msg 消息字节
	 */
	public static void printMsg(int level, String title, byte[] msg) {
		if(level <= _default_level){
			String tmp = "<<"+ Thread.currentThread().getName() + ">>"; //打印线程信息
			tmp += getStringLevel(level); //加入调试描述字符
			ToolFunc.printMsg(tmp + title, msg);
		}
	}
	
	/**
	 * 打印字节
	 * @param level 等级
	 * @param title 标题
	 * @param msg 消息字节
	 * @param begin 开始index
	 * @param len 长度
	 */
	public static void printMsg(int level, String title, byte[] msg , int begin, int len) {
		if(level <= _default_level){
			String tmp = "<<"+ Thread.currentThread().getName() + ">>"; //打印线程信息
			tmp += getStringLevel(level); //加入调试描述字符
			ToolFunc.printMsg(tmp + title, msg, begin,len);
		}
	}
}
