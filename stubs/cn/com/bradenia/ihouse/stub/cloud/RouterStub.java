package cn.com.bradenia.ihouse.stub.cloud;

import cn.com.bradenia.ihouse.util.DBGMessage;

import com.bradenia.router.ipc.proto.GatewayInfo;
import com.bradenia.router.ipc.proto.IpsAndToken;
import com.bradenia.router.ipc.proto.MobileInfo;
import com.bradenia.router.ipc.proto.RouterProtocol;
import com.bradenia.router.ipc.proto.ServiceException;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the cloud router (entry server, a sign-in server that can't be had): a plain server
 * on 127.0.0.1 over the project's own MinaServer, RouterProtocol and SSL. A login gets the bridge
 * stand-in's address "127.0.0.1:port", a fresh token that bridge then accepts for that gid, and the
 * router's own address list. failNext(n, code) makes the next n gateway logins answer with a
 * ServiceException of that code instead.
 */
public class RouterStub implements RouterProtocol {

	public final AtomicInteger gatewayLogins = new AtomicInteger();
	private final AtomicInteger failures = new AtomicInteger();
	private volatile int errorCode;
	private final BridgeStub bridge;
	private final StubServer server;

	public RouterStub(byte[] keyStore, String passwd, BridgeStub bridge) {
		this.bridge = bridge;
		server = new StubServer(keyStore, passwd, RouterProtocol.class, this);
	}

	public void start(int port) {
		server.start(port);
	}

	public void stop() {
		server.stop();
	}

	public void failNext(int count, int code) {
		errorCode = code;
		failures.set(count);
	}

	@Override
	public IpsAndToken requestGatewayLogin(GatewayInfo gatewayInfo) throws ServiceException {
		gatewayLogins.incrementAndGet();
		DBGMessage.println(2, "router: gateway login " + gatewayInfo.getGid());
		if (failures.getAndDecrement() > 0) {
			ServiceException e = new ServiceException();
			e.setErrorCode(errorCode);
			e.setDescription("refused by the router stand-in");
			throw e;
		}
		failures.set(0);
		return answer(gatewayInfo.getGid());
	}

	@Override
	public IpsAndToken requestMobileLogin(MobileInfo mobileInfo) throws ServiceException {
		return answer(mobileInfo.getGid());
	}

	private IpsAndToken answer(long gid) {
		return new IpsAndToken("127.0.0.1:" + bridge.getPort(), bridge.issueToken(gid),
				Arrays.asList("127.0.0.1:" + server.getPort()));
	}
}
