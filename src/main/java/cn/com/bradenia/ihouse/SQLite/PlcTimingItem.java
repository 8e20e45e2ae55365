/*
 * Holds one scheduled PLC timing task: a task number, an aid, a raw frame body, fire and next
 * times as strings, a priority, a state and a description. After construction, only nextTime can
 * change. equals compares every field, byte arrays by content and strings with compareTo. hashCode
 * folds in the same fields, so equals and hashCode throw NullPointerException if the frame body or
 * any string is null.
 */
package cn.com.bradenia.ihouse.SQLite;

import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.Arrays;

public class PlcTimingItem {

	private int					taskNo;
	private int					aid;
	private byte[]				frameBody;
	private String				fireTime;
	private String				nextTime;
	private int					priority;
	private int					state;
	private String				description;

	/**
	 * The seven-argument form always sets priority to 0. The eight-argument form below takes it
	 * from the caller.
	 */
	public PlcTimingItem(int taskNo, int aid, byte[] frameBody, String fireTime, String nextTime, int state, String description) {
		super();
		this.taskNo = taskNo;
		this.aid = aid;
		// The array reference is stored as given, so later writes to it by the caller change this
		// item's toString, equals and hashCode.
		this.frameBody = frameBody;
		this.fireTime = fireTime;
		this.nextTime = nextTime;
		this.priority = 0;
		this.state = state;
		this.description = description;
	}

	public PlcTimingItem(int taskNo, int aid, byte[] frameBody, String fireTime, String nextTime, int priority, int state, String description) {
		super();
		this.taskNo = taskNo;
		this.aid = aid;
		this.frameBody = frameBody;
		this.fireTime = fireTime;
		this.nextTime = nextTime;
		this.priority = priority;
		this.state = state;
		this.description = description;
	}

	public int getTaskNo() {
		return taskNo;
	}

	public int getAid() {
		return aid;
	}

	public byte[] getFrameBody() {
		return frameBody;
	}

	public String getFireTime() {
		return fireTime;
	}

	public String getNextTime() {
		return nextTime;
	}

	public void setNextTime(String nextTime) {
		this.nextTime = nextTime;
	}

	public int getPriority() {
		return priority;
	}

	public int getState() {
		return state;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		// The label reads PlcTimingTask. The frame body is printed as hex through
		// ToolFunc.hex2String.
		return	"PlcTimingTask[" +
				taskNo + ","	 +
				aid	+ ","		 +
				ToolFunc.hex2String(frameBody) + ","	 +
				fireTime + ","	 +
				nextTime + ","	 +
				priority + ","	 +
				state + ","	 +
				description + "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PlcTimingItem other = (PlcTimingItem) obj;
		if (taskNo != other.taskNo)
			return false;
		if (aid != other.aid)
			return false;
		if (!Arrays.equals(frameBody, other.frameBody))
			return false;
		if (fireTime.compareTo(other.fireTime) != 0)
			return false;
		if(nextTime.compareTo(other.nextTime) != 0)
			return false;
		if(priority != other.priority)
			return false;
		if (state != other.state)
			return false;
		if(description.compareTo(other.description) != 0)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// The taskNo, aid, byte, priority and state steps add 31*result plus the value onto
		// result. Each string character replaces result with 31*result plus the char, and int
		// overflow wraps. Example: taskNo 1 gives 17+527+1=545, then aid 2 gives
		// 545+31*545+2=17442.
		int result = 17;
		result += 31*17 + taskNo;
		result += 31*result + aid;
		for(int i=0; i<frameBody.length; i++)
			result += 31*result + frameBody[i];
		for(int i=0; i<fireTime.length(); i++)
			result = 31*result + fireTime.charAt(i);
		for(int i=0; i<nextTime.length(); i++)
			result = 31*result + nextTime.charAt(i);
		result += 31*result + priority;
		result += 31*result + state;
		for(int i=0; i<description.length(); i++)
			result = 31*result + description.charAt(i);
		return result;
	}
}
