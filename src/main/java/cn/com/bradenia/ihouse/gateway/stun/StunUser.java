package cn.com.bradenia.ihouse.gateway.stun;

import cn.com.bradenia.ihouse.gateway.TmPara;

import java.net.SocketAddress;

/**
 * 打洞通信实体的基类
 */
public class StunUser {
	private byte[] transactionID = null;
	private SocketAddress publicAddr;
	private TmPara tmPara;

	public StunUser(SocketAddress addr, TmPara tmPara) {
		publicAddr = addr;
		this.tmPara = tmPara;
	}

	/**
	 * Getter for addr.
	 * 
	 * @return the addr
	 */
	public SocketAddress getPublicAddr() {
		return publicAddr;
	}

	/**
	 * Setter for addr.
	 * 
	 * @param addr
	 *            the addr to set
	 */
	public void setPublicAddr(SocketAddress addr) {
		publicAddr = addr;
	}

	/**
	 * Getter for tmPara.
	 * 
	 * @return the tmPara
	 */
	public TmPara getTmPara() {
		return tmPara;
	}

	/**
	 * Setter for tmPara.
	 * 
	 * @param tmPara
	 *            the tmPara to set
	 */
	public void setTmPara(TmPara tmPara) {
		this.tmPara = tmPara;
	}

	/**
	 * Getter for transactionID.
	 * 
	 * @return the transactionID
	 */
	public byte[] getTranscationID() {
		return transactionID;
	}

	/**
	 * Setter for transactionID.
	 * 
	 * @param transcationID
	 *            the transactionID to set
	 */
	public void setTranscationID(byte[] transcationID) {
		this.transactionID = transcationID;
	}
}
