/*
 * Translates between Payload objects and version 1 ASP packets built by AspV1, with the payload
 * bytes carried in a DATA attribute. On encode, a nonzero aid adds an AID attribute ahead of the
 * data and sets the event report flag to 1. On decode, only the first DATA attribute is kept, and
 * null comes back when parsing fails, the attribute list is null or no DATA attribute is present.
 */
package cn.com.bradenia.ihouse.gateway.asp;

import cn.com.bradenia.ihouse.protocol.asp.AttributeType;
import cn.com.bradenia.ihouse.protocol.asp.v1.AspV1;
import cn.com.bradenia.ihouse.protocol.asp.v1.AttributeV1;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.ArrayList;
import java.util.List;

public class AspV1Codec implements AspCodec {

	@Override
	public byte[] encode(Payload payload, AttributeType type) throws Exception {
		ArrayList<AttributeV1> attrs = new ArrayList<AttributeV1>();
		
		int aid = payload.getAid();
		byte eventReportFlag = 0;
		if(aid != 0) {
			AttributeV1 aid_attr = new AttributeV1(AttributeType.AID, ToolFunc.int2byte(aid));
			attrs.add(aid_attr);
			eventReportFlag = 1;
		}
		
		byte[] data = payload.getData();
		
		AttributeV1 attr = new AttributeV1(type, data);
		// The data attribute is added after any AID attribute, so the packet lists AID first and
		// then the data.
		attrs.add(attr);
		AspV1 asp = new AspV1((short)payload.getPlugID(), (short)payload.getStype(), eventReportFlag, attrs);
		return asp.getBytes();
	}

	@Override
	public Payload decode(String username, boolean isforward, byte[] packet) {
		Payload payload = null;
		// The whole array is parsed from offset 0, so the caller must pass exactly one framed
		// packet.
		AspV1 asp = AspV1.parse(packet, 0, packet.length);
		if(asp == null) {
			DBGMessage.println(0, "ASP parse error!!!");
		} else {
			List<AttributeV1> attrs = asp.getAttrs();
			if(attrs != null) {
				byte[] data = null;
				
				for(AttributeV1 attr : attrs) {
					if(attr.getType() == AttributeType.DATA) {
						data = attr.getValue();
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
		return AspV1.getPacketLength(packet, offset, length);
	}

}
