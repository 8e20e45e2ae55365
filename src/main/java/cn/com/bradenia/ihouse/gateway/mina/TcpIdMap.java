package cn.com.bradenia.ihouse.gateway.mina;

import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.gateway.asp.AspFilter;
import cn.com.bradenia.ihouse.util.AccountNameCasting;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TcpIdMap {		
	private Map<String, byte[]> _idMap;
	
	public TcpIdMap(){
		// Concurrent map, so lookups and iteration may run while entries are added or removed.
		_idMap = new ConcurrentHashMap<String, byte[]>();
	}
	
	/**
	 * 通过用户名在此map中查询对应的ID
	 * 
	 * @param userName 用于查询的用户名
	 * @return 对应的ID
	 */
	public byte[] findId(String userName){
		// Returns null for an absent user name; a null userName throws NullPointerException.
		return _idMap.get(userName);
	}
	
	/**
	 * 通过用户名原身在此map中查询已登录的用户名 ("name&N")
	 * 
	 * @param userName 用户名, 组合的或原身
	 * @return 原身相同的用户名, 没有则为null
	 */
	public String findLoginedName(String userName){
		for(String name : _idMap.keySet()){
			if(AccountNameCasting.depose(name).equals(AccountNameCasting.depose(userName))){
				return name;
			}
		}
		return null;
	}
	
	/**
	 * 通过ID在此map中查询对应的用户名
	 * 
	 * @param id 用于查询的ID
	 * @return 对应的用户名
	 */
	public String findUserName(byte id[]){
		// Reverse lookup is a linear scan comparing array contents. If several users share an ID,
		// whichever entry iteration reaches first is returned; no match returns null.
		for(Map.Entry<String, byte[]> entry : _idMap.entrySet()){
			if(Arrays.equals(entry.getValue(), id)){
				return entry.getKey();
			}
		}
		return null;
	}
	
	/**
	 * 添加键值对，如果键已经在map中，则该键的值会被修改为新的值
	 * 
	 * @param userName 待添加键值对的用户名
	 * @param id 待添加键值对的ID
	 * @param addr 终端实际地址
	 * @throws SQLiteException
	 */
	public void addIdMap(String userName, byte[] id, String addr) throws SQLiteException{		
		//在map中添加键值对
		_idMap.put(userName, id);
		printIdMap();
	}
	
	/**
	 * 将对应的键值对从map中移除
	 * 
	 * @param userName 待移除键值对的用户名
	 * @throws SQLiteException
	 */
	public void removeIdMap(String userName) throws SQLiteException{		
		//将对应的键值对从map移除
		_idMap.remove(userName);	
		
		// Removal also drops the version info AspFilter holds for this user.
		AspFilter.getInstance().removeVersionInfo(userName);
		printIdMap();
	}
	
	/**
	 * 判断当前map是否为空
	 * 
	 * @return map为空返回{@code true}，否则返回{@code false}
	 */
	public boolean isEmpty(){
		return _idMap.isEmpty();
	}
	
	/**
	 * 返回此map中存在的用户名的set
	 * 
	 * @return 包含此map存在的用户名的set
	 */
	public Set<String> getUserNameSet(){
		// This is a live view backed by the map, not a copy.
		return _idMap.keySet();
	}
	
	private void printIdMap(){
		StringBuilder builder = new StringBuilder();
		builder.append("TcpIdMap : \n");
		for(Map.Entry<String, byte[]> entry : _idMap.entrySet()){
			builder.append('[').append(entry.getKey());
			builder.append(' ').append(ToolFunc.hex2String(entry.getValue()));
			builder.append(']').append("\n");
		}
		
		DBGMessage.println(builder.toString());
	}
}
