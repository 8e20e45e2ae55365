package cn.com.bradenia.ihouse.main;

import static cn.com.bradenia.ihouse.gateway.box.PlcChip.op;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.gateway.box.PlcChip;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.ApplicationProtocol;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PLC jobs from the program's own start, with the test playing the chip on the adapter's port. */
@RunWith(RobolectricTestRunner.class)
public class PlcJobsTest {
	private static final byte[] LAMP = { 1, 2, 3, 4, 5, 6, 7, 8 };
	private final PlcChip chip = new PlcChip();

	@Before
	public void start() throws Exception {
		chip.start().login();
	}

	@After
	public void stop() throws Exception {
		chip.stop();
	}

	/** cmd, then items: DID (little-endian), length, data. */
	static byte[] body(int cmd, Object... didData) {
		ByteBuffer b = ByteBuffer.allocate(200).put((byte) cmd);
		for (int i = 0; i < didData.length; i += 2) {
			byte[] d = (byte[]) didData[i + 1];
			b.put(ToolFunc.short2byteLittleEndian((short) (int) (Integer) didData[i])).put((byte) d.length).put(d);
		}
		return Arrays.copyOf(b.array(), b.position());
	}

	@Test
	public void job1NetworkStartUp() throws Exception {
		chip.send(0x20, op(0x90, new byte[] { 1 }));
		chip.expect(0x20, 0x11);
		chip.request(18, 7, 1, 0x0A000001, body(2, 0xC012, new byte[] { 1 }));
		Payload p = chip.reply(5000);
		assertEquals(0x0101, PlcChip.errCode(p));
		PlcNodeInfo n = PlcChip.node(0x0A000001, 5, null);
		chip.send(0x20, op(0x91, PlcChip.chipInfo()));
		chip.expect(0x20, 0x50);
		chip.send(0x02, null);
		byte[] notify = chip.expect(0x11, -1).getPayload();
		assertArrayEquals(Arrays.copyOf(PlcChip.EID, 4), Arrays.copyOfRange(notify, 2, 6));
		chip.send(0x02, null);
		chip.expect(0x21, 0x01);
		InterfaceProtocol q = chip.expect(0x21, 0x10, 45000);
		assertNotNull(q);
		ApplicationProtocol ap = chip.answer(q, body(2, 1, LAMP));
		assertEquals(n.AID, ap.getTaid());
		chip.answerAll(20000);
		assertArrayEquals(LAMP, PlcBundle.getDevSQLite().searchPlcNodeUserInfo("AID", n.AID).TYPE);
	}
}
