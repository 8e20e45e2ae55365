/*
 * Wraps the single socket to the server together with the server address: the connecting state
 * installs a fresh socket, the context closes it, and read and write go straight to the current
 * socket's streams. The address is volatile and set to a fixed value in the constructor, while the
 * socket reference is not synchronized. A null socket counts as closed.
 */
package cn.com.bradenia.ihouse.gateway.mina;

import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.TimerUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class TcpSocket {
	private volatile SocketAddress _serverAddr;
	private Socket _sock;
		
	public TcpSocket(){
		setSocket(null);

		try {
			// Fixed server address on port 4001; if building it throws, the address stays null.
			setServerAddr(new InetSocketAddress(InetAddress.getByAddress(new byte[]{(byte) 0x81, 0x01, 0x09, 0x7B}), 4001));
		} catch (UnknownHostException e) {
			DBGMessage.printExcepiton(e);
		}
	}
	
	/**
	 * 判断是否关闭
	 * 
	 * @return 关闭返回true,否则返回false
	 */
	public boolean isClosed(){
		return _sock == null || _sock.isClosed();		
	}
	
	/**
	 * 关闭socket
	 */
	public void close(){
		try {			
			if(!isClosed()){
				DBGMessage.println("close TcpServer<" + _sock.getRemoteSocketAddress() +"> socket!");
				
				// The reference is nulled only after a successful close; if close throws, the old
				// socket stays and isClosed reports its own state.
				_sock.close();
				_sock = null;
			}			
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		}			
	}
	
	/**
	 * 获得TCP套接字
	 * 
	 * @return TCP套接字
	 */
	public Socket getSocket() {
		return _sock;
	}

	/**
	 * 设置TCP套接字
	 * 
	 * @param sock TCP套接字成员参数
	 */
	public void setSocket(Socket sock) {
		this._sock = sock;
	}		

	/**
	 * 获取服务器地址
	 * 
	 * @return 服务器地址
	 */
	public SocketAddress getServerAddr() {
		return _serverAddr;
	}

	/**
	 * 设置服务器地址
	 * 
	 * @param serverAddr 服务器地址成员参数
	 */
	public void setServerAddr(SocketAddress serverAddr) {
		this._serverAddr = serverAddr;
	}
	
	public void write(byte[] data) throws IOException{
		DBGMessage.println("tcp write" + TimerUtil.getDateTimeofNow());
		
		// Needs a socket to be set; with none, this throws NullPointerException.
		_sock.getOutputStream().write(data);
		_sock.getOutputStream().flush();		
	}
	
	public int read(byte[] buffer) throws IOException{
		// Returns the byte count, or -1 at end of stream; with the 500 ms timeout set on connect,
		// it throws SocketTimeoutException when nothing arrives in time.
		return _sock.getInputStream().read(buffer);
		
	}
}
