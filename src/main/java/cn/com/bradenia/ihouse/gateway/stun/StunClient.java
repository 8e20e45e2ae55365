package cn.com.bradenia.ihouse.gateway.stun;

import cn.com.bradenia.ihouse.gateway.TmPara;

import java.net.SocketAddress;
import java.security.Key;

/**
 * 客户端Stun信息维护类；
 * isPubAddrProbingSucc指的是设备向对端公共地址发送探测包能连通；
 * isProbingSucc指的是设备向对端私有地址发送探测包能连通。
 * 
 */
public class StunClient extends StunUser implements Cloneable {
	/**
	 * 目标点对点通信地址（公有、私有地址中的一种）
	 */
	private SocketAddress p2pAddr;
	/**
	 * 目标的私有地址
	 */
	private SocketAddress privateAddr;
	/**
	 * 目标的MAC地址（唯一性标识）
	 */
	private byte[] MAC;
	/**
	 * 目标点是否探测成功
	 */
	private boolean isProbingSucc;
	/**
	 * 目标点公有地址是否探测成功
	 */
	private boolean isPubAddrProbingSucc;
	/**
	 * 与目标点一致的共享密钥 (Stun shareKey 产生)
	 */
	private Key sharedKey;

	/**
	 * 构造函数
	 * 
	 * @param pubaddr
	 *            对方公有地址
	 * @param priaddr
	 *            对方私有地址
	 * @param MAC
	 *            对方MAC地址
	 */
	public StunClient(SocketAddress pubaddr, SocketAddress priaddr, byte[] MAC) {
		super(pubaddr, new TmPara(true, 0L, 200L, 6400L));
		privateAddr = priaddr;
		setP2pAddr(priaddr);
		this.MAC = MAC;
		isProbingSucc = false;
		isPubAddrProbingSucc = false;
		sharedKey = null;
	}

	@Override
	public StunClient clone() {
		StunClient client = new StunClient(getPublicAddr(), privateAddr, MAC);
		client.setTranscationID(this.getTranscationID());
		client.p2pAddr = this.p2pAddr;
		client.sharedKey = this.sharedKey;
		client.isProbingSucc = this.isProbingSucc;
		client.isPubAddrProbingSucc = this.isPubAddrProbingSucc;
		return client;
	}
	
	/**
	 * 广播探测初始化
	 * 
	 * @param pubaddr
	 * @param privaddr
	 */
	public void broadcastInitial(SocketAddress pubaddr, SocketAddress privaddr) {
		broadcastSockAddrInitial(pubaddr, privaddr);
		sharedKey = null;
	}
	
	/**
	 * 广播SockAddr初始化，不清空sharedKey。
	 * 
	 * @param pubaddr
	 * @param privaddr
	 */
	public void broadcastSockAddrInitial(SocketAddress pubaddr, SocketAddress privaddr) {
		setTmPara(new TmPara(false, 0L, 200L, 6400L));
		privateAddr = privaddr;
		setPublicAddr(pubaddr);
		setP2pAddr(privaddr);
		isProbingSucc = true;
		isPubAddrProbingSucc = false;
	}

	/**
	 * 初始化
	 * 
	 * @param pubaddr
	 * @param privaddr
	 */
	public void initial(SocketAddress pubaddr, SocketAddress privaddr) {
		setPublicAddr(pubaddr);
		privateAddr = privaddr;
		setP2pAddr(privaddr);
		isProbingSucc = false;
		isPubAddrProbingSucc = false;
		setTranscationID(null);
		setTmPara(new TmPara(true, 0L, 200L, 6400L));
		sharedKey = null;
	}

	/**
	 * 尚未探测成功，并且打洞探测间隔时间到达
	 * 
	 * @return
	 */
	public boolean isProbing() {
		if (isProbingSucc == false) {
			if (getTmPara().isValid() == true && getTmPara().checktm() == true) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		String str = "";
		str += "\n" + "####mac               : " + new String(getMAC());
		str += "\n" + "####p2pAddr           : " + p2pAddr;
		str += "\n" + "####privAddr          : " + privateAddr;
		str += "\n" + "####pubAddr           : " + this.getPublicAddr();
		str += "\n" + "####isProbingsucc     : " + isProbingSucc;
		str += "\n" + "####isPubProbingsucc  : " + isPubAddrProbingSucc;
		return str;
	}

	/**
	 * Getter for sharedKey.
	 * 
	 * @return the sharedKey
	 */
	public Key getSharedKey() {
		return sharedKey;
	}

	/**
	 * Setter for sharedKey.
	 * 
	 * @param sharedKey
	 *            the sharedKey to set
	 */
	public void setSharedKey(Key sharedKey) {
		this.sharedKey = sharedKey;
	}

	/**
	 * Getter for MAC.
	 * 
	 * @return the MAC
	 */
	public byte[] getMAC() {
		return MAC;
	}

	/**
	 * Setter for MAC.
	 * 
	 * @param mAC
	 *            the MAC to set
	 */
	public void setMAC(byte[] mAC) {
		MAC = mAC;
	}

	/**
	 * Getter for privateAddr.
	 * 
	 * @return the privateAddr
	 */
	public SocketAddress getPrivateAddr() {
		return privateAddr;
	}

	/**
	 * Setter for privateAddr.
	 * 
	 * @param priAddr
	 *            the privateAddr to set
	 */
	public void setPrivateAddr(SocketAddress priAddr) {
		this.privateAddr = priAddr;
	}

	/**
	 * Getter for isProbingSucc.
	 * 
	 * @return the isProbingSucc
	 */
	public boolean isProbingSucc() {
		return isProbingSucc;
	}

	/**
	 * Setter for isProbingSucc.
	 * 
	 * @param isProbingsucc
	 *            the isProbingSucc to set
	 */
	public void setProbingSucc(boolean isProbingsucc) {
		setTmPara(new TmPara(false, 0L, 200L, 6400L));
		this.isProbingSucc = isProbingsucc;
		setP2pAddr(privateAddr);
	}

	/**
	 * Getter for isPubAddrProbingSucc.
	 * 
	 * @return the isPubAddrProbingSucc
	 */
	public boolean isPubAddrProbingSucc() {
		return isPubAddrProbingSucc;
	}

	/**
	 * Setter for isPubAddrProbingSucc.
	 * 
	 * @param isPubAddrProbsucc
	 *            the isPubAddrProbingSucc to set
	 */
	public void setPubAddrProbingSucc(boolean isPubAddrProbsucc) {
		this.isPubAddrProbingSucc = isPubAddrProbsucc;
		setP2pAddr(getPublicAddr());
	}

	/**
	 * Getter for p2pAddr.
	 * 
	 * @return the p2pAddr
	 */
	public SocketAddress getP2pAddr() {
		return p2pAddr;
	}

	/**
	 * Setter for p2pAddr.
	 * 
	 * @param p2pAddr
	 *            the p2pAddr to set
	 */
	public void setP2pAddr(SocketAddress p2pAddr) {
		this.p2pAddr = p2pAddr;
	}
}
