package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.services.calendar.model.Event;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class CalendarSectionTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

	/** An event from hh:mm on day until 23:50 of the same day. */
	private static String event(String summary, LocalDate day, String time, String more) {
		return "BEGIN:VEVENT\r\nUID:" + summary.hashCode() + "\r\nDTSTAMP:20240101T000000Z\r\nDTSTART:" + day.format(DAY) + "T" + time
				+ "00\r\nDTEND:" + day.format(DAY) + "T235000\r\n" + more + "SUMMARY:" + summary + "\r\nLOCATION:Room 1\r\nEND:VEVENT\r\n";
	}

	@Test
	public void calendarSectionsShowTodaysICalEventsAndReachTheSignIns() throws Exception {
		LocalDate today = LocalDate.now();
		String weekday = today.getDayOfWeek().name().substring(0, 2);
		String otherWeekday = today.minusDays(1).getDayOfWeek().name().substring(0, 2);
		MockWebServer ics = new MockWebServer();
		ics.enqueue(new MockResponse().setBody("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n"
				+ event("Board meeting", today, "0001", "")
				+ event("Yesterday", today.minusDays(1), "0001", "")
				+ event("Daily standup", today.minusDays(3), "0002", "RRULE:FREQ=DAILY\r\n")
				+ event("Cancelled today", today.minusDays(3), "0003", "RRULE:FREQ=DAILY\r\nEXDATE:" + today.format(DAY) + "T000300\r\n")
				+ event("Starts today", today, "0005", "RRULE:FREQ=DAILY\r\nEXDATE:" + today.plusDays(1).format(DAY) + "T000500\r\n")
				+ event("Weekly today", today.minusDays(14), "0006", "RRULE:FREQ=WEEKLY;BYDAY=" + weekday + "\r\n")
				+ event("Weekly other day", today.minusDays(8), "0007", "RRULE:FREQ=WEEKLY;BYDAY=" + otherWeekday + "\r\n")
				+ "END:VCALENDAR\r\n"));
		ics.start(InetAddress.getByName("127.0.0.1"), 0);
		HashMap<String, String> settings = new HashMap<>();
		settings.put("open_wizard_on_boot", "false");
		AppHost host = new AppHost(m_storage.getRoot(), settings);
		PageActivity page = Screen.play(host, m_storage.getRoot(), "calendar",
				"<Section Index=\"0\" ContentType=\"Misc 2\" X=\"0\" Y=\"0\" Width=\"640\" Height=\"1080\"><Content widgetType=\"Calendar\""
						+ " Calendar_Type=\"2\" iCal_Address=\"" + ics.url("/cal.ics") + "\" GoogleCalendar_DisplayCount=\"5\"/></Section>"
				+ "<Section Index=\"1\" ContentType=\"Misc 2\" X=\"640\" Y=\"0\" Width=\"640\" Height=\"1080\"><Content widgetType=\"Calendar\""
						+ " Calendar_Type=\"0\" GoogleCalendar_Account=\"someone@gmail.com\"/></Section>"
				+ "<Section Index=\"2\" ContentType=\"Misc 2\" X=\"1280\" Y=\"0\" Width=\"640\" Height=\"1080\"><Content widgetType=\"Calendar\""
						+ " Calendar_Type=\"1\" GoogleCalendar_Account=\"someone@outlook.com\"/></Section>");
		List<Fragment> sections = page.getFragmentManager().getFragments();
		View ical = sections.get(0).getView();
		ListView list = ical.findViewById(R.id.fragment_calendar_list);
		assertTrue(Screen.waitFor(host, () -> list.getAdapter().getCount() > 0, 20000));

		// today's first timed event heads the section, the others follow in the list
		assertEquals("Board meeting", ((TextView) ical.findViewById(R.id.fragment_calendar_header_summary_text)).getText().toString());
		ListAdapter rows = list.getAdapter();
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) != null)
				shown.add(((Event) rows.getItem(i)).getSummary());
		// a series shows on its days, not on another weekday or an exception date
		assertEquals(List.of("Daily standup", "Starts today", "Weekly today"), shown);

		// Google: no Google account on this device, so the login button leads to the account picker, which is left
		View google = sections.get(1).getView().findViewById(R.id.fragment_calendar_login);
		assertEquals(View.VISIBLE, google.getVisibility());
		google.findViewById(R.id.fragment_calendar_login_button).performClick();
		host.pump(300);
		assertEquals(page.getString(R.string.account_not_set), ShadowToast.getTextOfLatestToast());

		// Outlook: the Microsoft sign-in has no account to offer
		sections.get(2).getView().findViewById(R.id.fragment_calendar_login_button).performClick();
		host.pump(300);
		assertEquals(page.getString(R.string.The_account_is_not_set_up_yet), ShadowToast.getTextOfLatestToast());
		ics.shutdown();
	}
}
