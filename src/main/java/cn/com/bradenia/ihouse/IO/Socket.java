/*
 * Lazily created singleton around one UDP DatagramSocket bound to port 7001. recvMsg blocks for a
 * datagram and records the sender in curRecvAddr. sendMsg sends to a given address and clears the
 * gateway server's registration flag when sending fails. closeSocket closes the socket and clears
 * the singleton, so the next getSocket binds a new one.
 */
package cn.com.bradenia.ihouse.IO;

import cn.com.bradenia.ihouse.gateway.Gateway;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Arrays;

public class Socket {
	private static Socket					socket;
	
	private DatagramSocket 					datagramSocket;
	private DatagramPacket					recvPacket;
	private SocketAddress 					curRecvAddr;
	
	/**
	 * Binds UDP port 7001 and blocks at most 100 s per receive; if binding fails the exception is
	 * logged and thrown, so no socket without datagramSocket is kept.
	 */
	private Socket() {
		try {
			datagramSocket = new DatagramSocket(7001);
			datagramSocket.setSoTimeout(100 * 1000);
			// Asks for a 128 KiB kernel receive buffer; the OS may adjust the value.
			datagramSocket.setReceiveBufferSize(1024 * 128);
			
			// A datagram longer than 1400 bytes is truncated to this buffer.
			byte[] recvbuff = new byte[1400];
			recvPacket = new DatagramPacket(recvbuff, recvbuff.length);
		} catch (SocketException e) {
			DBGMessage.printExcepiton(e);
			throw new IllegalStateException(e);
		}
		
	}
	
	/**
	 * A failed bind throws IllegalStateException and leaves socket null, so the next call tries to
	 * bind again.
	 */
	public static Socket getSocket() {
		if(socket == null) {
			socket = new Socket();
			DBGMessage.println("udp socket addr : " + socket.datagramSocket.getLocalAddress());
		}
		return socket;
	}
	
	public void closeSocket() {
		// Works on the static instance; after it is cleared, getSocket creates and binds a new
		// socket on port 7001.
		if (!socket.datagramSocket.isClosed()) {
			socket.datagramSocket.close();
		}
		
		socket = null;
	}
	
	/**
	 * Returns exactly the received bytes, or null when the receive timeout expires or any other
	 * IOException occurs. curRecvAddr changes only on success.
	 */
	public byte[] recvMsg() {
		byte[] bs = null;
		try {
			datagramSocket.receive(recvPacket);
			
			curRecvAddr = recvPacket.getSocketAddress();
			// The copy is needed because recvPacket's buffer is overwritten by the next receive.
			bs = Arrays.copyOf(recvPacket.getData(), recvPacket.getLength());
		} catch (IOException e) {
		}
		
		return bs;
	}
	
	/**
	 * On a closed socket the message is only logged and not sent.
	 */
	public void sendMsg(Gateway gateway, SocketAddress sockAddr, byte[] msg) {
		try {

			if (datagramSocket.isClosed()) {
				DBGMessage.println(1, "socket is closed!!!");
			} else {
				DatagramPacket outPacket = new DatagramPacket(msg, msg.length);
				outPacket.setSocketAddress(sockAddr);
				datagramSocket.send(outPacket);
			}
		} catch (IOException e) {
			// A send failure sets the server's registration flag to false.
			if(gateway.getServer().isRegSucc()) {
				gateway.getServer().setRegSucc(false);
			}
			DBGMessage.printExcepiton(e);
		}
	}
	public DatagramSocket getDatagramSocket() {
		return datagramSocket;
	}

	public SocketAddress getCurRecvAddr() {
		return curRecvAddr;
	}

	public void setCurRecvAddr(SocketAddress curRecvAddr) {
		this.curRecvAddr = curRecvAddr;
	}
	
}
