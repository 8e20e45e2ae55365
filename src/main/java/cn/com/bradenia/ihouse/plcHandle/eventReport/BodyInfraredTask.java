/*
 * Task queued for a matched body infrared rule; it sends the rule's frame body from the
 * coordinator AID to the rule's target node, and it produces no upward payload for either an
 * answer or an error.
 */
package cn.com.bradenia.ihouse.plcHandle.eventReport;

import cn.com.bradenia.ihouse.SQLite.BodyInfrared;
import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.plcHandle.InterfaceProtocolPacket;
import cn.com.bradenia.ihouse.plcHandle.PlcPara;
import cn.com.bradenia.ihouse.plcHandle.task.Task;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.ApplicationProtocol;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;

public class BodyInfraredTask extends Task{

    /**
     * Matched rule that supplies the target AID and the frame body to send.
     */
    private final BodyInfrared bi;
    public BodyInfraredTask(BodyInfrared bi) {
        this.bi = bi;
    }

    @Override
    public InterfaceProtocol generateInterfaceProtocolPacket() throws Exception {
        // Returns a null packet when the target AID is not in the device database.
        PlcNodeInfo node = PlcBundle.getDevSQLite().searchPlcNode("AID", bi.getTaid());
        if(node == null)
            return null;
        DBGMessage.println(BodyInfraredTask.class.getSimpleName());
        ApplicationProtocol ap = new ApplicationProtocol(PlcPara.COORDINATOR_AID, bi.getTaid(), bi.getFrameBody());
        return InterfaceProtocolPacket.sendNodeInfo(node, ap);

    }

    /**
     * Null, so nothing is delivered upward for the answer; generateErrAswPayload below does the
     * same for errors.
     */
    @Override
    public Payload generateAswPayload(InterfaceProtocol frame) throws Exception {
        return null;
    }

    @Override
    public Payload generateErrAswPayload() throws SQLiteException {
        return null;
    }
}
