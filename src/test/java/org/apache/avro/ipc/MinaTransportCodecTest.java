/*
 * Exercises MinaFrameEncoder and MinaFrameDecoder, installed as a "frameCodec" filter, over
 * loopback acceptor and connector pairs bound to a free port. Two tests check framing under
 * concurrent writes and for a pack with no items. The rest use MinaServer and MinaTransceiver on
 * top of that codec: startup on a port that is taken, an interrupted call, a reserved push after
 * reconnecting, and close racing a reconnect. Every test disposes what it opened in a finally
 * block or at its end.
 */
package org.apache.avro.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.ipc.MinaTransportCodec.MinaDataPack;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.junit.Test;

/** The frame codec on one MINA session, and the server and transceiver over it, as the cloud links use them. */
public class MinaTransportCodecTest {

	/**
	 * Four threads each write 500 two-buffer packs on one session at once, 2000 in all; every pack
	 * must arrive with both buffers naming its own serial.
	 */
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
			// Port 0 lets the system pick a free port; connect reads the real one back through
			// getLocalAddress.
			acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
			connector.getFilterChain().addLast("frameCodec", codec());
			connector.setHandler(new IoHandlerAdapter());
			final IoSession session = connector.connect(acceptor.getLocalAddress())
					.awaitUninterruptibly().getSession();
			Thread[] writers = new Thread[threads];
			for (int t = 0; t < threads; t++) {
				// Thread t writes serials t*500 to t*500+499; for example, thread 2 writes 1000 to
				// 1499, so no two threads share a serial.
				final int first = t * packs;
				writers[t] = new Thread(() -> {
					for (int serial = first; serial < first + packs; serial++)
						session.write(new MinaDataPack((short) 1, serial, Arrays.asList(
								ByteBuffer.wrap(("first " + serial).getBytes()),
								ByteBuffer.wrap(("second " + serial).getBytes()))));
				});
				writers[t].start();
			}
			// The joins only wait for the writes to be issued; arrival is awaited by the polls
			// below, each with a 10 second limit.
			for (Thread w : writers)
				w.join();

			Set<Integer> serials = new HashSet<Integer>();
			for (int i = 0; i < threads * packs; i++) {
				MinaDataPack p = received.poll(10, TimeUnit.SECONDS);
				assertNotNull("only " + i + " whole packs arrived", p);
				assertEquals(2, p.getDatas().size());
				// A frame cut from the bytes of two interleaved writes would carry text with
				// another serial or the wrong item count.
				assertEquals("first " + p.getSerial(), new String(p.getDatas().get(0).array()));
				assertEquals("second " + p.getSerial(), new String(p.getDatas().get(1).array()));
				serials.add(p.getSerial());
			}
			// 2000 polls giving 2000 distinct serials means no pack was lost or delivered twice.
			assertEquals(threads * packs, serials.size());
		} finally {
			connector.dispose();
			acceptor.dispose();
		}
	}

	/**
	 * An empty pack is followed by a one-item pack. The empty one must arrive alone with zero
	 * items, and the next must still decode as serial 2 carrying "data".
	 */
	@Test
	public void aPackOfNoItemsEndsWithItsHeader() throws Exception {
		final BlockingQueue<MinaDataPack> received = new LinkedBlockingQueue<MinaDataPack>();
		NioSocketAcceptor acceptor = acceptor(new IoHandlerAdapter() {
			@Override
			public void messageReceived(IoSession session, Object message) {
				received.add((MinaDataPack) message);
			}
		});
		NioSocketConnector connector = new NioSocketConnector();
		try {
			connector.getFilterChain().addLast("frameCodec", codec());
			connector.setHandler(new IoHandlerAdapter());
			IoSession session = connector.connect(acceptor.getLocalAddress()).awaitUninterruptibly().getSession();
			session.write(new MinaDataPack((short) 1, 1, new ArrayList<ByteBuffer>()));
			session.write(new MinaDataPack((short) 1, 2, Arrays.asList(ByteBuffer.wrap("data".getBytes()))));
			// Both packs travel on one session, so the first poll is the empty pack (serial 1).
			MinaDataPack empty = received.poll(10, TimeUnit.SECONDS), next = received.poll(10, TimeUnit.SECONDS);
			assertNotNull("the empty pack never ends", empty);
			assertEquals(0, empty.getDatas().size());
			assertEquals(2, next.getSerial());
			assertEquals("data", new String(next.getDatas().get(0).array()));
		} finally {
			connector.dispose();
			acceptor.dispose();
		}
	}

	/**
	 * The acceptor already holds the address, so start must throw AvroRuntimeException.
	 */
	@Test(expected = AvroRuntimeException.class)
	public void aServerOnAPortInUseDoesNotStart() throws Exception {
		NioSocketAcceptor taken = acceptor(new IoHandlerAdapter());
		MinaServer server = new MinaServer.Builder(null, taken.getLocalAddress()).build();
		try {
			server.start();
		} finally {
			// The server's acceptor is disposed even though start failed.
			server.getAcceptor().dispose();
			taken.dispose();
		}
	}

	@Test
	public void anInterruptedCallFailsAndKeepsTheInterrupt() throws Exception {
		NioSocketAcceptor acceptor = acceptor(new IoHandlerAdapter());
		MinaTransceiver transceiver = new MinaTransceiver.Builder(Arrays.asList(acceptor.getLocalAddress())).build();
		try {
			// The interrupt flag is set before the call, so transceive must throw IOException
			// instead of returning or blocking.
			Thread.currentThread().interrupt();
			transceiver.transceive(Arrays.asList(ByteBuffer.wrap("call".getBytes())));
			fail("no response and no error");
		} catch (IOException expected) {
			// Thread.interrupted both checks and clears the flag, so the thread does not stay
			// interrupted.
			assertTrue(Thread.interrupted());
		} finally {
			transceiver.close();
			acceptor.dispose();
		}
	}

	/**
	 * The acceptor sends a serial 0 pack on each session it opens. The callback reserved under 0
	 * must get one push from the first session and another after disconnect and reconnect.
	 */
	@Test
	public void aReservedPushReachesItsCallbackAgainAfterAReconnect() throws Exception {
		NioSocketAcceptor acceptor = acceptor(new IoHandlerAdapter() {
			@Override
			public void sessionOpened(IoSession session) {
				session.write(new MinaDataPack((short) 1, 0, Arrays.asList(ByteBuffer.wrap("push".getBytes()))));
			}
		});
		final BlockingQueue<List<ByteBuffer>> pushes = new LinkedBlockingQueue<List<ByteBuffer>>();
		Map<Integer, Callback<List<ByteBuffer>>> reserved = new HashMap<Integer, Callback<List<ByteBuffer>>>();
		// Key 0 matches the serial of the pack sent in sessionOpened.
		reserved.put(0, new Callback<List<ByteBuffer>>() {
			public void handleResult(List<ByteBuffer> result) {
				pushes.add(result);
			}

			// Errors are ignored; only pushed results are counted.
			public void handleError(Throwable error) {
			}
		});
		MinaTransceiver transceiver = new MinaTransceiver.Builder(Arrays.asList(acceptor.getLocalAddress()))
				.setReservedRequests(reserved).build();
		try {
			assertNotNull(pushes.poll(10, TimeUnit.SECONDS));
			transceiver.disconnect();
			transceiver.getRemoteName(); // connects again
			assertNotNull("the second session's push is lost", pushes.poll(10, TimeUnit.SECONDS));
		} finally {
			transceiver.close();
			acceptor.dispose();
		}
	}

	/**
	 * The second session's creation is held on release until close has been called from another
	 * thread. The reconnecting getRemoteName must end with an IOException.
	 */
	@Test
	public void closeWhileAnotherThreadReconnectsFailsThatConnect() throws Exception {
		final CountDownLatch connecting = new CountDownLatch(1), release = new CountDownLatch(1);
		final AtomicInteger sessions = new AtomicInteger();
		NioSocketAcceptor acceptor = acceptor(new IoHandlerAdapter());
		// the second session's creation waits, so its connect is still in progress when close() comes
		final MinaTransceiver transceiver = new MinaTransceiver.Builder(Arrays.asList(acceptor.getLocalAddress()))
				.setChainHandler(new IoHandlerAdapter() {
					@Override
					public void sessionCreated(IoSession session) throws Exception {
						if (sessions.incrementAndGet() == 2) {
							connecting.countDown();
							release.await(10, TimeUnit.SECONDS);
						}
					}
				}).build();
		// A one-element array lets the lambda hand its exception back to the test thread.
		final Exception[] failure = new Exception[1];
		transceiver.disconnect();
		Thread reconnect = new Thread(() -> {
			try {
				transceiver.getRemoteName();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		reconnect.start();
		// close is not called until the second session's creation has actually started.
		assertTrue(connecting.await(10, TimeUnit.SECONDS));
		// close runs on its own thread, so the test thread stays free to count down release
		// afterwards.
		Thread closer = new Thread(transceiver::close);
		closer.start();
		// Release comes only after this join, so the reconnect must fail while session creation is
		// still held.
		reconnect.join(10000);
		release.countDown();
		closer.join(10000);
		acceptor.dispose();
		assertTrue(String.valueOf(failure[0]), failure[0] instanceof IOException);
	}

	/**
	 * Binds a loopback acceptor on a free port with the frame codec and the given handler; callers
	 * connect through getLocalAddress.
	 */
	private static NioSocketAcceptor acceptor(IoHandler handler) throws IOException {
		NioSocketAcceptor acceptor = new NioSocketAcceptor();
		acceptor.getFilterChain().addLast("frameCodec", codec());
		acceptor.setHandler(handler);
		acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
		return acceptor;
	}

	/**
	 * Each call builds a new encoder and decoder pair, so no two filter chains share codec
	 * objects.
	 */
	private static ProtocolCodecFilter codec() {
		return new ProtocolCodecFilter(new MinaTransportCodec.MinaFrameEncoder(),
				new MinaTransportCodec.MinaFrameDecoder());
	}
}
