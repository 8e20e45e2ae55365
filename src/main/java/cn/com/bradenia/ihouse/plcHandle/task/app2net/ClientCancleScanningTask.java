/*
 * Handles an app request to cancel device scanning without sending anything to the PLC chip. The
 * generateInterfaceProtocolPacket method returns null, and both answer methods build the same
 * reply. That reply echoes the request's sequence number, TAID and body with SUCCESS_ASW, and is
 * routed back using the request's username, forward flag, plug ID and service type.
 */
package cn.com.bradenia.ihouse.plcHandle.task.app2net;

import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.payload.PlcPayload;
import cn.com.bradenia.ihouse.plcHandle.task.Task;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.service.IAnswerType;
import cn.com.bradenia.ihouse.service.IServiceType;
import cn.com.bradenia.ihouse.service.Payload;

public class ClientCancleScanningTask extends Task
{
    
    /**
     * The original request, whose routing fields are copied into every reply.
     */
    private final Payload payload;
    
    private final PlcPayload plcPayload;
    
    public ClientCancleScanningTask(Payload payload) throws Exception
    {
        this.payload = payload;
        // Parsing may throw, so a malformed request fails construction instead of producing a
        // task.
        this.plcPayload = PlcPayload.parse(IServiceType.PLC_APP2NET, payload.getData());
    }
    
    @Override
    public boolean isAnswer()
    {
        // A reply is wanted unless the request's answer flag is NOTNEED_ASW.
        return plcPayload.getAsw() != IAnswerType.NOTNEED_ASW;
    }
    
    @Override
    public InterfaceProtocol generateInterfaceProtocolPacket() throws Exception
    {
        // Null means this task puts no frame on the PLC line.
        return null;
    }
    
    @Override
    public Payload generateErrAswPayload() throws SQLiteException
    {
        PlcPayload aswPlcPayload = new PlcPayload(plcPayload.getSno(), IAnswerType.SUCCESS_ASW, plcPayload.getTaid(), plcPayload.getBody());
        Payload aswPayload = new Payload(payload.getUsername(), payload.isForword(), payload.getPlugID(), payload.getStype(), aswPlcPayload.getBytes());
        return aswPayload;
    }
    
    @Override
    public Payload generateAswPayload(InterfaceProtocol frame) throws Exception
    {
        PlcPayload aswPlcPayload = new PlcPayload(plcPayload.getSno(), IAnswerType.SUCCESS_ASW, plcPayload.getTaid(), plcPayload.getBody());
        Payload aswPayload = new Payload(payload.getUsername(), payload.isForword(), payload.getPlugID(), payload.getStype(), aswPlcPayload.getBytes());
        return aswPayload;
    }
}
