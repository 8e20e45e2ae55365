/*
 * Unpacks a received remote-operation frame into the sending node's sid, a hop count, and the
 * application message it carries. The constructor first lets the parent store the raw frame. It
 * then rejects anything that is not a remote operation carrying the RECV_NODEINFO instruction.
 * Finally it reads the operation data as a configuration byte, a two-byte sid, a hop byte, and
 * application bytes from offset 4 to the end.
 */
package cn.com.bradenia.ihouse.protocol.InterfaceProtocol;

import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.ApplicationProtocol;
import cn.com.bradenia.ihouse.protocol.Service.ICtrlType;
import cn.com.bradenia.ihouse.protocol.Service.IRemoteOperationCtrlType;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.Arrays;

/**
 * 节点收到的信息<br>
 * 
 *
 */
public class RecvNodeInfo extends InterfaceProtocol {

    private short _sid; // u16
    private int _hops; // u8
    private ApplicationProtocol _app;

    public RecvNodeInfo(String port, byte ctrl, byte[] info, byte[] payload) throws Exception {
        super(port, ctrl, info, payload);
        if (ctrl != ICtrlType.REMOTE_OPRATION) {
            throw new Exception("ctrl word not REMOTE_OPPATION");
        }

        // parse the payload to get the data for RecvNodeInfo
        OperationPayload op = OperationPayload.parse(payload);
        if (op.get_instruction() != IRemoteOperationCtrlType.RECV_NODEINFO) {
            throw new Exception("instruction is not RECV_NODEINFO");
        }
        byte[] appData = op.get_data();
        byte configure = appData[0];
        // the low two bits select the addressing mode; 2 means by sid
        if ((configure & 0x03) != 2) {
            throw new Exception("recieve a recvNodeInfo but is not by sid mode");
        }
        // The sid is read from bytes 1 and 2 with the same little-endian helper that SendNodeInfo
        // uses to write one.
        _sid = ToolFunc.byte2shortLittleEndian(Arrays.copyOfRange(appData, 1, 3));
        _hops = appData[3];
        _app = ApplicationProtocol.parse(Arrays.copyOfRange(appData, 4, appData.length));
    }

    public byte getAppSno() {
        return _app.getSno();
    }

    public short getSid() {
        return _sid;
    }

    public int getHops() {
        return _hops;
    }

    public ApplicationProtocol getApp() {
        return _app;
    }

}
