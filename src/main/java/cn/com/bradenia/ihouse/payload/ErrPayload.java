/*
 * Builds and parses the fixed 7-byte error reply: serial number, answer code, then a 4-byte error
 * code. The error code is not passed in but copied from the global PlcPara.ERROR_CODE when the
 * object is built, so that global must be set before construction; main sets it, builds a payload,
 * and round-trips the bytes through parse.
 */
package cn.com.bradenia.ihouse.payload;

import cn.com.bradenia.ihouse.PlcService.ErrorCodeEnum;
import cn.com.bradenia.ihouse.plcHandle.PlcPara;
import cn.com.bradenia.ihouse.service.IAnswerType;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.Arrays;

/**
 * 
 * 错误报文
 *
 */
public class ErrPayload extends AbstractPayload {

	/**
	 * 2 bytes serial number + 1 byte answer code + 4 bytes error code.
	 */
	private static final int FIXED_LENGTH = 7;
	/**
	 * Captured at construction; later changes to PlcPara.ERROR_CODE do not affect this instance.
	 */
	private int _errCode = PlcPara.ERROR_CODE;

	public ErrPayload(short sno) {
		super(sno, IAnswerType.ERROR_ASW);

		DBGMessage.println(ErrorCodeEnum.getItem(PlcPara.ERROR_CODE).getValue());
	}

	@Override
	public byte[] getBytes() {
		byte[] data = new byte[FIXED_LENGTH];

		int index = 0;

		System.arraycopy(ToolFunc.short2byte(_sno), 0, data, index, 2);
		index += 2;

		data[index++] = _asw;

		System.arraycopy(ToolFunc.int2byte(_errCode), 0, data, index, 4);
		index += 4;

		return data;
	}

	public static ErrPayload parse(byte[] data) throws Exception {
		ErrPayload payload = new ErrPayload((short) 0);

		int index = 0;

		if (data == null) {
			throw new Exception("data is null");
		}

		// Longer input is accepted; only the first seven bytes are read.
		if (data.length < FIXED_LENGTH) {
			throw new Exception("data is too short");
		}

		payload._sno = ToolFunc.byte2short(Arrays.copyOf(data, index + 2));
		index += 2;

		payload._asw = data[index++];

		payload._errCode = ToolFunc.byte2int(Arrays.copyOfRange(data, index, index + 4));
		index += 4;

		return payload;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ErrPayload other = (ErrPayload) obj;
		if (this._sno != other._sno)
			return false;
		if (this._asw != other._asw)
			return false;
		if (this._errCode != other._errCode)
			return false;
		return true;
	}

	/*
	 * TEST
	 */
	public static void main(String[] args) {
		PlcPara.ERROR_CODE = ErrorCodeEnum.PLC_BUSY.getType();
		ErrPayload errPayload = new ErrPayload((short) 1);
		byte[] bytes = errPayload.getBytes();

		DBGMessage.printMsg(3, "errpayload : ", bytes);

		try {
			// The assert runs only when the JVM is started with -ea.
			assert (errPayload.equals(parse(bytes)));
		} catch (Exception e1) {
			DBGMessage.printExcepiton(e1);
		}
	}
}
