/*
 * AppBody command bytes, both within the three bits getCmd keeps.
 */
package cn.com.bradenia.ihouse.protocol.ApplicationProtocol;

public interface IAppBodyCMD {

	public final static byte GET = 0x02;
	
	public final static byte SET = 0x07;
}
