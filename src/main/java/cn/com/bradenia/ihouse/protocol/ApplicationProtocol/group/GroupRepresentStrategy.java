package cn.com.bradenia.ihouse.protocol.ApplicationProtocol.group;

import java.util.List;

/**
 * 表示组ID 策略接口
 *
 */
public interface GroupRepresentStrategy {
	/**
	 * 获取组ID列表
	 */
	public List<Integer> getGroupIdList(byte[] data);
}
