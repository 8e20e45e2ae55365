/*
 * Queries one newly joined node for its device information during a scan and reports the result to
 * the app. ClientStartScanningTask queues one of these tasks per new node, then one more with a
 * null node. With a node, the task sends a device-info request and checks that the RecvNodeInfo
 * reply comes from that node's AID. It runs each reported DID through its handler, then answers
 * with the node's SID and the reply body under the SCANNING_NEW_DEVICES DID. With a null node, no
 * frame is sent and the error-answer path returns a scanning answer with an empty body.
 */
package cn.com.bradenia.ihouse.plcHandle.task.app2net;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.payload.PlcPayload;
import cn.com.bradenia.ihouse.payload.app2app.ApplicationDIDEnum;
import cn.com.bradenia.ihouse.payload.app2app.Handler;
import cn.com.bradenia.ihouse.payload.app2net.NetworkDIDEnum;
import cn.com.bradenia.ihouse.plcHandle.InterfaceProtocolPacket;
import cn.com.bradenia.ihouse.plcHandle.task.Task;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.ApplicationProtocol;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.ApplicationProtocolErrCodeEnum;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.NetBody;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.RecvNodeInfo;
import cn.com.bradenia.ihouse.service.IAnswerType;
import cn.com.bradenia.ihouse.service.IServiceType;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ObjectFactory;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class ClientObtainDeviceTypeTask extends Task
{
    
    private final Payload       payload;
    
    /**
     * Null for the last task queued after a scan; that task produces the empty-body answer.
     */
    private final PlcNodeInfo   curNode;
    
    private final PlcPayload    plcPayload;
    
    public ClientObtainDeviceTypeTask(Payload payload, PlcNodeInfo node) throws Exception
    {
        this.payload = payload;
        this.curNode = node;
        this.plcPayload = PlcPayload.parse(IServiceType.PLC_APP2NET, payload.getData());
    }
    
    @Override
    public InterfaceProtocol generateInterfaceProtocolPacket() throws Exception
    {
        // With a null node nothing is sent, so only the error-answer path can produce a reply.
        return curNode == null ? null : InterfaceProtocolPacket.obtainDeviceInfo(curNode);
    }
    
    @Override
    public Payload generateErrAswPayload() throws SQLiteException
    {
        Payload payload = null;
        // no node: answer the scanning request with an empty body
        if (curNode == null)
        {
            NetBody netBody = new NetBody(NetworkDIDEnum.SCANNING_NEW_DEVICES.getType(), null);
            PlcPayload aswPlcPayload = new PlcPayload(plcPayload.getSno(), IAnswerType.SUCCESS_ASW, plcPayload.getTaid(), netBody);
            payload = new Payload(this.payload.getUsername(), this.payload.isForword(), this.payload.getPlugID(), this.payload.getStype(), aswPlcPayload.getBytes());
        }
        // When a node is present this returns null, so a node that fails to answer produces no
        // reply to the app.
        return payload;
    }
    
    @Override
    public Payload generateAswPayload(InterfaceProtocol frame) throws Exception
    {
        Payload payload = null;
        // Any other frame type is ignored and yields no reply.
        if (!(frame instanceof RecvNodeInfo))
            return null;
        RecvNodeInfo recvFrame = (RecvNodeInfo)frame;
        ApplicationProtocol ap = recvFrame.getApp();
        
        // A reply whose source AID differs from the queried node is rejected with an exception
        // rather than credited to that node.
        if (ap.getSaid() != curNode.AID)
        {
            throw new Exception("packet said = " + ap.getSaid() + " is not right");
        }
        AppBody body = AppBody.parse(ap.getFbd(), ap.getTaid());
        List<AppBody.Item> items = body.getItems();
        // A body without items yields no reply at all, not an empty one.
        if (items == null)
            return null;
        for (AppBody.Item e : items)
        {
            ApplicationDIDEnum didItem = ApplicationDIDEnum.getItem(e.DID);
            // An unknown DID is logged at level 1 and skipped, and the remaining items are still
            // processed.
            if (didItem == null)
            {
                DBGMessage.println(1, String.format("%04X DID not exist", e.DID));
                continue;
            }
            if (e.ERRFLAG)
            {
                // Error items carry a little-endian error code instead of data; it is logged and
                // no handler runs for that item.
                short errCode = ToolFunc.byte2shortLittleEndian(e.DATA);
                DBGMessage.println("error answer frame :" + ApplicationProtocolErrCodeEnum.getItem(errCode).getValue());
                continue;
            }
            // The enum value names the handler class, which receives the node, the item and the
            // body's command.
            Handler handler = (Handler)ObjectFactory.create(PlcPayload.class.getClassLoader(), didItem.getValue());
            handler.handle(curNode, e, body.getCmd());
        }
        // The body is serialised after every handler has run, so the bytes sent are the whole
        // parsed body, including any skipped items.
        byte[] data = body.getBytes();
        // SID (2 bytes) followed by the application body
        ByteBuffer buffer = ByteBuffer.allocate(data.length + 2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(curNode.SID);
        buffer.put(data);
        NetBody netBody = new NetBody(NetworkDIDEnum.SCANNING_NEW_DEVICES.getType(), buffer.array());
        // The TAID is the node's AID, whereas the null-node answer keeps the request's TAID.
        PlcPayload aswPlcPayload = new PlcPayload(plcPayload.getSno(), IAnswerType.SUCCESS_ASW, curNode.AID, netBody);
        
        payload = new Payload(this.payload.getUsername(), this.payload.isForword(), this.payload.getPlugID(), this.payload.getStype(), aswPlcPayload.getBytes());
        return payload;
    }
    
    @Override
    public boolean isAnswer()
    {
        return plcPayload.getAsw() != IAnswerType.NOTNEED_ASW;
    }
}
