/*
 * Chooses the task class for an app-to-network request from the DID in its net body. Scanning
 * start and scanning cancel get their own tasks, and every other known DID goes to ClientNetTask.
 * An unknown DID sets the global error code and throws before any task exists. The payload is
 * parsed here only to choose the class, and the chosen task parses it again.
 */
package cn.com.bradenia.ihouse.plcHandle.task.app2net;

import cn.com.bradenia.ihouse.PlcService.ErrorCodeEnum;
import cn.com.bradenia.ihouse.payload.PlcPayload;
import cn.com.bradenia.ihouse.payload.app2net.NetworkDIDEnum;
import cn.com.bradenia.ihouse.plcHandle.PlcPara;
import cn.com.bradenia.ihouse.plcHandle.task.Task;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.NetBody;
import cn.com.bradenia.ihouse.service.IServiceType;
import cn.com.bradenia.ihouse.service.Payload;

public class ClientNetTaskFactory
{
    
    public static Task create(Payload payload) throws Exception
    {
        PlcPayload netPayload = PlcPayload.parse(IServiceType.PLC_APP2NET, payload.getData());
        NetBody body = (NetBody)netPayload.getBody();
        NetworkDIDEnum item = NetworkDIDEnum.getItem(body.getDid());
        if (item == null)
        {
            // This is the same error code and message that ClientNetTask uses, so the failure
            // looks alike whichever path rejects the DID.
            PlcPara.ERROR_CODE = ErrorCodeEnum.DID_NOT_EXIST.getType();
            throw new Exception(String.format("%04X DID not exist", body.getDid()));
        }
        Task task;
        
        // Only these two DIDs bypass ClientNetTask's reflective payload lookup.
        switch (item)
        {
            case SCANNING_NEW_DEVICES:
                task = new ClientStartScanningTask(payload);
                break;
                
            case CANCLE_SCANNING_DEVICES:
                task = new ClientCancleScanningTask(payload);
                break;
                
            default:
                task = new ClientNetTask(payload);
                break;
        }
        return task;
    }
}
