/*
 * Drives a PL2303 USB-serial adapter connected to a PLC chip. resumeDevice creates the driver and
 * tries to open it. openDevice sets 115200 baud, sets GPIO 1 high, marks the state ATTATCHED and
 * starts the UsbReadThread, and getPacket returns that thread's packets whenever the state is not
 * DETTATCHED. sendPacket encrypts and writes outgoing data, retrying the open while the state is
 * PENDING. A count of writes since the last read that returned data triggers a chip reset once it
 * grows too large, which ties the read and write paths together.
 */
package cn.com.bradenia.ihouse.gateway.box;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import cn.com.bradenia.ihouse.util.DBGMessage;

import tw.com.prolific.driver.pl2303.PL2303Driver;

public class MyUsbDevice {

	private final static String TAG = MyUsbDevice.class.getSimpleName();
	private static final String ACTION_USB_PERMISSION = "com.prolific.pl2303hxdsimpletest.USB_PERMISSION";
	private PL2303Driver mSerial;
	private UsbReadThread rThread;
	/**
	 * Starts as DETTATCHED; resumeDevice moves it to PENDING, and a successful openDevice moves it
	 * to ATTATCHED.
	 */
	private volatile UsbDeviceState state = UsbDeviceState.DETTATCHED;
	
	public MyUsbDevice() {
		rThread = new UsbReadThread(this);
	}

	/**
	 * Counts successful writes since a read last returned data; read resets it on any nonzero
	 * read, and sendPacket resets the chip once the count passes 3.
	 */
	private int writeCount = 0;
	
	boolean openDevice() {
		boolean res = false;
		
		DBGMessage.println(TAG + " openDevice");
		// When the driver is not connected, this branch only enumerates and logs, then returns
		// false; a PENDING state stays PENDING, so the next sendPacket tries again.
		if (!mSerial.isConnected()) {
			if (!mSerial.PL2303Device_IsHasPermission()) {
				DBGMessage.println(TAG + "cannot open, maybe no permission");
			}

			if (!mSerial.enumerate()) {
				DBGMessage.println(TAG + "no more devices found");
			} else {
				DBGMessage.println(TAG + "enumerate succeeded!");
			}
			DBGMessage.println(TAG + " usb device is disconnected");
		} else {
			// The rate is fixed at 115200, so the switch always picks B115200; the other cases
			// only matter if this value is changed.
			int baudRate = 115200;
			PL2303Driver.BaudRate baud;

			switch(baudRate) {
			case 9600:
				baud = PL2303Driver.BaudRate.B9600;
				break;
			case 19200:
				baud = PL2303Driver.BaudRate.B19200;
				break;
			case 115200:
				baud = PL2303Driver.BaudRate.B115200;
				break;
			default: 
				baud = PL2303Driver.BaudRate.B9600;
				break;
			}
			
			if (mSerial.InitByBaudRate(baud, 700)) {
				
				DBGMessage.println(TAG + " usb connected");
				initPlcChip();
				setState(UsbDeviceState.ATTATCHED);
				rThread.start();
				res = true;
			} else {
				if (!mSerial.PL2303Device_IsHasPermission()) {
					DBGMessage.println(TAG + "cannot open, maybe no permission");
				}

				if (mSerial.PL2303Device_IsHasPermission()
						&& (!mSerial.PL2303Device_IsSupportChip())) {
					DBGMessage.println(TAG
							+ "cannot open, maybe this chip has no support, please use PL2303HXD / RA / EA chip.");
				}
			}
		}
		
		return res;
	}
	

	void destroyDevice() {
		DBGMessage.println(TAG + "destroyDevice");
		if (mSerial != null) {
			mSerial.end();
			mSerial = null;
		}
	}

	void initPlcChip() {
		DBGMessage.println(TAG + ":initPlcChip");
		int portID = 1;
		int ret = mSerial.PL2303HXD_Enable_GPIO(portID, true);
		if (ret < 0) {
			DBGMessage.println(TAG + ": enbale gpio " + portID + " failed");
		} else {
			if (mSerial.PL2303HXD_Set_GPIO_Value(portID, 1) < 0) {
				DBGMessage.println(TAG + ": set gpio " + portID + " value = 1");
			}
		}
	}

	/**
	 * Pulls GPIO 1 low for one second and then high again; if setting it low fails, it returns
	 * without raising the pin.
	 */
	void resetPlcChip() {
		DBGMessage.println(TAG + ":resetPlcChip");
		int portID = 1;
		int ret = mSerial.PL2303HXD_Enable_GPIO(portID, true);
		if (ret < 0) {
			DBGMessage.println(TAG + ": enbale gpio " + portID + " failed");
		} else {
			if (mSerial.PL2303HXD_Set_GPIO_Value(portID, 0) < 0) {
				DBGMessage.println(TAG + ": set gpio " + portID + " value = 0");
			} else {
				SystemClock.sleep(1000);

				if (mSerial.PL2303HXD_Set_GPIO_Value(portID, 1) < 0) {
					DBGMessage
							.println(TAG + ": set gpio " + portID + " value = 1");
				}
			}
		}
	}
	
	public int read(byte[] buff, int start, int len) {
		int ret = len;
		// At most 4096 bytes are read per call, whatever len is; a negative driver result is
		// passed back unchanged.
		byte[] rbuf = new byte[Math.min(4096, len)];
		int rbyte = mSerial.read(rbuf);
		if (rbyte < 0) {
			DBGMessage.println("Fail to bulkTransfer(read data)");
			ret = rbyte;
		} else {
			if (rbyte > 0) writeCount = 0;
			if (rbyte <= len) {
				System.arraycopy(rbuf, 0, buff, start, rbyte);
				return rbyte;
			} else {
				DBGMessage.println("buffer capacity too small");
				ret = len;
			}
		}
		
		return ret;
	}
	
	public void sendPacket(byte[] data) {
		if (mSerial != null) {
			if(state == UsbDeviceState.PENDING) {
				openDevice();
			}
			if (mSerial.isConnected()) {
				PlcCodecFactory.encrypt(data, data.length);
				DBGMessage.printMsg("usb write :", data);
				int res = mSerial.write(data, data.length);
				if (res < 0) {
					DBGMessage.println(TAG
							+ "setup2: fail to controlTransfer: " + res);
				} else {
					// The post-increment means the check sees the old count, so the reset happens
					// on the fifth write with no data read in between (counts 0 to 4, and 4 > 3);
					// counting then restarts from 0.
					if(writeCount++ > 3) {
						resetPlcChip();
						writeCount = 0;
					}
				}
			}
		}

	}

	public void resumeDevice(Context ctx) {
		try {
			DBGMessage.println(TAG + " : resumeDevice");
			mSerial = new PL2303Driver(
					(UsbManager) ctx.getSystemService(Context.USB_SERVICE),
					ctx, ACTION_USB_PERMISSION);
			DBGMessage.println(TAG + mSerial);
			if (!mSerial.PL2303USBFeatureSupported()) {
				DBGMessage.println(TAG + " : No Support USB host API");
				mSerial = null;
				setState(UsbDeviceState.DETTATCHED);
			} else {
				setState(UsbDeviceState.PENDING);
				DBGMessage.println(TAG + " : Device Attached");
				openDevice();
			}
		} catch (Exception e) {
			DBGMessage.println(TAG + " : " + e.getMessage());
		}
	}
	
	void setState(UsbDeviceState state) {
		this.state = state;
	}
	
	UsbDeviceState getState() {
		return this.state;
	}

	public byte[] getPacket() {
		byte[] packet = null;
		if(state != UsbDeviceState.DETTATCHED) {
			packet = rThread.getPacket();
		}
		return packet;
	}
}
