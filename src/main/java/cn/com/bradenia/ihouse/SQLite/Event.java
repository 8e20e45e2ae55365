/*
 * A device event made of an aid, a timestamp string and raw frame bytes, built through two
 * factories, one of which stamps the current time from TimerUtil. equals requires aid, time and
 * frame contents to match, while hashCode uses only aid and time, so equal events still hash
 * alike. main checks that two events built separately with the same fields act as the same HashMap
 * key.
 */
package cn.com.bradenia.ihouse.SQLite;

import cn.com.bradenia.ihouse.util.TimerUtil;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 设备事件实体。<br>
 * 
 */
public class Event {
	
	private int aid;	
	private String time;
	private byte[] frame;
	
	public static Event createEvent(int aid, byte[] frame) {
		String time = TimerUtil.getDateTimeofNow2();
		return new Event(aid, time, frame);
	}

	public static Event createEvent(int aid, String time, byte[] frame) {
		return new Event(aid, time, frame);
	}

	private Event(int aid, String time, byte[] frame) {
		this.aid = aid;
		this.time = time;
		this.frame = frame;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("EVENT[");
		sb.append(aid+",");
		sb.append(time+",");
		if(frame != null)
			sb.append(ToolFunc.hex2String(frame));
		sb.append("]");
		
		return sb.toString();
	}

	public int getAid() {
		return aid;
	}

	public String getTime() {
		return time;
	}

	public byte[] getFrame() {
		return frame;
	}

	/**
	 * 哈希值只由aid和time计算，frame不参与。
	 */
	@Override
	public int hashCode() {
		// Folds in aid, then each char of time, with 31. For example, aid 1 and time "12" give
		// 528, then 528*31+'1' = 16417, then 16417*31+'2' = 508977. time must be non-null here and
		// in equals.
		int result = 31 * 17 + aid;
		for (int i=0; i<this.time.length(); i++) {
			result = 31*result + this.time.charAt(i);			
		}

		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Event other = (Event) obj;
		if (this.aid != other.aid)
			return false;
		
		if (this.time.compareTo(other.time) != 0)
			return false;
		
		// Arrays.equals treats two null frames as equal, which is the case main relies on.
		if (!Arrays.equals(this.frame, other.frame))
			return false;
		
		return true;
	}
	
	
	public static void main(String [] args) {
		// main can call the private constructor directly because it is in the same class.
		Event e = new Event(1, "140911172900",null);
		Event e2 = new Event(1, "140911172900",null);
		Map<Event,Integer> map = new HashMap<Event, Integer>();
		map.put(e, e.getAid());
		System.out.println(e.equals(e2));
		System.out.println(map.containsKey(e2));
		System.out.println(e.hashCode());
		System.out.println(e2.hashCode());
		
	}
}
