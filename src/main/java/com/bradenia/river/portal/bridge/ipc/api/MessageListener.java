package com.bradenia.river.portal.bridge.ipc.api;

import com.bradenia.portal.ipc.api.Peer;
import com.bradenia.portal.ipc.api.ServiceMessage;

/**
 * Listener for messages from the bridge.
 */
public interface MessageListener {

  /**
   * A peer went offline.
   * @param peer  peer
   */
  public void notifyPeerOffline(final Peer peer);

  /** A service message was received.
   * @param message
   */
  public void serviceMessageReceived(final ServiceMessage message);
}
