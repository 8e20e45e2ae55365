/*
 * While the device stays attached, reads raw bytes on this thread and splits them into frames at
 * the 0x9F start byte. Each frame is decoded with PlcCodecFactory.decrypt and queued for
 * getPacket. Bytes of an unfinished frame stay at the front of the buffer, and the next read
 * appends after them. The device is destroyed when the loop ends or a read throws.
 */
package cn.com.bradenia.ihouse.gateway.box;

import android.os.SystemClock;

import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class UsbReadThread extends Thread{
	private static String TAG = UsbReadThread.class.getSimpleName();
	private static final byte START = (byte)0x9f;
	private final MyUsbDevice device;
	private BlockingQueue<byte[]> packets;
	
	public UsbReadThread(MyUsbDevice device){
		this.device = device;
		// Holds at most 50 decoded frames; offer drops new ones while it is full.
		this.packets = new ArrayBlockingQueue<byte[]>(50);
	}
	
	@Override
	public void run(){
		Thread.currentThread().setName(TAG);
		DBGMessage.println("start");
		byte [] readBuffer = new byte[16*1024];//16K数据
		try{
			int bufferLength = 0;
			int readBytes = 0;
			while(device.getState()==UsbDeviceState.ATTATCHED){
				readBytes = device.read(readBuffer, bufferLength, readBuffer.length-bufferLength);
				if(readBytes <=0){
					SystemClock.sleep(200);
				}else{
					bufferLength += readBytes;
					DBGMessage.printMsg("buffer :", Arrays.copyOf(readBuffer, bufferLength));
					int left = process(readBuffer,bufferLength);
					if(left >0){
						// Moves the unfinished tail to the front. For example, 12 buffered bytes
						// with an 8-byte frame at offset 2 leave 2 bytes.
						System.arraycopy(readBuffer, bufferLength-left, readBuffer, 0, left);
						bufferLength = left;
					}else{
						bufferLength = 0;
					}
				}
			}
		}catch(Exception e){
			device.setState(UsbDeviceState.DETTATCHED);
			DBGMessage.println(0, "abort quit");
			DBGMessage.println(e.getMessage());
		}
		device.destroyDevice();
		DBGMessage.println("quit");
	}

	private int process(byte[] buffer,int length){
		int left = 0;
		int index = 0;
		// Over 300 buffered bytes are dumped and dropped without parsing.
		if(length > 300){
			DBGMessage.printMsg("ERROR : buffer dumped : ", Arrays.copyOf(buffer, length));
			return 0;
		}else{
			while(index < length){
				
				int begin = ToolFunc.byteSearch(buffer, index, length, START);
				if(begin < 0){
					break;
				}
				// 未解出完整帧时保留从帧头开始的数据
				left = length-begin;
				byte[] byteArray = Arrays.copyOfRange(buffer, begin, length);
				// decrypt rewrites its argument, so it gets a copy. On failure, the bytes from
				// begin on are kept for the next read.
				int len = PlcCodecFactory.decrypt(byteArray, byteArray.length);
				if(len <= 0){
					break;
				}
				byteArray = Arrays.copyOfRange(byteArray, 0, len);
		        DBGMessage.printMsg("usb recv", byteArray);  
				this.packets.offer(byteArray);
				index = begin + len;
				left = length-index;
			}
			
		}
		return left;
	}

     public byte[] getPacket(){ 
    	 return packets.poll();
     }

}
