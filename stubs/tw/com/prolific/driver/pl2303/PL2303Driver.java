package tw.com.prolific.driver.pl2303;

import android.content.Context;
import android.hardware.usb.UsbManager;

import cn.com.bradenia.ihouse.util.DBGMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plain stand-in for the Prolific PL2303 USB serial adapter driver (no registry serves it), with
 * only the members the gateway calls. It carries the serial bytes to and from a loopback TCP port:
 * it listens on 127.0.0.1 at the port named by the system property "pl2303.port" (default 9300),
 * and whoever connects (a test, or a person with nc) plays the PLC chip with the interface
 * protocol frames. It does not answer for the chip itself. The adapter counts as connected while
 * a peer is connected; a new peer replaces the previous one. GPIO values are only recorded and
 * logged.
 */
public class PL2303Driver {

	private final static String TAG = PL2303Driver.class.getSimpleName();
	private static final String PORT_PROPERTY = "pl2303.port";
	private static final int READ_TIMEOUT = 100;

	public enum BaudRate {
		B9600, B19200, B115200
	}

	private ServerSocket server;
	private volatile Socket peer;
	private volatile boolean ended = false;
	private final boolean[] gpioEnabled = new boolean[4];
	private final int[] gpioValue = new int[4];
	private final Object lock = new Object();
	/** Every GPIO value set, as "port=value", oldest first: whoever plays the chip sees its reset line here. */
	public static final List<String> GPIO_LOG = Collections.synchronizedList(new ArrayList<String>());

	public PL2303Driver(UsbManager manager, Context ctx, String permission) {
		int port = Integer.getInteger(PORT_PROPERTY, 9300);
		try {
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
			DBGMessage.println(TAG + " listening on 127.0.0.1:" + port);
			Thread acceptor = new Thread(new Runnable() {
				public void run() { accept(); }
			}, TAG + "-accept");
			acceptor.setDaemon(true);
			acceptor.start();
		} catch (IOException e) {
			DBGMessage.println(0, TAG + " cannot listen on port " + port + " : " + e.getMessage());
			server = null;
		}
	}

	private void accept() {
		while (!ended) {
			try {
				Socket s = server.accept();
				s.setSoTimeout(READ_TIMEOUT);
				DBGMessage.println(TAG + " chip connected from " + s.getRemoteSocketAddress());
				synchronized (lock) {
					close(peer);
					peer = s;
					lock.notifyAll();
				}
			} catch (IOException e) {
				if (!ended)
					DBGMessage.println(0, TAG + " accept : " + e.getMessage());
			}
		}
	}

	private static void close(java.io.Closeable c) {
		try { if (c != null) c.close(); } catch (IOException e) { }
	}

	/** The USB host feature: present when the loopback port could be opened. */
	public boolean PL2303USBFeatureSupported() { return server != null; }

	public boolean isConnected() {
		Socket s = peer;
		return !ended && s != null && !s.isClosed();
	}

	/** Finding the adapter means a peer is connected; there is nothing else to enumerate. */
	public boolean enumerate() { return isConnected(); }

	public boolean PL2303Device_IsHasPermission() { return true; }

	public boolean PL2303Device_IsSupportChip() { return true; }

	public boolean InitByBaudRate(BaudRate baud, int timeout) {
		if (!isConnected())
			return false;
		DBGMessage.println(TAG + " baud rate " + baud);
		return true;
	}

	public int PL2303HXD_Enable_GPIO(int port, boolean enable) {
		if (ended || port < 0 || port >= gpioEnabled.length)
			return -1;
		gpioEnabled[port] = enable;
		DBGMessage.println(TAG + " gpio " + port + " enabled = " + enable);
		return 0;
	}

	public int PL2303HXD_Set_GPIO_Value(int port, int value) {
		if (ended || port < 0 || port >= gpioValue.length || !gpioEnabled[port])
			return -1;
		gpioValue[port] = value;
		GPIO_LOG.add(port + "=" + value);
		DBGMessage.println(TAG + " gpio " + port + " value = " + value);
		return 0;
	}

	/**
	 * Waits up to READ_TIMEOUT ms for bytes from the peer. Returns 0 when none came or the peer
	 * left, and -1 once the driver has ended.
	 */
	public int read(byte[] buf) {
		if (ended)
			return -1;
		Socket s = peer;
		if (s == null) {
			synchronized (lock) {
				try {
					if (peer == null)
						lock.wait(READ_TIMEOUT);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			return 0;
		}
		try {
			int n = s.getInputStream().read(buf);
			if (n >= 0)
				return n;
			DBGMessage.println(TAG + " chip disconnected");
		} catch (SocketTimeoutException e) {
			return 0;
		} catch (IOException e) {
			DBGMessage.println(0, TAG + " read : " + e.getMessage());
		}
		synchronized (lock) {
			if (peer == s) {
				close(s);
				peer = null;
			}
		}
		return 0;
	}

	public int write(byte[] buf, int len) {
		Socket s = peer;
		if (ended || s == null)
			return -1;
		try {
			s.getOutputStream().write(buf, 0, len);
			s.getOutputStream().flush();
			return len;
		} catch (IOException e) {
			DBGMessage.println(0, TAG + " write : " + e.getMessage());
			return -1;
		}
	}

	public void end() {
		ended = true;
		close(server);
		synchronized (lock) {
			close(peer);
			peer = null;
			lock.notifyAll();
		}
	}
}
