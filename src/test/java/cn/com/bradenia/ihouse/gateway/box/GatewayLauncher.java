package cn.com.bradenia.ihouse.gateway.box;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs the gateway in its host, Robolectric, with the stand-ins that
 * para.db points at, until -Dgateway.seconds have passed (0: no limit) or the file
 * -Dgateway.detach (default target/detach) appears; then the adapter is detached.
 * Not a test: surefire runs it only when named with -Dtest=GatewayLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayLauncher {

	@Test
	public void run() throws Exception {
		long seconds = Long.getLong("gateway.seconds", 0);
		File detach = new File(System.getProperty("gateway.detach", "target/detach"));
		detach.delete();

		GatewayHost host = new GatewayHost();
		host.start();
		System.out.println("gateway: UDP 7001 (STUN login, UDT), TCP 8999 (LAN), TCP 127.0.0.1:"
				+ Integer.getInteger("pl2303.port", 9300) + " (USB adapter: play the PLC chip here)");
		System.out.println("detach the adapter to stop: touch " + detach.getPath());

		long end = System.currentTimeMillis() + seconds * 1000;
		while (!detach.exists() && (seconds == 0 || System.currentTimeMillis() < end)) {
			Thread.sleep(200);
		}
		host.detach();
		host.awaitStop();
		System.out.println("gateway stopped");
	}
}
