/*
 * Routes uplink node reports and builds the ack frames PlcState sends for them. Reports from nodes
 * registered as body infrared sources go to BodyInfraredEventReport. Reports carrying DID 0xC011
 * queue a BroadcastTimingTask. All other reports are saved as events when the clock is valid, then
 * forwarded upward unparsed as PLC_TRANSPARENT payloads.
 */
package cn.com.bradenia.ihouse.plcHandle.eventReport;

import cn.com.bradenia.ihouse.SQLite.Event;
import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.payload.PlcPayload;
import cn.com.bradenia.ihouse.plcHandle.PlcHandler;
import cn.com.bradenia.ihouse.plcHandle.PlcPara;
import cn.com.bradenia.ihouse.plcHandle.task.BroadcastTimingTask;
import cn.com.bradenia.ihouse.plcHandle.task.Task;
import cn.com.bradenia.ihouse.plcHandle.task.TaskManager;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.ApplicationProtocol;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.ApplicationProtocolErrCodeEnum;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.TransparentBody;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.RecvNodeInfo;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.SendNodeInfo;
import cn.com.bradenia.ihouse.service.IServiceType;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.TimerUtil;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.List;

public class EventReport {
    
    static private EventReport eventReport = new EventReport();
    
    private EventReport(){}
    
    static public EventReport getInstance(){
        return eventReport;
    }
    
    /**
     * Echoes the received frame body back to the source AID with the same sno plus bit 0x80, for
     * example 0x12 becoming 0x92, which PlcState reads as an answer marker. Returns null when the
     * source AID is not in the database; otherwise the ack is addressed by the node's SID and
     * RELAY_SID.
     */
    public SendNodeInfo generateAckFrame(RecvNodeInfo recvFrame) throws Exception{
        SendNodeInfo sendFrame = null;
        ApplicationProtocol ap = recvFrame.getApp();
        int aid = ap.getSaid();
        PlcNodeInfo node = PlcBundle.getDevSQLite().searchPlcNode("AID",aid);
        if(node == null){
            DBGMessage.println(1,"node =" + aid + " not in db");
        }else{
            ApplicationProtocol ack_ap = new ApplicationProtocol(PlcPara.COORDINATOR_AID, aid, ap.getFbd());
            byte sno = ap.getSno();
            sno |= 0x80;
            ack_ap.setSno(sno);
            sendFrame = new SendNodeInfo(node.SID,node.RELAY_SID,ack_ap);
        }        
        return sendFrame;
    }
    
    /**
     * Only RecvNodeInfo frames are handled. The checks run in order and the first match returns,
     * so reports from body infrared sources or broadcast requests are never saved or forwarded.
     */
    public void handle(InterfaceProtocol frame) throws Exception {
        if(frame instanceof RecvNodeInfo){
            RecvNodeInfo recvFrame = (RecvNodeInfo)frame;
            
            /**
             * 判断是否为自定义传感器或者控制装置发出的请求
             */
            if(PlcBundle.getUserdataSQLite().getBodyInfrared(recvFrame.getApp().getSaid()).size() > 0){
                BodyInfraredEventReport.handle(recvFrame.getApp());
                return;
            }
            
            /**            
             * 检测是否是广播请求
             */
            if(isRequestBroadcastTimer(recvFrame.getApp())){
                Task task = new BroadcastTimingTask();
                TaskManager.getInstance().addTask(task);
                return;
            }
            
            /**
             * 在这里保存正常数据
             */
            EventReport.saveEvent(recvFrame.getApp());
                        
            report(recvFrame.getApp());
        }
        
        
    }

    /**
     * True on the first non-error item with DID 0xC011. A body that fails to parse gives false.
     */
    private boolean isRequestBroadcastTimer(ApplicationProtocol app) {
        try{
            AppBody body = AppBody.parse(app.getFbd(), app.getTaid());
            List<AppBody.Item> items = body.getItems();
            if(items != null){
                for(AppBody.Item e : items){
                    if (e.ERRFLAG) {
                        /**
                         * 错误帧，断点处理,暂时不做处理
                         */
                        short errCode = ToolFunc.byte2shortLittleEndian(e.DATA);
                        DBGMessage.println("error report frame :"
                                              + ApplicationProtocolErrCodeEnum.getItem(errCode).getValue());

                        continue;
                    }
                    
                    switch(e.DID){
                    case (short) 0xC011:
                        return true;
                    default:
                        break;
                    }                    
                }
            }
        }catch(Exception e){
            DBGMessage.printExcepiton(e);
        }
        return false;
    }

    /**
     * Wraps the raw frame body in a PlcPayload with zeros in its first two fields, addressed by
     * the source AID, and hands it to PlcHandler.
     */
    private void report(ApplicationProtocol app) {
        //不对协议进行解析，直接上传
        TransparentBody body = TransparentBody.parse(app.getFbd());
        PlcPayload plcPayload = new PlcPayload(
                (short) 0, (byte) 0, app.getSaid(), body);
        Payload payload = new Payload(IServiceType.PLC_TRANSPARENT, 
                app.getSaid(), plcPayload.getBytes());
        PlcHandler.getInstance().upDeliverPayload(payload);

    }

    /**
     * Stores the whole application frame under the source AID only when TimerUtil.checkTimer
     * passes; otherwise the event is dropped with a log line.
     */
    private static void saveEvent(ApplicationProtocol app) throws Exception {
        boolean timerOk = TimerUtil.checkTimer();
        if(!timerOk){
            DBGMessage.println(1, "clock is error, not save the event");
        }else{
            int aid = app.getSaid();
            byte[] frame = app.getBytes();
            Event event = Event.createEvent(aid, frame);     
            PlcBundle.getDevSQLite().addEvent(event);
        }
    }

}
