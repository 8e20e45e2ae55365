/*
 * Terminal phase marking networking as done; both methods only print a stack trace, and request
 * returns null, so nothing is sent.
 */
package cn.com.bradenia.ihouse.networking;

import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;

public class NetworkingSuccess implements NetworkingPhase {

	@Override
	public InterfaceProtocol request() {
		new Exception("this function will never be called").printStackTrace();
		return null;
	}
	
	@Override
	public void nextPhase() {
		new Exception("this function will never be called").printStackTrace();
	}

}
