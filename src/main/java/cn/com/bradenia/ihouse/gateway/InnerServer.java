/*
 * Reports the gateway's connection state with the platform to a local UDP port.
 * setConnectStunState records changes, and handle, run on every main-loop pass, queues a success
 * or failure text into gateway.msgMap for the main loop to send.
 */
package cn.com.bradenia.ihouse.gateway;

import cn.com.bradenia.ihouse.util.DBGMessage;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

//向本机端口发送与平台的连接状态
public class InnerServer {

	public enum ConnectState { UNKNOW, CONNECTED, BREAK };

	private static final int KEEP_ALIVE_TIME_INTERVAL = 60*1000;
	private static final int PORT = 60001;
	
	//单例
	private static final InnerServer _server = new InnerServer();
	private ConnectState _connectStunState = ConnectState.UNKNOW;
	private boolean _connectChange = false;
	/**
	 * Start time 0 makes the first check fire at once, and max 0 keeps the 60 s period fixed, so
	 * the timer never switches itself off.
	 */
	private final TmPara _keepAliveTmPara = new TmPara(true, 0, KEEP_ALIVE_TIME_INTERVAL, 0);
	private final SocketAddress _addr = new InetSocketAddress("127.0.0.1", PORT);;

	private InnerServer(){}
	public static InnerServer getInstance(){
		return _server;
	}
	
	//主任务周期执行
	public void handle(Gateway gateway){
		String data; 
		// UNKNOW and BREAK both report failure.
		if (_connectStunState == ConnectState.CONNECTED){ 
			data = "ConnectStunSuccess";
		}
		else{
			data = "ConnectStunFailure";
		}
		//状态改变
		if (_connectChange){			
			_connectChange = false;
			DBGMessage msg = new DBGMessage(2, "Send Msg", data.getBytes(), _addr);
			DBGMessage.println(data);
			gateway.msgMap.add(msg);
		}
		else if (_keepAliveTmPara.isValid() && _keepAliveTmPara.checktm()){
			DBGMessage msg = new DBGMessage(2, InnerServer.class.getSimpleName(), data.getBytes(), _addr);
			DBGMessage.println(data);
			gateway.msgMap.add(msg);
		}
	}

	//与平台连接状态 
	public void setConnectStunState(ConnectState state){
		if (_connectStunState != state){
			_connectChange = true;
			this._connectStunState = state;
		}
	}
}
