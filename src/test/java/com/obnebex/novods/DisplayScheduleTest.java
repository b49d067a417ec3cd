package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.PowerManager;

import com.obnebex.novoUtils.SettingsRC;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Map;

/** A display schedule sent as the remote-control command turns the display off and on and reads back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class DisplayScheduleTest {
	private static final String SET = "[SET_HDMI_Schedule_Content]";

	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	/** A schedule whose only display-on time today is start-end. */
	private static String schedule(String start, String end) {
		int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // 0 Monday .. 6 Sunday
		return "<AlarmManager><Alarms><Alarm Type=\"3\" ID=\"1\" ScheduleType=\"0\"><MoreTime WeekDay=\"" + today + "\" StartTime=\"" + start
				+ "\" EndTime=\"" + end + "\"/></Alarm></Alarms></AlarmManager>";
	}

	/** The device's display, as its power manager has it. */
	private static boolean displayOff() {
		return !((PowerManager) MainActivity.instance().getSystemService(Context.POWER_SERVICE)).isInteractive();
	}

	@Test
	public void displayScheduleTurnsTheDisplayOffAndOnAndReadsBack() throws Exception {
		new AppHost(m_storage.getRoot(), Map.of("open_wizard_on_boot", "false"));
		SettingsRC rc = SettingsRC.getInstance();
		String off = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12 ? schedule("23:00", "23:59") : schedule("00:00", "01:00");
		assertEquals(SET + "[OK]", rc.execute(SET + off));
		assertTrue(displayOff());
		assertEquals("[CHECK_HDMI_Schedule_Exist]true", rc.execute("[CHECK_HDMI_Schedule_Exist]"));
		assertEquals("[GET_HDMI_Schedule_Content]" + off, rc.execute("[GET_HDMI_Schedule_Content]").trim());

		assertEquals(SET + "[OK]", rc.execute(SET + schedule("00:00", "24:00")));
		assertTrue(!displayOff());

		// a schedule cut short is not parsed and changes nothing; N/A removes the schedule
		assertEquals(SET + "[OK]", rc.execute(SET + off.substring(0, off.indexOf("</Alarm>"))));
		assertTrue(!displayOff());
		assertEquals(SET + "[OK]", rc.execute(SET + "N/A"));
		assertEquals("[CHECK_HDMI_Schedule_Exist]false", rc.execute("[CHECK_HDMI_Schedule_Exist]"));
		assertEquals("[GET_HDMI_Schedule_Content]N/A", rc.execute("[GET_HDMI_Schedule_Content]"));

		// a device that is a slave of a sync group refuses it
		MultipleDevicesSync.instance().setGroupName("Wall");
		assertEquals(SET + "[ERROR]91109", rc.execute(SET + off));
	}
}
