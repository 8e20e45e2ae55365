package cn.com.bradenia.ihouse.protocol.stun;

/**
 * 
 * 类PrimitiveCasting.java的实现描述：字节和基本类型之间的强制转换
 * 
 */
@SuppressWarnings("hiding")
public abstract class PrimitiveCasting {

    /**
     * short类型的字节数组表示
     * @param value
     * @return byte[]
     */
    public static byte[] short_2Bytes(short value) {
        return int_2Bytes(value);
    }

    /**
     * 2个字节描述的short值
     * @param value 字节值
     * @return short
     */
    public static short short_2Bytes(byte[] value) {
        return short_2Bytes(value, 0);
    }

    /**
     * 字节数组中2个字节描述的short值
     * @param value
     * @param startIndex
     * @return short
     */
    public static short short_2Bytes(byte[] value, int startIndex) {
        return (short) int_2Bytes(value, startIndex);
    }

    /**
     * int用2个字节描述
     * @param value 源戳
     * @return byte[]
     */
    public static byte[] int_2Bytes(int value) {
        final byte[] result = new byte[2];
        int_2Bytes(result, 0, value);
        return result;
    }

    /**
     * int用2个字节描述，存入目标戳中
     * @param result 目标戳
     * @param startIndex 起始地址
     * @param value 源戳
     * @return void
     */
    public static void int_2Bytes(byte[] result, int startIndex, int value) {
        assert (startIndex + 1 < result.length);
        result[startIndex] = (byte) ((value >>> 8) & 0xff);
        result[startIndex + 1] = (byte) (value & 0xff);
    }

    /**
     * 2个字节描述的int数据
     * @param value 字节戳
     * @return int
     */
    public static int int_2Bytes(byte[] value) {
        return int_2Bytes(value, 0);
    }

    /**
     * 字节戳中用2个字节描述的int值
     * @param value 字节戳
     * @param startIndex 起始地址
     * @return int
     */
    public static int int_2Bytes(byte[] value, int startIndex) {
        assert (startIndex >= 0 && startIndex + 1 < value.length) : String.valueOf(PrimitiveCasting
                .class)
                + "(function int_2Bytes): startIndex is out of array boundary";
        return ((value[startIndex] << 8) & 0xff00) + (value[startIndex + 1] & 0xff);
    }

    /**
     * 用3个字节表示int值
     * @param value int源
     * @return byte[]
     */
    public static byte[] int_3Bytes(int value) {
        final byte[] result = new byte[3];
        result[0] = (byte) ((value >>> 16) & 0xff);
        result[1] = (byte) ((value >>> 8) & 0xff);
        result[2] = (byte) (value & 0xff);
        return result;
    }

    /**
     * int类型的字节序列表示
     * @param value int源
     * @return byte[]
     */
    public static byte[] int_4Bytes(int value) {
        final byte[] result = new byte[4];
        int_4Bytes(result, 0, value);
        return result;
    }

    /**
     * int用4个字节描述，存入目标戳中
     * @param result
     * @param startIndex
     * @param value
     * @return void
     */
    public static void int_4Bytes(byte[] result, int startIndex, int value) {
        assert (startIndex + 3 < result.length);
        result[startIndex + 0] = (byte) ((value >>> 24) & 0xff);
        result[startIndex + 1] = (byte) ((value >>> 16) & 0xff);
        result[startIndex + 2] = (byte) ((value >>> 8) & 0xff);
        result[startIndex + 3] = (byte) (value & 0xff);
    }

    /**
     * 4个字节描述的int类型
     * @param value
     * @return int
     */
    public static int int_4Bytes(byte[] value) {
        return int_4Bytes(value, 0);
    }

    /**
     * 字节数组中4个字节描述的int类型
     * @param value
     * @param startIndex
     * @return int
     */
    public static int int_4Bytes(byte[] value, int startIndex) {
        assert (startIndex >= 0 && startIndex + 3 < value.length) : String.valueOf(PrimitiveCasting
                .class)
                + "(function int_4Bytes): startIndex is out of array boundary";
        return ((value[startIndex] << 24) & 0xff000000)
                + ((value[startIndex + 1] << 16) & 0x00ff0000)
                + ((value[startIndex + 2] << 8) & 0x0000ff00)
                + (value[startIndex + 3] & 0x000000ff);
    }

}
