/*
 * Routes ASP packets to the codec for their protocol version, which is read from the first two
 * bytes of a packet. It also remembers, for each user, which version that user last sent, so
 * replies to that user are encoded the same way. decode must have run for a user before encode can
 * produce anything for them, and removeVersionInfo drops that record. A single shared instance is
 * reached through getInstance, and its concurrent map lets several connections decode and encode
 * at once.
 */
package cn.com.bradenia.ihouse.gateway.asp;

import cn.com.bradenia.ihouse.protocol.asp.AttributeType;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.Version;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AspFilter {
	
	private static final AspFilter filter = new AspFilter();
	private final Map<String, Version> map = new ConcurrentHashMap<String, Version>();
	
	public static AspFilter getInstance() {
		return filter;
	}
	
	private AspFilter() {
		
	}
	
	public Payload decode(String username, boolean isForward, byte[] packet) throws Exception {
		Payload payload = null;
		Version version = new Version(Arrays.copyOf(packet, 2));
		AspCodec codec = getAspCodec(version);
		if(codec == null) {
			payload = null;
		} else {
			// The version is stored only when a codec exists, so an unrecognised header never
			// replaces a user's known version.
			map.put(username, version);
			payload = codec.decode(username, isForward, packet);
		}
		
		return payload;
	}
	
	public byte[] encode(Payload payload, AttributeType type) throws Exception {
		Version version = map.get(payload.getUsername());
		byte[] packet = null;
		if(version == null) {
			DBGMessage.println(0, "do not get version info");
		} else {
			AspCodec codec = getAspCodec(version);
			if(codec != null) {
				packet = codec.encode(payload, type);
			}
		}
		
		return packet;
	}
	
	public void removeVersionInfo(String username) {
		map.remove(username);
		DBGMessage.println(map.toString());
	}
	
	public int getPacketLen(byte[] buffer, int offset, int length) {
		Version v = new Version(Arrays.copyOfRange(buffer, offset, offset + 2));
		AspCodec codec = getAspCodec(v);
		return codec == null ? -1 : codec.getPacketLen(buffer, offset, length);
	}
	
	private AspCodec getAspCodec(Version v) {
		AspVersion aspVersion = AspVersion.find(v);
		return aspVersion == null ? null : aspVersion.getCodec();
	}
}
