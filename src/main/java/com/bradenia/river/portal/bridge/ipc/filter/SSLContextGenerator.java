/*
 * Builds TLS SSLContext objects from a key store given as a file path, a stream, or raw bytes, and
 * builds a trust-only context from a BKS store. The file overload opens a stream and hands it to
 * the stream overload. That overload reads the whole stream into bytes and calls the byte
 * overload, which does the real work. Every method catches all exceptions, prints the stack trace
 * and returns null, so callers must check for a null context.
 */
package com.bradenia.river.portal.bridge.ipc.filter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.mina.filter.ssl.KeyStoreFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 产生SSLContext的帮助类，采用mina-ssl工具包
 */
public class SSLContextGenerator {
	
	/**
	 * Protocol name passed to SSLContext.getInstance by both the general and the mobile builders.
	 */
	private static final String SSLCONTEXT_ALG = "TLS";

    private static final Logger log = LoggerFactory.getLogger(SSLContextGenerator.class);

	/**
	 * 产生SSLContext
	 *
	 * @param keystoreName
	 * @param passwd
	 * @return a new SSL context
	 */
	public static SSLContext getSslContext(String keystoreName,
			String passwd) {

		SSLContext sslContext = null;

		try {
			File keyStoreFile = new File(keystoreName);
			InputStream in = new FileInputStream(keyStoreFile);
			sslContext = getSslContext(in, passwd);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return sslContext;
	}
	
	/**
	 * 产生SSLContext
	 *
	 * @param in
	 * @param passwd
	 * @return a new SSL context
	 */
	public static SSLContext getSslContext(InputStream in, String passwd) {
		SSLContext sslContext = null;
		
		try {
			// A null stream is only logged, and the method returns null without throwing.
			if ( in == null ) {
				log.info("in is null!");
				return sslContext;
			}
			// read to the end: available() and one read may give only part of the stream
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads 4096-byte chunks until read returns -1, so the key store bytes are complete
			// before they are parsed.
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			byte[] bytes = out.toByteArray();
			
			sslContext = getSslContext(bytes, passwd);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return sslContext;
	}
	
	/**
	 * 产生SSLContext
	 *
	 * @param keyStoreBytes
	 * @param passwd
	 * @return a new SSL context
	 */
	public static SSLContext getSslContext(byte[] keyStoreBytes, String passwd) {
		SSLContext sslContext = null;
		
		String type = KeyStore.getDefaultType();
		
		try {
			// The mina KeyStoreFactory parses the bytes with the platform default key store type
			// and the given password; a wrong password or type raises an exception and null is
			// returned.
			KeyStoreFactory keyStoreFactory = new KeyStoreFactory();
			keyStoreFactory.setData(keyStoreBytes);
			keyStoreFactory.setPassword(passwd);
			
			keyStoreFactory.setType(type);
			KeyStore keyStore = keyStoreFactory.newInstance();
			
			/**将KeyStore转换为keyKS,trustKS*/
			String keyStoreType = KeyStore.getDefaultType();

			// load(null, null) creates an empty, initialised store; setKeyEntry and
			// setCertificateEntry would fail on an unloaded store.
			KeyStore keyKS = KeyStore.getInstance(keyStoreType);
			keyKS.load(null, null);

			KeyStore trustKS = KeyStore.getInstance(keyStoreType);
			trustKS.load(null, null);

			Enumeration<String> enums = keyStore.aliases();

			while (enums.hasMoreElements()) {
				String keyAlias = enums.nextElement();

				// Private keys are read and stored again with the store password, so each key
				// password must equal the store password or getKey fails.
				if (keyStore.isKeyEntry(keyAlias)) {
					Key key = keyStore.getKey(keyAlias, passwd.toCharArray());
					Certificate[] certChain = keyStore
							.getCertificateChain(keyAlias);
					keyKS.setKeyEntry(keyAlias, key, passwd.toCharArray(),
							certChain);
				}

				if (keyStore.isCertificateEntry(keyAlias)) {
					Certificate ca = keyStore.getCertificate(keyAlias);
					// under its own alias, so every trusted certificate of the store is kept
					trustKS.setCertificateEntry(keyAlias, ca);
				}
			}
			
			/**构建成SSLContext*/
			String trustAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(trustAlgorithm);

			// Trust managers see only the certificate entries copied into trustKS; certificate
			// chains of key entries are not added as trusted.
			tmf.init(trustKS);

			String keyAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
			KeyManagerFactory kmf = KeyManagerFactory
					.getInstance(keyAlgorithm);
			// The key manager unlocks the keys with the same password that was used in
			// setKeyEntry.
			kmf.init(keyKS, passwd.toCharArray());

			sslContext = SSLContext.getInstance(SSLCONTEXT_ALG);
			// A null SecureRandom makes the context use the platform default source of randomness.
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(),
					null);

			log.info("SSL provider is: "+sslContext.getProvider());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return sslContext;
	}
	
	/**
	 * 产生SSLContext
	 *
	 * @param in
	 * @param passwd
	 * @return a new SSL context
	 */
	public static SSLContext getMobileSSLContext(InputStream in, String passwd) {
		SSLContext sslContext = null;
		if ( in != null ) {
			try {

		        // "BKS" is the Bouncy Castle store type; without a provider for it, getInstance
		        // throws, the exception is caught and null is returned.
		        KeyStore keyStore = KeyStore.getInstance("BKS");
		        keyStore.load(in, passwd.toCharArray());
		  
		        // 为X509证书取得或产生一个TrustManagerFactory对象  
		        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();  
		        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		  
		        // 使用keyStore生成证书仓库  
		        tmf.init(keyStore);
		  
		        // 为SSL取得SSLContext对象。
		        sslContext = SSLContext.getInstance(SSLCONTEXT_ALG);
		  
		        // 创建一个安全套接层SSLContext对象，并且使用我们从证书仓库创建的TrustManager[]对象进行初始化  
		        sslContext.init(null, tmf.getTrustManagers(), null);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sslContext;
	}
}
