/*
 * Sends debug text to the SLF4J logger named GATEWAY. When network debugging is on and setMsgMap
 * has installed a queue, it also enqueues a network-level DBGMessage bound for a fixed remote
 * socket. All state is static and shared by every caller.
 */
package cn.com.bradenia.ihouse.util;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 调试输出包
 */
public class Out {

	private static BlockingQueue<DBGMessage> _msgMap ;
	private static boolean _networkDebug = false;
	private static String _targetAddr = new String("203.0.113.123");
	private static SocketAddress _sockAddr = new InetSocketAddress(_targetAddr, 9876);
	private static final Logger LOG = LoggerFactory.getLogger("GATEWAY");
	
	public static void println(Exception e){ 
		LOG.info("Exception : ", e);
	}

	public static void println(String data) {
		// offer never blocks: on a full bounded queue the copy is dropped, but the text is still
		// logged below.
		if(_networkDebug && _msgMap != null) {
			DBGMessage msg = new DBGMessage(DBGMessage.GW_NETWORK_DEBUG,"", data.getBytes(), _sockAddr);
			_msgMap.offer(msg);
		}
		LOG.info(data + "\n");		
	}

	public static void print(String data) {
		if(_networkDebug && _msgMap != null) {
			DBGMessage msg = new DBGMessage(DBGMessage.GW_NETWORK_DEBUG,"", data.getBytes(), _sockAddr);
			_msgMap.offer(msg);
		}
		LOG.info(data);	
	}

	public static boolean getNetworkDebug() {
		return _networkDebug;
	}

	public static void setNetworkDebug(boolean value) {
		_networkDebug = value;
	}

	public static BlockingQueue<DBGMessage> getMsgMap() {
		return _msgMap;
	}

	public static void setMsgMap(BlockingQueue<DBGMessage> msgMap) {
		_msgMap = msgMap;
	}

	/**
	 * @return the _targetAddr
	 */
	public static String getTargetAddr() {
		return _targetAddr;
	}

	/**
	 * @param targetAddr the _targetAddr to set
	 */
	public static void setTargetAddr(String targetAddr) {
		// The socket is rebuilt only when the new text differs and passes ToolFunc.checkIP.
		// Otherwise the old target stays, and the port is always 9876.
		if(_targetAddr.compareTo(targetAddr) != 0 ) {
			if (ToolFunc.checkIP(targetAddr)) {
				_targetAddr = targetAddr;
				_sockAddr = new InetSocketAddress(_targetAddr, 9876);
			}
		}
	}
	
}
