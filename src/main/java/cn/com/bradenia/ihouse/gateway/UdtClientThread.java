/*
 * Serves one UDT connection from a single thread. The loop reads bytes, takes packets out through
 * a nested AspBuffer, passes them to the client's message handler and then writes queued downlink
 * messages, so each send waits for the read before it to return. The loop ends when the flag is
 * cleared or the UDT receiver is stopped. The finally block then stops the receiver if needed,
 * lowers the thread count and removes the client. The nested buffer finds packets by a 0x5e 0x5e
 * header that AspV5e.checkHead accepts, plus a length field.
 */
package cn.com.bradenia.ihouse.gateway;

import cn.com.bradenia.ihouse.gateway.LAN.IClientThread;
import cn.com.bradenia.ihouse.protocol.asp.v5e.AspV5e;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.apache.mina.core.buffer.IoBuffer;

import udt.UDTInputStream;
import udt.UDTOutputStream;
import udt.UDTSocket;

public class UdtClientThread extends Thread implements IClientThread {
	public static AtomicInteger _udtClientNumber = new AtomicInteger(0);

	private final Logger _logger = Logger.getLogger(getClass().getName());
	private AspBuffer _recvBuff = new AspBuffer();
	private Client _client;
	private UDTSocket _udtSocket;
	private UDTInputStream _in;
	private UDTOutputStream _out;
	private volatile boolean _isRunning;
	private String _threadName;
	private Thread _udtRThread;
	private Thread _udtSThread;

	public UdtClientThread(Client client, UDTSocket udtSocket) throws IOException {
		_client = client;
		_udtSocket = udtSocket;
		_in = _udtSocket.getInputStream();
		_out = _udtSocket.getOutputStream();
		_threadName = _client.getUsername();
		// The session's receiver and sender threads are kept so that closeThread can interrupt
		// them.
		_udtRThread = _udtSocket.getReceiver().getThread();
		_udtSThread = _udtSocket.getSender().getThread();
		// The flag starts as true here, so startThread only needs to start the thread.
		_isRunning = true;
	}

	/**
	 * The run-method handles the incoming and outgoing calls.
	 */
	public void run() {
		_udtClientNumber.getAndIncrement();
		DBGMessage.println(3, _threadName + " running...");
		this.setName(_threadName);
		try {
			try {
				_logger.info("Handling request from " + _udtSocket.getSession().getDestination());
				byte[] readBuf = new byte[8192];
				while (_isRunning) {
					if (_udtSocket.getReceiver().getStopped()) {
						DBGMessage.println(3, "client thread<" + _threadName + "> is shutdowning...");
						break;
					}
					recieveHandlePacket(readBuf);
					_client.getMessageHandler().obtainHandleDownlinkPayloads();
					sendMsg(_out);
				}
			} finally {
				if (!_udtSocket.getReceiver().getStopped()) {
					_udtSocket.getReceiver().sendShutdown();
					_udtSocket.getReceiver().stop();
				}
				_logger.info("Finished request from " + _udtSocket.getSession().getDestination());
				DBGMessage.println(3, "client thread<" + _threadName + "> is quiting...");
				_udtClientNumber.getAndDecrement();
				_isRunning = false;
				Gateway.getLoginedClients().remove(_client);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	private void sendMsg(UDTOutputStream out) throws IOException {
		if (out != null) {
			for(DBGMessage entry : _client.getMessageHandler().getMsgMap()) {
				out.write(entry._msg);
				out.flush();
				// Entries are logged with the STUN peer-to-peer address, not the socket's address.
				entry._sockAddr = _client.getStunClient().getP2pAddr();
				entry.print();
			}
			_client.getMessageHandler().getMsgMap().clear();
		}
	}

	@Override
	public void closeThread() throws InterruptedException, IOException {
		if (this.isAlive()) {
			_isRunning = false;
			Thread.sleep(100);
			// After the first 100 ms wait, the loop polls every 100 ms and sends a shutdown while
			// the receiver is not stopped. It gives up when i reaches 4, so at most about 500 ms
			// pass before the interrupts below.
			int cnt = 3;
			for (int i = 0; this.isAlive(); ) {
				Thread.sleep(100);
				if (!_udtSocket.getReceiver().getStopped()) {
					_udtSocket.getReceiver().sendShutdown();
					_udtSocket.getReceiver().stop();
				}
				
				if (++i > cnt) {
					DBGMessage.println(1, "client thread<" + _threadName + "> could not be closed!!!");
					break;
				}
			}
			if (_udtRThread.isAlive()) {
				_udtRThread.interrupt();
			}
			if (_udtSThread.isAlive()) {
				_udtSThread.interrupt();
			}
			if (this.isAlive()) {
				this.interrupt();
			}
		}
	}

	@Override
	public void startThread() {
		if (this.isAlive()) {
			DBGMessage.println(1, "client thread<" + _threadName + "> already started!!!");
		} else {
			this.start();
		}
	}

	private void recieveHandlePacket(byte[] buffer) throws Exception {
		int len = _in.read(buffer);
		if (len > 0) {
			_recvBuff.put(buffer, len);
		}
		while (true) {
			byte[] packet = _recvBuff.getPacket();			
			if (packet == null) {
				break;
			}
			DBGMessage dbgMsg = new DBGMessage(2, "recv msg ", packet, _udtSocket.getSession().getDatagram().getSocketAddress());
			dbgMsg.print();
			_client.getMessageHandler().handle(_client.getUsername(), packet);
		}
	}

	@Override
	public boolean isActive() {
		return _isRunning;
	}

	/**
	 * Inside this class, this nested class is used instead of the LAN AspBuffer, and it finds
	 * packets without AspFilter.
	 */
	private static class AspBuffer {
		private static final int BUFFSIZE = 16 * 1024;// 内存初始字节大小
		private static final int MAX_BUFFSIZE = 1024 * 1024;
		private IoBuffer _buff;

		public AspBuffer() {
			_buff = IoBuffer.allocate(BUFFSIZE, false);
			_buff.setAutoExpand(true);
			_buff.setAutoShrink(true);
		}

		public void put(byte[] buff, int len) {
			_buff.put(buff, 0, len);
			_buff.flip();
		}

		public byte[] getPacket() {
			byte[] bs = null;
			byte[] data = _buff.array();
			int size = _buff.limit();
			boolean flag = false;
			int i;

			for (i = 0; i < size; i++) {
				// flag records that any 0x5e 0x5e pair was seen, even one that checkHead rejected;
				// i stops at the first header checkHead accepts.
				if (data[i] == 0x5e && i + 1 < size && data[i + 1] == 0x5e) {
					flag = true;
					if (AspV5e.checkHead(data, i, size)) {
						break;
					}
				}
				continue;
			}

			if (flag == false) {
				// A last 0x5e may be the first byte of a header the next read completes: it is kept.
				int keep = (size > 0 && data[size - 1] == 0x5e) ? 1 : 0;
				// Everything else is discarded: 10 bytes ending in 0x5e leave 1 byte at index 0,
				// with limit 1.
				_buff.position(size - keep);
				_buff.compact();
				_buff.limit(keep);
				return null;
			}

			// Pairs were seen but none passed checkHead: all bytes are kept for the next read,
			// unless more than 1 MiB has built up.
			if (i >= size) {
				_buff.position(size);
				if (size > MAX_BUFFSIZE) {
					DBGMessage.println(0, "asp buffer overflow!!!");
					_buff.clear();
				}
				return null;
			}

			// The length is read from the two bytes after the marker and counts from the header's
			// first byte, as the copy below shows.
			int packLen = ToolFunc.byte2short(Arrays.copyOfRange(data, i + 2, i + 4));
			if (packLen + i > size) {
				_buff.position(size);
				return null;
			}

			// For a header at 3 with length 20, bytes 3 to 22 are returned, bytes 0 to 2 are
			// dropped, and the rest moves to the front.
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


}
