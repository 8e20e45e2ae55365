/*
 * RSA helper built on one shared static Cipher and KeyFactory. initial must run before
 * generatePrivateKey, generatePublicKey, encrypt or decrypt, because all of them use those fields
 * and the fields stay null until it sets them. Each encrypt or decrypt call re-initialises the
 * shared cipher with its own mode and key, so the key given to initial matters only until the
 * first such call. generateKeypair needs no setup.
 */
package cn.com.bradenia.ihouse.crypto;

import cn.com.bradenia.ihouse.util.DBGMessage;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Asymmetric {
	/**
	 * PKCS#1 v1.5 padding limits one doFinal input to the modulus size minus 11 bytes. With the
	 * 1024-bit keys from generateKeypair that is 117 bytes; longer input raises
	 * IllegalBlockSizeException.
	 */
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding"; 
	private static final String  ALGORITHM         = "RSA";
	public static final int      PUBLICKEY_LENGTH  = 162;
	private static Cipher        cipher;
	private static KeyFactory                  keyFactory;
	
	 
	 
	/**
	 * 
	 * @param key private key for decrypt
	 */
	public static void initial(Key key){
	 
		// A failure here is logged and swallowed, and the caller gets no exception. If cipher.init
		// throws, cipher is already assigned but keyFactory is not set by this call.
		try {
			long now    = System.currentTimeMillis();
			cipher      = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key);
			keyFactory  = KeyFactory.getInstance(ALGORITHM);
			DBGMessage.println(3, "Asymmetric initial using time : " + (System.currentTimeMillis() - now) + "ms");
		} catch (NoSuchAlgorithmException e) {
			DBGMessage.printExcepiton(e);
		} catch (NoSuchPaddingException e) {
			DBGMessage.printExcepiton(e);
		} catch (InvalidKeyException e) {
			DBGMessage.printExcepiton(e);
		}
		
	}

	public static KeyPair generateKeypair() throws NoSuchAlgorithmException {
 
		// construct a generator for RSA keypairs
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM);

		// initialize the generator for 1024-bit keys
		keyGen.initialize(1024);

		// Get the generated keys
		return keyGen.generateKeyPair();
	}

	/**
	 * Expects PKCS#8 DER bytes, the encoding PrivateKey.getEncoded gives for RSA keys. Malformed
	 * bytes raise InvalidKeySpecException.
	 */
	public static PrivateKey generatePrivateKey(byte[] keybytes) throws InvalidKeySpecException
	{
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keybytes);
		return keyFactory.generatePrivate(keySpec);
	}
	
	/**
	 * Expects X.509 SubjectPublicKeyInfo DER bytes, as PublicKey.getEncoded produces.
	 */
	public static PublicKey  generatePublicKey(byte[] keybytes) throws InvalidKeySpecException
	{
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keybytes);
		return keyFactory.generatePublic(keySpec);
	}
	 

	public static byte[] encrypt( byte[] data, Key key ) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException
	{
		return encrypt(data, 0, data.length, key);
	}

	public static byte[] encrypt( byte[] data, int offset, int length, Key key ) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException
	{
		// Re-initialising here, as decrypt also does, sets the mode and key for this call whatever
		// the shared cipher last held, and drops any leftover buffered input.
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data, offset, length);
	}

	public static byte[] decrypt(byte[] data, Key key) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException
	{
		return decrypt(data, 0, data.length, key);
	}

	public static byte[] decrypt(byte[] data, int offset, int length, Key key) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException
	{
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data, offset, length);
	}
	 
	 
}
