/*
 * Turns each byte of the group payload into one group ID from 0 to 255, keeping order and
 * duplicates; a null array throws and an empty one gives an empty list.
 */
package cn.com.bradenia.ihouse.protocol.ApplicationProtocol.group;

import java.util.ArrayList;
import java.util.List;

/**
 * 以一个字节的形式表示GID
 * 如 GID = 0x01, 长度为1字操作, 表示 GroupID 1被使用
 *
 */
public class OneByteRepresentStrategy implements GroupRepresentStrategy{

	@Override
	public List<Integer> getGroupIdList(byte[] data) {
		
		List<Integer> gidList = new ArrayList<Integer>();
		if(data == null)
		{
			throw new IllegalArgumentException("data is null");
		}
		
		for(int i = 0;i < data.length;i++)
		{
			// Masking with 0xFF keeps bytes such as 0x80 from becoming negative, so 0x80 gives
			// 128.
			gidList.add(data[i] & 0xFF);
		}
		
		return gidList;
	}
	
	public static void main(String[] argv)
	{
		OneByteRepresentStrategy strategy = new OneByteRepresentStrategy();
		List<Integer> gidList = strategy.getGroupIdList(new byte[]{});
		for(int i = 0;i < gidList.size();i++)
		{
			System.out.println(gidList.get(i));
		}
	}

}
