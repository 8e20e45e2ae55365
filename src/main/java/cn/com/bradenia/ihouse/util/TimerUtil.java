package cn.com.bradenia.ihouse.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间工具, 本地时间.
 * 存库和比较用的时间串格式为 "yyMMddHHmmss"(getDateTimeofNow2), 下标 0-1 年, 2-3 月, 4-5 日,
 * 6-7 时, 8-9 分, 10-11 秒.
 */
public class TimerUtil {
	
	private static final String FORMAT = "yyMMddHHmmss";
	
	/** 早于此时刻说明网关时钟尚未校准 */
	private static final String VALID_TIME = "140101000000";
	
	/**
	 * @return 当前时间, 供调试打印, 如 "2024-03-15 08:30:45.123"
	 */
	public static String getDateTimeofNow() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}
	
	/**
	 * @return 当前时间, "yyMMddHHmmss", 如 "240315083045"
	 */
	public static String getDateTimeofNow2() {
		return new SimpleDateFormat(FORMAT).format(new Date());
	}
	
	/**
	 * 检查网关时钟是否已校准
	 * @return 当前时间不早于 2014-01-01 00:00:00 时为 true
	 */
	public static boolean checkTimer() {
		try {
			return compareTime(getDateTimeofNow2(), VALID_TIME) >= 0;
		} catch (ParseException e) {
			DBGMessage.printExcepiton(e);
			return false;
		}
	}
	
	/**
	 * 比较两个 "yyMMddHHmmss" 时间
	 * @return 负数、0、正数分别表示 time1 早于、等于、晚于 time2
	 * @throws ParseException 格式不对时
	 */
	public static int compareTime(String time1, String time2) throws ParseException {
		SimpleDateFormat fmt = new SimpleDateFormat(FORMAT);
		return fmt.parse(time1).compareTo(fmt.parse(time2));
	}
	
	/**
	 * 两个 "yyMMddHHmmss" 时间的间隔
	 * @return time1 减 time2 的秒数, time1 较早时为负
	 * @throws ParseException 格式不对时
	 */
	public static long getTimeDiff(String time1, String time2) throws ParseException {
		SimpleDateFormat fmt = new SimpleDateFormat(FORMAT);
		return (fmt.parse(time1).getTime() - fmt.parse(time2).getTime()) / 1000L;
	}
	
	/**
	 * @param dateTime "yyMMddHHmmss"
	 * @param seconds 往前推的秒数
	 * @return dateTime 之前 seconds 秒的时刻, "yyMMddHHmmss"
	 * @throws ParseException 格式不对时
	 */
	public static String getPreviousDateTime(String dateTime, long seconds) throws ParseException {
		SimpleDateFormat fmt = new SimpleDateFormat(FORMAT);
		Date date = fmt.parse(dateTime);
		return fmt.format(new Date(date.getTime() - seconds * 1000L));
	}
	
	/**
	 * @param lastHour 往前第几个小时, 1 为上一小时
	 * @return 该小时的时间串, 分秒为0, 如 "240315070000"
	 */
	public static String getLastHourTime(int lastHour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY, -lastHour);
		return new SimpleDateFormat("yyMMddHH").format(c.getTime()) + "0000";
	}
	
	/**
	 * @param lastDay 往前第几天, 1 为昨天
	 * @return 该天的时间串, 时分秒为0, 如 "240314000000"
	 */
	public static String getLastDayTime(int lastDay) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -lastDay);
		return new SimpleDateFormat("yyMMdd").format(c.getTime()) + "000000";
	}
	
	/**
	 * @param lastMonth 往前第几个月, 1 为上个月
	 * @return 该月的时间串, 日时分秒为0, 如 "240200000000"
	 */
	public static String getLastMonthTime(int lastMonth) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -lastMonth);
		return new SimpleDateFormat("yyMM").format(c.getTime()) + "00000000";
	}
}
