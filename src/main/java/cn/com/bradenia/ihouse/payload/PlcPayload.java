/*
 * Carries a request or answer addressed to a node: serial number, answer code, 4-byte target AID,
 * then a body whose parser is chosen by service type. requestHandle wraps the body in an
 * ApplicationProtocol from the coordinator to the target and builds the frame for the node found
 * in the device database; generateAswPayload turns that node's reply frame into a success answer
 * with the same serial number and target. When the node is unknown, requestHandle signals it only
 * through the global PlcPara.ERROR_CODE, which ErrPayload reads when constructed.
 */
package cn.com.bradenia.ihouse.payload;

import cn.com.bradenia.ihouse.PlcService.ErrorCodeEnum;
import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.plcHandle.InterfaceProtocolPacket;
import cn.com.bradenia.ihouse.plcHandle.PlcPara;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.ApplicationProtocol;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.IBody;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.NetBody;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.TransparentBody;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.RecvNodeInfo;
import cn.com.bradenia.ihouse.service.IAnswerType;
import cn.com.bradenia.ihouse.service.IServiceType;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.Arrays;

public class PlcPayload extends AbstractPayload implements IPayload {
	/**
	 * 2 bytes serial number + 1 byte answer code + 4 bytes target AID; the body follows with no
	 * length field.
	 */
	private static final int FIXED_LENGTH = 7;

	private int _taid;
	private IBody _body;

	/**
	 * Used by parse, which fills every field afterwards.
	 */
	protected PlcPayload() {
		super((short) 0, (byte) 0);
	}

	public PlcPayload(short sno, byte asw, int taid, IBody body) {
		super(sno, asw);

		this._taid = taid;
		this._body = body;
	}

	/**
	 * Copies the fields of another payload; the body object is shared, not copied.
	 */
	public void initial(PlcPayload payload) {
		this._sno = payload._sno;
		this._asw = payload._asw;
		this._taid = payload._taid;
		this._body = payload._body;
	}

	public IBody getBody() {
		return this._body;
	}

	public void setBody(IBody body) {
		this._body = body;
	}

	public int getTaid() {
		return _taid;
	}

	@Override
	public byte[] getBytes() {
		byte[] body = null;
		int dlen = FIXED_LENGTH;

		// Without a body the output is just the 7 fixed bytes.
		if (_body != null) {
			body = _body.getBytes();
			dlen += body.length;
		}

		byte[] data = new byte[dlen];

		int index = 0;

		System.arraycopy(ToolFunc.short2byte(_sno), 0, data, index, 2);
		index += 2;

		data[index++] = _asw;

		System.arraycopy(ToolFunc.int2byte(_taid), 0, data, index, 4);
		index += 4;

		if (body != null) {
			System.arraycopy(body, 0, data, index, body.length);
			index += body.length;
		}

		return data;
	}

	public static PlcPayload parse(int stype, byte[] data) throws Exception {
		PlcPayload payload = new PlcPayload();

		int index = 0;

		if (data == null) {
			throw new Exception("data is null");
		}

		if (data.length < FIXED_LENGTH) {
			throw new Exception("data is too short");
		}

		payload._sno = ToolFunc.byte2short(Arrays.copyOf(data, index + 2));
		index += 2;

		payload._asw = data[index++];

		payload._taid = ToolFunc.byte2int(Arrays.copyOfRange(data, index, index + 4));
		index += 4;

		// Everything after byte 7 is the body; with exactly 7 bytes an empty array is passed to
		// the body parser.
		byte[] body = Arrays.copyOfRange(data, index, data.length);
		switch (stype) {
		case IServiceType.PLC_TRANSPARENT:
			payload._body = TransparentBody.parse(body);
			break;
		case IServiceType.PLC_APP2APP:
			payload._body = AppBody.parse(body, payload._taid);
			break;
		case IServiceType.PLC_APP2NET:
			payload._body = NetBody.parse(body);
			break;
		default:
			throw new Exception("UNKNOW SERVICE TYPE");
		}

		return payload;
	}

	/**
	 * Compares serial number, answer code and target AID only; the body is not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PlcPayload other = (PlcPayload) obj;
		if (this._sno != other._sno)
			return false;
		if (this._asw != other._asw)
			return false;
		if (this._taid != other._taid)
			return false;
		return true;
	}

	@Override
	public InterfaceProtocol requestHandle() throws Exception {
		InterfaceProtocol ip = null;

		int said = PlcPara.COORDINATOR_AID;
		int taid = getTaid();

		byte[] fbd = getBody().getBytes();

		ApplicationProtocol ap = new ApplicationProtocol(said, taid, fbd);

		PlcNodeInfo receiver = PlcBundle.getDevSQLite().searchPlcNode("AID", taid);

		// Returns null in this case; the caller sees only the error code set here.
		if (receiver == null) {// 未找到此节点
			PlcPara.ERROR_CODE = ErrorCodeEnum.DEVICE_NOT_EXIST.getType();
		} else {
			ip = InterfaceProtocolPacket.sendNodeInfo(receiver, ap);
		}

		return ip;
	}

	@Override
	public PlcPayload generateAswPayload(InterfaceProtocol frame) throws Exception {
		// Throws ClassCastException unless the frame is a RecvNodeInfo. The reply body is always
		// parsed as a TransparentBody, whatever service type built the request.
		RecvNodeInfo recvFrame = (RecvNodeInfo) frame;
		ApplicationProtocol ap = recvFrame.getApp();
		TransparentBody body = TransparentBody.parse(ap.getFbd());

		PlcPayload asw = new PlcPayload(getSno(), IAnswerType.SUCCESS_ASW, getTaid(), body);
		return asw;
	}

	public static void main(String[] args) {
	}
}
