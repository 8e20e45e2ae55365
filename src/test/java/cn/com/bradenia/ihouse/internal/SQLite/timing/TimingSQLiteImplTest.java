/*
 * Checks how TimingSQLiteImpl handles tasks that fell due while nothing ran, and whether
 * TimingUtil.getNextTime gives correct results under concurrent calls. Timestamps are twelve
 * digits ending in hour, minute and second, as 240315083045 shows.
 */
package cn.com.bradenia.ihouse.internal.SQLite.timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.bradenia.ihouse.SQLite.PlcTimingItem;
import cn.com.bradenia.ihouse.util.TimerUtil;
import cn.com.bradenia.ihouse.util.TimingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimingSQLiteImplTest {

	@Test
	public void aTaskMissedWhileOffIsLoggedAndRescheduledByItsCron() throws Exception {
		TimingSQLiteImpl timing = new TimingSQLiteImpl(RuntimeEnvironment.getApplication());
		String now = TimerUtil.getDateTimeofNow2();
		// Keeping eight digits and appending 0000 puts the start at the top of the hour three
		// hours back, so at least three hourly runs lie before now; checkExpiredTask must log them
		// and move the next time to now or later.
		String threeHoursAgo = TimerUtil.getPreviousDateTime(now, 3 * 3600).substring(0, 8) + "0000";
		timing.addTimingTask(new PlcTimingItem(1, 5, new byte[] { 1 }, "Y0 0 * * * ?", threeHoursAgo, 1, "hourly"));

		timing.checkExpiredTask();

		PlcTimingItem task = timing.getAllTimingTask().get(0);
		assertEquals(1, task.getState());
		assertTrue(task.getNextTime(), TimerUtil.compareTime(task.getNextTime(), now) >= 0);
		assertTrue(timing.getAllTimingTaskLog().size() >= 3);
		assertEquals(2, timing.getAllTimingTaskLog().get(0).getResult());
		timing.close();
	}

	@Test
	public void twoSchedulesAskedAtOnceEachGetTheirOwnNextTime() throws Exception {
		// The other thread compares each result with a value computed before it starts, so a
		// result that leaks between concurrent calls sets wrong[0].
		final String start = "240315083045", hourly = TimingUtil.getNextTime("0 0 * * * ?", start);
		final boolean[] wrong = { false };
		Thread other = new Thread() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < 2000; i++)
						wrong[0] |= !hourly.equals(TimingUtil.getNextTime("0 0 * * * ?", start));
				} catch (Exception e) {
					wrong[0] = true;
				}
			}
		};
		other.start();
		for (int i = 0; i < 2000; i++)
			assertEquals("240316000000", TimingUtil.getNextTime("0 0 0 * * ?", start));
		other.join();
		assertFalse(wrong[0]);
	}
}
