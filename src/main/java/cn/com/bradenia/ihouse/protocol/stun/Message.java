/*
 * Builds, serializes and parses binary messages made of a 20-byte header followed by attributes,
 * each padded to a 4-byte boundary. The constructor adds up the padded attribute sizes into the
 * header length and salts an XOR-address attribute with the transaction ID. The write methods lay
 * out the header and attributes and can append one trailing integrity attribute (digest, MAC or
 * signature) computed over everything before it, after first patching the header length to count
 * it. parse and parsePayLoad do the reverse and reject a payload that is empty, holds unknown
 * types, overruns its declared length or does not end with an integrity attribute.
 */
package cn.com.bradenia.ihouse.protocol.stun;

import cn.com.bradenia.ihouse.crypto.Digest;
import cn.com.bradenia.ihouse.crypto.DigitalSignature;
import cn.com.bradenia.ihouse.crypto.MessageAuthenticationCodes;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class Message {
    private static int INITIAL_ATTR_CAPACITY = 8;

    private Header header;
    /**
     * Attributes in wire order; may be null or empty, and getPayload reports both as null.
     */
    private ArrayList<Attribute> payload;

    /**
     * The list is trimmed and kept by reference, not copied; vLength counts attributes only, never
     * the 20 header bytes or an integrity attribute added later by the write methods.
     */
    public Message(int mMethod, int mClass, byte[] transactionID, ArrayList<Attribute> payload) {
        int vLength = 0;
        AttrXorAddress addr = null;
        if (payload != null && !payload.isEmpty()) {
            payload.trimToSize();
            Iterator<Attribute> iter = payload.iterator();
            while (iter.hasNext()) {
                Attribute attr = iter.next();
                int round = attr.length;
                // Pads each size up to a multiple of 4, e.g. 5 becomes 8 and 8 stays 8;
                // parsePayLoad advances by the same padded amount.
                if (round % 4 != 0) round += (4 - round % 4);
                vLength += round;
                // addr ends up holding the last XOR-address attribute in the list.
                if (attr instanceof AttrXorAddress) addr = (AttrXorAddress) attr;
            }
        }
        this.header = new Header(mMethod, mClass, vLength, transactionID);
        // The salt is the header's id, so it can only be set once the header has been built.
        if (addr != null) {
            addr.xor_salt = this.header.id;
        }
        this.payload = payload;
    }

    private Message() {
    }

    public int getMessageClass() {
        return this.header.getmClass();
    }

    public int getMessageMethod() {
        return this.header.getmMethod();
    }

    public byte[] getTransactionID() {
        return this.header.getId();
    }

    /**
     * Returns null rather than an empty iterator when there are no attributes, so callers must
     * check before looping.
     */
    public Iterator<Attribute> getAttributeIterator() {
        ArrayList<Attribute> arr = getPayload();
        return arr == null ? null : arr.iterator();
    }

    public ArrayList<Attribute> getPayload() {
        return payload == null || payload.isEmpty() ? null : payload;
    }

    /**
     * Allocates length bytes but writes only header and attributes, so any extra bytes at the tail
     * stay zero for the integrity variants to fill.
     */
    private byte[] getBytes(int length) {
        byte[] result = new byte[length];
        this.write(result, 0);
        return result;
    }

    /**
     * Writes the header, then each attribute at the running index, and returns the bytes written;
     * with vLength 0 it stops after the header and never touches the payload.
     */
    private int write(byte[] buffer, int offset) {
        assert (buffer.length - offset >= this.header.vLength + 20);

        int mark = offset;
        int i = offset + header.toBytes(buffer, offset);
        if (header.vLength != 0) {
            Iterator<Attribute> attrs = this.getAttributeIterator();
            while (attrs.hasNext()) {
                Attribute tmp = attrs.next();
                i += tmp.toBytes(buffer, i);
            }
            assert ((i - mark) == header.vLength + 20);
            return i - mark;
        } else
            return 20;
    }

    public byte[] getBytes() {
        return this.getBytes(this.header.vLength + 20);
    }

    /**
     * Rewrites bytes 2 and 3 (the header length) to vLength + 24 before hashing, so the digest
     * covers a header that already counts the 24-byte digest attribute; only the first vLength +
     * 20 bytes are hashed and the attribute goes right after them. Example: vLength 8 hashes 28
     * bytes and returns 52.
     */
    public int toBytesWithMessageDigest(byte[] buffer, int offset) {
        int length = this.header.vLength + 20, attrlen = 24;
        assert (buffer.length - offset >= length + attrlen);
        write(buffer, offset);
        PrimitiveCasting.int_2Bytes(buffer, offset + 2, this.header.vLength + attrlen);
        byte[] val = Digest.generateDigest(buffer, offset, length);
        assert (val.length == Digest.LENGTH);
        // 64: digest attribute
        AttrBytes attr = new AttrBytes(64, val);
        attr.toBytes(buffer, length + offset);
        return length + attrlen;
    }

    /**
     * Same steps as toBytesWithMessageDigest, but the trailing 24-byte attribute is type 80
     * holding the output of mac.
     */
    public int toBytesWithMAC(byte[] buffer, int offset, MessageAuthenticationCodes mac) {
        int length = this.header.vLength + 20, attrlen = 24;
        assert (buffer.length - offset >= length + attrlen);
        write(buffer, offset);
        PrimitiveCasting.int_2Bytes(buffer, offset + 2, this.header.vLength + attrlen);
        byte[] val = mac.generateMAC(buffer, offset, length);
        assert (val.length == MessageAuthenticationCodes.LENGTH);
        // 80: MAC attribute
        AttrBytes attr = new AttrBytes(80, val);
        attr.toBytes(buffer, length + offset);
        return length + attrlen;
    }

    /**
     * Array forms of the two methods above: getBytes reserves the 24 extra bytes at the end, which
     * the integrity attribute then fills.
     */
    public byte[] getBytesWithMessageDigest() {
        int length = this.header.vLength + 20, attrlen = 24;
        byte[] result = getBytes(length + attrlen);
        PrimitiveCasting.int_2Bytes(result, 2, this.header.vLength + attrlen);
        byte[] val = Digest.generateDigest(result, 0, length);
        assert (val.length == Digest.LENGTH);
        AttrBytes attr = new AttrBytes(64, val);
        attr.toBytes(result, length);
        return result;
    }

    public byte[] getBytesWithMAC(MessageAuthenticationCodes mac) {
        int length = this.header.vLength + 20, attrlen = 24;
        byte[] result = getBytes(length + attrlen);
        PrimitiveCasting.int_2Bytes(result, 2, this.header.vLength + attrlen);
        byte[] val = mac.generateMAC(result, 0, length);
        assert (val.length == MessageAuthenticationCodes.LENGTH);
        AttrBytes attr = new AttrBytes(80, val);
        attr.toBytes(result, length);
        return result;
    }

    public byte[] getBytesWithSignature(PrivateKey key)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException {
        // Room for header, attributes and the signature attribute: 128 signature bytes plus its
        // 4-byte header.
        byte[] result = new byte[this.header.vLength + 20 + 128 + 4];
        this.writeWithSignature(result, 0, key);
        return result;
    }

    /**
     * Writes straight into the backing array at the current position, so the buffer must be
     * array-backed; position then moves past the written bytes.
     */
    public void toByteBufferWithSignature(ByteBuffer buffer, PrivateKey key)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException {
        int position = buffer.position();
        int length = this.writeWithSignature(buffer.array(), position, key);
        ((Buffer) buffer).position(position + length);
    }

    /**
     * Same order as the digest case: write, patch the header length to include the 132-byte
     * attribute, sign the first vLength + 20 bytes with key, then append the type-96 attribute.
     */
    private int writeWithSignature(byte[] data, int offset, PrivateKey key)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException {
        int length = this.header.vLength + 20;
        int attrLen = 128 + 4;
        assert (data != null && data.length > offset + length + attrLen);
        this.write(data, offset);
        PrimitiveCasting.int_2Bytes(data, offset + 2, this.header.vLength + attrLen);
        // 96: signature attribute
        AttrBytes attr = new AttrBytes(96,
                DigitalSignature.generateSignature(data, offset, length, key));
        attr.toBytes(data, offset + length);
        return length + attrLen;
    }

    /**
     * Returns null when Header.parse does; throws 1025 when the declared payload runs past the end
     * of data. The transaction id is passed on so XOR-address attributes can be decoded.
     */
    public static Message parse(byte[] data, int startIndex) throws StunProtocolException {
        Header header = Header.parse(data, startIndex);
        Message message;
        if (header == null) {
            message = null;
        } else {
            message = new Message();
            message.header = header;
            int i = startIndex + 20;
            int endIndex = header.vLength + i;
            if (endIndex > data.length) {
                throw new StunProtocolException(1025);
            } else
                message.payload = parsePayLoad(data, i, endIndex, header.id);
        }
        return message;
    }

    private static ArrayList<Attribute> parsePayLoad(byte[] data, int startIndex, int endIndex, byte[] id) throws StunProtocolException {
        // An empty payload is rejected, since a trailing integrity attribute is required.
        if (startIndex == endIndex) {
            throw new StunProtocolException(1025);
        } else {
            ArrayList<Attribute> attrs = new ArrayList<Attribute>(INITIAL_ATTR_CAPACITY);
            while (startIndex < endIndex) {
                // every attribute starts with a 4-byte type/length header
                if (endIndex - startIndex < 4) {
                    throw new StunProtocolException(1025);
                }
                int type = PrimitiveCasting.int_2Bytes(data, startIndex);
                Attribute tmp = null;
                // Types not listed are rejected by default rather than skipped.
                switch (type) {
                    case 6:
                    case 7:
                    case 35:
                    case 48:
                    case 112:
                    case 118:
                        tmp = AttrBytes.parse(data, startIndex);
                        break;
                    case 9:
                        tmp = AttrErrorCode.parse(data, startIndex);
                        break;
                    case 32:
                    case 33:
                        tmp = AttrXorAddress.parse(data, startIndex, id);
                        break;
                    // Each integrity type is accepted only when its fixed size ends exactly at
                    // endIndex; a match breaks out and a mismatch throws, so nothing falls
                    // through.
                    case 64:
                        // digest must be the last attribute
                        if (startIndex + Digest.LENGTH + 4 != endIndex) {
                            throw new StunProtocolException(1025);
                        } else {
                            tmp = AttrBytes.parse(data, startIndex);
                            break;
                        }
                    case 80:
                        // MAC must be the last attribute
                        if (startIndex + MessageAuthenticationCodes.LENGTH + 4 != endIndex) {
                            throw new StunProtocolException(1025);
                        } else {
                            tmp = AttrBytes.parse(data, startIndex);
                            break;
                        }
                    case 96:
                        // signature must be the last attribute
                        if (startIndex + 128 + 4 != endIndex) {
                            throw new StunProtocolException(1025);
                        } else {
                            tmp = AttrBytes.parse(data, startIndex);
                            break;
                        }
                    default:
                        throw new StunProtocolException(1025);
                }
                int round = tmp.length;
                // length is taken as the attribute's full size including its 4-byte header; zero
                // would never advance startIndex, and a larger size would read past the payload.
                if (round <= 0 || round > endIndex - startIndex) {
                    throw new StunProtocolException(1025);
                }
                if (round % 4 != 0) round += (4 - round % 4);
                // Padding must also fit: with 7 bytes left, length 7 pads to 8 and is rejected,
                // while length 6 with 8 left pads to 8 and ends exactly at endIndex.
                if (round > endIndex - startIndex) {
                    throw new StunProtocolException(1025);
                }
                attrs.add(tmp);
                startIndex += round;
            }
            attrs.trimToSize();
            // The list is non-empty here because the loop ran at least once; its final attribute
            // must be a digest, MAC or signature.
            int lastType = attrs.get(attrs.size() - 1).type;
            if (lastType != 64 && lastType != 80 && lastType != 96) {
                throw new StunProtocolException(1025);
            } else {
                return attrs;
            }
        }
    }
}
