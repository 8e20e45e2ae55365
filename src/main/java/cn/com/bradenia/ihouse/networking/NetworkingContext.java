/*
 * Singleton that holds the current networking phase and forwards request and nextPhase to it.
 * Callers drive the whole networking sequence through this one object, while the phases replace
 * themselves via setPhase. The sequence starts at ReadPlcChipFullInfo.
 */
package cn.com.bradenia.ihouse.networking;

import cn.com.bradenia.ihouse.PlcService.ErrorCodeEnum;
import cn.com.bradenia.ihouse.plcHandle.PlcPara;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;

public class NetworkingContext implements NetworkingPhase {

	public static final int TRYCNT = 3;
	private final static NetworkingContext _context = new NetworkingContext();
	
	private NetworkingPhase _phase = new ReadPlcChipFullInfo();
	
	private NetworkingContext() {
		
	}
	
	public static NetworkingContext getInstance() {
		return _context;
	}
	
	public void setPhase(NetworkingPhase phase) {
		_phase = phase;
	}
	
	@Override
	public InterfaceProtocol request() throws Exception {
		return _phase.request();
	}
	
	@Override
	public void nextPhase() {
		_phase.nextPhase();
	}
	
	/**
	 * Any phase short of NetworkingSuccess returns false and records why in PlcPara.ERROR_CODE:
	 * node search still running, communication invalid, or networking in progress.
	 */
	public boolean isSuccess() {
		if (_phase instanceof NetworkingSuccess) {
			return true;
		} else {
			if (_phase instanceof SearchUnregisterDevices) {
				PlcPara.ERROR_CODE = ErrorCodeEnum.SEARCH_UNREGISTER_NODES.getType();
			} else {
				if (!PlcPara.IS_COMM_VALID) { //通讯异常，组网未成功
					PlcPara.ERROR_CODE = ErrorCodeEnum.COMM_UNREACHABLE.getType();
				} else {
					PlcPara.ERROR_CODE = ErrorCodeEnum.PLC_NETWORKING.getType();
				}
			}
			return false;
		}
	}
	
}
