/*
 * Links a touch-panel key, given by aid and channel, to a target aid and channel. All four are
 * public mutable ints. equals and hashCode use all four, so two links from the same key to
 * different targets stay distinct.
 */
package cn.com.bradenia.ihouse.SQLite;

public class TouchSwitch {

	/**
	 * Leaves all four fields at 0.
	 */
	public TouchSwitch(){
		
	}
	public int _aid;  //触摸屏的aid
	public int _channel; //触摸按键的通道
	/**
	 * Target side of the link, which pairs with the target channel below.
	 */
	public int _targetAid; 
	public int _targetChannel;
	public TouchSwitch(int aid, int channel, int targetAid, int targetChannel){
		_aid = aid;
		_channel = channel;
		_targetAid = targetAid;
		_targetChannel = targetChannel;
	}
	


	
	@Override
	public boolean equals(Object obj){
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TouchSwitch other = (TouchSwitch) obj;
        if(_aid != other._aid)
        	return false;
        if(_channel != other._channel)
        	return false;
        if(_targetAid != other._targetAid)
        	return false;
        if(_targetChannel != other._targetChannel)
        	return false;
        return true;
		
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(_aid, _channel, _targetAid, _targetChannel);
	}
}
