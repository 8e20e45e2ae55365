/*
 * Carries one app-to-app request from a client through the PLC queue and builds the client's
 * reply. The constructor parses the payload data into a PlcPayload, which produces the outgoing
 * frame, decides whether an answer is expected and formats that answer. When a reply frame
 * arrives, generateAswPayload checks its source and updates the node's registration flags in the
 * device database. It then runs one handler per data item and wraps the result with the original
 * request's username, forward flag, plug ID and service type.
 */
package cn.com.bradenia.ihouse.plcHandle.task.app2app;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.payload.ErrPayload;
import cn.com.bradenia.ihouse.payload.PlcPayload;
import cn.com.bradenia.ihouse.payload.app2app.ApplicationDIDEnum;
import cn.com.bradenia.ihouse.payload.app2app.Handler;
import cn.com.bradenia.ihouse.plcHandle.task.Task;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.ApplicationProtocol;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.ApplicationProtocolErrCodeEnum;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.RecvNodeInfo;
import cn.com.bradenia.ihouse.service.IAnswerType;
import cn.com.bradenia.ihouse.service.IServiceType;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ObjectFactory;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.List;

public class ClientAppTask extends Task {

    private Payload payload;
    private PlcPayload plcPayload;

    public ClientAppTask(final Payload payload) throws Exception {
        this.payload = payload;
        // A parse failure escapes the constructor, so a malformed request never becomes a task.
        this.plcPayload = PlcPayload.parse(IServiceType.PLC_APP2APP, payload.getData());
    }

    @Override
    public boolean isAnswer() {
        return (plcPayload.getAsw() != IAnswerType.NOTNEED_ASW);
    }

    @Override
    public InterfaceProtocol generateInterfaceProtocolPacket() throws Exception {
        return plcPayload.requestHandle();
    }

    @Override
    public Payload generateAswPayload(final InterfaceProtocol frame) throws Exception {
        // A frame that is not RecvNodeInfo yields a null answer rather than an exception.
        if (frame instanceof RecvNodeInfo == false) {
            return null;
        }
        final RecvNodeInfo recvFrame = (RecvNodeInfo) frame;
        final ApplicationProtocol ap = recvFrame.getApp();
        // A reply whose source AID differs from the request's target AID is rejected by exception.
        // TaskManager logs it and still dequeues the task.
        if (ap.getSaid() != plcPayload.getTaid()) {
            throw new Exception("packet said = " + ap.getSaid() + " is not right");
        }
        final PlcNodeInfo node = PlcBundle.getDevSQLite().searchPlcNode("AID", plcPayload.getTaid());
        if (node == null) {
            throw new Exception("node " + plcPayload.getTaid() + " is not exist!!!");
        }

        // Bit 0x02 of REGPROP is cleared once the node answers; for example, 0x03 becomes 0x01.
        // Each of the three flags is written to the database only when it actually changes.
        if ((node.REGPROP & 0x02) != 0) {
            node.REGPROP &= ~0x02;
            PlcBundle.getDevSQLite().updatePlcNode(node.AID, "REGPROP", node.REGPROP);
        }

        if (node.JOINING == 0) {
            node.JOINING = 1;
            PlcBundle.getDevSQLite().updatePlcNode(node.AID, "JOINING", node.JOINING);
        }
        if (node.REGSUCC == 0) {
            node.REGSUCC = 1;
            PlcBundle.getDevSQLite().updatePlcNode(node.AID, "REGSUCC", node.REGSUCC);
        }
		/*
		 * 处理发送过来的包
		 */
        final AppBody body = AppBody.parse(ap.getFbd(), ap.getTaid());
        final List<AppBody.Item> items = body.getItems();
        if (items != null) {
            for (AppBody.Item e : items) {
                final ApplicationDIDEnum didItem = ApplicationDIDEnum.getItem(e.DID);
                if (didItem == null) {
                    DBGMessage.println(1, String.format("%04X DID not exist", e.DID));
                    continue;
                }
                if (e.ERRFLAG) {
                    // For an error item, the error code is read from the item data as a
                    // little-endian short and logged; no handler runs for it.
                    final short errCode = ToolFunc.byte2shortLittleEndian(e.DATA);
                    DBGMessage.println("error answer frame :" + ApplicationProtocolErrCodeEnum.getItem(errCode).getValue());
                    continue;
                }

                
                // The handler is created by reflection from didItem.getValue() with this class's
                // loader, then given the node, the item and the body's command.
                final Handler handler = (Handler) ObjectFactory.create(ClientAppTask.class.getClassLoader(), didItem.getValue());
               
                handler.handle(node, e, body.getCmd());
            }
        }

        // 构造应答
        final PlcPayload appPayload = plcPayload.generateAswPayload(recvFrame);
        // A null means no reply goes to the client, even though the handlers above have already
        // run.
        if (appPayload == null) {
            return null;
        }
        return new Payload(this.payload.getUsername(), this.payload.isForword(), this.payload.getPlugID(), this.payload.getStype(), appPayload.getBytes());
    }

    @Override
    public Payload generateErrAswPayload() throws SQLiteException {
        // The error reply echoes only the request's serial number, inside the same username,
        // forward flag, plug ID and service type as the request.
        final ErrPayload errPayload = new ErrPayload(plcPayload.getSno());
        final Payload aswPayload = new Payload(this.payload.getUsername(), 
        		this.payload.isForword(), this.payload.getPlugID(), this.payload.getStype(), errPayload.getBytes());
        return aswPayload;
    }
}
