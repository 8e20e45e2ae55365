/*
 * Builds TLSv1 SSLContext objects from keystore material. The file and stream overloads read all
 * of their input into a byte array and pass it to the byte-array overload. That overload loads the
 * bytes through MINA's KeyStoreFactory, copies key entries and certificate entries into two new
 * in-memory stores, and builds key and trust managers from them. The two mobile variants build
 * contexts that have trust managers only. Every method catches any exception, prints its stack
 * trace and returns null, so callers must check the result.
 */
package com.bradenia.router.ipc.sslfilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.NullArgumentException;
import org.apache.mina.filter.ssl.KeyStoreFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @filename SSLContextGenerator.java
 * @description:产生SSLContext：the security socket layer context,SSLContext带安全证书，在HandShake过程中发送至客户端
 * 
 *
 */
public class SSLContextGenerator {

	private static final String SSLCONTEXT_ALG = "TLSv1";
	public static final Logger LOGGER = LoggerFactory
			.getLogger(SSLContextGenerator.class);

	/***
	 * 客户端代码组装SSLContext
	 * @param keystoreName
	 * @param passwd
	 */
	public static SSLContext getSslContext(String keystoreName,
			String passwd) {
		// Stays null when opening or parsing fails; for example, a missing path throws
		// FileNotFoundException, which is printed, and null is returned.
		SSLContext sslContext = null;
		try {		
			File keyStoreFile = new File(keystoreName);
			InputStream in = new FileInputStream(keyStoreFile);
			sslContext = getSslContext(in, passwd);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sslContext;
	}

	
	/***
	 * 客户端代码组装SSLContext
	 * @param in
	 * @param passwd
	 */
	public static SSLContext getSslContext(InputStream in, String passwd) {
		SSLContext sslContext = null;
		try {
			// A null stream is reported by throwing, and the catch below turns that into a null
			// result.
			if (in == null) {
				LOGGER.info("in is null!");
				throw new NullArgumentException(
						"in is null!");
			}

			// read to the end: available() and one read may give only part of the stream
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte buf[] = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			byte data[] = out.toByteArray();
			sslContext =getSslContext(data, passwd);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sslContext;
	}

	public static SSLContext getSslContext(byte[] data, String passwd) {
		SSLContext sslContext = null;
		// The bytes must be in the platform default keystore format, or newInstance throws and
		// null is returned.
		String type = KeyStore.getDefaultType();
		try {
			KeyStoreFactory keyStoreFactory = new KeyStoreFactory();
			keyStoreFactory.setData(data);
			keyStoreFactory.setPassword(passwd);
			keyStoreFactory.setType(type);
			KeyStore keyStore = keyStoreFactory.newInstance();

			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyKS = KeyStore.getInstance(keyStoreType);
			// Loading with null arguments initializes an empty store; setKeyEntry and
			// setCertificateEntry throw KeyStoreException on a store that has not been loaded.
			keyKS.load(null, null);
			KeyStore trustKS = KeyStore.getInstance(keyStoreType);
			trustKS.load(null, null);

			Enumeration<String> enums = keyStore.aliases();
			while (enums.hasMoreElements()) {
				String keyAlias = enums.nextElement();
				// The store password is also used as the password of each key, so a key protected
				// by a different password makes getKey fail and the whole method return null.
				if (keyStore.isKeyEntry(keyAlias)) {
					Key key = keyStore.getKey(keyAlias, passwd.toCharArray());
					Certificate[] certChain = keyStore
							.getCertificateChain(keyAlias);
					keyKS.setKeyEntry(keyAlias, key, passwd.toCharArray(),
							certChain);
				}

				if (keyStore.isCertificateEntry(keyAlias)) {
					Certificate ca = keyStore
							.getCertificate(keyAlias);
					trustKS.setCertificateEntry("ca", ca);
				}
			}

			String trustAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(trustAlgorithm);
			// Trust comes only from the certificate entries copied into trustKS, not from the
			// platform default trust store.
			tmf.init(trustKS);

			String keyAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
			KeyManagerFactory kmf = KeyManagerFactory
					.getInstance(keyAlgorithm);
			// The same password works here because every key was stored again under passwd when it
			// was copied into keyKS.
			kmf.init(keyKS, passwd.toCharArray());

			sslContext = SSLContext.getInstance(SSLCONTEXT_ALG);
			sslContext
					.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			LOGGER.info("SSL provider is: " + sslContext.getProvider());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sslContext;
	}
	
	
	//TODO 根据mini服务器提供的证书通信的例子，类似都可以通用
	public static SSLContext getMobileSSLContextFromTrustStore(InputStream in,
			String passwd) {

		SSLContext sslContext = null;
		if (in != null) {
			try {

				// BKS needs a security provider that registers that type; without one, getInstance
				// throws and null is returned, and a null stream returns null with no exception.
				KeyStore keyStore = KeyStore.getInstance("BKS");
				keyStore.load(in, passwd.toCharArray());

				String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
				TrustManagerFactory tmf = TrustManagerFactory
						.getInstance(tmfAlgorithm);
				tmf.init(keyStore);

				sslContext = SSLContext.getInstance(SSLCONTEXT_ALG);
				// No key managers are passed, so this context has no certificate of its own to
				// present.
				sslContext.init(null, tmf.getTrustManagers(), null);
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
		return sslContext;

	}

		
	//FIXME 移动终端ssl不需要证书，但是服务器需要证书，可以不用后端的证书，动态为手机生成一个证书
	public static SSLContext getMobileSSLContext(InputStream in,
			String passwd){
		SSLContext sslContext = null;
		try{
			
		    TrustManager[] tm = { new MyX509TrustManager() };   
            sslContext = SSLContext.getInstance(SSLCONTEXT_ALG);
            sslContext.init(null, tm, null);
		}catch (Exception e) {   
            e.printStackTrace();  
        }   		
		return sslContext;
	}

	
	 static class MyX509TrustManager implements X509TrustManager {  
		 
			@Override
			public void checkClientTrusted(X509Certificate[] chain,
					String authType) throws CertificateException {
				LOGGER.debug("++++++++checkClientTrusted {}",authType);
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain,
					String authType) throws CertificateException {
				LOGGER.debug("+++++++++checkServerTrusted {}",authType);
			}
	
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				LOGGER.debug("++++++++getAcceptedIssuers");				
				return null;
			}
	   } 
}
