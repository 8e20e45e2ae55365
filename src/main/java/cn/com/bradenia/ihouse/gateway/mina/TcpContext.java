/*
 * Runs the state machine for the gateway's TCP link: request runs one step of the current state,
 * handle dispatches received packets by function code, and a keep-alive counter decides when to
 * force a reconnect. States reach the socket and ID map through this object and replace themselves
 * with setState. It starts in the unconnected state, and initial switches to connecting with a
 * zeroed counter. Outgoing packets are queued as debug messages in a list rather than written
 * here.
 */
package cn.com.bradenia.ihouse.gateway.mina;

import cn.com.bradenia.ihouse.gateway.mina.ctrl.AuthenticationFunc;
import cn.com.bradenia.ihouse.gateway.mina.ctrl.NoticeClientOfflineFunc;
import cn.com.bradenia.ihouse.gateway.mina.ctrl.NoticeLoginTcpServerFunc;
import cn.com.bradenia.ihouse.protocol.mina.MinaProtocol;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

public class TcpContext {
	// TCP通信保活包最大个数
	private static final int KEEPLIVE_MAX_CNT = 3;
		
	private TcpSocket _tcpSocket;
	private TcpIdMap _idMap;
	private List<DBGMessage> _minaPackets;
	private int _keepLiveCnt;
	
	private ITcpState _state;
	
	public TcpContext(TcpSocket socket){
		_tcpSocket = socket;
		_idMap = new TcpIdMap();
		
		_minaPackets = new ArrayList<DBGMessage>();		
		_state = new TcpUnconnect(this);
	}
	
	public void request() throws Exception{
		// 保活包计数超过最大个数，则断开重连
		if(_keepLiveCnt > KEEPLIVE_MAX_CNT){									
			//关闭socket
			_tcpSocket.close();
			//状态改变为连接状态
			_state = new TcpConnect(this);
			
			clearKeepLiveCnt();
		}
			
		_state.request();
	}
	
	public void initial(){		
		setKeepLiveCnt(0);
		
		_state = new TcpConnect(this);
	}
	
	public void handle(MinaProtocol packet) throws Exception{						
		// Function codes other than these three are ignored.
		switch(packet.getFunCode()){
		case NOTICE_LOGIN_TCPSERVER:
			NoticeLoginTcpServerFunc.handle(this, packet);
			break;
		case AUTHENTICATION:
			AuthenticationFunc.handle(this, packet);			
			break;
		case NOTICE_CLIENT_OFFLINE:
			NoticeClientOfflineFunc.handle(this, packet);
			break;
		default:
			break;
		}	
	}
	
	public void clearKeepLiveCnt(){
		setKeepLiveCnt(0);
	}	
	
	public void setState(ITcpState state){
		// Only a move to the unconnected state closes the socket here; other transitions leave it
		// as it is.
		if(state instanceof TcpUnconnect){
			_tcpSocket.close();		
		}
		
		_state = state;
	}
	
	/**
	 * 通信保活
	 * 
	 * @return 返回通信保活包个数
	 */
	public int getKeepLiveCnt() {
		return _keepLiveCnt;
	}
	
	/**
	 * 设置保活包个数
	 * 
	 * @param cnt 设置保活包个数成员参数
	 */
	public void setKeepLiveCnt(int cnt) {
		_keepLiveCnt = cnt;
	}	
	
	public void sendPacket(MinaProtocol protocol) throws Exception{						
		// Packets are only appended to this list, not written to the socket here; getMinaPackets
		// hands out this same list.
		DBGMessage msg = new DBGMessage(2, "send msg ", protocol.getBytes(), (String) null);
		_minaPackets.add(msg);
	}
	
	public List<DBGMessage> getMinaPackets(){
		return _minaPackets;
	}
	
	public TcpSocket getSocket(){
		return _tcpSocket;
	}
	
	public TcpIdMap getIdMap(){
		return _idMap;
	}
}
