/*
 * Runs a day-start routine at most once per window. The first call that passes the timer check
 * runs it at once. Later calls run it only while characters 6 to 9 of the current time string
 * equal "0000", and only once in that window. Each run queues a broadcast timing task, then calls
 * leakage protection handling.
 */
package cn.com.bradenia.ihouse.plcHandle;

import cn.com.bradenia.ihouse.plcHandle.leakage.LeakageProtection;
import cn.com.bradenia.ihouse.plcHandle.task.BroadcastTimingTask;
import cn.com.bradenia.ihouse.plcHandle.task.Task;
import cn.com.bradenia.ihouse.plcHandle.task.TaskManager;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.TimerUtil;

import java.io.IOException;
import java.text.ParseException;

public class DayInit {
	private static DayInit dayInit = new DayInit();
	private boolean isAlreadyDayInit = false ;
	private boolean isFirst = true ;
	private DayInit(){
	}
	public static DayInit getInstance(){
		return dayInit ;
	}
	public void handle() throws ParseException, IOException{
		if(!TimerUtil.checkTimer()) return ;
				
		if(!isFirst) {
			String zeroClock = "0000" ;//零时零分
			String currentClock = TimerUtil.getDateTimeofNow2().substring(6, 10) ;
			//每天只在零时零分一次
			if(currentClock.compareTo(zeroClock)!=0) {
				// Clearing the flag outside the window re-arms the routine for the next "0000"
				// match.
				this.isAlreadyDayInit = false ;
				return ;
			}
			if(isAlreadyDayInit) return ;    
		}		
		DBGMessage.println(2,"day initial......") ;
		this.isFirst = false ;
		this.isAlreadyDayInit = true ;
		//广播式校时
		Task task = new BroadcastTimingTask() ;
		TaskManager.getInstance().addTask(task) ;
		LeakageProtection.getInstance().handle() ;
	}
}
