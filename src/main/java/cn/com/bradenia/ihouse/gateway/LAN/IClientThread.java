package cn.com.bradenia.ihouse.gateway.LAN;

import java.io.IOException;

/**
 * Start, stop and running check shared by the TCP and UDT client threads.
 */
public interface IClientThread {
	void closeThread() throws InterruptedException, IOException;
	void startThread();
	boolean isActive();
}
