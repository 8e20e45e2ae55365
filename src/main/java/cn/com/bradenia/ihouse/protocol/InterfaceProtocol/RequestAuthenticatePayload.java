/*
 * Converts an authentication request between wire bytes and fields. The layout is TNO (5 bytes),
 * EID (8), SID and RELAY_SID (2 each, through the little-endian helpers), VERSION (3), an AID_LIST
 * that reports how many bytes it used, then a one-byte length and that many user-data bytes. parse
 * walks a single offset through the array and getBytes writes the same order back, so a change to
 * one must be mirrored in the other. The setters store values unchecked, so getBytes relies on
 * them holding arrays of these sizes.
 */
package cn.com.bradenia.ihouse.protocol.InterfaceProtocol;

import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.Arrays;

/**
 * 认证请求<br>
 * 
 * @see InterfaceProtocalPayload
 */
public class RequestAuthenticatePayload extends InterfaceProtocalPayload {

    private byte[] TNO; // 5
    private byte[] EID; // 8
    private short SID; // 2
    private short RELAY_SID; // 2
    private byte[] VERSION; // 3
    private AID_LIST AIDLIST;
    private byte[] USERDATA; // 0-255

    /**
     * parse rejects anything shorter than this before reading the 20-byte fixed header, so none of
     * the header reads can run past the array.
     */
    public final static int FIXED_LENGTH = 22;

    /**
     * parse method parse the exchanged data to RequestAuthenticatePayload
     * 
     * @param data
     *            the exchanged data
     * @return new RequestAuthenticatePayload
     * @throws Exception
     *             parse exception
     */
    public static RequestAuthenticatePayload parse(byte[] data) throws Exception {
        if (null == data) {
            throw new Exception("data is null!!!");
        }

        if (data.length < FIXED_LENGTH) {
            throw new Exception("data length is too short!!!");
        }

        RequestAuthenticatePayload p = new RequestAuthenticatePayload();
        int offset = 0;

        p.TNO = Arrays.copyOfRange(data, offset, offset + 5);
        offset += 5;

        p.EID = Arrays.copyOfRange(data, offset, offset + 8);
        offset += 8;

        p.SID = ToolFunc.byte2shortLittleEndian(Arrays.copyOfRange(data, offset, offset + 2));
        offset += 2;

        p.RELAY_SID = ToolFunc.byte2shortLittleEndian(Arrays.copyOfRange(data, offset, offset + 2));
        offset += 2;

        p.VERSION = Arrays.copyOfRange(data, offset, offset + 3);
        offset += 3;

        // parse the authentication list
        p.AIDLIST = AID_LIST.parse(Arrays.copyOfRange(data, offset, data.length));
        offset += p.AIDLIST.getLength();

        // parse the data field
        if (offset >= data.length) {
            throw new Exception("data length is too short!!!");
        }
        // The length is read unsigned, so 0xFF means 255 bytes, and it must fit in what remains;
        // any bytes after the user data are ignored.
        int len = data[offset++] & 0xFF;
        if (len > data.length - offset) {
            throw new Exception("data length is too short!!!");
        }
        p.USERDATA = new byte[len];
        System.arraycopy(data, offset, p.USERDATA, 0, len);
        offset += len;

        return p;
    }

    @Override
    public byte[] getBytes() {
        // 21 is the 20-byte header plus the user-data length byte, and the list and user data are
        // added on top. For example, a 6-byte list with 2 user-data bytes gives 29.
        int dlen = 21;
        dlen += this.AIDLIST.getLength() + this.USERDATA.length;
        byte[] data = new byte[dlen];
        int offset = 0;

        System.arraycopy(this.TNO, 0, data, offset, 5);
        offset += 5;
        System.arraycopy(this.EID, 0, data, offset, 8);
        offset += 8;
        System.arraycopy(ToolFunc.short2byteLittleEndian(this.SID), 0, data, offset, 2);
        offset += 2;
        System.arraycopy(ToolFunc.short2byteLittleEndian(this.RELAY_SID), 0, data, offset, 2);
        offset += 2;
        System.arraycopy(this.VERSION, 0, data, offset, 3);
        offset += 3;
        System.arraycopy(this.AIDLIST.getBytes(), 0, data, offset, this.AIDLIST.getLength());
        offset += this.AIDLIST.getLength();
        // A single byte carries the user-data length, so USERDATA must stay within 255 bytes for
        // parse to read it back intact.
        data[offset++] = (byte) this.USERDATA.length;
        System.arraycopy(this.USERDATA, 0, data, offset, this.USERDATA.length);
        offset += this.USERDATA.length;

        return data;
    }

    /**
     * Only TNO, EID, SID and the list are compared; RELAY_SID, VERSION and USERDATA do not affect
     * equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }
        RequestAuthenticatePayload other = (RequestAuthenticatePayload) obj;
        if (!Arrays.equals(this.TNO, other.TNO)) {
            return false;
        }

        if (!Arrays.equals(this.EID, other.EID)) {
            return false;
        }

        if (this.SID != other.SID) {
            return false;
        }

        if (!this.AIDLIST.equals(other.AIDLIST)) {
            return false;
        }

        return true;
    }

    public byte[] getTNO() {
        return TNO;
    }

    public void setTNO(byte[] tNO) {
        TNO = tNO;
    }

    public byte[] getEID() {
        return EID;
    }

    public void setEID(byte[] eID) {
        EID = eID;
    }

    public short getSID() {
        return SID;
    }

    public void setSID(short sID) {
        SID = sID;
    }

    public AID_LIST getAIDLIST() {
        return AIDLIST;
    }

    public void setAIDLIST(AID_LIST aIDLIST) {
        AIDLIST = aIDLIST;
    }

    public byte[] getUSERDATA() {
        return USERDATA;
    }

    public void setUSERDATA(byte[] uSERDATA) {
        USERDATA = uSERDATA;
    }

    public short getRelaySid() {
        return RELAY_SID;
    }

    /**
     * main for test
     * 
     */
    public static void main(String[] args) {
        byte[] data;
        data = new byte[FIXED_LENGTH + 13];
        data[0] = 1;

        data[5] = 1;
        data[6] = 2;
        data[7] = 3;
        data[8] = 4;
        data[9] = 5;
        data[10] = 6;
        data[11] = 7;
        data[12] = 8;

        data[13] = 1;
        data[14] = 1;

        data[17] = 1;
        data[18] = 2;
        data[19] = 3;

        data[20] = 2;

        data[22] = 4;
        data[23] = 1;
        data[24] = 2;
        data[25] = 3;
        data[26] = 4;

        data[28] = 4;
        data[29] = 4;
        data[30] = 3;
        data[31] = 2;
        data[32] = 1;

        data[33] = 1;
        data[34] = 1;

        try {

            RequestAuthenticatePayload payload = parse(data);
            DBGMessage.printMsg("data : ", data);

            byte[] data2 = payload.getBytes();
            DBGMessage.printMsg("data : ", data2);

            // The byte comparison holds only if the list and user data consume the array exactly,
            // since parse ignores trailing bytes that getBytes would not write.
            assert (Arrays.equals(data, data2));
            assert (payload.equals(RequestAuthenticatePayload.parse(payload.getBytes())));

        } catch (Exception e) {
            DBGMessage.printExcepiton(e);
        }
    }

}
