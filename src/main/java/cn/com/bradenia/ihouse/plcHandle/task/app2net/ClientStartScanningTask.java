/*
 * Runs the app's "scan for new devices" request. The task sends a networking start frame and,
 * while it waits, each registration request passed to handleNewDevice is saved to the device
 * database, remembered in newNodes and accepted. The task never answers the app directly. When it
 * ends through generateErrAswPayload, it queues one ClientObtainDeviceTypeTask per remembered node
 * and then one with a null node, and those tasks produce the replies. The isStartNetwork method
 * always returns true here.
 */
package cn.com.bradenia.ihouse.plcHandle.task.app2net;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.PlcNodeUserInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.payload.PlcPayload;
import cn.com.bradenia.ihouse.plcHandle.InterfaceProtocolPacket;
import cn.com.bradenia.ihouse.plcHandle.PlcPara;
import cn.com.bradenia.ihouse.plcHandle.task.Task;
import cn.com.bradenia.ihouse.plcHandle.task.TaskManager;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.RequestAuthenticatePayload;
import cn.com.bradenia.ihouse.service.IAnswerType;
import cn.com.bradenia.ihouse.service.IServiceType;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClientStartScanningTask extends Task
{
    
    private final Payload     payload;
    
    private final PlcPayload  plcPayload;
    
    /**
     * Written by handleNewDevice during the scan and read once by generateErrAswPayload to queue
     * the follow-up tasks.
     */
    private List<PlcNodeInfo> newNodes = null;
    
    public ClientStartScanningTask(Payload payload) throws Exception
    {
        this.payload = payload;
        this.plcPayload = PlcPayload.parse(IServiceType.PLC_APP2NET, payload.getData());
        newNodes = new ArrayList<PlcNodeInfo>();
    }
    
    @Override
    public InterfaceProtocol generateInterfaceProtocolPacket() throws Exception
    {
        InterfaceProtocol frame = InterfaceProtocolPacket.startNetworkWithSameTaskNo();
        // The scan frame gets a fixed wait of 30000 rather than PlcPara's networking time.
        frame.setPlcWaitTime(30000);
        return frame;
    }
    
    @Override
    public Payload generateErrAswPayload() throws SQLiteException
    {
        // The per-node tasks are added first and the null-node task after them. An exception stops
        // the remaining additions, is only logged, and still returns null.
        try
        {
            int i = 0;
            for (; i < newNodes.size(); i++)
            {
                Task task = new ClientObtainDeviceTypeTask(payload, newNodes.get(i));
                TaskManager.getInstance().addTask(task);
            }
            Task task = new ClientObtainDeviceTypeTask(payload, null);
            TaskManager.getInstance().addTask(task);
        }
        catch (Exception e)
        {
            DBGMessage.printExcepiton(e);
        }
        // There is no direct reply; the queued device-type tasks send the answers.
        return null;
    }
    
    @Override
    public Payload generateAswPayload(InterfaceProtocol frame) throws Exception
    {
        // Frames received during the scan produce no answer here; new nodes come through
        // handleNewDevice.
        return null;
    }
    
    @Override
    public boolean isStartNetwork()
    {
        return true;
    }
    
    @Override
    public boolean isAnswer()
    {
        return plcPayload.getAsw() != IAnswerType.NOTNEED_ASW;
    }
    
    public InterfaceProtocol handleNewDevice(RequestAuthenticatePayload payload, String port) throws Exception
    {
        // Only the first entry of the AID list is used; its 4 bytes are read little-endian as the
        // AID.
        int aid = ToolFunc.byte2intLittleEndian(payload.getAIDLIST().getAid(0), 0, 4);
        // A node already stored under this AID supplies its SID below.
        PlcNodeInfo delNode = PlcBundle.getDevSQLite().searchPlcNode("aid", aid);
        
        PlcNodeInfo node = new PlcNodeInfo();
        node.AID = aid;
        node.EID = payload.getEID();
        // reuse the known node's sid, otherwise allot an idle sid
        node.SID = delNode == null ? PlcBundle.getDevSQLite().obtainIdleSID(PlcPara.PANID) : delNode.SID;
        node.TD = payload.getAIDLIST().getTd(0);
        node.JOINING = 1;
        byte[] tno = payload.getTNO();
        
        // Byte 0 of the TNO is a hop count and bytes 1 to 2 are a little-endian parent SID. For
        // example, {2, 0x05, 0x00} gives parent SID 5 and HOPS 3, while a zero parent SID leaves
        // HOPS at 2.
        short parentSid = ToolFunc.byte2shortLittleEndian(Arrays.copyOfRange(tno, 1, 3));
        int hops = tno[0] & 0xFF;
        node.HOPS = (byte)(hops + (parentSid == 0 ? 0 : 1));
        node.RELAY_SID = payload.getRelaySid();
        // record new node's comm port
        node.COMM_PORT = port;
        node.STATE = 2;

        PlcNodeUserInfo userInfo = new PlcNodeUserInfo(node.AID);
        // The node is written with a new user record keyed by its AID, whether or not the AID was
        // already stored.
        PlcBundle.getDevSQLite().addPlcNode(node, userInfo);
        // add to the list
        newNodes.add(node);
        
        // accept register
        InterfaceProtocol frame = InterfaceProtocolPacket.accept(payload, node);
        // The accept frame goes out on the same port the registration request arrived on.
        frame.setPort(port);
        return frame;
    }
    
}
