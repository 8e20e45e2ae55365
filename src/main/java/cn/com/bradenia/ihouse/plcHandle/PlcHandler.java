/*
 * Moves traffic between the PLC link and client services through one shared instance.
 * commDataHandle reads a frame from PlcState and, by the result of wait_asw_hook, hands it to the
 * pending task in TaskManager, to a search-answer task, or to EventReport. payloadHandle checks a
 * client payload's version, builds a task by service type and queues it unless the network is down
 * or the queue is busy; any failure is answered with an ErrPayload through upDeliverPayload.
 * checkTaskQueue, checkNewDevice and checkTimingTask are polling steps that feed TaskManager, and
 * each queued timing task has its stored fire and next times rewritten.
 */
package cn.com.bradenia.ihouse.plcHandle;

import cn.com.bradenia.ihouse.PlcService.ErrorCodeEnum;
import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.PlcTimingItem;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.networking.NetworkingContext;
import cn.com.bradenia.ihouse.payload.ErrPayload;
import cn.com.bradenia.ihouse.payload.PlcPayload;
import cn.com.bradenia.ihouse.plcHandle.eventReport.EventReport;
import cn.com.bradenia.ihouse.plcHandle.task.ObtainDeviceTypeTask;
import cn.com.bradenia.ihouse.plcHandle.task.SearchUnregisterNodeTask;
import cn.com.bradenia.ihouse.plcHandle.task.Task;
import cn.com.bradenia.ihouse.plcHandle.task.TaskManager;
import cn.com.bradenia.ihouse.plcHandle.task.TimingTask;
import cn.com.bradenia.ihouse.plcHandle.task.app2app.ClientAppTask;
import cn.com.bradenia.ihouse.plcHandle.task.app2net.ClientCancleScanningTask;
import cn.com.bradenia.ihouse.plcHandle.task.app2net.ClientNetTaskFactory;
import cn.com.bradenia.ihouse.plcHandle.task.transparent.ClientTransTask;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.RecvNodeInfo;
import cn.com.bradenia.ihouse.service.IServiceType;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.Timer;
import cn.com.bradenia.ihouse.util.TimerUtil;
import cn.com.bradenia.ihouse.util.TimingUtil;
import cn.com.bradenia.ihouse.util.Version;
import cn.com.bradenia.ihouse.util.VersionHandler;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class PlcHandler {
	/**
	 * Eagerly built singleton; the private constructor leaves getInstance as the only way in.
	 */
	private static PlcHandler _handler = new PlcHandler();
	
	/**
	 * Checks the version on incoming client data and adds it to outgoing data, so callers of
	 * upDeliverPayload pass bare data.
	 */
	private final VersionHandler versionHandler = new VersionHandler(new Version(0, 0x01));
	/**
	 * Gates checkTimingTask through isReady, so timing rows are not queried on every poll.
	 */
	private Timer timer = new Timer(5000);
	/**
	 * One-shot flag: checkExpiredTask runs on the first ready poll only, for the life of this
	 * singleton.
	 */
	private boolean isCheckedExpriedTask = false;
	
	private PlcHandler() {
		
	}
	
	public static PlcHandler getInstance() {
		return _handler;
	}
	
	
	/*
	 * 接收PLC数据进行解析并分发处理
	 * @throws Exception
	 */
	public void commDataHandle() throws Exception {
		InterfaceProtocol frame = PlcState.getInstance().read();
		
		if(frame != null) {
			// A result of 0 sends the frame down the answer paths, a positive result marks an
			// event report, and a negative one drops the frame.
			int ret = PlcState.getInstance().wait_asw_hook(frame);
			if(ret == 0) {
				// A node that joins while a client's networking window is open answers that request.
				if(PlcState.getInstance().checkNetworkState() || PlcState.getInstance().isNetworking() && NetworkingContext.getInstance().isSuccess()) {
					TaskManager.getInstance().recieveTaskAnswer(frame);
				} else if(frame instanceof RecvNodeInfo) {	// a node's answer to the search for unregistered nodes
					// Only answers whose SID is already stored get a reply; unknown SIDs are
					// dropped quietly.
					PlcNodeInfo node = PlcBundle.getDevSQLite().searchPlcNode("SID", ((RecvNodeInfo)frame).getSid());
					if(node != null)
						new SearchUnregisterNodeTask(node).generateAswPayload(frame);
				}
	
			} else if(ret > 0) {
				DBGMessage.println(3, "Recieve a event report frame");
				EventReport.getInstance().handle(frame);
			}
		} 
	}
	
	public void payloadHandle(Payload payload) throws Exception {
		if(payload != null) {
			try {
				// An incompatible version is answered with an empty body, and upDeliverPayload
				// still adds the version to it.
				if(!versionHandler.isCommpatiable(payload.getData())) {		//检查版本号
					//版本不兼容
					payload.setData(new byte[0]);
					upDeliverPayload(payload);
				} else {
					Task task = null;
					
					switch(payload.getStype()) {
					case IServiceType.PLC_TRANSPARENT:
						task = new ClientTransTask(payload);
						break;
					case IServiceType.PLC_APP2APP:
						task = new ClientAppTask(payload);
						break;
					case IServiceType.PLC_APP2NET:
						task = ClientNetTaskFactory.create(payload);
						break;
					// An unknown service type is only logged; the client gets no reply at all.
					default:
						new Exception("service not exist").printStackTrace();
						return;
					}
					
					// Not networked or busy: the ErrPayload of the catch below, whatever the task.
					if(!NetworkingContext.getInstance().isSuccess()) {	// 判断网络是否已建立
						throw new Exception("network is not ready");
					} else if(!TaskManager.getInstance().isEmpty() && !(task instanceof ClientCancleScanningTask)) {	//判断队列是否已有任务，如果有则返回PLC_BUSY
						// The busy code is kept in the shared static ERROR_CODE before the throw
						// moves control to the catch.
						PlcPara.ERROR_CODE = ErrorCodeEnum.PLC_BUSY.getType();
						throw new Exception("plc is busy");
					} else {
						TaskManager.getInstance().addTask(task);
					}
				}
			} catch(Exception e) {
				try {
					// The payload is parsed again only to get its sno, so the error reply can be
					// matched to the request; if that parse fails, nothing is sent and both errors
					// are only logged.
					PlcPayload plcPayload = PlcPayload.parse(payload.getStype(), payload.getData());
					payload.setData(new ErrPayload(plcPayload.getSno()).getBytes());
					upDeliverPayload(payload);
					DBGMessage.printExcepiton(e);
				} catch (Exception e1) {
					DBGMessage.printExcepiton(e1);
				}
			}
		}
	}
	
	public void upDeliverPayload(Payload payload) {
		if(payload != null) {
			payload.setData(versionHandler.addVersion(payload.getData()));
			PlcBundle._serviceManager.putPayload(payload);
		} 
		return;
	}
	
	public void checkTaskQueue() {
		try {
			// Timeouts are checked on every call, but the queue only moves on while
			// checkNetworkState is true.
			TaskManager.getInstance().checkQueueMemberTimeout();
			if(PlcState.getInstance().checkNetworkState()) {
				TaskManager.getInstance().checkQueue();
			}
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		}
	}
	
	public void checkNewDevice() {
		// At most one new device per call gets a device-type task.
		PlcNodeInfo node = PlcBundle.getDevSQLite().getNewDevice();
		if(node != null)
			TaskManager.getInstance().addTask(new ObtainDeviceTypeTask(node));
	}
	
	public void checkTimingTask() throws Exception {
		if(TimerUtil.checkTimer() && timer.isReady()) {
			//如果检测过期定时器了，将不在检测
			if(!isCheckedExpriedTask) {
				DBGMessage.println("Check Expried Timing Task!!!");
				PlcBundle.getTimingSQLite().checkExpiredTask();
				isCheckedExpriedTask = true;
			}
			
			List<PlcTimingItem> items = PlcBundle.getTimingSQLite().getExecutableTimingTask();
			if(items.size() != 0) {
				for(PlcTimingItem item : items) {
					DBGMessage.println("Add Timing Task To TaskManager! " + item.toString());
					TimingTask task = new TimingTask(item);
					
					TaskManager.getInstance().addTask(task);
					updateTaskNextTime(item);
				}
			}
		}
	}
	
	private void updateTaskNextTime(PlcTimingItem item) throws ParseException, SQLiteException {
		String fireTime = item.getFireTime();
		// The first character is the repeat flag and the rest is the schedule handed to
		// getNextTime; a null next time disables the task by setting state to 0.
		String isRepeat = fireTime.substring(0, 1);
		String nextTime = TimingUtil.getNextTime(fireTime.substring(1), TimerUtil.getDateTimeofNow2());

		if(nextTime == null) {
			PlcBundle.getTimingSQLite().updateTimingTask(item.getTaskNo(), "state", 0);
		} else {
			// A one-shot task removes today's weekday from its list; when generateFireTime returns
			// the string unchanged (one weekday left), the task is disabled instead.
			if(isRepeat.compareTo("N") == 0) {		//不是重复执行，需要重新生成FIRETIME
				String nextFireTime = generateFireTime(fireTime);
				if(nextFireTime.compareTo(fireTime) == 0) {
					PlcBundle.getTimingSQLite().updateTimingTask(item.getTaskNo(), "state", 0);
					return;
				}
				PlcBundle.getTimingSQLite().updateTimingTask(item.getTaskNo(), "fireTime", nextFireTime);
			}
			PlcBundle.getTimingSQLite().updateTimingTask(item.getTaskNo(), "nextTime", nextTime);
		}
	}
	/**
	 * 生成下次定时时间
	 */
	private String generateFireTime(String fireTime) {
		String[] time = fireTime.split(" ");
		
		// Date.getDay gives 0 for Sunday to 6 for Saturday, so week runs from 1 (Sunday) to 7
		// (Saturday).
		int week = (new Date()).getDay() + 1;	//获取星期数字
		
		// The sixth space-separated field is a comma-separated weekday list; for example "2,4,6"
		// on a Monday (week 2) becomes "4,6".
		String[] weeks = time[5].split(",");
		String newWeeks = "";
		//如果这一周只执行一次，直接返回原FIRETIME
		if(weeks.length == 1) {
			return fireTime;
		}
		for(String str : weeks) {
			// Each entry that differs from today is kept with a leading comma, which substring(1)
			// then strips.
			if(str.compareTo( week + "" ) != 0) {
				newWeeks += "," + str;
			}
		}
		time[5] = newWeeks.substring(1);		//去掉当前周
		String s = "";
		// The fields are joined again with single spaces; the leading space is dropped on return.
		for(String str : time) {
			s += " " + str;
		}
		return s.substring(1);
	}
}
