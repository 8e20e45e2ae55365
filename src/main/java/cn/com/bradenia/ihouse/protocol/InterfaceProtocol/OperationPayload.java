/*
 * Packs a direction flag and a 7-bit instruction into one leading byte, followed by optional data
 * bytes. getBytes builds that byte and appends the data; parse splits it back and copies any
 * remaining bytes. equals treats null and empty data as the same, so a round trip through getBytes
 * and parse compares equal. main checks this for several instructions.
 */
package cn.com.bradenia.ihouse.protocol.InterfaceProtocol;

import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.Arrays;

public class OperationPayload extends InterfaceProtocalPayload {

    // 数据方向
    // 0：上位机发给网关和从动节点的数据包
    // 1：网关和从动节点发给上位机的数据包
    private byte _direction;
    // 指令字节[0,127]
    private byte _instruction;

    // 数据域
    private byte[] _data;

    /**
     * Used only by parse, which sets the fields right after.
     */
    private OperationPayload() {
        this._direction = 0;
        this._instruction = 0;
        this._data = null;
    }

    /**
     * direction should be 0 or 1 and instruction 0 to 127, because getBytes keeps only those bits.
     */
    public OperationPayload(byte direction, byte instruction, byte[] data) {
        this._direction = direction;
        this._instruction = instruction;
        this._data = data;
    }

    public byte getInstruction() {
        return _instruction;
    }

    @Override
    public byte[] getBytes() {

        // Only the lowest bit of direction survives, moved into bit 7, and the instruction keeps
        // its low 7 bits. Direction 1 with instruction 17 gives 0x91; direction 0 with instruction
        // 80 gives 0x50.
        byte ctrlbyte = (byte) (((this._direction & 0xFF) << 7) | (this._instruction & 0x7F));
        byte[] payload;
        if (_data == null) {
            payload = new byte[] { ctrlbyte };
        } else {
            payload = new byte[_data.length + 1];
            payload[0] = ctrlbyte;
            System.arraycopy(_data, 0, payload, 1, _data.length);
        }
        return payload;
    }

    /**
     * Throws on null or empty input. Bit 7 of the first byte gives direction 0 or 1 and the low 7
     * bits give the instruction. A one-byte input leaves _data null rather than empty.
     */
    public static OperationPayload parse(byte[] data) throws Exception {
        if (data == null || data.length < 1)
            throw new Exception("payload fomate error!!!");
        OperationPayload payload = new OperationPayload();
        payload._direction = (byte) ((data[0] & 0xFF) >> 7);
        payload._instruction = (byte) (data[0] & 0x7F);
        if (data.length != 1)
            payload._data = Arrays.copyOfRange(data, 1, data.length);
        return payload;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        OperationPayload other = (OperationPayload) obj;
        if (this._direction != other._direction)
            return false;
        if (this._instruction != other._instruction)
            return false;
        // These two checks let null data match an empty array; when both arrays are present their
        // contents must be equal.
        if (this._data == null && other._data != null && other._data.length != 0)
            return false;
        if (other._data == null && this._data != null && this._data.length != 0)
            return false;
        if (this._data != null && other._data != null) {
            if (!Arrays.equals(this._data, other._data))
                return false;
        }
        return true;
    }

    public byte get_direction() {
        return _direction;
    }

    public void set_direction(byte _direction) {
        this._direction = _direction;
    }

    public byte get_instruction() {
        return _instruction;
    }

    public void set_instruction(byte _instruction) {
        this._instruction = _instruction;
    }

    public byte[] get_data() {
        return _data;
    }

    public void set_data(byte[] _data) {
        this._data = _data;
    }

    /**
     * Builds payloads for several instructions, prints their bytes and asserts that each parses
     * back equal; the asserts run only with -ea.
     */
    public static void main(String[] args) {
        try {
            OperationPayload p = new OperationPayload((byte) 0, (byte) 16, null);

            // 读取操作模式
            byte[] data = p.getBytes();
            DBGMessage.printMsg(3, "读取操作模式 :", data);
            // p has null data, so parsing its single byte also gives null data.
            OperationPayload p2 = OperationPayload.parse(data);

            assert p.equals(p2);

            // 从动站应答协调模式
            OperationPayload p1 = new OperationPayload((byte) 1, (byte) 16,
                    new byte[] { 1 });
            data = p1.getBytes();
            DBGMessage.printMsg(3, "从动站应答协调模式 :", data);
            p2 = OperationPayload.parse(data);
            assert p1.equals(p2);

            // 设置协调模式
            p1 = new OperationPayload((byte) 0, (byte) 80, new byte[] { 1 });
            data = p1.getBytes();
            DBGMessage.printMsg(3, "设置协调模式 :", data);
            p2 = OperationPayload.parse(data);
            assert p1.equals(p2);

            // 设置波特率与奇偶校验
            p1 = new OperationPayload((byte) 0, (byte) 82, new byte[] { 1 });
            data = p1.getBytes();
            DBGMessage.printMsg(3, "设置波特率与奇偶校验 :", data);
            p2 = OperationPayload.parse(data);
            assert p1.equals(p2);

            // 启动网络
            p1 = new OperationPayload((byte) 0, (byte) 1, new byte[] { 1 });
            data = p1.getBytes();
            DBGMessage.printMsg(3, "启动网络 :", data);
            p2 = OperationPayload.parse(data);
            assert p1.equals(p2);

            // 发送节点信息
            p1 = new OperationPayload((byte) 0, (byte) 16, new byte[] { 1, 2, 3 });
            data = p1.getBytes();
            DBGMessage.printMsg(3, "发送节点信息 :", data);
            p2 = OperationPayload.parse(data);
            assert p1.equals(p2);

            // 收到节点信息
            p1 = new OperationPayload((byte) 1, (byte) 17, new byte[] { 1, 2, 3 });
            data = p1.getBytes();
            DBGMessage.printMsg(3, "收到节点信息 :", data);
            p2 = OperationPayload.parse(data);
            assert p1.equals(p2);
        } catch (Exception e) {
            DBGMessage.printExcepiton(e);
        }
    }
}
