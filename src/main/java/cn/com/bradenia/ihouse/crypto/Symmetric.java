/*
 * Blowfish encryption with a static Cipher and a KeyGenerator set up at class load for 128-bit
 * keys. Keys are either freshly generated or wrapped from raw bytes. Each encrypt or decrypt call
 * re-initialises the shared cipher with its own mode and key, then runs one doFinal over the whole
 * array.
 */
package cn.com.bradenia.ihouse.crypto;

import cn.com.bradenia.ihouse.util.DBGMessage;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Symmetric {
	/**
	 * Given only the algorithm name, the standard provider uses ECB with PKCS5 padding. Ciphertext
	 * therefore grows to the next 8-byte block: 13 bytes become 16, and 16 bytes become 24.
	 */
	private static String symmetricType = "Blowfish";
	private static Cipher              cipher;
	private static KeyGenerator generator;
	
	static{
		try {
			cipher = Cipher.getInstance(symmetricType);
		    generator = KeyGenerator.getInstance(symmetricType);
			generator.init(128);
		} catch (NoSuchAlgorithmException e) {
			DBGMessage.printExcepiton(e);
		} catch (NoSuchPaddingException e) {
			DBGMessage.printExcepiton(e);
		}
		
	}
	

	public static Key generateKey(){
		return generator.generateKey();
	}
	
	public static Key generateKey(byte[] keybytes){
		return new SecretKeySpec(keybytes, symmetricType);
	}
	
	public static byte[] encrypt(byte[] data, Key key) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException{
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	public static byte[] decrypt(byte[] data, Key key) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException{
		 
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}
 
}
