/*
 * Accepts LAN TCP connections on a fixed port in a background thread and hands each one to the
 * logged-in client whose IP address matches. A connection from an unknown address is closed. start
 * launches the loop. stop only clears the flag and the singleton, and the loop closes the server
 * socket once it notices.
 */
package cn.com.bradenia.ihouse.gateway.LAN;

import cn.com.bradenia.ihouse.gateway.Client;
import cn.com.bradenia.ihouse.gateway.Gateway;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class LanTcpServer implements Runnable {
	private static final int PORT = 8999;
	private static LanTcpServer server;

	private ServerSocket serverSocket;
	private volatile boolean isRunning;

	public static LanTcpServer getInstance() {
		if (server == null) {
			synchronized (LanTcpServer.class) {
				if (server == null) {
					server = new LanTcpServer();
				}
			}
		}
		return server;
	}

	private LanTcpServer() {
		try {
			serverSocket = new ServerSocket(PORT);
			// The 500 ms accept timeout lets the loop recheck isRunning, so stop takes effect
			// within about half a second.
			serverSocket.setSoTimeout(500);
		} catch (IOException e) {
			DBGMessage.printExcepiton(e);
		}
	}

	public void start() {
		isRunning = true;
		new Thread(this).start();
	}

	public void stop() {
		isRunning = false;
		server = null;
	}

	@Override
	public void run() {
		Thread.currentThread().setName("LAN-TCPSERVER");
		DBGMessage.println(2, "start");
		try {
			while (isRunning) {
				Socket clientSocket = null;
				try {
					clientSocket = serverSocket.accept();
				} catch (SocketTimeoutException e) {
					continue;
				}
				DBGMessage.println(clientSocket.toString());
				InetSocketAddress sockAddr = (InetSocketAddress) clientSocket.getRemoteSocketAddress();
				// Matching uses only the remote IP, not the port.
				Client client = Gateway.getLoginedClients().find(sockAddr.getAddress());

				if (client == null) {
					DBGMessage.println(1, "can't find client");
					clientSocket.close();
					continue;
				}
				
				// The client's older connection thread is stopped before the new socket is
				// attached to it.
				if(client.isActive()){
					client.closeThread();
				}
				client.startThread(clientSocket);
				Thread.sleep(100);
				DBGMessage.println(3, "LAN tcp Client Thread Number : " + TcpClientThread.tcpClientNumber.get());
				if (TcpClientThread.tcpClientNumber.get() > 10) {
					DBGMessage.println(1, "LAN tcp Client Threads > 10: OVERFLOW");
				}
			}

			if (serverSocket != null && !serverSocket.isClosed()) {
				serverSocket.close();
			}
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		}
		DBGMessage.println(2, "quit");
	}
}
