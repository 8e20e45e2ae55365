/*
 * Wraps one incoming transparent PLC request as a task. The constructor parses the payload's data
 * into a PlcPayload, which then supplies the answer-needed flag, the interface-protocol packet to
 * send and the reply bodies. Every reply copies the original payload's username, forward flag,
 * plug ID and service type, so it carries the same routing fields as the request. Error replies
 * carry only the parsed request's sequence number.
 */
package cn.com.bradenia.ihouse.plcHandle.task.transparent;

import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.payload.ErrPayload;
import cn.com.bradenia.ihouse.payload.PlcPayload;
import cn.com.bradenia.ihouse.plcHandle.task.Task;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.RecvNodeInfo;
import cn.com.bradenia.ihouse.service.IAnswerType;
import cn.com.bradenia.ihouse.service.IServiceType;
import cn.com.bradenia.ihouse.service.Payload;

public class ClientTransTask extends Task {

	private final Payload payload;
	private final PlcPayload plcPayload;
	public ClientTransTask(Payload payload) throws Exception {
		this.payload = payload;
		// If the data cannot be parsed, the constructor throws and no task is created.
		plcPayload = PlcPayload.parse(IServiceType.PLC_TRANSPARENT, payload.getData());
	}

	@Override
	public boolean isAnswer() {
		return plcPayload.getAsw() != IAnswerType.NOTNEED_ASW;
	}

	@Override
	public InterfaceProtocol generateInterfaceProtocolPacket() throws Exception {
		return plcPayload.requestHandle();
	}

	@Override
	public Payload generateErrAswPayload() throws SQLiteException {
		ErrPayload errPayload = new ErrPayload(plcPayload.getSno());
		Payload aswPayload = new Payload(payload.getUsername(), payload.isForword(), payload.getPlugID(), payload.getStype(),errPayload.getBytes());
		return aswPayload;
	}

	@Override
	public Payload generateAswPayload(InterfaceProtocol frame) throws Exception {
		Payload payload = null;
		// Only RecvNodeInfo frames yield an answer. Any other frame, or a null from
		// PlcPayload.generateAswPayload, returns null.
		if(frame instanceof RecvNodeInfo){
			PlcPayload transPayload = plcPayload.generateAswPayload(frame);
			if(transPayload != null)
				payload = new Payload(this.payload.getUsername(), this.payload.isForword(), this.payload.getPlugID(), this.payload.getStype(),transPayload.getBytes());
		}
		return payload;
	}

}
