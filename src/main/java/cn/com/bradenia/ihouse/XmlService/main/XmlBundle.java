/*
 * Runs a worker loop that takes payloads from the bound XmlService receive queue, passes each to a
 * single Handler and puts any non-null reply on the send queue. The OPERATIONS table maps each
 * operation type number to a handler class, and a fresh instance is created for every request. The
 * bind and unbind methods store the bound services in static fields, so every instance shares them
 * and the static getters reach them without an instance. activate starts a thread; deactivate
 * clears the volatile flag that the loop checks.
 */
package cn.com.bradenia.ihouse.XmlService.main;

import cn.com.bradenia.ihouse.SQLite.IDevSQLite;
import cn.com.bradenia.ihouse.SQLite.IParaSQLite;
import cn.com.bradenia.ihouse.SQLite.IRoomSQLite;
import cn.com.bradenia.ihouse.SQLite.ITimingSQLite;
import cn.com.bradenia.ihouse.SQLite.IUserdataSQLite;
import cn.com.bradenia.ihouse.XmlService.XmlService;
import cn.com.bradenia.ihouse.operation.DefaultXmlHandler;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.operation.account.AddAccountInfo;
import cn.com.bradenia.ihouse.operation.account.DeleteAccountInfo;
import cn.com.bradenia.ihouse.operation.account.GetAccountInfo;
import cn.com.bradenia.ihouse.operation.account.UpdateAccountInfo;
import cn.com.bradenia.ihouse.operation.bodyInfrared.AddBodyInfraredInfo;
import cn.com.bradenia.ihouse.operation.bodyInfrared.DeleteBodyInfraredInfo;
import cn.com.bradenia.ihouse.operation.bodyInfrared.GetBodyInfraredInfo;
import cn.com.bradenia.ihouse.operation.bodyInfrared.UpdateBodyInfraredInfo;
import cn.com.bradenia.ihouse.operation.event.GetEventInfo;
import cn.com.bradenia.ihouse.operation.extraInfo.AddExtraInfo;
import cn.com.bradenia.ihouse.operation.extraInfo.DeleteExtraInfo;
import cn.com.bradenia.ihouse.operation.extraInfo.GetExtraInfo;
import cn.com.bradenia.ihouse.operation.extraInfo.UpdateExtraInfo;
import cn.com.bradenia.ihouse.operation.gateway.ExecuteGatewayCommand;
import cn.com.bradenia.ihouse.operation.gateway.GetGatewayInfo;
import cn.com.bradenia.ihouse.operation.gateway.ProofreadGatewayTime;
import cn.com.bradenia.ihouse.operation.gateway.ReadDebugInfo;
import cn.com.bradenia.ihouse.operation.gateway.SetDebugInfo;
import cn.com.bradenia.ihouse.operation.gateway.UpdateGatewayInfo;
import cn.com.bradenia.ihouse.operation.infrared.AddInfraredInfo;
import cn.com.bradenia.ihouse.operation.infrared.DeleteInfraredInfo;
import cn.com.bradenia.ihouse.operation.infrared.GetInfraredInfo;
import cn.com.bradenia.ihouse.operation.infrared.UpdateInfraredInfo;
import cn.com.bradenia.ihouse.operation.lcdPlug.GetLcdPlugInfo;
import cn.com.bradenia.ihouse.operation.leakageProtection.GetDayFreezeData;
import cn.com.bradenia.ihouse.operation.leakageProtection.GetHourFreezeData;
import cn.com.bradenia.ihouse.operation.leakageProtection.GetLeakageProtectionMap;
import cn.com.bradenia.ihouse.operation.leakageProtection.GetMonthFreezeData;
import cn.com.bradenia.ihouse.operation.leakageProtection.UpdateLeakageProtectionMap;
import cn.com.bradenia.ihouse.operation.plcTimingTask.AddPlcTimingTask;
import cn.com.bradenia.ihouse.operation.plcTimingTask.DelPlcTimingTask;
import cn.com.bradenia.ihouse.operation.plcTimingTask.GetPlcTimingTask;
import cn.com.bradenia.ihouse.operation.plcTimingTask.GetPlcTimingTaskLog;
import cn.com.bradenia.ihouse.operation.plcTimingTask.UpdatePlcTimingTask;
import cn.com.bradenia.ihouse.operation.plcnode.AddPlcNode;
import cn.com.bradenia.ihouse.operation.plcnode.DelPlcNode;
import cn.com.bradenia.ihouse.operation.plcnode.GetDeviceInfo;
import cn.com.bradenia.ihouse.operation.plcnode.UpdatePlcNode;
import cn.com.bradenia.ihouse.operation.room.AddAccountRoomMapInfo;
import cn.com.bradenia.ihouse.operation.room.AddRoomInfo;
import cn.com.bradenia.ihouse.operation.room.DeleteAccountRoomMapInfo;
import cn.com.bradenia.ihouse.operation.room.DeleteRoomInfo;
import cn.com.bradenia.ihouse.operation.room.GetAccountRoomMapInfo;
import cn.com.bradenia.ihouse.operation.room.GetRoomInfo;
import cn.com.bradenia.ihouse.operation.room.UpdateRoomInfo;
import cn.com.bradenia.ihouse.operation.touchswitch.AddTouchSwitchInfo;
import cn.com.bradenia.ihouse.operation.touchswitch.DeleteTouchSwitchInfo;
import cn.com.bradenia.ihouse.operation.touchswitch.GetTouchSwitchInfo;
import cn.com.bradenia.ihouse.operation.touchswitch.UpdateTouchSwitchInfo;
import cn.com.bradenia.ihouse.operation.virtualDevice.AddVirtualDeviceInfo;
import cn.com.bradenia.ihouse.operation.virtualDevice.DelVirtualDeviceInfo;
import cn.com.bradenia.ihouse.operation.virtualDevice.GetVirtualDeviceInfo;
import cn.com.bradenia.ihouse.operation.virtualDevice.UpdateVirtualDeviceInfo;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;

/**
 * Answers the XML requests queued in the XmlService (type 9). Bound services are kept in static
 * fields so the operation classes reach them through the static getters, as in PlcBundle.
 */
public class XmlBundle implements Runnable {

	/**
	 * Operation classes by the integer type of &lt;operation&gt;: the index is the number, 0 is
	 * unused. Numbers outside the table go to DefaultXmlHandler.
	 */
	private static final Class<?>[] OPERATIONS = { null,
			// plcnode 1-4
			AddPlcNode.class, DelPlcNode.class, GetDeviceInfo.class, UpdatePlcNode.class,
			// room 5-11
			AddRoomInfo.class, DeleteRoomInfo.class, GetRoomInfo.class, UpdateRoomInfo.class,
			AddAccountRoomMapInfo.class, DeleteAccountRoomMapInfo.class, GetAccountRoomMapInfo.class,
			// account 12-15
			AddAccountInfo.class, DeleteAccountInfo.class, GetAccountInfo.class, UpdateAccountInfo.class,
			// gateway 16-21
			GetGatewayInfo.class, UpdateGatewayInfo.class, ProofreadGatewayTime.class,
			ExecuteGatewayCommand.class, ReadDebugInfo.class, SetDebugInfo.class,
			// plcTimingTask 22-26
			AddPlcTimingTask.class, DelPlcTimingTask.class, GetPlcTimingTask.class,
			UpdatePlcTimingTask.class, GetPlcTimingTaskLog.class,
			// infrared 27-30
			AddInfraredInfo.class, DeleteInfraredInfo.class, GetInfraredInfo.class, UpdateInfraredInfo.class,
			// bodyInfrared 31-34
			AddBodyInfraredInfo.class, DeleteBodyInfraredInfo.class, GetBodyInfraredInfo.class,
			UpdateBodyInfraredInfo.class,
			// touchswitch 35-38
			AddTouchSwitchInfo.class, DeleteTouchSwitchInfo.class, GetTouchSwitchInfo.class,
			UpdateTouchSwitchInfo.class,
			// virtualDevice 39-42
			AddVirtualDeviceInfo.class, DelVirtualDeviceInfo.class, GetVirtualDeviceInfo.class,
			UpdateVirtualDeviceInfo.class,
			// extraInfo 43-46
			AddExtraInfo.class, DeleteExtraInfo.class, GetExtraInfo.class, UpdateExtraInfo.class,
			// lcdPlug 47
			GetLcdPlugInfo.class,
			// leakageProtection 48-52
			GetLeakageProtectionMap.class, UpdateLeakageProtectionMap.class, GetHourFreezeData.class,
			GetDayFreezeData.class, GetMonthFreezeData.class,
			// event 53
			GetEventInfo.class };

	/**
	 * A fresh handler for each request.
	 */
	static XmlHandler newOperation(int type) throws Exception {
		// The table holds 54 entries (indexes 0 to 53). Type 7 creates a GetRoomInfo; types 0, 54
		// and negatives get DefaultXmlHandler. newInstance needs an accessible no-argument
		// constructor, and any exception it throws reaches the run loop, which logs it.
		if (type > 0 && type < OPERATIONS.length)
			return (XmlHandler) OPERATIONS[type].newInstance();
		return new DefaultXmlHandler();
	}

	/**
	 * Read through getParaSQLite by Handler to look up the request's account.
	 */
	private static IParaSQLite _paraSQLite;

	public void bindParaSQLite(IParaSQLite paraSQLite) {
		// A second bind replaces the stored instance, and a later unbind of the first one then
		// leaves it in place.
		_paraSQLite = paraSQLite;
	}

	public void unbindParaSQLite(IParaSQLite paraSQLite) {
		// Clears only if the departing instance is the one bound.
		if (_paraSQLite == paraSQLite)
			_paraSQLite = null;
	}

	private static IDevSQLite _devSQLite;

	public void bindDevSQLite(IDevSQLite devSQLite) {
		_devSQLite = devSQLite;
	}

	public void unbindDevSQLite(IDevSQLite devSQLite) {
		// Identity comparison, as in the other unbind methods, so unbinding a different instance
		// changes nothing.
		if (_devSQLite == devSQLite)
			_devSQLite = null;
	}

	private static IRoomSQLite _roomSQLite;

	public void bindRoomSQLite(IRoomSQLite roomSQLite) {
		_roomSQLite = roomSQLite;
	}

	public void unbindRoomSQLite(IRoomSQLite roomSQLite) {
		if (_roomSQLite == roomSQLite)
			_roomSQLite = null;
	}

	private static ITimingSQLite _timingSQLite;

	public void bindTimingSQLite(ITimingSQLite timingSQLite) {
		_timingSQLite = timingSQLite;
	}

	public void unbindTimingSQLite(ITimingSQLite timingSQLite) {
		if (_timingSQLite == timingSQLite)
			_timingSQLite = null;
	}

	private static IUserdataSQLite _userdataSQLite;

	public void bindUserdataSQLite(IUserdataSQLite userdataSQLite) {
		_userdataSQLite = userdataSQLite;
	}

	public void unbindUserdataSQLite(IUserdataSQLite userdataSQLite) {
		if (_userdataSQLite == userdataSQLite)
			_userdataSQLite = null;
	}

	/**
	 * run reads this on every pass, so it must be bound before activate and stay bound while the
	 * thread runs.
	 */
	private static XmlService _xmlService;

	public void bindService(XmlService service) {
		_xmlService = service;
	}

	public void unbindService(XmlService service) {
		if (_xmlService == service)
			_xmlService = null;
	}

	/**
	 * volatile so the worker thread sees the false written by deactivate from another thread.
	 */
	private volatile boolean _isRunning = true;

	/**
	 * Each call starts a new thread; the loop checks the flag once per pass.
	 */
	public void activate() {
		// The flag belongs to this instance and is shared by every thread started from it, so a
		// single deactivate stops them all after their current pass.
		_isRunning = true;
		Thread thread = new Thread(this);
		thread.start();
	}

	public void deactivate() {
		// The thread exits after its current pass (at most one 50 ms wait on the queue).
		_isRunning = false;
	}

	@Override
	public void run() {
		// The fixed name marks this thread in logs and thread dumps.
		Thread.currentThread().setName("ESG-Xml");
		DBGMessage.println(2, "thread start");
		Handler handler;
		try {
			// One Handler per thread, reused for every payload. If building the parser or
			// transformer fails, the thread logs the error and ends without entering the loop.
			handler = new Handler();
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
			return;
		}
		while (_isRunning) {

			try {

				Payload payload = _xmlService.getRecvQueue();
				// No payload this time; the flag is checked again before the next poll.
				if (payload == null)
					continue;
				Payload reply = handler.handle(payload);
				// A null reply means the message needed no answer, so nothing is queued.
				if (reply != null)
					_xmlService.putSendQueue(reply);

			} catch (Exception e) {
				// A failure on one payload is logged and that payload is dropped; the loop goes on
				// with the next one.
				DBGMessage.printExcepiton(e);
			}
		}

		DBGMessage.println(2, "thread quit");
	}

	/**
	 * The getters return null after the matching unbind.
	 */
	public static IParaSQLite getParaSQLite() {
		// Operation classes call these static getters during Handler.handle.
		return _paraSQLite;
	}

	public static IDevSQLite getDevSQLite() {
		return _devSQLite;
	}

	public static IRoomSQLite getRoomSQLite() {
		return _roomSQLite;
	}

	public static IUserdataSQLite getUserdataSQLite() {
		return _userdataSQLite;
	}

	public static ITimingSQLite geTimingSQLite() {
		return _timingSQLite;
	}
}
