/*
 * Runs one TCP client connection per instance on its own thread. It frames received bytes into
 * protocol packets and relays forwarded user data between the remote server and a MessageHandler.
 * Each pass drains the receive queue and advances the TcpContext state; while the socket is open,
 * it then reads, frames and handles new bytes, collects downlink payloads and writes all outgoing
 * packets. Other threads feed it through checkRepeatClient, dispatchEventReport and the exposed
 * receive queue.
 */
package cn.com.bradenia.ihouse.gateway;

import android.annotation.SuppressLint;

import cn.com.bradenia.ihouse.gateway.cloud.MessageHandler;
import cn.com.bradenia.ihouse.gateway.mina.MinaErrorCode;
import cn.com.bradenia.ihouse.gateway.mina.MinaPacketFactory;
import cn.com.bradenia.ihouse.gateway.mina.TcpConnect;
import cn.com.bradenia.ihouse.gateway.mina.TcpContext;
import cn.com.bradenia.ihouse.gateway.mina.TcpSocket;
import cn.com.bradenia.ihouse.protocol.mina.CmdEnum;
import cn.com.bradenia.ihouse.protocol.mina.MinaProtocol;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.TimerUtil;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.io.IOException;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.mina.core.buffer.IoBuffer;

public class TCPServer implements Runnable {

	/**
	 * Accumulates raw socket bytes; put appends and flips, and getPacket always scans the backing
	 * array from index 0 up to limit.
	 */
	private static class MinaBuffer {
		private static final int BUFFSIZE = 16 * 1024;
		private IoBuffer _buff = IoBuffer.allocate(BUFFSIZE, false);

		private MinaBuffer() {
			_buff.setAutoExpand(true);
			_buff.setAutoShrink(true);
		}

		@SuppressLint("NewApi")
		private byte[] getPacket() {
			byte[] byteBuff = null;
			byte[] data = _buff.array();
			int size = _buff.limit();
			int i = 0;
			int packLen = 0;
			boolean flag = false;
			// A candidate start is a 0xCC byte followed by a known command byte, or a 0xCC as the
			// last byte since its command has not arrived yet. MinaProtocol.check gives the packet
			// length, and a negative result moves the scan on.
			for (i = 0; i < size; ++i) {
				if (data[i] == (byte) 0xCC) {
					if (i + 1 == size || CmdEnum.getItem(data[i + 1]) != null) {
						flag = true;
						packLen = MinaProtocol.check(data, i, size);
						if (packLen >= 0) {
							break;
						}
					}
				}
			}
			// No candidate at all: the whole buffer is discarded as noise.
			if (!flag) {
				_buff.position(0);
				_buff.limit(0);
				return null;
			}
			// Candidates were seen but none passed check: keep all bytes and set position to their
			// end so the next put appends after them.
			if (i >= size) {
				_buff.position(size);
				return null;
			}
			// The packet is not fully received yet; keep the bytes the same way.
			if ((packLen + i) > size) {
				_buff.position(size);
				return null;
			}
			// Example: 17 buffered bytes, with 3 bytes of noise then a 10-byte packet. Here i=3
			// and the packet is [3,13); compact moves the trailing 4 bytes to the front, limit
			// becomes 4, and the noise is dropped too.
			byteBuff = Arrays.copyOfRange(data, i, i + packLen);
			int destloc = i + packLen;
			_buff.position(destloc);
			_buff.compact();
			_buff.limit(size - destloc);

			if (_buff.capacity() > BUFFSIZE) {
				_buff.shrink();
			}

			return byteBuff;
		}

		private void put(byte[] buff, int len) {
			_buff.put(buff, 0, len);
			_buff.flip();
		}
	}

	public static final String USERNAME_PRIFIX = TCPServer.class.getSimpleName();
	
	private static final int QUEUE_SIZE = 32;
	private Thread _thread;
	// stop thread flag
	private volatile boolean _stop = true;
	// read buff
	private MinaBuffer _recvBuff = new MinaBuffer();
	private String _serverName;
	// socket handle mina source data
	private TcpSocket _tcpSocket; 
	private TcpContext _tcpContext;
	private MessageHandler _message;
	private BlockingQueue<DBGMessage> _minaSendPackets;
	private BlockingQueue<DBGMessage> _minaRecvPackets;

	public TCPServer(String serverName) {
		this._serverName = serverName;
		this._tcpSocket = new TcpSocket();
		this._tcpContext = new TcpContext(_tcpSocket);
		this._message = new MessageHandler(true);
		_minaSendPackets = new ArrayBlockingQueue<DBGMessage>(QUEUE_SIZE);
		_minaRecvPackets = new ArrayBlockingQueue<DBGMessage>(QUEUE_SIZE);
	}
	
	public TcpContext getContext(){
		return _tcpContext;
	}

	/**
	 * Makes up to three rounds, 50 ms apart, of interrupting the thread while it is still alive,
	 * then returns whether or not it has ended.
	 */
	public void closeThread() {
		this._stop = true;
		int cnt = 3;
		do {
			try {
				if (_thread.isAlive() == false)
					return;
				cnt--;
				Thread.sleep(50);
				_thread.interrupt();
			} catch (InterruptedException e) {
				DBGMessage.printExcepiton(e);
			}
		} while (cnt > 0);
	}

	public void startThread() {
		if (this._stop == false)
			DBGMessage.println("tcp server thread already run ...");
		else {
			this._stop = false;
			this._thread = new Thread(this);
			this._thread.start();
		}
	}

	public void run() {
		Thread.currentThread().setName("TCPSERVER : " + _serverName);
		DBGMessage.println(2, "start(server addr<" + _tcpSocket.getServerAddr().toString() + ">)!!!");

		byte[] readBuf = new byte[1024 * 8];
		while (this._stop == false) {
			try {
				// handle mina packet
				handleMinaPacket();
				// socket connect state
				_tcpContext.request();
				// Frames read here are handled in the same pass, before downlink payloads are
				// gathered and sent.
				if (_tcpSocket.isClosed() == false) {
					recieveMinaPacket(readBuf);
					handleMinaPacket();
					_message.obtainHandleDownlinkPayloads();
					sendMsg();
				}
			} catch (SocketException e) {
				// A socket error resets the keep-alive count and returns the context to the
				// connect state, retried after a 5 s pause.
				_tcpContext.clearKeepLiveCnt();
				_tcpContext.setState(new TcpConnect(_tcpContext));
				try {
					Thread.sleep(5*1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			} catch (Exception e) {
				DBGMessage.printExcepiton(e);
			}
		}
		_tcpSocket.close();
		_tcpContext.clearKeepLiveCnt();
		DBGMessage.println(2, "quit!!!");
	}

	public TcpSocket getTcpSocket() {
		return _tcpSocket;
	}

	// send msg to server
	private void sendMsg() throws Exception {
		// Control packets produced by the context are written as they are.
		for (DBGMessage entry : _tcpContext.getMinaPackets()) {
			_tcpSocket.write(entry._msg);
			entry._sockAddr = _tcpSocket.getSocket().getRemoteSocketAddress();
			entry.print();
		}
		_tcpContext.getMinaPackets().clear();
		
		for (DBGMessage entry : _message.getMsgMap()) {
			// Handler output is wrapped in a forward packet addressed to the user's id. Messages
			// for users with no id are dropped, since the list is cleared below.
			byte[] id = _tcpContext.getIdMap().findId(entry._userName);
			if (id == null) {
				DBGMessage.println(1, entry._userName + ":id is not exist");
				continue;
			}
			MinaProtocol packet = MinaPacketFactory
					.forword(ToolFunc.byte2int(Gateway.getGID()),
							id, entry._msg);
			entry._msg = packet.getBytes();
			// offer does not block: if 32 packets are already queued, this one is not added.
			_minaSendPackets.offer(entry);
		}
		_message.getMsgMap().clear();
		
		DBGMessage entry = null;
		// Drains forward packets and the offline notices queued by checkRepeatClient.
		while ((entry = _minaSendPackets.poll()) != null) {
			_tcpSocket.write(entry._msg);
			entry._sockAddr = _tcpSocket.getSocket().getRemoteSocketAddress();
			entry.print();
		}
	}

	/**
	 * A second login under the same plain name (AccountNameCasting.depose): the old client is told
	 * to go offline and its id mapping removed; the notice goes out on the next sendMsg().
	 */
	public void checkRepeatClient(String userName) throws Exception {
		userName = _tcpContext.getIdMap().findLoginedName(userName);
		byte[] id = userName == null ? null : _tcpContext.getIdMap().findId(userName);
		if (id != null) {
			MinaProtocol packet = MinaPacketFactory
					.noticeClientOfflinePakcet(id, MinaErrorCode.MULTI_USERS_LOGIN);
			DBGMessage msg = new DBGMessage(2, "send msg ",
					packet.getBytes(), (String) null);
			_minaSendPackets.offer(msg);
			_tcpContext.getIdMap().removeIdMap(userName);
		}
	}

	public void dispatchEventReport(Payload payload) {
		for (String userName : _tcpContext.getIdMap().getUserNameSet()) {
			DBGMessage.println(this._serverName + " " + "userName : " + userName);
			// The name is set on the shared payload before copying, so each copy carries its own
			// user.
			payload.setUsername(userName);
			_message.addDownlinkPayloads(payload.copyFactory());
		}
	}

	public void recieveMinaPacket(byte[] buffer) throws Exception {
		int len = 0;
		try {
			len = _tcpSocket.read(buffer);
			if (len <= 0) {
				return;
			}
		} catch (IOException e) {
			// SocketException is a subclass of IOException, so read errors end here and do not
			// reach the reconnect handling in run.
			return;
		}
		DBGMessage.println("tcp read :" + TimerUtil.getDateTimeofNow());
		_recvBuff.put(buffer, len);
		byte[] packet = null;
		// One read may hold several packets, so framing repeats until getPacket returns null.
		while ((packet = _recvBuff.getPacket()) != null) {
			DBGMessage dbgMsg = new DBGMessage(2, "recv msg ", packet,_tcpSocket.getSocket().getRemoteSocketAddress());
			_minaRecvPackets.offer(dbgMsg);
		}
	}

	private void handleMinaPacket() throws Exception {
		DBGMessage msg = null;
		while ((msg = _minaRecvPackets.poll()) != null) {
			msg.print();
			MinaProtocol minaPacket = MinaProtocol.parse(msg._msg);
			// Any received packet counts as keep-alive traffic.
			_tcpContext.clearKeepLiveCnt();
			switch (minaPacket.getCmd()) {
			//公共命令处理
			case CONTRAL:
				_tcpContext.handle(minaPacket);
				break;
				
			case FORWARD:
				// Forwarded data is routed by the packet's cid to the user mapped to it; unknown
				// ids are skipped.
				String userName = _tcpContext.getIdMap().findUserName(minaPacket.getCid());
				if (userName == null) {
					DBGMessage.println(1, "userName is not exist");
					continue;
				}
				_message.handle(userName, minaPacket.getUserData());
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Exposed so TcpServerList can queue packets from other threads; run drains this queue at the
	 * start of each pass.
	 */
	public BlockingQueue<DBGMessage> getMinaRecvPackets() {
		return _minaRecvPackets;
	}
	
	public MessageHandler getMessageHandler() {
		return _message;
	}
	
	
}
