/*
 * Robolectric JUnit tests that drive the XML service through the inherited XmlGateway helpers.
 * They cover plain devices, virtual devices, and timing tasks with their run log. Later steps in
 * each test rely on the rooms, accounts and records that earlier steps created.
 */
package cn.com.bradenia.ihouse.XmlService.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import cn.com.bradenia.ihouse.SQLite.PlcTimingTaskLog;
import cn.com.bradenia.ihouse.util.ToolFunc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class XmlDeviceTest extends XmlGateway {

	@Test
	public void plcNodes() throws Exception {
		ask(ADMIN, 5, "<roomInfo rid=\"r1\"/>");
		ask(ADMIN, 12, "<account username=\"guest\" passwd=\"g\" granted_privilege=\"1\"/>");
		// Room r9 was never created, so adding a device there fails with error 12, while r1 works
		// on the next line.
		assertEquals("12", err(ask(ADMIN, 1, "<device aid=\"100\" password=\"1234\" room=\"r9\"/>")));
		Element d = ask(ADMIN, 1, "<device aid=\"100\" password=\"1234\" alias=\"lamp\" type=\"ffff1900\" room=\"r1\"/>");
		assertEquals("FFFF1900", at(d, "device", 0, "type"));
		// Reusing aid 100 gives error 5, and leaving out the password gives error 9 below.
		assertEquals("5", err(ask(ADMIN, 1, "<device aid=\"100\" password=\"1\" room=\"r1\"/>")));
		assertEquals("9", err(ask(ADMIN, 1, "<device aid=\"101\" room=\"r1\"/>")));
		// The guest account, granted privilege 1 above, gets error 10 both when adding and when
		// querying.
		assertEquals("10", err(ask("guest&2", 1, "<device aid=\"102\" password=\"1\" room=\"r1\"/>")));
		assertEquals("10", err(ask("guest&2", 3, "<device aid=\"100\"/>")));

		ask(ADMIN, 5, "<roomInfo rid=\"r2\"/>");
		ask(ADMIN, 4, "<device aid=\"100\" password=\"4321\" alias=\"lamp2\" type=\"ffff1901\" room=\"r2\"/>");
		d = ask(ADMIN, 3, "<device aid=\"100\"/>");
		assertEquals("lamp2", at(d, "device", 0, "alias"));
		assertEquals("4321", at(d, "device", 0, "password"));
		assertEquals("r2", at(d, "device", 0, "room"));
		// TYPE is kept as upper-case hex, which the type lookup matches exactly.
		assertEquals(1, XmlBundle.getDevSQLite().getAllDeviceUserInfoByType(ToolFunc.string2hex("FFFF1901".getBytes())).size());
		assertEquals("12", err(ask(ADMIN, 4, "<device aid=\"100\" room=\"r9\"/>")));

		ask(ADMIN, 9, "<accountRoomMap username=\"guest\" rid=\"r2\"/>");
		// Once r2 is mapped to guest, a query for all devices as guest returns the device moved
		// into r2.
		assertEquals("lamp2", at(ask("guest&2", 3, "<device aid=\"all\"/>"), "device", 0, "alias"));
		assertEquals("100", at(ask(ADMIN, 2, "<device aid=\"100\"/>"), "device", 0, "aid"));
		// After request 2 has answered with aid 100, both querying and repeating it give error 6.
		assertEquals("6", err(ask(ADMIN, 3, "<device aid=\"100\"/>")));
		assertEquals("6", err(ask(ADMIN, 2, "<device aid=\"100\"/>")));
	}

	@Test
	public void virtualDevices() throws Exception {
		device(100);
		assertEquals("6", err(ask(ADMIN, 39, "<vdevice aid=\"5\" rid=\"r1\" channel=\"1\"/>")));
		assertEquals("12", err(ask(ADMIN, 39, "<vdevice aid=\"100\" rid=\"r9\" channel=\"1\"/>")));
		Element v = ask(ADMIN, 39, "<vdevice id=\"7\" aid=\"100\" rid=\"r1\" channel=\"1\" name=\"fan\" type=\"t\"/>");
		assertEquals("fan", at(v, "vdevice", 0, "name"));
		ask(ADMIN, 39, "<vdevice aid=\"100\" rid=\"r1\" channel=\"2\" name=\"tv\"/>");
		assertEquals(2, ask(ADMIN, 41, "<vdevice id=\"all\"/>").getElementsByTagName("vdevice").getLength());
		ask(ADMIN, 42, "<vdevice id=\"7\" aid=\"100\" channel=\"1\" name=\"fan2\" type=\"t\" rid=\"r1\"/>");
		assertEquals("fan2", at(ask(ADMIN, 41, "<vdevice id=\"7\"/>"), "vdevice", 0, "name"));
		// Request 40 answers with the removed id; after that, looking up id 7 gives error 6 and
		// only tv is left for aid 100.
		assertEquals("7", at(ask(ADMIN, 40, "<vdevice id=\"7\"/>"), "vdevice", 0, "id"));
		assertEquals("6", err(ask(ADMIN, 41, "<vdevice id=\"7\"/>")));
		assertEquals("tv", at(ask(ADMIN, 41, "<vdevice aid=\"100\"/>"), "vdevice", 0, "name"));
		assertEquals("3", err(ask(ADMIN, 40, "<vdevice channel=\"2\"/>")));
	}

	@Test
	public void timingTasksAndTheirLog() throws Exception {
		device(100);
		// Aid 5 has no device, so the task is refused with error 14.
		assertEquals("14", err(ask(ADMIN, 22, "<timing aid=\"5\" frameBody=\"AQI=\" fireTime=\"Y0 0 8 ? * * *\" state=\"0\"/>")));
		Element t = ask(ADMIN, 22, "<timing aid=\"100\" frameBody=\"AQI=\" fireTime=\"Y0 0 8 ? * * *\" state=\"0\" description=\"d\"/>");
		String no = at(t, "timing", 0, "taskno");
		assertEquals("AQI=", at(t, "timing", 0, "frameBody"));
		// Characters 6 to 9 of nextTime follow the hour and minute of fireTime: 0800 here, and
		// 0930 after the change made with request 25.
		assertEquals("0800", at(t, "timing", 0, "nextTime").substring(6, 10));
		ask(ADMIN, 25, "<timing taskno=\"" + no + "\" fireTime=\"Y0 30 9 ? * * *\" description=\"e\"/>");
		Element got = ask(ADMIN, 24, "<timing description=\"e\"/>");
		assertEquals(no, at(got, "timing", 0, "taskno"));
		assertEquals("0930", at(got, "timing", 0, "nextTime").substring(6, 10));
		assertNotEquals("", at(ask(ADMIN, 24, "<timing taskno=\"all\"/>"), "timing", 0, "fireTime"));

		// The log entry is written straight to the store with the task's number, so request 26 can
		// read it back by taskno or with all.
		XmlBundle.geTimingSQLite().addTimingTaskLog(new PlcTimingTaskLog(Integer.parseInt(no), "260101080000", 1));
		Element log = ask(ADMIN, 26, "<timing taskno=\"" + no + "\"/>");
		assertEquals("260101080000", at(log, "timing", 0, "firedtime"));
		assertEquals("1", at(log, "timing", 0, "result"));
		assertEquals(1, ask(ADMIN, 26, "<timing taskno=\"all\"/>").getElementsByTagName("timing").getLength());

		// Request 23 answers with the removed task's number; afterwards request 24 for it gives
		// error 6, and 23 without a taskno gives error 2.
		assertEquals(no, at(ask(ADMIN, 23, "<timing taskno=\"" + no + "\"/>"), "timing", 0, "taskno"));
		assertEquals("6", err(ask(ADMIN, 24, "<timing taskno=\"" + no + "\"/>")));
		assertEquals("2", err(ask(ADMIN, 23, "<timing/>")));
	}

	@Test
	public void aDeviceTagWithANonNumericAidIsAnsweredAndTheNextHandled() throws Exception {
		ask(ADMIN, 5, "<roomInfo rid=\"r1\"/>");
		// Two device tags in one request: the one with a non-numeric aid is answered with error 3,
		// and the second is still added.
		Element d = ask(ADMIN, 1, "<device aid=\"x\" password=\"1\" room=\"r1\"/><device aid=\"100\" password=\"1234\" room=\"r1\"/>");
		assertEquals("3", err(d));
		assertEquals("100", at(d, "device", 0, "aid"));
		d = ask(ADMIN, 2, "<device aid=\"x\"/><device aid=\"100\"/>");
		assertEquals("3", err(d));
		assertEquals("100", at(d, "device", 0, "aid"));
	}

	@Test
	public void severalVirtualDeviceEntriesAreAllAnswered() throws Exception {
		device(100);
		ask(ADMIN, 39, "<vdevice id=\"7\" aid=\"100\" rid=\"r1\" channel=\"1\"/><vdevice id=\"8\" aid=\"100\" rid=\"r1\" channel=\"2\"/>");
		// Id 9 was never added, so the reply holds error 6 alongside both vdevice entries for 7
		// and 8.
		Element got = ask(ADMIN, 41, "<vdevice id=\"9\"/><vdevice id=\"7\"/><vdevice id=\"8\"/>");
		assertEquals("6", err(got));
		assertEquals(2, got.getElementsByTagName("vdevice").getLength());
	}
}
