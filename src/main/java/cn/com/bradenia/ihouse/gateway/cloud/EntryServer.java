/*
 * Finds the relay server for this gateway by logging in to an entry server, and retries until a
 * login succeeds or stop is called. obtainRelayServerInfo gets candidate addresses from
 * obtainEntryServerAddrList, logs in with RouterClient, and then stores the router list from the
 * answer in the parameter database through setEntryServerAddrList. obtainEntryServerAddrList
 * chooses between that stored list and a single "host:port" domain address. The field
 * entryServerAddrList holds the list last tried, so after a failed attempt with the stored list
 * the next attempt uses the domain address.
 */
package cn.com.bradenia.ihouse.gateway.cloud;

import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.gateway.MainBundle;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.TimerUtil;

import com.bradenia.router.ipc.api.RouterClient;
import com.bradenia.router.ipc.proto.GatewayInfo;
import com.bradenia.router.ipc.proto.RouterResult;
import com.bradenia.router.ipc.proto.ServiceException;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class EntryServer {

	private static final String ENTRY_SERVER_IP = "entry.cloud.example";
	private static final int ENTRY_SERVER_PORT = 22222;	
	private static final String ENTRY_SERVER_ADDRESS = "entryServerAddr";
	private static final String ENTRY_SERVER_DOMAIN = "entryServerDomain";// "host:port" in place of the built-in domain
	private List<SocketAddress> entryServerAddrList = null;
	private volatile boolean stopped = false;// set by CloudServer.stop, ends the retry loop
	private final GatewayInfo gatewayInfo;
	private final byte[] certificate;
	
	public EntryServer(byte[] rootCer, int gid) throws SQLiteException {
		// Masking reads the int gid as unsigned, so an id of -1 becomes 4294967295 rather than a
		// negative long.
		gatewayInfo = GatewayInfo.newBuilder()
				.setGid(0xFFFFFFFFL & gid)
				.setBadBridgeIp("")
				.build();
		certificate = rootCer;
	} 
	
	public RouterResult obtainRelayServerInfo() {
		RouterResult routerResult = null;
		RouterClient context = null;
		// Each pass waits for a valid clock, chooses addresses, logs in and returns on success;
		// any exception leads to a 30 s pause and another pass. Once stopped is set, the loop ends
		// and returns the last result, which is null if no login answered.
		while (!stopped) {
			try {
				// Polls TimerUtil.checkTimer every 10 s and does not start the login until it
				// returns true.
				while (!TimerUtil.checkTimer()) {
					DBGMessage.println("current clock is error!");
					Thread.sleep(10000);
				}
				//获取实体服务器地址列表
				entryServerAddrList = obtainEntryServerAddrList();
				DBGMessage.println(entryServerAddrList.toString());
				
				/**
				 * 登陆实体服务器，返回relayServer地址信息
				 */
				if (context == null)
					context = RouterClient.getPadGatewayRouterClient(entryServerAddrList, null,
							certificate, CloudServer.CERT_PASSWD, 0L);
				
				routerResult = context.requestGatewayLogin(gatewayInfo);
				DBGMessage.println(routerResult.toString());
				//更新实体服务器地址列表
				setEntryServerAddrList(routerResult.getRouterList());
				
				context.close();
				
				return routerResult;
			} catch(ServiceException exp) {
				try {
					DBGMessage.println(0, "errorCode="+exp.getErrorCode()+" msg= "+exp.getDescription());
					switch (exp.getErrorCode()) {
						default:
							break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}			
			} catch (Exception e) {
				try {
					if (context != null)
						context.close();
					context = null;
					DBGMessage.printExcepiton(e);
				} catch (Exception e1) {
					e1.printStackTrace();
				}			
			}
			try {
				Thread.sleep(30*1000);
			} catch (Exception e) {
				DBGMessage.printExcepiton(e);
			}
		}
		return routerResult;
	}

	void stop() {
		stopped = true;
	}
	
	private List<SocketAddress> obtainEntryServerAddrList() throws SQLiteException {
		List<SocketAddress> entryServerAddrListTmp = obtainEntryServerAddrListFromDB();
		// On the first call, the stored list is used, or the domain address if the database has
		// none. A stored value that parses to no entries gives a non-null empty list, and that
		// empty list is used.
		if (entryServerAddrList == null) {
			if (entryServerAddrListTmp == null)
				entryServerAddrListTmp = obatainEntryServerAddrListFromDomn();
		} else {// stored list equal to the current one: fall back to the domain address
			// Because obtainRelayServerInfo keeps each chosen list in entryServerAddrList, retries
			// alternate: the stored list, then the domain address when the stored list matches the
			// current one, then the stored list again.
			if (entryServerAddrListTmp == null) {
				entryServerAddrListTmp = obatainEntryServerAddrListFromDomn();
			} else {
				if (entryServerAddrListTmp != null 
						&& entryServerAddrListTmp.toString().compareTo(entryServerAddrList.toString()) == 0) {
					entryServerAddrListTmp = obatainEntryServerAddrListFromDomn();
				} 
			}
		}
		return entryServerAddrListTmp;
	}
	
	private List<SocketAddress> obatainEntryServerAddrListFromDomn() throws SQLiteException {
		List<SocketAddress> list = new ArrayList<SocketAddress>();
		byte[] domain = MainBundle._paraSQLite.getValue(ENTRY_SERVER_DOMAIN);
		// With no stored domain, the built-in pair gives "entry.cloud.example:22222", which splits
		// into host and port. A stored value without ":" makes hostPort[1] throw
		// ArrayIndexOutOfBoundsException.
		String[] hostPort = (domain == null ? ENTRY_SERVER_IP + ":" + ENTRY_SERVER_PORT : new String(domain)).split(":");
		list.add(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])));
		return list;
	}
	
	private List<SocketAddress> obtainEntryServerAddrListFromDB() {
		try {
			
			List<SocketAddress> list = new ArrayList<SocketAddress>();
			byte[] value = MainBundle._paraSQLite.getValue(ENTRY_SERVER_ADDRESS);		
			if (value == null) {
				list = null;
			} else {
				String ipAddreStr = new String(value);
				String[] ipStr = ipAddreStr.split("/");
				String[] strTmp = null;
				for (String tmp : ipStr) {
					if (tmp != null && tmp.length() >= 10 && tmp.indexOf(":") >= 0) {
						strTmp = tmp.split(":");
						list.add(new InetSocketAddress(strTmp[0], Integer.parseInt(strTmp[1])));
					}
				}
			}
			
			return list;
		} catch (SQLiteException e) {
			DBGMessage.printExcepiton(e);
			return null;
		}
		
	}
	
	private void setEntryServerAddrList(List<SocketAddress> entryServerAddrList) throws SQLiteException {
		this.entryServerAddrList = entryServerAddrList;
		String ipAddress = null;
		StringBuilder strBuilder = new StringBuilder();
		// Entries are joined with no separator, in each address's toString form. The result is
		// written only when it differs from the stored string, so an unchanged list causes no
		// database write.
		for (SocketAddress address : entryServerAddrList) {
			strBuilder.append(address.toString());
		}
		
		ipAddress = strBuilder.toString();
		
		byte[] value = MainBundle._paraSQLite.getValue(ENTRY_SERVER_ADDRESS);
		if (value == null) {
			MainBundle._paraSQLite.insertRecord(ENTRY_SERVER_ADDRESS, ipAddress.getBytes());
		} else {
			String str = new String(value);
			if (str.compareTo(strBuilder.toString()) != 0)
				MainBundle._paraSQLite.updateRecord(ENTRY_SERVER_ADDRESS, ipAddress.getBytes());
		}
	}
	
	void setBadBridgeIp(String badIp) {
		// Sets the field on the same gatewayInfo object that each later requestGatewayLogin call
		// sends.
		gatewayInfo.setBadBridgeIp(badIp);
	}
}
