package com.bradenia.river.portal.bridge.ipc.api;

import com.bradenia.portal.ipc.api.LoginResultFromBridge;
import com.bradenia.river.portal.bridge.ipc.cfg.DefaultConfig;
import com.bradenia.river.portal.bridge.ipc.util.Serial;
import com.bradenia.river.portal.bridge.ipc.util.Serials;

/** Message listener for mobile clients. */
@Serials({
	  /**
	   * 0: service message
	   */
	  @Serial(targetMethod = "serviceMessageReceived", number = DefaultConfig.SERVICE_MESSAGE_RECEIVED),
	  /**
	   * 1: peer offline
	   */
	  @Serial(targetMethod = "notifyPeerOffline", number = DefaultConfig.NOTIFY_PEER_OFFLINE),
	  /**
	   * 2: mobile login response
	   */
	  @Serial(targetMethod = "mobileLoginResponseReceived", number = DefaultConfig.MOBILE_LOGIN_RESPONSE_RECEIVED)
	})
public abstract class MobileMessageListener implements MessageListener{

	/**
	 * Mobile login response received.
	 * @param resultFromBridge   login result
	 */
	public abstract void mobileLoginResponseReceived(LoginResultFromBridge resultFromBridge);
}
