/*
 * Lets any body type serialise itself to raw frame bytes.
 */
package cn.com.bradenia.ihouse.protocol.ApplicationProtocol;

public interface IBody {
	byte[] getBytes();
}
