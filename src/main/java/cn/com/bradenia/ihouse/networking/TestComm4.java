/*
 * Same probe as TestComm2 but for port index 2, moving on to TestComm6 when its tries run out or
 * when nextPhase() makes this port the default.
 */
package cn.com.bradenia.ihouse.networking;

import cn.com.bradenia.ihouse.plcHandle.InterfaceProtocolPacket;
import cn.com.bradenia.ihouse.plcHandle.PlcComm;
import cn.com.bradenia.ihouse.plcHandle.PlcPara;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;

public class TestComm4 implements NetworkingPhase {

	private int _tryCnt = 0;
	private final int index;

	public TestComm4() {
		super();
		index = 2;
	}

	@Override
	public InterfaceProtocol request() throws Exception {
		InterfaceProtocol p = InterfaceProtocolPacket.readPlcChipFullInfo();
		p.setPort(PlcComm.getInstance().getCommPort(index));
		// Counted before the check, so with TRYCNT of 3 the packet is returned three times and the
		// fourth call gives up with null.
		_tryCnt++;
		InterfaceProtocol i = null;
		if (_tryCnt > NetworkingContext.TRYCNT) {
			NetworkingContext.getInstance().setPhase(new TestComm6());
			PlcPara.PLC_CHIP_NUMB--;

		} else {
			i = p;
		}
		return i;
	}

	@Override
	public void nextPhase() {
		PlcComm.getInstance().setDefaultComm(index);
		NetworkingContext.getInstance().setPhase(new TestComm6());
		PlcPara.IS_COMM_VALID = true;
	}

}
