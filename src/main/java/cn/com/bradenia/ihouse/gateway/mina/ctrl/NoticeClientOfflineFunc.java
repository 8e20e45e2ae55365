/*
 * Handles a client-offline notice: the 16-byte id at the start of the user data is looked up in
 * the id map and, if found, its user mapping is removed.
 */
package cn.com.bradenia.ihouse.gateway.mina.ctrl;

import cn.com.bradenia.ihouse.gateway.mina.TcpContext;
import cn.com.bradenia.ihouse.protocol.mina.MinaProtocol;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.Arrays;

/**
 * 客户端下线通知
 */
public class NoticeClientOfflineFunc {
	/**
	 * 处理入口
	 * 
	 * @param context
	 * @param packet
	 * @throws Exception
	 */
	public static void handle(TcpContext context, MinaProtocol packet) throws Exception {
		byte[] udata = packet.getUserData();
		// Missing data or any length other than 17 throws; only the first 16 bytes are used, and
		// byte 16 is never read.
		if (udata == null || udata.length != 17) {
			throw new Exception("format error");
		}

		// Find user name by id
		String userName = context.getIdMap().findUserName(Arrays.copyOf(udata, 16));
		// An unknown id is only logged, and the map is left unchanged.
		if (userName == null) {
			DBGMessage.printMsg(1, "id not exist:", udata);
		}
		else {
			DBGMessage.println(userName + " is notified offline");
			context.getIdMap().removeIdMap(userName);
		}
	}
}
