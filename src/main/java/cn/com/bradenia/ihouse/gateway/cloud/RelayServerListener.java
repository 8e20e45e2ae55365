/*
 * Receives callbacks from the bridge connection: it queues incoming relay messages for RelayServer
 * to poll, and answers mobile login requests by checking the gateway id and the account in the
 * parameter database. It keeps the ClientMap of logged-in usernames and their tokens.
 * notifyPeerOffline removes a user from that map and from AspFilter's version records, so later
 * outgoing packets for that user find no token.
 */
package cn.com.bradenia.ihouse.gateway.cloud;

import cn.com.bradenia.ihouse.SQLite.Account;
import cn.com.bradenia.ihouse.gateway.MainBundle;
import cn.com.bradenia.ihouse.gateway.asp.AspFilter;
import cn.com.bradenia.ihouse.util.AccountNameCasting;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.DebugInfo;

import com.bradenia.portal.ipc.api.MobileInfoForBridge;
import com.bradenia.portal.ipc.api.MobileLoginResult;
import com.bradenia.portal.ipc.api.Peer;
import com.bradenia.portal.ipc.api.ServiceMessage;
import com.bradenia.river.portal.bridge.ipc.api.GatewayMessageListener;
import com.bradenia.river.portal.bridge.ipc.service.relay.IRelayMessage;
import com.bradenia.river.portal.bridge.ipc.service.relay.RelayCodec;
import com.bradenia.river.portal.bridge.ipc.service.relay.RelayMessage;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class RelayServerListener extends GatewayMessageListener {
	
	private static final int QUEUE_SIZE = 32;
	/**
	 * Filled by the bridge callback and drained through getRelayMessage; it holds at most 32
	 * messages.
	 */
	private final BlockingQueue<RelayMessage> relayMessages;
	private final ClientMap clientMap;
	private final int gid;
	
	public RelayServerListener(int gid) {
		this.gid = gid;
		clientMap = new ClientMap();
		relayMessages = new ArrayBlockingQueue<RelayMessage>(QUEUE_SIZE);
	}
	
	@Override
	public void serviceMessageReceived(ServiceMessage serviceMessage) {
		DBGMessage.println(2, "serviceMessageReceived");
		// Messages with any other service id are ignored.
		if (serviceMessage.getServiceId() == 1) {
			try 
			{
				IRelayMessage msg = RelayCodec.decode(serviceMessage.getServicePack());
				// Only version 1 messages are queued, and each is cast to RelayMessage.
				if (msg.getVersion() != 1) {
					DBGMessage.println(0, DebugInfo._FUNC_()+" RelayMessage version not right");
				} else {
					// When 32 messages are already waiting, offer fails and the message is dropped
					// with a log line.
					if (!relayMessages.offer((RelayMessage)msg))
						DBGMessage.println(1, "relay message container is full!!!");
				} 
			} catch (UnsupportedEncodingException e) {
				DBGMessage.printExcepiton(e);
			}
		}
	}
	
	
	@Override
	public void notifyPeerOffline(Peer peer) {
		try {
			// The token is first resolved to a username, because removal from ClientMap and
			// AspFilter goes by username.
			String username = clientMap.findUserName(peer.getToken());	
			clientMap.removeClient(username);
			AspFilter.getInstance().removeVersionInfo(username);
			DBGMessage.println(2, "notifyPeerOffline : "+username);
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		}
	}
	
	@Override
	public MobileLoginResult mobileLoginRequestReceived(MobileInfoForBridge mobileInfo) {
		MobileLoginResult result = null;
		
		try
		{
			// Each refusal still echoes the mobile token, with success set to false.
			if (mobileInfo.getGid() != gid) {
				DBGMessage.println(0, DebugInfo._FUNC_()+" : "+"mobileInfo unknow gid = "+mobileInfo.getGid());
				result = MobileLoginResult.newBuilder()
						.setMobileToken(mobileInfo.getMobileToken())
						.setSuccess(false)
						.build();
			} else {
				Account account = MainBundle._paraSQLite.searchAccount(mobileInfo.getUsername());
				if (account == null) {
					DBGMessage.println(0,  "don't find account username = "+mobileInfo.getUsername());
					result = MobileLoginResult.newBuilder()
							.setMobileToken(mobileInfo.getMobileToken())
							.setSuccess(false)
							.build();
				} else {
					byte[] passwd = mobileInfo.getPasswd().getBytes();
					// The password string is converted with the platform default charset and
					// compared byte for byte with the stored account password.
					if (!Arrays.equals(passwd, account._passwd)) {
						DBGMessage.println(0, "password error!!!");
						result = MobileLoginResult.newBuilder()
								.setMobileToken(mobileInfo.getMobileToken())
								.setSuccess(false)
								.build();
					} else {
						String username = clientMap.findUserName(mobileInfo.getMobileToken());
						if (username != null) {// token already registered: keep the existing client
							DBGMessage.println(0, username+" : token repeat!!!");
						} else {
							// A new token is stored under the name AccountNameCasting.compose
							// returns for the login name; both new and repeated tokens are
							// answered with success.
							username = AccountNameCasting.compose(mobileInfo.getUsername());
							clientMap.addClient(username, 
							mobileInfo.getMobileToken(), "realy server");
						}
						DBGMessage.println(username+" login");
						result = MobileLoginResult.newBuilder()
								.setMobileToken(mobileInfo.getMobileToken())
								.setSuccess(true)
								.build();
					}		
				}			
			}		
		}
        catch (Exception e)
        {
        	// Any exception leaves result null, and null is what this method returns.
        	DBGMessage.printExcepiton(e);
        }	
		return result;
	}
	
	RelayMessage getRelayMessage() throws InterruptedException {
		// Returns null when nothing arrives within 20 ms.
		return relayMessages.poll(20, TimeUnit.MILLISECONDS);
	}
	
	ClientMap getClientMap() {
		return clientMap;
	}
	
	void clearCache() {
		// Forgets all logged-in clients and pending relay messages together.
		clientMap.clear();
		relayMessages.clear();
	}
}
