package cn.com.bradenia.ihouse.gateway.box;

import cn.com.bradenia.ihouse.gateway.cloud.CloudServer;
import cn.com.bradenia.ihouse.stub.cloud.BridgeStub;
import cn.com.bradenia.ihouse.stub.cloud.RouterStub;
import localserver.LocalServer;
import stun.StunServerStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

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

		byte[] keyStore = Files.readAllBytes(Paths.get("stubs/keys/cloud.p12"));
		StunServerStandIn stun = new StunServerStandIn();
		LocalServer localServer = new LocalServer();
		BridgeStub bridge = new BridgeStub(keyStore, CloudServer.CERT_PASSWD);
		RouterStub router = new RouterStub(keyStore, CloudServer.CERT_PASSWD, bridge);
		stun.start(3478);
		System.out.println("STUN server stand-in: UDP 127.0.0.1:3478");
		try {
			localServer.start(9100);
			System.out.println("local server stand-in: TCP 127.0.0.1:9100");
		} catch (Exception e) {
			localServer = null;
			System.out.println("local server: 127.0.0.1:9100 is taken, the one running there is used");
		}
		bridge.start(9201);
		router.start(9200);
		System.out.println("router stand-in: TCP 127.0.0.1:9200; bridge stand-in: TCP 127.0.0.1:9201, mobiles' text port 127.0.0.1:9202");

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
		router.stop();
		bridge.stop();
		if (localServer != null)
			localServer.stop();
		stun.stop();
		System.out.println("gateway stopped");
	}
}
