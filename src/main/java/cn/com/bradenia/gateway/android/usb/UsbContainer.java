/*
 * Two bounded FIFO queues of byte frames, one for download and one for upload, each holding at
 * most 30. Puts use offer and drop the frame when the queue is full, and gets use poll and return
 * null when it is empty, so no call blocks.
 */
package cn.com.bradenia.gateway.android.usb;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class UsbContainer {
	private BlockingQueue<byte[]> downloadQueue = new ArrayBlockingQueue<byte[]>(30);
	private BlockingQueue<byte[]> uploadQueue = new ArrayBlockingQueue<byte[]>(30);
	
	public void putDownloadFrame(byte[] b) {
		downloadQueue.offer(b);
	}
	
	public byte[] getDownloadFrame() {
		return downloadQueue.poll();
	}
	
	public void putUploadFrame(byte[] b) {
		uploadQueue.offer(b);
	}
	
	public byte[] getUploadFrame() {
		return uploadQueue.poll();
	}
}
