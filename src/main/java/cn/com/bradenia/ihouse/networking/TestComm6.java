/*
 * Last of the three port probes, for index 3, retrying like TestComm2 and TestComm4. When its
 * tries run out it goes on to ReadPlcChipFullInfo if a default port is set. Otherwise it marks
 * communication invalid, records and logs COMM_UNREACHABLE, restores PLC_CHIP_NUMB to 3 and
 * restarts the cycle at TestComm2; it returns null in both cases.
 */
package cn.com.bradenia.ihouse.networking;

import cn.com.bradenia.ihouse.PlcService.ErrorCodeEnum;
import cn.com.bradenia.ihouse.plcHandle.InterfaceProtocolPacket;
import cn.com.bradenia.ihouse.plcHandle.PlcComm;
import cn.com.bradenia.ihouse.plcHandle.PlcPara;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.util.DBGMessage;

public class TestComm6 implements NetworkingPhase {

	private int _tryCnt = 0;
	private final int index;

	public TestComm6() {
		super();
		index = 3;
	}

	@Override
	public InterfaceProtocol request() throws Exception {
		InterfaceProtocol p = InterfaceProtocolPacket.readPlcChipFullInfo();
		p.setPort(PlcComm.getInstance().getCommPort(index));
		_tryCnt++;
		InterfaceProtocol i = null;
		if (_tryCnt > NetworkingContext.TRYCNT) {
			if (PlcComm.getInstance().getDefalutComm() != null) {
				NetworkingContext.getInstance().setPhase(new ReadPlcChipFullInfo());
			} else {
				PlcPara.IS_COMM_VALID = false;
				NetworkingContext.getInstance().setPhase(new TestComm2());

				PlcPara.ERROR_CODE = ErrorCodeEnum.COMM_UNREACHABLE.getType();
				DBGMessage.println(0, ErrorCodeEnum.COMM_UNREACHABLE.getValue());
				// Undoes the decrements TestComm2 and TestComm4 made, so the next cycle starts
				// again from three.
				PlcPara.PLC_CHIP_NUMB = 3;

			}

		} else {
			i = p;
		}
		return i;
	}

	@Override
	public void nextPhase() {
		PlcComm.getInstance().setDefaultComm(index);
		NetworkingContext.getInstance().setPhase(new ReadPlcChipFullInfo());
		PlcPara.IS_COMM_VALID = true;
	}

}
