/*
 * Holds one frozen reading for an (aid, cbid) pair: a time string and raw data bytes. Instances
 * are built only through the static factories. The hour, day and month factories ask TimerUtil for
 * a time relative to now, with the range checked first where a count is passed. The "Null"
 * factories use the three-argument constructor, so data becomes four 0xee bytes. There are no
 * setters, but getData hands back the stored array itself.
 */
package cn.com.bradenia.ihouse.SQLite;

import cn.com.bradenia.ihouse.util.TimerUtil;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.text.ParseException;
import java.util.Arrays;

public class FreezeData {
    private int aid;
    private int cbid;
    private String time;
    private byte[] data;
    
    public static FreezeData createHourFreeze(int aid, int cbid,
            int lastHour, byte[] data) throws ParseException {
        // The hour must be 1 to 24. For example, 0 or 25 throws IllegalArgumentException before
        // TimerUtil is called.
        if(lastHour < 1 || lastHour > 24) {
            throw new IllegalArgumentException("last hour :"+lastHour);
        }
        String time = TimerUtil.getLastHourTime(lastHour);
        return new FreezeData(aid, cbid, time, data);
    }
    
    public static FreezeData createNullHourFreeze(int aid, int cbid,
            int lastHour) throws ParseException {
        if(lastHour < 1 || lastHour > 24) {
            throw new IllegalArgumentException("last hour :"+lastHour);
        }
        String time = TimerUtil.getLastHourTime(lastHour);
        return new FreezeData(aid, cbid, time);
    }
    
    /**
     * Always freezes the previous day (count 1), so no range check is needed here.
     */
    public static FreezeData createLastDayFreeze(int aid, int cbid, byte[] data) 
    throws ParseException {        
        String time = TimerUtil.getLastDayTime(1);
        return new FreezeData(aid, cbid, time, data);
    }
    
    public static FreezeData createNullDayFreeze(int aid, int cbid,
            int lastDay) throws ParseException {
        // Day counts 1 to 60 are accepted. Months below are limited to 1 to 12.
        if(lastDay < 1 || lastDay > 60) {
            throw new IllegalArgumentException("last day :"+lastDay);
        }
        String time = TimerUtil.getLastDayTime(lastDay);
        return new FreezeData(aid, cbid, time);
    }
    
    public static FreezeData createLastMonthFreeze(int aid, int cbid, 
            byte[] data) throws ParseException {
        String time = TimerUtil.getLastMonthTime(1);
        return new FreezeData(aid, cbid, time, data);
    }
    
    public static FreezeData createNullMonthFreeze(int aid, int cbid,
            int lastMonth) throws ParseException {
        if(lastMonth < 1 || lastMonth > 12) {
            throw new IllegalArgumentException("last month :"+lastMonth);
        }
        
        String time = TimerUtil.getLastMonthTime(lastMonth);
        return new FreezeData(aid, cbid, time);        
    }
    
    /**
     * Does no validation, so time and data may be null. equals and toString both handle those
     * nulls.
     */
    public static FreezeData createFreeze(int aid, int cbid,
    String time, byte[] data) {
        return new FreezeData(aid, cbid, time, data);
    }
    
    private FreezeData(int aid, int cbid, String time, byte[] data) {
        this.aid = aid;
        this.cbid = cbid;
        this.time = time;
        this.data = data;
    }
    
    /** 无数据时以 0xee 填充 */
    private FreezeData(int aid, int cbid, String time) {
        this.aid = aid;
        this.cbid = cbid;
        this.time = time;
        // Fills in for missing readings. A null freeze compares equal to a data freeze only if
        // that freeze also carries exactly these four 0xee bytes.
        this.data = new byte[]{(byte)0xee, (byte)0xee, 
                (byte)0xee, (byte)0xee,};
    }

    public int getAid() {
        return aid;
    }

    public int getCbid() {
        return cbid;
    }

    public String getTime() {
        return time;
    }

    public byte[] getData() {
        return data;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FreezeData[");
        sb.append(aid+",");
        sb.append(cbid+",");
        sb.append(time+",");
        // When data is null, the hex part is skipped, giving for example "FreezeData[1,0,null,]".
        if(null != data) {
            sb.append(ToolFunc.hex2String(data));
        }
        sb.append("]");
        return sb.toString();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        if (getClass() != obj.getClass()) { return false; }
        final FreezeData other = (FreezeData)obj;
        if (this.aid != other.aid) { return false; }
        if (this.cbid != other.cbid) { return false; }
        // A null time matches only another null time. Two non-null times must have compareTo equal
        // to 0, which means identical contents.
        if (this.time == null && other.time != null) { return false; }
        else if (this.time != null && other.time == null) { return false; }
        else if (this.time != null && other.time != null) {
            if(this.time.compareTo(other.time) != 0) {
                return false;
            }
        }
        // Compares the array contents, and two null arrays count as equal.
        if (!Arrays.equals(this.data, other.data)) { return false; }            
        return true;
    }
    
    @Override
    public int hashCode() { 
        // data is left out of the hash; that is consistent because equal objects already share
        // aid, cbid and time. With aid 1, cbid 0 and a null time: 17 becomes 31*17+1=528, then
        // 31*528+0=16368.
        int result = 17;
        result = 31 * result + aid;
        result = 31 * result + cbid;
        if(this.time != null) {
            for(int i = 0; i < this.time.length(); i++){
                result = 31 * result + this.time.charAt(i);
            }
        }
        return result;
    }
    
    /**
     * Prints one freeze, then equals results true, false, false, true (the null-time freeze
     * against itself), then a null month freeze three months back.
     */
    public static void main(String[] args) throws ParseException {
        FreezeData frezze = null;
        FreezeData freze1;
        frezze = FreezeData.createLastDayFreeze(1, 0, new byte[]{1,2});
        freze1 = FreezeData.createLastDayFreeze(1, 0, new byte[]{1,2});
        System.out.println(frezze);
        System.out.println(frezze.equals(freze1));        
        freze1 = FreezeData.createFreeze(1, 0, null, null);
        System.out.println(frezze.equals(freze1));
        System.out.println(freze1.equals(frezze));
        System.out.println(freze1.equals(freze1));
        frezze = FreezeData.createNullMonthFreeze(1, 0, 3);
        System.out.println(frezze);
    }
}
