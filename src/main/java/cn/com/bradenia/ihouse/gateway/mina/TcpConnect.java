/*
 * Connecting state: when its register timer is due, it closes any old socket, opens a new one to
 * the stored server address and moves the context to the keep-alive state; otherwise it sleeps 100
 * ms so the polling loop does not spin.
 */
package cn.com.bradenia.ihouse.gateway.mina;

import cn.com.bradenia.ihouse.gateway.TmPara;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.net.Socket;
import java.net.SocketAddress;

public class TcpConnect extends ITcpState {
	private static final int REGISTER_TIME_INTERVAL = 30 * 1000;
	private final TmPara _regTmPara = new TmPara(true, 0, REGISTER_TIME_INTERVAL, 0);
	
	public TcpConnect(TcpContext ctx) {
		super(ctx);
	}

	@Override
	public void request() throws Exception {		
		if(_regTmPara.isValid() && _regTmPara.checktm()){			
			//关闭旧的socket
			_context.getSocket().close();						
			//创建TCP连接
			SocketAddress addr = _context.getSocket().getServerAddr();
			// Connect waits at most 3000 ms; if it throws, the timer is still valid, so a later
			// request can try again.
			Socket sock = new Socket();
			sock.connect(addr, 3000);
			// With a 500 ms read timeout, reads on this socket throw SocketTimeoutException when
			// no data arrives in time instead of blocking.
			sock.setSoTimeout(500);
			_context.getSocket().setSocket(sock);
			// Once connected, this instance never connects again; each reconnect creates a new
			// TcpConnect.
			_regTmPara.setValid(false);
			
			DBGMessage.println("TCP Socket create sucess!!!");	
			//状态改变为连接状态
			_context.setState(new TcpKeepLive(_context));
		}else{
			Thread.sleep(100);
		}
	}
}
