/*
 * Decodes a group field whose first byte holds a type in its top two bits and a byte count in its
 * low six. It then hands the bytes that follow to the strategy class that GroupTypeEnum names for
 * that type, created by class name through ObjectFactory. The _strategy field is replaced on every
 * call.
 */
package cn.com.bradenia.ihouse.protocol.ApplicationProtocol.group;

import cn.com.bradenia.ihouse.util.ObjectFactory;

import java.util.Arrays;
import java.util.List;

public class GroupContext {
	private GroupRepresentStrategy _strategy;
	
	public List<Integer> getGroupIdList(byte[] data,int start,int len) throws Exception
	{
		int index = start;
		// 首字节高2位为类型, 低6位为长度
		int type  = ((data[index]&0xFF) >>> 6);
		int glen = data[index++] & 0x3F;
		// index already points past the header, so this requires start + 1 + glen <= len; with
		// start 0, len is the total byte count.
		if(glen + index > len)
		{
			throw new IllegalArgumentException("data too short : glen + index > len");
		}
		GroupTypeEnum groupType = GroupTypeEnum.getItem(type);
		if(groupType == null)
		{
			throw new IllegalArgumentException("group type not find!!!, type = " + type);
		}
		
		_strategy = (GroupRepresentStrategy)ObjectFactory.create(GroupContext.class.getClassLoader(),groupType.getValue());
		if(_strategy == null)
		{
			throw new Exception("something error");
		}
		
		// The copy leaves out the header byte, so the strategy sees only the payload bytes.
		return _strategy.getGroupIdList(Arrays.copyOfRange(data, start+1, start+1+glen));
	}
	
	public static void main(String[] argv) throws Exception
	{
		GroupContext context = new GroupContext();
		
		// 0x01 is type 0 with 1 byte, giving 1; below, 0x42 is type 1 with 2 bytes, giving 1 5,
		// and 0x02 is type 0 with 2 bytes, giving 1 2 16.
		byte[] data = new byte[]{(byte) 0x01,(byte)0x01};
		List<Integer> list = context.getGroupIdList(data, 0,data.length);
		context.print(list);
		
		
		data = new byte[]{(byte)0x42,0x01,0x05};
		list = context.getGroupIdList(data, 0,data.length);
		context.print(list);
		
		data = new byte[]{(byte)0x02,0x03,(byte)0x80};
		list = context.getGroupIdList(data, 0,data.length);
		context.print(list);
		
		// 0x84 is type 2 with 4 bytes, read as the 16-bit values 259 and 19.
		data = new byte[]{(byte)0x84,0x03,0x01,0x13,0x00};
		list = context.getGroupIdList(data, 0,data.length);
		context.print(list);
		
		// 0xa4 declares type 2 with 36 bytes while len is 1, so the length check throws and its
		// message is printed.
		data = new byte[]{(byte)0xa4,0x00,0x00};
		try
		{
			list = context.getGroupIdList(data, 0,1);
		}
		catch(IllegalArgumentException e)
		{
			System.out.println(e.getMessage());
		}

		
	}
	
	private void print(List<Integer> list)
	{
		for(int i = 0;i < list.size();i++)
		{
			System.out.print(String.valueOf(list.get(i)) + " ");
		}
		System.out.println();
	}

}
