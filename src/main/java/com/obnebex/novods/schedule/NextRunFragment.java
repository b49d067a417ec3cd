/*
 * Shows the upcoming scheduled plays as a list of at most five rows, with a play-now button for
 * the first one and an optional countdown overlay. onCreateView inflates the layout, makes the
 * fragment reachable through the static instance() accessor and wires the click handlers.
 * onViewCreated then fills the list by calling reLoadListView, which copies its entries from
 * MainActivity.getNextPlays(). Drawing row 0 in the adapter is what stores the playlist and alarm
 * index that the play-now button later plays. The whole view is made invisible while the list is
 * empty.
 */
package com.obnebex.novods.schedule;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.R;

import java.io.File;
import java.util.ArrayList;

public class NextRunFragment extends Fragment {
	final String LOG_TAG 		= "NextRunFragment";
	private View m_root_view 	= null;
	private TextView m_count_down_text = null;
	private FrameLayout m_count_down_frame = null;

	private LinearLayout m_play_now_layout = null;
	private LinearLayout m_play_now_widget = null;
	private TextView m_play_now_playlist   = null;
	private ImageView m_play_now_icon	   = null;

	private ArrayList<NextPlay> m_nextPlays = null;
	private ListView m_listView = null;
	/**
	 * When true, reLoadListView leaves the list empty, so nothing is shown while a schedule is
	 * being processed.
	 */
	private boolean m_processingSchedule = false;

	/**
	 * Playlist of the first row, set only while the adapter draws row 0. It is null when that row
	 * names a missing file, and then a play-now click does nothing.
	 */
	String m_playlist = null;

	/**
	 * Alarm index of the first row, set alongside m_playlist; -1 when there is none.
	 */
	private int m_alarmIndex = -1;

	/**** Static Methods ************************************************/
	private static NextRunFragment m_nextRunFragment = null;
	/**
	 * Returns the fragment whose onCreateView ran last, or null if none has run yet.
	 */
	public static NextRunFragment instance() { return m_nextRunFragment; }


	@Override
	@SuppressLint("InflateParams") 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set here so other code can reach the fragment through instance() once its view exists.
		m_nextRunFragment = this;
		m_root_view = inflater.inflate(R.layout.fragment_nextrun, null);

		m_play_now_playlist = (TextView) m_root_view.findViewById(R.id.play_now_playlist);
		m_play_now_widget = (LinearLayout) m_root_view.findViewById(R.id.play_now_widget);; 

		Log.i(LOG_TAG, "is 4k:" + MainActivity.instance().isSupportHDMIIn());  

		m_play_now_layout = (LinearLayout) m_root_view.findViewById(R.id.play_now_layout);
		m_play_now_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// m_playlist is filled by the adapter's getView for row 0, so a click before the
				// list is drawn does nothing.
				if(m_playlist != null)
					MainActivity.instance().playPlayList(m_playlist);
			}
		});

		m_play_now_icon = (ImageView) m_root_view.findViewById(R.id.play_now_icon);
		// The icon forwards its click to the layout, so both trigger the same play action.
		m_play_now_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { m_play_now_layout.performClick(); }
		});		

		m_count_down_text = (TextView) m_root_view.findViewById(R.id.count_down_text);
		m_count_down_frame = (FrameLayout)m_root_view.findViewById(R.id.count_down_frame);
		m_listView = (ListView) m_root_view.findViewById(R.id.listView1);

		// Devices reporting HDMI-in support get the 4k artwork; others keep the layout defaults.
		if(MainActivity.instance().isSupportHDMIIn()) {
			m_play_now_widget.setBackgroundResource(R.drawable.play_now_bg_4k);
			m_play_now_icon.setImageResource(R.drawable.play_now_icon_4k);
			m_listView.setBackgroundResource(R.drawable.schedule_list_bg_4k);
		}

		return m_root_view;
	}

	/**
	 * Shows the number in the countdown overlay. The call is ignored if it comes before
	 * onCreateView has bound the text view.
	 */
	public void setCountDown(int number) {
		Log.i(LOG_TAG, "setCountDown number:"+number+" m_count_down_text:" + m_count_down_text);
		if (m_count_down_text != null) {
			m_count_down_text.setText("" + number);
			m_count_down_frame.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		reLoadListView(false);
	}
	
	/**
	 * Rebuilds the list from scratch. Each entry is copied field by field into a new NextPlay, so
	 * later field changes on MainActivity's objects don't alter the rows shown.
	 */
	public void reLoadListView(boolean processingSchedule) {
		m_processingSchedule = processingSchedule;
		m_nextPlays = new ArrayList<NextPlay>(); 
		if (!m_processingSchedule) {
			ArrayList<NextPlay> playlists = MainActivity.instance().getNextPlays();
			for(int i = 0; i < playlists.size(); i++) {
				NextPlay nextPlay = playlists.get(i);
				NextPlay newNextPlay = new NextPlay();
				newNextPlay.msTime = nextPlay.msTime;
				newNextPlay.time = nextPlay.time;
				newNextPlay.playlist = nextPlay.playlist;
				newNextPlay.isBootPlay = nextPlay.isBootPlay;
				newNextPlay.AlarmIndex = nextPlay.AlarmIndex;

				m_nextPlays.add(newNextPlay);
			}
		}

		// A new adapter each time forces every visible row to be rebuilt, which also re-runs the
		// row-0 play-now update.
		sListViewAdapter mySadapter = new sListViewAdapter(getActivity());                                     
		m_listView.setAdapter(mySadapter); 

		// An empty list, including the case where a schedule is processing, hides the whole
		// fragment view, play-now and countdown parts included.
		if (mySadapter.getCount() == 0) 
			m_root_view.setVisibility(View.INVISIBLE);
		else m_root_view.setVisibility(View.VISIBLE);
	}

	public void hideCountDown() {
		Log.i(LOG_TAG, "hideCountDown");
		m_count_down_frame.setVisibility(View.GONE);
	}

	/**
	 * Reflects the list built by the last reLoadListView, so it is false while a schedule is
	 * processing.
	 */
	public boolean hasNextSchedule() {
		return	m_nextPlays.size() > 0;
	}

	/**
	 * Returns the first entry's playlist value as stored, which may be a full path, or an empty
	 * string when there is no entry.
	 */
	public String nextPlaylist() {
		if (m_nextPlays != null && m_nextPlays.size() > 0)
			return m_nextPlays.get(0).playlist;
		
		return "";
	}

	private class sListViewAdapter extends BaseAdapter {  

		private LayoutInflater m_inflater;
		public sListViewAdapter(Context context) {
			m_inflater = LayoutInflater.from(context); 
		}    

		@Override
		public int getCount() { 
			if(m_nextPlays != null) {
				// Caps the rows at five: with eight pending plays, only the first five are shown.
				if(m_nextPlays.size() > 5) 
					return 5;
				return m_nextPlays.size(); 
			}
			return 0;
		}

		@Override
		public Object getItem(int position) { 
			if(m_nextPlays != null)
				return m_nextPlays.get(position); 
			return null; 
		}

		@Override 
		public long getItemId(int position) {
			return position; 
		} 

		@SuppressLint({ "ViewHolder", "InflateParams" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on each call, and convertView is ignored.
			View view = m_inflater.inflate(R.layout.nextrun_listview_item, null);
			try {
				TextView tView1 = (TextView)view.findViewById(R.id.textView1); 
				TextView tView2 = (TextView)view.findViewById(R.id.textView2);

				// Row 0 is the next play and gets the highlight colour for the device type.
				if(position == 0) {
					if(MainActivity.instance().isSupportHDMIIn()) {
						tView1.setTextColor(getActivity().getResources().getColor(R.color.yellow2));
						tView2.setTextColor(getActivity().getResources().getColor(R.color.yellow2));
					}
					else {
						tView1.setTextColor(getActivity().getResources().getColor(R.color.light_green));
						tView2.setTextColor(getActivity().getResources().getColor(R.color.light_green));
					}
				}

				NextPlay nextPlay = (NextPlay)m_nextPlays.get(position);
				// Each hyphen in the time text starts a new line, so "x-y" is shown as two lines.
				tView1.setText(nextPlay.time.replace("-", "\n"));

				// A value containing "/" is treated as a file path, and only its file name is
				// shown. If the file does not exist, the row's name stays blank and, for row 0, the
				// play-now fields are cleared.
				if(nextPlay.playlist.contains("/")) {
					File file = new File(nextPlay.playlist);
					if(file != null && file.exists()) {
						String playlistName = file.getName();
						tView2.setText(playlistName);

						if(position == 0) {
							m_playlist = nextPlay.playlist;
							m_alarmIndex = nextPlay.AlarmIndex;
							m_play_now_playlist.setText(playlistName);
						}
					}
					else if(position == 0) {
						m_playlist = null;
						m_alarmIndex = -1;
						m_play_now_playlist.setText("");
					}
				}
				else {
					tView2.setText(nextPlay.playlist);

					if(position == 0) {
						m_playlist = nextPlay.playlist;
						m_alarmIndex = nextPlay.AlarmIndex;
						m_play_now_playlist.setText(nextPlay.playlist);
					}
				}

			} catch (Exception e){
				// Any failure while filling a row is logged, and the partly filled row is still
				// returned.
				e.printStackTrace();
			}
			return view;
		}

	} 
}
