package cn.com.bradenia.ihouse.gateway.box;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part of the start, as Android does it: builds the launcher activity, then the service
 * it asked for, whose own worker thread runs onHandleIntent. detach() sends the broadcast Android
 * sends when the USB adapter (a Prolific PL2303, vendor 0x067B, product 0x2303) is pulled.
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
		UsbDevice adapter = ReflectionHelpers.callConstructor(UsbDevice.class,
				ClassParameter.from(String.class, "/dev/bus/usb/001/002"), ClassParameter.from(int.class, 0x067B),
				ClassParameter.from(int.class, 0x2303), ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
				ClassParameter.from(String.class, "Prolific"), ClassParameter.from(String.class, "PL2303"),
				ClassParameter.from(String.class, "3.00"), ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
				ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Default()), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
		Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
		detached.putExtra(UsbManager.EXTRA_DEVICE, adapter);
		RuntimeEnvironment.getApplication().sendBroadcast(detached);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, at most 20 s, until the bundles' threads have quit; true when they have. */
	public boolean awaitStop() throws InterruptedException {
		for (int i = 0; i < 100 && bundlesRunning(); i++) {
			Thread.sleep(200);
		}
		return !bundlesRunning();
	}

	private static boolean bundlesRunning() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("ESG-"))
				return true;
		}
		return false;
	}
}
