/*
 * Passes a body through unchanged: parse wraps the given array and getBytes returns that same
 * array.
 */
package cn.com.bradenia.ihouse.protocol.ApplicationProtocol;

public class TransparentBody implements IBody {

	private byte[] _body;
	
	public TransparentBody(byte[] body){
		_body = body;
	}
	
	@Override
	public byte[] getBytes() {
		return _body;
	}

	public static TransparentBody parse(byte[] body){
		return new TransparentBody(body);
	}
}
