/*
 * Serves one LAN TCP connection with two threads. An inner reader passes socket bytes through
 * AspBuffer and hands each complete packet to the client's message handler. The outer thread keeps
 * asking that handler for downlink payloads and writes the queued messages. The outer loop ends
 * when isRunning is cleared or the reader has died. Either thread, on exit, closes the shared
 * socket, clears isRunning and removes the client from the logged-in container, so when one side
 * ends the other stops too. startThread sets the flag and starts the reader, so threads must be
 * started through it.
 */
package cn.com.bradenia.ihouse.gateway.LAN;

import cn.com.bradenia.ihouse.gateway.Client;
import cn.com.bradenia.ihouse.gateway.Gateway;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

public class TcpClientThread extends Thread implements IClientThread {
	/**
	 * Counts the outer threads now running: run increments it at the top and decrements it on
	 * exit, and LanTcpServer logs the value.
	 */
	public static AtomicInteger tcpClientNumber = new AtomicInteger(0);
	private volatile boolean isRunning;
	
	private AspBuffer _recvBuff = new AspBuffer();
	
	private Thread rThread = new Thread() {
		public void run() {
			setName(threadName + ":readThread");
			DBGMessage.println(2, "start");
			byte[] readBuf = new byte[8192];
			try {
				while (isRunning) {
					recieveHandlePacket(readBuf);
				}
			} catch (Exception e) {
				DBGMessage.printExcepiton(e);
			}
			try {
				if (socket != null && !socket.isClosed()) {
					socket.close();
				}
				
				if (isRunning) {
					isRunning = false;
				}
				
				if (Gateway.getLoginedClients().find(client.getUsername()) != null) {
					Gateway.getLoginedClients().remove(client);
				}
				DBGMessage.println(2, "quit");
			} catch (Exception e) {
				DBGMessage.printExcepiton(e);
			}
		}
	};

	private final Client client;
	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	private final String threadName;
	
	public TcpClientThread(Client client, Socket socket) throws IOException  {
		this.client = client;
		this.socket = socket;
		this.in = socket.getInputStream();
		this.out = socket.getOutputStream();
		// The suffix is the running count at construction: with two threads running, the name is
		// <username>-2, so names can repeat.
		this.threadName = client.getUsername() + "-" + TcpClientThread.tcpClientNumber.get();
	}

	@Override
	public void run() {
		tcpClientNumber.getAndIncrement();
		this.setName(threadName);
		DBGMessage.println(2, "start");	
		
		try {
			while (isRunning) {
				// The reader's exit removes the client, so the client is added back while this
				// side still runs.
				if (Gateway.getLoginedClients().find(client.getUsername()) == null) {
					Gateway.getLoginedClients().add(client);
				}
				
				client.getMessageHandler().obtainHandleDownlinkPayloads();
				sendMsg(out);
				
				if (!rThread.isAlive()) {
					break;
				}
			}
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		}
		try {
			if (socket!= null && !socket.isClosed()) {
				socket.close();
			}
			
			tcpClientNumber.getAndDecrement();
			if (isRunning) {
				isRunning = false;
			}
			
			if (Gateway.getLoginedClients().find(client.getUsername()) != null) {
				Gateway.getLoginedClients().remove(client);
			}
			DBGMessage.println(2, "quit");
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		}
	}

	private void sendMsg(OutputStream out) throws IOException {
		// the read thread adds ERROR answers to the same list (MessageHandler.sendMessage holds this lock)
		if (out != null) synchronized (client.getMessageHandler()) {
			for(DBGMessage entry : client.getMessageHandler().getMsgMap()) {
				out.write(entry._msg);
				out.flush();
				entry._sockAddr = socket.getRemoteSocketAddress();
				entry.print();
			}
			// The list is cleared after all entries are written, while the lock is still held; if
			// a write throws, the list is left as it is.
			client.getMessageHandler().getMsgMap().clear();
		}
	}
	
	private void recieveHandlePacket(byte[] buffer) throws Exception {
		int len = in.read(buffer);
		// End of stream stops both loops, but packets already buffered are still handled below.
		if (len == -1) {
			isRunning = false;
		}
		if (len > 0) {
			_recvBuff.put(buffer, len);
		}
		while (true) {
			byte[] packet = _recvBuff.getPacket();			
			if (packet == null) {
				break;
			}
			DBGMessage dbgMsg = new DBGMessage(2, "recv msg ", packet, socket.getRemoteSocketAddress());
			dbgMsg.print();
			client.getMessageHandler().handle(client.getUsername(), packet);
		}
	}

	@Override
	public void closeThread() throws InterruptedException, IOException {
		// The 50 ms pauses give both loops time to see the cleared flag before they are
		// interrupted.
		isRunning = false;
		Thread.sleep(50);
		if (this.isAlive()) {
			this.interrupt();
		}
		if (rThread.isAlive()) {
			rThread.interrupt();
		}
		Thread.sleep(50);
	}

	@Override
	public void startThread() {
		if (this.isAlive()) {
			DBGMessage.println(1, "client thread<" + threadName + "> already started!!!");
		} else {
			isRunning = true;
			// back in the container (the old stream's threads removed it) before a packet is decoded:
			// adding it later clears the ASP version the first packet records
			if (Gateway.getLoginedClients().find(client.getUsername()) == null) {
				Gateway.getLoginedClients().add(client);
			}
			rThread.start();
			this.start();
		}
	}

	@Override
	public boolean isActive() {
		return isRunning;
	}
}
