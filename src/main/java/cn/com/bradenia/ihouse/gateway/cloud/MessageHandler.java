/*
 * Turns incoming user data into dispatched service payloads, and collects encoded outgoing packets
 * in msgMap for a caller to send. handle decodes with AspFilter and dispatches the result.
 * Outgoing payloads wait in a bounded queue filled by addDownlinkPayloads until
 * obtainHandleDownlinkPayloads encodes them into msgMap. The caller then reads msgMap through
 * getMsgMap and clears it after sending.
 */
package cn.com.bradenia.ihouse.gateway.cloud;

import cn.com.bradenia.ihouse.gateway.MainBundle;
import cn.com.bradenia.ihouse.gateway.asp.AspFilter;
import cn.com.bradenia.ihouse.protocol.asp.AttributeType;
import cn.com.bradenia.ihouse.service.IErrorCode;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class MessageHandler {

	private static final int QUEUE_SIZE = 32;
	private final List<DBGMessage> msgMap;
	private final BlockingQueue<Payload> downlinkPayloads;
	/**
	 * Passed to AspFilter.decode on every call to handle.
	 */
	private boolean isForword = false;
	
	public MessageHandler(boolean isForword) {
		this.isForword = isForword;
		msgMap = new ArrayList<DBGMessage>();
		downlinkPayloads = new ArrayBlockingQueue<Payload>(QUEUE_SIZE);
	}	
	
	public boolean handle(String username, byte[] data) throws Exception {
		boolean res = false;

		// Null data returns false without dispatching; a payload the filter cannot decode also
		// returns false but sends no error.
		if (data != null) {
			/** if is data then process else do nothing */
			Payload pl = AspFilter.getInstance().decode(username, isForword, data);
			if (pl != null) {
				res = MainBundle._serviceManager.dispatchPayload(pl);

                if(res == false) {//报文错误返回发送错误报文
					// When no service takes the payload, its data is replaced by the
					// SERVICE_NOT_EXIST code and the same payload is encoded as an ERROR packet
					// back to its user.
					pl.setData(ToolFunc.int2byte(IErrorCode.SERVICE_NOT_EXIST));
                    byte[] packet = AspFilter.getInstance().encode(pl, AttributeType.ERROR);
                    sendMessage(2, packet, pl.getUsername());
                }
			}
		}
		return res;
	}
	
	public void obtainHandleDownlinkPayloads() throws Exception {
		Payload payload = null;
		while(true) {
			try {
				// Each poll waits at most 20 ms, so the loop ends once the queue stays empty that
				// long and does not block the caller's pass.
				payload = downlinkPayloads.poll(20, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				DBGMessage.printExcepiton(e);
			}
			if (payload == null)
				break;	
			
			byte[] data = AspFilter.getInstance().encode(payload, AttributeType.DATA);
			sendMessage(2, data, payload.getUsername());
		}
	}
	
	private synchronized void sendMessage(int level, byte[] packet, String username) throws Exception {
		if (packet == null) {
			DBGMessage.println(0, "sendMessage : data null!!!");
		} else {
			// Packets are only collected here; nothing goes out until the caller drains msgMap.
			msgMap.add(new DBGMessage(level, "Send Msg ", packet, username));
		}	
	}
	
	public List<DBGMessage> getMsgMap() {
		return msgMap;
	}

	/**
	 * Queues a payload to be encoded and sent to its user
	 * @param payload
	 */	
	public void addDownlinkPayloads(Payload payload) {
		try	{
			// The queue holds 32 payloads; when it is full, offer returns false and this payload
			// is not queued.
			downlinkPayloads.offer(payload);
			printDownlinkPayloads();
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		}					
	}
	
	public void clearDownlinkPayloads() {
		downlinkPayloads.clear();
	}
	
	public void printDownlinkPayloads() {
		Payload pl = null;
		for (Iterator<Payload> iterator = downlinkPayloads.iterator(); iterator.hasNext();) {
			pl = iterator.next();
			// Logs only the first 10 bytes of each payload; Arrays.copyOf pads shorter data with
			// zero bytes.
			DBGMessage.printMsg(pl.getUsername()+" : ",
					Arrays.copyOf(pl.getData(), 10));
		}
	}
}
