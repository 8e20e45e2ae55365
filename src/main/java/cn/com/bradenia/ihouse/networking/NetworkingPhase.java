/*
 * One step of PLC networking: it builds its request and names the step that follows.
 */
package cn.com.bradenia.ihouse.networking;

import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;

public interface NetworkingPhase {

	public InterfaceProtocol request() throws Exception;
	public void nextPhase();
	
}
