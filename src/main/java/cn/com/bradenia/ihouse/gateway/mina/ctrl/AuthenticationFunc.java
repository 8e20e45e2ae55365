/*
 * Authenticates a client login packet. The user data is split into a 16-byte request id, a 4-byte
 * gateway id, a NUL-terminated user name and trailing password bytes. The account is looked up in
 * SQLite and its password compared. An authentication reply carrying the same id and sequence
 * number is then sent back. On success, addNewUser first clears any earlier session for the name
 * and then records the new id mapping.
 */
package cn.com.bradenia.ihouse.gateway.mina.ctrl;

import cn.com.bradenia.ihouse.SQLite.Account;
import cn.com.bradenia.ihouse.gateway.Client;
import cn.com.bradenia.ihouse.gateway.Gateway;
import cn.com.bradenia.ihouse.gateway.MainBundle;
import cn.com.bradenia.ihouse.gateway.mina.MinaErrorCode;
import cn.com.bradenia.ihouse.gateway.mina.MinaPacketFactory;
import cn.com.bradenia.ihouse.gateway.mina.TcpContext;
import cn.com.bradenia.ihouse.protocol.mina.MinaProtocol;
import cn.com.bradenia.ihouse.util.AccountNameCasting;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * 身份认证功能服务类
 */
public class AuthenticationFunc {
	/**
	 * 处理入口
	 * 
	 * @param context
	 * @param packet
	 * @throws Exception
	 */
	public static void handle(TcpContext context, MinaProtocol packet) throws Exception {
		// Protocol data unit
		byte[] data = packet.getUserData();

		// Receive request id
		byte[] id = Arrays.copyOf(data, 16);
		// Arrays.copyOf pads with zeros when the data is shorter than 16 bytes, so a short packet
		// still yields a 16-byte id.
		int index = 16;

		// Client gateway id
		byte[] gid = Arrays.copyOfRange(data, index, index + 4);
		index += 4;
		// A mismatched gateway id is only logged; no reply packet is sent for it.
		if (Arrays.equals(gid, Gateway.getGID()) == false) {
			new Exception("gid is not right").printStackTrace();
		}
		else {
			// Get user name
			int loc = ToolFunc.byteSearch(data, index, data.length, (byte) 0);
			if (loc < 0) {
				new Exception("username parse error").printStackTrace();
			}
			else {
				// Example: after the 20 header bytes, "bob\0" puts the terminator at 23, so the
				// name is bytes 20 to 22 and the password starts at 24.
				String userName = new String(Arrays.copyOfRange(data, index, loc));
				index = loc + 1;
				Account account = MainBundle._paraSQLite.searchAccount(userName);
				// An unknown user and a wrong password both get the same USERNAME_PASSWORD_ERROR
				// reply, so the client cannot tell which one failed.
				if (account == null) {
					DBGMessage.println(0, "don't find account username = " + userName);
					MinaProtocol mpack = MinaPacketFactory.authentication(packet.getSno(),
																		  id,
																		  MinaErrorCode.USERNAME_PASSWORD_ERROR);
					context.sendPacket(mpack);
				}
				else if (MessageDigest.isEqual(Arrays.copyOfRange(data, index, data.length), account._passwd) == false) {
					DBGMessage.println(0, "password error!!!");
					MinaProtocol mpack = MinaPacketFactory.authentication(packet.getSno(),
																		  id,
																		  MinaErrorCode.USERNAME_PASSWORD_ERROR);
					context.sendPacket(mpack);
				}
				else {
					// 加入用户
					addNewUser(context, AccountNameCasting.compose(userName), id);
					MinaProtocol mpack = MinaPacketFactory.authentication(packet.getSno(),
																		  id,
																		  MinaErrorCode.NO_ERROR);
					context.sendPacket(mpack);
					DBGMessage.println("user : " + userName + " authentication success!");
				}
			}
		}

	}

	/**
	 * 添加新用户
	 * 
	 * @param context
	 * @param userName
	 * @param id
	 * @throws Exception
	 */
	private static void addNewUser(TcpContext context, String userName, byte[] id) throws Exception {
		// The earlier session is found by name and then by its id; cid stays null when no one is
		// logged in under this name.
		String loginedName = context.getIdMap().findLoginedName(userName);
		byte[] cid = loginedName == null ? null : context.getIdMap().findId(loginedName);
		// User has already login at the server: its old name goes, and another id is sent offline
		if (cid != null && Arrays.equals(cid, id) == false) {
			// Only a different id gets the offline notice with MULTI_USERS_LOGIN; a repeat login
			// from the same id is simply re-registered.
			MinaProtocol mpack = MinaPacketFactory.noticeClientOfflinePakcet(cid, MinaErrorCode.MULTI_USERS_LOGIN);
			DBGMessage.printMsg("Force old user offline, userName :" + userName + "id : ", id);
			context.sendPacket(mpack);
		}
		// The old name's mapping is dropped whether or not the ids differ.
		if (loginedName != null) {
			context.getIdMap().removeIdMap(loginedName);
		}
		// A logged-in Client registered under the same name has its thread closed before the new
		// mapping is added.
		Client client = Gateway.getLoginedClients().find(userName);
		if (client != null) {
			client.closeThread();
		}
		// The new mapping stores the id together with the server address that the socket currently
		// points at.
		context.getIdMap().addIdMap(userName, id, context.getSocket().getServerAddr().toString());
	}
}
