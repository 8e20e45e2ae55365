/*
 * Converts a chip's full information record between a byte array and fields. The layout in order
 * is company code (2 bytes), chip code (5), version (4), a one-byte length and that many
 * identifier bytes, eid (8), sid (2), panid (2), a group count byte, and a trailing group list.
 * The static parse walks one offset through the array into a new instance, and getBytes writes the
 * fields back in the same order, so a change to one must be mirrored in the other. There are no
 * setters, so only code in this class fills the fields.
 */
package cn.com.bradenia.ihouse.protocol.InterfaceProtocol;

import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.Arrays;

/**
 * 芯片全信息<br>
 * 
 *
 */
public class PlcChipFullInfo {
    private byte[] _companyCode; // 2
    private byte[] _chipCode; // 5
    private byte[] _verInfo; // 4

    private byte _alen; // 1
    private byte[] _aid;

    private byte[] _eid; // 8
    private byte[] _sid; // 2
    private byte[] _panid; // 2

    private byte _groupNumb; // 1
    private byte[] _groupList;

    /**
     * The sum of every fixed-size field, 2+5+4+1+8+2+2+1 = 25; the identifier bytes and the group
     * list come on top of it.
     */
    public final static int FIXED_LENGTH = 25;

    public static PlcChipFullInfo parse(byte[] data) throws Exception {
        if (null == data) {
            throw new Exception("data is null");
        }
        if (data.length < FIXED_LENGTH) {
            throw new Exception("data length is not right");
        }

        int offset = 0;
        PlcChipFullInfo info = new PlcChipFullInfo();
        info._companyCode = Arrays.copyOfRange(data, offset, offset + 2);
        offset += 2;
        info._chipCode = Arrays.copyOfRange(data, offset, offset + 5);
        offset += 5;
        info._verInfo = Arrays.copyOfRange(data, offset, offset + 4);

        offset += 4;
        // The identifier length is a signed byte, so a raw value above 127 reads as negative and
        // is rejected. Otherwise the array must hold 25 plus that many bytes. For example, a
        // length of 3 needs at least 28 bytes, puts the identifier at offsets 12 to 14, and starts
        // eid at offset 15.
        info._alen = data[offset++];
        if (info._alen < 0 || data.length < FIXED_LENGTH + info._alen) {
            throw new Exception("data length is not right");
        }
        info._aid = Arrays.copyOfRange(data, offset, offset + info._alen);

        offset += info._alen;
        info._eid = Arrays.copyOfRange(data, offset, offset + 8);

        offset += 8;
        info._sid = Arrays.copyOfRange(data, offset, offset + 2);

        offset += 2;
        info._panid = Arrays.copyOfRange(data, offset, offset + 2);

        offset += 2;
        info._groupNumb = data[offset++];
        // The group list takes every byte left after the count byte. The count is not used to
        // bound it, so an input of exactly the minimum size gives an empty list.
        info._groupList = Arrays.copyOfRange(data, offset, data.length);

        return info;
    }

    public byte[] getBytes() {
        int offset = 0;
        // The size is 25 plus the identifier length, plus the group list when one is present; a
        // null list leaves only the count byte.
        int len = FIXED_LENGTH + _alen;
        if (null != _groupList) {
            len += _groupList.length;
        }
        byte[] data = new byte[len];

        System.arraycopy(_companyCode, 0, data, offset, 2);
        offset += 2;
        System.arraycopy(_chipCode, 0, data, offset, 5);
        offset += 5;
        System.arraycopy(_verInfo, 0, data, offset, 4);

        offset += 4;
        data[offset++] = _alen;
        // System.arraycopy throws on a null source even for zero bytes, so skipping the copy lets
        // _aid be null when the length is zero.
        if (0 != _alen) {
            System.arraycopy(_aid, 0, data, offset, _alen);
        }

        offset += _alen;
        System.arraycopy(_eid, 0, data, offset, 8);

        offset += 8;
        System.arraycopy(_sid, 0, data, offset, 2);

        offset += 2;
        System.arraycopy(_panid, 0, data, offset, 2);

        offset += 2;
        data[offset++] = this._groupNumb;
        if (null != _groupList) {
            System.arraycopy(_groupList, 0, data, offset, _groupList.length);
            offset += _groupList.length;
        }

        return data;
    }

    public byte[] getEid() {
        return _eid;
    }

    public byte[] getCompanyCode() {
        return _companyCode;
    }

    public byte[] getChipCode() {
        return _chipCode;
    }

    public byte[] getVerInfo() {
        return _verInfo;
    }

    /**
     * Only the seven byte-array fields are compared; the identifier length, group count and group
     * list do not affect equality.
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
        PlcChipFullInfo other = (PlcChipFullInfo) obj;
        if (!Arrays.equals(this._companyCode, other._companyCode)) {
            return false;
        }
        if (!Arrays.equals(this._chipCode, other._chipCode)) {
            return false;
        }
        if (!Arrays.equals(this._verInfo, other._verInfo)) {
            return false;
        }
        if (!Arrays.equals(this._aid, other._aid)) {
            return false;
        }
        if (!Arrays.equals(this._eid, other._eid)) {
            return false;
        }
        if (!Arrays.equals(this._sid, other._sid)) {
            return false;
        }
        if (!Arrays.equals(this._panid, other._panid)) {
            return false;
        }
        return true;
    }

    /**
     * Builds a record with no identifier bytes and no groups, prints its encoding, and asserts
     * that parsing it gives an equal record. The assert runs only when assertions are enabled. The
     * parsed copy holds an empty group list instead of null, which passes because groups are not
     * compared.
     */
    public static void main(String[] args) throws Exception {
        PlcChipFullInfo info = new PlcChipFullInfo();
        info._companyCode = new byte[] { 0x45, 0x53 };
        info._chipCode = new byte[] { 0x53, 0x53, 0x43, 0x16, 0x50 };
        info._verInfo = new byte[4];
        info._alen = 0;
        info._aid = new byte[0];
        info._sid = new byte[] { (byte) 0x11, (byte) 0x22 };
        info._eid = new byte[] { 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18 };
        info._panid = Arrays.copyOf(info._sid, 2);
        info._groupNumb = 0;
        info._groupList = null;

        DBGMessage.printMsg(3, "chip full info:", info.getBytes());
        assert info.equals(PlcChipFullInfo.parse(info.getBytes()));
    }
}
