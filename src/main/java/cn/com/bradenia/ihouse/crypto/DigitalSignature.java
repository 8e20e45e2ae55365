/*
 * Signs and verifies data by combining the other crypto classes. For a signature, the SHA-1 digest
 * of a data slice is encrypted with an RSA private key. To verify, the signature is decrypted with
 * the public key and the result is compared with a fresh digest of the data. Both steps go through
 * the shared Asymmetric cipher, so Asymmetric.initial must have run first.
 */
package cn.com.bradenia.ihouse.crypto;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class DigitalSignature {

	 
	/**
	 * 私钥加密+摘要，实现数字签名算法
	 * @param data 待签名的数据
	 * @param offset 数据偏移量
	 * @param length 数据长度
	 * @param key 私钥
	 * @return
	 */
	public static byte[] generateSignature(byte[] data, int offset, int length, PrivateKey key) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException{
		byte[] afterDigest = Digest.generateDigest( data, offset, length);
		
		// The 20-byte digest is well under the 117-byte PKCS#1 limit of a 1024-bit key. One block
		// is enough, and the signature is one modulus long, 128 bytes for such a key.
		return Asymmetric.encrypt(afterDigest, key);
	}
	 
	public static byte[] generateSignature(byte[] data, PrivateKey key) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException{
		byte[] afterDigest = Digest.generateDigest( data, 0, data.length);
		
		return Asymmetric.encrypt(afterDigest, key);
	}
	

	/**
	 * 公钥解密+摘要，实现数字签名校验算法
	 * @param data 带签名数据
	 * @param key 公钥
	 * @return
	 */
	public static boolean checkSignature(byte[] data, PublicKey key, byte[] signature) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException{
		return checkSignature(data, 0, data.length, key, signature, 0, signature.length);
	}
	
	public static boolean checkSignature(byte[] data, int offset, int length, PublicKey key, byte[] signature, int signOffset, int signLength) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException{
		// A signature made with another key, or a damaged one, can fail the padding check inside
		// decrypt and throw BadPaddingException instead of returning false.
		return Arrays.equals(Asymmetric.decrypt(signature,signOffset, signLength, key), Digest.generateDigest(data, offset, length)) ;
	}
	
	public static boolean checkSignature(byte[] data, int offset, int length, PublicKey key, byte[] signature) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException{
		return checkSignature(data, offset, length, key, signature, 0, signature.length);
	}
}
