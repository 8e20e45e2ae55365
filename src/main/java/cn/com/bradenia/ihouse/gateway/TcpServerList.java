/*
 * Holds the gateway's TCP client connections by name. The relay server is always created; the
 * local server is created only when its host:port address is stored in the parameter database. The
 * main loop starts them, routes downlink payloads and event reports to them, and calls
 * checkLocalServerState on each pass. noticeLocalServerAddress stores a new address and sets a
 * flag, and the next check uses it to replace the local server with one built from the stored
 * value.
 */
package cn.com.bradenia.ihouse.gateway;

import cn.com.bradenia.ihouse.SQLite.Account;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.gateway.mina.TcpConnect;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TcpServerList {
	/**
	 * stop sets this to null, so a later getInstance builds a fresh list and re-creates both
	 * servers.
	 */
	private static volatile TcpServerList _serverList;
	private final static String _localServerName = "localServer";
	private final static String _relayServerName = "relayServer";
	private volatile boolean localServerAddrChanged = false;
	private final Map<String, TCPServer> _serverMap = new ConcurrentHashMap<String, TCPServer>();

	private TcpServerList() {
		init();
	}

	public static TcpServerList getInstance() {
		if (_serverList == null) {
			synchronized (TcpServerList.class) {
				if (_serverList == null) {
					_serverList = new TcpServerList();
				}
			}
		}
		return _serverList;
	}

	private void init() {
		//add relay server
		addRelayServer();
		//add local serevr 
		addLocalServer();
	}
	
	private void addRelayServer() {
		TCPServer relayServer = new TCPServer(_relayServerName);
		_serverMap.put(_relayServerName, relayServer);
	}

	private void addLocalServer() {
		TCPServer localServer = initLocalServer(_localServerName);
		if (localServer == null){
			DBGMessage.println(0,"local server init error!!!");
		}
		else {
			_serverMap.put(_localServerName, localServer);
		}
	}

	// 初始化本地服务器
	private TCPServer initLocalServer(String serverName) {
		TCPServer server;
		try {
			// 获取本地服务器地址
			SocketAddress serverAddr = obtainLocalServerAddr();
			if (serverAddr == null){
				server = null;
			}
			else{
				server = new TCPServer(serverName);
				//设置服务器地址
				server.getContext().getSocket().setServerAddr(serverAddr);
	
				// Makes sure an account for the local server exists, creating one with privilege 0
				// and the password stored under localServerPassword.
				Account account = MainBundle._paraSQLite.searchAccount(_localServerName);
				if(account == null) {
					Account newAccount = new Account();
					newAccount._username = _localServerName;
					newAccount._granted_privilege = 0;
					newAccount._passwd = MainBundle._paraSQLite.getValue("localServerPassword");
					MainBundle._paraSQLite.insertAccount(newAccount);
				}
				byte[] id = new byte[16];
				// The local server is registered under its fixed name with a new 16-byte id, so
				// obtainDownLinkPayload routes payloads named localServer to it.
				server.getContext().getIdMap().addIdMap(_localServerName, id, serverAddr.toString());
	
				// The context starts in the connect state; the connection is attempted once the
				// server's thread calls request.
				server.getContext().setState(new TcpConnect(server.getContext()));
			}
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
			server = null;
		}
		return server;
	}

	public void start() {
		Collection<TCPServer> servers = _serverMap.values();
		for (TCPServer s : servers) {
			s.startThread();
		}
	}

	public void stop() {
		Collection<TCPServer> servers = _serverMap.values();
		for (TCPServer s : servers) {
			s.closeThread();
		}
		_serverMap.clear();
		_serverList = null;
	}

	public void checkRepeatClient(String userName) throws Exception {
		// Repeat logins are checked only on the relay server.
		TCPServer s = _serverMap.get(_relayServerName);
		s.checkRepeatClient(userName);
	}

	public void dispatchEventReport(Payload payload) {
		Collection<TCPServer> servers = _serverMap.values();
		for (TCPServer s : servers) {
			s.dispatchEventReport(payload);
		}
	}

	public void noticeLoginRelayServer(DBGMessage msg) {
		TCPServer s = _serverMap.get(_relayServerName);
		// The message goes into the relay server's receive queue and is handled on that server's
		// thread; it is dropped when 32 are already queued.
		if (s.getMinaRecvPackets().offer(msg) == false) {
			DBGMessage.println(1,
					"mina recv message blocking queue is full!!!");
		}
	}

	// 根据USERNAME找到对应的服务器，添加下行数据
	public void obtainDownLinkPayload(Payload payload) {
		String userName = payload.getUsername();
		Collection<TCPServer> servers = _serverMap.values();
		for (TCPServer s : servers) {
			// A user known to several servers gets the same payload object added to each.
			if (s.getContext().getIdMap().findId(userName) != null) {
				s.getMessageHandler().addDownlinkPayloads(payload);
			}
		}
	}

	public SocketAddress obtainLocalServerAddr() throws Exception{
		InetSocketAddress address = null;
		byte[] tmp = MainBundle._paraSQLite.getValue(_localServerName);
		if (tmp == null) {
			DBGMessage.println(2, "Obtain localServer address failure");
		} 
		else {
			String addr = new String(tmp);
			String[] ip_port = addr.split(":");
			// The stored value must split on ':' into exactly two parts; a non-numeric port makes
			// parseInt throw to the caller.
			if (ip_port != null && ip_port.length == 2) {
				int port = Integer.parseInt(ip_port[1]);
				address = new InetSocketAddress(InetAddress.getByName(ip_port[0]), port);
			}
			else{
				DBGMessage.println(0,"localServer address fomate error : " + addr);
			}
		}
		return address;
	}
	
	private boolean isAddrValid(String addr){
		boolean valid = false;
		if (addr != null) {
			String[] ip_port = addr.split(":");
			// Only the shape is checked here: two parts around one ':'. Port parsing happens later
			// in obtainLocalServerAddr.
			if (ip_port != null && ip_port.length == 2) {
				valid = true;
			}
			else{
				DBGMessage.println(0,"localServer address fomate error : " + addr);
			}
		}
		return valid;
	}
	
	// 收到本地服务器地址
	public void noticeLocalServerAddress(DBGMessage dbgMsg) {
		try {
			dbgMsg.print();
			// The first message byte is skipped; the rest is the address text.
			String localServerAddr = new String(Arrays.copyOfRange(dbgMsg._msg,1,dbgMsg._msg.length));
			DBGMessage.println("Local Server Address : " + localServerAddr);
			if (isAddrValid(localServerAddr)){
				// 地址新增或改变时进行数据存储
				byte[] tmp = MainBundle._paraSQLite.getValue(_localServerName);
				// The flag is set only when the address is new or differs from the stored one, so
				// resending the same address does nothing.
				if (tmp == null) {
					MainBundle._paraSQLite.insertRecord(_localServerName,
							localServerAddr.getBytes());
					localServerAddrChanged = true;
				} else if (localServerAddr.compareTo(new String(tmp)) != 0) {
					MainBundle._paraSQLite.updateRecord(_localServerName,
							localServerAddr.getBytes());
					localServerAddrChanged = true;
				}
			}
		} catch (SQLiteException e) {
			DBGMessage.printExcepiton(e);
		}
	}

	// 监测本地服务器地址变化
	public void checkLocalServerState() {
		try {
			// 地址发生变化，连接状态重置
			if (localServerAddrChanged) {
				DBGMessage.println(2, "local server address changed!");
				// Cleared before rebuilding, so a failure below is not retried on later passes
				// until a new address arrives.
				localServerAddrChanged = false;
				//获取当前的本地服务器
				TCPServer localServer = _serverMap.get(_localServerName);
				if (localServer != null) {
					// The old server's socket is closed and its thread stopped before it is
					// removed; addLocalServer then re-reads the stored address for the new
					// instance.
					SocketAddress serverAddr = obtainLocalServerAddr();
					localServer.getTcpSocket().setServerAddr(serverAddr);
					//关闭SOCKET
					localServer.getTcpSocket().close();
					//停止线程
					localServer.closeThread();
					//删除老的本地服务器
					_serverMap.remove(_localServerName);
				}
				
				//添加新的服务器 并启动线程
				addLocalServer();
				TCPServer newLocalServer = _serverMap.get(_localServerName);
				newLocalServer.startThread();
			}
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		}
	}

}
