/*
 * Keeps a list of PlcService instances and moves payloads between them and callers. getPayload
 * takes turns over their receive queues, and putPayload puts a payload on the send queue of the
 * service whose type equals its stype. Every public method is synchronized on the manager.
 */
package cn.com.bradenia.ihouse.PlcService;

import cn.com.bradenia.ihouse.service.IService;
import cn.com.bradenia.ihouse.service.IServiceType;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;

public class ServiceManager {
	/**
	 * Static, so every ServiceManager instance shares one turn position.
	 */
	private static int _index = 0;
	
	private ArrayList<PlcService> _services;

	public ServiceManager() {
		this._services = new ArrayList<PlcService>();	
	}
	
	/**
	 * Only the three PLC types are added, and other types are ignored. A service of those types
	 * that is not a PlcService throws ClassCastException.
	 */
	public synchronized void addService(IService service) {
		int type = service.getType();
		switch (type) {
		case IServiceType.PLC_TRANSPARENT:
		case IServiceType.PLC_APP2APP:
		case IServiceType.PLC_APP2NET:
			this._services.add((PlcService) service);
			break;
		}
	}
	
	public synchronized void removeService(IService service) {
		int type = service.getType();
		switch (type) {
		case IServiceType.PLC_TRANSPARENT:
		case IServiceType.PLC_APP2APP:
		case IServiceType.PLC_APP2NET:
			this._services.remove(service);
			break;
		}
	}
	
	public synchronized Payload getPayload() {
		// With no services the loop does not run, no modulo by zero happens, and null is returned.
		final int size = this._services.size();
		
		Payload payload = null;
		// 轮询各服务的接收队列，取到第一个非空负载即返回
		for (int i=0; i<size; ++i) {
			// The modulo on each step wraps the index and fits it to a list that has shrunk; for
			// example, with size 3 and _index 5 it reads service 2 and then service 0. Each empty
			// service can wait up to 20 ms while the lock is held.
			_index %= size;
			
			PlcService service = this._services.get(_index++);
			payload = service.getRecvQueue();
			if (payload != null)
				break;
		}
		
		return payload;
	}
	
	public synchronized void putPayload(Payload payload) {
		if (payload != null) {
			// If several services share a type, the first in list order receives the payload.
			PlcService service = findService(payload.getStype());
			if (service == null)
				DBGMessage.println(0, "do not find plcService!!!");
			else
				service.putSendQueue(payload);
		}
	}

	private synchronized PlcService findService(int stype) {
		for (PlcService item : this._services) {
			if (item.getType() == stype)
				return item;
		}
		
		return null;
	}
}
