/*
 * Runs the gateway's session with a relay (bridge) server. initial connects and logs in with the
 * gateway id and a token, and each call to handle then moves one pass of traffic. In a pass, one
 * message taken from the RelayServerListener queue is dispatched through the MessageHandler,
 * queued downlink payloads are encoded, and every collected packet is sent to its user's token as
 * a service-1 relay message. The listener's ClientMap links usernames and mobile tokens both ways,
 * and a closed connection sets the cloud server back to reconnecting to the entry server.
 */
package cn.com.bradenia.ihouse.gateway.cloud;

import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;

import com.bradenia.portal.ipc.api.GatewayInfoForBridge;
import com.bradenia.portal.ipc.api.LoginResultFromBridge;
import com.bradenia.portal.ipc.api.ServiceMessage;
import com.bradenia.river.portal.bridge.ipc.api.BridgeClient;
import com.bradenia.river.portal.bridge.ipc.service.relay.RelayCodec;
import com.bradenia.river.portal.bridge.ipc.service.relay.RelayMessage;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Iterator;

import org.apache.avro.AvroRemoteException;

public class RelayServer {

	private InetSocketAddress addr;
	private BridgeClient client;
	private final MessageHandler message = new MessageHandler(true);  //报文解析
	/**
	 * Static, so every instance shares one gid and each constructor overwrites it.
	 */
	private static long gid;	
	private final byte[] certificate;
	private final RelayServerListener listener;
	
	public RelayServer(byte[] rootCer, int id, RelayServerListener rsl) { 
		certificate = rootCer;
		// Masks the id as unsigned; for example, -2 becomes 4294967294.
		gid = 0xFFFFFFFFL & id;
		listener = rsl;		
	}
	
	/**
	 * Connect to the given relay server and log the gateway in
	 */
	LoginResultFromBridge initial(String relayAddr, String token) throws Exception {
		String[] ip_port = relayAddr.split(":");
		addr = new InetSocketAddress(ip_port[0], Integer.parseInt(ip_port[1]));
	
		client = BridgeClient.getPadGatewayBridgeClient(addr, null, certificate, CloudServer.CERT_PASSWD, -1L, listener);
		// Registered before login, so a close at any point after this makes Connection switch the
		// cloud server to reconnecting.
		client.setConnectionStateListener(new Connection());
		LoginResultFromBridge resultFromBridge = client.gatewayLogin(new GatewayInfoForBridge(gid, token));
		
		DBGMessage.println(resultFromBridge.toString());
		return resultFromBridge;
	}
	
	/**
	 * Take one received relay message and handle its data
	 */
	void handleRelayMessage() throws Exception {
		// Waits at most 20 ms, so a pass handles at most one relay message.
		RelayMessage relayMessage = listener.getRelayMessage();
		String username = null;
		if (relayMessage != null) {
			username = listener.getClientMap().findUserName(relayMessage.getMobiletoken());
			// An unknown token is only logged; the data is still handled, with a null username.
			if (username == null)
				DBGMessage.println(0, "unknown token : "+relayMessage.getMobiletoken());

			java.nio.ByteBuffer bb = relayMessage.getData();
			int remaining = bb.remaining();
			if (remaining < 0) {
				DBGMessage.println(0, "Bytebuffer len < 0");
			} else {
				byte[] data = new byte[remaining];
				bb.get(data);

				DBGMessage dataMsg = new DBGMessage(2, "recv msg ", data, addr);
				dataMsg.print();
				
				//handle data
				message.handle(username, data);
			}
		}
	}
	
	void handle() {
		/** Process all received messages */
		try {
			handleRelayMessage();
			message.obtainHandleDownlinkPayloads();
			sendMsg();
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		}			
	}
	
	/**
	 * Send all queued messages to the relay server
	 * @throws UnsupportedEncodingException
	 * @throws AvroRemoteException
	 */
	public void sendMsg() throws UnsupportedEncodingException, AvroRemoteException
	{
		// Entries whose user has no token are skipped, and the clear below drops them anyway.
		for (DBGMessage entry : message.getMsgMap())
		{
			String token = listener.getClientMap().findToken(entry._userName);
			if (token == null) {
				DBGMessage.println(1 ,"token is not exist");
				continue;
			}
			entry._sockAddr = addr;
			entry.print();
			// Service id 1 matches the id RelayServerListener accepts for relay messages.
			RelayMessage msg = new RelayMessage(gid, token,ByteBuffer.wrap(entry._msg));
			ServiceMessage serviceMessage = ServiceMessage
					.newBuilder().setServiceId(1)
					.setServicePack(RelayCodec.encode(msg)).build();
			client.sendMessage(serviceMessage);
		}

		message.getMsgMap().clear();
	}
	
	/**
	 * 分发不知道来源的事件报文
	 */
	void dispatchEventReport(Payload payload) {	
		//向所有的手机客户端发送报文
		String username;
		for (Iterator<String> iterator = listener.getClientMap().getUserNameSet().iterator(); iterator.hasNext();) {
			username = iterator.next();
			// The shared payload is relabelled for each user before copying, so each queued copy
			// carries its own username and the passed payload ends with the last one.
			payload.setUsername(username);
			message.addDownlinkPayloads(payload.copyFactory());
		}		
	}
		
	/**
	 * Queue a payload for sending if its user is logged in
	 */
	public void obtainDownLinkPayload(Payload payload) {
		
		String username = payload.getUsername();
		String token = listener.getClientMap().findToken(username);
		if (token != null) {
			// Payloads for users without a token are not queued.
			message.addDownlinkPayloads(payload);
		}
	}
	
	boolean isClosed() {
		if (client != null)
			return  client.isClosed();
		// Reports closed when initial has not yet created a client.
		return true;
	}
	
	void close() {
		if (client != null && !client.isClosed())
			client.close();
	}
	
	/**
	 * clear queued outgoing messages and downlink payloads
	 */
	void clearCache() {
		message.getMsgMap().clear();
		message.clearDownlinkPayloads();
	}
	
	private static class Connection implements BridgeClient.ConnectionStateListener {
		@Override
		public void connectClosed() {
			DBGMessage.println(2, "connectClosed");
			CloudServer.getInstance().setState(CloudServerState.RECONNECT_ENTRY_SERVER);
		}
	}
}
