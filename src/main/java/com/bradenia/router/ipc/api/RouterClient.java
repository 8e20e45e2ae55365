/*
 * Connects to a router server through an SSL-filtered Avro transceiver on MINA and sends one login
 * request for a mobile, gateway or pad-gateway client. The static factories get an SSLContext,
 * built from a key store or passed in, and hand it to the constructor. The constructor stores the
 * addresses and the timeout and calls connect, which picks an SSL filter by client type, builds
 * the transceiver and creates an Avro requestor proxy on top of it. Each login call runs the proxy
 * request on a single worker thread with a time limit, turns the reply into a RouterResult and
 * disconnects the transceiver. close stops the worker and releases the transceiver.
 */
package com.bradenia.router.ipc.api;

import com.bradenia.router.ipc.proto.GatewayInfo;
import com.bradenia.router.ipc.proto.IpsAndToken;
import com.bradenia.router.ipc.proto.MobileInfo;
import com.bradenia.router.ipc.proto.RouterProtocol;
import com.bradenia.router.ipc.proto.RouterResult;
import com.bradenia.router.ipc.proto.ServiceException;
import com.bradenia.router.ipc.sslfilter.MobileSslFilter;
import com.bradenia.router.ipc.sslfilter.SSLContextGenerator;
import com.bradenia.router.ipc.util.PacketUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;

import org.apache.avro.ipc.MinaTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.apache.commons.lang.NullArgumentException;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Router服务器客户端, 主要是同router服务器的连接
 * 
 */
public class RouterClient {
	private static final Logger log = LoggerFactory
			.getLogger(RouterClient.class);
	/**
	 * Built once in connect and shared by the proxy, both login methods (which disconnect it after
	 * a normal reply) and close.
	 */
	private MinaTransceiver minaTransceiver;
	/**
	 * Avro requestor bound to minaTransceiver; it is assigned only in connect, so it is non-null
	 * once the constructor has returned.
	 */
	private RouterProtocol.Callback proxy;
	private String passwd;

	/**执行登录请求的线程池*/
	private ExecutorService workers = Executors.newSingleThreadExecutor();
	/**
	 * Must hold at least one address, or connect throws NullArgumentException and no client is
	 * created.
	 */
	private List<SocketAddress> serverAddrs;
	private SocketAddress localAddr;
	/**
	 * Applied to the builder only when above zero; zero or a negative value leaves the builder's
	 * own connect timeout in place.
	 */
	private long connectTimeoutMillis;
	private SSLContext sslContext;

	/**
	 * 构造函数
	 * @param addrs
	 * @param localAddr
	 * @param sslContext
	 * @param connectTimeoutMillis
	 * @param clientType
	 * @throws IOException
	 */
	private RouterClient(List<SocketAddress> addrs, SocketAddress localAddr,
			SSLContext sslContext, long connectTimeoutMillis,
			ClientType clientType) throws IOException {
		this.serverAddrs = addrs;
		this.localAddr = localAddr;
		this.connectTimeoutMillis = connectTimeoutMillis;
		// Checked before connect because every SSL filter variant is built from this context.
		if (sslContext == null) {
			throw new NullPointerException("sslContext is null!");
		} else {
			this.sslContext = sslContext;
		}
		// Connecting inside the constructor means a failure surfaces as an IOException from the
		// factory method and no half-built client is returned.
		connect(clientType);
	}

	/**
	 * 获取一个手机客户端
	 * 
	 * @param addrs
	 * @param localAddr
	 * @param keyStore
	 * @param pwd
	 * @param connectTimeoutMillis
	 *            连接路由服务器的超时时间
	 * @throws IOException
	 */
	public static RouterClient getMobileRouterClient(List<SocketAddress> addrs,
			SocketAddress localAddr, InputStream keyStore, String pwd,
			long connectTimeoutMillis) throws IOException {
		// The mobile factory reads its key store from a stream, while the two gateway factories
		// take the key store as a byte array.
		SSLContext sslContext = SSLContextGenerator
				.getMobileSSLContext(keyStore, pwd);
		return new RouterClient(addrs, localAddr,
				sslContext, connectTimeoutMillis, ClientType.MOBILE);
	}

	public static RouterClient getMobileRouterClient(List<SocketAddress> addrs,
			SocketAddress localAddr, SSLContext sslContext,
			long connectTimeoutMillis) throws IOException {
		return new RouterClient(addrs, localAddr,
				sslContext, connectTimeoutMillis, ClientType.MOBILE);
	}

	/**
	 * 获取一个平板网关客户端
	 * 
	 * @param addrs
	 * @param localAddr
	 * @param keyStore
	 * @param pwd
	 * @param connectTimeoutMillis
	 * @throws IOException
	 */
	public static RouterClient getPadGatewayRouterClient(
			List<SocketAddress> addrs, SocketAddress localAddr,
			byte[] keyStore, String pwd, long connectTimeoutMillis)
			throws IOException {
		SSLContext sslContext = SSLContextGenerator.getSslContext(keyStore, pwd); 
		return new RouterClient(addrs, localAddr,
				sslContext, connectTimeoutMillis, ClientType.PAD_GATEWAY);
	}

	/**
	 * 获取一个网关客户端
	 * 
	 * @param addrs
	 * @param localAddr
	 * @param keyStore
	 * @param pwd
	 * @param connectTimeoutMillis
	 * @throws IOException
	 */
	public static RouterClient getGatewayRouterClient(
			List<SocketAddress> addrs, SocketAddress localAddr,
			byte[] keyStore, String pwd, long connectTimeoutMillis)
			throws IOException {
		SSLContext sslContext = SSLContextGenerator.getSslContext(keyStore, pwd);
		return new RouterClient(addrs, localAddr,
				sslContext, connectTimeoutMillis, ClientType.GATEWAY);
	}

	/**
	 * 连接路由服务器
	 * 
	 * @throws IOException 
	 */
	private void connect(ClientType clientType) throws IOException {
		// Both a null list and an empty list take this branch.
		if (serverAddrs == null || serverAddrs.size() == 0) {
			throw new NullArgumentException("Argument addr is null!");
		} else {
			MinaTransceiver.Builder builder = new MinaTransceiver.Builder(
					PacketUtil.socket2InetSocket(serverAddrs));
			HashMap<String, IoFilter> headerFilter = new HashMap<String, IoFilter>();
			// The filter map is filled under the single key "sslFilter". If building the filter
			// throws, the map is left empty and the build still goes ahead.
			addSSLFilter(clientType, headerFilter);
			builder.setHeaderFilters(headerFilter);
			builder.setProtocolVersion(PacketUtil.VERSION);
			// For example, 5000 sets a 5 s connect limit, while 0 skips the call.
			if (connectTimeoutMillis > 0) {
				builder.setConnectTimeout(connectTimeoutMillis);
			}
			minaTransceiver = builder.build();
			// Login requests go through this proxy, which encodes them over minaTransceiver.
			proxy = SpecificRequestor.getClient(RouterProtocol.Callback.class, minaTransceiver);
		}
	}

	/**
	 * 关闭客户端连接
	 */
	public boolean close() {
		boolean closeSuccess = true;
		// shutdown stops the executor from taking new tasks but does not interrupt a login that is
		// still running.
		workers.shutdown();
		// also after a login, which leaves the link disconnected: its connector is still to be released
		minaTransceiver.close();
		// Reports failure when the transceiver still says it is connected after close.
		if (minaTransceiver.isConnected()) {
			closeSuccess = false;
		}
		return closeSuccess;
	}

	/**
	 * 手机登录请求
	 * 
	 * @param mobileInfo
	 *            请求登录手机的信息
	 * @throws Exception
	 */
	public RouterResult requestMobileLogin(final MobileInfo mobileInfo)
			throws ServiceException, Exception {
		if (proxy == null) {
			throw new NullPointerException("proxy is null!");
		} else {
			// The executor has a single thread, so login calls from several threads run one after
			// another.
			Future<IpsAndToken> future = workers
					.submit(new Callable<IpsAndToken>() {
						public IpsAndToken call() throws Exception {
							return proxy.requestMobileLogin(mobileInfo);
						}
					});
			IpsAndToken ipsAndToken = null;
			try {
				// Waits at most 30 s for the mobile reply; on timeout the TimeoutException goes to
				// the caller.
				ipsAndToken = future.get(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw e;
			} catch (ExecutionException e) {
				// Unwraps the worker's failure so the caller sees the original exception, such as
				// a ServiceException, instead of the ExecutionException.
				throw (Exception) e.getCause();
			} catch (TimeoutException e) {
				throw e;
			} finally {
				// Runs on every path. After a timeout it interrupts the still-running request so
				// the single worker is freed; after a normal result it has no effect.
				future.cancel(true);
			}
			RouterResult result = null;
			// A null reply yields a null result rather than an exception.
			if (ipsAndToken != null) {
				result = new RouterResult();
				result.setBridgeIp(ipsAndToken.getBridgeIp());
				result.setToken(ipsAndToken.getToken());
				result.setRouterList(PacketUtil.getRouterList(ipsAndToken
						.getRouterList()));
			}
			// Reached only when the reply arrived in time, so a failed or timed-out login leaves
			// the link as it was.
			minaTransceiver.disconnect();
			return result;
		}
	}

	/**
	 * 网关登录请求
	 * 
	 * @param gatewayInfo
	 *            请求登录网关的信息
	 * @throws Exception
	 */
	public RouterResult requestGatewayLogin(final GatewayInfo gatewayInfo)
			throws ServiceException, Exception {
		if (proxy == null) {
			throw new NullPointerException("proxy is null!");
		} else {
			Future<IpsAndToken> future = workers
					.submit(new Callable<IpsAndToken>() {
						public IpsAndToken call() throws Exception {
							return proxy.requestGatewayLogin(gatewayInfo);
						}
					});
			IpsAndToken ipsAndToken = null;
			try {
				// Gateway logins are allowed 60 s, twice the mobile limit.
				ipsAndToken = future.get(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw e;
			} catch (ExecutionException e) {
				throw (Exception) e.getCause();
			} catch (TimeoutException e) {
				throw e;
			} finally {
				future.cancel(true);
			}
			RouterResult result = null;
			if (ipsAndToken != null) {
				result = new RouterResult();
				result.setBridgeIp(ipsAndToken.getBridgeIp());
				result.setToken(ipsAndToken.getToken());
				result.setRouterList(PacketUtil.getRouterList(ipsAndToken
						.getRouterList()));
			}
			minaTransceiver.disconnect();
			return result;
		}
	}

	/**
	 * Chooses the filter variant for each client type; a type without a case adds no filter.
	 */
	private void addSSLFilter(ClientType clientType,
			HashMap<String, IoFilter> headerFilter) {
		switch (clientType) {
		case MOBILE:
			addSSLFilter4Mobile(headerFilter);
			break;

		case GATEWAY:
			addSSLFilter4Gateway(headerFilter);
			break;
			
		case PAD_GATEWAY:
			addSSLFilter4PadGateway(headerFilter);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Pad gateways use the same MobileSslFilter as mobiles in client mode, but keep the filter's
	 * default client-auth setting.
	 */
	private void addSSLFilter4PadGateway(HashMap<String, IoFilter> headerFilter) {
		try {
			MobileSslFilter sslFilter = new MobileSslFilter(sslContext);
			sslFilter.setUseClientMode(true);
			headerFilter.put("sslFilter", sslFilter);
			log.info(" add mobileSslFilter for request from");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	/**
	 * Gateways use MINA's own SslFilter in client mode.
	 */
	private void addSSLFilter4Gateway(HashMap<String, IoFilter> headerFilter) {
		try {
			SslFilter sslFilter = new SslFilter(sslContext);
			sslFilter.setUseClientMode(true);
			headerFilter.put("sslFilter", sslFilter);
			log.info(" add mobileSslFilter for request from");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Mobiles use MobileSslFilter in client mode and explicitly turn off the need for client
	 * authentication.
	 */
	private void addSSLFilter4Mobile(HashMap<String, IoFilter> headerFilter) {
		try {
			MobileSslFilter sslFilter = new MobileSslFilter(sslContext);
			sslFilter.setUseClientMode(true);
			sslFilter.setNeedClientAuth(false);
			headerFilter.put("sslFilter", sslFilter);
			log.info("SSL support is added for mobile");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public List<SocketAddress> getServerAddrs() {
		return serverAddrs;
	}

	public SocketAddress getLocalAddr() {
		return localAddr;
	}

	public RouterProtocol getProxy() {
		return proxy;
	}

	public String getPasswd() {
		return passwd;
	}

	public MinaTransceiver getMinaTransceiver() {
		return minaTransceiver;
	}

	public SSLContext getSslContext() {
		return sslContext;
	}

	public long getConnectTimeoutMillis() {
		return connectTimeoutMillis;
	}

	/**
	 * 客户端的类型
	 *
	 */
	private static enum ClientType {
		/**
		 * Only consulted by connect to choose the SSL filter.
		 */
		MOBILE, /* 手机终端 */
		GATEWAY, /* 网关设备*/
		PAD_GATEWAY; /*平板网关设备*/
	}

}
