package com.bradenia.river.portal.bridge.ipc.filter;

import javax.net.ssl.SSLContext;

import org.apache.mina.filter.ssl.SslFilter;

/**
 * SSL filter the mobile and pad gateway clients put at the head of their chain: MINA's SslFilter
 * over the given context. The clients set client mode (and client authentication) through the
 * setters SslFilter has.
 */
public class MobileSslFilter extends SslFilter {

	public MobileSslFilter(SSLContext sslContext) {
		super(sslContext);
	}
}
