package com.bradenia.river.portal.bridge.ipc.api;

import com.bradenia.portal.ipc.api.MobileInfoForBridge;
import com.bradenia.portal.ipc.api.MobileLoginResult;
import com.bradenia.river.portal.bridge.ipc.cfg.DefaultConfig;
import com.bradenia.river.portal.bridge.ipc.util.Serial;
import com.bradenia.river.portal.bridge.ipc.util.Serials;

/** Message listener for gateway clients, also handles mobile login requests. */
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
   * 2: mobile login request, answered through accountVerification
   */
  @Serial(callbackMethod="accountVerification", targetMethod = "mobileLoginRequestReceived", number=DefaultConfig.GATEWAY_MOBILE_REQUEST_RECEIVED)
})
public abstract class GatewayMessageListener implements MessageListener{

  /**
   * Mobile login request received.
   * @param mobile
   */
  public abstract MobileLoginResult mobileLoginRequestReceived(MobileInfoForBridge mobile);
}
