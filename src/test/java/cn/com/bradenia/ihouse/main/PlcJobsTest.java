/*
 * Runs the gateway's PLC jobs end to end over PlcChip. Each test pushes frames into the program
 * with request, send, sendRaw or fromNode, and waits for what the program writes with expect and
 * reply. It answers node queries with answer or answerAll, then checks the reply payloads and the
 * rows in PlcBundle's device, timing and user-data databases. body() and join() build the frames,
 * sidOf() reads a SID back, and PlcChip.node() supplies the PlcNodeInfo a test addresses.
 */
package cn.com.bradenia.ihouse.main;

import static cn.com.bradenia.ihouse.gateway.box.PlcChip.op;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.bradenia.ihouse.SQLite.BodyInfrared;
import cn.com.bradenia.ihouse.SQLite.FreezeData;
import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.PlcTimingItem;
import cn.com.bradenia.ihouse.SQLite.PlcTimingTaskLog;
import cn.com.bradenia.ihouse.plcHandle.DayInit;
import cn.com.bradenia.ihouse.plcHandle.leakage.LeakageProtection;
import cn.com.bradenia.gateway.android.usb.UsbKeepLive;
import cn.com.bradenia.ihouse.util.TimerUtil;
import tw.com.prolific.driver.pl2303.PL2303Driver;
import cn.com.bradenia.ihouse.gateway.box.PlcChip;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.ApplicationProtocol;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.service.Payload;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PLC jobs from the program's own start, with the test playing the chip on the adapter's port. */
@RunWith(RobolectricTestRunner.class)
public class PlcJobsTest {
	/**
	 * Eight bytes used as a device type: answers to DID 1 queries carry them, and they are then
	 * expected as the node's stored user-info TYPE.
	 */
	private static final byte[] LAMP = { 1, 2, 3, 4, 5, 6, 7, 8 };
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own chip.
	 */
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
		// didData alternates an Integer DID and its byte[] data, so its count must be even;
		// position() gives the used length. Example: body(2, 1, LAMP) gives 2, then 1, 0, then 8
		// and the LAMP bytes, 12 bytes in all.
		ByteBuffer b = ByteBuffer.allocate(200).put((byte) cmd);
		for (int i = 0; i < didData.length; i += 2) {
			byte[] d = (byte[]) didData[i + 1];
			// The casts turn the boxed Integer into a short, so 0xC012 is written as 0x12, 0xC0,
			// the order job 7's event data shows.
			b.put(ToolFunc.short2byteLittleEndian((short) (int) (Integer) didData[i])).put((byte) d.length).put(d);
		}
		return Arrays.copyOf(b.array(), b.position());
	}

	@Test
	public void job1NetworkStartUp() throws Exception {
		chip.expect(0x20, 0x11);
		chip.request(18, 7, 1, 0x0A000001, body(2, 0xC012, new byte[] { 1 }));
		Payload p = chip.reply(5000);
		// A request made before the chip has answered the program's first frame is refused with
		// error 0x0101 instead of being forwarded.
		assertEquals(0x0101, PlcChip.errCode(p));
		PlcNodeInfo n = PlcChip.node(0x0A000001, 5, null);
		chip.send(0x20, op(0x91, PlcChip.chipInfo((short) 0)));
		chip.expect(0x20, 0x50);
		chip.send(0x02, null);
		// Bytes 2 to 5 of this frame must repeat the first four bytes of PlcChip.EID.
		byte[] notify = chip.expect(0x11, -1).getPayload();
		assertArrayEquals(Arrays.copyOf(PlcChip.EID, 4), Arrays.copyOfRange(notify, 2, 6));
		chip.send(0x02, null);
		chip.expect(0x21, 0x01);
		InterfaceProtocol q = chip.expect(0x21, 0x10, 45000);
		assertNotNull(q);
		ApplicationProtocol ap = chip.answer(q, body(2, 1, LAMP));
		// answer() returns the query as an ApplicationProtocol; its target AID shows which node
		// the program asked.
		assertEquals(n.AID, ap.getTaid());
		chip.answerAll(20000);
		// Once answerAll has taken the remaining frames, the type from the answer must be stored
		// as the node's TYPE.
		assertArrayEquals(LAMP, PlcBundle.getDevSQLite().searchPlcNodeUserInfo("AID", n.AID).TYPE);
	}

	/** A node's join request: TNO (hops, parent SID), EID, SID, relay SID, version, one AID, user data. */
	static byte[] join(int aid, int hops, int parent) {
		// The fields fill 29 of the 34 bytes and array() returns all 34, so five zero bytes trail.
		// The last EID byte is the AID's low byte, and job 2 reads EID[0] back as 9.
		ByteBuffer b = ByteBuffer.allocate(34).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) hops).putShort((short) parent).putShort((short) 0).put(new byte[] { 9, 9, 9, 9, 9, 9, 9, (byte) aid });
		return b.putInt(0).put(new byte[3]).put((byte) 1).put((byte) 0).put((byte) 4).putInt(aid).put((byte) 1).put((byte) 1).array();
	}

	static short sidOf(byte[] addressMapping) {
		// Job 2 reads 6 here from an accepted join and 0 from a declined one.
		return ToolFunc.byte2shortLittleEndian(Arrays.copyOfRange(addressMapping, 13, 15));
	}

	@Test
	public void job2DeviceJoinHandling() throws Exception {
		chip.network(false);
		PlcNodeInfo n = PlcChip.node(0x0A000002, 6, LAMP);
		chip.answerAll(5000);
		// A join reporting 2 hops under parent 7 is accepted with SID 6, the SID node() gave this
		// AID, and is stored with HOPS 3, one more than reported.
		chip.send(0x12, join(n.AID, 2, 7));
		byte[] accept = chip.expect(0x13, -1).getPayload();
		assertEquals(6, sidOf(accept));
		PlcNodeInfo stored = PlcBundle.getDevSQLite().searchPlcNode("AID", n.AID);
		assertEquals(3, stored.HOPS);
		assertEquals(9, stored.EID[0]);
		// An AID with no prepared node is declined: SID 0, byte 19 set to 0x24, and no node row
		// written.
		chip.send(0x12, join(0x0A0000FF, 0, 0));
		byte[] decline = chip.expect(0x13, -1).getPayload();
		assertEquals(0, sidOf(decline));
		assertEquals(0x24, decline[19]);
		assertNull(PlcBundle.getDevSQLite().searchPlcNode("AID", 0x0A0000FF));
		chip.send(0x14, new byte[] { 6, 0, 5, 1, 0, 1, 2, 3 });
		// The bytes 2, 0, 0, 0x0A are AID 0x0A000002 low byte first; the answer repeats them and
		// appends SID 6 as 6, 0, and after the 0x14 frame the stored HOPS reads 5.
		chip.send(0x17, new byte[] { 4, 2, 0, 0, 0x0A });
		byte[] map = chip.expect(0x18, -1).getPayload();
		assertArrayEquals(new byte[] { 4, 2, 0, 0, 0x0A, 6, 0 }, map);
		assertEquals(5, PlcBundle.getDevSQLite().searchPlcNode("AID", n.AID).HOPS);
		// After the 0x16 frame for this AID, the same query is answered with 0x24 first, as the
		// declined join was, and the node keeps JOINING and REGSUCC at 0.
		chip.send(0x16, new byte[] { 0, 1, 0, 4, 2, 0, 0, 0x0A });
		Thread.sleep(1100);	// the gateway drops a frame repeated within a second
		chip.send(0x17, new byte[] { 4, 2, 0, 0, 0x0A });
		assertEquals(0x24, chip.expect(0x18, -1).getPayload()[0]);
		stored = PlcBundle.getDevSQLite().searchPlcNode("AID", n.AID);
		assertEquals(0, stored.JOINING);
		assertEquals(0, stored.REGSUCC);
	}

	@Test
	public void job3AppControlAndTimeout() throws Exception {
		chip.network(false);
		PlcNodeInfo n = PlcChip.node(0x0A000003, 7, null);
		chip.answerAll(5000);
		byte[] on = body(7, 0xC012, new byte[] { 1 });
		chip.request(18, 0x0102, 1, n.AID, on);
		InterfaceProtocol q = chip.expect(0x21, 0x10);
		assertArrayEquals(on, PlcChip.app(q).getFbd());
		byte[] answer = body(7, 0xC012, new byte[] { 1 }, 1, LAMP);
		chip.answer(q, answer);
		byte[] r = chip.reply(5000).getData();
		// Reply data: the sequence high byte first (0x0102 gives 1, 2), a byte 2, the AID high
		// byte first (0x0A000003 gives 0x0A, 0, 0, 3), then the node's answer unchanged.
		assertArrayEquals(new byte[] { 1, 2, 2, 0x0A, 0, 0, 3 }, Arrays.copyOf(r, 7));
		assertArrayEquals(answer, Arrays.copyOfRange(r, 7, r.length));
		assertArrayEquals(LAMP, PlcBundle.getDevSQLite().searchPlcNodeUserInfo("AID", n.AID).TYPE);
		// 0x0103 is forwarded and never answered, so the 0x0104 request to the same node finds it
		// still open.
		chip.request(18, 0x0103, 1, n.AID, on);
		chip.expect(0x21, 0x10);
		chip.request(18, 0x0104, 1, n.AID, on);
		// 0x0104 is refused with error 0x0104, its data starting with its own sequence; the open
		// 0x0103 then ends with error 0x0105 naming 0x0103.
		Payload busy = chip.reply(5000);
		assertEquals(0x0104, PlcChip.errCode(busy));
		assertEquals(0x0104, ByteBuffer.wrap(busy.getData()).getShort());
		Payload timeout = chip.reply(6000);
		assertEquals(0x0105, PlcChip.errCode(timeout));
		assertEquals(0x0103, ByteBuffer.wrap(timeout.getData()).getShort());
	}

	@Test
	public void job4TransparentFrames() throws Exception {
		chip.network(false);
		PlcNodeInfo n = PlcChip.node(0x0A000004, 8, null);
		chip.answerAll(5000);
		byte[] raw = { 0x55, 0x01, 0x02, 0x03 };
		// Stype 17 data reaches the node as FBD unchanged, and the node's bytes come back behind
		// the same seven-byte header.
		chip.request(17, 0x0201, 1, n.AID, raw);
		InterfaceProtocol q = chip.expect(0x21, 0x10);
		assertArrayEquals(raw, PlcChip.app(q).getFbd());
		chip.answer(q, new byte[] { 0x66, 0x04 });
		byte[] r = chip.reply(5000).getData();
		assertArrayEquals(new byte[] { 2, 1, 2, 0x0A, 0, 0, 4, 0x66, 0x04 }, r);
	}

	@Test
	public void job5NetworkRequests() throws Exception {
		chip.network(false);
		PlcNodeInfo n = PlcChip.node(0x0A000005, 9, null);
		chip.answerAll(5000);
		// Data 3, 0 makes the program write an 0x15 frame naming the AID low byte first and clear
		// REGSUCC; the reply, header plus 3, 0, comes only after the 0x16 frame.
		chip.request(19, 0x0301, 1, n.AID, new byte[] { 3, 0 });
		byte[] exit = chip.expect(0x15, -1).getPayload();
		assertArrayEquals(new byte[] { 0, 1, 0, 4, 5, 0, 0, 0x0A }, exit);
		assertEquals(0, PlcBundle.getDevSQLite().searchPlcNode("AID", n.AID).REGSUCC);
		chip.send(0x16, new byte[] { 1, 1, 0, 4, 5, 0, 0, 0x0A });
		assertArrayEquals(new byte[] { 3, 1, 2, 0x0A, 0, 0, 5, 3, 0 }, chip.reply(5000).getData());
		// An AID with no node gives error 0x0113; data 9, 0 with AID 0 gives error 0x0102.
		chip.request(19, 0x0302, 1, 0x0A0000EE, new byte[] { 3, 0 });
		assertEquals(0x0113, PlcChip.errCode(chip.reply(5000)));
		chip.request(19, 0x0303, 1, 0, new byte[] { 9, 0 });
		assertEquals(0x0102, PlcChip.errCode(chip.reply(5000)));
		chip.request(19, 0x0308, 1, n.AID, new byte[] { 2, 0 });
		chip.answer(chip.expect(0x21, 0x10), body(2, 1, LAMP));
		byte[] r = chip.reply(5000).getData();
		assertArrayEquals(new byte[] { 3, 8, 2, 0x0A, 0, 0, 5, 2, 0 }, Arrays.copyOf(r, 9));
		assertArrayEquals(body(2, 1, LAMP), Arrays.copyOfRange(r, 9, r.length));
		// With AID -1 the reply, with all AID bytes 0xFF, comes before the node is asked; the
		// answer still stores LAMP.
		chip.request(19, 0x0304, 1, -1, new byte[] { 2, 0 });
		assertArrayEquals(new byte[] { 3, 4, 2, -1, -1, -1, -1, 2, 0 }, chip.reply(5000).getData());
		chip.answer(chip.expect(0x21, 0x10), body(2, 1, LAMP));
		chip.answerAll(5000);
		assertArrayEquals(LAMP, PlcBundle.getDevSQLite().searchPlcNodeUserInfo("AID", n.AID).TYPE);
		// After data 4, 0 and the 0x21/0x01 frame, a joining node gets a SID above 0 and is
		// queried. A reply carrying its AID, 4, 0 and the SID low byte first is followed by one
		// with AID 0.
		chip.request(19, 0x0305, 1, 0, new byte[] { 4, 0 });
		chip.expect(0x21, 0x01);
		chip.send(0x12, join(0x0A0000A1, 0, 0));
		short sid = sidOf(chip.expect(0x13, -1).getPayload());
		assertTrue(sid > 0);
		InterfaceProtocol q = chip.expect(0x21, 0x10, 45000);
		assertEquals(0x0A0000A1, chip.answer(q, body(2, 1, LAMP)).getTaid());
		r = chip.reply(5000).getData();
		assertArrayEquals(new byte[] { 3, 5, 2, 0x0A, 0, 0, (byte) 0xA1, 4, 0, (byte) sid, 0 }, Arrays.copyOf(r, 11));
		assertArrayEquals(new byte[] { 3, 5, 2, 0, 0, 0, 0, 4, 0 }, chip.reply(5000).getData());
		chip.request(19, 0x0306, 1, 0, new byte[] { 4, 0 });
		chip.expect(0x21, 0x01);
		// With the 0x0306 request still running, a second 4, 0 request is refused with 0x0104.
		chip.request(19, 0x0309, 1, 0, new byte[] { 4, 0 });
		assertEquals(0x0104, PlcChip.errCode(chip.reply(5000)));
		chip.request(19, 0x0307, 1, 0, new byte[] { 5, 0 });
		assertArrayEquals(new byte[] { 3, 7, 2, 0, 0, 0, 0, 5, 0 }, chip.reply(5000).getData());
		// Data 5, 0 is answered with header plus 5, 0 and leaves the TaskManager empty.
		assertTrue(cn.com.bradenia.ihouse.plcHandle.task.TaskManager.getInstance().isEmpty());
		chip.request(19, 0x030A, 1, 0, new byte[] { 1, 0 });
		chip.expect(0x21, 0x01);
		chip.send(0x12, join(n.AID, 0, 0));
		// After data 1, 0, a join from the known node gives header, 1, 0 and its AID low byte
		// first.
		assertArrayEquals(new byte[] { 3, 10, 2, 0, 0, 0, 0, 1, 0, 5, 0, 0, 0x0A }, chip.reply(5000).getData());
	}

	@Test
	public void job6TimingTaskFiresAndIsRescheduled() throws Exception {
		chip.network(false);
		PlcNodeInfo n = PlcChip.node(0x0A000006, 10, null);
		chip.answerAll(5000);
		// Waiting until the second is below 50 keeps now, cut to second 00, in the same minute as
		// the task's first run, so the next time is 60 seconds after it.
		while (TimerUtil.getDateTimeofNow2().compareTo(TimerUtil.getDateTimeofNow2().substring(0, 10) + "50") >= 0)
			Thread.sleep(500);
		String now = TimerUtil.getDateTimeofNow2().substring(0, 10) + "00";
		byte[] on = body(7, 0xC012, new byte[] { 1 });
		// Starting at this minute's second 00 makes the task due at once; answering its body with
		// null logs result 0 for task 1.
		PlcBundle.getTimingSQLite().addTimingTask(new PlcTimingItem(1, n.AID, on, "Y0 * * * * ?", now, 1, "lamp on"));
		InterfaceProtocol q = chip.expect(0x21, 0x10);
		assertArrayEquals(on, PlcChip.app(q).getFbd());
		chip.answer(q, null);
		chip.answerAll(5000);
		PlcTimingTaskLog log = PlcBundle.getTimingSQLite().getAllTimingTaskLog().get(0);
		assertEquals(1, log.getTaskNo());
		assertEquals(0, log.getResult());
		String next = PlcBundle.getTimingSQLite().getAllTimingTask().get(0).getNextTime();
		assertEquals(60, TimerUtil.getTimeDiff(next, now));
	}

	@Test
	public void job7EventReports() throws Exception {
		chip.network(false);
		PlcNodeInfo n = PlcChip.node(0x0A000007, 11, null);
		PlcNodeInfo sensor = PlcChip.node(0x0A000008, 12, null);
		PlcChip.node(-1, -1, null);
		chip.answerAll(5000);
		byte[] report = body(1, 0xC012, new byte[] { 0 });
		// The report with sequence 0x05 is acknowledged with 0x85, the high bit set, and the cloud
		// gets stype 17 data with sequence 0, 0, a byte 0, the AID and the report body.
		chip.fromNode(n.SID, n.AID, PlcChip.COORDINATOR, 0x05, report);
		ApplicationProtocol ack = PlcChip.app(chip.expect(0x21, 0x10));
		assertEquals((byte) 0x85, ack.getSno());
		assertArrayEquals(report, ack.getFbd());
		Payload event = chip.reply(5000);
		assertEquals(17, event.getStype());
		assertArrayEquals(new byte[] { 0, 0, 0, 0x0A, 0, 0, 7, 1, 0x12, (byte) 0xC0, 1, 0 }, event.getData());
		assertEquals(1, PlcBundle.getDevSQLite().getAllEventInfoByAid(n.AID).size());
		byte[] light = body(7, 0xC012, new byte[] { 1 });
		// The BodyInfrared row links the sensor to the lamp with the light body, so the sensor's
		// report makes the program send that body to the lamp.
		PlcBundle.getUserdataSQLite().add(new BodyInfrared(sensor.AID, 1, 1, n.AID, light));
		chip.fromNode(sensor.SID, sensor.AID, PlcChip.COORDINATOR, 0x06,
				body(1, 0xD001, new byte[] { 9, 1 }, 0xD001, new byte[] { 5, 50 }, 0xD003, new byte[] { 5, 30, 80 }));
		InterfaceProtocol q = chip.expect(0x21, 0x10);
		// The acknowledgement to the sensor may come before the lamp command, so one frame
		// addressed to the sensor is skipped.
		if (PlcChip.app(q).getTaid() == sensor.AID)
			q = chip.expect(0x21, 0x10);
		assertEquals(n.AID, PlcChip.app(q).getTaid());
		assertArrayEquals(light, PlcChip.app(q).getFbd());
		chip.answer(q, null);
		// A 0xC011 report with sequence 0x07 gets 0x87, then a frame to AID -1 with DID 0xC010
		// first, and nothing reaches the cloud.
		chip.fromNode(n.SID, n.AID, PlcChip.COORDINATOR, 0x07, body(1, 0xC011, new byte[0]));
		assertEquals(0x87, PlcChip.app(chip.expect(0x21, 0x10)).getSno() & 0xFF);
		ApplicationProtocol time = PlcChip.app(chip.expect(0x21, 0x10));
		assertEquals(-1, time.getTaid());
		assertEquals((short) 0xC010, AppBody.parse(time.getFbd(), -1).getItems().get(0).DID);
		assertNull(chip.reply(500));
	}

	@Test
	public void job8DayInitialisation() throws Exception {
		chip.network(false);
		PlcChip.node(-1, -1, null);
		PlcNodeInfo l = PlcChip.node(0x0A000009, 13, LeakageProtection.TYPE);
		chip.answerAll(5000);
		java.lang.reflect.Field first = DayInit.class.getDeclaredField("isFirst");
		first.setAccessible(true);
		first.set(DayInit.getInstance(), true);	// each start of the box is a new process: day init runs first
		// Day init writes to AID -1 first, then asks the leakage node for 0xDCFF, then reads
		// 0x901F for cid 0 and 1 with data cid, 24, 4.
		assertEquals(-1, PlcChip.app(chip.expect(0x21, 0x10)).getTaid());
		InterfaceProtocol q = chip.expect(0x21, 0x10);
		assertArrayEquals(body(2, 0xDCFF, new byte[0]), PlcChip.app(q).getFbd());
		chip.answer(q, body(2, 0xDCFF, new byte[] { 1 }));
		for (int cid = 0; cid < 2; cid++) {
			q = chip.expect(0x21, 0x10);
			assertArrayEquals(body(2, 0x901F, new byte[] { (byte) cid, 24, 4 }), PlcChip.app(q).getFbd());
			chip.answer(q, body(2, 0x901F, new byte[] { (byte) cid, 1, 4, 0x10, 0x20, 0x30, (byte) cid }));
		}
		chip.answerAll(5000);
		// Two map entries are stored, but only one hour freeze row, equal to the last four bytes
		// of the cid 0 answer.
		assertEquals(2, PlcBundle.getDevSQLite().getLeakageProtectionMapByAid(l.AID).size());
		List<FreezeData> hours = PlcBundle.getDevSQLite().getAllLeakageProtectionHourFreeze();
		assertEquals(1, hours.size());
		assertArrayEquals(new byte[] { 0x10, 0x20, 0x30, 0 }, hours.get(0).getData());
	}

	@Test
	public void job9KeepAliveAndChipReset() throws Exception {
		chip.send(0x20, op(0x90, new byte[] { 1 }));
		// Counting earlier 1=0 entries lets the check require exactly one new one after the sixth
		// 0x11 frame, with the log ending in 1=1.
		int resets = java.util.Collections.frequency(PL2303Driver.GPIO_LOG, "1=0");
		for (int i = 0; i < 5; i++)
			chip.expect(0x20, 0x11);
		chip.expect(0x20, 0x11, 3000);
		Thread.sleep(200);
		assertEquals(resets + 1, java.util.Collections.frequency(PL2303Driver.GPIO_LOG, "1=0"));
		assertEquals("1=1", PL2303Driver.GPIO_LOG.get(PL2303Driver.GPIO_LOG.size() - 1));
		chip.network(false);
		java.lang.reflect.Field last = UsbKeepLive.class.getDeclaredField("lastKeepLiveTime");
		last.setAccessible(true);	// ten minutes pass
		last.set(UsbKeepLive.getInstance(), TimerUtil.getPreviousDateTime(TimerUtil.getDateTimeofNow2(), 600));
		// Backdating the keep-alive time makes the program write 0x20/0x11 again, and the chip
		// answers as at start-up.
		chip.expect(0x20, 0x11);
		chip.send(0x20, op(0x91, PlcChip.chipInfo((short) 0)));
		chip.answerAll(5000);
	}

	@Test
	public void badChecksumIsNotTaken() throws Exception {
		chip.expect(0x20, 0x11);
		byte[] b = new InterfaceProtocol(null, (byte) 0x20, op(0x91, PlcChip.chipInfo((short) 0))).getBytes();
		// This is the good 0x91 answer from job 1, encoded by encrypt; with its last byte flipped
		// the program writes 0x20/0x11 again and no 0x20/0x50 frame.
		cn.com.bradenia.ihouse.gateway.box.PlcCodecFactory.encrypt(b, b.length);
		b[b.length - 1] ^= 1;
		chip.sendRaw(b);
		chip.expect(0x20, 0x11);
		assertNull(chip.expect(0x20, 0x50, 2000));
	}

	@Test
	public void appBodiesWithErrorItemsAndFarNodesKeepTheirItems() throws Exception {
		chip.network(false);
		PlcChip.node(-1, -1, null);
		PlcNodeInfo n = PlcChip.node(0x0A00000C, 16, null);
		// SID 600 does not fit in one byte.
		PlcChip.node(0x0A00000D, 600, null);
		chip.answerAll(5000);
		chip.request(18, 0x0105, 1, n.AID, body(7, 0xC012, new byte[] { 1 }));
		byte[] answer = body(7, 0xC012, new byte[] { 1, 0, 0 }, 1, LAMP);
		answer[3] |= 0x80;	// the control item comes back with the error flag and three data bytes
		chip.answer(chip.expect(0x21, 0x10), answer);
		byte[] r = chip.reply(5000).getData();
		// The flagged answer passes through unchanged, and the LAMP item after the three-byte
		// error item is still stored.
		assertArrayEquals(answer, Arrays.copyOfRange(r, 7, r.length));
		assertArrayEquals(LAMP, PlcBundle.getDevSQLite().searchPlcNodeUserInfo("AID", n.AID).TYPE);
		chip.fromNode(n.SID, n.AID, PlcChip.COORDINATOR, 0x07, body(1, 0xC011, new byte[0]));
		// This first frame acknowledges the report; the next one, to AID -1, is the one read.
		chip.expect(0x21, 0x10);
		byte[] time = PlcChip.app(chip.expect(0x21, 0x10)).getFbd();
		assertArrayEquals(new byte[] { 2, 0, (byte) 0x80 }, Arrays.copyOfRange(time, 1, 4));	// type 0, two bytes: SID 16
	}
}
