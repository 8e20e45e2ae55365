/*
 * Holds the gateway's identity and its registry of logged-in clients. The constructor reads the
 * gateway ID, password, signature, serialized RSA keys and debug settings from the parameter
 * database, and writes defaults for some missing entries. It then builds a certificate from ID,
 * public key and signature, creates the STUN server handle, and records its own LAN address. The
 * static ClientContainer maps usernames to Client sessions, looks them up by socket or IP address,
 * sends event payloads to active ones and removes inactive ones. GID and the container are static,
 * so all Gateway instances share them.
 */
package cn.com.bradenia.ihouse.gateway;

import cn.com.bradenia.ihouse.IO.Socket;
import cn.com.bradenia.ihouse.SQLite.Account;
import cn.com.bradenia.ihouse.SQLite.PlcNodeUserInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.gateway.asp.AspFilter;
import cn.com.bradenia.ihouse.gateway.stun.StunServer;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.AccountNameCasting;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.Out;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

public class Gateway {
	/**
	 * Static, so the registry exists before any Gateway is built and is reached through
	 * getLoginedClients.
	 */
	private static ClientContainer _loginedClients = new ClientContainer();

	/**
	 * Static but assigned in the constructor. getGID returns null until a Gateway has been built,
	 * and each new instance overwrites it.
	 */
	private static byte[]     GID;
	private Key               publicKey;
	private Key               privateKey;
	private byte[]            certificate;

	/**
	 * Bounded queue of debug messages passed to Out; it holds at most 200 entries.
	 */
	public BlockingQueue<DBGMessage> msgMap;

	private byte[]               sign;

	private StunServer           server;
	private SocketAddress        privAddr;
	private byte[]               password;
	private String               version;

	@SuppressWarnings("static-access")
	public Gateway(String version) {
		// Order matters. GID, sign and publicKey must be set before generateCertificate reads
		// them, and msgMap before initialNetworkDebug hands it to Out. Any exception skips the
		// remaining steps and is only logged, so later fields stay null.
		try {
			this.version     = version;

			GID              = obtainGid();
			// Only the first 7 bytes of the stored password are kept. A stored value shorter than
			// 7 bytes makes arraycopy throw, which ends construction here.
			password         = new byte[7];
			System.arraycopy(MainBundle._paraSQLite.getValue("password"),0, password, 0, password.length);
			DBGMessage.printf(3,"password : %s\n", "******");
			sign             = MainBundle._paraSQLite.getValue("sign");
			publicKey        = getSerialKey("gatePublicKeySerial");
			privateKey       = getSerialKey("gatePrivateKeySerial");
			certificate      = generateCertificate();
			msgMap           = new ArrayBlockingQueue<DBGMessage>(200);
			initialNetworkDebug();
			checkVersionDate();
			SocketAddress serverAddr = obtainServerAddr("stunServer");
			server           = new StunServer(serverAddr, this.getSerialKey("serverPublicKeySerial"));

			InetAddress addr = ToolFunc.getLocalHost();
			Socket socket    = Socket.getSocket();
			// privAddr pairs the local host address with the port the shared datagram socket is
			// bound to.
			privAddr         = new InetSocketAddress(addr, socket.getDatagramSocket().getLocalPort());
			DBGMessage.println(2, "gateway privAddr : " + privAddr);
		} catch (SQLiteException e) {
			DBGMessage.printExcepiton(e);
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		}

	}

	private byte[] obtainGid() {

		byte[] value = null; 
		try {
			// If a device node has the alias "coordinate", its AID becomes the gateway ID and
			// replaces the stored gid when they differ. If no such node exists, the stored gid is
			// returned as it is. A database error yields null.
			PlcNodeUserInfo node = MainBundle._devSQLite.searchPlcNodeUserInfo("alias", "coordinate");
			if( node == null ){
				value = MainBundle._paraSQLite.getValue("gid");
			}else{ 
				byte[] tmp = MainBundle._paraSQLite.getValue("gid");
				value      = ToolFunc.int2byte(node.AID);
				if( !Arrays.equals(tmp, value) ){
					MainBundle._paraSQLite.updateRecord("gid", value);
				}

				// The coordinator account is named by the AID in decimal; for example, AID 1001
				// gives "1001". It is created with the stored coordinator password and privilege 0
				// only if it is absent.
				String accountName = ""+node.AID;
				Account account = MainBundle._paraSQLite.searchAccount(accountName);
				if( account == null ){
					Account newAccount  = new Account();
					newAccount._username       = accountName;
					newAccount._passwd         = MainBundle._paraSQLite.getValue("coordinatorPassword");
					newAccount._granted_privilege = 0;

					MainBundle._paraSQLite.insertAccount(newAccount);
				}
			}	
 
		} catch (SQLiteException e) {
			DBGMessage.printExcepiton(e); 
			value = null;
		}
		
		return value;
	}
	
	/**
	 * Stores the version on first run and rewrites it whenever the stored value differs. Right
	 * after an insert the values are equal, so no update follows.
	 */
	private void checkVersionDate() throws SQLiteException{
		byte[] tmp = MainBundle._paraSQLite.getValue("gatewayVersion");
		if (tmp == null) {
			tmp = version.getBytes();
			MainBundle._paraSQLite.insertRecord("gatewayVersion", tmp);
		}
		if(!Arrays.equals(tmp, version.getBytes())){
			MainBundle._paraSQLite.updateRecord("gatewayVersion", version.getBytes());
		}
	}

	/**
	 * Each setting gets a default inserted when missing, so later runs find it: print level 2,
	 * network debugging off, and a fixed target address.
	 */
	private void initialNetworkDebug() throws SQLiteException{
		byte[] tmp = MainBundle._paraSQLite.getValue("printLevel");
		if (tmp == null) {
			tmp = new byte[] {2};
			MainBundle._paraSQLite.insertRecord("printLevel", tmp);
		}
		// Only the first byte of the stored level is used.
		DBGMessage.set_default_level(tmp[0]);

		Out.setMsgMap(msgMap);

		tmp = MainBundle._paraSQLite.getValue("networkDebug");
		if (tmp == null) {
			tmp = "false".getBytes();
			MainBundle._paraSQLite.insertRecord("networkDebug", tmp);
		}
		// Only the exact text "true" turns network debugging on; any other value, such as "TRUE",
		// turns it off.
		if (new String(tmp).compareTo("true") == 0) {
			Out.setNetworkDebug(true);
		} else {
			Out.setNetworkDebug(false);
		}

		tmp = MainBundle._paraSQLite.getValue("targetAddr");
		if (tmp == null) {
			tmp = "203.0.113.123".getBytes();
			MainBundle._paraSQLite.insertRecord("targetAddr", tmp);
		}
		Out.setTargetAddr(new String(tmp));
	}

	/**
	 * Keys are stored as Java-serialized objects; the bytes are deserialized and cast to Key. IO,
	 * class-loading and database errors are logged and give null.
	 */
	private Key getSerialKey(String colname) {
		Key key = null;

		try {
			byte[] byteObject                  = MainBundle._paraSQLite.getValue(colname);

			ByteArrayInputStream bais          = new ByteArrayInputStream(byteObject);
			ObjectInputStream in               = new ObjectInputStream(bais);
			key                                = (Key) in.readObject();
			in.close();
		} catch (IOException e) {
			DBGMessage.printExcepiton(e);
		} catch (ClassNotFoundException e) {
			DBGMessage.printExcepiton(e);
		} catch (SQLiteException e) {
			DBGMessage.printExcepiton(e);
		}
		return key;
	}

	/**
	 * The certificate is GID, then the public key's X.509 encoding, then the stored signature,
	 * joined with no length fields. For example, with a 4-byte GID and a 162-byte key encoding,
	 * the signature starts at offset 166.
	 */
	private byte[] generateCertificate() {
		int len = 0;
		byte[] certificate = new byte[GID.length + publicKey.getEncoded().length + sign.length];
		System.arraycopy(GID, 0, certificate, 0, GID.length);
		len += GID.length;
		System.arraycopy(publicKey.getEncoded(), 0, certificate, len, publicKey.getEncoded().length);
		len += publicKey.getEncoded().length;
		System.arraycopy(sign, 0, certificate, len, sign.length);

		return certificate;
	}

	/**
	 * The username is rewritten by AccountNameCasting.compose before registering. The map key is
	 * therefore the composed name, and the same Account object is changed in place.
	 */
	public void addLoginedClient(Client client) {
		Account account       = client.getAccountInfo(); 
		account._username    = AccountNameCasting.compose(account._username);
		client.setAccountInfo(account);
		_loginedClients.add(client);
	}

	public void printVersion() {
		try{
			int dbversion = MainBundle._paraSQLite.getdbUserVersion();
			String dbtime = new String(MainBundle._paraSQLite.getValue("dbupdateTime"));
			String title="********************************************************";
			String content_title="*******************************";
			int titlelen=title.length();
			int ctlen=content_title.length();
			// The label prefix of each row is as wide as content_title, and the closing " *" adds
			// 2. Padding each value to conlen makes every row as wide as title; longer values push
			// the border out.
			int conlen=titlelen-ctlen-2;

			String content = title+"\n";

			content +=String.format("*       Gateway ID       :     %-"+conlen+"s *\n","" + ToolFunc.byte2int(GID));
			content +=String.format("*       Gateway Version  :     %-"+conlen+"s *\n",version);
			content +=String.format("*       DataBase Version :     %-"+conlen+"d *\n",dbversion);
			content +=String.format("*       DataBase Time    :     %-"+conlen+"s *\n",dbtime);

			content +=title+"\n";
			Out.println(content);
		}catch(Exception e){
			DBGMessage.printExcepiton(e);
		}
		
	}
	/**
	 * Reads "host:port" text, inserting a default on first use; for example, "example:5188" gives
	 * host "example" and port 5188. Text that does not split into exactly two parts, such as an
	 * IPv6 literal, gives null and is logged. A non-numeric port throws NumberFormatException,
	 * which the constructor catches.
	 */
	private SocketAddress obtainServerAddr(String  servername) throws Exception {
		byte[] tmp = MainBundle._paraSQLite.getValue(servername);
		if (tmp == null) { 
			tmp = "203.0.113.10:5188".getBytes();
			MainBundle._paraSQLite.insertRecord(servername, tmp);

		}
		SocketAddress address;

		String addr = new String(tmp);
		String[] ip_port = addr.split(":");

		if (ip_port != null && ip_port.length == 2) {
			int port = Integer.parseInt(ip_port[1]);
			address = new InetSocketAddress(InetAddress.getByName(ip_port[0]),
					port);
		} else {
			address = null;
			DBGMessage.println(0, servername + " address fomate error : " + addr);
		}

		return address;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public static byte[] getGID() {
		return GID;
	}

	public SocketAddress getPrivAddr() {
		return privAddr;
	}

	public StunServer getServer() {
		return server;
	}

	public static ClientContainer getLoginedClients() {
		return _loginedClients;
	}

	public Key getPublicKey() {
		return publicKey;
	}

	public Key getPrivateKey() {
		return privateKey;
	}

	public byte[] getPassword() {
		return password;
	}

	public void setPassword(byte[] password) {
		this.password = password;
	}

	static public class ClientContainer {
		/**
		 * Concurrent map keyed by username, holding at most one Client per name.
		 */
		private ConcurrentHashMap<String, Client> _container;

		public ClientContainer() {
			_container = new ConcurrentHashMap<String, Client>();
		}

		public Client find(String username) {
			return _container.get(username);
		}
		
		public void remove(Client client) {
			if( client != null ){
				_container.remove(client.getUsername());
				// Also drops the ASP filter's version record for that user.
				AspFilter.getInstance().removeVersionInfo(client.getUsername());
			}
		}

		/**
		 * Compares addr by string form with each client's private and public STUN address. On a
		 * match, a different p2p address is logged and replaced with addr, and the last-contact
		 * time is refreshed, which keeps isOnLine true. If two clients share an address, map
		 * iteration order decides which one is returned.
		 */
		public Client find(SocketAddress addr) {
			Collection<Client> clients = _container.values();
			Client client = null;
			for (Iterator<Client> iterator = clients.iterator(); iterator
					.hasNext();) {
				client = iterator.next();
				if (addr.toString().compareTo(
						client.getStunClient().getPrivateAddr().toString()) == 0
						|| addr.toString().compareTo(
								client.getStunClient().getPublicAddr()
										.toString()) == 0) {
					if (addr.toString().compareTo(
							client.getStunClient().getP2pAddr().toString()) != 0) {
						DBGMessage.printf(1,
								"Warning: p2pAddr(%s) != addr(%s)\n", client
										.getStunClient().getP2pAddr()
										.toString(), addr.toString());
						client.getStunClient().setP2pAddr(addr);
					}
					client.setLastComTime(new Date());
					return client;
				}

			}
			return null;
		}

		/**
		 * Like the socket-address lookup, but compares IP addresses only, ignoring ports, and
		 * leaves the p2p address unchanged. Both STUN addresses are cast to InetSocketAddress.
		 */
		public Client find(InetAddress addr) {
			Collection<Client> clients = _container.values();
			Client client = null;
			InetSocketAddress clientPriAddr, clientPubAddr;
			for (Iterator<Client> iterator = clients.iterator(); iterator
					.hasNext();) {
				client = iterator.next();
				clientPriAddr = (InetSocketAddress) client.getStunClient()
						.getPrivateAddr();
				clientPubAddr = (InetSocketAddress) client.getStunClient()
						.getPublicAddr();
				if (clientPriAddr.getAddress().toString()
						.compareTo(addr.toString()) == 0
						|| clientPubAddr.getAddress().toString()
								.compareTo(addr.toString()) == 0) {
					client.setLastComTime(new Date());
					return client;
				}

			}
			return null;
		}

		/**
		 * Each close failure is logged, so the loop still reaches the other clients before the map
		 * is emptied.
		 */
		public void closeThreads() {
			Collection<Client> clients = _container.values();

			for (Client client : clients) {
				try {
					client.closeThread();
				} catch (InterruptedException e) {
					DBGMessage.printExcepiton(e);
				} catch (IOException e) {
					DBGMessage.printExcepiton(e);
				}
			}

			_container.clear();
		}

		public void add(Client client) {
			// Removing by name first means a re-login under the same username replaces the old
			// entry and clears its ASP version record; the old client's thread is not closed here.
			remove(client);
			client.setLoginTime(new Date());
			_container.put(client.getUsername(), client);
		}

		/**
		 * Active clients each get their own copy of the payload. Clients with no thread, or an
		 * inactive one, are collected and removed after the loop.
		 */
		public void dispatchEventReport(Payload payload) {
			 
			Collection<Client> clients = _container.values();

			 
			List<Client> deadClients = new ArrayList<Client>();
			for (Client client : clients) {
				 if( client.isActive() ){
					 // setUsername changes the one shared payload, so the copy is taken straight
					 // after; each copy then carries its own client's name.
					 payload.setUsername(client.getUsername());
					 client.getMessageHandler().addDownlinkPayloads(payload.copyFactory());
				 }else{
					 deadClients.add(client);
				 }
			}

			for (Client client : deadClients) {
				remove(client);
			}
		}

		@Override
		public String toString() {
			return _container.toString();
		}
	}

}
