/*
 * Keeps one process-wide cloud connection alive on its own thread with a three-state loop. It asks
 * the entry server for a relay address and token, logs in to that relay, then calls handle while
 * the relay stays open. A failed login or a closed relay sends the loop back to the entry step,
 * and so does any exception, after a 30-second pause. Both servers share the certificate and gid
 * read from the parameter database.
 */
package cn.com.bradenia.ihouse.gateway.cloud;

import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.gateway.InnerServer;
import cn.com.bradenia.ihouse.gateway.MainBundle;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import com.bradenia.portal.ipc.api.LoginResultFromBridge;
import com.bradenia.router.ipc.proto.RouterResult;

/**
 * 感知云连接管理类，提供断线重连，事件上报，下行数据获取
 */
public class CloudServer implements Runnable {

	public static final String CERT_NAME = "cloudCertificate";// 证书在Db数据表中名称
	public static final String CERT_PASSWD = "CERT_PASSWORD_PLACEHOLDER";// 解证书密码

	private static CloudServer cloudServer = null;// 感知云管理类静态数据

	private volatile boolean isRunning; // 是否已经开启线程

	private EntryServer entryServer;// 入口服务器对象
	private RelayServer relayServer;// 中间服务器对象
	private RelayServerListener listener; // 中间服务器监听对象

	private CloudServerState state;// 台电云服务器状态位

	/**
	 * Creates the single instance with double-checked locking. After stop clears it, the next call
	 * builds a fresh one.
	 */
	public static CloudServer getInstance() {
		if (cloudServer == null) {
			synchronized (CloudServer.class) {
				if (cloudServer == null) {
					cloudServer = new CloudServer();
				}
			}
		}
		return cloudServer;
	}

	/**
	 * 构造函数
	 */
	private CloudServer() {
		try {
			byte[] cer = obtainCertificate();
			int gid = obtainGid();
			listener = new RelayServerListener(gid);
			entryServer = new EntryServer(cer, gid);
			relayServer = new RelayServer(cer, gid, listener);
			state = CloudServerState.RECONNECT_ENTRY_SERVER;
		} catch (SQLiteException e) {
			DBGMessage.printExcepiton(e);
		}
	}

	/**
	 * 开启线程
	 */
	public void start() {
		// Every call starts another thread on this instance.
		isRunning = true;
		new Thread(this).start();
	}

	/**
	 * 关闭线程
	 */
	public void stop() {
		isRunning = false;
		if (entryServer != null)
			entryServer.stop();
		// The thread leaves its loop after the current step and then closes the relay.
		cloudServer = null;
	}

	/**
	 * 
	 * 断线重连 1 连接入口服务器 2 连接中间服务器 登录
	 */
	@Override
	public void run() {
		Thread.currentThread().setName(CloudServer.class.getSimpleName());
		DBGMessage.println(3, "thread start");
		RouterResult routerResult = null;
		while (isRunning) {
			try {
				switch (state) {
				case RECONNECT_ENTRY_SERVER:
					// Closes the previous relay session and clears its cache before a new address
					// is fetched.
					if(relayServer!=null){
						relayServer.close();
						relayServer.clearCache();
					}
					InnerServer.getInstance().setConnectStunState(
							InnerServer.ConnectState.BREAK);
					// routerResult persists across iterations so the relay step that follows can
					// use its address and token.
					routerResult = entryServer.obtainRelayServerInfo();
					state = CloudServerState.RECONNECT_RELAY_SERVER;
					break;
				case RECONNECT_RELAY_SERVER:
					LoginResultFromBridge loginResult = relayServer.initial(
							routerResult.getBridgeIp(), routerResult.getToken());
					switch (loginResult) {
					case SUCCESS:
						state = CloudServerState.CONNECTED;
						InnerServer.getInstance().setConnectStunState(
								InnerServer.ConnectState.CONNECTED);
						break;
					default:
						state = CloudServerState.RECONNECT_ENTRY_SERVER;
					}
					break;
				default:
					// A closed relay also clears the listener's and the relay's caches before
					// reconnecting.
					if (relayServer.isClosed()) {
						state = CloudServerState.RECONNECT_ENTRY_SERVER;
						DBGMessage.println(0, "connected break!!!");
						clearCache();
						break;
					}
					relayServer.handle();
					break;
				}

			} catch (Exception e) {
				try {
					// The 30-second wait keeps a failing server from being retried in a tight
					// loop.
					Thread.sleep(1000 * 30);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				state = CloudServerState.RECONNECT_ENTRY_SERVER;
				DBGMessage.printExcepiton(e);
			}
		}
		relayServer.close();
		DBGMessage.println(3, "thread quit");
	}

	/**
	 * 
	 * 获取证书
	 */
	public static byte[] obtainCertificate() {
		// Returns null when the certificate is absent or the read fails; both cases are only
		// logged.
		byte[] cer = null;
		try {
			cer = MainBundle._paraSQLite.getValue(CERT_NAME);
			if (cer == null) {
				DBGMessage.println(0,
						CERT_NAME + " is not in db");
			}

		} catch (SQLiteException e) {
			DBGMessage.printExcepiton(e);
		}
		return cer;
	}

	private int obtainGid() throws SQLiteException {
		byte[] data = MainBundle._paraSQLite.getValue("gid");
		return ToolFunc.byte2int(data);
	}

	public void dispatchEventReport(Payload payload) {
		relayServer.dispatchEventReport(payload);

	}

	public void obtainDownLinkPayload(Payload payload) {
		relayServer.obtainDownLinkPayload(payload);

	}

	private void clearCache(){
		listener.clearCache();
		relayServer.clearCache();
	}
	
	/**
	 * Lets code in this package choose the state the loop acts on in its next pass.
	 */
	void setState(CloudServerState state) {
		this.state = state;
	}

}
