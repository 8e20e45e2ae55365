/*
 * A device with an id, name, type, aid, channel and room id. It can only be built through the
 * static factories because the constructor is private. The partial factories fill unknown ints
 * with -1 and strings with "", so equals and hashCode can dereference name, type and rid. Every
 * field except id has a setter, and setting one changes equals and hashCode.
 */
package cn.com.bradenia.ihouse.SQLite;

public class VirtualDevice
{
	// virtual device private data
	private int id;
	private String name;
	private String type;
	private int aid;
	private int channel;
	private String rid;

	// static methods to create virtual device instance
	public static VirtualDevice createVirtualDeviceById(int id)
	{
		// Id-only form: aid and channel are -1 and the strings are empty.
		return new VirtualDevice(id, -1, -1, "", "", "");
	}

	public static VirtualDevice createVirtualDeviceByAid(int aid)
	{
		// Aid-only form: id and channel are -1.
		return new VirtualDevice(-1, aid, -1, "", "", "");
	}

	public static VirtualDevice createVirtualDeviceByAidChannel(int aid, int channel)
	{
		return new VirtualDevice(-1, aid, channel, "", "", "");
	}

	public static VirtualDevice createVirtualDevice(int id, int aid, int channel)
	{
		return new VirtualDevice(id, aid, channel, "", "", "");
	}

	/**
	 * Null strings become "" because equals and hashCode call methods on name, type and rid.
	 */
	public static VirtualDevice createVirtualDevice(int id, int aid, int channel, String name, String type, String rid)
	{
		String tmpName = (name == null) ? "" : name;
		String tmpType = (type == null) ? "" : type;
		String tmpRid = (rid == null) ? "" : rid;

		return new VirtualDevice(id, aid, channel, tmpName, tmpType, tmpRid);
	}

	// return field value of virtual device
	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return this.type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public int getAid()
	{
		return this.aid;
	}

	public void setAid(int aid)
	{
		this.aid = aid;
	}

	public int getChannel()
	{
		return this.channel;
	}

	public void setChannel(int channel)
	{
		this.channel = channel;
	}

	public String getRid()
	{
		return this.rid;
	}

	public void setRid(String rid)
	{
		this.rid = rid;
	}

	public int getId()
	{
		return this.id;
	}

	// private constructor
	private VirtualDevice(int id, int aid, int channel, String name, String type, String rid)
	{
		this.id = id;
		this.name = name;
		this.type = type;
		this.aid = aid;
		this.channel = channel;
		this.rid = rid;
	}

	@Override
	public String toString()
	{
		// A trailing comma is printed before the closing bracket.
		return "VirtualDevice[" + id + "," + name  + "," + type  + "," + aid  + "," + channel  + "," + rid + "," + "]";
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		VirtualDevice other = (VirtualDevice) obj;
		// The fields are compared in order, and the first difference returns false.
		if (id != other.id)
			return false;
		if (this.name.compareTo(other.name) != 0)
			return false;
		if (this.type.compareTo(other.type) != 0)
			return false;
		if (this.aid != other.aid)
			return false;
		if (this.channel != other.channel)
			return false;
		if (this.rid.compareTo(other.rid) != 0)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Example with id 5, empty strings, aid 2 and channel 1: 17 becomes 5+527=532, then
		// 2+31*532=16494, then 1+31*16494=511315.
		int result = 17;
        result = id + 31*result;

        for(int i=0; i<name.length(); i++)
        	result = name.charAt(i) + 31*result;

        for(int i=0; i<type.length(); i++)
        	result = type.charAt(i) + 31*result;

        result = aid + 31*result;
        result = channel + 31*result;

        for(int i=0; i<rid.length(); i++)
        	result = rid.charAt(i) + 31*result;

        return result;
	}

}
