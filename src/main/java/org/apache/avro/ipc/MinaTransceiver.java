/*
 * Sends Avro IPC request buffers over a MINA NIO socket connection and matches each reply to its
 * caller by a per-message serial number. A call takes a serial from serialGenerator, stores its
 * callback in requests, and writes a MinaDataPack through getSession, which connects on demand to
 * a randomly chosen remote address. When a decoded reply arrives, MinaTransceiverHandler looks up
 * its serial and completes the callback. stateLock guards session and remote: users hold the read
 * lock, while getSession and disconnect briefly trade it for the write lock to replace or clear
 * the session. Serials below reservedNums belong to callbacks supplied through the Builder and
 * survive both replies and disconnects; other pending callbacks are failed on disconnect or close.
 */
package org.apache.avro.ipc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.avro.Protocol;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.DefaultSocketSessionConfig;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transceiver based on a MINA socket connector.
 * <P>
 * <B>Thread-safe .</B>
 */
public class MinaTransceiver extends Transceiver {

    private static final Logger LOG = LoggerFactory
            .getLogger(MinaTransceiver.class);
    /**
     * Owns the MINA I/O processors; close() disposes it in every case, even when disconnecting
     * throws.
     */
    private final NioSocketConnector connector;
    /**
     * Remote protocol stored by setRemote; disconnect clears it, and isConnected reports only
     * whether it is set.
     */
    private Protocol remote;
    /**
     * Current connection, null until the first connect succeeds; getSession replaces it and
     * disconnect clears it, both under the write lock of stateLock.
     */
    private IoSession session;

    // unique serial (int) for each message, starting after the reserved serials
    private final AtomicInteger serialGenerator = new AtomicInteger(RESERVED_SERIAL_OFFSET);
    /**
     * Shared by calling threads and I/O threads, hence a concurrent map; it also holds the
     * reserved callbacks, which are kept while their keys lie in 0 to reservedNums-1.
     */
    private final Map<Integer, Callback<List<ByteBuffer>>> requests = new ConcurrentHashMap<Integer, Callback<List<ByteBuffer>>>();
    /**
     * Guards connectFuture together with the stopping check, so either getSession sees stopping
     * and starts no connect, or disconnect sees the new future and cancels it.
     */
    private final Object connectFutureLock = new Object();
    /**
     * Marks a processor count never set through the Builder; the constructor turns it into one I/O
     * processor.
     */
    private static final int DEFAULT_PROCESSOR_COUNT = -1;
    // 用于预留每条消息的序列号，来存放消息
    private static final int RESERVED_SERIAL_OFFSET = 0;
    /**
     * Number of reserved callbacks; serials 0 to reservedNums-1 are never issued to calls and
     * their callbacks are kept, so reserved keys are expected to lie in that range.
     */
    private final int reservedNums;
    // picks a random remote address on each connect
    private final Random random = new Random();
    /**
     * A thread holding the read lock cannot take the write lock, which is why getSession and
     * disconnect release the read hold first and take it back before returning.
     */
    private final ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();
    /**
     * One entry is drawn at random on every connect; an empty list makes that draw throw
     * IllegalArgumentException.
     */
    private final List<InetSocketAddress> remoteAddrs;
    /**
     * Local bind address passed to every connect; null unless set on the Builder.
     */
    private final InetSocketAddress localAddr;
    /**
     * In-flight connect attempt, set and cleared under connectFutureLock; volatile so getSession
     * can copy it outside that lock.
     */
    volatile ConnectFuture connectFuture;
    /**
     * Set by close(); afterwards getSession starts no new connect and disconnect cancels any
     * connect in flight.
     */
    volatile boolean stopping;
    /**
     * Written into the header of every outgoing pack.
     */
    private final short protocolVersion;
    /**
     * Serves as the connect timeout, as the wait for a synchronous reply, and as the wait for the
     * session to close in close().
     */
    private long connectTimeoutMillis;

    /**
     * Creates an instance with no connector, addresses or reserved serials and protocol version
     * -1; it does not connect.
     */
    @SuppressWarnings("unchecked")
    MinaTransceiver() {
        connector = null;
        remoteAddrs = null;
        localAddr = null;
        connectFuture = null;
        protocolVersion = -1;
        reservedNums = RESERVED_SERIAL_OFFSET;
    }

    /**
     * Configures a connector with the given filter chain, session settings and handler, loads the
     * reserved callbacks, then connects at once so a built instance already has a session. If that
     * first connect fails, close() releases the connector before the IOException propagates.
     */
    @SuppressWarnings("unchecked")
    private MinaTransceiver(List<InetSocketAddress> remoteAddrs, InetSocketAddress localAddr,
                            SocketSessionConfig config, short protocolVersion,
                            Map<Integer, Callback<List<ByteBuffer>>> reservedRequests,
                            DefaultIoFilterChainBuilder defaultBuilder, int processorCount,
                            long connectTimeoutMillis, IoHandler chainHandler) throws IOException {

        // construct a NioSocketConnector,in which maybe is running many connectors
        NioSocketConnector connector = new NioSocketConnector(processorCount == DEFAULT_PROCESSOR_COUNT ? 1 : processorCount);
        // A null builder keeps the connector's own chain; build() always passes one that contains
        // the frame codec.
        if (defaultBuilder != null) {
            connector.setFilterChainBuilder(defaultBuilder);
        }
        // Copies every setting from the supplied config into the connector's own session config.
        connector.getSessionConfig().setAll(config);
        connector.setHandler(new MinaTransceiverHandler(chainHandler));
        connector.setConnectTimeoutMillis(connectTimeoutMillis);
        this.connector = connector;
        this.remoteAddrs = remoteAddrs;
        this.localAddr = localAddr;
        this.protocolVersion = protocolVersion;
        this.connectTimeoutMillis = connectTimeoutMillis;

        // The reserved callbacks enter requests before any serial is issued, and their count
        // becomes reservedNums, so a map of 2 entries makes the first issued serial 2.
        if (reservedRequests != null) {
            this.reservedNums = reservedRequests.size();
            this.requests.putAll(reservedRequests);
        } else {
            this.reservedNums = RESERVED_SERIAL_OFFSET;
        }

        // getSession requires the caller to hold the read lock and returns with it still held, so
        // the constructor takes it here and releases it in finally.
        this.stateLock.readLock().lock();

        // connect to the server automatically
        try {
            getSession();
        } catch (IOException e) {
            // close() runs while the read lock is held; disconnect detects the hold and releases
            // it while it takes the write lock.
            close();
            throw e;
        } finally {
            this.stateLock.readLock().unlock();
        }
    }

    private static boolean isSessionReady(final IoSession session) {
        return session != null && session.isConnected();
    }

    private InetSocketAddress resolveRemoteAddress() {
        return remoteAddrs.get(random.nextInt(remoteAddrs.size()));
    }

    /**
     * Connects to the server if necessary. The caller must hold the read lock.
     * @return the current session
     * @throws IOException if connecting fails or is interrupted
     */
    IoSession getSession() throws IOException {

        // Fast path: a connected session is returned under the read lock alone.
        if (!isSessionReady(this.session)) {
            InetSocketAddress remoteAddr;
            // upgrade to writeLock
            this.stateLock.readLock().unlock();
            this.stateLock.writeLock().lock();

            try {
                remoteAddr = resolveRemoteAddress();

                // Checked again after the gap, so threads queued for the write lock reuse the
                // session the first thread made instead of connecting again.
                if (!isSessionReady(this.session)) {
                    synchronized (this.connectFutureLock) {
                        // Once close() has set stopping, no connect is started and the current,
                        // possibly null, session is returned.
                        if (!this.stopping) {
                            LOG.debug("Connecting to " + remoteAddr);
                            this.connectFuture = this.connector.connect(remoteAddr, this.localAddr);
                        }
                    }

                    // close() may cancel and clear the field meanwhile: keep the future awaited
                    final ConnectFuture connectFuture = this.connectFuture;
                    if (connectFuture != null) {
                        // Now connectFuture may be canceled
                        try {
                            // This wait holds the write lock, so every other caller of getSession
                            // blocks until the attempt ends; disconnect cancels the future before
                            // it asks for the write lock, which lets close() end this wait.
                            connectFuture.await();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt(); // reset interrupt
                            throw new IOException("Interrupted while connecting to " + remoteAddr);
                        }

                        // A cancelled or failed attempt ends in an IOException that carries the
                        // connector's exception; on success the session is stored and the field
                        // cleared so close() has nothing to cancel.
                        synchronized (this.connectFutureLock) {
                            if (!connectFuture.isConnected()) {
                                throw new IOException("Error connecting to " + remoteAddr,
                                        connectFuture.getException());
                            }
                            this.session = connectFuture.getSession();
                            this.connectFuture = null;
                        }
                    }
                }
            } finally {
                // downgrade to readLock
                this.stateLock.readLock().lock();
                this.stateLock.writeLock().unlock();
            }
        }
        return this.session;
    }

    public InetSocketAddress getLocalAddress() {
        return this.localAddr;
    }

    /**
     * Detaches the session and remote under the write lock, optionally fails every pending
     * non-reserved callback, then closes the session outside the lock. A caller may or may not
     * hold the read lock; its hold is dropped for the write lock and restored before the write
     * lock is released.
     */
    private void disconnect(
            final boolean awaitCompletion,
            final boolean cancelPendingRequests,
            final Throwable cause) {

        IoSession sessionToClose = null;
        Map<Integer, Callback<List<ByteBuffer>>> requestsToCancel = null;
        // Counts only the current thread's read holds, telling whether this call came from a
        // read-locked path such as the constructor's failure handling.
        final boolean stateReadLockHeld = this.stateLock.getReadHoldCount() != 0;

        ConnectFuture connectFutureToCancel = null;
        synchronized (this.connectFutureLock) {
            // A connect in flight is cancelled only when stopping, so disconnect() and error
            // handling let it finish.
            if (this.stopping && this.connectFuture != null) {
                connectFutureToCancel = this.connectFuture;
                this.connectFuture = null;
            }
        }
        // Cancelled before the write lock is requested, because getSession may hold that lock
        // while it awaits this future.
        if (connectFutureToCancel != null) {
            connectFutureToCancel.cancel();
        }

        if (stateReadLockHeld) {
            this.stateLock.readLock().unlock();
        }
        this.stateLock.writeLock().lock();

        try {
            if (this.session != null) {
                if (cause != null) {
                    LOG.debug("Disconnecting from " + this.session.getRemoteAddress(), cause);
                } else {
                    LOG.debug("Disconnecting from " + this.session.getRemoteAddress());
                }
                // The session is only detached here and closed after the lock is released, so
                // waiting for the close does not block other threads.
                sessionToClose = this.session;
                this.session = null;
                this.remote = null;
            }
            if (cancelPendingRequests) {
                // Pending callbacks are copied, reserved serials dropped from the copy, and the
                // remainder removed from requests; a reply arriving later for a removed serial
                // finds no callback.
                requestsToCancel = new ConcurrentHashMap<Integer, Callback<List<ByteBuffer>>>(this.requests);
                // reserved callbacks stay registered for the next session
                for (int serial = 0; serial < reservedNums; serial++) {
                    requestsToCancel.remove(serial);
                }
                this.requests.keySet().removeAll(requestsToCancel.keySet());
            }
        } finally {
            if (stateReadLockHeld) {
                this.stateLock.readLock().lock();
            }

            this.stateLock.writeLock().unlock();
        }

        // Callbacks are failed after the lock is released, each with the given cause or, when
        // there is none, an IOException naming this class.
        if (requestsToCancel != null && !requestsToCancel.isEmpty()) {
            LOG.debug("Removing {} pending request(s)", requestsToCancel.size());
            for (final Callback<List<ByteBuffer>> request : requestsToCancel.values()) {
                request.handleError(cause != null ? cause : new IOException(getClass().getSimpleName()
                        + " closed"));
            }
        }

        if (sessionToClose != null) {
            // close(true) closes the session immediately instead of waiting for queued writes to
            // be flushed.
            final CloseFuture closeFuture = sessionToClose.close(true);

            // Only close() asks to wait, for at most connectTimeoutMillis; an interrupt ends the
            // wait early and the interrupt flag is restored.
            if (awaitCompletion && closeFuture != null) {
                try {
                    closeFuture.await(this.connectTimeoutMillis);
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt(); // reset interrupt
                    LOG.warn("Interrupted while disconnecting", e);
                }
            }
        }
    }

    /**
     * No-op; concurrent calls are kept apart by their serials rather than by a channel lock.
     */
    @Override
    public void lockChannel() {
    }

    @Override
    public void unlockChannel() {
    }

    /**
     * Drops the session and fails pending calls without waiting for the close or cancelling a
     * connect in flight; a later call reconnects through getSession.
     */
    public void disconnect() {
        disconnect(false, true, null);
    }

    /**
     * stopping is set first so that disconnect cancels any connect in flight and getSession starts
     * no new one.
     */
    @Override
    public void close() {
        try {
            this.stopping = true;
            disconnect(true, true, null);
        } finally {
            this.connector.dispose();
        }
    }

    /**
     * Connects first if no session is ready, so this can throw IOException.
     */
    @Override
    public String getRemoteName() throws IOException {
        this.stateLock.readLock().lock();
        try {
            return getSession().getRemoteAddress().toString();
        } finally {
            this.stateLock.readLock().unlock();
        }
    }

    /**
     * Wraps the callback form with a CallFuture and waits up to connectTimeoutMillis for the
     * reply. An execution failure is rethrown as an IOException around its cause; after a timeout
     * the callback stays in requests until a reply or a disconnect removes it.
     */
    @Override
    public List<ByteBuffer> transceive(List<ByteBuffer> request) throws IOException {
        List<ByteBuffer> list = null;
        try {
            CallFuture<List<ByteBuffer>> transceiverFuture = new CallFuture<List<ByteBuffer>>();
            transceive(request, transceiverFuture);
            list = transceiverFuture.get(this.connectTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LOG.debug("failed to get the response", e);
            Thread.currentThread().interrupt(); // reset interrupt
            throw new IOException("Interrupted while waiting for the response", e);
        } catch (ExecutionException e) {
            LOG.debug("failed to get the response", e);
            throw new IOException("failed to get the response", e.getCause());
        } catch (TimeoutException e) {
            throw new IOException("time out", e);
        }
        return list;
    }

    /**
     * The callback is registered before the write, so a reply decoded on an I/O thread right
     * afterwards already finds it; the read lock keeps disconnect from detaching the session while
     * the pack is handed over.
     */
    @Override
    public void transceive(List<ByteBuffer> request, Callback<List<ByteBuffer>> callback)
            throws IOException {
        this.stateLock.readLock().lock();
        try {
            int serial = getSerialNumber();
            final MinaTransportCodec.MinaDataPack dataPack = new MinaTransportCodec.MinaDataPack(
                    this.protocolVersion, serial, request);
            this.requests.put(serial, callback);
            writeDataPack(dataPack);
        } finally {
            this.stateLock.readLock().unlock();
        }
    }

    /**
     * Connects on demand and returns without waiting for the write to finish.
     */
    private WriteFuture writeDataPack(final MinaTransportCodec.MinaDataPack dataPack) throws IOException {
        return getSession().write(dataPack);
    }

    /**
     * The counter starts at RESERVED_SERIAL_OFFSET, which is 0, and the first call moves it to
     * reservedNums, so reserved serials are never issued. With 3 reserved callbacks the serials
     * run 3, 4, 5 and on; after int overflow they pass through the negatives, and reaching 0 again
     * repeats the jump to 3.
     */
    private int getSerialNumber() {
        this.serialGenerator.compareAndSet(RESERVED_SERIAL_OFFSET, this.reservedNums);
        return this.serialGenerator.getAndIncrement();
    }

    /**
     * Sends a pack with a fresh serial but registers no callback, so any reply carrying that
     * serial finds none in messageReceived.
     */
    @Override
    public void writeBuffers(List<ByteBuffer> buffers) throws IOException {
        this.stateLock.readLock().lock();
        try {
            writeDataPack(new MinaTransportCodec.MinaDataPack(this.protocolVersion, getSerialNumber(), buffers));
        } finally {
            this.stateLock.readLock().unlock();
        }
    }

    /**
     * Unsupported: replies are delivered only through the callbacks that transceive registers.
     */
    @Override
    public List<ByteBuffer> readBuffers() throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Reports whether a remote protocol is set, not whether a socket is open; because disconnect
     * clears remote, this turns false after a disconnect.
     */
    @Override
    public boolean isConnected() {
        this.stateLock.readLock().lock();
        try {
            return this.remote != null;
        } finally {
            this.stateLock.readLock().unlock();
        }
    }

    @Override
    public Protocol getRemote() {
        this.stateLock.readLock().lock();
        try {
            return this.remote;
        } finally {
            this.stateLock.readLock().unlock();
        }
    }

    @Override
    public void setRemote(Protocol protocol) {
        this.stateLock.writeLock().lock();
        try {
            this.remote = protocol;
        } finally {
            this.stateLock.writeLock().unlock();
        }
    }

    /**
     * Receives MINA events for the connector's sessions: lifecycle and sent events go to the
     * optional chainHandler, while replies and errors are handled here against requests.
     */
    private class MinaTransceiverHandler implements IoHandler {
        private final IoHandler chainHandler;

        private MinaTransceiverHandler(IoHandler chainHandler) {
            this.chainHandler = chainHandler;
        }

        @Override
        public void sessionCreated(IoSession session) throws Exception {
            if (this.chainHandler != null) {
                this.chainHandler.sessionCreated(session);
            }
        }

        @Override
        public void sessionOpened(IoSession session) throws Exception {
            if (this.chainHandler != null) {
                this.chainHandler.sessionOpened(session);
            }
        }

        @Override
        public void sessionClosed(IoSession session) throws Exception {
            if (this.chainHandler != null) {
                this.chainHandler.sessionClosed(session);
            }
        }

        @Override
        public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
            if (this.chainHandler != null) {
                this.chainHandler.sessionIdle(session, status);
            }
        }

        /**
         * Errors are not forwarded to chainHandler; they drop the session and fail every pending
         * non-reserved call with the cause.
         */
        @Override
        public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
            LOG.error("exceptionCaught! cause={}", cause);
            disconnect(false, true, cause);
        }

        /**
         * Messages arrive already decoded into MinaDataPack by the frame codec. A serial with no
         * callback, for example one that disconnect removed, ends in a RuntimeException.
         */
        @Override
        public void messageReceived(IoSession session, Object message) throws Exception {
            final MinaTransportCodec.MinaDataPack dataPack = (MinaTransportCodec.MinaDataPack) message;
            int serial = dataPack.getSerial();
            final Callback<List<ByteBuffer>> callback = requests.get(serial);

            if (callback == null) {
                throw new RuntimeException("Missing previous call info. Received msg serial "
                        + dataPack.getSerial());
            }

            // Removal happens in finally, so a callback that throws does not stay registered.
            try {
                callback.handleResult(dataPack.getDatas());
            } finally {
                // reserved callbacks stay registered
                if (serial < 0 || serial >= reservedNums) {
                    requests.remove(serial);
                }
            }
        }

        @Override
        public void messageSent(IoSession session, Object message) throws Exception {
            if (this.chainHandler != null) {
                this.chainHandler.messageSent(session, message);
            }
        }
    }

    /**
     * Collects settings for a MinaTransceiver; build() assembles the filter chain and connects, so
     * it can throw IOException.
     */
    public static class Builder {
        private final List<InetSocketAddress> remoteAddrs;
        private SocketSessionConfig config;
        /**
         * Kept as an int but cast to short in build(), so only its low 16 bits reach the wire.
         */
        private int protocolVersion = 0x01;
        /**
         * Ten seconds unless setConnectTimeout changes it.
         */
        private long connectTimeoutMillis = 10000L;
        private int processorCount = DEFAULT_PROCESSOR_COUNT;
        @SuppressWarnings("unchecked")
        private Map<Integer, Callback<List<ByteBuffer>>> reservedRequests;
        private IoHandler chainHandler;
        /**
         * Header filters sit ahead of the frame codec and so see raw byte buffers; tail filters
         * come after it and see MinaDataPack messages.
         */
        private HashMap<String, IoFilter> headerFilters;
        private HashMap<String, IoFilter> tailFilters;
        private InetSocketAddress localAddr;

        /**
         * Only null is rejected here; an empty list fails at the first connect.
         */
        public Builder(final List<InetSocketAddress> remoteAddrs) {
            if (remoteAddrs == null) {
                throw new IllegalArgumentException();
            }
            this.remoteAddrs = remoteAddrs;
        }

        /**
         * Defaults: Nagle's algorithm off, throughput sampled every 60 seconds, address reuse off.
         */
        private static SocketSessionConfig buildDefaultSessionConfig() {
            SocketSessionConfig config = new DefaultSocketSessionConfig();
            config.setTcpNoDelay(true);
            config.setThroughputCalculationInterval(60);
            config.setReuseAddress(false);
            return config;
        }

        public Builder setChainHandler(final IoHandler chainHandler) {
            this.chainHandler = chainHandler;
            return this;
        }

        /**
         * Only positive counts are accepted; without this call the connector gets one processor.
         */
        public Builder setAcceptorProcessorCount(final int count) {
            if (count <= 0) {
                throw new IllegalArgumentException();
            }
            this.processorCount = count;
            return this;
        }

        public Builder setConnectTimeout(final long timeoutMillis) {
            this.connectTimeoutMillis = timeoutMillis;
            return this;
        }

        public Builder setSessionConfig(final SocketSessionConfig config) {
            if (config == null) {
                throw new IllegalArgumentException();
            }
            this.config = config;
            return this;
        }

        public Builder setProtocolVersion(final int protocolVersion) {
            this.protocolVersion = protocolVersion;
            return this;
        }

        public Builder setReservedRequests(
                final Map<Integer, Callback<List<ByteBuffer>>> reservedRequests) {
            this.reservedRequests = reservedRequests;
            return this;
        }

        public Builder setHeaderFilters(final HashMap<String, IoFilter> header) {
            this.headerFilters = header;
            return this;
        }

        public Builder setTailFilters(final HashMap<String, IoFilter> tail) {
            this.tailFilters = tail;
            return this;
        }

        public Builder setLocalAddress(final InetSocketAddress localAddr) {
            this.localAddr = localAddr;
            return this;
        }

        /**
         * A missing session config is replaced by the defaults. The chain is the header filters,
         * then the frame codec named frameCodec, then the tail filters; null filters are skipped
         * and each map is walked in HashMap iteration order.
         */
        public MinaTransceiver build() throws IOException {
            if (this.config == null) {
                this.config = buildDefaultSessionConfig();
            }

            DefaultIoFilterChainBuilder builder = new DefaultIoFilterChainBuilder();
            if (this.headerFilters != null) {
                for (String name : headerFilters.keySet()) {
                    IoFilter filter = headerFilters.get(name);
                    if (filter != null) {
                        builder.addLast(name, filter);
                    }
                }
            }

            builder.addLast("frameCodec", new ProtocolCodecFilter(new MinaTransportCodec.MinaFrameEncoder(),
                    new MinaTransportCodec.MinaFrameDecoder()));

            if (this.tailFilters != null) {
                for (String name : tailFilters.keySet()) {
                    IoFilter filter = tailFilters.get(name);
                    if (filter != null) {
                        builder.addLast(name, filter);
                    }
                }
            }

            // The constructor connects, so a failed connect surfaces here as an IOException after
            // the connector has been disposed.
            return new MinaTransceiver(this.remoteAddrs, this.localAddr,
                    this.config, (short) this.protocolVersion, this.reservedRequests, builder,
                    this.processorCount, this.connectTimeoutMillis, this.chainHandler);
        }
    }
}
