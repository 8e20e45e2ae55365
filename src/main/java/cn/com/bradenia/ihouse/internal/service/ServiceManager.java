/*
 * Routes payloads between registered services and the gateway's connections, keyed by service
 * type. Inbound payloads go through dispatchPayload to the service whose type matches the
 * payload's stype. obtainDownLinkPayload polls every service once and sends each result on to
 * logged-in clients, TCP servers or the cloud server. The service map is concurrent, so
 * registration may run alongside polling.
 */
package cn.com.bradenia.ihouse.internal.service;

import cn.com.bradenia.ihouse.gateway.Client;
import cn.com.bradenia.ihouse.gateway.Gateway;
import cn.com.bradenia.ihouse.gateway.MainBundle;
import cn.com.bradenia.ihouse.gateway.TcpServerList;
import cn.com.bradenia.ihouse.gateway.cloud.CloudServer;
import cn.com.bradenia.ihouse.service.IService;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.DebugInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceManager {

	/**
	 * One service per type: registering a second service with the same type replaces the first.
	 */
	private Map<Integer, IService> _services = new ConcurrentHashMap<Integer, IService>();

	public void registerService(IService service) {
		_services.put(service.getType(), service);
	}

	public void deregisterService(IService service) {
		DBGMessage.println(DebugInfo._FUNC_() + " : type = "
				+ service.getType());
		_services.remove(service.getType());
	}

	public boolean dispatchPayload(Payload payload) {
		IService service = _services.get(payload.getStype());
		if (service == null) {
			new Exception("service not find, type = " + payload.getStype())
					.printStackTrace();
			return false;
		} else {
			service.put(payload);
			return true;
		}
	}

	/**
	 * Takes at most one payload from each service per call, and skips services that return null.
	 */
	public void obtainDownLinkPayload() {

		for (IService s : _services.values()) {
			Payload payload = s.get();
			if (payload == null)
				continue;
			upDeliveryPayload(payload);
		}

	}

	private void handleEventReport(Payload payload) {
		DBGMessage.println("recieve a event report !!!");
		Gateway.getLoginedClients().dispatchEventReport(payload);
		TcpServerList.getInstance().dispatchEventReport(payload);
		if (MainBundle.CLOUD_SERVER_PLUG)
			CloudServer.getInstance().dispatchEventReport(payload);
	}

	private void upDeliveryPayload(Payload payload) {

		String username = payload.getUsername();

		// A payload without a username is an event report, so it is broadcast instead of sent to
		// one user.
		if (username == null) {
			handleEventReport(payload);
			return;
		}

		if (payload.isForword()) {
			TcpServerList.getInstance().obtainDownLinkPayload(payload);
			if (MainBundle.CLOUD_SERVER_PLUG)
				CloudServer.getInstance().obtainDownLinkPayload(payload);
		} else {
			// If the named user is not logged in, the payload is dropped.
			Client client = Gateway.getLoginedClients().find(username);
			if (client == null)
				return;
			client.getMessageHandler().addDownlinkPayloads(payload);
		}
	}

}
