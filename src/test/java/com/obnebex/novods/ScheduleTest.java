package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obnebex.novods.schedule.Alarm;
import com.obnebex.novods.schedule.AlarmManager;
import com.obnebex.novoUtils.SettingsMgmt;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** A Schedule.xml in storage is listed on the home screen, plays at its times and keeps its changes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class ScheduleTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	private static String alarm(String id, String playlist, int type, long dateTime, int weekMask, int duration) {
		return "<Alarm ID=\"" + id + "\" Description=\"\" Playlist=\"" + playlist + "\" Enabled=\"true\" Duration=\"" + duration + "\" Type=\"" + type
				+ "\" DateTime=\"" + dateTime + "\" WeekMask=\"" + weekMask + "\"/>";
	}

	private static void until(AppHost host, BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			host.pump(100);
		assertTrue(done.getAsBoolean());
	}

	private static View row(int fragmentId, int position) {
		ListView list = ((ViewGroup) MainActivity.instance().findViewById(fragmentId)).findViewById(R.id.listView1);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString().replace('\u00a0', ' ').trim();
	}

	private static void writeSchedule(File root, long now, long once, int weeklyBit) throws Exception {
		Files.writeString(new File(root, "Schedule.xml").toPath(), "<AlarmManager DefaultPlaylist=\"Default\" Name=\"Test\" PlayDefaultPlaylistWaitTime=\"1\"><Alarms>"
				+ alarm("1", "Once", Alarm.ALARM_ONCE, once, 0, 3) + alarm("2", "Daily", Alarm.ALARM_DAYLY, now + 2 * 3600_000L, 0, -1)
				+ alarm("3", "Weekly", Alarm.ALARM_WEEKLY, now + 3600_000L, weeklyBit, 60) + "</Alarms></AlarmManager>");
	}

	@Test
	public void scheduleListsPlaysAndKeepsItsChanges() throws Exception {
		long now = System.currentTimeMillis();
		Calendar weeklyDay = Calendar.getInstance();
		weeklyDay.setTimeInMillis(now + 49 * 3600_000L);
		int day = (weeklyDay.get(Calendar.DAY_OF_WEEK) + 5) % 7; // 0 Monday .. 6 Sunday
		int weeklyBit = 1 << day | 1 << (day == 6 ? 1 : day + 1); // two later days, not mirror images of each other
		File root = m_storage.getRoot();
		writeSchedule(root, now, now + 3600_000L, weeklyBit);
		for (String name : new String[] {"Once", "Daily", "Weekly", "Default"}) {
			new File(root, "NovoDS/" + name).mkdirs();
			Files.writeString(new File(root, "NovoDS/" + name + "/index.xml").toPath(), "<NovoDS/>");
		}
		AppHost host = new AppHost(root, Map.of("open_wizard_on_boot", "false"));
		host.pump(500);

		// listed by next run on the schedule list and the next plays
		for (int i = 0; i < 3; i++)
			assertEquals(new String[] {"Once", "Daily", "Weekly"}[i], text(row(R.id.home_schedule, i), R.id.textView2));
		assertEquals("Weekly", text(row(R.id.home_schedule, 2), R.id.textView3));
		assertEquals("Once", text(row(R.id.home_next_run, 0), R.id.textView2));
		Alarm weekly = host.main().getAlarmManager().alarmById("3");
		assertEquals(now + 49 * 3600_000L, weekly.NextRunTime.getTime(), 1000);

		// the toggle turns the scheduler on; the one-time alarm, moved to now as the cloud does (message
		// 76), plays for its 3 s, then the default playlist
		host.main().findViewById(R.id.toggleBtn).performClick();
		writeSchedule(root, now, System.currentTimeMillis() + 2000, weeklyBit);
		host.main().getMainHandle().obtainMessage(76, 1, 0).sendToTarget();
		until(host, () -> MainActivity.getCurrentPlayList().equals("Once"));
		long started = System.currentTimeMillis();
		until(host, () -> MainActivity.getCurrentPlayList().equals("Default"));
		assertTrue(System.currentTimeMillis() - started >= 3000);

		// play now plays the next one
		host.pump(300);
		host.main().findViewById(R.id.play_now_layout).performClick();
		assertEquals("Daily", MainActivity.getCurrentPlayList());

		// the Enabled box and the toggle are saved: a new load (as at a restart) reads them back
		for (int i = 0; i < 3; i++)
			if (text(row(R.id.home_schedule, i), R.id.textView2).equals("Weekly"))
				((CheckBox) row(R.id.home_schedule, i).findViewById(R.id.checkBox1)).performClick();
		host.main().setEnableScheduler(false);
		SettingsMgmt.getInstance().openPlaySettings();
		assertTrue(host.main().enableScheduler());
		AlarmManager reloaded = new AlarmManager();
		assertFalse(reloaded.alarmById("3").Enabled);
		assertEquals(weekly.NextRunTime.getTime(), reloaded.alarmById("3").NextRunTime.getTime(), 1000);
		assertEquals(60, reloaded.alarmById("3").Duration);
		assertEquals(Integer.MAX_VALUE, reloaded.alarmById("2").Duration);
	}

	@Test
	public void hourlyIntervalSurvivesASave() throws Exception {
		Calendar hour = Calendar.getInstance();
		hour.set(Calendar.MINUTE, 0);
		hour.set(Calendar.SECOND, 0);
		hour.set(Calendar.MILLISECOND, 0); // a slot at :00:00 has always come this hour, so the interval is added
		File root = m_storage.getRoot();
		Files.writeString(new File(root, "Schedule.xml").toPath(), "<AlarmManager DefaultPlaylist=\"Default\" Name=\"Test\" PlayDefaultPlaylistWaitTime=\"1\"><Alarms>"
				+ alarm("1", "Three", Alarm.ALARM_HOURLY, hour.getTimeInMillis(), 0, -1).replace("/>", " Interval_Hourly=\"3\"/>")
				+ alarm("2", "One", Alarm.ALARM_HOURLY, hour.getTimeInMillis(), 0, -1) + "</Alarms></AlarmManager>");
		AppHost host = new AppHost(root, Map.of("open_wizard_on_boot", "false"));
		host.pump(500);

		// the Enabled box saves the schedule; a reload reads every alarm's own interval back
		((CheckBox) row(R.id.home_schedule, 0).findViewById(R.id.checkBox1)).performClick();
		host.main().getAlarmManager().reloadContent();
		long one = host.main().getAlarmManager().alarmById("2").NextRunTime.getTime() - System.currentTimeMillis();
		assertTrue(one > 0 && one <= 3600_000L);
		assertEquals(2 * 3600_000L, host.main().getAlarmManager().alarmById("1").NextRunTime.getTime() - host.main().getAlarmManager().alarmById("2").NextRunTime.getTime(), 1000);
	}
}
