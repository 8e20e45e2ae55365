package cn.com.bradenia.ihouse.gateway.box;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part of the start, as Android does it: builds the launcher activity, then the service
 * it asked for, whose own worker thread runs onHandleIntent. detach() sends the broadcast Android
 * sends when the USB adapter is pulled; awaitStop() waits for the bundles to quit.
 */
public class GatewayHost {

	private ServiceController<UsbService> service;

	public void start() {
		Robolectric.buildActivity(StartServiceActivity.class).setup();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(UsbService.class, intent).create().startCommand(0, 1);
	}

	public void detach() {
		// As Android sends it, the broadcast names the device that left (here the PL2303 adapter).
		Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE,
				new UsbDevice.Builder("/dev/bus/usb/001/002", 0x067B, 0x2303, 0, 0, 0, "Prolific", "USB-Serial Controller",
						"3.0", new UsbConfiguration[0], "0", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return "0";
					}
				}));
		RuntimeEnvironment.getApplication().sendBroadcast(detached);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits, at most 20 s, until the bundles' threads and the servers they started (which hold the
	 * fixed ports a next start needs) have quit and the service has stopped itself
	 * (onHandleIntent's end, after BootStrap.onDestroy()); true when all have.
	 */
	public boolean awaitStop() throws InterruptedException {
		for (int i = 0; i < 100 && running(); i++) {
			Thread.sleep(200);
		}
		return !running();
	}

	private boolean running() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			String name = t.getName();
			if (name.startsWith("ESG-") || name.startsWith("LAN-TCPSERVER") || name.startsWith("UDTSERVER")
					|| name.startsWith("TCPSERVER"))
				return true;
		}
		return !shadowOf(service.get()).isStoppedBySelf();
	}
}
