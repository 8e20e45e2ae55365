/*
 * Gathers received bytes in a growable heap IoBuffer and, on each getPacket call, cuts out one
 * complete packet. AspFilter finds the first offset where a packet starts and gives its length.
 * Bytes before that offset are dropped along with the packet, and the bytes after it are moved to
 * the front.
 */
package cn.com.bradenia.ihouse.gateway.LAN;

import cn.com.bradenia.ihouse.gateway.asp.AspFilter;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;

public class AspBuffer {
	private static final int BUFFSIZE = 16 * 1024;// 内存初始字节大小
	private static final int MAX_BUFFSIZE = 1024 * 1024;
	private IoBuffer _buff;

	public AspBuffer() {
		_buff = IoBuffer.allocate(BUFFSIZE, false);
		_buff.setAutoExpand(true);
		_buff.setAutoShrink(true);
	}

	/**
	 * The bytes are appended at the current position, then flip sets the limit to the total held,
	 * so getPacket can scan from index 0.
	 */
	public void put(byte[] buff, int len) {
		_buff.put(buff, 0, len);
		_buff.flip();
	}

	public byte[] getPacket() {
		byte[] bs = null;
		byte[] data = _buff.array();
		int size = _buff.limit();
		int packLen = 0;
		int i;

		for (i = 0; i < size; i++) {
			packLen = AspFilter.getInstance().getPacketLen(data, i, size - i);
			if (packLen >= 0) {
				break;
			}
		}

		if (i >= size) {
			_buff.position(size);
			if (size > MAX_BUFFSIZE) {
				DBGMessage.println(0, "asp buffer overflow!!!");
				_buff.clear();
			}
			return null;
		}

		if (packLen + i > size) {
			_buff.position(size);
			return null;
		}

		bs = Arrays.copyOfRange(data, i, i + packLen);

		int destloc = i + packLen;
		_buff.position(destloc);
		_buff.compact();
		_buff.limit(size - destloc);
		if (_buff.capacity() > BUFFSIZE) {
			_buff.shrink();
		}
		return bs;
	}
}
