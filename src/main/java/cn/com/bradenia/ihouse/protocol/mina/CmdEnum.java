/*
 * Maps a one-byte command code to a named command; getItem scans the values in order and returns
 * null for a code that is not listed.
 */
package cn.com.bradenia.ihouse.protocol.mina;

public enum CmdEnum
{
	CONTRAL((byte)0x05, "Contral"),
	FORWARD((byte)0x06, "Forword")
    ;

	private byte _type;
	private String _value;

	private CmdEnum(byte type, String value)
	{
		this._type = type;
		this._value = value;
	}

	public byte getType()
	{
		return _type;
	}

	public String getValue()
	{
		return _value;
	}

	
	public static CmdEnum getItem(byte type)
	{
		for (CmdEnum ce : values())
		{
			if (ce._type == type)
			{
				return ce;
			}
		}
		return null;
	}
	
}
