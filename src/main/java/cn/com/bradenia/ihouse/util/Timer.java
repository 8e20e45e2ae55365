/*
 * Repeating millisecond timer polled by isReady, which reports true on its first call.
 */
package cn.com.bradenia.ihouse.util;

/** 定时器,循环模式
 */
public class Timer {
	
	/**
	 * 构造Timer定时器, 约定每隔 interval 时间 tick运行一次 ， 即每隔 interval 到了后更新 next   
	 */
	public Timer(long time) {
		interval = time;
		begin = System.currentTimeMillis();
		next = begin;
	}
	
	public boolean isReady() {
		boolean ret = false;
		long now = System.currentTimeMillis();
		if(next > now) {
			ret = false;
		}else{
			// With interval 1000, next 5000 and now 7500, 6000 is still past, so next becomes
			// 8500. Missed ticks are skipped, not replayed.
			next +=  interval;
			next = (next > now) ? next : now + interval;
			ret = true;
		}
		return ret;
	}
	
	private final long interval;
	private final long begin;
	private long next;
}
