/*
 * Holds a fixed number of AID entries, at most 16 when parsed, and converts them to and from a
 * wire form of one count byte followed by each entry. Each entry is a node-type byte, then a byte
 * packing a three-bit authentication flag above a five-bit AID length, then that many AID bytes.
 * parse reads entries in sequence from the remaining bytes, using each entry's AID length to find
 * the next one. getBytes and getLength walk the same slots in the same order, and slots are filled
 * by index through parse or addItem.
 */
package cn.com.bradenia.ihouse.protocol.InterfaceProtocol;

import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.Arrays;

public class AID_LIST {
	public static class AID_LIST_ITEM{
		private byte TD;
		private byte AUTHENTICATE_FLAG;
		private byte[] AID;
		
		public AID_LIST_ITEM(){}
		
		
		
		/**
		 * AID holds whatever bytes ToolFunc.int2byteLittleEndian returns for aid; getBytes writes
		 * their count into the low five bits of the second byte.
		 */
		public AID_LIST_ITEM(byte nodeType,byte flag,int aid) {
			
			TD = nodeType;
			AUTHENTICATE_FLAG = flag;
			AID = ToolFunc.int2byteLittleEndian(aid);
		}



		public void setAuthenticateFlag(int flag)
		{
			// Only three bits fit above the five-bit length in the encoded byte, so flag 9 is
			// stored as 1.
			AUTHENTICATE_FLAG = (byte)(flag & 0x07);
		}
		public static AID_LIST_ITEM parse(byte[] data) throws Exception
		{
			AID_LIST_ITEM item = new AID_LIST_ITEM();
			int index = 0;

			// parse keeps only the low four bits of the node-type byte, while getBytes writes TD
			// as stored.
			item.TD = (byte)(data[index++]&0x0F);
			
			// 高3位为认证标志, 低5位为AID长度
			int aidLen = data[index++]&0xFF;
			item.AUTHENTICATE_FLAG = (byte) (aidLen>>5);
			// A length other than 4 is only logged, and parsing continues with the declared
			// length.
			if((aidLen&0x1F) != 4)
			{
				DBGMessage.println(1, "");
			}
			// The end index is length + 2 because the AID starts after the two header bytes; for
			// {0,4,1,2,3,4} this copies bytes 2 to 5.
			item.AID = Arrays.copyOfRange(data, index, (aidLen&0x1F) + 2);
			return item;
		}
		public byte[] getBytes()
		{
			byte[] data = new byte[getLength()];
			int index = 0;
			data[index++] = TD;
			// Shifting the flag by 5 and adding the length rebuilds the byte that parse splits;
			// flag 1 with 4 AID bytes gives 0x24.
			data[index++] = (byte)((AUTHENTICATE_FLAG<<5) + AID.length);
			System.arraycopy(AID, 0, data, index, AID.length);
			index += AID.length;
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
			AID_LIST_ITEM other = (AID_LIST_ITEM) obj;
			if(TD != other.TD)
			{
				return false;
			}
			if(AUTHENTICATE_FLAG != other.AUTHENTICATE_FLAG)
			{
				return false;
			}
			if(!Arrays.equals(AID, other.AID))
			{
				return false;
			}
			return true;

		}



		/**
		 * A null AID encodes as just the two header bytes.
		 */
		private int getLength()
		{
			if(AID == null)
			{
				return 2;
			}
			else
			{
				return 2 + AID.length;
			}
		}
	}

	private AID_LIST_ITEM[] _items;
	public AID_LIST(int aidNumb)
	{
		_items = new AID_LIST_ITEM[aidNumb];
	}
	
	/**
	 * An index past the end gives null instead of an exception; a slot that was never filled is
	 * also null.
	 */
	public AID_LIST_ITEM get(int index)
	{
		if(index >= _items.length)
		{
			return null;
		}
		return _items[index];
	}
	
	public int getAidNumber()
	{
		return _items.length;
	}
	
	public byte[] getAid(int index) throws Exception
	{
		if(index < 0 || index >= _items.length)
		{
			throw new Exception("index is wrong");
		}
		return _items[index].AID;
	}
	
	public byte getTd(int index) throws Exception
	{
		if(index < 0 || index >= _items.length)
		{
			throw new Exception("index is wrong");
		}
		return _items[index].TD;
	}
	

	public void addItem(AID_LIST_ITEM item,int index) throws Exception
	{
		if(index < 0 || index >= _items.length)
		{
			throw new Exception("index is wrong");
		}
		_items[index] = item;
	}
	
	public static AID_LIST parse(byte[] data) throws Exception
	{
		int index = 0;
		
		// The count byte is read as signed, so values from 0x80 up are negative and are rejected
		// along with counts above 16.
		int aidNumb = data[index++];
		if(aidNumb < 0 || aidNumb > 16)
		{
			throw new Exception("");
		}
		
		AID_LIST list = new AID_LIST(aidNumb);
		for(int i = 0;i < aidNumb;i++)
		{
			// Only the next entry's two header bytes are checked here; its AID bytes are bounded
			// by the copy running to the end of data.
			if(index + 2 > data.length)
			{
				throw new Exception("data too short");
			}
			list._items[i] = AID_LIST_ITEM.parse(Arrays.copyOfRange(data, index, data.length));
			// Advancing by the AID length plus 2 lands index on the next entry's node-type byte.
			index += list._items[i].AID.length + 2;
		}
		
		return list;
	}
	
	public byte[] getBytes()
	{
		int index = 0;
		// 16 entries of at most 2 + 31 bytes plus the count byte come to 529 bytes, which fits the
		// 1000-byte scratch array; the array is then cut to the bytes written.
		byte[] data = new byte[1000];
		data[index++] = (byte)_items.length;
		for(int i = 0;i < _items.length;i++)
		{
			System.arraycopy(_items[i].getBytes(), 0, data, index, _items[i].getLength());
			index += _items[i].getLength();
		}
					
		data = Arrays.copyOf(data, index);
		
		return data;
	}
	
	public int getLength()
	{
		int len = 1;
		for(int i = 0;i < _items.length;i++)
		{
			len += _items[i].AID.length + 2;
		}
		
		return len;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AID_LIST other = (AID_LIST) obj;
		// Two lists match only when their counts are equal and their entries are equal pair by
		// pair in the same order.
		if(_items.length == other._items.length)
		{
			for(int i = 0;i < _items.length;i++)
			{
				if(!_items[i].equals(other._items[i]))
				{
					return false;
				}
			}
			
			return true;
		}
		return false;
	}
	public static void main(String[] args)
	{
		byte[] data = new byte[6];
		data[1] = 4;
		data[2] = 1;
		data[3] = 2;
		data[4] = 3;
		data[5] = 4;
		
		try {
			AID_LIST_ITEM item = AID_LIST_ITEM.parse(data);
			AID_LIST_ITEM item2 = AID_LIST_ITEM.parse(item.getBytes());
			assert item.equals(item2);
			
			byte[] data1 = new byte[7];
			data1[0] = 1;
			data1[2] = 4;
			data1[3] = 1;
			data1[4] = 2;
			data1[5] = 3;
			data1[6] = 4;
			
			AID_LIST list = parse(data1);
			assert list._items[0].equals(item);
			assert list.equals(parse(list.getBytes()));
			
			// Flag 1 changes the entry's second byte from 0x04 to 0x24 in the printed bytes.
			list.get(0).setAuthenticateFlag(1);
			DBGMessage.printMsg("AID authen false : ", list.getBytes());
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		}
	}
}
