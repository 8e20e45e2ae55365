/*
 * Converts relay messages to and from a binary layout: a short version that must be 1, a long gid,
 * a one-byte token length, the UTF-8 token, then the payload. For example, token "ab" with 5
 * payload bytes encodes to 2+8+1+2+5 = 18 bytes.
 */
package com.bradenia.river.portal.bridge.ipc.service.relay;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class RelayCodec {
    private static final String DEFAULT_CHARSET = "UTF-8";
    
    private RelayCodec() {
        
    }
    
    public static IRelayMessage decode(ByteBuffer message) throws UnsupportedEncodingException {
        // Reads and checks the version first; any value other than 1 throws
        // UnsupportedCodecException.
        if ( message.getShort() != 1 ) {
            throw new UnsupportedCodecException();
        }
        
        long gid = message.getLong();
        byte mlen = message.get();
        byte[] tokenBytes = new byte[mlen];
        RelayMessage result = null;
        // When fewer bytes remain than the token length, decode returns null instead of throwing.
        if ( message.remaining() >= mlen ) {
            message.get(tokenBytes);
            result = new RelayMessage();
            result.setGid(gid);
            result.setMobiletoken(new String(tokenBytes, DEFAULT_CHARSET));
            // The input buffer itself, now positioned after the token, becomes the payload.
            result.setData(message);
        }
        return result;
    }
    
    public static ByteBuffer encode(IRelayMessage relayMessage) throws UnsupportedEncodingException {
        if ( relayMessage.getVersion() != 1 ) {
            throw new UnsupportedCodecException();
        }
        
        // Only RelayMessage instances can be encoded; any other implementation fails this cast.
        RelayMessage message = (RelayMessage) relayMessage;
        byte[] tokenBytes = message.getMobiletoken().getBytes(DEFAULT_CHARSET);
        // The length is stored in one byte, so tokens must fit in 127 bytes for decode to read
        // them back.
        byte len = (byte) tokenBytes.length;
        // version(2) + gid(8) + token length(1) + token + data
        int buflen = 2 + 8 + 1 + tokenBytes.length + message.getData().remaining();
        ByteBuffer buf = ByteBuffer.allocate(buflen);
        
        buf.putShort((short) 1);
        buf.putLong(message.getGid());
        buf.put(len);
        buf.put(tokenBytes);
        // Copying the payload moves the data buffer's position to its limit.
        buf.put(message.getData());
        // Flip sets position 0 and limit to the bytes written so the result is ready to read or
        // send.
        buf.flip();
        return buf;
    }
}
