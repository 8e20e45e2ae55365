/*
 * Multiplexes serial channels, each a Comm keyed by its dll name, for frame reads and writes, and
 * drops frames that arrive more than once. read polls every channel, queues only non-duplicate
 * frames, and returns the oldest queued one. Returned frames longer than 8 bytes are kept for
 * about one second so late copies from another channel are still caught. write goes to the default
 * channel, or to every channel when the default name is "all".
 */
package cn.com.bradenia.ihouse.plcHandle;

import cn.com.bradenia.gateway.android.usb.Comm;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.DebugInfo;
import cn.com.bradenia.ihouse.util.TimerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlcComm {
	private static PlcComm _comm = new PlcComm(115200,(byte)0x6e) ;
	private String _defaultComm ;
	private final Map<String,Comm> _commList = new HashMap<String,Comm>() ;
	/**
	 * Received frames waiting to be returned by read, oldest first.
	 */
	private final List<CommData> _packetList = new ArrayList<CommData>() ;
	//为了防止多通道下重复接收
	private final List<CommData> _oldPacketList = new ArrayList<CommData>() ;
	public static PlcComm getInstance(){
		return _comm ;
	}
	private PlcComm(int baud,byte parity){
		initial() ;
	}
	/**
	 * Registers a new Comm under its dll name, replacing any entry with that name, and makes it
	 * the default.
	 */
	public void initial(){
		Comm comm = new Comm() ;
		_commList.put(comm.getDllname(),comm) ;
		System.out.println(comm.getDllname()) ;
		_defaultComm = comm.getDllname() ;
	}
	public CommData read() throws Exception{
		CommData data = null ;
		// Expiry runs first, so frames older than 1000 ms no longer count as duplicates in this
		// poll.
		checkExpriedPacket() ;
		Collection<Comm> collector = _commList.values() ;
		for(Comm comm:collector){
			byte[] packet = comm.read() ;
			if(packet!=null){
				DBGMessage.printMsg(4
						, TimerUtil.getDateTimeofNow()+" "+comm.getDllname()+": "
						,packet) ;
				// isRepeat parses every incoming frame with the default port name, whichever
				// channel it came from.
				if(!this.isRepeat(packet))
					_packetList.add(new CommData(comm.getDllname(),packet)) ;
				else
					DBGMessage.println(4,"repeat") ;
			}
		}
		if(!_packetList.isEmpty()) {
			// At most one frame is returned per call, and the rest stay queued for later calls.
			// Frames of 8 bytes or less are not remembered after being returned.
			data = _packetList.remove(0) ;
			if(data._data.length>0x08)
				_oldPacketList.add(data) ;
		}
		return data ;
	}
	/**
	 * A frame counts as a repeat when its control byte and payload bytes equal those of a queued
	 * or recently returned frame. If any parse yields null, an exception is thrown and propagates
	 * out of read.
	 */
	private boolean isRepeat(byte[] packet) throws Exception{
		InterfaceProtocol frame2 = InterfaceProtocol.parse(_defaultComm,packet) ;
		for(CommData data : _packetList){
			InterfaceProtocol frame1 = InterfaceProtocol.parse(data._port,data._data) ;
			if(frame1==null||frame2==null)
				throw new Exception("frame parse error") ;
			if(frame1.getCtrl()==frame2.getCtrl()
					&&Arrays.equals(frame1.getPayload()
							,frame2.getPayload())){
				return true ;
			}
		}
		for(CommData data : _oldPacketList){
			InterfaceProtocol frame1 = InterfaceProtocol.parse(data._port,data._data) ;
			if(frame1==null||frame2==null)
				throw new Exception("frame parse error") ;
			if(frame1.getCtrl()==frame2.getCtrl()
					&&Arrays.equals(frame1.getPayload(),frame2.getPayload())){
				return true ;
			}
		}
		return false ;
	}
	private void checkExpriedPacket(){
		long now = new Date().getTime() ;
		// Removal happens in a second pass so the list is not changed while the for-each loop
		// iterates it.
		List<CommData> delList = new ArrayList<CommData>() ;
		for(CommData data : _oldPacketList){			
			if(now-data._time>1000){
				delList.add(data) ;
			}
		}
		for(CommData data : delList){
			_oldPacketList.remove(data) ;
		}
	}
	public int write(String port,byte[] data){
		// The port argument does not choose the target, which is always the default name. With
		// "all", the value returned is the count from the last channel written. An unknown name
		// returns -1.
		String target = _defaultComm ;
		int numb = 0 ;
		
		if(target.compareTo("all")==0){
			Collection<Comm> collector = _commList.values() ;
			for(Comm comm : collector){
				DBGMessage.printMsg(2
						, TimerUtil.getDateTimeofNow()+" "+comm.getDllname()+" SEND :"
						, data) ;
				numb = comm.write(data,data.length) ;
			}
		}
		else{
			Comm comm = _commList.get(target) ;
			if(comm==null){
				DBGMessage.println(0
						,DebugInfo._DEBUG_INFO_()+"invalid comm : "+target) ;
				numb = -1 ;
			}
			else{
				DBGMessage.printMsg(2
						, TimerUtil.getDateTimeofNow()+" "+target+" SEND :"
						, data) ;
				numb = comm.write(data,data.length) ;
			}
		}
					
		return numb ;
	}
	/**
	 * The index is 1-based over the HashMap's values, whose iteration order is unspecified. Index
	 * 0, a negative index, or one past the number of channels logs and returns null.
	 */
	public String getCommPort(int index){
		String port = null ;
 
		Collection<Comm> collector = _commList.values() ;
		int i=0 ;
		for(Comm comm : collector){
			if(++i==index) {
				port = comm.getDllname() ;
				break ;
			}
		}
		if(port==null)
			DBGMessage.println(0
					,DebugInfo._DEBUG_INFO_()+"invalid comm index : "+index) ;
		return port ;
	}
	public void setDefaultComm(int index){
		String name = this.getCommPort(index) ;
		if(name==null)
			DBGMessage.println(0,"comm port index = "+index) ;
		else{
			_defaultComm = name ;
			DBGMessage.println("default comm is : "+name) ;
		}
	}
	public String getDefalutComm(){
		return _defaultComm ;
	}
	public static void main(String[] argv){
		
		try {			
			// Queues frame a2 (control 0x02) as pending and a3 (control 0x01) as recently
			// returned, then checks a3 against both lists.
			InterfaceProtocol frame2 = new InterfaceProtocol(null,(byte)0x02,new byte[2],new byte[1]) ;
			byte[] a2 =  frame2.getBytes() ;
			
			InterfaceProtocol frame3 = new InterfaceProtocol(null,(byte)0x01,new byte[2],new byte[1]) ;
			byte[] a3 =  frame3.getBytes() ;		
			
			PlcComm plccomm = PlcComm.getInstance() ;
			plccomm._packetList.add(new CommData(null,a2)) ;
			plccomm._oldPacketList.add(new CommData(null,a3)) ;
			System.out.println(plccomm.isRepeat(a3)) ;
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	public static class CommData{
		final String _port ;
		final byte[] _data ;
		/**
		 * Creation time in milliseconds, used by checkExpriedPacket to expire the entry 1000 ms
		 * after the frame was queued.
		 */
		final long _time ;
		private CommData(String port,byte[] data){
			_port = port ;
			_data = data ;
			_time = new Date().getTime() ; 
		}
	}
	
}
