/*
 * Checks the XML operations that read records stored straight into the device database: events,
 * leakage-protection maps with their hour, day and month freeze data, and the gateway settings,
 * debug info, time and reboot requests. Each test fills tables through XmlBundle.getDevSQLite()
 * before it asks, so the replies can only come from those rows. The inherited ask, at and err
 * helpers read each reply's operation element.
 */
package cn.com.bradenia.ihouse.XmlService.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.bradenia.ihouse.SQLite.Event;
import cn.com.bradenia.ihouse.SQLite.FreezeData;
import cn.com.bradenia.ihouse.SQLite.IDevSQLite;
import cn.com.bradenia.ihouse.SQLite.LeakageProtectionMap;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class XmlRecordsTest extends XmlGateway {

	@Test
	public void events() throws Exception {
		IDevSQLite dev = XmlBundle.getDevSQLite();
		dev.addEvent(Event.createEvent(100, "260101080000", new byte[] { 1 }));
		dev.addEvent(Event.createEvent(100, "260102080000", new byte[] { 2 }));
		dev.addEvent(Event.createEvent(101, "260103080000", new byte[] { 3 }));
		// There are three events over aids 100 and 101: count=all with no aid returns all three,
		// and with aid 100 only its two.
		assertEquals(3, ask(ADMIN, 53, "<event count=\"all\"/>").getElementsByTagName("event").getLength());
		assertEquals(2, ask(ADMIN, 53, "<event aid=\"100\" count=\"all\"/>").getElementsByTagName("event").getLength());
		Element last = ask(ADMIN, 53, "<event aid=\"100\" count=\"1\"/>");
		assertEquals(1, last.getElementsByTagName("event").getLength());
		// With count=1, the one event returned for aid 100 is the one with the later time string,
		// which is the second one added.
		assertEquals("260102080000", at(last, "event", 0, "time"));
		assertEquals("Ag==", at(last, "event", 0, "frame"));
		// count=1 without an aid still yields two events here, so the count does not cap the whole
		// reply at one.
		assertEquals(2, ask(ADMIN, 53, "<event count=\"1\"/>").getElementsByTagName("event").getLength());
		// A count that is neither a number nor all is refused with error type 3.
		assertEquals("3", err(ask(ADMIN, 53, "<event count=\"x\"/>")));
	}

	@Test
	public void leakageMapsAndFreezeData() throws Exception {
		IDevSQLite dev = XmlBundle.getDevSQLite();
		dev.addLeakageProtectionMap(LeakageProtectionMap.createLeakageProtectionMap(100, 1, "a"));
		dev.addLeakageProtectionMap(LeakageProtectionMap.createLeakageProtectionMap(100, 2, "b"));
		// Freeze data is read back for the last hours, days or months before now.
		dev.addDayFreeze(FreezeData.createLastDayFreeze(100, 1, new byte[] { 2 }));
		dev.addHourFreeze(FreezeData.createHourFreeze(100, 1, 1, new byte[] { 1 }));
		dev.addMonthFreeze(FreezeData.createLastMonthFreeze(100, 1, new byte[] { 3 }));
		// Both maps of aid 100 come back, while an aid with no map gets error type 6.
		assertEquals(2, ask(ADMIN, 48, "<leakage aid=\"100\"/>").getElementsByTagName("leakage").getLength());
		assertEquals("6", err(ask(ADMIN, 48, "<leakage aid=\"5\"/>")));
		assertEquals("c", at(ask(ADMIN, 49, "<leakage aid=\"100\" cbid=\"1\" alias=\"c\"/>"), "leakage", 0, "alias"));
		assertEquals("c", at(ask(ADMIN, 48, "<leakage aid=\"all\"/>"), "leakage", 0, "alias"));
		// Types 50, 51 and 52 each read one of the three freeze tables filled above. Each table
		// holds one record with its own data byte, so three different strings show that each type
		// reaches a separate table.
		assertEquals("AQ==", at(ask(ADMIN, 50, "<leakage aid=\"100\" cbid=\"1\" count=\"1\"/>"), "leakage", 0, "data"));
		assertEquals("Ag==", at(ask(ADMIN, 51, "<leakage aid=\"100\" cbid=\"1\" count=\"1\"/>"), "leakage", 0, "data"));
		assertEquals("Aw==", at(ask(ADMIN, 52, "<leakage aid=\"100\" cbid=\"1\" count=\"1\"/>"), "leakage", 0, "data"));
		assertEquals("6", err(ask(ADMIN, 50, "<leakage aid=\"100\" cbid=\"9\" count=\"1\"/>")));
	}

	@Test
	public void gatewayDebugInfoAndTime() throws Exception {
		File log = new File("target/stub-commands.log");
		// Deleted first so the wait below sees only the command that this reboot request writes.
		log.delete();
		// Kept so the finally block can put the level back after the printLevel request.
		int level = DBGMessage._default_level;
		try {
			Element gw = ask(ADMIN, 16, "");
			assertEquals("10001", at(gw, "gateway", 0, "gid"));
			assertEquals("127.0.0.1:3478", at(gw, "gateway", 0, "stunServer"));
			ask(ADMIN, 17, "<gateway stunServer=\"127.0.0.1:3479\"/>");
			assertEquals("127.0.0.1:3479", at(ask(ADMIN, 16, ""), "gateway", 0, "stunServer"));
			assertEquals("3", err(ask(ADMIN, 17, "<gateway localServer=\"nohost\"/>")));

			ask(ADMIN, 21, "<debugInfo printLevel=\"1\" targetAddr=\"127.0.0.1\"/>");
			Element dbg = ask(ADMIN, 20, "");
			assertEquals("1", at(dbg, "debugInfo", 0, "printLevel"));
			assertEquals("127.0.0.1", at(dbg, "debugInfo", 0, "targetAddr"));
			assertEquals("8", err(ask(ADMIN, 21, "<debugInfo targetAddr=\"1.2.3\"/>")));

			// The clock here is set, so the time is only echoed and `date -s` is not run.
			assertEquals("2026-01-01 08:00:00", at(ask(ADMIN, 18, "<gateway time=\"2026-01-01 08:00:00\"/>"), "gateway", 0, "time"));
			assertEquals("reboot", at(ask(ADMIN, 19, "<gateway operation=\"reboot\"/>"), "gateway", 0, "operation"));
			// The command file may appear only after the reply, so this polls up to 200 times 50
			// ms, about 10 s.
			for (int i = 0; i < 200 && !log.exists(); i++)
				Thread.sleep(50);
			String asked = new String(Files.readAllBytes(log.toPath()));
			assertTrue(asked, asked.startsWith("reboot"));
			assertFalse(asked, asked.contains("date"));
		} finally {
			DBGMessage.set_default_level(level);
			log.delete();
		}
	}
}
