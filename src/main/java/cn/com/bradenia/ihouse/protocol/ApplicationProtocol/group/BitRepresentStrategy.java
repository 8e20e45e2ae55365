/*
 * Converts between a bitmap of group IDs and a list of ID numbers. getGroupIdList reads bit j of
 * byte i as ID 8*i+j+1, and generateGroupAddress does the reverse from node SIDs, putting a length
 * byte in front of the bitmap.
 */
package cn.com.bradenia.ihouse.protocol.ApplicationProtocol.group;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * 以位的形式表示组ID
 * 如 GID = 0x03, 长度为1字操作, 表示 GroupID 1、2被使用
 *
 */
public class BitRepresentStrategy implements GroupRepresentStrategy{

	@Override
	public List<Integer> getGroupIdList(byte[] data) {
		List<Integer> gidList = new ArrayList<Integer>();
		if(data == null)
		{
			throw new IllegalArgumentException("data is null");
		}
		// IDs start at 1 and advance once per bit whether the bit is set or not, so data {0x03,
		// 0x80} yields 1, 2 and 16.
		int gid = 1;
		
		for(int i = 0;i < data.length;i++)
		{
			for(int j = 0;j < 8;j++)
			{
				byte tmp = (byte)(1<<j);
				if((data[i] & tmp) != 0)
				{
					gidList.add(gid);
				}
				gid++;
			}
		}
		
		return gidList;
	}
	
	public static byte[] generateGroupAddress(List<PlcNodeInfo> nodes)
	{
		byte GID[] = new byte[256];
		int gidLen = 0;
		
		for(PlcNodeInfo node : nodes)
		{
			// 8 * 0x3F = 504 is the highest ID that 63 bitmap bytes can hold; larger SIDs are
			// logged and dropped.
			if(node.SID > 8 * 0x3F)
			{
				DBGMessage.println(0, "" + node.SID);
				continue;
			}
			
			int index = (node.SID - 1) / 8;
			if((index+1) > gidLen)
			{
				gidLen = index + 1;
			}
			
			GID[index] |= 1 <<((node.SID - 1) % 8 );
				
		}

		// With gidLen at most 63, the leading length byte keeps its top two bits clear, which
		// GroupContext reads as type 0, the bit form; SIDs 1 and 10 give {0x02, 0x01, 0x02}.
		ByteBuffer buffer = ByteBuffer.allocate(1 + gidLen);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put((byte)gidLen);
		buffer.put(GID, 0, gidLen);
		
		return buffer.array();
	}
	
	public static void main(String[] argv)
	{
		BitRepresentStrategy bitStrategy = new BitRepresentStrategy();
		List<Integer> gidList = bitStrategy.getGroupIdList(new byte[]{});
		for(int i = 0;i < gidList.size();i++)
		{
			System.out.println(gidList.get(i));
		}
	}

}
