/*
 * Serves Avro requests over a MINA NIO acceptor. Builder sets up the acceptor and a filter chain:
 * header filters, then the frame codec, then an optional write-safely filter, then tail filters.
 * It then creates the server and installs its inner handler. When a session opens, the handler
 * attaches a new MinaTransceiver to it; for each decoded data pack, it passes the buffers and that
 * transceiver to the Responder and writes the reply back on the session. start binds, and close
 * unbinds and releases the latch that join waits on. An optional SessionContextHandler receives
 * lifecycle callbacks and can expose the current session through a ThreadLocal.
 */
package org.apache.avro.ipc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.avro.AvroRuntimeException;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 基于标准avro包的Server，通过修改端口等信息可以调整成为基于minaserver的版本。
 * 
 * 
 */
public class MinaServer implements Server {

	private static final Logger LOG = LoggerFactory.getLogger(MinaServer.class);
	/**
	 * The count of one is released only by close, so join blocks until close has been called.
	 */
	private final CountDownLatch closed = new CountDownLatch(1);

	private final Responder responder;
	private final IoAcceptor acceptor;
	private final InetSocketAddress[] localAddrs;

	private MinaServer(Responder responder, IoAcceptor acceptor,
			InetSocketAddress... localAddrs) {
		this.responder = responder;
		this.acceptor = acceptor;
		this.localAddrs = localAddrs;
	}

	public int getPort() {
		// Always throws, so callers cannot get the bound port through the Server interface.
		throw new UnsupportedOperationException();
	}

	public void start() {
		try {
			// All local addresses are bound in one call; a checked bind failure is rethrown
			// unchecked, so start callers need no throws clause.
			acceptor.bind(localAddrs);
		} catch (IOException e) {
			LOG.error("Mina Server bind fail!", e);
			throw new AvroRuntimeException("Mina Server bind fail!", e);
		}
	}

	public void close() {
		// Unbinding comes before the countdown, so a thread returning from join sees the acceptor
		// already unbound.
		acceptor.unbind();
		closed.countDown();
	}

	public void join() throws InterruptedException {
		closed.await();
	}

	public IoAcceptor getAcceptor() {
		return acceptor;
	}

	/***
	 * TODO 服务器端的handler，每次请求都会做一次序列化和反序列化，这块可以根据业务来进行nio的链接池方式单独建立链接,提高接口性能
	 * 
	 */
	private class MinaServerHandler implements IoHandler {

		private final Logger LOG = LoggerFactory
				.getLogger(MinaServerHandler.class.getName());
		/**
		 * The handler keeps its own key instance, and the same instance must be used to store and
		 * read the transceiver on each session.
		 */
		private final AttributeKey AVRO_CONNECTION_META_KEY = new AttributeKey(
				MinaServerHandler.class, "transceiver");

		/*** 这个session是一个扩展性的功能 */
		private final SessionContextHandler sessionContextHandler;
		private final boolean sessionPerceived;

		private MinaServerHandler(SessionContextHandler sessionContextHandler,
				boolean sessionPerceived) {
			this.sessionContextHandler = sessionContextHandler;
			this.sessionPerceived = sessionPerceived;
		}

		/***
		 *TODO 服务器端专用（client端的另外有一个处理方法） 和客户端的请求处理方法相同
		 * 借鉴http的形式，出现socket异常的时候，暂时不关闭socket
		 */
		public void messageReceived(IoSession session, Object message)
				throws Exception {
			try {
				//set session into threadlocal
				if (sessionPerceived) {
					this.sessionContextHandler
							.setContextSession(session);
				}

				// The frame decoder must produce a MinaDataPack; any other message type throws
				// ClassCastException, which the IOException catch does not handle.
				MinaTransportCodec.MinaDataPack dataPack = (MinaTransportCodec.MinaDataPack) message;
				List<ByteBuffer> req = dataPack.getDatas();

				// The transceiver was attached in sessionOpened, which MINA calls before any
				// message is received on the session.
				List<ByteBuffer> res = responder.respond(req,
						(Transceiver) session
								.getAttribute(AVRO_CONNECTION_META_KEY));
				// A null response writes nothing. Otherwise the incoming pack is reused with its
				// buffers replaced, so any other state it carries goes back with the reply.
				if (res != null) {
					dataPack.setDatas(res);
					session.write(dataPack);
				}
			} catch (IOException ex) {
				// IO errors are only logged; the session stays open
				LOG.warn("messageReceived exception caught {}", ex);
			}
		}

		public void sessionCreated(IoSession session) throws Exception {
			if (this.sessionContextHandler != null) {
				this.sessionContextHandler.sessionCreated(session);
			}
		}

		public void sessionOpened(IoSession session) throws Exception {
			
			//TODO 这里需要处理session!!controller函数处理的全局session
			MinaTransceiver minaTransceiver = new MinaTransceiver();
			// The key is this handler's own AttributeKey, so only this handler's messageReceived
			// reads the transceiver back.
			session.setAttribute(AVRO_CONNECTION_META_KEY,minaTransceiver);  //这个是由 AVRO_CONNECTION_META_KEY 一个对象，绑定了一个sessionTransceiver!
			if (this.sessionContextHandler != null) {
				this.sessionContextHandler.sessionOpened(session);
			}
		}
		
		public void sessionClosed(IoSession session) throws Exception {
			if (this.sessionContextHandler != null) {
				this.sessionContextHandler.sessionClosed(session);
			}
		}

		public void sessionIdle(IoSession session, IdleStatus status)
				throws Exception {
			if (this.sessionContextHandler != null) {
				this.sessionContextHandler.sessionIdle(session, status);
			}
		}

		public void exceptionCaught(IoSession session, Throwable cause)
				throws Exception {
			// the channel is not closed here; the exception is logged and
			// passed on to the context handler
			LOG.warn("exceptionCaught {}", cause);
			// The session is not closed here; closing is left to the context handler, if there is
			// one.
			if (this.sessionContextHandler != null) {
				this.sessionContextHandler.exceptionCaught(session, cause);
			}
		}

		public void messageSent(IoSession session, Object message)
				throws Exception {
			if (this.sessionContextHandler != null) {
				this.sessionContextHandler.messageSent(session, message);
			}
		}
	}

	/**
	 * load a controller class that wanted a session to communicate by send
	 * message
	 * 
	 */
	public static class SessionContextHandler extends IoHandlerAdapter {

		/**
		 * Each I/O thread sees only the session it last stored, so getContextSession returns null
		 * on a thread that has handled no message.
		 */
		private final ThreadLocal<IoSession> session;

		public SessionContextHandler() {
			super();
			session = new ThreadLocal<IoSession>();
		}

		/***
		 * 暂时是在top set 的， 方便Thread复用
		 * 
		 * @param session
		 */
		private final void setContextSession(IoSession session) {
			// Private, but the enclosing MinaServer's nested handler can still call it because
			// both classes are nested in the same top-level class.
			this.session.set(session);
		}

		public final IoSession getContextSession() {
			return this.session.get();
		}

	}

	/**
	 * TODO Client 方式的Builder
	 * 
	 * 
	 */
	public static class Builder {

		private final Responder responder;
		private final InetSocketAddress[] addrs;
		/**
		 * -1 means the count was not set; build then uses the acceptor's default constructor.
		 */
		private int processorCount = -1;

		/**
		 * HashMap iteration order is not insertion order, so the relative order of filters within
		 * one map is not fixed.
		 */
		private HashMap<String, IoFilter> headerFilters;
		private HashMap<String, IoFilter> tailFilters;

		private SocketSessionConfig config;
		private boolean sessionWanted;
		private boolean safe = false;
		private SessionContextHandler contextHandler;

		public Builder(Responder responder,
				InetSocketAddress... localAddresses) {
			this.responder = responder;
			this.addrs = localAddresses;
		}

		/*** if not set, the acceptor is created with its default processor count */
		public Builder setAcceptorProcessorCount(int count) {
			// Zero and negative counts are rejected, so the value is either -1 (not set) or
			// positive.
			if (count <= 0) {
				throw new IllegalArgumentException();
			}
			processorCount = count;
			return this;
		}

		/***
		 * set the iofilters added before the frame codec
		 * 
		 * @param header
		 */
		public Builder setHeaderFilters(final HashMap<String, IoFilter> header)
				 {
			this.headerFilters = header;
			return this;
		}

		/***
		 * set the iofilters added after the frame codec
		 * 
		 * @param tail
		 */
		public Builder setTailFilters(final HashMap<String, IoFilter> tail)
				{
			this.tailFilters = tail;
			return this;
		}

		/*** if some read&write property changed or some read blick and other. */
		public Builder setSessionConfig(final SocketSessionConfig config) {
			if (config == null) {
				throw new IllegalArgumentException();
			}
			this.config = config;
			return this;
		}

		/*** set the broadcast wouldn't impact by slowly receiver */
		public Builder setWriteSafely(final Boolean safe) {
			// Unboxing a null Boolean here throws NullPointerException.
			this.safe = safe;
			return this;
		}

		public Builder setSessionContextHandler(
				final SessionContextHandler chainHandler) {
			this.contextHandler = chainHandler;
			return this;
		}

		/***
		 * 
		 * @param wanted
		 *            session is ok as parameter to used global
		 */
		public Builder needSession(final boolean wanted) {
			this.sessionWanted = wanted;
			return this;
		}

		public MinaServer build() {

			// accptor settings
			IoAcceptor acceptor = null;
			if (processorCount > 0) {
				acceptor = new NioSocketAcceptor(this.processorCount);
			} else {
				acceptor = new NioSocketAcceptor();
			}
			if (config != null) {
				// setAll copies the given settings onto the acceptor's own session config.
				acceptor.getSessionConfig().setAll(config);
			}
			// set filter chain
			DefaultIoFilterChainBuilder builder = new DefaultIoFilterChainBuilder();

			// set user properties
			if (headerFilters != null) {
				for (String name : headerFilters.keySet()) {
					IoFilter filter = headerFilters.get(name);
					// Entries with null filters are skipped instead of being added to the chain.
					if (filter != null) {
						builder.addLast(name, filter);
					}
				}
			}

			// Every name in the chain must be unique; a header or tail filter named "frameCodec"
			// or "writeSafely" makes addLast throw IllegalArgumentException.
			builder.addLast("frameCodec",
					new ProtocolCodecFilter(new MinaTransportCodec.MinaFrameEncoder(),
							new MinaTransportCodec.MinaFrameDecoder()));
			// TODO FIXME 用了这个filter, 客户端发送会产生异常，考虑下哪里可以优化
			// write safely attrib
			if (safe) {
				builder.addLast("writeSafely", new SessionWriteSafelyFilter());
			}

			// TODO how to set the after filters if you want its index being
			// constraint
			if (tailFilters != null) {
				for (String name : tailFilters.keySet()) {
					IoFilter filter = tailFilters.get(name);
					if (filter != null) {
						builder.addLast(name, filter);
					}
				}
			}
			acceptor.setFilterChainBuilder(builder);
			MinaServer server = new MinaServer(responder, acceptor, addrs);
			// A session cannot be exposed without a handler to hold it. A context handler with
			// sessionWanted false still gets lifecycle callbacks, but no ThreadLocal is set.
			if (sessionWanted && contextHandler == null) {
				throw new IllegalArgumentException(
						"if session wanted, you must be provide contextHandler handle to get session!");
			}
			// The handler is an inner class and needs the server instance to reach its responder.
			MinaServerHandler handler = server.new MinaServerHandler(
					contextHandler, sessionWanted);
			// The handler is installed before start binds, so no session can arrive without one.
			acceptor.setHandler(handler);
			return server;
		}
	}

}
