/*
 * Tracks one outstanding PLC frame at a time and matches incoming frames against it. The public
 * send records the frame, its send time and its wait time, then writes its bytes through PlcComm.
 * checkTimeout resends the frame until its try count is used up, then sets PLC_TIMEOUT and ends
 * the exchange. read parses received bytes into InterfaceProtocol frames, and wait_asw_hook
 * dispatches each one by ctrl type, ending the exchange when the frame answers the pending one.
 * checkNetworkState drives networking: until NetworkingContext reports success, it sends that
 * context's next request whenever the gateway is idle.
 */
package cn.com.bradenia.ihouse.plcHandle;

import cn.com.bradenia.ihouse.PlcService.ErrorCodeEnum;
import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.networking.NetworkingContext;
import cn.com.bradenia.ihouse.networking.ReadPlcChipFullInfo;
import cn.com.bradenia.ihouse.plcHandle.eventReport.EventReport;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.OperationPayload;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.PlcChipFullInfo;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.RecvNodeInfo;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.SendNodeInfo;
import cn.com.bradenia.ihouse.protocol.Service.ICtrlType;
import cn.com.bradenia.ihouse.protocol.Service.ILocateOperationCtrlType;
import cn.com.bradenia.ihouse.protocol.Service.IRemoteOperationCtrlType;
import cn.com.bradenia.ihouse.protocol.Service.InterfaceProtocolErrorCodeEnum;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.TimerUtil;
import cn.com.bradenia.ihouse.util.ToolFunc;

public class PlcState {
      
    /**
     * Eager singleton with a private constructor, so every caller shares the same pending-frame
     * state held in _frame, _sendtime and _tryCnt.
     */
    private static final PlcState _state = new PlcState();
       
    public static PlcState getInstance(){
        return _state;
    }
    
        
    /**
     * The last frame sent through the public send; it is used for resends, for matching answers by
     * sno, and for deciding what an ACK acknowledges.
     */
    private InterfaceProtocol _frame;
    /**
     * Milliseconds, since checkTimeout compares it with a difference of currentTimeMillis values;
     * setWaitTime sets it for each new frame.
     */
    private int _waitTime;
    private PlcComm _comm = PlcComm.getInstance();
    private PlcNetwork _network = PlcNetwork.getInstance();
    
    private PlcState(){}
    
    /**
     * Zero means idle; otherwise it is the time of the last send or resend, and a new frame is
     * refused while it is set.
     */
    private long _sendtime = 0;
    /**
     * True while the pending frame is a networking frame; plcCommunitcationEnd clears it.
     */
    private boolean isNetworking;
    /**
     * Number of resends done for the pending frame; the public send resets it.
     */
    private int _tryCnt = 0;

    /**
     * Returns true only when nothing is pending and networking has already succeeded. If idle and
     * not yet networked, it sends the context's next request and returns false, so the caller
     * keeps polling. The call to checkBusy may itself resend or time out the pending frame.
     */
    public boolean checkNetworkState() throws Exception{
        boolean ready = false;
        if(!checkBusy()){
            if(NetworkingContext.getInstance().isSuccess()){
                ready = true;
            }
            else{
                // A null request means the context has nothing to send this round.
                InterfaceProtocol frame = NetworkingContext.getInstance().request();
                if(frame != null)
                    send(frame,isNetworkingFrame(frame));
            }
        }        
        return ready;
    }

    /**
     * Returns true when nothing is pending or the frame has given up, and false while still
     * waiting or right after a resend. Example with try count 2 and a wait of 500: each 500 ms
     * expiry raises _tryCnt to 1, then 2, and resends; the third expiry makes it 3, which is more
     * than 2, so the exchange times out. A frame is therefore written at most try count plus one
     * times.
     */
    public boolean checkTimeout() throws Exception{

        boolean done = true;
        if(_sendtime != 0){
            long now = System.currentTimeMillis();

            if(now - _sendtime > _waitTime){
                if(++_tryCnt <= _frame.getTryCount()){// resend until the frame's try count is used up
                    // Restarting the clock gives each resend a full wait time.
                    _sendtime = System.currentTimeMillis();
                    send(_frame);
                    done = false;
                }else{
                    PlcPara.ERROR_CODE = ErrorCodeEnum.PLC_TIMEOUT.getType(); 
                    // A networking frame that times out moves networking on to its next phase,
                    // unless networking has already succeeded.
                    if(isNetworking){
                        if(!NetworkingContext.getInstance().isSuccess())
                        {
                            NetworkingContext.getInstance().nextPhase();
                        }
                    }
                    // Clears _sendtime, so the next checkBusy reports idle.
                    plcCommunitcationEnd();
                }
            }else{
                done = false;
            }
        }
        return done;
    }

    /**
     * Busy only when a frame is pending and its wait has not run out. Because it calls
     * checkTimeout, it can resend or time out the frame as a side effect, and it sets ERROR_CODE
     * to PLC_BUSY while busy.
     */
    private boolean checkBusy() throws Exception{
        
        boolean busy = false;
        if(_sendtime != 0){
            if(!checkTimeout()){
                PlcPara.ERROR_CODE = ErrorCodeEnum.PLC_BUSY.getType();
                // still waiting for the answer, is busy!!
                busy = true;
            }
        }
        
        return busy;
    }
    
    /**
     * A networking frame is a remote operation whose instruction is CONTROL_NETWORK; if the
     * payload cannot be parsed, the error is logged and the frame counts as not networking.
     */
    private boolean isNetworkingFrame(InterfaceProtocol frame){
        if(frame.getCtrl() == ICtrlType.REMOTE_OPRATION){
            try {
                OperationPayload operationPayload = OperationPayload.parse(frame.getPayload());
                if(operationPayload.get_instruction() == IRemoteOperationCtrlType.CONTROL_NETWORK){
                    return true;
                }
            } catch (Exception e) {
                DBGMessage.printExcepiton(e);
                return false;
            }   
        }
        return false;
    }
    /**
     * Networking frames wait for PlcPara.obtainNetworkingTime instead of the frame's own wait
     * time. This relies on isNetworking being set first, which send does before calling it.
     */
    private void setWaitTime(InterfaceProtocol frame){
        _waitTime = frame.getPlcWaitTime();
        if(isNetworking){
            _waitTime = PlcPara.obtainNetworkingTime();
        }
    }
    /**
     * Returns false and sends nothing when a frame is already pending or the frame is null.
     * Otherwise the frame becomes the pending one, with a fresh retry count and clock, and true is
     * returned.
     */
    public boolean send(InterfaceProtocol frame,boolean isNetworking) throws Exception {    
        boolean sent = false;
        if(checkBusy()){
        }else if(frame == null){            
        }else{
            this.isNetworking = isNetworking;
            _tryCnt = 0;
            // Networking frames go out on the "all" port rather than the frame's own port.
            if(this.isNetworking){// networking frames are sent on all ports
                frame.setPort("all");
            }
            _frame = frame;
            _sendtime = System.currentTimeMillis();
            setWaitTime(frame);
            send(frame);
            sent = true; 
        }
        
        return sent;
    }
    
    /**
     * Writes the bytes without touching the pending state; acks, replies and resends go through
     * here, so they never replace _frame.
     */
    private void send(InterfaceProtocol frame) throws Exception{
        if(frame != null){
            byte[] data = frame.getBytes();
            _comm.write(frame.getPort(),data);   
        }
        
    }

    /**
     * Returns null when PlcComm has nothing to read or when parsing fails; the raw bytes are
     * logged at debug level 2.
     */
    public InterfaceProtocol read() throws Exception{
        InterfaceProtocol frame = null;
        PlcComm.CommData data = _comm.read();
        if(data == null){
            
        }else{
            DBGMessage.printMsg(2, TimerUtil.getDateTimeofNow() + " "
                                + data._port + " RECV :", data._data);      
            frame = InterfaceProtocol.parse(data._port, data._data);
            if(frame == null){
                DBGMessage.println(0,
                        "InterfaceProtocol parse error!!!");
            }
        }
        return frame;
    }
    public boolean isNetworking() {
        return isNetworking;
    }

    /**
     * Returns 1 for uplink data after sending its ack, 0 when the frame answers the pending
     * SendNodeInfo, and -1 for a mismatched or unexpected answer. As a side effect, it stores the
     * node's COMM_PORT in the database whenever the frame arrives on a different port.
     */
    private int recvNodeInfoHandle(InterfaceProtocol frame) throws Exception{
        int flag = 1;
        RecvNodeInfo recvFrame = ((RecvNodeInfo)frame);
        PlcNodeInfo node = PlcBundle.getDevSQLite().searchPlcNode("SID",recvFrame.getSid());
        if(node == null){
            DBGMessage.println(1,"node not find in db??? sid = " + recvFrame.getSid());
        }else{
            if(node.COMM_PORT == null || node.COMM_PORT.compareTo(recvFrame.getPort()) != 0){
                node.COMM_PORT = recvFrame.getPort();
                PlcBundle.getDevSQLite().updatePlcNode(node.AID, "COMM_PORT", node.COMM_PORT);
            }
        }
        
        byte recvSno = recvFrame.getAppSno();
        // Bit 0x80 of the app sno marks an answer. For example, a sent sno of 0x05 is answered by
        // 0x85, and 0x85 & 0x7F gives 0x05, which matches.
        if((recvSno & 0x80) == 0){
            //上行数据，需返回确认指令
            SendNodeInfo ackFrame = EventReport.getInstance().generateAckFrame(recvFrame);
            if(ackFrame != null)
                send(ackFrame);
        }else{
            if(_frame instanceof SendNodeInfo){
                SendNodeInfo sendFrame = (SendNodeInfo)_frame;
                if((recvSno & 0x7F) != (sendFrame.getAppSno() & 0x7F)){
                    DBGMessage.println("packet is not answer packet, because sno is not right!!!");
                    flag = -1;
                }else{
                    // Only _sendtime is cleared here; the retry count and isNetworking stay as
                    // they are until the next public send or plcCommunitcationEnd.
                    _sendtime = 0;
                    flag = 0;
                    
                }
            }else{
                flag = -1;
            }
        }            
        return flag;
    }

    /**
     * Returns 0 when the frame completes the pending exchange, or for an authentication request
     * during networking, and -1 otherwise; for RecvNodeInfo it returns recvNodeInfoHandle's
     * result. Cases that break out of the switch reach plcCommunitcationEnd, while cases that
     * return leave the pending frame waiting.
     */
    public int wait_asw_hook(InterfaceProtocol frame) throws Exception{
        int flag = -1; 
        
        if(frame instanceof RecvNodeInfo){
            flag = recvNodeInfoHandle(frame);
        }else{
            byte ctrl = frame.getCtrl();
            byte[] payload = frame.getPayload();
            switch(ctrl){
            case ICtrlType.REQEST_PANID: 
                // Reads payload[0], so the payload must have at least one byte.
                DBGMessage.println("REQEST_PANID : request cnt is " + payload[0]);
                return flag;
            case ICtrlType.NOTIFY_PANID:
                DBGMessage.println(1,
                        "gateway should never be recieved this packet(NOTIFY_PANID)");
                return flag;
            case ICtrlType.REQUEST_AUTHENTICATE:
                // The port the request came in on is passed to the handler that builds the reply.
                InterfaceProtocol sendframe = _network.requestAuthenticatePacketHandle(payload,frame.getPort());
                send(sendframe);
                // Flag 0 during networking, but the exchange is not ended, so the pending frame
                // keeps waiting.
                if(isNetworking)
                    flag = 0;
                return flag;
            case ICtrlType.ADDRESS_MAPPING:
                DBGMessage.println(1,
                        "gateway should never be recieved this packet(ADDRESS_MAPPING)");
                return flag;
            case ICtrlType.AUTHENTICATE_SUCCESS:
                DBGMessage.println("this packet will never be recieved!!!");
                _network.authenticateSuccessPacketHandle(payload);
                return flag;
            case ICtrlType.ASK_NODE_EXIT_NETWORK:
                DBGMessage.println(1,
                        "gateway should never be recieved this packet(BE_REQUEST_EXIT_NETWORK)");
                return flag;
            case ICtrlType.NODE_EXIT_NETWORK_NOTIFY:
                // The leave notice is handled even when it is unsolicited; only a match with a
                // pending leave request ends the exchange.
                _network.nodeExitNetworkNotifyHandle(payload);
                // The leave notice answers an outstanding leave request (ctrl 21).
                if(_sendtime == 0 || _frame.getCtrl() != ICtrlType.ASK_NODE_EXIT_NETWORK)
                    return flag;
                break;
            case ICtrlType.FIND_SID_BY_AID: 
                InterfaceProtocol sendframe1 = _network.findSidByAidHandle(payload);
                // The reply is forced onto the port the query arrived on.
                sendframe1.setPort(frame.getPort());
                send(sendframe1);
                return flag;
            case ICtrlType.ANSWER_AID_SID_MAPPED:
                DBGMessage.println(1,
                        "gateway should never be recieved this packet(ANSWER_AID_SID_MAPPED)");
                return flag;
            case ICtrlType.ERROR_PACKET:
                InterfaceProtocolErrorCodeEnum ecode = InterfaceProtocolErrorCodeEnum.getItem(payload[0]);
                // NO_PANID restarts networking from the phase that reads the chip's full info.
                if(ecode == InterfaceProtocolErrorCodeEnum.NO_PANID){
                    NetworkingContext.getInstance().setPhase(new ReadPlcChipFullInfo());
                }
                DBGMessage.println(0, "recvice a error packet, error code : " + ecode.getValue());
                return flag;                
            case ICtrlType.ACK_PACKET:
                // The first byte of an ACK payload is logged as the chip's buffer load percentage.
                if(payload != null && payload.length > 0){
                    DBGMessage.println("plc chip buffer overload : " + payload[0] + "%");
                }
                // An ACK with nothing pending is ignored; otherwise ackPacketHandle decides
                // whether this ACK completes the pending frame.
                if(_sendtime != 0){
                    if(!ackPacketHandle())
                        return flag;
                }else{
                    return flag;
                }
                break;
            case ICtrlType.LOCAL_OPRATION:
                {
                    OperationPayload operationPayload = OperationPayload.parse(payload);
                    switch(operationPayload.get_instruction()){
                    case ILocateOperationCtrlType.READ_FULL_INFO:
                        // Chip info is only recorded while networking has not yet succeeded, and
                        // it then advances the phase; either way the exchange ends after the
                        // break.
                        if(NetworkingContext.getInstance().isSuccess() == false){
                            obtainPlcChipFullInfo(operationPayload.get_data());
                            NetworkingContext.getInstance().nextPhase();
                        }                            
                        break;
                    case ILocateOperationCtrlType.READ_OPERATION_MODE: 
                         byte[] mode = operationPayload.get_data();                    
                         DBGMessage.printMsg(3,
                                 "Operation mode is :",mode);
                         DBGMessage.println(1,
                                 "plc chip reset!!!!");
                        /*
                         * 复位了，需要重新组网了
                         */
                        NetworkingContext.getInstance().setPhase(new ReadPlcChipFullInfo());
                        break;
                    // Answers to these two instructions only end the exchange.
                    case ILocateOperationCtrlType.SET_OPERATION_MODE:
                    case ILocateOperationCtrlType.SET_COMM_PARA:
                        break;
                    default:
                        (new Exception("unknow ILocateOperationCtrlType")).printStackTrace();
                        return flag;                         
                    }
                }
                break;
            case ICtrlType.REMOTE_OPRATION:
                (new Exception("here may be never executed")).printStackTrace();
                return flag;
            default:
                return flag;
            }
            // Shared ending for every case that breaks out of the switch: the pending frame counts
            // as answered.
            plcCommunitcationEnd();
            flag = 0;
        }
        return flag;
    }    
    
    /**
     * Returns to idle, so the next send or checkBusy sees no pending frame.
     */
    public void plcCommunitcationEnd() {
        _sendtime = 0;
        _tryCnt = 0;
        isNetworking = false;
    }

    /**
     * Returns true when the ACK completes the pending _frame. NOTIFY_PANID and SET_OPERATION_MODE
     * also advance the networking phase, SET_COMM_PARA only completes, and any other frame returns
     * false so waiting continues.
     */
    private boolean ackPacketHandle() throws Exception{
        boolean ret = false;
        switch(_frame.getCtrl()){
        case ICtrlType.NOTIFY_PANID:                
            NetworkingContext.getInstance().nextPhase();
            ret = true;
            break;
        case ICtrlType.LOCAL_OPRATION:
                OperationPayload payload = OperationPayload.parse(_frame.getPayload());
                switch(payload.get_instruction()){
                case ILocateOperationCtrlType.READ_OPERATION_MODE:
                    new Exception("here will never execute").printStackTrace();
                    break;
                case ILocateOperationCtrlType.SET_OPERATION_MODE:
                    NetworkingContext.getInstance().nextPhase();
                    ret = true;
                    break; 
                case ILocateOperationCtrlType.SET_COMM_PARA:
                    ret = true;
                    break;
                default:
                    break;
                }
            
            break;
        default:
            break;
        }    
        return ret;
    }
    

    /**
     * Records the coordinator EID and derives its AID from the first four EID bytes, read
     * little-endian. For example, bytes 01 02 03 04 give 0x04030201; the AID is printed masked
     * with 0xFFFFFFFFL, so an AID of -1 shows as 4294967295.
     */
    private void obtainPlcChipFullInfo(byte[] data)
        throws Exception{
        if(data != null){
            PlcChipFullInfo chipInfo = PlcChipFullInfo.parse(data);
            byte[] eid = chipInfo.getEid();
            /**
             * 打印CHIP信息
             */
            DBGMessage.printMsg("PLC CHIP INFO : " + new String(chipInfo.getCompanyCode()) + " " + 
                    new String(chipInfo.getChipCode()) + " version # " , chipInfo.getVerInfo());
            DBGMessage.printMsg("CHIP EID: ",eid);
            //register in PLC_PARA
            PlcPara.COORDINATOR_EID = eid;
            PlcPara.COORDINATOR_AID = ToolFunc.byte2intLittleEndian(eid, 0, 4);
            DBGMessage.println("plc chip aid: " + (PlcPara.COORDINATOR_AID & 0xFFFFFFFFL));
        }

    }    
}
