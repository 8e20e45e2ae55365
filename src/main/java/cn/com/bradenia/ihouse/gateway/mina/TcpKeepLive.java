/*
 * Connected state: on each request whose timer is due, it counts one more keep-alive in the
 * context and queues a keep-alive control packet carrying the gateway ID; calls between intervals
 * do nothing and do not sleep.
 */
package cn.com.bradenia.ihouse.gateway.mina;

import cn.com.bradenia.ihouse.gateway.Gateway;
import cn.com.bradenia.ihouse.gateway.TmPara;
import cn.com.bradenia.ihouse.protocol.mina.FunCodeEnum;
import cn.com.bradenia.ihouse.protocol.mina.MinaProtocol;

public class TcpKeepLive extends ITcpState {
	private static final int KEEP_ALIVE_TIME_INTERVAL = 120 * 1000;	
	/**
	 * Start time 0: the first keep-alive goes out at once, then one every 120 s.
	 */
	private final TmPara _keepAliveTmPara = new TmPara(true, 0, KEEP_ALIVE_TIME_INTERVAL, 0);
	
	
	public TcpKeepLive(TcpContext ctx) {
		super(ctx);
	}

	/**
	 * 发送保活帧包
	 */
	@Override
	public void request() throws Exception {
		if(_keepAliveTmPara.isValid() && _keepAliveTmPara.checktm()){
			// Nothing in this class lowers the count; it falls only when the context clears it,
			// and once it exceeds 3 the context reconnects.
			_context.setKeepLiveCnt(_context.getKeepLiveCnt() + 1);
			
			MinaProtocol pack = MinaProtocol.newControlPacket(FunCodeEnum.KEEP_LIVE, Gateway.getGID());
			_context.sendPacket(pack);
		}
	}
}
