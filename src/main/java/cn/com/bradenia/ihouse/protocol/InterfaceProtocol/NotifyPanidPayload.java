/*
 * Carries a chip number, a length-prefixed AID, a two-byte PANID, a BSN byte and four GMK bytes in
 * that order: 9 fixed bytes plus the AID. parse reads this layout and getBytes writes it. The
 * public constructor never sets GMK, so its four bytes serialize as zeros.
 */
package cn.com.bradenia.ihouse.protocol.InterfaceProtocol;

import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.Arrays;

/**
 * 构建加密密钥和 PANID 等信息的数据域
 */
public class NotifyPanidPayload extends InterfaceProtocalPayload {
    private static final int FIXED_LENGTH = 9;
    private byte _chipNumb;
    private byte AIDLen;
    private byte[] AID;
    private byte[] PANID;
    private byte BSN;
    private byte[] GMK;

    public NotifyPanidPayload() {
        GMK = new byte[4];
    }

    public NotifyPanidPayload(byte chipNumb, byte[] aid, byte[] panid, byte bsn) {
        // On null input, or a chip number outside 1 to 3, the constructor only logs and returns,
        // leaving AID, PANID and GMK null, so getBytes cannot serialize such an object.
        if (aid == null || panid == null) {
            DBGMessage.println(0, "aid is null, or panid is null");
            return;
        }

        if (chipNumb != 0x01 && chipNumb != 0x02 && chipNumb != 0x03) {
            DBGMessage.println(0, "chip numb = " + chipNumb);
            return;
        }

        this._chipNumb = chipNumb;
        this.AIDLen = (byte) aid.length;
        this.AID = aid;
        this.PANID = panid;
        this.BSN = bsn;

        GMK = new byte[4];
    }

    public static NotifyPanidPayload parse(byte[] data) {
        if (data == null) {
            DBGMessage.println(0, "data is null!!!");
            return null;
        }

        // Byte 1 is the AID length, and the array must be exactly 9 + that length. A negative byte
        // 1 always fails, so AID lengths range from 0 to 127.
        if (data.length < FIXED_LENGTH || data[1] + FIXED_LENGTH != data.length) {
            DBGMessage.println(0, "para is error!!!");
            return null;
        }

        NotifyPanidPayload notify = new NotifyPanidPayload();
        int i = 0;
        notify._chipNumb = data[i++];
        notify.AIDLen = data[i++];
        notify.AID = Arrays.copyOfRange(data, i, i + notify.AIDLen);
        i = i + notify.AIDLen;
        notify.PANID = Arrays.copyOfRange(data, i, i + 2);
        i = i + 2;
        notify.BSN = data[i++];
        notify.GMK = Arrays.copyOfRange(data, i, i + 4);
        i = i + 4;
        return notify;
    }

    @Override
    public byte[] getBytes() {
        // The buffer size assumes AID.length equals AIDLen and PANID is two bytes.
        byte[] data = new byte[FIXED_LENGTH + AIDLen];
        int i = 0;
        data[i++] = _chipNumb;
        data[i++] = AIDLen;
        System.arraycopy(AID, 0, data, i, AID.length);
        i += AID.length;
        System.arraycopy(PANID, 0, data, i, PANID.length);
        i += PANID.length;
        data[i++] = BSN;
        System.arraycopy(GMK, 0, data, i, GMK.length);
        i += GMK.length;
        return data;
    }

    public static void main(String[] args) {
        // Thirteen bytes with an AID length of 4, so the four trailing GMK bytes stay zero.
        byte data[] = new byte[9 + 4];
        data[0] = 0x01;
        data[1] = 0x04;
        data[2] = 0x01;
        data[3] = 0x02;
        data[4] = 0x03;
        data[5] = 0x04;
        data[6] = 0x11;
        data[7] = 0x22;
        data[8] = 0x01;

        NotifyPanidPayload p = NotifyPanidPayload.parse(data);
        DBGMessage.printMsg(3, "NotifyPanidPayload : ", p.getBytes());
        assert Arrays.equals(data, p.getBytes());
    }
}
