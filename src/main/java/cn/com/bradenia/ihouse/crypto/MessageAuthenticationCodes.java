/*
 * HMAC-SHA1 over byte slices, with a per-instance Mac keyed in the constructor. doFinal returns
 * the 20-byte tag and resets the Mac with the same key, so one object can tag many messages in
 * turn. isEqual recomputes a tag and compares it with a given one.
 */
package cn.com.bradenia.ihouse.crypto;

import cn.com.bradenia.ihouse.util.DBGMessage;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class MessageAuthenticationCodes {
	public final static int LENGTH            = 20;
	private static String   macType           = "HmacSHA1";
	private Mac             mac;
	public SecretKey        secretKey;
	
	{
		try {
			mac = Mac.getInstance(macType);
		} catch (NoSuchAlgorithmException e) {
			DBGMessage.printExcepiton(e);
		}
	}
	
	public MessageAuthenticationCodes( byte[] key){
		secretKey = new SecretKeySpec(key, macType); 
		try {
			mac.init(secretKey);
		} catch (InvalidKeyException e) {
			DBGMessage.printExcepiton(e);
		}
	}
	 
	 
	public byte[]  generateMAC(byte[] data, int offset, int length){
		mac.update(data,offset,length);
		return mac.doFinal();
	}
	
	public boolean isEqual(byte[] data, int offset, int length, byte[] mac){
		byte[] mymacs = generateMAC(data, offset, length);
		return Arrays.equals(mac, mymacs);
	}
	
	public boolean isEqual(byte[] data, byte[] mac){
		return isEqual(data, 0, data.length, mac);
	}
}
