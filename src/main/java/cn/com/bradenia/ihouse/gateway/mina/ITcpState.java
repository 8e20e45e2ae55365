/*
 * Base for the TCP connection states; each holds the shared context and performs one step per
 * request call.
 */
package cn.com.bradenia.ihouse.gateway.mina;

public abstract class ITcpState {	
	protected TcpContext _context;
	
	public ITcpState(TcpContext ctx){
		_context = ctx;
	}
	
	/**
	 * 客户请求与服务器建立TCP连接，并且发送和接收服务器发来的连接,
	 * keep live消息
	 * 
	 * @throws Exception
	 */
	public abstract void request() throws Exception;	
}
