/*
 * Processes STUN-style datagrams queued by the UDP endpoint, and sends replies by adding
 * DBGMessage objects to gateway.msgMap. handle takes one queued datagram per call. It passes raw
 * frames whose first byte is 0xCC or 0xCF to TcpServerList, and parses the rest as a Message that
 * it dispatches by class and method to one handler. Each handler checks the attribute count, then
 * walks the attributes from last to first, checking the trailing signature or digest before
 * reading the others. It then updates the shared StunClientContainer or queues a reply.
 * registerAndProbing drives the outgoing registering and probing requests, whose transaction IDs
 * are stored and later matched against responses.
 */
package cn.com.bradenia.ihouse.gateway.stun;

import cn.com.bradenia.ihouse.SQLite.Account;
import cn.com.bradenia.ihouse.crypto.Asymmetric;
import cn.com.bradenia.ihouse.crypto.Symmetric;
import cn.com.bradenia.ihouse.gateway.Client;
import cn.com.bradenia.ihouse.gateway.Gateway;
import cn.com.bradenia.ihouse.gateway.MainBundle;
import cn.com.bradenia.ihouse.gateway.TcpServerList;
import cn.com.bradenia.ihouse.protocol.stun.AttrBytes;
import cn.com.bradenia.ihouse.protocol.stun.AttrErrorCode;
import cn.com.bradenia.ihouse.protocol.stun.AttrXorAddress;
import cn.com.bradenia.ihouse.protocol.stun.Attribute;
import cn.com.bradenia.ihouse.protocol.stun.Message;
import cn.com.bradenia.ihouse.protocol.stun.StunProtocolException;
import cn.com.bradenia.ihouse.protocol.stun.StunUtils;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import udt.UDPEndPoint;

public class StunMessage {
	/**
	 * The datagram currently being handled, set by handle and read by every handler for its raw
	 * bytes (signature and digest checks) and its source address (replies and client lookup); the
	 * next poll replaces it, so handlers only see valid data while handle is running them.
	 */
	private static DBGMessage _curStunMsg;
	/**
	 * The registry of clients, filled by binding responses, broadcast probes and nothing else;
	 * entries are only added, never removed, and are looked up by MAC or by address.
	 */
	private static StunClientContainer _stunClients = new StunClientContainer();

	/**
	 * Waits at most 50 ms for one datagram and returns quietly when none arrives, so callers can
	 * invoke it in a loop; a parse failure propagates as StunProtocolException.
	 */
	public static void handle(Gateway gateway) throws StunProtocolException {
		try {
			_curStunMsg = UDPEndPoint._stunMessages.poll(50, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			DBGMessage.printExcepiton(e);
			return;
		}
		if (_curStunMsg == null) {
			return;
		}
		_curStunMsg.print();
		// These two first-byte markers are tested before Message.parse, so such frames are never
		// parsed as STUN and go straight to the TcpServerList singleton.
		if (_curStunMsg._msg[0] == (byte) 0xCC) {
			TcpServerList.getInstance().noticeLoginRelayServer(_curStunMsg);
			return;
		}
		if (_curStunMsg._msg[0] == (byte) 0xCF) {
			TcpServerList.getInstance().noticeLocalServerAddress(_curStunMsg);
			return;
		}
		Message msg = Message.parse(_curStunMsg._msg, 0);
		DBGMessage.printf(2, "msg class : %d ,msg type : %d\n", msg.getMessageClass(), msg.getMessageMethod());
		// Judging by the handlers and the replies built here, class 0 is a request, 1 a success
		// response and 2 a failure response, while methods 1, 2, 4 and 8 are binding, registering,
		// probing and authenticating; combinations with an empty case, and all of class 3, are
		// dropped without a log line.
		switch (msg.getMessageClass()) {
		case 0:
			switch (msg.getMessageMethod()) {
			case 1:
				break;
			case 2:
				break;
			case 4:
				probingRequestHandle(gateway, msg);
				break;
			case 8:
				authenticatingRequestHandle(gateway, msg);
				break;
			default:
				DBGMessage.printf(0, "msg type : %d, error!!!\n", msg.getMessageMethod());
				break;
			}
			break;
		case 1:
			switch (msg.getMessageMethod()) {
			case 1:
				bindingResponseHandle(gateway, msg);
				break;
			case 2:
				registeringResponseHandle(gateway, msg);
				break;
			case 4:
				probingResponseHandle(gateway, msg);
				break;
			case 8:
				break;
			default:
				DBGMessage.printf(0, "msg type : %d, error!!!\n", msg.getMessageMethod());
				break;
			}
			break;
		case 2:
			switch (msg.getMessageMethod()) {
			case 1:
				break;
			case 2:
				registeringFailureResponseHandle(gateway, msg);
				break;
			case 4:
				break;
			case 8:
				break;
			default:
				DBGMessage.printf(0, "msg type : %d, error!!!\n", msg.getMessageMethod());
				break;
			}
			break;
		case 3:
			switch (msg.getMessageMethod()) {
			case 1:
				break;
			case 2:
				break;
			case 4:
				break;
			case 8:
				break;
			default:
				DBGMessage.printf(0, "msg type : %d, error!!!\n", msg.getMessageMethod());
				break;
			}
			break;
		default:
			DBGMessage.printf(0, "msg class : %d, error!!!\n", msg.getMessageClass());
			break;
		}
	}
	
	/**
	 * Expects exactly [GID, signature]; after the signature verifies against the server's public
	 * key and the GID matches this gateway, it rebuilds the same registering request as
	 * sendRegisteringMsg (local address 33 plus certificate 112) under the failed message's
	 * transaction ID and queues it to the server's public address.
	 */
	private static void registeringFailureResponseHandle(Gateway gateway, Message msg) {
		DBGMessage.println(3, "registering Failure Response Handle : ");
		ArrayList<Attribute> attributes = msg.getPayload();
		if (attributes == null) {
			DBGMessage.println(0, "payload is null!!!");
			return;
		}
		int i = attributes.size();
		if (i != 2) {
			DBGMessage.printf(0, "attr number is %d != 2 error\n", i);
			return;
		}
		i = attributes.size() - 1;
		Attribute attr = attributes.get(i);
		// The signature covers the raw received bytes, so it is checked against _curStunMsg._msg
		// rather than the parsed Message.
		if (!StunUtils.check(_curStunMsg._msg, attr, gateway.getServer().getPublicKey())) {
			DBGMessage.println(0, "MESSAGE_DIGITAL_SIGNATURE check error!!!");
			return;
		}
		i = i - 1;
		attr = attributes.get(i);
		if (attr.type != 48) {
			DBGMessage.println(0, "attr type is not GID!!!");
			return;
		}
		if (!Arrays.equals((byte [])attr.getValue(), Gateway.getGID())) {
			DBGMessage.println(0, "GID is not right!!!");
			return;
		}
		ArrayList<Attribute> payload = new ArrayList<Attribute>();
		Attribute localAddrAttr = new AttrXorAddress(33, (InetSocketAddress)gateway.getPrivAddr());
		payload.add(localAddrAttr);
		Attribute certAttr = new AttrBytes(112, gateway.getCertificate());
		payload.add(certAttr);
		Message sendMsg = new Message(2, 0, msg.getTransactionID(), payload);
		DBGMessage dbgMsg = new DBGMessage(
				3, 
				"Send Msg ", 
				sendMsg.getBytesWithMessageDigest(), 
				gateway.getServer().getPublicAddr());
		gateway.msgMap.add(dbgMsg);
	}
	
	/**
	 * Accepts a response only if its transaction ID equals the one stored by sendRegisteringMsg on
	 * the first send, and only with a single signature attribute.
	 */
	private static void registeringResponseHandle(Gateway gateway, Message msg) {
		DBGMessage.println(3, "registering Response Handle : ");
		//transcation id must be equal
		if (!Arrays.equals(msg.getTransactionID(), gateway.getServer().getTranscationID())) {
			DBGMessage.println(0, "transaction id isn't equal!!!");
			return;
		}
		
		ArrayList<Attribute> attributes = msg.getPayload();
		if (attributes == null) {
			DBGMessage.println(0, "payload is null!!!");
			return;
		}
		int i = attributes.size();
		if (i != 1) {
			DBGMessage.printf(0, "attr number is %d != 1 error\n", i);
			return;
		}
		i = attributes.size() - 1;
		Attribute attr = attributes.get(i);
		if (!StunUtils.check(_curStunMsg._msg, attr, gateway.getServer().getPublicKey())) {
			DBGMessage.println(0, " check error!!!");
			return;
		}
		DBGMessage.println(3, "register server succsse!!!");
		// Setting this flag switches sendRegisteringMsg to its GID-only branch on later calls.
		gateway.getServer().setRegSucc(true);
	}

	/**
	 * Expects exactly four attributes in the order [MAC 35, local address 33, mapped address 32,
	 * signature 96], read from index 3 down to 0; any mismatch in type aborts without touching the
	 * registry.
	 */
	private static void bindingResponseHandle(Gateway gateway, Message msg) {
		DBGMessage.println(3, "Binding Response Handle : ");
		ArrayList<Attribute> attributes = msg.getPayload();
		if (attributes == null) {
			DBGMessage.println(0, "payload is null!!!");
			return;
		}
		int i = attributes.size();
		if (i != 4) {
			DBGMessage.printf(0, "attr number is %d != 4 error\n", i);
			return;
		}
		i = attributes.size() - 1;
		Attribute attr = attributes.get(i);
		if (attr.type != 96) {
			DBGMessage.println(0, "MESSAGE_DIGITAL_SIGNATURE check type error!!!");
			return;
		}
		if (!StunUtils.check(_curStunMsg._msg, attr, gateway.getServer().getPublicKey())) {
			DBGMessage.println(0, "MESSAGE_DIGITAL_SIGNATURE check error!!!");
			return;
		}
		i = i - 1;
		attr = attributes.get(i);
		if (attr.type != 32) {
			DBGMessage.println(0, "attr type is not XOR_MAPPED_ADDRESS!!!");
			return;
		}
		SocketAddress pubaddr = (SocketAddress)attr.getValue();
		i = i - 1;
		attr = attributes.get(i);
		if (attr.type != 33) {
			DBGMessage.println(0, "attr type is not XOR_LOCAL_ADDRESS!!!");
			return;
		}
		SocketAddress privaddr = (SocketAddress)attr.getValue();
		i = i - 1;
		attr = attributes.get(i);
		if (attr.type != 35) {
			DBGMessage.println(0, "attr type is not MACADDRESS!!!");
			return;
		}
		byte [] mac = (byte []) attr.getValue();
		// A known MAC re-initialises the existing entry instead of adding a second one, so this
		// path keeps at most one client per MAC.
		StunClient stunClient = _stunClients.find(mac);
		if (null == stunClient) {
			// is not have stun client
			stunClient = new StunClient(pubaddr, privaddr, mac);
			_stunClients.add(stunClient);
		}
		else {
			DBGMessage.println(3, "bindingResponseHandle:user is already exist!!!");
			stunClient.initial(pubaddr, privaddr);
		}
	}

	/**
	 * Echoes back to the sender the source address its datagram arrived from, tagged 32 when the
	 * probe was for the public address and 33 otherwise, together with this gateway's GID; the
	 * reply reuses the request's transaction ID so the prober can match it.
	 */
	private static void generateProbingResponseMsg(Gateway gateway, Message msg, boolean publicAddrFlag) {
		Message sendMsg;
		ArrayList<Attribute> payload = new ArrayList<Attribute>();
		//gid attr
		Attribute gidAttr = new AttrBytes(48, Gateway.getGID());
		payload.add(gidAttr);
		
		SocketAddress sendAddr = _curStunMsg._sockAddr;
		Attribute addrAttr = null;
		if (publicAddrFlag == true) {
			addrAttr = new AttrXorAddress(32, (InetSocketAddress)sendAddr);	
		}
		else {
			addrAttr = new AttrXorAddress(33, (InetSocketAddress)sendAddr);
		}
		payload.add(addrAttr);
		sendMsg = new Message(4, 1, msg.getTransactionID(), payload);
		DBGMessage dbgMsg = new DBGMessage(
				3, 
				"Send Msg ", 
				sendMsg.getBytesWithMessageDigest(), 
				sendAddr);
		gateway.msgMap.add(dbgMsg);
	}
	
	/**
	 * Handles a three-attribute probing request laid out [GID, MAC, digest]; a foreign GID is only
	 * logged at level 3 and ignored, while a matching one records the sender's source address as
	 * both the public and private address of the client.
	 */
	private static void broadcastHandle(Gateway gateway, Message msg, Attribute macAttr, Attribute gidAttr) {
		if (gidAttr.type != 48 || macAttr.type != 35) {
			DBGMessage.println(0, "attr type error!");
			return;
		}
		if (!Arrays.equals(Gateway.getGID(),(byte [])gidAttr.getValue())) {
			 DBGMessage.println(3, "gateway gid : " + ToolFunc.byte2int(Gateway.getGID()) + 
					 " != attr gid : " + ToolFunc.byte2int((byte [])gidAttr.getValue()));
			return;
		}
		//add client
		byte [] mac = (byte [])macAttr.getValue();
		StunClient stunClient = _stunClients.find(mac);
		SocketAddress recvAddr = _curStunMsg._sockAddr;
		if (stunClient == null) {
			stunClient = new StunClient(recvAddr, recvAddr, mac);
			stunClient.broadcastInitial(recvAddr, recvAddr);
			_stunClients.add(stunClient);
		}
		else {
			DBGMessage.println(3, "broadcastHandle :user is already exist!!!");
			stunClient.broadcastSockAddrInitial(recvAddr, recvAddr);
		}
		// The reply always carries the local-address type 33 here, whatever address the request
		// arrived from.
		generateProbingResponseMsg(gateway, msg, false);
	}
	
	/**
	 * Accepts three layouts after the digest check: [MAC, address 32 or 33, digest] updates a
	 * known client's address, [MAC, digest] only gets a reply, and [GID, MAC, digest] goes to
	 * broadcastHandle.
	 */
	private static void probingRequestHandle(Gateway gateway, Message msg) {
		DBGMessage.println(3, "Probing Request Handle : ");
		ArrayList<Attribute> attributes = msg.getPayload();
		if (attributes == null) {
			DBGMessage.println(0, "payload is null!!!");
			return;
		}
		//check payload size
		int i = attributes.size();
		if (i != 3 && i != 2) {
			DBGMessage.printf(0, "attr number is %d != 3 or 2 error\n", i);
			return;
		}
		i = attributes.size() - 1;
		Attribute attr = attributes.get(i);
		// Passing no key means the digest check uses no server key, unlike the signed messages
		// from the server.
		if (!StunUtils.check(_curStunMsg._msg, attr, null)) {
			DBGMessage.println(0, "MESSAGE_DIGEST check error!!!");
			return;
		}
		//addr attr maybe xor_local_address or xor_mapped_address attribute
		boolean publicAddrFlag = false;
		i = i - 1;
		attr = attributes.get(i);
		switch (attr.type) {
		// The missing break is deliberate: type 32 sets the flag and then falls into the break of
		// case 33.
		case 32:
			publicAddrFlag = true;
		case 33:
			break;
		case 35:
			// With two attributes the layout is [MAC, digest], so the reply is sent without any
			// registry lookup; with three, index i-1 must be the GID attribute.
			if (attributes.size() == 2) {
				generateProbingResponseMsg(gateway, msg, false);
			}
			else {
				i = i - 1;
				broadcastHandle(gateway, msg, attr, attributes.get(i));
			}
			return;
		default:
			DBGMessage.println(0, "addr attr error!!!");
			return;
		}
		i = i - 1;
		// Guards the two-attribute case [address, digest], where i becomes -1; that layout is
		// rejected here instead of throwing.
		attr = i < 0 ? null : attributes.get(i);
		if (attr == null || attr.type != 35) {
			DBGMessage.println(0, "attr is not MAC_ADDRESS attr!!!");
			return;
		}
		byte [] mac = (byte[]) attr.getValue();
		StunClient stunClient = _stunClients.find(mac);
		if (null == stunClient) {
			DBGMessage.println(0, "unknown user probing request !!!");
			return;
		}
		// The address recorded is where this datagram really came from, not the address written
		// inside the attribute.
		SocketAddress sendAddr = _curStunMsg._sockAddr;
		if (publicAddrFlag == true) {
			stunClient.setPublicAddr(sendAddr);
		}
		else {
			stunClient.setPrivateAddr(sendAddr);
		}
		generateProbingResponseMsg(gateway, msg, publicAddrFlag);
	}

	/**
	 * Handles replies to sendProbingRequestMsg and needs exactly [MAC, address 32 or 33, digest].
	 * The transaction ID must equal the one stored on that client. The address type then decides
	 * which success flag is set.
	 */
	private static void probingResponseHandle(Gateway gateway, Message msg) {
		DBGMessage.println(3, "Probing Response Handle : ");
		ArrayList<Attribute> attributes = msg.getPayload();
		if (attributes == null) {
			DBGMessage.println(0, "payload is null!!!");
			return;
		}
		//check payload size
		int i = attributes.size();
		if (i != 3) {
			DBGMessage.printf(0, "attr number is %d != 3 error\n", i);
			return;
		}
		i = attributes.size() - 1;
		Attribute attr = attributes.get(i);
		if (!StunUtils.check(_curStunMsg._msg, attr, null)) {
			DBGMessage.println(0, "MESSAGE_DIGEST check error!!!");
			return;
		}
		//addr attr maybe xor_local_address or xor_mapped_address attribute
		boolean publicAddrFlag = false;
		i = i - 1;
		attr = attributes.get(i);
		switch (attr.type) {
		case 32:
			publicAddrFlag = true;
		case 33:
			break;
		default:
			DBGMessage.println(0, "addr attr error!!!");
			return;
		}
		i = i - 1;
		attr = attributes.get(i);
		if (attr.type != 35) {
			DBGMessage.println(0, "attr is not MAC_ADDRESS attr!!!");
			return;
		}
		byte [] mac = (byte[]) attr.getValue();
		StunClient stunClient = _stunClients.find(mac);
		if (null == stunClient) {
			DBGMessage.println(0, "unknown user probing response !!!");
			return;
		}
		if (!Arrays.equals(msg.getTransactionID(), stunClient.getTranscationID())) {
			DBGMessage.println(0, "transaction id is not equal!!!");
			return;
		}
		if (publicAddrFlag) {
			DBGMessage.println(3, "public address probing success" );
			// Once set, sendProbingRequestMsg stops sending public-address probes to this client.
			stunClient.setPubAddrProbingSucc(true);
		}
		else {
			DBGMessage.println(3, "private address probing success");
			stunClient.setProbingSucc(true);
		}
	}
	
	/**
	 * Looks the client up by source address rather than MAC, so only a sender already registered
	 * under that address gets the gateway certificate back in a success response.
	 */
	private static void generateAuthenticatingResponseCertificateMsg(Gateway gateway, Message msg) {
		// This lookup may also overwrite the client's p2p address; see StunClientContainer.find.
		StunClient stunClient = _stunClients.find(_curStunMsg._sockAddr);
		if (stunClient == null) {
			DBGMessage.println(0, "don't find client ???");
			return;
		}
		ArrayList<Attribute> payload = new ArrayList<Attribute>();
		Attribute certAttr = new AttrBytes(112, gateway.getCertificate());
		payload.add(certAttr);
		Message sendMsg = new Message(8, 1, msg.getTransactionID(), payload);
		DBGMessage.println(3, "generateAuthenticatingResponseCertificateMsg");
		DBGMessage dbgMsg = new DBGMessage(
				3, 
				"Send Msg ", 
				sendMsg.getBytesWithMessageDigest(), 
				_curStunMsg._sockAddr);
		gateway.msgMap.add(dbgMsg);
	}

	/**
	 * Decrypts the attribute with the gateway's private key and turns the result into the
	 * symmetric key that later username and password attributes from this client are decrypted
	 * with, so this exchange has to come first; any decryption error is logged and no reply is
	 * sent.
	 */
	private static void generateAuthenticatingResponsePSKMsg(Gateway gateway, Message msg, Attribute attr) {
		StunClient stunClient = _stunClients.find(_curStunMsg._sockAddr);
		if (stunClient == null) {
			DBGMessage.println(0, "don't find client ???");
			return;
		}
		try {
			byte [] psk = (byte [])attr.getValue();
			byte []sharedKey = Asymmetric.decrypt(psk, gateway.getPrivateKey());
			Key key = Symmetric.generateKey(sharedKey);
			stunClient.setSharedKey(key);
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
			return;
		}
		DBGMessage.println(3, "generateAuthenticatingResponsePSKMsg");
		
		Message sendMsg = new Message(8, 1, msg.getTransactionID(), null);
		DBGMessage dbgMsg = new DBGMessage(
				3, 
				"Send Msg ", 
				sendMsg.getBytesWithMessageDigest(), 
				_curStunMsg._sockAddr);
		gateway.msgMap.add(dbgMsg);
	}
	
	/**
	 * Both an unknown username and a wrong password produce the same failure response with error
	 * code 1074; an exception anywhere, such as a missing shared key, is logged and no reply is
	 * queued.
	 */
	private static void generateAuthenticatingResponseUsernameAndPasswordMsg(Gateway gateway, Message msg, Attribute passwdAttr, Attribute usernameAttr) {
		// check username and password
		try {
			StunClient stunClient = _stunClients.find(_curStunMsg._sockAddr);
			if (stunClient == null) {
				DBGMessage.println(0, "don't find client ???");
				return;
			}
			//get username
			if (usernameAttr.type != 6) {
				DBGMessage.println(0, "attr is not USER_NAME");
				return;
			}
			byte [] uname = (byte [])usernameAttr.getValue();
			uname = Symmetric.decrypt(uname, stunClient.getSharedKey());
			String strName = new String(uname, "UTF-8");
			// get gateway user account
			Account account = MainBundle._paraSQLite.searchAccount(strName);
			Message sendMsg;
			if (account == null) {
				//没有找到相应的账户
				DBGMessage.println(0, "don't find account username = " + strName );
				ArrayList<Attribute> payload = new ArrayList<Attribute>();
				Attribute errAttr = new AttrErrorCode(1074);
				payload.add(errAttr);
				sendMsg = new Message(8, 2, msg.getTransactionID(), payload);
			}
			else {
				// The Client wraps a clone of the registry entry and is built before the password
				// check, but only the success branch uses it.
				Client client = new Client(stunClient.clone(), account);
				//check password
				if (passwdAttr.type != 7) {
					DBGMessage.println(0, "attr is not USER_PASSWORD");
					return;
				}
				byte [] passwd = (byte [])passwdAttr.getValue();
				passwd = Symmetric.decrypt(passwd, stunClient.getSharedKey());
				// The comparison uses the bytes returned by ToolFunc.delInvalidByte with a
				// one-element zero array, not the raw decrypted bytes, matched byte for byte
				// against the stored password.
				byte [] validpasswd = ToolFunc.delInvalidByte(passwd, new byte[1]);
				if (!Arrays.equals(validpasswd, account._passwd)) {
					DBGMessage.printf(0, "gate password error!!!\n");
					
					ArrayList<Attribute> payload = new ArrayList<Attribute>();
					Attribute errAttr = new AttrErrorCode(1074);
					payload.add(errAttr);
					sendMsg = new Message(8, 2, msg.getTransactionID(), payload);
				}
				else {
					sendMsg = new Message(8, 1, msg.getTransactionID(), null);
					//add user if successfully
					DBGMessage.println(2, client.toString());
					//检查当前用户是否在其他服务器中已经登陆
					TcpServerList.getInstance().checkRepeatClient(client.getUsername());
					
					InetSocketAddress sockAddr = (InetSocketAddress)client.getStunClient().getP2pAddr();
					// Duplicates are detected by IP address only, ignoring port, so a second login
					// from the same host still gets a success reply but is not added again.
					if (null == Gateway.getLoginedClients().find(sockAddr.getAddress())) {
						gateway.addLoginedClient(client);
					}
					DBGMessage.println(Gateway.getLoginedClients().toString());
				}
			}
			DBGMessage dbgMsg = new DBGMessage(
					3, 
					"Send Msg ", 
					sendMsg.getBytesWithMessageDigest(), 
					_curStunMsg._sockAddr);
			gateway.msgMap.add(dbgMsg);
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		}
	}
	
	/**
	 * Accepts [username 6, password 7, digest], [certificate 112, digest] or [PSK 118, digest];
	 * the type just before the digest selects the branch.
	 */
	private static void authenticatingRequestHandle(Gateway gateway, Message msg) {
		DBGMessage.println(3, "authenticating Request Handle : ");
		ArrayList<Attribute> attributes = msg.getPayload();
		if (attributes == null) {
			DBGMessage.println(0, "payload is null!!!");
			return;
		}
		//check payload size
		int i = attributes.size();
		if (i != 2 && i != 3) {
			DBGMessage.printf(0, "attr number is %d != 2 error\n", i);
			return;
		}
		i = attributes.size() - 1;
		Attribute attr = attributes.get(i);
		if (!StunUtils.check(_curStunMsg._msg, attr, null)) {
			DBGMessage.println(0, "MESSAGE_DIGEST check error!!!");
			return;
		}
	
		i = i - 1;
		attr = attributes.get(i);
		switch (attr.type) {
		case 7:
			i = i - 1;
			// With only two attributes a password has no username before it, i drops to -1 and the
			// request is dropped.
			if (i < 0) {
				DBGMessage.println(0, "attr is not USER_NAME");
				break;
			}
			generateAuthenticatingResponseUsernameAndPasswordMsg(gateway, msg, attr, attributes.get(i));
			break;
		case 112:
			generateAuthenticatingResponseCertificateMsg(gateway, msg);
			break;
		case 118:
			generateAuthenticatingResponsePSKMsg(gateway, msg, attr);
			break;
		default:
			DBGMessage.println(0, "attr type is error");
			break;
		}
	}
	
	/**
	 * Does nothing unless the server is registering. Until registration succeeds it sends the
	 * local address and certificate as a method 2, class 0 request. Afterwards it sends a GID-only
	 * message with class value 3 under the same stored transaction ID.
	 */
	public static void sendRegisteringMsg(Gateway gateway) {
		ArrayList<Attribute> payload = new ArrayList<Attribute>();
		if (!gateway.getServer().isRegistering()) {
			return;
		}
		Message msg;
		if (!gateway.getServer().isRegSucc()) {
			Attribute localAddrAttr = new AttrXorAddress(33, (InetSocketAddress)gateway.getPrivAddr());
			payload.add(localAddrAttr);
			Attribute certAttr = new AttrBytes(112, gateway.getCertificate());
			payload.add(certAttr);
			msg = new Message(2, 
					0, 
					gateway.getServer().getTranscationID(), payload);
			// Storing the first generated ID lets registeringResponseHandle match the reply and
			// makes every resend reuse it.
			if (null == gateway.getServer().getTranscationID()) {
				gateway.getServer().setTranscationID(msg.getTransactionID());
			}
		}
		else {
			Attribute gidAttr = new AttrBytes(48, Gateway.getGID());
			payload.add(gidAttr);
			msg = new Message(2, 
					3, 
					gateway.getServer().getTranscationID(), payload);
		}
		DBGMessage dbgMsg = new DBGMessage(
				3, 
				"Send Msg ", 
				msg.getBytesWithMessageDigest(), 
				gateway.getServer().getPublicAddr());
		gateway.msgMap.add(dbgMsg);
	}
	
	/**
	 * send probing request messages to every client that is still probing
	 */
	public static void sendProbingRequestMsg(Gateway gateway) {
		// The payload list is reused for every client and cleared per iteration; the
		// public-address attribute is removed after its send, so the private probe carries [GID,
		// 33].
		ArrayList<Attribute> payload = new ArrayList<Attribute>();
		int size = _stunClients.size();
		for (int i = 0; i < size; i++) {
			StunClient stunClient = _stunClients.get(i);
			if (!stunClient.isProbing()) {
				continue;
			}
			payload.clear();
			Attribute gidAttr = new AttrBytes(48, Gateway.getGID());
			payload.add(gidAttr);
			// The public probe is skipped once it has succeeded, or when the private and public
			// addresses are equal, in which case one private probe covers both.
			if (!stunClient.isPubAddrProbingSucc() && !stunClient.getPrivateAddr().equals(stunClient.getPublicAddr())) {
				DBGMessage.println(3, "probing public address!!!");
				//send probing request message to public address
				Attribute publicAddrAttr = new AttrXorAddress(32, (InetSocketAddress)stunClient.getPublicAddr());
				payload.add(publicAddrAttr);
				Message msg = new Message(4, 
						0, 
						stunClient.getTranscationID(), payload);
				// Both probes share the client's transaction ID; probingResponseHandle tells them
				// apart by the address type in the reply.
				if (null == stunClient.getTranscationID()) {
					stunClient.setTranscationID(msg.getTransactionID());
				}
				DBGMessage dbgMsg = new DBGMessage(
						3, 
						"Send Msg ", 
						msg.getBytesWithMessageDigest(), 
						stunClient.getPublicAddr());
				gateway.msgMap.add(dbgMsg);
				payload.remove(payload.size() - 1);
			}
			//send probing request message to private address
			DBGMessage.println(3, "probing private address!!!");
			Attribute privateAddrAttr = new AttrXorAddress(33, (InetSocketAddress)stunClient.getPrivateAddr());
			payload.add(privateAddrAttr);
			Message msg = new Message(4, 
					0, 
					stunClient.getTranscationID(), payload);
			if (null == stunClient.getTranscationID()) {
				stunClient.setTranscationID(msg.getTransactionID());
			}
			DBGMessage dbgMsg = new DBGMessage(
					3, 
					"Send Msg ", 
					msg.getBytesWithMessageDigest(), 
					stunClient.getPrivateAddr());
			gateway.msgMap.add(dbgMsg);
		}
	}
		
	/**
	 * Queues the registering request before the probes, so each call refreshes both.
	 */
	public static void registerAndProbing(Gateway gateway) {
		sendRegisteringMsg(gateway);
		sendProbingRequestMsg(gateway);
	}
	
	/**
	 * A plain list searched linearly on every lookup, with no removal.
	 */
	public static class StunClientContainer{
		public ArrayList<StunClient> _container = new ArrayList<StunClient>();
		
		/**
		 * Returns the first entry whose MAC bytes equal the given array, or null when none does.
		 */
		public StunClient find(byte [] mac) {
			for (StunClient stunClient : _container) {
				if (Arrays.equals(stunClient.getMAC(), mac))
				return stunClient;
			}
			return null;
		}
		
		/**
		 * Matches by comparing string forms of the address against each client's private and then
		 * public address. On a match it also resets the client's p2p address to this address when
		 * they differ. The p2p address therefore follows the latest source address, which the
		 * username and password login later uses for its duplicate check.
		 */
		public StunClient find(SocketAddress addr) {
			for (StunClient stunClient: _container) {
				if (addr.toString().compareTo(stunClient.getPrivateAddr().toString()) == 0
						|| addr.toString().compareTo(stunClient.getPublicAddr().toString()) == 0) {
					if (addr.toString().compareTo(stunClient.getP2pAddr().toString()) != 0) {
						DBGMessage.printf(1, 
								"Warning: p2pAddr(%s) != addr(%s)\n", stunClient.getP2pAddr().toString(), addr.toString());
						
						stunClient.setP2pAddr(addr);
					}
					return stunClient;
				}
			}
			return null;
		}
		public StunClient get(int index) {
			return _container.get(index);
		}
		public int size() {
			return _container.size();
		}
		public void add(StunClient stunClient) {
			_container.add(stunClient);
		}
	}
}
