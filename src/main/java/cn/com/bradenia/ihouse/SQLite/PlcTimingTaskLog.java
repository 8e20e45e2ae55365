/*
 * Records one firing of a timing task: the task number, an int result and the fired time as a
 * string. One constructor stamps the current time and the other takes a given time. equals and
 * hashCode cover all three fields and require firedTime to be non-null.
 */
package cn.com.bradenia.ihouse.SQLite;

import cn.com.bradenia.ihouse.util.TimerUtil;

public class PlcTimingTaskLog {

	private int		taskNo;
	private int		result;
	private String	firedTime;

	public PlcTimingTaskLog(int taskNo, int result) {
		super();
		this.taskNo 		= taskNo;
		this.result 		= result;
		// The time comes from TimerUtil.getDateTimeofNow2 at the moment of construction.
		this.firedTime 		= TimerUtil.getDateTimeofNow2();
	}

	public PlcTimingTaskLog(int taskNo, String firedTime, int result) {
		super();
		this.taskNo 		= taskNo;
		this.result 		= result;
		this.firedTime 		= firedTime;
	}

	public int getTaskNo() {
		return taskNo;
	}

	public String getFiredTime() {
		return firedTime;
	}

	public int getResult() {
		return result;
	}

	@Override
	public String toString() {
		return	"PlcTimingTaskLog[" +
				taskNo + ","	 +
				firedTime + ","	 +
				result + "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PlcTimingTaskLog other = (PlcTimingTaskLog) obj;
		if (taskNo != other.taskNo)
			return false;
		if(firedTime.compareTo(other.firedTime) != 0)
			return false;
		if(result != other.result)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Example: taskNo 3, an empty firedTime and result 0 give 527+3=530, then 31*530+0=16430.
		int result = 31*17 + taskNo;
		for(int i=0; i<firedTime.length(); i++)
			result = 31*result + firedTime.charAt(i);
		result = 31*result + this.result;
		return result;
	}
}
