/*
 * Builds and parses serial frames laid out as a start byte, a two-byte length, a control byte, two
 * info bytes and the data field, closed by a sum byte and an XOR byte over control, info and data.
 * The public constructors go through initial, which derives the length and picks the wait time
 * from the control byte; getBytes writes the fields in that order. parse checks the start byte,
 * length and both check bytes and returns null on any mismatch. It returns a RecvNodeInfo for a
 * remote-operation frame whose instruction is receive-node-info. Port, wait time and try count
 * travel with the frame but are not part of its bytes.
 */
package cn.com.bradenia.ihouse.protocol.InterfaceProtocol;

import cn.com.bradenia.ihouse.plcHandle.PlcPara;
import cn.com.bradenia.ihouse.protocol.Service.ICtrlType;
import cn.com.bradenia.ihouse.protocol.Service.IRemoteOperationCtrlType;
import cn.com.bradenia.ihouse.protocol.Service.InterfaceProtocolErrorCodeEnum;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.Arrays;

/**
 * 串口通讯协议数据帧
 */
public class InterfaceProtocol {
    /**
     * Counts the start byte, the two length bytes and the two check bytes, so a whole frame is
     * _len + 5 bytes.
     */
    private final static int FIXED_LENGTH = 5;        //data field 之外的长度
    /**
     * Upper bound on _len, so the data field can hold at most 227 bytes before getBytes throws.
     */
    private final static int MAX_PAYLOAD_LENGTH = 230;

    private final static byte _stc = (byte) 0x9f;    //起始符

    // 长度等于控制字节、附加信息和数据域的总和，长度域以小端模式（低字节在前，高字节在后）排列
    private short _len;

    // 控制字节
    private byte _ctrl;

    // 附加信息
    private byte[] _info;

    // 数据域
    private byte[] _payload;

    //发送串口
    private String _port;

    private int _tryCount;

    private int _plcWaitTime;

    /**
     * Leaves port, control byte, data field and _len unset; initial must run before getBytes so
     * that _len covers the control and info bytes.
     */
    protected InterfaceProtocol() {
        _info = new byte[2];
    }

    public InterfaceProtocol(String port, byte ctrl, byte[] payload) throws Exception {
        initial(port, ctrl, payload);
        _info = new byte[2];
    }

    /**
     * info is kept as given and needs at least two bytes, because getBytes copies and sums its
     * first two.
     */
    public InterfaceProtocol(String port, byte ctrl, byte[] info, byte[] payload) throws Exception {
        initial(port, ctrl, payload);
        _info = info;
    }

    protected void initial(String port, byte ctrl, byte[] payload) throws Exception {
        this.setPort(port);

        this._payload = payload;
        // _len counts the control byte, the two info bytes and the data field, so a null payload
        // gives 3 and a one-byte payload gives 4.
        if (_payload == null)
            _len = 3;
        else
            _len = (short) (payload.length + 3);
        // The control byte also selects the wait time: PLCTIMEOUT for REMOTE_OPRATION and
        // PLC_LOCAL_TIMEOUT for every other value; setPlcWaitTime can change it later.
        _ctrl = ctrl;

        // 控制字节操作类型为操作模块   timeout时间为3000
        if (_ctrl == ICtrlType.REMOTE_OPRATION)
            _plcWaitTime = PlcPara.PLCTIMEOUT;
        else
            _plcWaitTime = PlcPara.PLC_LOCAL_TIMEOUT;

        _tryCount = 0;

    }

    public byte[] getBytes() throws Exception {
        if (_len > MAX_PAYLOAD_LENGTH) {
            throw new Exception("data is too long");
        }
        byte tmp[] = new byte[_len + FIXED_LENGTH];
        int i = 0;
        tmp[i++] = _stc;
        // The length fills offsets 1-2, control goes at 3 and info at 4-5, so the data field
        // starts at offset 6.
        System.arraycopy(ToolFunc.short2byteLittleEndian(_len), 0, tmp, i, 2);
        i += 2;
        tmp[i++] = _ctrl;
        System.arraycopy(_info, 0, tmp, i, 2);
        i += 2;

        if (_payload != null) {
            System.arraycopy(_payload, 0, tmp, i, _payload.length);
            i += _payload.length;
        }

        // Both check values start from the control and info bytes; the byte cast makes the sum
        // wrap modulo 256.
        byte csum = (byte) (_ctrl + _info[0] + _info[1]);
        byte cxor = (byte) (_ctrl ^ _info[0] ^ _info[1]);

        // Runs _len - 3 times, once per data byte, so nothing is added for a null payload. For
        // control 2, zero info and one zero data byte, sum and XOR are both 0x02 and the 9-byte
        // frame ends 02 02.
        for (int j = 0; j < _len - 3; j++) {
            csum += _payload[j];
            cxor ^= _payload[j];
        }

        // 校验字节
        tmp[i++] = csum;
        tmp[i++] = cxor;

        return tmp;
    }

    public byte getCtrl() {
        return _ctrl;
    }

    public byte[] getPayload() {
        return _payload;
    }

    /**
     * Logs and returns null for a short frame, a wrong start byte, a bad length or a check
     * mismatch. OperationPayload.parse can still throw, for example when a remote-operation frame
     * has an empty data field.
     */
    public static InterfaceProtocol parse(String port, byte[] data) throws Exception {

        if (data == null || data.length < FIXED_LENGTH) {
            DBGMessage.println(0, "parse error, data is null, or data length is too short");
            return null;
        }
        // 数据桢头部
        int i = 0;
        if (data[i++] != _stc) {
            String tmp = String.format("%02X", data[i - 1]);
            DBGMessage.println(0, "start byte(" + tmp + ") is error");
            return null;
        }

        short packetLen = ToolFunc.byte2shortLittleEndian(Arrays.copyOfRange(data, i, 3));
        i += 2;

        // Rejects lengths below 3, which is control plus info, and frames shorter than length + 5;
        // extra trailing bytes are accepted and ignored.
        if (packetLen < 3 || data.length < packetLen + FIXED_LENGTH) {
            DBGMessage.println(0, "parse error, length field (" + packetLen + ") does not match data length ("
                    + data.length + ")");
            return null;
        }

        byte ctrl = data[i++];
        byte info[] = new byte[2];
        System.arraycopy(data, i, info, 0, 2);
        i += 2;

        // 数据域
        byte payload[] = Arrays.copyOfRange(data, i, packetLen + 6 - 3);
        // The data field is the packetLen - 3 bytes from offset 6, and i moves to the sum byte at
        // packetLen + 3 with the XOR byte after it. For a length of 4 the data is the byte at
        // offset 6 and the check bytes sit at 7 and 8.
        i = packetLen - 3 + 6;

        byte csum = (byte) (ctrl + info[0] + info[1]);
        byte cxor = (byte) (ctrl ^ info[0] ^ info[1]);

        for (int j = 0; j < payload.length; j++) {
            csum += payload[j];
            cxor ^= payload[j];
        }

        if (csum != data[i] || cxor != data[i + 1]) {
            DBGMessage.println(0, "check error");
            return null;
        }

        InterfaceProtocol rtn = null;
        // 若为操作模块应答且指令为(0x11)这返回的是收到节点的信息的数据
        if (ctrl == ICtrlType.REMOTE_OPRATION) {
            // The data field is decoded only to read its instruction; either way the returned
            // frame keeps the raw bytes.
            OperationPayload operationPl = OperationPayload.parse(payload);
            if (operationPl.get_instruction() == IRemoteOperationCtrlType.RECV_NODEINFO) {
                rtn = new RecvNodeInfo(port, ctrl, info, payload);
            } else
                rtn = new InterfaceProtocol(port, ctrl, info, payload);
        } else
            rtn = new InterfaceProtocol(port, ctrl, info, payload);
        return rtn;
    }

    /**
     * Port, wait time and try count are ignored, and the data field is compared only when _len
     * exceeds 3. The getClass test keeps a RecvNodeInfo from equaling a plain frame.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        InterfaceProtocol other = (InterfaceProtocol) obj;
        if (_ctrl != other._ctrl)
            return false;
        if (!Arrays.equals(_info, other._info))
            return false;
        if (_len > 3) {
            return Arrays.equals(_payload, other._payload);
        }
        return true;
    }

    public String getPort() {
        return _port;
    }

    public void setPort(String _port) {
        this._port = _port;
    }

    public int getPlcWaitTime() {
        return _plcWaitTime;
    }

    public void setPlcWaitTime(int _waitTime) {
        this._plcWaitTime = _waitTime;
    }

    public int getTryCount() {
        return _tryCount;
    }

    public void setTryCount(int _tryCount) {
        this._tryCount = _tryCount;
    }

    /**
     * Round-trips an ack frame and an error frame through getBytes and parse, then prints frames
     * built from other payload types.
     */
    public static void main(String[] args) {
        try {
            // ACK确认帧
            InterfaceProtocol frame = new InterfaceProtocol(null, (byte) 2, new byte[2],
                    new byte[1]);
            byte[] data = frame.getBytes();

            DBGMessage.printMsg(3, "ack frame :", data);

            InterfaceProtocol frame2 = InterfaceProtocol.parse(null, data);

            if (!frame2.equals(frame)) {
                throw new Exception("ack frame parse error");
            }

            // 错误帧：校验错误
            InterfaceProtocol frame1 = new InterfaceProtocol(null, (byte) 1, new byte[2],
                    new byte[] { InterfaceProtocolErrorCodeEnum.CHECK_ERROR.getType() });
            data = frame1.getBytes();
            DBGMessage.printMsg(3, "error frame :", data);

            frame2 = InterfaceProtocol.parse(null, data);

            if (!frame2.equals(frame1)) {
                throw new Exception("ack frame parse error");
            }

            // 节点入网请求
            byte[] tmp = new byte[] {
                    (byte) 0x01, 0x00, 0x00, 0x00, 0x00,
                    0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
                    0x01,
                    0x01, 0x00, 0x00, 0x02, 0x00,
                    (byte) 0x04, 0x01, 0x02, 0x03, 0x04, 0x00, (byte) 0x04, 0x04, 0x03, 0x02, 0x01, 0x01, 0x01 };
            RequestAuthenticatePayload remote = RequestAuthenticatePayload.parse(tmp);
            InterfaceProtocol frame3 = new InterfaceProtocol(null, (byte) 18, remote.getBytes());

            DBGMessage.printMsg(3, "JOINING frame :", frame3.getBytes());

            // The length field of 31 gives a 36-byte frame, which matches the array size.
            tmp = new byte[] { (byte) 0x9F, 31, (byte) 0x00, (byte) 0x12, (byte) 0x00, (byte) 0x00,
                    (byte) 0x01, (byte) 21, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0xF3, (byte) 0x00, (byte) 0x00, (byte) 0xCB, (byte) 0x00,
                    (byte) 0x53, (byte) 0x45, (byte) 0x02, (byte) 0x00, (byte) 0x00,
                    (byte) 0x15, (byte) 0x00, (byte) 0x01, (byte) 0x02, (byte) 0x06,
                    (byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0x03, (byte) 'p',
                    (byte) '0', (byte) 0x01, (byte) 0x00, (byte) 0x47, (byte) '}' };
            frame2 = InterfaceProtocol.parse(null, tmp);
            RequestAuthenticatePayload.parse(frame2.getPayload());

            // 网关构建一张地址映射表并且回复给节点
            tmp = new byte[] {
                    (byte) 0x01, 0x00, 0x00, 0x00, 0x00,
                    0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
                    0x01,
                    0x01, 0x00, 0x00, 0x02, 0x00,
                    (byte) 0x04, 0x01, 0x02, 0x03, 0x04, 0x00, (byte) 0x04, 0x04, 0x03, 0x02, 0x01, 0x01, 0x01
            };
            frame = new InterfaceProtocol(null, (byte) 19,
                    AddressMappingPayload.parse(tmp).getBytes());
            DBGMessage.printMsg(3, "Accept Frame : ", frame.getBytes());

            // 节点确认最终加入网络
            AuthenticateSuccessPayload as = new AuthenticateSuccessPayload();
            as.setHOPS((byte) 2);
            as.setSID((short) 0x01);
            as.setPrgTm(new byte[] { 0x13, 0x03, 0x12 });
            as.setVER(new byte[] { 0x12, 0x34 });
            frame = new InterfaceProtocol(null, (byte) 20, as.getBytes());
            DBGMessage.printMsg(3, "Confirm packet :", frame.getBytes());
        } catch (Exception e) {
            DBGMessage.printExcepiton(e);
        }
    }
}
