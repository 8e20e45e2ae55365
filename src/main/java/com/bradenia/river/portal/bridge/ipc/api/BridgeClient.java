package com.bradenia.river.portal.bridge.ipc.api;

import com.bradenia.portal.ipc.api.BridgeProtocol;
import com.bradenia.portal.ipc.api.GatewayInfoForBridge;
import com.bradenia.portal.ipc.api.LoginResultFromBridge;
import com.bradenia.portal.ipc.api.MobileInfoForBridge;
import com.bradenia.portal.ipc.api.ServiceMessage;
import com.bradenia.river.portal.bridge.ipc.cfg.DefaultConfig;
import com.bradenia.river.portal.bridge.ipc.filter.MobileSslFilter;
import com.bradenia.river.portal.bridge.ipc.filter.SSLContextGenerator;
import com.bradenia.river.portal.bridge.ipc.util.SerialHookGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.avro.AvroRemoteException;
import org.apache.avro.ipc.Callback;
import org.apache.avro.ipc.MinaTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoEventType;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.DefaultSocketSessionConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client connecting a mobile, gateway or pad gateway to the bridge over SSL. */
public class BridgeClient {
  // Logger
  private static final Logger LOG = LoggerFactory.getLogger(BridgeClient.class);

  /** Kind of client */
  private static enum ClientType {
    MOBILE,
    GATEWAY,
    PAD_GATEWAY };

  /** Connection state listener */
  public interface ConnectionStateListener {
      /** Called when the connection has been closed */
      public void connectClosed();
  }

  /** Executor filter, only for gateway clients */
  private ExecutorFilter executorFilter;
  /** Connection state listener */
  private ConnectionStateListener listener;
  /** Runs the blocking login calls */
  private ExecutorService workers =
      Executors.newSingleThreadExecutor();
  /** Server address */
  private final List<InetSocketAddress> serverAddrs;
  /** Local address */
  private final InetSocketAddress localAddr;
  /** SSL context */
  private SSLContext sslContext;
  /** RPC transceiver */
  private final MinaTransceiver minaTransceiver;
  /** RPC proxy */
  private final BridgeProtocol.Callback proxy;

  /** Creates a mobile client.
   * @param serverAddr  server address
   * @param localAddr local address
   * @param keyStore key store
   * @param passwd key store password
   * @param connectionTimeoutMills connection timeout
   * @param messageListener message listener
   * @return the client
   */
  public static BridgeClient getMobileBridgeClient(
      InetSocketAddress serverAddr, InetSocketAddress localAddr,
      InputStream keyStore, String passwd,
      long connectionTimeoutMills, MessageListener messageListener)
          throws IOException, NoSuchMethodException, SecurityException {
    SSLContext sslContext =
        SSLContextGenerator.getMobileSSLContext(keyStore, passwd);
    return new BridgeClient(serverAddr, localAddr,
        connectionTimeoutMills, messageListener, sslContext,
        ClientType.MOBILE);
  }

  /** Creates a gateway client.
   * @param serverAddr  server address
   * @param localAddr local address
   * @param keyStore key store
   * @param passwd key store password
   * @param connectionTimeoutMills connection timeout
   * @param messageListener message listener
   * @return the client
   */
  public static BridgeClient getGatewayBridgeClient(
      InetSocketAddress serverAddr, InetSocketAddress localAddr,
      byte[] keyStore, String passwd, long connectionTimeoutMills,
      MessageListener messageListener)
          throws IOException, NoSuchMethodException, SecurityException{
    SSLContext sslContext = SSLContextGenerator.getSslContext(keyStore,
        passwd);
    return new BridgeClient(serverAddr, localAddr,
        connectionTimeoutMills, messageListener, sslContext,
        ClientType.GATEWAY);
  }

  /** Creates a pad gateway client.
   * @param serverAddr  server address
   * @param localAddr local address
   * @param keyStore key store
   * @param passwd key store password
   * @param connectionTimeoutMills connection timeout
   * @param messageListener message listener
   * @return the client
   */
  public static BridgeClient getPadGatewayBridgeClient(
      InetSocketAddress serverAddr, InetSocketAddress localAddr,
      byte[] keyStore, String passwd, long connectionTimeoutMills,
      MessageListener messageListener)
          throws IOException, NoSuchMethodException, SecurityException{
    SSLContext sslContext = SSLContextGenerator.getSslContext(keyStore,
        passwd);
    return new BridgeClient(serverAddr, localAddr,
        connectionTimeoutMills, messageListener, sslContext,
        ClientType.PAD_GATEWAY);
  }

  /**
   * Defaults: <br/>
   * Connection timeout   :10000  <br/>
   * Session hang time    : 120 s  <br/>
   * @param remoteAddr    server address
   * @param localAddr     local address
   * @param connectionTimeoutMills connection timeout
   * @param messageListener message listener
   * @param sslContext
   * @param clientType    kind of client
   */
  private BridgeClient(InetSocketAddress remoteAddr,
      InetSocketAddress localAddr, long connectionTimeoutMills,
      MessageListener messageListener, SSLContext sslContext,
      ClientType clientType)
          throws NoSuchMethodException, SecurityException, IOException {
    // Must be not null
    if (remoteAddr == null) {
      // Only the remote address is required; a null localAddr is passed on to the builder as is.
      throw new IllegalArgumentException();
    }

    // Assembly remoteAddr,localAddr
    serverAddrs = new ArrayList<>(1);
    // Exactly one address is stored; getServerAddrs relies on index 0.
    serverAddrs.add(remoteAddr);
    MinaTransceiver.Builder builder = new MinaTransceiver.Builder(serverAddrs);
    builder.setLocalAddress(localAddr);
    this.localAddr = localAddr;
    builder.setProtocolVersion(DefaultConfig.PROTOCOL_VER);
    // Add specify head filters
    HashMap<String, IoFilter> headerFilters = new HashMap<>();
    // This must be assigned before addFilter, because the SSL filters read this field.
    this.sslContext = sslContext;
    addFilter(clientType, headerFilters);
    builder.setHeaderFilters(headerFilters);

    // Add keep alive filter at the last of the chain
    KeepAliveHandler keepAliveHandler = new KeepAliveHandler();
    // The handler is registered before the proxy exists; its proxy is filled in further down.
    builder.setChainHandler(keepAliveHandler);

    // Config the session of mina
    // Writer idle for 2 minutes triggers a keepalive message.
    DefaultSocketSessionConfig cfg = new DefaultSocketSessionConfig();
    // After 120 s with nothing written, sessionIdle fires and either sends a keepalive or closes
    // the session.
    cfg.setIdleTime(IdleStatus.WRITER_IDLE, DefaultConfig.TICK_INTERVAL);
    builder.setSessionConfig(cfg);
    //Default time out 10s:
    builder.setConnectTimeout(
        connectionTimeoutMills <= 0 ? DefaultConfig.CONNCTION_TIMEOUT : connectionTimeoutMills);

    //Add Reserve Request
    SerialHookGenerator serialHookGenerator = new SerialHookGenerator(
        messageListener, BridgeProtocol.Callback.class);
    builder.setReservedRequests(serialHookGenerator.buildMap(BridgeProtocol.class));
    // Transceiver
    minaTransceiver = builder.build();
    // Build proxy
    proxy = SpecificRequestor.getClient(BridgeProtocol.Callback.class, minaTransceiver);
    // Until this assignment the handler's proxy is null, and sessionIdle sends no keepalive.
    keepAliveHandler.proxy = this.proxy;
    // The hook generator gets the proxy only after getClient has built it.
    serialHookGenerator.setCallbackProxyObject(proxy);

  }

  /**
   * Gateway login, waits at most 60 s for the result.
   * @param gatewayInfo gateway information
   * @return login result
   */
  public LoginResultFromBridge gatewayLogin(final GatewayInfoForBridge gatewayInfo)
      throws AvroRemoteException, Exception {
    // workers is single-threaded, so a login queues behind any login still running.
    Future<LoginResultFromBridge> future =
        workers.submit(new Callable<LoginResultFromBridge>() {

      @Override
      public LoginResultFromBridge call()
          throws Exception {
        return proxy.gatwaylogin(gatewayInfo);
      }
    });
    LoginResultFromBridge loginResultFromBridge;
    try {
      // This throws TimeoutException after 60 s, and ExecutionException if the remote call failed.
      loginResultFromBridge = future.get(60, TimeUnit.SECONDS);
    } finally {
      // On timeout or interrupt this interrupts the pending call; after a normal result it has no
      // effect.
      future.cancel(true);
    }
    return loginResultFromBridge;
  }

  /**
   * Mobile login, waits at most 30 s.
   * @param mobileInfo mobile information
   */
  public void mobileLogin(final MobileInfoForBridge mobileInfo)
      throws Exception {
    Future<Void> future = workers.submit(new Callable<Void>() {

      @Override
      public Void call()
          throws Exception {
        proxy.mobilelogin(mobileInfo);
        return null;
      }
    });
    try {
      // Same scheme as gatewayLogin, with a 30 s limit and no result.
      future.get(30, TimeUnit.SECONDS);
    } finally {
      future.cancel(true);
    }
  }

  /**
   * Sets the connection state listener.
   * @param listener  listener
   */
  public void setConnectionStateListener(ConnectionStateListener listener) {
    LOG.info("add listener");
      this.listener = listener;
  }

  /**
   * Sends a service message.
   * @param message message
   */
  public void sendMessage(final ServiceMessage message) {
    // This goes straight to the proxy, not through workers, so no timeout applies.
    proxy.request(message);
  }

  /** Server address */
  public InetSocketAddress getServerAddrs()
  {
    return serverAddrs.get(0);
  }

  /**
   * Local address
   */
  public InetSocketAddress getLocalAddr(){
    return localAddr;
  }

  /** Closes the connection */
  public void close() {
    // executorFilter is non-null only for GATEWAY and PAD_GATEWAY clients.
    if (executorFilter != null) {
      executorFilter.destroy();
    }
    workers.shutdown();
    minaTransceiver.close();
  }

  /* Closes and notifies the listener */
  private void dispose() {
    // The transceiver is closed before the listener hears of it. A null listener is skipped.
    close();
    if (listener != null) {
      listener.connectClosed();
    }
  }

  /**
   * @return  true if the connection is closed
   */
  public boolean isClosed() {
    return !minaTransceiver.isConnected();
  }

  /*
   * Adds the header filters for the kind of client.
   */
  private void addFilter(ClientType clientType, HashMap<String, IoFilter> headerFilters){
    // MOBILE gets no executor filter, only the SSL filter.
    switch (clientType) {
      case GATEWAY:
        addExecutorFilter(headerFilters);
        addSSLFilter4Gateway(headerFilters);
      break;
      case PAD_GATEWAY:
        addExecutorFilter(headerFilters);
        addSSLFilter4PadGateway(headerFilters);
      break;
      case MOBILE:
        addSSLFilter4Mobile(headerFilters);
      break;
    }
  }

  /**
   * SSL filter for the pad gateway.
   * @param headerFilters
   */
  private void addSSLFilter4PadGateway(HashMap<String, IoFilter> headerFilters) {
    try {
      MobileSslFilter sslFilter = new MobileSslFilter(sslContext);
      sslFilter.setUseClientMode(true);// set to client mode
      headerFilters.put("sslFilter", sslFilter);//put sslFilter
      LOG.info(" SSL support is added for pad_gateway");
    } catch (Exception ex) {
      // If the filter cannot be built (e.g. no usable SSL context), construction fails: the client
      // never connects without SSL.
      throw new IllegalArgumentException("SSL filter not built", ex);
    }
  }

  /**
   * SSL filter for the gateway.
   * @param headerFilters header filters
   */
  private void addSSLFilter4Gateway(HashMap<String, IoFilter> headerFilters) {
    try {
      SslFilter sslFilter = new SslFilter(sslContext);
      sslFilter.setUseClientMode(true);// set to client mode
      headerFilters.put("sslFilter", sslFilter);//put sslFilter
      LOG.info(" SSL support is added for gateway");
    } catch (Exception ex) {
      throw new IllegalArgumentException("SSL filter not built", ex);
    }
  }

  /**
   * SSL filter for the mobile.
   * @param headerFilters header filters
   */
  private void addSSLFilter4Mobile(HashMap<String, IoFilter> headerFilters) {
    try {
      MobileSslFilter sslFilter = new MobileSslFilter(sslContext);
      sslFilter.setUseClientMode(true);// set to client mode
      headerFilters.put("sslFilter", sslFilter);//put sslFilter
      LOG.info("SSL support is added for mobile");
    } catch (Exception ex) {
      throw new IllegalArgumentException("SSL filter not built", ex);
    }
  }

  /**
   * Handles received messages on a single thread.
   * @param headerFilters header filters
   */
  private void addExecutorFilter(HashMap<String, IoFilter> headerFilters) {
    // One core and one maximum thread handle only MESSAGE_RECEIVED, so received messages are
    // processed one at a time in arrival order. Other events stay on the I/O thread.
    executorFilter = new ExecutorFilter(1,1, IoEventType.MESSAGE_RECEIVED);
    headerFilters.put("executorFilter", executorFilter);
  }

	/**
	 * keep alive support.
	 */
	private class KeepAliveHandler implements IoHandler{
		private volatile BridgeProtocol.Callback proxy;
		private final AttributeKey kpKey =
		    new AttributeKey(KeepAliveHandler.class, "keepalive");
		private final AttributeKey isAliveKey = new AttributeKey(KeepAliveHandler.class, "isAlive");
		@Override
		public void sessionCreated(final IoSession session)
		    throws Exception {
		  LOG.debug("Session created {}", session);
		}

		@Override
		public void sessionOpened(final IoSession session)
		    throws Exception {
		  LOG.debug("Session opened {}", session);
		  // Marks the session alive, so the first idle sends a keepalive instead of closing.
		  session.setAttribute(isAliveKey);
		}

		@Override
		public void sessionClosed(final IoSession session)
		    throws Exception {
		  LOG.debug("Session closed----- {}", session);
		  // Every session close, from either side, ends in dispose and the listener callback.
		  dispose();
		}

		@Override
		public void sessionIdle(final IoSession session,
		    final IdleStatus status)
		        throws Exception {
		  LOG.debug("Session idle {}, idleStatus status {}", session, status);
		  // The key is missing when no keepalive reply arrived since the last idle. For example,
		  // idle at 120 s sends a keepalive and removes the key; if no reply arrives before the
		  // next idle at 240 s, the session is closed.
		  if (session.getAttribute(isAliveKey) == null) {//拨通时要设置
		    LOG.debug("Session idle, Get Attribute isAliveKey = null, close session");
	        session.close(true);
	      } else {
	        // Before the proxy is set, idle does nothing and the key stays as it is.
	        if (proxy != null) {
	          // the reply sets the key again
	          proxy.keepalive(1, getCallback(session));
	          LOG.debug("Session idle, Get Attribyte AliveKEY != null, now remove this key");
	          session.removeAttribute(isAliveKey);
	        }
	      }
		}

		/*
		 * Keep alive callback handling.
		 */
		private Callback<Integer> getCallback(final IoSession session) {
		  // One callback per session, cached under kpKey and reused for every keepalive.
		  Callback<Integer> cb = (Callback<Integer>) session.getAttribute(kpKey);
		  if (cb == null) {
		    cb = new Callback<Integer>() {
		      @Override
		      public void handleResult(final Integer result) {
		    	LOG.debug("Received keepAlive reply! old key = " + session.getAttribute(isAliveKey));
		        // Restoring the key is the only thing that keeps the next idle from closing the
		        // session.
		        session.setAttribute(isAliveKey);
		      }

		      @Override
		      public void handleError(final Throwable error) {
		        // An error leaves the key removed, so the next idle closes the session.
		        LOG.error("Keep alive exception received", error);
		      }
		    };
		    session.setAttribute(kpKey, cb);
		  }
		  return cb;
		}

		@Override
		public void exceptionCaught(final IoSession session,
		    final Throwable cause)
		        throws Exception {
		  LOG.debug("exception caught ", cause);
		}

		@Override
		public void messageReceived(final IoSession session,
		    final Object message)
		        throws Exception {
		}

		@Override
		public void messageSent(final IoSession session,
		    final Object message)
		        throws Exception {
		  LOG.debug("message sent! session {}", session);
		}
    }
}
