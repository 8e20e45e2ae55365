/*
 * Runs a scheduled timing item as a queue task. The constructor looks up the target node by AID,
 * and generateInterfaceProtocolPacket builds the frame from the item's frame body. Each terminal
 * state change writes a log row for the item to the timing database. Both answer builders return
 * null, so no reply payload is produced.
 */
package cn.com.bradenia.ihouse.plcHandle.task;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.PlcTimingItem;
import cn.com.bradenia.ihouse.SQLite.PlcTimingTaskLog;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.plcHandle.InterfaceProtocolPacket;
import cn.com.bradenia.ihouse.plcHandle.PlcPara;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.ApplicationProtocol;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;

public class TimingTask extends Task {
	
	private PlcNodeInfo node;
	private PlcTimingItem item;
	/**
	 * Kept here because getState and setState are overridden.
	 */
	private TaskStateEnum state = TaskStateEnum.BEGINING;

	public TimingTask(PlcTimingItem item) throws Exception {
		this.item = item;
		node = PlcBundle.getDevSQLite().searchPlcNode("AID", item.getAid());
	}

	@Override
	public InterfaceProtocol generateInterfaceProtocolPacket() throws Exception {
		ApplicationProtocol ap = new ApplicationProtocol(PlcPara.COORDINATOR_AID, item.getAid(), item.getFrameBody());
		InterfaceProtocol packet = InterfaceProtocolPacket.sendNodeInfo(node, ap);
		// A group target gets a try count of 0; a single node gets 1.
		if(item.getAid() == PlcPara.GROUP_TARGET_AID) { // 组播
			packet.setTryCount(0);
		} else {
			packet.setTryCount(1);
		}
		return packet;
	}

	@Override
	public Payload generateAswPayload(InterfaceProtocol frame) throws Exception {
		return null;
	}

	@Override
	public Payload generateErrAswPayload() throws SQLiteException {
		return null;
	}

	@Override
	public TaskStateEnum getState() {
		return this.state;
	}

	@Override
	public void setState(TaskStateEnum state) {
		this.state = state;
		try {
			// SUCCESS logs result 0, TIMEOUT logs 1, and ABNORMAL keeps -1. BEGINING and RUNNING
			// return without logging.
			int result = -1;
			if (state == TaskStateEnum.SUCCESS) {
				result = 0;
			} else if (state == TaskStateEnum.TIMEOUT) {
				result = 1;
			} else if (state == TaskStateEnum.ABNORMAL) {
			} else {
				return;
			}
			// The log row is keyed by the item's task number and next time. A database error is
			// only printed, and the new state remains set.
			PlcTimingTaskLog log = new PlcTimingTaskLog(item.getTaskNo(), item.getNextTime(), result);
			PlcBundle.getTimingSQLite().addTimingTaskLog(log);
		} catch (SQLiteException e) {
			DBGMessage.printExcepiton(e);
		}
	}

}
