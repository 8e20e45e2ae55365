/*
 * Points the TCP connection at a server address taken from the packet, which holds two port bytes
 * followed by raw IP address bytes. The context is re-initialised only when its socket is closed
 * or the address differs from the current one.
 */
package cn.com.bradenia.ihouse.gateway.mina.ctrl;

import cn.com.bradenia.ihouse.gateway.mina.TcpContext;
import cn.com.bradenia.ihouse.protocol.mina.MinaProtocol;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * 设置地址
 */
public class NoticeLoginTcpServerFunc {
	/**
	 * 处理入口
	 * 
	 * @param context
	 * @param packet
	 * @throws UnknownHostException
	 */
	public static void handle(TcpContext context, MinaProtocol packet) throws UnknownHostException {
		int index = 0;
		byte[] data = packet.getUserData();

		if (data == null) {
			DBGMessage.println(0, "ip is null");
		}
		else {
			// First two bytes are the port, the rest is the ip address
			int port = ToolFunc.byte2short(Arrays.copyOf(data, 2)) & 0xFFFF;
			index += 2;
			// InetAddress.getByAddress accepts 4 or 16 bytes; any other remaining length throws
			// UnknownHostException to the caller.
			InetAddress ip = InetAddress.getByAddress(Arrays.copyOfRange(data, index, data.length));
			SocketAddress addr = new InetSocketAddress(ip, port);
			DBGMessage.println("TcpServer addr : " + addr.toString());
			if (context.getSocket().isClosed() == true) {
				context.getSocket().setServerAddr(addr);
				context.initial();
			}
			else {
				// An open socket that is already at the same address is left connected, and no
				// initial() call is made.
				if (context.getSocket().getServerAddr().equals(addr) == true) {
					DBGMessage.println("TcpServer<" + addr.toString() + "> is already connect!");
					return;
				}
				else {
					context.getSocket().setServerAddr(addr);
					context.initial();
				}
			}
		}
	}
}
