/*
 * Maps a one-byte function code to a named constant; getItem scans the values in order, logs the
 * matched name through DBGMessage on each hit and returns null when no code matches.
 */
package cn.com.bradenia.ihouse.protocol.mina;

import cn.com.bradenia.ihouse.util.DBGMessage;

public enum FunCodeEnum
{
	KEEP_LIVE((byte) 0x02, "Keep Live"),
	NOTICE_LOGIN_TCPSERVER((byte) 0x03, "NOTICE_LOGIN_TCPSERVER"),//通知登录TCP服务器
    AUTHENTICATION((byte) 0x06, "AUTHENTICATION"),	//认证
    NOTICE_CLIENT_OFFLINE((byte) 0x07, "NOTICE_CLIENT_OFFLINE"),	//告知断开连接
    
    /**
     * The byte cast makes this code -1 as a signed byte, which is the value getItem's byte
     * comparison matches.
     */
    FORWARD((byte) 0xFF, "forward")
    ;

	private byte _code;
	private String _value;

	private FunCodeEnum(byte code, String value)
	{
		this._code = code;
		this._value = value;
	}

	public String getValue()
	{
		return _value;
	}
	
	public byte getCode(){
		return _code;
	}
	
	public static FunCodeEnum getItem(byte code)
	{
		for (FunCodeEnum fc : values())
		{
			if (fc._code == code)
			{
				DBGMessage.println(fc._value);
				return fc;
			}
		}
		return null;
	}
}
