/*
 * Runs ReadLcdRoomList on a room-list payload in which empty names sit between real ones, under
 * Robolectric so that UserdataSQLiteImpl gets an Android application context. The test then reads
 * the stored LCD plugs back for the same AID and checks that only the non-empty names were kept,
 * in the order they were sent.
 */
package cn.com.bradenia.ihouse.payload.app2app;

import static org.junit.Assert.assertEquals;

import cn.com.bradenia.ihouse.SQLite.LcdPlug;
import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.internal.SQLite.userdata.UserdataSQLiteImpl;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.protocol.ApplicationProtocol.AppBody;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadLcdRoomListTest {

	@Test
	public void emptyNamesAreSkippedAndTheNextNameIsStoredAsSent() throws Exception {
		UserdataSQLiteImpl userdata = new UserdataSQLiteImpl(RuntimeEnvironment.getApplication());
		// The store is bound before handle runs, and the rooms are read back from this same
		// instance afterwards.
		new PlcBundle().bindUserdataSQLite(userdata);
		PlcNodeInfo lcd = new PlcNodeInfo();
		lcd.AID = 0x0A000010;
		// Split on NUL, this payload gives "", "Hall", "", "Kitchen" and a trailing empty piece;
		// the assertion requires exactly "Hall" then "Kitchen", with no blank rows and no names
		// shifted.
		new ReadLcdRoomList().handle(lcd, new AppBody.Item((short) 0, "\0Hall\0\0Kitchen\0".getBytes("UTF-8"), null), (byte) 2);
		List<String> rooms = new ArrayList<String>();
		for (LcdPlug room : userdata.getLcdPlugInfo(lcd.AID))
			rooms.add(room._room);
		assertEquals(Arrays.asList("Hall", "Kitchen"), rooms);
		// Closes the database the test opened.
		userdata.close();
	}
}
