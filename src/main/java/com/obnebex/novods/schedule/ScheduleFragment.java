/*
 * Lists every alarm sorted by next run time, with an enable checkbox on each row, a scheduler
 * on/off toggle and a clock. onViewCreated binds the views, loads the list and starts a one-second
 * Handler loop. Each pass refreshes the clock and, while MainActivity.to_Playlist_Activity()
 * returns true, calls checkTime. checkTime marks due alarms active for 15 ticks or moves them to
 * their next run time, and reloads the sorted list whenever an alarm changes. onDestroyView stops
 * the loop, and m_inited keeps checkTime from running before the views and list exist.
 */
package com.obnebex.novods.schedule;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class ScheduleFragment extends Fragment {

	private Calendar 	 m_calendar = null;
	private ArrayList<Alarm> m_alarms = null;

	private ListView 	 m_listView = null;
	private ToggleButton m_toggleButton = null;

	private TextView m_tvClock = null;

	private Handler  m_handler = null;
	private Runnable m_runnable = null;

	private boolean	m_inited = false;
	/**
	 * Ticks left before the status text is cleared; -1 is the idle value that checkTime keeps
	 * setting again.
	 */
	private int		m_statusBar_count = 0;

	@Override  
	@SuppressLint("InflateParams") 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
		View view = inflater.inflate(R.layout.fragment_schedule, null);
		return view;      
	}  

	@Override 
	public void onViewCreated(View view, Bundle savedInstanceState) {  
		super.onViewCreated(view, savedInstanceState);  

		m_toggleButton = (ToggleButton)view.findViewById(R.id.toggleBtn);
		m_listView = (ListView) view.findViewById(R.id.listView1);
		m_tvClock = (TextView) view.findViewById(R.id.tvClock);

		// The toggle starts from the saved scheduler flag, and each click stores the new flag and
		// saves the play settings at once.
		m_toggleButton.setChecked(MainActivity.instance().enableScheduler());
		m_toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_toggleButton.isChecked()) {
					// Dark clock text means the scheduler is on; red means it is off.
					m_tvClock.setTextColor(0xFF231F20);
				} else {
					m_tvClock.setTextColor(Color.RED);
				}
				MainActivity.instance().setEnableScheduler(m_toggleButton.isChecked());
				MainActivity.instance().getSettingsMgmt().savePlaySettings();
			}
		});

		reLoadListView_S();

		// Shared with the runnable, which writes the current time into it every tick; the status
		// text in checkTime also formats this calendar.
		m_calendar = Calendar.getInstance();
		final Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				m_calendar.setTimeInMillis(System.currentTimeMillis());
				m_tvClock.setText(
						DateFormat.format("yyyy.MM.dd - hh:mm aa", m_calendar));
				if (MainActivity.instance().to_Playlist_Activity()) {
					// Exceptions from checkTime are caught so the loop keeps rescheduling itself.
					try {
						checkTime();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Posting itself again on each run keeps the loop going about once per second
				// until onDestroyView removes it.
				handler.postDelayed(this, 1000);
			}
		};
		handler.postDelayed(runnable, 1000);
		m_handler = handler;
		m_runnable = runnable;
		m_inited = true;
	}

	@Override
	public void onDestroyView() {
		// Without this, the runnable would keep updating the clock view after the view is
		// destroyed.
		if (m_handler != null) m_handler.removeCallbacks(m_runnable);
		super.onDestroyView();
	}
	
	/**
	 * 	Description: 	checks the alarms against the current time
	 *  and counts down the run count of active alarms.
	 */
	public void checkTime() {
		// Public callers may reach this before onViewCreated, so nothing is done until the list
		// and toggle exist.
		if (!m_inited) return;
		long ms = System.currentTimeMillis();
		boolean schedule = false;

		Calendar mCalendar = Calendar.getInstance();
		// Iterates over a copy because reLoadListView_S replaces m_alarms during the loop. The
		// copy still holds the same Alarm objects, so the changes below apply to them.
		ArrayList<Alarm> alarms = new ArrayList<Alarm>(m_alarms);
		for (int i = 0; i < alarms.size(); i++) {
			Alarm rAlarm = alarms.get(i);
			if (rAlarm.ActiveUI) {
				// An active alarm counts down one tick per call. With the one-second loop, a
				// runCount of 15 runs out after 15 calls, and the alarm then moves to its next run
				// time.
				rAlarm.runCount--;
				if (rAlarm.runCount == 0) {
					rAlarm.recalculateNextRunTime();
					rAlarm.ActiveUI = false;
					reLoadListView_S();
				}
			} else {
				mCalendar.setTime(rAlarm.NextRunTime);
				// A due alarm becomes active only if it is enabled and the toggle is on; otherwise
				// it is moved forward to its next run time.
				if (ms >= mCalendar.getTimeInMillis()) {
					if (rAlarm.Enabled) {
						if (m_toggleButton.isChecked()) {
							rAlarm.ActiveUI = true;
							rAlarm.runCount = 15;
							schedule = true;
						} else {
							rAlarm.recalculateNextRunTime();
							reLoadListView_S();
						}
					} else {
						rAlarm.recalculateNextRunTime();
						reLoadListView_S();
					}
				}
			}
		}
		// Newly activated alarms cause one reload after the loop rather than one reload each.
		if (schedule) reLoadListView_S();
		
		// Example: after showStatusText with stayCount 3, three calls bring the count to 0, which
		// sets it to -1. After that, each call takes it to -2 and it is set back to -1, so it
		// stays at -1.
		m_statusBar_count --;
		if (m_statusBar_count == 0) 
			showStatusText("", false, -1);
		if (m_statusBar_count < 0) 
			showStatusText(DateFormat.format("yyyy.MM.dd - kk:mm:ss", m_calendar).toString(), false, -1);
	}

	private void reLoadListView_S() {	// Reloads the alarm list, sorted by next run time
		m_alarms = MainActivity.instance().getAlarmManager().Alarms();
		// Sorts in place, ascending by next run time in milliseconds, so the soonest alarm comes
		// first. One Calendar is reused for both sides of every comparison.
		Collections.sort(m_alarms, new Comparator<Alarm>() {
			Calendar c = Calendar.getInstance();
			@Override
			public int compare(Alarm lhs, Alarm rhs) {
				c.setTime(lhs.NextRunTime);
				long ldata = c.getTimeInMillis();
				c.setTime(rhs.NextRunTime);
				long rdata = c.getTimeInMillis();
				return Long.compare(ldata, rdata);
			}
		});
		sListViewAdapter mySadapter = new sListViewAdapter(getActivity());                                     
		m_listView.setAdapter(mySadapter);  
	}


	private class sListViewAdapter extends BaseAdapter {  
		private LayoutInflater m_inflater;

		public sListViewAdapter(Context context) {
			m_inflater = LayoutInflater.from(context); 
		}    

		@Override
		public int getCount() { 
			if(m_alarms != null)
				return m_alarms.size(); 
			return 0;
		}

		@Override
		public Object getItem(int position) { 
			if(m_alarms != null)
				return m_alarms.get(position); 
			return null; 
		}

		@Override 
		public long getItemId(int position) {
			return position; 
		} 

		@SuppressLint({ "ViewHolder", "InflateParams" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on each call, and convertView is ignored.
			View view = m_inflater.inflate(R.layout.schedule_listview_item, null);
			TextView tView1 = (TextView)view.findViewById(R.id.textView1); 
			TextView tView2 = (TextView)view.findViewById(R.id.textView2);
			TextView tView3 = (TextView)view.findViewById(R.id.textView3);

			CheckBox cb	 = (CheckBox)view.findViewById(R.id.checkBox1);
			cb.setChecked((m_alarms.get(position)).Enabled);
			// Ticking the box writes Enabled straight into that alarm and asks the alarm manager
			// to update.
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox)v;
					m_alarms.get(position).Enabled = cb.isChecked();
					MainActivity.instance().getAlarmManager().update();
				}
			});
			Alarm alarm = m_alarms.get(position);
			String sDescription = "";
			// A non-empty description is added in small type inside parentheses, after two
			// non-breaking spaces.
			if (alarm.Description.length() != 0) {
				sDescription = "&nbsp;&nbsp;<small>(" 
						+ alarm.Description + ")</small>";
			}
			tView1.setText (Html.fromHtml(alarm.getNextRunString() + sDescription));
			tView2.setText (Html.fromHtml("&nbsp;<b>"+alarm.Playlist+"</b>"));
			tView3.setText (Html.fromHtml("<font color=gray><i>"+Alarm.typeToString(alarm.Type)+"</i></font>"));
			cb.setChecked (alarm.Enabled);
			return view;
		}
	} 


	/**
	 * Description 		sets how long the status text stays; the text and
	 * 					the OSD flag are not used.
	 * 
	 * @param str		message string.
	 * @param showOSD	show OSD or not.
	 * @param stayCount	count to stay in screen (each count indicates a second) 
	 */
	public void showStatusText(String str, boolean showOSD, int stayCount) {
		// Only the count is kept, and checkTime decrements it every tick.
		m_statusBar_count = stayCount;
	}
}
