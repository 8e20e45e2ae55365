/*
 * Integer constants for protocol version, connection timeout, heartbeat interval and message-kind
 * codes, read by classes that implement or reference this interface.
 */
package com.bradenia.river.portal.bridge.ipc.cfg;

public interface DefaultConfig {

	/**
	 * 默认通信协议的版本号
	 * 初始值是1
	 */
	int PROTOCOL_VER = 1;

	/**
	 * 连接超时的时间
	 * 初始值是10000
	 */
	int CONNCTION_TIMEOUT = 10000;

	/**
	 * 心跳包发送的时间间隔。单位：秒
	 * 初始值是120
	 */
	int TICK_INTERVAL = 120;

	int SERVICE_MESSAGE_RECEIVED = 0;

	//是否通知外网Peer对端下线的。
	int NOTIFY_PEER_OFFLINE = 1;
	
	int MOBILE_LOGIN_RESPONSE_RECEIVED = 2;
	
	/**
	 * Has the same value 2 as MOBILE_LOGIN_RESPONSE_RECEIVED, so a comparison against either code
	 * matches both kinds.
	 */
	int GATEWAY_MOBILE_REQUEST_RECEIVED = 2;
}
