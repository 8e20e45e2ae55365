/*
 * Holds the storage handles, USB container and service manager that the bind methods hand in, and
 * exposes them through static getters to the rest of the PLC code. It also runs the PLC work loop
 * on its own thread: activate starts the thread, and deactivate clears a volatile flag that the
 * loop checks once per pass. Each pass handles incoming communication data and passes the service
 * manager's next payload to the PlcHandler. It then runs the task-queue, new-device, timing, day
 * and USB keep-alive checks in that order.
 */
package cn.com.bradenia.ihouse.main;

import cn.com.bradenia.gateway.android.usb.UsbContainer;
import cn.com.bradenia.gateway.android.usb.UsbKeepLive;
import cn.com.bradenia.ihouse.PlcService.ServiceManager;
import cn.com.bradenia.ihouse.SQLite.IDevSQLite;
import cn.com.bradenia.ihouse.SQLite.IParaSQLite;
import cn.com.bradenia.ihouse.SQLite.ITimingSQLite;
import cn.com.bradenia.ihouse.SQLite.IUserdataSQLite;
import cn.com.bradenia.ihouse.plcHandle.DayInit;
import cn.com.bradenia.ihouse.plcHandle.PlcHandler;
import cn.com.bradenia.ihouse.service.IService;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;

public class PlcBundle implements Runnable {

	private static UsbContainer _usbContainer;

	public void bindUsbContainer(UsbContainer usbContainer) {
		_usbContainer = usbContainer;
	}

	public void unbindUsbContainer(UsbContainer usbContainer) {
		if (_usbContainer == usbContainer) {

		}
	}

	private static IParaSQLite _paraSQLite;

	public void bindParaSQLite(IParaSQLite paraSQLite) {
		_paraSQLite = paraSQLite;
	}

	/**
	 * Clears the field only when the instance being removed is the one held, so an unbind that
	 * arrives after a newer bind leaves the newer handle in place.
	 */
	public void unbindParaSQLite(IParaSQLite paraSQLite) {
		if (_paraSQLite == paraSQLite)
			_paraSQLite = null;
	}

	private static IUserdataSQLite _userdataSQLite;

	public void bindUserdataSQLite(IUserdataSQLite userdataSQLite) {
		_userdataSQLite = userdataSQLite;
	}

	public void unbindUserdataSQLite(IUserdataSQLite userdataSQLite) {
		if (_userdataSQLite == userdataSQLite)
			_userdataSQLite = null;
	}

	private static IDevSQLite _devSQLite;

	public void bindDevSQLite(IDevSQLite devSQLite) {
		_devSQLite = devSQLite;
	}

	public void unbindDevSQLite(IDevSQLite devSQLite) {
		if (_devSQLite == devSQLite)
			_devSQLite = null;
	}

	private static ITimingSQLite _timingSQLite;

	public void bindTimingSQLite(ITimingSQLite timingSQLite) {
		_timingSQLite = timingSQLite;
	}

	public void unbindTimingSQLite(ITimingSQLite timingSQLite) {
		if (_timingSQLite == timingSQLite)
			_timingSQLite = null;
	}

	public static ServiceManager _serviceManager;

	/**
	 * Creates the service manager lazily on the first bind; later binds add to the same instance.
	 */
	public void bindService(IService service) {
		if (_serviceManager == null)
			_serviceManager = new ServiceManager();
		_serviceManager.addService(service);
	}

	public void unbindService(IService service) {
		_serviceManager.removeService(service);
	}

	/**
	 * Volatile so the loop thread sees deactivate's write without further synchronization.
	 */
	private volatile boolean _isRunning = true;

	public void activate() {
		_isRunning = true;
		new Thread(this).start();
	}

	public void deactivate() {
		_isRunning = false;
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ESG-Plc");
		DBGMessage.println(2, "thread start");
		PlcHandler handler = PlcHandler.getInstance();
		while (_isRunning) {

			try {

				handler.commDataHandle();
				Payload payload = _serviceManager.getPayload();
				handler.payloadHandle(payload);
				handler.checkTaskQueue();
				handler.checkNewDevice();
				handler.checkTimingTask();
				DayInit.getInstance().handle();
				UsbKeepLive.getInstance().handle();

			} catch (Exception e) {
				// An exception in one pass is logged, and the loop goes on with the next pass
				// rather than ending the thread.
				DBGMessage.printExcepiton(e);
			}
		}

		DBGMessage.println(2, "thread quit");
	}

	public static IParaSQLite getParaSQLite() {
		return _paraSQLite;
	}

	public static IDevSQLite getDevSQLite() {
		return _devSQLite;
	}

	public static IUserdataSQLite getUserdataSQLite() {
		return _userdataSQLite;
	}

	public static ITimingSQLite getTimingSQLite() {
		return _timingSQLite;
	}

	public static UsbContainer getUsbContainer() {
		return _usbContainer;
	}
}
