/*
 * Service endpoint with two bounded queues of 10 payloads each. put fills the receive queue and
 * getRecvQueue drains it, while putSendQueue fills the send queue and get drains it. Both fill
 * methods use offer, so a full queue drops the payload and prints a stack trace instead of
 * blocking.
 */
package cn.com.bradenia.ihouse.XmlService;

import cn.com.bradenia.ihouse.service.IService;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class XmlService implements IService{

	private int _type;
	private BlockingQueue<Payload> _recvQueue;//接收队列
	private BlockingQueue<Payload> _sendQueue;
	
	/**
	 * type is stored only so that getType can return it.
	 */
	public XmlService(int type) {
		_type = type;
		_recvQueue = new ArrayBlockingQueue<Payload>(10);
		_sendQueue = new ArrayBlockingQueue<Payload>(10);		
	}
	
	public int getType() {
		return _type;
	}

	@Override
	public void put(Payload payload) {
		boolean ret = _recvQueue.offer(payload);
		if(!ret)
			(new Exception("XmlService: _recvQueue is full!!!")).printStackTrace();
		}
	
	public Payload getRecvQueue(){
		try
		{
			// Waits at most 50 ms. It returns null on timeout, and also after an interrupt once
			// the exception is printed.
			return _recvQueue.poll(50, TimeUnit.MILLISECONDS);
		} catch (final InterruptedException e)
		{
			DBGMessage.printExcepiton(e);
		}
		return null;
	}
	

	@Override
	public Payload get() {
		// Never waits, and returns null when the send queue is empty.
		return _sendQueue.poll();
	}

	public void putSendQueue(Payload payload) {
		boolean ret = _sendQueue.offer(payload);
		if(!ret)
			(new Exception("XmlService:  _sendQueue is full!!!")).printStackTrace();		
	}
}
