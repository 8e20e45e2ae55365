/*
 * Spreads energy collection over every breaker. When generateInterfaceProtocolPacket is called, it
 * reads all devices of LeakageProtection.TYPE and each device's breaker map rows. It then queues
 * one CircuitBreakerEnergyTask per row. It returns null, so this task sends nothing itself, and
 * its answer methods return nothing.
 */
package cn.com.bradenia.ihouse.plcHandle.leakage;

import cn.com.bradenia.ihouse.SQLite.LeakageProtectionMap;
import cn.com.bradenia.ihouse.SQLite.PlcNodeUserInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.plcHandle.task.Task;
import cn.com.bradenia.ihouse.plcHandle.task.TaskManager;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.service.Payload;

import java.util.List;

public class LeakageEnergyTask extends Task{

	@Override
	public InterfaceProtocol generateInterfaceProtocolPacket() throws Exception {
		List<PlcNodeUserInfo> nodes = PlcBundle.getDevSQLite().getAllDeviceUserInfoByType(LeakageProtection.TYPE);
		for (int i = 0; i < nodes.size(); i++) {
			PlcNodeUserInfo node = nodes.get(i);
			List<LeakageProtectionMap> cidMap = PlcBundle.getDevSQLite().getLeakageProtectionMapByAid(node.AID);
			for (int j = 0; j < cidMap.size(); j++) {
				// If a constructor throws, both loops stop and the exception propagates. Tasks
				// queued before that point stay queued.
				Task task = new CircuitBreakerEnergyTask(cidMap.get(j));
				TaskManager.getInstance().addTask(task);
			}
		}
		return null;
	}

	@Override
	public Payload generateErrAswPayload() throws SQLiteException {
		return null;
	}

	@Override
	public Payload generateAswPayload(InterfaceProtocol frame) throws Exception {
		return null;
	}

}
