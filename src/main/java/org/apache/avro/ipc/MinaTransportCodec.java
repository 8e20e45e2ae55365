/*
 * Frames Avro IPC packs for MINA: an encoder turns a MinaDataPack into one byte buffer, and a
 * cumulative decoder rebuilds packs from a session's byte stream. Each pack is a 10-byte header of
 * a short version, an int serial and an int item count, followed by each item as an int length and
 * that many bytes. The decoder keeps a half-read pack in a per-session FrameInfo, so a pack spread
 * over many reads is assembled one item per doDecode call.
 */
package org.apache.avro.ipc;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.avro.AvroRuntimeException;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinaTransportCodec {

    /**
     * Relies on CumulativeProtocolDecoder keeping unread bytes between reads and calling doDecode
     * again while it returns true.
     */
    public static class MinaFrameDecoder extends CumulativeProtocolDecoder {

        /**
         * Bytes charged per announced item by the size guard in decodePackHeader.
         */
        private static final long SIZE_REF = 8L;

        private static final Logger LOG = LoggerFactory.getLogger(MinaFrameDecoder.class);

        /**
         * Session attribute that holds each session's FrameInfo, so sessions decode independently.
         */
        private static final AttributeKey FRAME_DECODER_KEY = new AttributeKey(
                MinaFrameDecoder.class, "frame_decoder_key");

        /**
         * One session's decoding state: the pack being filled, or null between packs, and the item
         * count its header announced.
         */
        private static class FrameInfo {
            private MinaDataPack dataPack;
            private int listSize;
        }

        /**
         * Maximum heap size, read once per decoder instance for the allocation guard.
         */
        private final long maxMem = Runtime.getRuntime().maxMemory();

        /**
         * Returns false when bytes are missing, leaving them for the next read, and true after
         * consuming a header or an item so that it is called again. For a pack with items of 3 and
         * 5 bytes the stream holds 10 + 4 + 3 + 4 + 5 = 26 bytes; once all have arrived, the first
         * call takes the header and first item and the second call takes the second item and emits
         * the pack.
         */
        @Override
        protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out)
                throws Exception {

            // Logs the whole backing array, not just the unread part, when the limit is at most
            // 1000.
            LOG.debug("doDecode inbound size={}, message={}", (in.limit() - in.position()),
                    in.limit() > 1000 ? "message size outnumber 1000" : Arrays.toString(in.array()));

            FrameInfo frameInfo = getFrameInfo(session);
            boolean result;

            // The header is read only between packs; with fewer than 10 bytes available nothing is
            // consumed.
            if (frameInfo.dataPack == null && !decodePackHeader(in.buf(), frameInfo, session)) {
                result = false;
            } else {
                // Position after any header just read; if the item attempt consumes nothing,
                // doDecode returns false while the header stays stored in FrameInfo.
                int oldPos = in.position();
                // a pack announcing no items is complete with its header
                if (frameInfo.listSize == 0 || decodePackBody(in.buf(), frameInfo)) {
                    // Clearing dataPack makes the next call begin with a header.
                    out.write(frameInfo.dataPack);
                    frameInfo.dataPack = null;
                } else if (oldPos == in.position()) {
                    return false; // Need more bytes to decode
                }
                // Progress was made, so the decoder loop tries the next item or pack.
                result = true;
            }

            return result;
        }

        /**
         * Reads one length-prefixed item and returns true only when it completes the pack; with
         * too few bytes the position goes back to the mark so nothing is consumed.
         */
        private boolean decodePackBody(ByteBuffer in, FrameInfo frameInfo) {

            boolean complete = false;
            if (in.remaining() >= 4) {
                ((Buffer) in).mark();
                int length = in.getInt();
                LOG.debug("decodePackBody frame length={}", length);
                // A negative length is rejected; a large one is allocated only once that many
                // bytes have arrived, so memory follows the data received.
                if (length < 0) {
                    throw new AvroRuntimeException("Invalid frame length: " + length);
                }
                if (in.remaining() < length) {
                    ((Buffer) in).reset();
                } else {
                    final ByteBuffer bb = ByteBuffer.allocate(length);
                    in.get(bb.array());
                    List<ByteBuffer> datas = frameInfo.dataPack.getDatas();
                    datas.add(bb);
                    if (datas.size() == frameInfo.listSize) {
                        complete = true;
                    }
                }
            }
            return complete;
        }

        /**
         * Consumes the 10-byte header and starts a new pack, or consumes nothing when fewer bytes
         * are available; version and serial are taken as sent.
         */
        private boolean decodePackHeader(ByteBuffer in, FrameInfo frameInfo, IoSession session) throws Exception {
            boolean decoded = false;
            if (in.remaining() >= 10) {
                final short version = in.getShort();
                final int serial = in.getInt();
                final int listSize = in.getInt();
                // With a 1 GiB maximum heap, 10% is about 107,374,182 bytes, so at 8 bytes per
                // item counts above 13,421,772 are refused.
                long allocatedMem = listSize * SIZE_REF;
                // Both refusals close the session at once before throwing, since the header bytes
                // are already consumed and the stream can no longer be framed.
                if (listSize < 0) {
                    // reject negative list sizes: close the session and abort decoding
                    session.close(true);
                    throw new AvroRuntimeException("Invalid list size: " + listSize
                        + " items! Connection closed.");
                }
                if (allocatedMem > 0.1 * maxMem) {
                    // reject oversized lists: close the session and abort decoding
                    session.close(true);
                    throw new AvroRuntimeException("Excessively large list allocation " +
                        "request detected: " + listSize + " items! Connection closed.");
                }

                // The list is pre-sized to the item count just checked.
                final MinaDataPack pack = new MinaDataPack(version, serial, new ArrayList<ByteBuffer>(
                        listSize));
                frameInfo.listSize = listSize;
                frameInfo.dataPack = pack;
                LOG.debug("decodePackHeader : version={}, serial={}, frame number={}",
                        version, serial, listSize);
                decoded = true;
            }
            return decoded;
        }

        /**
         * Creates the state on a session's first decode.
         */
        private FrameInfo getFrameInfo(IoSession session) {
            FrameInfo frameInfo = (FrameInfo) session.getAttribute(FRAME_DECODER_KEY);
            if (frameInfo == null) {
                frameInfo = new FrameInfo();
                session.setAttribute(FRAME_DECODER_KEY, frameInfo);
            }
            return frameInfo;
        }
    }

    /**
     * Keeps no state: each pack becomes one auto-expanding buffer, and dispose has nothing to
     * release.
     */
    public static class MinaFrameEncoder implements ProtocolEncoder {
        private static final Logger LOG = LoggerFactory.getLogger(MinaFrameEncoder.class);

        @Override
        public void encode(IoSession session, Object message, ProtocolEncoderOutput out)
                throws Exception {

            MinaDataPack dataPack = (MinaDataPack) message;
            List<ByteBuffer> origs = dataPack.getDatas();
            LOG.debug("encode MinaDataPack : version={}, serial={}, datas size={}",
                    dataPack.version, dataPack.serial, origs.size());
            // one buffer per pack: the codec's output queue is shared by every thread writing on the session
            IoBuffer pack = IoBuffer.allocate(10).setAutoExpand(true).put(getPackHeader(dataPack));
            for (ByteBuffer b : origs) {
                LOG.debug("encode MinaDataPack original data={}", b);
                // Each item is prefixed with its remaining byte count, the length that
                // decodePackBody reads back.
                pack.put(getLengthHeader(b)).put(b);
                LOG.debug("encode MinaDataPack data={}", pack);
            }
            // flip sets the limit to the bytes written and the position to zero before the buffer
            // is queued.
            out.write(pack.flip());
        }

        @Override
        public void dispose(IoSession session) throws Exception {
        }

        /**
         * Lays out the 10 bytes the decoder expects: 2 for the version, 4 for the serial and 4 for
         * the item count, taken from the size of datas.
         */
        private IoBuffer getPackHeader(MinaDataPack dataPack) {
            IoBuffer header = IoBuffer.allocate(10);
            header.putShort(dataPack.version);
            header.putInt(dataPack.getSerial());
            header.putInt(dataPack.getDatas().size());
            header.flip();
            return header;
        }

        /**
         * Counts only the bytes between position and limit, so a buffer that was already partly
         * read is framed by what remains.
         */
        private IoBuffer getLengthHeader(ByteBuffer buf) {
            IoBuffer header = IoBuffer.allocate(4);
            header.putInt(buf.limit() - buf.position());
            header.flip();
            return header;
        }
    }

    /**
     * Carries one message: the version and serial from the header plus the item buffers, which the
     * decoder fills item by item and the encoder reads.
     */
    public static class MinaDataPack {
        private short version;
        private int serial;
        private List<ByteBuffer> datas;

        public MinaDataPack() {
            super();
        }

        public MinaDataPack(short version, int serial, List<ByteBuffer> datas) {
            super();
            this.version = version;
            this.serial = serial;
            this.datas = datas;
        }

        public short getVersion() {
            return version;
        }

        public void setVersion(short version) {
            this.version = version;
        }

        public int getSerial() {
            return serial;
        }

        public void setSerial(int serial) {
            this.serial = serial;
        }

        public List<ByteBuffer> getDatas() {
            return datas;
        }

        public void setDatas(List<ByteBuffer> datas) {
            this.datas = datas;
        }
    }
}
