package cn.com.bradenia.ihouse.util;

/**
 * 调试定位信息, 取自调用栈, 类似 C 的 __func__ 和 __FILE__/__LINE__
 */
public class DebugInfo {
	
	/**
	 * @return 调用者的方法名
	 */
	public static String _FUNC_() {
		return caller().getMethodName();
	}
	
	/**
	 * @return 调用者的位置, 如 "[PlcComm.java:129 write] "
	 */
	public static String _DEBUG_INFO_() {
		StackTraceElement e = caller();
		return "[" + e.getFileName() + ":" + e.getLineNumber() + " " + e.getMethodName() + "] ";
	}
	
	/** 栈: [0] caller(), [1] _FUNC_ 或 _DEBUG_INFO_, [2] 调用它们的方法 */
	private static StackTraceElement caller() {
		return new Throwable().getStackTrace()[2];
	}
}
