/*
 * A service with two bounded Payload queues of ten each. put fills the receive queue, which
 * ServiceManager drains with getRecvQueue; putSendQueue fills the send queue, which get drains.
 * _type is the key ServiceManager uses to route send payloads, and the activate methods can switch
 * it; the deactivate methods do nothing.
 */
package cn.com.bradenia.ihouse.PlcService;

import cn.com.bradenia.ihouse.service.IService;
import cn.com.bradenia.ihouse.service.IServiceType;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class PlcService implements IService {	
	private int _type;
	private BlockingQueue<Payload> _recvQueue;
	private BlockingQueue<Payload> _sendQueue;


	public PlcService(int type) {
		this._type = type;

		this._recvQueue = new ArrayBlockingQueue<Payload>(10);
		this._sendQueue = new ArrayBlockingQueue<Payload>(10);
	}

	public int getType() {
		return this._type;
	}

	@Override
	public void put(Payload payload) {
		// Non-blocking: when the queue is full the payload is dropped and a stack trace is
		// printed, without throwing.
		boolean ret = this._recvQueue.offer(payload);
		if (!ret)
			new Exception("plcService<" + this._type + "> _recvQueue is full!!!").printStackTrace();
	}

	public Payload getRecvQueue() {
		Payload payload = null;

		try {
			// Waits up to 20 ms and returns null on timeout or on interrupt.
			payload = this._recvQueue.poll(20L, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			DBGMessage.printExcepiton(e);
		}

		return payload;
	}

	@Override
	public Payload get() {
		// Returns null at once when the queue is empty.
		return this._sendQueue.poll();
	}


	public void putSendQueue(Payload payload) {
		boolean ret = this._sendQueue.offer(payload);
		if (!ret)
			new Exception("plcService<" + this._type + "> _sendQueue is full!!!").printStackTrace();
	}

	/**
	 * A service already added to ServiceManager stays in its list after this change, but
	 * findService then matches it by the new type.
	 */
	public void app2netActivate() {
		
		this._type = IServiceType.PLC_APP2NET;
		
	}

	public void app2netDeactivate() {
	}

	public void app2appActivate() {
		this._type = IServiceType.PLC_APP2APP;			
	}

	public void app2ppDeactivate() {

	}

	public void transparentActivate() {
		this._type = IServiceType.PLC_TRANSPARENT;
		
	}

	public void transparentDeactivate() {
	}

}
