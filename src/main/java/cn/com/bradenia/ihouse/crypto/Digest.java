/*
 * SHA-1 hashing through one static MessageDigest created at class load. generateDigest hashes a
 * slice, and digest() both returns the 20-byte hash and resets the instance for the next call.
 * isEqual recomputes the hash of a slice and compares it with a supplied one.
 */
package cn.com.bradenia.ihouse.crypto;

import cn.com.bradenia.ihouse.util.DBGMessage;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class Digest {
    public final static int LENGTH      = 20;
	private static String   digestType  = "SHA-1";
	private static MessageDigest 	    messDigest;
	static{
		
		try {
			messDigest = MessageDigest.getInstance(digestType);
		} catch (NoSuchAlgorithmException e) {
			DBGMessage.printExcepiton(e);
		}
		
	}
	
	
	public static byte[] generateDigest(byte[] data){
		return generateDigest(data,0,data.length);
	}
	
	public static byte[] generateDigest(byte[] data, int offset, int length){
		messDigest.update(data,offset,length);
		return messDigest.digest();
	}
	 
	public static boolean isEqual(byte[] data, byte[] digest){
		return isEqual( data, 0, data.length, digest);
	}
	
	public static boolean isEqual(byte[] data, int offset, int length, byte[] digest){
		byte[] mydigest = generateDigest(data, offset, length);
		// Arrays.equals gives false for a null or differently sized digest, so anything other than
		// a matching 20-byte array fails.
		return Arrays.equals(digest, mydigest);
	}


}
