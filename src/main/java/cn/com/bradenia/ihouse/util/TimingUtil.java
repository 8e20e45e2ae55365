/*
 * Finds when a Quartz cron expression fires next after a start time. Both times are yyMMddHHmmss
 * strings.
 */
package cn.com.bradenia.ihouse.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.quartz.CronExpression;

/** 定时工具
 */
public class TimingUtil {
	
	private static CronExpression cronEx;
	/**
	 * Synchronized because each call replaces the shared static cronEx. Returns null for null
	 * arguments, an unparseable cron or no later firing. A malformed startTime throws
	 * ParseException.
	 */
	public static synchronized String getNextTime(String cronExpression,String startTime) throws ParseException {
		String ret = null;
		if((cronExpression != null) && (startTime != null)){
			try {
				cronEx = new CronExpression(cronExpression);
			} catch (ParseException e) {
				return ret;
			}
			SimpleDateFormat myfmt = new SimpleDateFormat("yyMMddHHmmss");
			Date startDate = myfmt.parse(startTime);
	    	Date nextData = cronEx.getTimeAfter(startDate);
	        if(nextData != null) {
	        	// Keeps year through minute, the first ten characters, and forces the seconds to
	        	// 00.
	        	ret = myfmt.format(nextData).substring(0, 10) + "00";
	        }
		}
        return ret;
	}
	
	public static void main(String[] args) throws ParseException {
		String nextTime = TimingUtil.getNextTime("Y0 0 0 ? * 7,1,2,3,4,5,6 *".substring(1), TimerUtil.getDateTimeofNow2());
		System.out.println(nextTime==null?"null":nextTime);
	}
}
