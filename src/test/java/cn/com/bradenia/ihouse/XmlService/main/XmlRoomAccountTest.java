/*
 * Drives the room, account and account-room-map operations and the error replies of the XML
 * service. Each request is sent as the administrator or as a restricted logged-in name, and the
 * test reads error types or echoed attributes from the reply. Requests in a test build on state
 * added earlier in that test, so their order matters: a map needs its account and room, and a
 * delete is checked by repeating it and expecting error type 6.
 */
package cn.com.bradenia.ihouse.XmlService.main;

import static org.junit.Assert.assertEquals;

import cn.com.bradenia.ihouse.SQLite.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class XmlRoomAccountTest extends XmlGateway {

	@Test
	public void roomsAndAccountRoomMaps() throws Exception {
		// The guest account is needed both for the map requests and for the requests sent as
		// guest&2 below.
		ask(ADMIN, 12, "<account username=\"guest\" passwd=\"g1\" granted_privilege=\"1\"/>");
		// Without rid a room is not stored and an account-room map is refused (2).
		ask(ADMIN, 5, "<roomInfo rInfo=\"nowhere\"/>");
		assertEquals("2", err(ask(ADMIN, 9, "<accountRoomMap username=\"guest\"/>")));
		assertEquals("kitchen", at(ask(ADMIN, 5, "<roomInfo rid=\"r1\" rInfo=\"kitchen\"/>"), "roomInfo", 0, "rInfo"));
		ask(ADMIN, 5, "<roomInfo rid=\"r2\" rInfo=\"bed\"/>");
		// A second room with rid r1 is refused with 5, and a guest may not add a room (10).
		assertEquals("5", err(ask(ADMIN, 5, "<roomInfo rid=\"r1\"/>")));
		assertEquals("10", err(ask("guest&2", 5, "<roomInfo rid=\"r3\"/>")));
		ask(ADMIN, 8, "<roomInfo rid=\"r1\" rInfo=\"hall\"/>");
		assertEquals("hall", at(ask(ADMIN, 7, "<roomInfo rid=\"r1\"/>"), "roomInfo", 0, "rInfo"));

		assertEquals("r2", at(ask(ADMIN, 9, "<accountRoomMap username=\"guest\" rid=\"r2\"/>"), "accountRoomMap", 0, "rid"));
		assertEquals("11", err(ask(ADMIN, 9, "<accountRoomMap username=\"nobody\" rid=\"r2\"/>")));
		assertEquals("12", err(ask(ADMIN, 9, "<accountRoomMap username=\"guest\" rid=\"r9\"/>")));
		// Only one map is listed, since the map request without rid above stored nothing.
		Element maps = ask(ADMIN, 11, "<accountRoomMap username=\"guest\"/>");
		assertEquals(1, maps.getElementsByTagName("accountRoomMap").getLength());
		assertEquals("r2", at(maps, "accountRoomMap", 0, "rid"));
		// A restricted account sees only its own rooms.
		Element rooms = ask("guest&2", 7, "<roomInfo rid=\"all\"/>");
		assertEquals(1, rooms.getElementsByTagName("roomInfo").getLength());
		assertEquals("bed", at(rooms, "roomInfo", 0, "rInfo"));
		// The administrator sees exactly two rooms, which also shows that the room without rid was
		// not stored.
		assertEquals(2, ask(ADMIN, 7, "<roomInfo rid=\"all\"/>").getElementsByTagName("roomInfo").getLength());

		ask(ADMIN, 10, "<accountRoomMap username=\"guest\" rid=\"r2\"/>");
		// Deleting the same map twice makes the second attempt find nothing and return 6; the same
		// check follows for room r1.
		assertEquals("6", err(ask(ADMIN, 10, "<accountRoomMap username=\"guest\" rid=\"r2\"/>")));
		assertEquals("r1", at(ask(ADMIN, 6, "<roomInfo rid=\"r1\"/>"), "roomInfo", 0, "rid"));
		assertEquals("6", err(ask(ADMIN, 7, "<roomInfo rid=\"r1\"/>")));
	}

	@Test
	public void accounts() throws Exception {
		assertEquals("g1", at(ask(ADMIN, 12, "<account username=\"guest\" passwd=\"g1\" granted_privilege=\"1\" alias=\"G\"/>"),
				"account", 0, "passwd"));
		assertEquals("5", err(ask(ADMIN, 12, "<account username=\"guest\" passwd=\"x\"/>")));
		assertEquals("10", err(ask("guest&2", 12, "<account username=\"other\" passwd=\"x\"/>")));
		// admin comes first and guest second in the full list.
		Element all = ask(ADMIN, 14, "<account username=\"all\"/>");
		assertEquals("admin", at(all, "account", 0, "username"));
		assertEquals("guest", at(all, "account", 1, "username"));
		// Only the administrator reads passwords.
		Element self = ask("guest&2", 14, "<account username=\"guest\"/>");
		assertEquals("1", at(self, "account", 0, "granted_privilege"));
		// A guest reading its own account gets the privilege but no passwd attribute at all.
		assertEquals(false, ((Element) self.getElementsByTagName("account").item(0)).hasAttribute("passwd"));

		assertEquals("g2", at(ask("guest&2", 15, "<account username=\"guest\" passwd=\"g2\" alias=\"H\"/>"), "account", 0, "passwd"));
		assertEquals("10", err(ask("guest&2", 15, "<account username=\"admin\" passwd=\"x\"/>")));
		// A guest may change its own password and alias, but neither another account nor its own
		// privilege.
		assertEquals("10", err(ask("guest&2", 15, "<account username=\"guest\" granted_privilege=\"0\"/>")));
		// After the rename the reply still carries alias H set by the guest, so renaming keeps the
		// other fields; the old name then reads as 6.
		assertEquals("H", at(ask(ADMIN, 15, "<account username=\"guest\" newname=\"visitor\"/>"), "account", 0, "alias"));
		assertEquals("6", err(ask(ADMIN, 14, "<account username=\"guest\"/>")));
		assertEquals("10", err(ask("visitor&3", 13, "<account username=\"admin\"/>")));
		assertEquals("visitor", at(ask(ADMIN, 13, "<account username=\"visitor\"/>"), "account", 0, "username"));
		assertEquals("6", err(ask(ADMIN, 13, "<account username=\"visitor\"/>")));
		// Names are matched exactly: changing or deleting Tom leaves tom.
		ask(ADMIN, 12, "<account username=\"tom\" passwd=\"t1\" granted_privilege=\"1\"/>");
		ask(ADMIN, 12, "<account username=\"Tom\" passwd=\"T1\" granted_privilege=\"1\"/>");
		ask(ADMIN, 15, "<account username=\"Tom\" passwd=\"T2\"/>");
		ask(ADMIN, 13, "<account username=\"Tom\"/>");
		// tom keeps password t1 after Tom was changed to T2 and then deleted.
		assertEquals("t1", at(ask(ADMIN, 14, "<account username=\"tom\"/>"), "account", 0, "passwd"));
	}

	@Test
	public void errorsComeBackWithTheRequestsIds() throws Exception {
		Element op = ask(ADMIN, 99, "<x/>");
		// An unknown operation type 99 gets error 1, and the reply keeps the request's operation
		// type and the transactionId 7 that ask sends.
		assertEquals("1", err(op));
		assertEquals("99", op.getAttribute("type"));
		assertEquals("7", ((Element) op.getParentNode()).getAttribute("transactionId"));
		// Truncated XML is still answered, with error 15. Two operations in one message get error
		// 3 under the request's transactionId 9.
		assertEquals("15", err(send(ADMIN, "<message transactionId=\"8\"><operation")));
		Element two = send(ADMIN, "<message transactionId=\"9\" type=\"request\"><operation type=\"7\"/><operation type=\"7\"/></message>");
		assertEquals("3", err(two));
		assertEquals("9", ((Element) two.getParentNode()).getAttribute("transactionId"));
		// The handler thread goes on after a request that throws (from a name with no account).
		xmlPut("nobody&9", "<message transactionId=\"1\" type=\"request\"><operation type=\"12\"><account username=\"x\" passwd=\"x\"/></operation></message>");
		// send reads the first reply in the queue, so any reply left by the request above would
		// show up here. Getting admin's account shows the thread still answers in order.
		assertEquals("admin", at(ask(ADMIN, 14, "<account username=\"admin\"/>"), "account", 0, "username"));
	}

	@Test
	public void aRestrictedAccountReadsOnlyItsOwnRoomMaps() throws Exception {
		// One operation may carry several items: this adds two accounts, the next line two rooms
		// and the one after two maps.
		ask(ADMIN, 12, "<account username=\"guest\" passwd=\"g\" granted_privilege=\"1\"/><account username=\"other\" passwd=\"o\" granted_privilege=\"1\"/>");
		ask(ADMIN, 5, "<roomInfo rid=\"r1\"/><roomInfo rid=\"r2\"/>");
		ask(ADMIN, 9, "<accountRoomMap username=\"guest\" rid=\"r1\"/><accountRoomMap username=\"other\" rid=\"r2\"/>");
		assertEquals("10", err(ask("guest&2", 11, "<accountRoomMap username=\"other\"/>")));
		Element all = ask("guest&2", 11, "<accountRoomMap username=\"all\"/>");
		assertEquals(1, all.getElementsByTagName("accountRoomMap").getLength());
		assertEquals("r1", at(all, "accountRoomMap", 0, "rid"));
		assertEquals(2, ask(ADMIN, 11, "<accountRoomMap username=\"all\"/>").getElementsByTagName("accountRoomMap").getLength());
	}

	@Test
	public void anAliasIsSetOnAnAccountStoredWithout() throws Exception {
		Account plain = new Account();
		plain._username = "plain";
		// Inserted straight into the parameter database with only the username set, without a type
		// 12 request.
		XmlBundle.getParaSQLite().insertAccount(plain);
		assertEquals("P", at(ask(ADMIN, 15, "<account username=\"plain\" alias=\"P\"/>"), "account", 0, "alias"));
	}

	@Test
	public void aRequestMayHaveLineBreaksAndIndentationBetweenItsTags() throws Exception {
		// Whitespace text between the tags must not stop the operation from being found.
		Element op = send(ADMIN, "<message transactionId=\"5\" type=\"request\">\n  <operation type=\"14\">\n    <account username=\"admin\"/>\n  </operation>\n</message>\n");
		assertEquals("admin", at(op, "account", 0, "username"));
	}
}
