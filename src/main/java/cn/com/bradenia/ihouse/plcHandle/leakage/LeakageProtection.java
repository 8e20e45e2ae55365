/*
 * Singleton entry point that schedules the leakage-protection work. handle queues a LeakageMapTask
 * for each device of TYPE, then a single LeakageEnergyTask that later queues per-breaker energy
 * requests. Any exception is logged and ends further queuing.
 */
package cn.com.bradenia.ihouse.plcHandle.leakage;

import cn.com.bradenia.ihouse.SQLite.PlcNodeUserInfo;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.plcHandle.task.Task;
import cn.com.bradenia.ihouse.plcHandle.task.TaskManager;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.List;

/**
 * 任务名称: 对漏电保护器的断路器映射与电能数据进行抓取任务
 *
 */
public class LeakageProtection{

	/**
	 * Device type used to select leakage-protection devices. LeakageEnergyTask reads it too.
	 */
	public static byte[] TYPE = new byte[] {(byte) 0xFF, (byte) 0xFF, 0x19, 0, 0, 0, 0, 0};
	
	private static LeakageProtection instance = new LeakageProtection();
	
	private LeakageProtection() {
	}
	
	public static LeakageProtection getInstance() {
		return instance;
	}
	
	public void handle() {
		try {
			List<PlcNodeUserInfo> nodes = PlcBundle.getDevSQLite().getAllDeviceUserInfoByType(TYPE);
			for (int i = 0; i < nodes.size(); i++) {
				PlcNodeUserInfo node = nodes.get(i);
				Task task = new LeakageMapTask(node.AID);
				TaskManager.getInstance().addTask(task);
			}
			// Added after the loop, so it is queued behind every map task.
			Task task = new LeakageEnergyTask();
			TaskManager.getInstance().addTask(task);
		} catch (Exception e) {
			// If, for example, a node's AID has no row, tasks queued before the failure remain,
			// and the LeakageEnergyTask is not queued.
			DBGMessage.printExcepiton(e);
		}
	}
}
