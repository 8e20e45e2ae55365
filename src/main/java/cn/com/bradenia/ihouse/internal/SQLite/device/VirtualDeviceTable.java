/*
 * Persists virtual devices in the VirtualDevice table, where a row is identified by its id, aid
 * and channel together. Adding uses REPLACE, so writing the same key again overwrites the row.
 * Delete and query take a VirtualDevice as a filter in which -1 for id, aid or channel means that
 * column is not constrained, and a channel filter is only accepted together with an aid. Reads go
 * through the private getVirtualDevice(String), which maps the first row of a query by column
 * position.
 */
package cn.com.bradenia.ihouse.internal.SQLite.device;

import android.database.Cursor;

import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.SQLite.VirtualDevice;
import cn.com.bradenia.ihouse.internal.SQLite.AbstractTable;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

public class VirtualDeviceTable extends AbstractTable
{

	public VirtualDeviceTable(DatabaseHelper helper)
	{
		super("VirtualDevice", helper);
	}

	@Override
	protected String getCreateTableSql()
	{
		// The composite primary key is what makes REPLACE in addVirtualDevice overwrite instead of
		// adding a duplicate.
		return "CREATE TABLE [VirtualDevice] ("
				+ "[id] INTEGER, "
				+ "[name] TEXT,"
				+ "[type] TEXT,"
				+ "[aid] INTEGER,"
				+ "[channel] INTEGER, "
				+ "[rid] TEXT,"
				+ "PRIMARY KEY ([id],[aid],[channel])"
				+ ");";
	}

	/**
	 * description : 添加虚拟设备。
	 * @param virtualDevice 需要添加的虚拟设备
	 */
	public void addVirtualDevice(VirtualDevice virtualDevice) throws SQLiteException
	{
		if ( virtualDevice == null )
		{
			DBGMessage.println(1, "virtualDevice is null!");
			return;
		}
		
		// REPLACE removes any row with the same id, aid and channel and inserts the new one, so
		// every column is overwritten, including with null names, types or rids.
		String sql = "REPLACE INTO [VirtualDevice] VALUES(?1,?2,?3,?4,?5,?6)";   // 只能更新和添加不能删除
		List<Object> list = new ArrayList<Object>();
		list.add(virtualDevice.getId());
		list.add(virtualDevice.getName());
		list.add(virtualDevice.getType());
		list.add(virtualDevice.getAid());
		list.add(virtualDevice.getChannel());
		list.add(virtualDevice.getRid());
		helper.do_exec(sql, list.toArray());
	}

	/**
	 * description : 删除虚拟设备
	 * id不为-1时按id删除；aid不为-1时再加上aid条件；channel不为-1时（此时aid一定不为-1）再加上channel条件
	 * @param virtualDevice 包含删除条件的虚拟设备
	 */
	public void deleteVirtualDevice(VirtualDevice virtualDevice) throws SQLiteException
	{
		// The filter object is dereferenced directly, so it must not be null.
		int id = virtualDevice.getId(); 
		int aid = virtualDevice.getAid(); 
		int channel = virtualDevice.getChannel();
		
		// A channel only has meaning together with an aid, so a channel filter without one is
		// rejected before any SQL runs.
		if(aid == -1 &&  channel != -1)
			throw new IllegalArgumentException("aid == -1 && channel != -1");

		String sql = "DELETE FROM [VirtualDevice] WHERE ";
		String tailSql = "";

		// Examples: id 3 with aid -1 gives "id = 3"; id 3, aid 7, channel 2 gives "id = 3 AND aid
		// = 7 AND channel = 2"; id -1 with aid 7 gives "aid = 7".
		if(id != -1){
			tailSql = "id = " + id;
		}
		if(aid != -1){
			if(id != -1){
				tailSql += " AND ";
			}
			tailSql += "aid = " + aid;
			
			if(channel != -1)
				tailSql += " AND channel = " + channel;
		}
		helper.do_exec(sql + tailSql);
	}

	/**
	 * 删除aid为 @param aid 的所有虚拟设备
	 */
	public void deleteVirtualDeviceByAid(int aid) throws SQLiteException
	{
		String sql= "DELETE FROM [VirtualDevice] WHERE aid =" + aid;
		helper.do_exec(sql);
	}
	
	/**
	 * 删除rid为 @param rid 的所有虚拟设备
	 */
	public void deleteVirtualDeviceByRid(String rid) throws SQLiteException
	{
		// String.valueOf turns a null rid into the text "null"; single quotes are doubled so the
		// rid stays one literal.
		String sql= "DELETE FROM [VirtualDevice] WHERE rid ='" + String.valueOf(rid).replace("'", "''")+"'";
		helper.do_exec(sql);
	}
	
	/**
	 * 删除表中所有的虚拟设备
	 */
	public void deleteAllVirtualDevice() throws SQLiteException
	{
		String sql = "DELETE FROM [VirtualDevice]";
		helper.do_exec(sql);
	}
	
	/**
	 * description : 按id、aid、channel更新数据库中虚拟设备的name、type、rid，
	 * 只更新不为null的字段。
	 * @param virtualDevice 需要更新的虚拟设备
	 */
	public void updateVirtualDevice(VirtualDevice virtualDevice) throws SQLiteException
	{
		// All three key fields are matched literally, so the object must carry the exact id, aid
		// and channel of a stored row; with no match the updates change nothing.
		int id = virtualDevice.getId(); 
		String name = virtualDevice.getName(); 
		String type = virtualDevice.getType(); 
		int aid = virtualDevice.getAid(); 
		int channel = virtualDevice.getChannel();
		String rid = virtualDevice.getRid(); 
		
		// Each non-null field is written by its own UPDATE, and null fields keep their stored
		// values.
		if(name != null){
			updateRecord(id, aid, channel, "name", name);
		}
		
		if(type != null){
			updateRecord(id, aid, channel, "type", type);
		}
		
		if(rid != null){
			updateRecord(id, aid, channel, "rid", rid);
		}
	}
	
	private void updateRecord(int id, int aid, int channel,String columnName ,String value) throws SQLiteException
	{
		// Unlike the delete and query filters, -1 here is not a wildcard and only matches rows
		// stored with -1.
		String sql = "UPDATE [VirtualDevice] SET " + columnName +" = " + "'"+value.replace("'", "''")+"'"+" WHERE id = " + id + " AND aid = "+ aid + " AND channel = "+ channel;
		helper.do_exec(sql);
	}
	
	/*
	 * description : 返回符合条件的虚拟设备
	 * id不为-1时按id查询；aid不为-1时再加上aid条件；channel不为-1时（此时aid一定不为-1）再加上channel条件
	 * return 虚拟设备列表集合
	 */
	public List<VirtualDevice> getVirtualDevice(VirtualDevice virtualDevice) throws SQLiteException
	{
		List<VirtualDevice> list = new ArrayList<VirtualDevice>();
		
		int id = virtualDevice.getId(); 
		int aid = virtualDevice.getAid(); 
		int channel = virtualDevice.getChannel();
		
		if(aid == -1 &&  channel != -1)
			throw new IllegalArgumentException("aid == -1 && channel != -1");
		
		// The filter is built the same way as in deleteVirtualDevice, then rows are fetched one
		// per offset. Rows that disappear between the count and a fetch are skipped.
		String sql = "SELECT COUNT(*) FROM [VirtualDevice] WHERE " ;
				String tailSql ="";
		if(id != -1){
			tailSql = "id = " + id;
		}
		if(aid != -1){
			if(id != -1){
				tailSql += " AND ";
			}
			tailSql += "aid = " + aid;
			
			if(channel != -1)
			tailSql += " AND channel = " + channel;
		}
		// Counting with the same filter bounds the per-offset loop; a fetch that finds nothing is
		// skipped.
		int numb = helper.do_search_return_int(sql + tailSql);

		for (int i = 0; i < numb; i++)
		{
			sql = "SELECT * FROM [VirtualDevice] WHERE " + tailSql;
			sql += " LIMIT 1" + " OFFSET " + i;
			VirtualDevice virtualDevice1 = getVirtualDevice(sql);
			if (virtualDevice1 != null)
				list.add(virtualDevice1);
		}
		return list;
	}

	/*
	 * description : 返回所有的虚拟设备。
	 * return 返回所有的虚拟设备列表集合
	 */
	public List<VirtualDevice> getAllVirtualDevice() throws SQLiteException
	{
		List<VirtualDevice> list = new ArrayList<VirtualDevice>();
		
		String sql = "SELECT COUNT(*) FROM [VirtualDevice]";
		// Every row is read one offset at a time, so rows changed between the count and the reads
		// may be missed.
		int numb = helper.do_search_return_int(sql);
		
		for (int i = 0; i < numb; i++)
		{
			sql = "SELECT * FROM [VirtualDevice]";
			sql += " LIMIT 1" + " OFFSET " + i;
			
			VirtualDevice vd = getVirtualDevice(sql);
			if(vd != null)
				list.add(vd);
		}
		return list;
	}
	
	/*
	 * description : 根据@param sql返回给定的虚拟设备，如果没有则回返回null。
	 * return 返回给定的虚拟设备
	 */
	private VirtualDevice getVirtualDevice(String sql) throws SQLiteException
	{
		VirtualDevice virtualDevice = null;
		Cursor c = helper.getReadableDatabase().rawQuery(sql, null); 		// 读取模式
		if( c.moveToNext() )
		{
			int column = 0;
			int id = c.getInt(column++);
			String name = c.getString(column++);
			String type = c.getString(column++);
			int aid = c.getInt(column++);
			int channel = c.getInt(column++);
			String rid = c.getString(column++);
			// Columns are read in table order (id, name, type, aid, channel, rid), but
			// createVirtualDevice takes them as id, aid, channel, name, type, rid.
			virtualDevice = VirtualDevice.createVirtualDevice(id,aid,channel,name,type,rid);

			c.close();
		}
		else
		{
			c.close();
		}
		return virtualDevice;
	}
}
