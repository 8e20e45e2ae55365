/*
 * Exercises the XML operations on user data: infrared entries, body-infrared links, touch-switch
 * links, key/value model info and LCD plugs. For most kinds a test adds, changes, reads and
 * deletes rows by their key fields. It checks the error types returned for a duplicate, a missing
 * or refused field and a key that matches no row. LCD plugs are only read, after being added
 * straight to the user-data database.
 */
package cn.com.bradenia.ihouse.XmlService.main;

import static org.junit.Assert.assertEquals;

import cn.com.bradenia.ihouse.SQLite.LcdPlug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class XmlUserdataTest extends XmlGateway {

	@Test
	public void infrared() throws Exception {
		assertEquals("tv", at(ask(ADMIN, 27, "<infraredInfo aid=\"100\" number=\"1\" alias=\"tv\"/>"), "infraredInfo", 0, "alias"));
		ask(ADMIN, 27, "<infraredInfo aid=\"100\" number=\"2\" alias=\"ac\"/>");
		// An entry without alias is refused with 2.
		assertEquals("2", err(ask(ADMIN, 27, "<infraredInfo aid=\"100\" number=\"3\"/>")));
		ask(ADMIN, 30, "<infraredInfo aid=\"100\" number=\"1\" alias=\"tv2\"/>");
		// Both entries of aid 100 come back, number 1 first, with the alias changed by type 30.
		Element got = ask(ADMIN, 29, "<infraredInfo aid=\"100\"/>");
		assertEquals(2, got.getElementsByTagName("infraredInfo").getLength());
		assertEquals("tv2", at(got, "infraredInfo", 0, "alias"));
		assertEquals("6", err(ask(ADMIN, 30, "<infraredInfo aid=\"100\" number=\"9\" alias=\"x\"/>")));
		assertEquals("1", at(ask(ADMIN, 28, "<infraredInfo aid=\"100\" number=\"1\"/>"), "infraredInfo", 0, "number"));
		assertEquals("6", err(ask(ADMIN, 28, "<infraredInfo aid=\"100\" number=\"1\"/>")));
		// With number 1 deleted, the first entry over all aids is number 2.
		assertEquals("ac", at(ask(ADMIN, 29, "<infraredInfo aid=\"all\"/>"), "infraredInfo", 0, "alias"));
	}

	@Test
	public void bodyInfrared() throws Exception {
		// device adds room r1 and node 100; aid 5 has no such node and is refused with 14.
		device(100);
		assertEquals("14", err(ask(ADMIN, 31, "<bodyInfrared aid=\"5\" persion=\"1\" light=\"0\" taid=\"-1\" frameBody=\"0102\"/>")));
		assertEquals("2", err(ask(ADMIN, 31, "<bodyInfrared aid=\"100\" persion=\"2\" light=\"0\" taid=\"-1\" frameBody=\"0102\"/>")));
		Element b = ask(ADMIN, 31, "<bodyInfrared aid=\"100\" persion=\"1\" light=\"0\" taid=\"-1\" frameBody=\"0102\"/>");
		assertEquals("0102", at(b, "bodyInfrared", 0, "frameBody"));
		// The same aid, persion and light a second time is a duplicate (5).
		assertEquals("5", err(ask(ADMIN, 31, "<bodyInfrared aid=\"100\" persion=\"1\" light=\"0\" taid=\"-1\" frameBody=\"0102\"/>")));
		ask(ADMIN, 31, "<bodyInfrared aid=\"100\" persion=\"0\" light=\"2\" taid=\"100\" frameBody=\"03\"/>");
		ask(ADMIN, 34, "<bodyInfrared aid=\"100\" persion=\"1\" light=\"0\" taid=\"100\" frameBody=\"0a0b\"/>");
		Element got = ask(ADMIN, 33, "<bodyInfrared aid=\"100\" persion=\"1\" light=\"0\"/>");
		// The frame body sent as lowercase hex by type 34 comes back uppercase, together with the
		// new taid.
		assertEquals("0A0B", at(got, "bodyInfrared", 0, "frameBody"));
		assertEquals("100", at(got, "bodyInfrared", 0, "taid"));
		assertEquals(2, ask(ADMIN, 33, "<bodyInfrared aid=\"all\"/>").getElementsByTagName("bodyInfrared").getLength());
		assertEquals("0A0B", at(ask(ADMIN, 32, "<bodyInfrared aid=\"100\" persion=\"1\" light=\"0\"/>"), "bodyInfrared", 0, "frameBody"));
		assertEquals("6", err(ask(ADMIN, 32, "<bodyInfrared aid=\"100\" persion=\"1\" light=\"0\"/>")));
		// Type 32 with only aid removes the entry left for aid 100, the one with persion 0 and
		// light 2, so none remain.
		assertEquals("100", at(ask(ADMIN, 32, "<bodyInfrared aid=\"100\"/>"), "bodyInfrared", 0, "aid"));
		assertEquals(0, ask(ADMIN, 33, "<bodyInfrared aid=\"100\"/>").getElementsByTagName("bodyInfrared").getLength());
	}

	@Test
	public void touchSwitches() throws Exception {
		ask(ADMIN, 35, "<touchSwitch aid=\"100\" channel=\"1\" targetAid=\"101\" targetChannel=\"2\"/>");
		// aid and channel together key a touch switch, so repeating them is a duplicate.
		assertEquals("5", err(ask(ADMIN, 35, "<touchSwitch aid=\"100\" channel=\"1\" targetAid=\"101\" targetChannel=\"2\"/>")));
		ask(ADMIN, 35, "<touchSwitch aid=\"100\" channel=\"2\" targetAid=\"102\" targetChannel=\"1\"/>");
		ask(ADMIN, 38, "<touchSwitch aid=\"100\" channel=\"1\" targetAid=\"103\" targetChannel=\"3\"/>");
		Element got = ask(ADMIN, 37, "<touchSwitch aid=\"100\"/>");
		assertEquals(2, got.getElementsByTagName("touchSwitch").getLength());
		// Channel 1 comes first and carries the target set by type 38.
		assertEquals("103", at(got, "touchSwitch", 0, "targetAid"));
		assertEquals("3", at(got, "touchSwitch", 0, "targetChannel"));
		assertEquals("6", err(ask(ADMIN, 38, "<touchSwitch aid=\"100\" channel=\"9\" targetAid=\"1\" targetChannel=\"1\"/>")));
		ask(ADMIN, 36, "<touchSwitch aid=\"100\" channel=\"1\"/>");
		assertEquals("6", err(ask(ADMIN, 36, "<touchSwitch aid=\"100\" channel=\"1\"/>")));
		assertEquals("2", at(ask(ADMIN, 37, "<touchSwitch aid=\"all\"/>"), "touchSwitch", 0, "channel"));
	}

	@Test
	public void extraInfo() throws Exception {
		device(100);
		// A non-ASCII value comes back unchanged, since the request is sent as UTF-8.
		assertEquals("\u53a8\u623f", at(ask(ADMIN, 43, "<modelInfo key=\"k\" value=\"\u53a8\u623f\"/>"), "modelInfo", 0, "value"));
		assertEquals("2", err(ask(ADMIN, 43, "<modelInfo value=\"v\"/>")));
		ask(ADMIN, 46, "<modelInfo key=\"k\" value=\"v2\"/>");
		assertEquals("v2", at(ask(ADMIN, 45, "<modelInfo key=\"k\"/>"), "modelInfo", 0, "value"));
		assertEquals("6", err(ask(ADMIN, 46, "<modelInfo key=\"none\" value=\"v\"/>")));
		// Deleting a key also deletes the timing tasks it describes.
		ask(ADMIN, 22, "<timing aid=\"100\" frameBody=\"AQI=\" fireTime=\"Y0 0 8 ? * * *\" state=\"0\" description=\"k\"/>");
		assertEquals("k", at(ask(ADMIN, 44, "<modelInfo key=\"k\"/>"), "modelInfo", 0, "key"));
		assertEquals("6", err(ask(ADMIN, 45, "<modelInfo key=\"k\"/>")));
		// The timing task described by k is gone too, so its lookup by description gives 6.
		assertEquals("6", err(ask(ADMIN, 24, "<timing description=\"k\"/>")));
		// Keys are matched exactly: another key's case or a _ in the key reaches no other row.
		ask(ADMIN, 43, "<modelInfo key=\"Color\" value=\"red\"/>");
		ask(ADMIN, 43, "<modelInfo key=\"color\" value=\"blue\"/>");
		ask(ADMIN, 46, "<modelInfo key=\"Color\" value=\"green\"/>");
		ask(ADMIN, 44, "<modelInfo key=\"Color\"/>");
		// An underscore is not a wildcard: c_lor matches no key, so the delete gives 6.
		assertEquals("6", err(ask(ADMIN, 44, "<modelInfo key=\"c_lor\"/>")));
		Element left = ask(ADMIN, 45, "<modelInfo key=\"color\"/>");
		assertEquals(1, left.getElementsByTagName("modelInfo").getLength());
		// Of the Color and color rows only color is left, still with blue.
		assertEquals("blue", at(left, "modelInfo", 0, "value"));
	}

	@Test
	public void lcdPlugs() throws Exception {
		// Added straight to the user-data database: aid 100 in its default room with info bytes,
		// and aid 101 not default and with no info.
		XmlBundle.getUserdataSQLite().add(new LcdPlug(100, "r1", LcdPlug.DEFAULT_ROOM, "5,4".getBytes()));
		XmlBundle.getUserdataSQLite().add(new LcdPlug(101, "r2", LcdPlug.NOT_DEFAULT_ROOM, null));
		Element got = ask(ADMIN, 47, "<LcdPlug aid=\"100\"/>");
		assertEquals("r1", at(got, "LcdPlug", 0, "room"));
		// DEFAULT_ROOM is reported as default 1, and the info bytes come back encoded.
		assertEquals("1", at(got, "LcdPlug", 0, "default"));
		assertEquals("NSw0", at(got, "LcdPlug", 0, "info"));
		assertEquals(2, ask(ADMIN, 47, "<LcdPlug aid=\"all\"/>").getElementsByTagName("LcdPlug").getLength());
		// The element must be named LcdPlug; another tag is refused with 3.
		assertEquals("3", err(ask(ADMIN, 47, "<plug aid=\"all\"/>")));
		// Rooms are matched exactly: deleting R_ leaves r1.
		XmlBundle.getUserdataSQLite().add(new LcdPlug(100, "R_", LcdPlug.NOT_DEFAULT_ROOM, null));
		XmlBundle.getUserdataSQLite().delete(new LcdPlug(100, "R_", LcdPlug.NOT_DEFAULT_ROOM, null));
		assertEquals("r1", at(ask(ADMIN, 47, "<LcdPlug aid=\"100\"/>"), "LcdPlug", 0, "room"));
	}
}
