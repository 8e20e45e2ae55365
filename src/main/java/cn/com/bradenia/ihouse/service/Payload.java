/*
 * One service message: its business bytes, the user name, plug ID, service type, a
 * forward-or-source flag and an aid. Only the data and user name can change after construction.
 * getData hands out the array itself, not a copy.
 */
package cn.com.bradenia.ihouse.service;

/** 报文结构.
 */
public class Payload {
	private byte[] _data;//业务的数据
	private String _username;//用户名
	private final int _plugID; 
	private final int _stype;
	private boolean _isForword;//报文是转发数据还是源数据

	private int _aid;
		
	public Payload(String username, boolean forword, int plugID, int stype, byte[] data) {
		_username = username;
		_isForword = forword;
		_stype = stype;
		_plugID = plugID;
		_data = data;
		_aid = 0;
	}
	
	/**
	 * Leaves _isForword false, _username null and _plugID 0. This is the only constructor that
	 * sets a non-zero _aid.
	 */
	public Payload(int stype, int aID, byte[] data) {
		_stype = stype;
		_username = null;
		_plugID = 0;
		_data = data;
		_aid = aID;
	}	
	public int getAid() {
		return _aid;
	}
	public int getStype() {
		return _stype;
	}

	public byte[] getData() {
		return _data;
	}
	public void setData(byte[] data){
		 _data = data;
	}

	public String getUsername() {
		return _username;
	}
	public void setUsername(String username) {
		_username = username;
	}
	public int getPlugID() {
		return _plugID;
	}
	public boolean isForword() {
		return _isForword;
	}

	/**
	 * Copies the data array so the copy can be changed on its own. _aid is set afterwards because
	 * the constructor used here resets it to 0.
	 */
	public Payload copyFactory() {	
		byte[] data = null;
		if(_data != null) {
			data = new byte[_data.length];
			System.arraycopy(_data, 0, data, 0, data.length);
		}
		Payload p = new Payload(_username, _isForword, _plugID, _stype, data);
		p._aid = _aid;
		return p;
	}
}
