/*
 * Runs the USB link as a foreground service. It registers for unplug broadcasts, resumes the
 * device, and starts BootStrap if the device is not detached. Every 100 ms it then passes one
 * frame from the container down to the device and one from the device up to the container. This
 * loop blocks the IntentService worker thread until the detach receiver marks the device detached.
 * After that, BootStrap is stopped and the service leaves the foreground.
 */
package cn.com.bradenia.ihouse.gateway.box;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import cn.com.bradenia.gateway.android.usb.UsbContainer;
import cn.com.bradenia.ihouse.util.DBGMessage;

public class UsbService extends IntentService{
	private static final int NOTIFICATION_ID = 1;

	private static final String TAG = UsbService.class.getSimpleName();
	
	private MyUsbDevice usbDevice;
	private UsbContainer usbContainer;
	
	public UsbService (){
		super(TAG);
		// BootStrap gets this same container, so frames reach and leave the device only through
		// it.
		usbDevice = new MyUsbDevice();
		usbContainer = new UsbContainer();
	}
	
	private Notification getNotification(){
		int icon = android.R.drawable.ic_menu_info_details;
        CharSequence text = "Usb Device Connected";
        long when = System.currentTimeMillis();
        Context context = getApplicationContext();
        CharSequence contentTitle = "GatewayBoxService";
        CharSequence contentText = "gateway box start";
        Intent notificationIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        return new Notification.Builder(context).setSmallIcon(icon).setTicker(text)
        		.setWhen(when).setContentTitle(contentTitle).setContentText(contentText)
        		.setContentIntent(contentIntent).build();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		DBGMessage.println(TAG+"onHandleIntent entered");
		// Promotes the service to the foreground, with the notification, for as long as the loop
		// below runs.
		startForeground(NOTIFICATION_ID, getNotification());
		//监听USB设备的拔出
		final IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(mUsbReceiver, filter);

		usbDevice.resumeDevice(getApplicationContext());
		
		BootStrap boot = null;
		//USB设备未拔出时启动BootStrap
		if(usbDevice.getState()!=UsbDeviceState.DETTATCHED){
			boot = new BootStrap(getApplicationContext(),usbContainer);
			boot.onStart();
		}
		try{
			// Each pass moves at most one frame in each direction, so bursts wait in the container
			// or the read thread's queue.
			while(usbDevice.getState()!=UsbDeviceState.DETTATCHED){
				byte[] buff = usbContainer.getDownloadFrame();
				if(buff!=null){
	       	        usbDevice.sendPacket(buff);        	 
				}
				buff = usbDevice.getPacket();
				if(buff!=null){
					usbContainer.putUploadFrame(buff);
				}
				SystemClock.sleep(100);
			}
		}catch(Exception e){
			DBGMessage.println(e.getMessage());
		}
		// boot is null when the device was already detached after resume.
		if(boot!=null)
			boot.onDestroy();
		stopForeground(true);
		this.stopSelf();
		DBGMessage.println(TAG+" : onHandleIntent exited");
	}
	
	/**
	 * Setting DETTATCHED here is what ends the loop in onHandleIntent. The receiver also
	 * unregisters itself, so any later detach broadcast is ignored.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DBGMessage.println("mUsbReceiver"+"BroadcastReceiver onReceive entered");
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);	
				DBGMessage.println("mUsbReceiver : usb device detached " + device);
				unregisterReceiver(mUsbReceiver);
				usbDevice.setState(UsbDeviceState.DETTATCHED);                        	 
				// The state changes either way, but the device is destroyed here only when the
				// broadcast carries one.
				if(device!=null)
				{
					usbDevice.destroyDevice();
				} 
			}
			DBGMessage.println("mUsbReceiver"+"BroadcastReceiver onReceive exited");
		}
	};

}
