/*
 * Builds an outgoing remote-operation frame that carries an application message addressed to a
 * node by sid. The constructor serialises the message first and prefixes it with the addressing
 * byte, the target sid and a relay sid. It wraps that in an ASK operation with the SEND_NODEINFO
 * instruction and passes the result to initial with a null port.
 */
package cn.com.bradenia.ihouse.protocol.InterfaceProtocol;

import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.ApplicationProtocol;
import cn.com.bradenia.ihouse.protocol.Service.ICtrlType;
import cn.com.bradenia.ihouse.protocol.Service.IDirectionType;
import cn.com.bradenia.ihouse.protocol.Service.IRemoteOperationCtrlType;
import cn.com.bradenia.ihouse.util.ToolFunc;

/**
 * 节点发送数据<br>
 * 
 *
 */
public class SendNodeInfo extends InterfaceProtocol {

    private short _sid; // u16
    private ApplicationProtocol _app;

    /**
     * One addressing byte plus the two-byte sid and relay sid; a 10-byte application message gives
     * 15 bytes of operation data.
     */
    public final static int FIXED_LENGTH = 5;

    public SendNodeInfo(short sid, short relaySid, ApplicationProtocol app) throws Exception {

        this._sid = sid;
        this._app = app;

        byte[] appData = this._app.getBytes();
        byte[] data = new byte[FIXED_LENGTH + appData.length];
        int offset = 0;
        // addressing mode: by sid
        data[offset++] = 2;
        System.arraycopy(ToolFunc.short2byteLittleEndian(sid), 0, data, offset, 2);
        offset += 2;
        System.arraycopy(ToolFunc.short2byteLittleEndian(relaySid), 0, data, offset, 2);
        offset += 2;
        System.arraycopy(appData, 0, data, offset, appData.length);
        offset += appData.length;

        // The relay sid is written into the frame but not kept, so after construction only the sid
        // and the message can be read back.
        OperationPayload op = new OperationPayload(IDirectionType.ASK, IRemoteOperationCtrlType.SEND_NODEINFO, data);
        initial(null, ICtrlType.REMOTE_OPRATION, op.getBytes());
    }

    public byte getAppSno() {
        return _app.getSno();
    }

    public short getSid() {
        return _sid;
    }
}
