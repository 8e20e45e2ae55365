/*
 * Holds the STUN server's address, key and registration state. The TmPara given to the base class
 * decides when isRegistering reports that a registration attempt is due.
 */
package cn.com.bradenia.ihouse.gateway.stun;

import cn.com.bradenia.ihouse.gateway.TmPara;

import java.net.SocketAddress;
import java.security.Key;

/*
 * Stun服务类。
 */
public class StunServer extends StunUser {
	/**
	 * 服务器密钥
	 */
	private Key publicKey;
	/**
	 * 注册成功标识
	 */
	private boolean isRegSucc;

	public StunServer(SocketAddress addr, Key pKey) {
		super(addr, new TmPara(true, 0L, 20000L,
				0L));
		publicKey = pKey;
		isRegSucc = false;
	}

	/**
	 * Returns true only when the current TmPara is valid and its checktm call also returns true.
	 */
	public boolean isRegistering() {
		if (getTmPara().isValid() == true && getTmPara().checktm() == true) {
			return true;
		}
		return false;
	}

	public boolean isRegSucc() {
		return isRegSucc;
	}

	/**
	 * Each call replaces the TmPara with a new one. Its third argument is 30000 after success and
	 * 20000 otherwise, the same value the constructor uses.
	 */
	public void setRegSucc(boolean regSucc) {
		if (regSucc == true) {
			setTmPara(new TmPara(true, 0L, 30000L,
					0L));
		} else {
			setTmPara(new TmPara(true, 0L, 20000L,
					0L));
		}
		this.isRegSucc = regSucc;
	}

	public Key getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(Key publicKey) {
		this.publicKey = publicKey;
	}
}
