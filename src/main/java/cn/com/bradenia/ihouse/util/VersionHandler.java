package cn.com.bradenia.ihouse.util;

/**
 * PLC 业务数据(PlcPayload)的版本处理.
 * 版本 0.1 的 PlcPayload 不带版本字段: 客户端数据从第一个字节起就是 sno(PlcPayload.parse 这样读,
 * 各 Client*Task 与出错应答也直接解析同一份数据), 协议版本由外层 ASP 包头给出并由 AspFilter 检查.
 * 所以这里对 0.1 的数据不检查也不添加字节, 数据原样进出.
 */
public class VersionHandler {
	private final Version _version;
	
	public VersionHandler(Version version) {
		_version = version;
	}
	
	/**
	 * @param data 客户端送来的 PlcPayload 字节
	 * @return 能按本版本处理时为 true; 本版本数据不带版本字段, 总是 true
	 */
	public boolean isCommpatiable(byte[] data) {
		return true;
	}
	
	/**
	 * @param data 送往客户端的 PlcPayload 字节
	 * @return 带上本版本信息后的数据; 本版本不带版本字段, 原样返回
	 */
	public byte[] addVersion(byte[] data) {
		return data;
	}
}
