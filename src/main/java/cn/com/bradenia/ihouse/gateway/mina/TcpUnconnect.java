/*
 * Idle state before any connection: the first request in the whole process creates and closes an
 * unconnected Socket, logging how long creation took, and every later request only sleeps 200 ms.
 */
package cn.com.bradenia.ihouse.gateway.mina;

import cn.com.bradenia.ihouse.util.DBGMessage;

import java.net.Socket;

public class TcpUnconnect extends ITcpState {	
	/**
	 * Static, so the one-time socket creation is shared by all instances and contexts.
	 */
	private static boolean _initialSocket = true;
	
	public TcpUnconnect(TcpContext ctx) {
		super(ctx);
	}	
	
	@Override
	public void request() throws Exception {
		if(_initialSocket){								
			long tm = System.currentTimeMillis();
			Socket socket = new Socket();
			DBGMessage.println("initial socket using time : " + (System.currentTimeMillis() - tm) + "ms");
			if(socket != null)
				socket.close();
	
			_initialSocket = false;
		}else{
			Thread.sleep(200);
		}		
	}
}
