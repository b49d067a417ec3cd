package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obnebex.novoUtils.CustomHomeParser;
import com.obnebex.novods.DisplaySchedule.DisplayScheduleAlarm;
import com.obnebex.novods.DisplaySchedule.DisplayScheduleObject;
import com.obnebex.novods.DisplaySchedule.DisplayScheduleParser;
import com.obnebex.novods.schedule.Alarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/** The rules the schedule and display-schedule jobs rest on: next run per alarm type, and the parsers. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {
	private static final long H = 3600_000L;

	private static Date next(int type, long dateTime, int weekMask, long endTime, int hourly) {
		boolean[] wd = new boolean[7];
		for (int k = 0; k < 7; k++)
			wd[6 - k] = (weekMask >> k & 1) == 1; // as AlarmManager.load reads WeekMask (bit 0 Monday)
		return new Alarm("1", type, true, "", new Date(dateTime), wd, "P", -1, -1, endTime, true, new ArrayList<>(), hourly).NextRunTime;
	}

	private static int bit(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return 1 << (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	@Test
	public void nextRunOfEachAlarmType() {
		long now = System.currentTimeMillis();
		assertEquals(now + H, next(Alarm.ALARM_ONCE, now + H, 0, -1, 1).getTime());
		assertSame(Alarm.never(), next(Alarm.ALARM_ONCE, now - H, 0, -1, 1));
		// hourly: a slot that has come moves on by the interval
		assertEquals(now + 2 * H, next(Alarm.ALARM_HOURLY, now, 0, -1, 2).getTime(), 1000);
		assertEquals(now + 23 * H, next(Alarm.ALARM_DAYLY, now - H, 0, -1, 1).getTime(), 1000);
		// weekly: the next set weekday at the alarm's time; today's passed slot comes back in a week
		assertEquals(now + 72 * H, next(Alarm.ALARM_WEEKLY, now, bit(now + 72 * H), -1, 1).getTime(), 1000);
		assertEquals(now + 7 * 24 * H, next(Alarm.ALARM_WEEKLY, now, bit(now), -1, 1).getTime(), 1000);
		assertSame(Alarm.never(), next(Alarm.ALARM_WEEKLY, now + H, 0, -1, 1));
		// monthly: today's passed slot comes back next month, same day and time
		long monthly = next(Alarm.ALARM_MONTHLY, now, 0, -1, 1).getTime();
		assertTrue(monthly >= now + 27 * 24 * H && monthly <= now + 32 * 24 * H && (monthly - now) % (24 * H) < 1000);
		// an end time in the past ends every type
		assertSame(Alarm.never(), next(Alarm.ALARM_DAYLY, now + H, 0, now - H, 1));
	}

	private static DisplayScheduleObject parse(String xml) throws Exception {
		return new DisplayScheduleParser().parse(new ByteArrayInputStream(xml.getBytes()));
	}

	@Test
	public void displayScheduleIsOnInsideTodaysPairs() throws Exception {
		DisplayScheduleAlarm dsa = parse("<AlarmManager><Alarms><Alarm ID=\"1\"/><Alarm ID=\"2\"><MoreTime WeekDay=\"0\" StartTime=\"08:00|13:00\" EndTime=\"12:00|18:00\"/>"
				+ "</Alarm></Alarms></AlarmManager>").dsa;
		assertEquals("2", dsa.ID); // the last Alarm is kept
		assertEquals(Calendar.MONDAY, dsa.more_time_list.get(0).weekday);
		Calendar monday = Calendar.getInstance();
		monday.set(2024, Calendar.JANUARY, 1, 12, 30); // a Monday
		assertEquals(false, MainActivity.displayOnAt(dsa, monday));
		monday.set(Calendar.HOUR_OF_DAY, 13);
		assertEquals(true, MainActivity.displayOnAt(dsa, monday));
		monday.add(Calendar.DATE, 1);
		assertNull(MainActivity.displayOnAt(dsa, monday));
	}

	@Test
	public void parsersRefuseBadXml() {
		assertThrows(XmlPullParserException.class, () -> parse("<Schedule/>"));
		assertThrows(XmlPullParserException.class, () -> parse("<AlarmManager><Alarms>"));
		assertThrows(NumberFormatException.class, () -> parse("<AlarmManager><Alarms><Alarm><MoreTime StartTime=\"8:00\" EndTime=\"9:00\"/></Alarm></Alarms></AlarmManager>"));
		assertThrows(XmlPullParserException.class, () -> new CustomHomeParser().parse(new ByteArrayInputStream("<Home/>".getBytes())));
	}
}
