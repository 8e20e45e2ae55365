/*
 * Reads the group payload as consecutive unsigned 16-bit little-endian IDs, so {0x01, 0x02, 0x03,
 * 0x04} yields 513 and 1027.
 */
package cn.com.bradenia.ihouse.protocol.ApplicationProtocol.group;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * 以两个字节(小端)的形式表示GID
 * 如 GID = 0x01,0x02,0x03,0x04, 共4个字节, 表示 GroupID 513、1027被使用
 *
 */
public class TwoByteRepresentStrategy implements GroupRepresentStrategy{

	@Override
	public List<Integer> getGroupIdList(byte[] data) {
		List<Integer> gidList = new ArrayList<Integer>();
		// An odd byte count is rejected together with null, since a trailing half ID cannot be
		// read; the message is "data is null" in both cases.
		if(data == null || data.length % 2 != 0)
		{
			throw new IllegalArgumentException("data is null");
		}
		
		
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		for(int i = 0;i < data.length;i+=2)
		{
			short gid = buffer.getShort();
			// & 0xFFFF keeps IDs above 32767 positive: bytes 0xFF, 0xFF give 65535, not -1.
			gidList.add(gid & 0xFFFF);
		}
		
		return gidList;
	}
	
	public static void main(String[] argv)
	{
		TwoByteRepresentStrategy strategy = new TwoByteRepresentStrategy();
		List<Integer> gidList = strategy.getGroupIdList(new byte[]{});
		for(int i = 0;i < gidList.size();i++)
		{
			System.out.println(gidList.get(i));
		}
	}
}
