/*
 * Accepts UDT connections over the gateway's shared datagram socket in a background thread. It
 * starts a client thread for each peer whose full address matches a logged-in client. Any other
 * peer gets a shutdown, and its receiver is stopped. stop closes all client threads before it
 * shuts down the server socket and clears the singleton.
 */
package cn.com.bradenia.ihouse.gateway;

import cn.com.bradenia.ihouse.IO.Socket;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import udt.UDTServerSocket;
import udt.UDTSocket;

public class UDTServer implements Runnable {
	private static UDTServer _server;
	private UDTServerSocket _udtServerSocket;
	private volatile boolean _isRunning;
	
	public static  UDTServer getInstance() {
		if (_server == null) {
			synchronized (UDTServer.class) {
				if (_server == null) {
					_server = new UDTServer();
				}
			}
		}
		return _server;
	}
	
	private UDTServer() {
		configure();
		_udtServerSocket = new UDTServerSocket(Socket.getSocket().getDatagramSocket());
	}
	
	public void configure() {
		// udt library logging is on at INFO only when the debug level is GW_DEBUG, and off
		// otherwise.
		if (DBGMessage._default_level == DBGMessage.GW_DEBUG) {
			Logger.getLogger("udt").setLevel(Level.INFO);
		} else {
			Logger.getLogger("udt").setLevel(Level.OFF);
		}
	}
	
	public void start() {
		_isRunning = true;
		new Thread(this).start();
	}
	
	public void stop() {
		Gateway.getLoginedClients().closeThreads();
		_udtServerSocket.shutDown();
		_isRunning = false;
		_server = null;
	}
	
	@Override
	public void run() {
		Thread.currentThread().setName("UDTSERVER");
		DBGMessage.println(2, "start");
		try {
			while (_isRunning) {
				UDTSocket udtSocket = _udtServerSocket.accept();
				// stop can clear the flag while accept is blocked, so the flag is checked again
				// before the new socket is used.
				if (!_isRunning) {
					break;
				}
				SocketAddress sockAddr = new InetSocketAddress(
						udtSocket.getSession().getDatagram().getAddress(), 
						udtSocket.getSession().getDatagram().getPort());
				
				// Unlike the LAN server, this lookup uses both IP and port.
				Client client = Gateway.getLoginedClients().find(sockAddr);
				if (client == null) {
					DBGMessage.println(1, "can't find client :" + sockAddr.toString());
					udtSocket.getReceiver().sendShutdown();
					udtSocket.getReceiver().stop();
					continue;
				}
				
				client.startThread(udtSocket);
				Thread.sleep(100);
				DBGMessage.println(3, "UDT Client Thread Number : " + UdtClientThread._udtClientNumber.get());
				if (UdtClientThread._udtClientNumber.get() > 10) {
					DBGMessage.println(1, "UDT Client Threads > 10: OVERFLOW");
				}
			}
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		} 
		DBGMessage.println(2, "quit");
	}

}
