/*
 * Keeps user names mapped to cloud tokens in a concurrent map, so a lookup by name is direct,
 * while a lookup by token scans every entry.
 */
package cn.com.bradenia.ihouse.gateway.cloud;

import cn.com.bradenia.ihouse.SQLite.SQLiteException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ClientMap {
	private Map<String, String> clientTokenMap = new ConcurrentHashMap<String, String>();

	/**
	 * 根据用户名查找云token
	 * 
	 * @param userName 用户名
	 *            
	 */
	public String findToken(String userName) {
		return clientTokenMap.get(userName);
	}

	/**
	 * 根据云token查找用户名
	 * 
	 * @param token
	 *            
	 */
	public String findUserName(String token) {
		// Returns the first user whose token equals the argument, or null. The argument must not
		// be null, because compareTo throws on null.
		Set<Map.Entry<String, String>> cursor = clientTokenMap.entrySet();
		for (Map.Entry<String, String> entry : cursor) 
			if (entry.getValue().compareTo(token) == 0)
				return entry.getKey();
		return null;
	}

	/**
	 * 根据用户名和云token新增客户信息
	 * 
	 * @param userName	用户名
	 * @param token		token
	 * @param addr		地址
	 * 
	 * @throws SQLiteException 
	 */
	public void addClient(String userName, String token, String addr) throws SQLiteException {
		// addr is not stored. A second call for the same user replaces its token, and
		// ConcurrentHashMap rejects null names or tokens.
		clientTokenMap.put(userName, token);
	}

	/**
	 * 根据用户名删除客户
	 * 
	 * @param userName 用户名
	 * 
	 * @throws SQLiteException 
	 */
	public void removeClient(String userName) throws SQLiteException {
		clientTokenMap.remove(userName);
	}

	/**
	 * 客户信息是否为空
	 * 
	 */
	public boolean isEmpty() {
		return clientTokenMap.isEmpty();
	}

	/**
	 * 获取用户名列表
	 * 
	 */
	public Set<String> getUserNameSet(){
		// Returns a live key view: later adds and removes show up in it, and removing a name from
		// it removes that client.
		return clientTokenMap.keySet();
	}

	public void clear() {
		clientTokenMap.clear();
	}
}
