package cn.com.bradenia.ihouse.stub.cloud;

import com.bradenia.river.portal.bridge.ipc.cfg.DefaultConfig;
import com.bradenia.river.portal.bridge.ipc.filter.SSLContextGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;

import org.apache.avro.Protocol;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.ipc.MinaServer;
import org.apache.avro.ipc.MinaTransportCodec;
import org.apache.avro.ipc.specific.SpecificResponder;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * Part of the router and bridge stand-ins: an SSL MinaServer on 127.0.0.1 answering one Avro
 * protocol with the given implementation; it knows the session of the call being answered and can
 * push a record to a client under a reserved serial (the client's SerialHookGenerator reads it).
 */
class StubServer {

	interface CloseListener {
		void closed(IoSession session);
	}

	private final byte[] keyStore;
	private final String passwd;
	private final Class<?> iface;
	private final Object impl;
	private final Protocol protocol;
	volatile CloseListener closeListener;
	private final MinaServer.SessionContextHandler sessions = new MinaServer.SessionContextHandler() {
		@Override
		public void sessionClosed(IoSession session) {
			CloseListener l = closeListener;
			if (l != null)
				l.closed(session);
		}
	};
	private MinaServer server;
	private int port;

	StubServer(byte[] keyStore, String passwd, Class<?> iface, Object impl) {
		this.keyStore = keyStore;
		this.passwd = passwd;
		this.iface = iface;
		this.impl = impl;
		protocol = new SpecificResponder(iface, impl).getLocal();
	}

	void start(int port) {
		this.port = port;
		HashMap<String, IoFilter> head = new HashMap<String, IoFilter>();
		head.put("sslFilter", new SslFilter(SSLContextGenerator.getSslContext(keyStore, passwd)));
		server = new MinaServer.Builder(new SpecificResponder(iface, impl),
				new InetSocketAddress("127.0.0.1", port)).setHeaderFilters(head)
				.needSession(true).setSessionContextHandler(sessions).build();
		((NioSocketAcceptor) server.getAcceptor()).setReuseAddress(true);
		server.start();
	}

	void stop() {
		if (server != null) {
			for (IoSession s : server.getAcceptor().getManagedSessions().values())
				s.close(true);
			server.close();
			server.getAcceptor().dispose();
		}
	}

	int getPort() {
		return port;
	}

	/** The session whose call is being answered on this thread. */
	IoSession caller() {
		return sessions.getContextSession();
	}

	/** Pushes one record (a type of the protocol) to a client under a reserved serial. */
	void push(IoSession session, int serial, Object record) throws IOException {
		if (session == null)
			throw new IOException("no such client");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
		new SpecificDatumWriter<Object>(protocol.getType(record.getClass().getName())).write(record, encoder);
		encoder.flush();
		session.write(new MinaTransportCodec.MinaDataPack((short) DefaultConfig.PROTOCOL_VER, serial,
				Collections.singletonList(ByteBuffer.wrap(out.toByteArray()))));
	}
}
