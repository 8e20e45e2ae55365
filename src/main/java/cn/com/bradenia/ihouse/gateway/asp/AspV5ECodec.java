/*
 * Translates between Payload objects and 5E-version ASP packets built by AspV5e, passing attribute
 * types as their numeric codes. Encode puts an AID attribute first when aid is nonzero, which also
 * sets the event report flag, then adds the data attribute tagged with the caller's type. Decode
 * wraps the value of the first DATA attribute in a new Payload, or returns null when parsing
 * fails, the attribute list is null or no DATA attribute exists.
 */
package cn.com.bradenia.ihouse.gateway.asp;

import cn.com.bradenia.ihouse.protocol.asp.AttributeType;
import cn.com.bradenia.ihouse.protocol.asp.v5e.AspV5e;
import cn.com.bradenia.ihouse.protocol.asp.v5e.AttributeV5e;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.DebugInfo;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.ArrayList;

public class AspV5ECodec implements AspCodec {

	@Override
	public byte[] encode(Payload payload, AttributeType type) throws Exception {
		ArrayList<AttributeV5e> attrs = new ArrayList<AttributeV5e>();
		
		int aid = payload.getAid();
		byte eventReportFlag = 0;
		if(aid != 0) {
			AttributeV5e aid_attr = new AttributeV5e(AttributeType.AID.getType(), ToolFunc.int2byte(aid));
			attrs.add(aid_attr);
			eventReportFlag = 1;
		}
		
		byte[] data = payload.getData();
		// Data longer than 65500 bytes is rejected with an exception, which is the oversize case
		// in the AspCodec contract; null data passes this check and goes to AttributeV5e as is.
		if(data != null && data.length > 65500) {
			DBGMessage.println(0, DebugInfo._DEBUG_INFO_() + "ASP data attr is overflow!!!");
			throw new Exception("ASP data attr is overflow!!!");
		} 
		
		AttributeV5e attr = new AttributeV5e(type.getType(), data);
		
		attrs.add(attr);
		AspV5e asp = new AspV5e((short)payload.getPlugID(), (short)payload.getStype(), eventReportFlag, attrs);
		return asp.getBytes();
	}

	@Override
	public Payload decode(String username, boolean isforward, byte[] packet) {
		Payload payload = null;
		AspV5e asp = AspV5e.parse(packet);
		if(asp == null) {
			DBGMessage.println(0, "ASP parse error!!!");
		} else {
			ArrayList<AttributeV5e> attrs = asp.getAttrs();
			if(attrs != null) {
				byte[] data = null;
				
				for(AttributeV5e attr : attrs) {
					if(attr.getType() == AttributeType.DATA.getType()) {
						data = attr.getData();
						break;
					}
				}
				
				if(data == null) {
					DBGMessage.println("do not have data attribute");
				} else {
					payload = new Payload(username, isforward, asp.getAppPort(), asp.getServicePort(), data);
				}
			}
		}
		
		return payload;
	}

	@Override
	public int getPacketLen(byte[] packet, int offset, int length) {
		return AspV5e.getPacketLength(packet, offset, length);
	}

}
