/*
 * Per-user session record on the gateway. It holds the account, the peer's STUN client, login and
 * last-contact times, a MessageHandler for queued messages, and one connection thread, TCP or UDT,
 * set by startThread. Liveness is checked two ways: isOnLine uses the timestamps and isActive uses
 * the thread.
 */
package cn.com.bradenia.ihouse.gateway;

import cn.com.bradenia.ihouse.SQLite.Account;
import cn.com.bradenia.ihouse.gateway.LAN.IClientThread;
import cn.com.bradenia.ihouse.gateway.LAN.TcpClientThread;
import cn.com.bradenia.ihouse.gateway.cloud.MessageHandler;
import cn.com.bradenia.ihouse.gateway.stun.StunClient;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

import udt.UDTSocket;

public class Client {
	private IClientThread _thread = null;
	private StunClient _stunClient;

	private Account _accountInfo;
	private Date loginTime;
 
	private Date lastComTime;

	private MessageHandler _message;

	public Client(StunClient stunClient, Account account) {

		_stunClient = stunClient;
		_accountInfo = account;

		_message = new MessageHandler(false);
		_thread = null;
	}
	 
	/**
	 * Returns true if the login or the last contact is under 300000 ms (five minutes) old. For
	 * example, a login ten minutes ago with contact two minutes ago gives true. loginTime must be
	 * set; lastComTime is read only when the login is older than five minutes.
	 */
	public boolean isOnLine() {
		long now = System.currentTimeMillis();
		return now - loginTime.getTime() < 300000
				|| now - lastComTime.getTime() < 300000 ? true : false;
	}

	public String getUsername(){
		return _accountInfo == null ? null : _accountInfo._username;
	}

	public StunClient getStunClient() {
		return _stunClient;
	}

	public void setStunClient(StunClient _stunClient) {
		this._stunClient = _stunClient;
	}

	public Account getAccountInfo() {
		return _accountInfo;
	}

	public void setAccountInfo(Account _accountInfo) {
		this._accountInfo = _accountInfo;
	}

	public Date getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
	}

	public Date getLastComTime() {
		return lastComTime;
	}

	public void setLastComTime(Date lastComTime) {
		this.lastComTime = lastComTime;
	}

	public void startThread(Socket tcpSocket) throws IOException,
			InterruptedException {
		// A later call overwrites _thread; this method does not close a thread started earlier.
		_thread = new TcpClientThread(this, tcpSocket);
		_thread.startThread();
	}
	
	public void startThread(UDTSocket udtSocket) throws IOException{
		_thread = new UdtClientThread(this,udtSocket);
		_thread.startThread();
	}
	
	public void closeThread() throws InterruptedException, IOException {

		// With no thread started, closeThread does nothing, and queued messages are cleared only
		// when a thread existed.
		if (_thread != null) {
			_thread.closeThread();
			_message.getMsgMap().clear();
		}
	}
	
	public boolean isActive() {
		return _thread == null ? false : _thread.isActive();
	}
	
	@Override
	public String toString() {
		String str = "[Client Info] :\n";
		str += "\n####username          : " + _accountInfo._username;
		str += _stunClient.toString();
		 
		return str;
	}

	public MessageHandler getMessageHandler() {
		return _message;
	}

}
