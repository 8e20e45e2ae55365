package cn.com.bradenia.ihouse.gateway.box;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of the start, as Android does it: builds the launcher activity, then the service
 * it asked for, whose own worker thread runs onHandleIntent. detach() sends the broadcast Android
 * sends when the USB adapter is pulled.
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
		// Android's broadcast names the device that went away: the service then ends its driver.
		UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
		ReflectionHelpers.setField(device, "mConfigurations", new UsbConfiguration[0]);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
				.putExtra(UsbManager.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public UsbService getService() {
		return service.get();
	}
}
