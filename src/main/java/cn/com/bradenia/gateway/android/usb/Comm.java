/*
 * Connects a byte-frame read/write interface to the USB container held by PlcBundle. Reads take
 * the next upload frame, writes queue a download frame cut to buff_len, and the timeout and baud
 * calls do nothing and return 0.
 */
package cn.com.bradenia.gateway.android.usb;

import cn.com.bradenia.ihouse.main.PlcBundle;

import java.util.Arrays;

public class Comm {

	public byte[] read() {
		return PlcBundle.getUsbContainer().getUploadFrame();
	}

	public int write(byte[] buff, int buff_len) {
		// Arrays.copyOf keeps the first buff_len bytes and pads with zeros when buff_len is larger
		// than buff.length.
		PlcBundle.getUsbContainer().putDownloadFrame(Arrays.copyOf(buff, buff_len));
		return buff_len;

	}

	public int timeout(int timeout_len) {

		return 0;
	}

	public int setBaud(int baud_len, byte check_bit) {

		return 0;
	}

	public int getBaud() {

		return 0;
	}

	public String getDllname() {

		return Comm.class.getSimpleName();
	}

}
