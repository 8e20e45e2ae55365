/*
 * Singleton that adds a KeepLiveTask to TaskManager at most once per INTERVAL_TIME, measured with
 * TimerUtil.getTimeDiff between the current timestamp and the last send. A probe is only sent when
 * handle() is called.
 */
package cn.com.bradenia.gateway.android.usb;

import cn.com.bradenia.ihouse.plcHandle.task.Task;
import cn.com.bradenia.ihouse.plcHandle.task.TaskManager;
import cn.com.bradenia.ihouse.util.TimerUtil;

import java.io.IOException;
import java.text.ParseException;

public class UsbKeepLive {
	private static UsbKeepLive	keepLive		= new UsbKeepLive();
	private static long INTERVAL_TIME = 600;
	
	private String lastKeepLiveTime;

	private UsbKeepLive() {
		// Starting the clock at construction means the first task is queued only after one full
		// interval has passed.
		lastKeepLiveTime = TimerUtil.getDateTimeofNow2();
	}
	
	public static UsbKeepLive getInstance() {
		return keepLive;
	}
	
	public void handle() throws ParseException, IOException {
		String now = TimerUtil.getDateTimeofNow2();
		if(TimerUtil.getTimeDiff(now, lastKeepLiveTime) >= INTERVAL_TIME) {
			// The timestamp is set before addTask, so if addTask throws, the next attempt still
			// waits a full interval.
			lastKeepLiveTime = now;
			Task task = new KeepLiveTask();
			TaskManager.getInstance().addTask(task);
		}
	}
}
