/*
 * Holds the two settings of a serial link, a baud code and a parity code, as a payload that
 * serializes to exactly two bytes in that order. parse reverses getBytes and equals compares both
 * bytes, so a round trip yields an equal object, which main checks.
 */
package cn.com.bradenia.ihouse.protocol.InterfaceProtocol;

import cn.com.bradenia.ihouse.util.DBGMessage;

public class CommInfoPayload extends InterfaceProtocalPayload {
    // 波特率
    private byte _baud;
    // 奇偶控制
    private byte _parity;

    public CommInfoPayload(byte buad, byte parity) {
        super();
        this._baud = buad;
        this._parity = parity;
    }

    @Override
    public byte[] getBytes() {
        byte[] data = new byte[2];
        int i = 0;
        data[i++] = _baud;
        data[i++] = _parity;
        return data;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CommInfoPayload other = (CommInfoPayload) obj;
        if (_baud != other._baud)
            return false;
        if (_parity != other._parity)
            return false;
        return true;
    }

    /**
     * Accepts only a two-byte array, with byte 0 as the baud code and byte 1 as the parity code;
     * null or any other length throws.
     */
    public static CommInfoPayload parse(byte[] data) throws Exception {
        if (data == null)
            throw new Exception("data is null");

        if (data.length != 2)
            throw new Exception("data length not right");

        CommInfoPayload payload = new CommInfoPayload(data[0], data[1]);

        return payload;
    }

    public static void main(String[] args) {
        CommInfoPayload payload = new CommInfoPayload((byte) 4, (byte) 0);
        DBGMessage.printMsg(3, "CommPayload :", payload.getBytes());
        try {
            // The assert runs only when assertions are enabled with -ea, so by default the round
            // trip is printed but not checked.
            assert payload.equals(parse(payload.getBytes()));
        } catch (Exception e) {
            DBGMessage.printExcepiton(e);
        }
    }
}
