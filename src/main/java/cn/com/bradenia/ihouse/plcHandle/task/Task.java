/*
 * Base for one PLC operation. A subclass supplies the frame to send, a payload for a timeout and a
 * payload for a received frame. The base keeps a state and the creation time that isTimeout
 * measures from.
 */
package cn.com.bradenia.ihouse.plcHandle.task;

import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.service.Payload;

/**
 * 任务，一个任务就是执行一个操作
 *
 */
public abstract class Task{
	private TaskStateEnum _state = TaskStateEnum.BEGINING;
	/**
	 * Fixed when the object is created, not when a frame is sent.
	 */
	private final long _recvTime = System.currentTimeMillis();
	
	/**
	 * Default of 60000 ms, which subclasses can change. With the default, a task created at 10000
	 * ms reports a timeout from 70001 ms onward.
	 */
	protected long _waitTime = 60000L;
	
	/**
	 * 生成协议帧，如果不需要发送，则返回为null
	 */
	public abstract InterfaceProtocol generateInterfaceProtocolPacket() throws Exception;
	
	/**
	 * 生成超时返回的错误应答载荷
	 */
	public abstract Payload generateErrAswPayload() throws SQLiteException;
	
	/**
	 * 根据收到的具体帧生成应答载荷
	 */
	public abstract Payload generateAswPayload(InterfaceProtocol frame) throws Exception;
	
	public boolean isAnswer() {
		return false;
	}
	
	/**
	 * The comparison is strictly greater, so exactly _waitTime elapsed is not yet a timeout.
	 */
	public boolean isTimeout() {
		long now = System.currentTimeMillis();
		return (now - _recvTime) > _waitTime;
	}
	
	public boolean isStartNetwork() {
		return false;
	}

	public TaskStateEnum getState() {
		return _state;
	}

	public void setState(TaskStateEnum state) {
		_state = state;
	}
}
