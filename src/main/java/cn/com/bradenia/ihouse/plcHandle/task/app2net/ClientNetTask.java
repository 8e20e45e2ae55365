/*
 * Runs every app-to-network request that has no dedicated task class. The constructor reads the
 * DID from the net body, looks up its enum entry and instantiates the PlcPayload subclass that
 * entry names. It then initialises that subclass from the generic parse, and all later work is
 * delegated to it. The subclass builds the outgoing frame, reads the chip's reply and builds the
 * answer. A StartNetwork payload also stretches the inherited wait time and reports itself through
 * isStartNetwork.
 */
package cn.com.bradenia.ihouse.plcHandle.task.app2net;

import cn.com.bradenia.ihouse.PlcService.ErrorCodeEnum;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.payload.AbstractPayload;
import cn.com.bradenia.ihouse.payload.ErrPayload;
import cn.com.bradenia.ihouse.payload.PlcPayload;
import cn.com.bradenia.ihouse.payload.app2net.NetworkDIDEnum;
import cn.com.bradenia.ihouse.payload.app2net.SearchUnregisterNodes;
import cn.com.bradenia.ihouse.payload.app2net.StartNetwork;
import cn.com.bradenia.ihouse.plcHandle.PlcPara;
import cn.com.bradenia.ihouse.plcHandle.task.Task;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.NetBody;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.service.IAnswerType;
import cn.com.bradenia.ihouse.service.IServiceType;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.ObjectFactory;

public class ClientNetTask extends Task
{
    
    /**
     * The original request; its username, forward flag, plug ID and service type route every
     * reply.
     */
    private Payload payload;
    
    /**
     * The DID-specific subclass instance, not the generic parse.
     */
    private PlcPayload plcPayload;
    
    public ClientNetTask(Payload payload) throws Exception
    {
        this.payload = payload;
        
        PlcPayload netPayload = PlcPayload.parse(IServiceType.PLC_APP2NET, payload.getData());
        
        NetBody body = (NetBody)netPayload.getBody();
        
        NetworkDIDEnum item = NetworkDIDEnum.getItem(body.getDid());
        if (item == null)
        {
            // The global error code is set before throwing, so code that catches the exception can
            // read why construction failed.
            PlcPara.ERROR_CODE = ErrorCodeEnum.DID_NOT_EXIST.getType();
            // For example, a DID of 0x1A gives the message "001A DID not exist".
            throw new Exception(String.format("%04X DID not exist", body.getDid()));
        }
        // The enum value names the class to create; the cast fails with ClassCastException if it
        // names a class that is not a PlcPayload.
        plcPayload = (PlcPayload)ObjectFactory.create(PlcPayload.class.getClassLoader(), item.getValue());
        plcPayload.initial(netPayload);
        // 若透传为组网命令，则修改最大等待时间
        if (plcPayload instanceof StartNetwork)
        {
            // Only StartNetwork payloads get this longer wait; every other DID keeps the inherited
            // default.
            _waitTime = PlcPara.obtainNetworkingTime();
        }
    }
    
    @Override
    public boolean isAnswer()
    {
        return plcPayload.getAsw() != IAnswerType.NOTNEED_ASW;
    }
    
    @Override
    public InterfaceProtocol generateInterfaceProtocolPacket() throws Exception
    {
        // The subclass decides which chip frame the request turns into.
        return plcPayload.requestHandle();
    }
    
    @Override
    public Payload generateErrAswPayload() throws SQLiteException
    {
        // A search of all nodes sends no frame (the networking context runs it), which TaskManager
        // takes as ABNORMAL, its only end: it answers at once with what its payload class builds.
        AbstractPayload errPayload = plcPayload.getTaid() == -1 && plcPayload instanceof SearchUnregisterNodes
                ? ((SearchUnregisterNodes)plcPayload).generateAswPayload(null) : new ErrPayload(plcPayload.getSno());
        // Every other failure answers with an ErrPayload carrying only the request's sequence
        // number.
        Payload aswPayload = new Payload(payload.getUsername(), payload.isForword(), payload.getPlugID(), payload.getStype(), errPayload.getBytes());
        return aswPayload;
    }
    
    @Override
    public Payload generateAswPayload(InterfaceProtocol frame) throws Exception
    {
        // The payload class builds the answer from the chip's frame; null sends nothing.
        PlcPayload aswPlcPayload = plcPayload.generateAswPayload(frame);
        return aswPlcPayload == null ? null : new Payload(payload.getUsername(), payload.isForword(), payload.getPlugID(), payload.getStype(), aswPlcPayload.getBytes());
    }
    
    @Override
    public boolean isStartNetwork()
    {
        // This matches the wait-time change in the constructor, so both depend on the same
        // instanceof test.
        return plcPayload instanceof StartNetwork;
    }
}
