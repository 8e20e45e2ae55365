package org.apache.avro.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.avro.ipc.MinaTransportCodec.MinaDataPack;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.junit.Test;

/** The frame codec on one MINA session, as the cloud links use it. */
public class MinaTransportCodecTest {

	@Test
	public void packsWrittenFromSeveralThreadsAtOnceArriveWhole() throws Exception {
		final int threads = 4, packs = 500;
		final BlockingQueue<MinaDataPack> received = new LinkedBlockingQueue<MinaDataPack>();
		NioSocketAcceptor acceptor = new NioSocketAcceptor();
		NioSocketConnector connector = new NioSocketConnector();
		try {
			acceptor.getFilterChain().addLast("frameCodec", codec());
			acceptor.setHandler(new IoHandlerAdapter() {
				@Override
				public void messageReceived(IoSession session, Object message) {
					received.add((MinaDataPack) message);
				}
			});
			acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
			connector.getFilterChain().addLast("frameCodec", codec());
			connector.setHandler(new IoHandlerAdapter());
			final IoSession session = connector.connect(acceptor.getLocalAddress())
					.awaitUninterruptibly().getSession();
			Thread[] writers = new Thread[threads];
			for (int t = 0; t < threads; t++) {
				final int first = t * packs;
				writers[t] = new Thread(() -> {
					for (int serial = first; serial < first + packs; serial++)
						session.write(new MinaDataPack((short) 1, serial, Arrays.asList(
								ByteBuffer.wrap(("first " + serial).getBytes()),
								ByteBuffer.wrap(("second " + serial).getBytes()))));
				});
				writers[t].start();
			}
			for (Thread w : writers)
				w.join();

			Set<Integer> serials = new HashSet<Integer>();
			for (int i = 0; i < threads * packs; i++) {
				MinaDataPack p = received.poll(10, TimeUnit.SECONDS);
				assertNotNull("only " + i + " whole packs arrived", p);
				assertEquals(2, p.getDatas().size());
				assertEquals("first " + p.getSerial(), new String(p.getDatas().get(0).array()));
				assertEquals("second " + p.getSerial(), new String(p.getDatas().get(1).array()));
				serials.add(p.getSerial());
			}
			assertEquals(threads * packs, serials.size());
		} finally {
			connector.dispose();
			acceptor.dispose();
		}
	}

	private static ProtocolCodecFilter codec() {
		return new ProtocolCodecFilter(new MinaTransportCodec.MinaFrameEncoder(),
				new MinaTransportCodec.MinaFrameDecoder());
	}
}
