/*
 * Bootstraps the gateway and runs its single main loop. The bind/unbind methods store SQLite
 * handles and services in static fields that other classes read; for example, TcpServerList reads
 * _paraSQLite, so the parameter database must be bound before activate for the local TCP server to
 * be created. activate starts a thread that builds the Gateway and starts the UDT, LAN and TCP
 * servers, plus the cloud server if a certificate is obtained. It then polls every subsystem until
 * deactivate clears the running flag.
 */
package cn.com.bradenia.ihouse.gateway;

import cn.com.bradenia.ihouse.IO.Socket;
import cn.com.bradenia.ihouse.SQLite.IDevSQLite;
import cn.com.bradenia.ihouse.SQLite.IParaSQLite;
import cn.com.bradenia.ihouse.crypto.Asymmetric;
import cn.com.bradenia.ihouse.gateway.LAN.LanTcpServer;
import cn.com.bradenia.ihouse.gateway.cloud.CloudServer;
import cn.com.bradenia.ihouse.gateway.stun.StunMessage;
import cn.com.bradenia.ihouse.internal.service.ServiceManager;
import cn.com.bradenia.ihouse.service.IService;
import cn.com.bradenia.ihouse.util.DBGMessage;

public class MainBundle implements Runnable {
	public static IDevSQLite _devSQLite;
	private static Gateway _gateway;
	public static IParaSQLite _paraSQLite;
	public static ServiceManager _serviceManager = new ServiceManager();
	public static UDTServer _udtServer;
	/**
	 * Set false in run when no certificate is obtained; deactivate stops the cloud server only
	 * while it is true.
	 */
	public static boolean CLOUD_SERVER_PLUG = true;
	private volatile boolean _isRunning = true;

	private String version;
	
	public MainBundle(String version) {
		this.version = version;
	}
	public void bindParaSQLite(IParaSQLite paraSQLite) {
		_paraSQLite = paraSQLite;
	}

	public void unbindParaSQLite(IParaSQLite paraSQLite) {
		// Only the instance currently bound is cleared, so a late unbind of an older handle leaves
		// a newer one in place.
		if (_paraSQLite == paraSQLite) {
			_paraSQLite = null;
		}
	}

	public void bindDevSQLite(IDevSQLite devSQLite) {
		_devSQLite = devSQLite;
	}

	public void unbindDevSQLite(IDevSQLite devSQLite) {
		if (_devSQLite == devSQLite) {
			_devSQLite = null;
		}
	}

	// 添加服务
	public void bindService(IService service) {
		if (_serviceManager == null) {
			_serviceManager = new ServiceManager();
		}
		_serviceManager.registerService(service);
	}

	// 移除服务
	public void unbindService(IService service) {
		_serviceManager.deregisterService(service);
	}

	public void activate() {
		_isRunning = true;
		new Thread(this).start();
	}

	public void deactivate() {
		_isRunning = false;
		UDTServer.getInstance().stop();
		LanTcpServer.getInstance().stop();
		TcpServerList.getInstance().stop();
		DBGMessage.println(2, "deactivate");
		if (CLOUD_SERVER_PLUG) {
			CloudServer.getInstance().stop();
		}
	}

	public void run() {
		Thread.currentThread().setName("ESG-Main");
		// 网关主数据存储 ——配置信息
		_gateway = new Gateway(version);
		// 打印版本
		_gateway.printVersion();
		// 用网关私钥初始化 Asymmetric
		Asymmetric.initial(_gateway.getPrivateKey());
		
		UDTServer.getInstance().start();
		LanTcpServer.getInstance().start();
		TcpServerList.getInstance().start();
		// 获取证书失败关闭云平台服务
		if (null == CloudServer.obtainCertificate())
			CLOUD_SERVER_PLUG = false;
		
		// 启动云平台服务
		if (CLOUD_SERVER_PLUG) {
			CloudServer.getInstance().start();
		}

		// The loop has no pause between passes. InnerServer.handle queues into gateway.msgMap
		// before socketSendMsg flushes it, so its notices go out in the same pass. An exception
		// skips the rest of that pass but not the loop.
		while (_isRunning) {
			try {
				// STUN消息处理
				StunMessage.handle(_gateway);
				// 与STUN的注册与探测处理
				StunMessage.registerAndProbing(_gateway);
				// 定时发送当前与平台的连接状态
				InnerServer.getInstance().handle(_gateway);

				// 获取服务的下行数据
				_serviceManager.obtainDownLinkPayload();
				// 发送UDP消息
				socketSendMsg(_gateway);
				// 检测本地服务器地址，若发生变化重新建立新的连接
				TcpServerList.getInstance().checkLocalServerState();
			} catch (Exception e) {
				DBGMessage.printExcepiton(e);
			}
		}

		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			DBGMessage.printExcepiton(e);
		}
		Socket.getSocket().closeSocket();
		DBGMessage.println(2, "quited!!!");
	}

	// 发送UDP消息
	public static void socketSendMsg(Gateway gateway) {
		Socket socket = Socket.getSocket();
		for (DBGMessage entry : gateway.msgMap) {
			socket.sendMsg(gateway, entry._sockAddr, entry._msg);
			entry.print();
		}
		gateway.msgMap.clear();
	}
}
