/*
 * Plain holder for one account with public mutable fields; toString turns _passwd into text with
 * the platform charset.
 */
package cn.com.bradenia.ihouse.SQLite;

/**
 * 帐号数据实体。<br>
 * 
 */
public class Account {
	public String _username = "";
	public byte[] _passwd = new byte[0];
	public int _granted_privilege = -1;
	public String _alias = null;
	public byte[] _icon = null;
	
	public String toString() {
		return "<Accout " + _username+", "+new String(_passwd)+", " +_alias+">";
	}
}
