/*
 * Turns a report from a body infrared node into a queued task. It reads the presence value and
 * light reading from DID 0xD001 items and the light thresholds from DID 0xD003, validates them,
 * and classifies the light as level 0, 1 or 2. It then looks up a BodyInfrared rule keyed by
 * source AID, presence and light level in the user-data database, and queues a BodyInfraredTask if
 * one exists. Any exception is logged and the report is dropped.
 */
package cn.com.bradenia.ihouse.plcHandle.eventReport;

import cn.com.bradenia.ihouse.SQLite.BodyInfrared;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.plcHandle.task.Task;
import cn.com.bradenia.ihouse.plcHandle.task.TaskManager;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.ApplicationProtocol;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.ApplicationProtocolErrCodeEnum;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.List;

/**
 * Holds only a static method; the private constructor prevents instances.
 */
class BodyInfraredEventReport {
    
    private BodyInfraredEventReport(){}
    /**
     * Handles a body infrared sensor report and queues the matching task.
     * @param ap
     */
    static void handle(ApplicationProtocol ap) {
        try{
            AppBody body = AppBody.parse(ap.getFbd(), ap.getTaid());
            List<AppBody.Item> items = body.getItems();
            if(items != null){
                // -1 means the value was not reported in this frame; these are validated after the
                // loop.
                int persion = -1;
                int light = -1;
                int lightOpenThreshold = -1;
                int lightCloseThreshold = -1;
                for(AppBody.Item e : items){
                    // Error items are logged and skipped, and the remaining items are still
                    // processed.
                    if (e.ERRFLAG) {
                        /**
                         * 错误帧，断点处理,暂时不做处理
                         */
                        short errCode = ToolFunc.byte2shortLittleEndian(e.DATA);
                        DBGMessage.println("error body infrared event report frame :"
                                              + ApplicationProtocolErrCodeEnum.getItem(errCode).getValue());

                        continue;
                    }
                    byte[] data = e.DATA;
                    SensorType t;
                    switch (e.DID) {
                        // data[0] is the sensor type code and data[1] the reading; masking with
                        // 0xFF gives a value from 0 to 255.
                        case (short) 0xD001:
                            t = SensorType.getItem(data[0] & 0xFF);
                            if(t == null){
                                DBGMessage.println(1,"unknow sensor type");
                                // This break leaves only the DID switch, so processing moves on to
                                // the next item.
                                break;
                            }
                            switch(t){
                            case BODY_SENSOR:
                                persion = data[1] & 0xFF;
                                break;
                            case LIGHT_SENSOR:
                                light = data[1] & 0xFF;
                                break;
                            default:
                                break;
                            }
                            break;
                        // For a light sensor, data[1] is the open threshold and data[2] the close
                        // threshold.
                        case (short) 0xD003:
                             t = SensorType.getItem(data[0] & 0xFF);
                             if(t == null){
                                 DBGMessage.println(1,"unknow sensor type");
                                 break;
                             }
                             switch(t){
                             case LIGHT_SENSOR:
                                 lightOpenThreshold = data[1] & 0xFF;
                                 lightCloseThreshold = data[2] & 0xFF;
                                 break;
                             default:
                                 break;
                             }
                         break;
                        // Return rather than break, so a single unknown DID drops the whole
                        // report.
                        default:
                            DBGMessage.println(1,"Unknow, DID = " + Integer.toHexString(e.DID));
                            return;
                    }
                }
                // Both thresholds must be present, and the open threshold may not exceed the close
                // threshold.
                if(lightOpenThreshold == -1 ||
                        lightCloseThreshold == -1 || 
                        lightOpenThreshold > lightCloseThreshold){
                    DBGMessage.println(1,
                            "threshold error, openThreshold = " + lightOpenThreshold
                            + " closeThreshold = " + lightCloseThreshold);
                    return;
                }
                // Presence must be exactly 0 or 1, and a light reading must have been seen.
                if(light == -1 || (persion != 0 && persion != 1)){
                    DBGMessage.println(1," light = " + light + " persion = " + persion);
                    return;
                }
                int lightLevel;
                // Example with open 40 and close 120: a reading of 30 gives level 0 and 150 gives
                // level 2; 40 and 120 themselves fall into level 1.
                if(light < lightOpenThreshold){
                     //当前光照等级为暗，则不用在与关闭阈值进行比较了
                     lightLevel = 0;
                }else if(light > lightCloseThreshold){
                    //当前光照等级为亮
                    lightLevel = 2;
                }else{
                    lightLevel = 1;
                }
                /**
                 * 根据人体的状态(人在，人走)状态与光照等级，查询本地数据库是否注册过响应的task
                 */                
                BodyInfrared bi = new BodyInfrared(ap.getSaid(), persion, lightLevel);
                // A null result means no rule is registered for this combination, so the report
                // ends without a task.
                bi = PlcBundle.getUserdataSQLite().get(bi);
                if(bi != null){                    
                    DBGMessage.println(bi.toString());
                    Task task = new BodyInfraredTask(bi);
                    // The task is only queued here; TaskManager runs it later.
                    TaskManager.getInstance().addTask(task);
                    return;
                }
            }
        }catch(Exception e){
            DBGMessage.printExcepiton(e);
        }
    }
}
