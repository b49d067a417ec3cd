/*
 * Keeps a list of Alarm schedule entries saved as an XML file in external storage, and steps
 * through one entry's playlists while it runs. load parses the file into alarms and
 * default-playlist settings, passes those settings to MainActivity and resets its schedule timer;
 * save writes the in-memory list back in the same format. Callers change the list through add,
 * remove and clear and then call update to persist it, or replace the whole file with
 * saveContentAndReload. At run time start_schedule_item copies an alarm's playable items, and
 * repeated run_schedule_step calls count steps to decide when to switch to the name given by
 * get_next_play_playlist.
 */
package com.obnebex.novods.schedule;

import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.obnebex.novods.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMException;

public class AlarmManager {

	public static final String LOG_TAG = "AlarmManager";
	/**
	 * Alarms in file order; each successful load replaces the whole list, and save writes it out.
	 */
	private ArrayList<Alarm> m_alarms = new ArrayList<Alarm>();
	private String m_xmlPath = null;
	
	/**
	 * Return codes of run_schedule_step: idle keeps the current playlist, stop means a
	 * non-repeating sequence has ended, and play means switch to get_next_play_playlist().
	 */
	public static final int RT_SI_IDLE = 0; 
	public static final int RT_SI_STOP = 1;
	public static final int RT_SI_PLAY = 2;
	
	/**
	 * Run-time state: a private copy of the alarm being played, the index of its current item, and
	 * the number of steps spent in that item.
	 */
	private Alarm m_schedule_RT = null;
	private String m_playlist_RT = "";
	private int m_playlist_index_RT = 0;
	private int m_index_RT = 0; 
	
	private String m_defaultPlaylist = "";
	/**
	 * Used until the file supplies PlayDefaultPlaylistWaitTime, and passed with the default
	 * playlist to MainActivity after each load.
	 */
	private int  m_playDefaultPlaylistWaitTime = 5; 
	/**
	 * Reset to 1 for each parsed alarm unless that alarm has Interval_Hourly, then handed to that
	 * alarm's constructor.
	 */
	private int  m_schedule_hourly = 1; 
	
	public AlarmManager() {	
		Log.i(LOG_TAG,"AlarmManager");
		// Constructing the manager reads the file at once, so MainActivity.instance() must already
		// be usable; a missing file is first created with an empty alarm list.
		m_xmlPath = Environment.getExternalStorageDirectory() + "/Schedule.xml";
		load();
	}

	public ArrayList<Alarm> Alarms() {
		return m_alarms;
	}
	
	/**
	 * Persists the in-memory list; changes made with add, remove or clear are lost on the next
	 * load unless this runs first.
	 */
	public void update() {
		save();
	}

	public void remove(Alarm a) {
		m_alarms.remove(a);
	}

	public void add(Alarm a) {
		m_alarms.add(a);
	}

	public void clear() {
		m_alarms.clear();
	}
	
	/**
	 * Linear search by exact ID that returns the first match, or null when none matches; a null ID
	 * throws.
	 */
	public Alarm alarmById(String ID)  {
		for (Alarm a : m_alarms ) {
			if (ID.equals(a.ID)) {
				return a;
			}
		}
		
		return null;
	}
	
	/**
	 * Writes the text unchanged over the schedule file, then reloads; if writing fails, the file
	 * as it was on disk is reloaded.
	 */
	public void saveContentAndReload(String xml) {
		try {
			File file = new File(m_xmlPath);
			FileWriter fw = new FileWriter(file);
			fw.append(xml);
			fw.flush();
			fw.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		load();
	}
	
	public void reloadContent() {
		load();
	}

	/**
	 * Returns the file line by line with each line ending in a newline, or an empty string if it
	 * cannot be read.
	 */
	public String getXML() {
		
		File file = new File(m_xmlPath);
		
		StringBuilder sb = new StringBuilder();

		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			
			String line;
			while ((line = br.readLine()) != null) 
				sb.append(line).append('\n');
			
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
			
			return "";
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Returns false on any read or parse error. Alarms are built in a local list and swapped in
	 * only at the end, so a failed load keeps the previous alarms, though the default playlist,
	 * wait time and schedule name read before the failure are already changed.
	 */
	private boolean load() {
		File file = new File(m_xmlPath);
		if (!file.exists()) save();
		
		InputStream is = null;
		
		try { is = new FileInputStream(file); } 
		catch (FileNotFoundException e) { e.printStackTrace(); return false; } 		
		
		try {
		    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();   
		    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		    org.w3c.dom.Document doc = dBuilder.parse(is);
		    org.w3c.dom.NodeList nodes = null;
		    
	    	org.w3c.dom.Element root_el = (org.w3c.dom.Element) doc.getElementsByTagName("AlarmManager").item(0);	    		
	    	m_defaultPlaylist = "";
	    	if (root_el.hasAttribute("DefaultPlaylist"))
	    		m_defaultPlaylist = root_el.getAttribute("DefaultPlaylist");
	    	
	    	if (root_el.hasAttribute("Name")) {
	    		String schedule_name = root_el.getAttribute("Name");
	    		// The marker name _Delete_Schedule_ is passed on as an empty name.
	    		if (schedule_name != null && schedule_name.equals("_Delete_Schedule_")) schedule_name = "";
	    		MainActivity.instance().setScheduleName(schedule_name);
	    		Log.i(LOG_TAG,"schedule_name:"+schedule_name);
	    	}
	    	
	    	if (root_el.hasAttribute("PlayDefaultPlaylistWaitTime"))
	    		m_playDefaultPlaylistWaitTime = Integer.parseInt(root_el.getAttribute("PlayDefaultPlaylistWaitTime"));
	    		
	    	org.w3c.dom.Element alarms_el = (org.w3c.dom.Element) root_el.getElementsByTagName("Alarms").item(0);	    		    	
	    	nodes = alarms_el.getElementsByTagName("Alarm");
		    
	    	ArrayList<Alarm> loaded = new ArrayList<Alarm>();
		    for (int i=0;i< nodes.getLength();i++) {
		    	org.w3c.dom.Element el = (org.w3c.dom.Element) nodes.item(i);
		    	String ID = el.getAttribute("ID");
		    	String Description = el.getAttribute("Description");
		    	String Playlist = el.getAttribute("Playlist");
		    	boolean Enabled = el.getAttribute("Enabled").equals("true");
		    	// Duration, Type, DateTime and WeekMask are required; a missing or non-numeric
		    	// value throws and aborts the whole load.
		    	int Duration = Integer.parseInt(el.getAttribute("Duration"));
		    	int Type = Integer.parseInt(el.getAttribute("Type"));

		    	m_schedule_hourly = 1;
		    	if (el.hasAttribute("Interval_Hourly"))
		    		m_schedule_hourly = Integer.parseInt(el.getAttribute("Interval_Hourly"));
		    	
		    	long msDateTime = Long.parseLong(el.getAttribute("DateTime"));
		    	Date DateTime = new Date();		    	
		    	DateTime.setTime(msDateTime);

		    	long StartTime = -1;
		    	if (el.hasAttribute("StartTime")) StartTime = Long.parseLong(el.getAttribute("StartTime"));
		    	
		    	long EndTime = -1;
		    	if (el.hasAttribute("EndTime")) EndTime = Long.parseLong(el.getAttribute("EndTime"));
		    	
		    	int weekMask = Integer.parseInt(el.getAttribute("WeekMask"));		
		    	// Example: WeekMask 5 gives "101", which is padded to "0000101", so wd[4] and
		    	// wd[6] are true; the first digit is bit 6. A mask above 127 gives more than seven
		    	// digits, and only the first seven are read.
		    	String wmStr = Integer.toBinaryString(weekMask);
		    	Log.i(LOG_TAG, "wmStr:" + wmStr);
		    	
		    	// pad the binary week mask to 7 digits
		    	while (wmStr.length() < 7) wmStr = "0" + wmStr;
		    	Log.i(LOG_TAG, "wmStr2:" + wmStr);
		    	
		    	boolean [] wd = new boolean[7];
		    	for (int k=0;k<7;k++) {
		    		if (wmStr.length() > k)
		    			wd[k] = wmStr.charAt(k) == '1';
		    	}

				ArrayList<Play_Playlist_Item> play_playlist_items = new ArrayList<Play_Playlist_Item>();
		    	
		    	boolean play_repeat = true;

		    	org.w3c.dom.NodeList play_list_nodes = el.getElementsByTagName("Play");
		    	
		    	// Without a Play element, a non-empty Playlist attribute becomes a single item
		    	// lasting 24*60*60-1 = 86399 and repeat stays on; with no playlist either, the
		    	// item list stays empty.
		    	if (play_list_nodes.getLength() == 0) {
		    		if (!Playlist.equals("")) {
		    			Play_Playlist_Item item = new Play_Playlist_Item();
		    			item.Playlist = Playlist;
		    			item.Duration = 24*60*60-1; // 23:59:59
		    			play_playlist_items.add(item);	
		    		}
		    	} else {
		    		// Two or more Play elements are not read, so such an alarm gets no items and
		    		// repeat off.
		    		play_repeat = false;
		    	}

		    	if (play_list_nodes.getLength() == 1) {
		    		el = (org.w3c.dom.Element) play_list_nodes.item(0);
		    		play_repeat = el.getAttribute("Repeat").equals("true");
		    		org.w3c.dom.NodeList item_nodes = el.getElementsByTagName("Item");
		    		for (int k=0;k<item_nodes.getLength();k++) {
		    			el = (org.w3c.dom.Element) item_nodes.item(k);
		    			
		    			Play_Playlist_Item item = new Play_Playlist_Item();
		    			item.Playlist = el.getAttribute("Playlist");
		    			String str_duration = el.getAttribute("Duration");
		    			item.Duration = Long.parseLong(str_duration);
		    			play_playlist_items.add(item);		    			
		    			
		    			// When the alarm has no Playlist attribute, the first item's playlist
		    			// becomes its playlist.
		    			if (k==0 && Playlist.equals("")) {
		    				Playlist = item.Playlist;
		    			}
		    		}
		    	}

		    	Alarm item = new Alarm(ID, Type, Enabled, Description, DateTime, wd, Playlist, Duration, StartTime,
		    			EndTime, play_repeat, play_playlist_items,m_schedule_hourly);
		    	loaded.add(item);
		    }	    
		    m_alarms.clear();
		    m_alarms.addAll(loaded);
		    
		    // Runs only after a full successful parse, so MainActivity gets the new defaults and
		    // restarts its timer against the new alarms.
		    MainActivity.instance().setDefaultPlaylist(m_defaultPlaylist, m_playDefaultPlaylistWaitTime);	   
		    MainActivity.instance().resetScheduleTimer();			    
		    
		} catch (DOMException e) { e.printStackTrace(); return false; 
		} catch (Exception e) { e.printStackTrace(); return false;
		} finally {			

			// A close failure also makes load report false, even when parsing succeeded.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}	
			}
		}		
		
		return true;

	}
	
	private void save() {
		
		File file = new File(m_xmlPath);
		
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
				
		FileOutputStream fos = null;
		
		try { fos = new FileOutputStream(file); } catch (FileNotFoundException e) { e.printStackTrace(); } 
		
		org.xmlpull.v1.XmlSerializer  s = Xml.newSerializer();
		
		try {
			
			s.setOutput(fos, "UTF-8");
			s.startDocument(null, Boolean.valueOf(false));
			
			s.startTag(null, "AlarmManager");
			s.attribute("", "Version", "1.0");    		    
			s.attribute("", "DefaultPlaylist", m_defaultPlaylist);
			s.attribute("", "PlayDefaultPlaylistWaitTime", String.valueOf(m_playDefaultPlaylistWaitTime));
			s.startTag(null, "Alarms");
			
			for (Alarm alarm : m_alarms) {
				s.startTag(null, "Alarm");
				s.attribute("", "ID", alarm.ID);
				s.attribute("", "Playlist", alarm.Playlist);
				s.attribute("", "Description", alarm.Description);
				s.attribute("", "Type", String.valueOf(alarm.Type));    
				s.attribute("", "Enabled", alarm.Enabled ? "true":"false");
				s.attribute("", "Duration", String.valueOf(alarm.Duration));
				s.attribute("", "Interval_Hourly", String.valueOf(alarm.m_schedule_hourly));
				// -1 marks an unset time and is left out, which matches the value load uses when
				// the attribute is absent.
				if (alarm.StartTime != -1) s.attribute("", "StartTime", String.valueOf(alarm.StartTime));
				if (alarm.EndTime != -1) s.attribute("", "EndTime", String.valueOf(alarm.EndTime));
				
				s.attribute("", "DateTime", String.valueOf(alarm.DateTime.getTime()));
				
				int wm = 0;
				int m = 1;
				
				// Digit k from the right, worth 2^k, comes from weekMask(6 - k); for example
				// weekMask(6) adds 1 and weekMask(0) adds 64.
				for (int k=0;k<7;k++) {
					wm += alarm.weekMask(6 - k) ? m : 0;	// load reads bit k into weekMask(6 - k)
					m *= 2;
				}
				
				s.attribute("", "WeekMask", String.valueOf(wm));
				
				// Every alarm gets a Play element, even with no items, so a reloaded file always
				// takes load's single-Play branch and never the Playlist-attribute fallback.
				s.startTag(null, "Play");
				s.attribute("", "Repeat", alarm.RepeatPlaylists ? "true" : "false");
				for (Play_Playlist_Item item : alarm.Play_playlist_items) {
					s.startTag(null, "Item");
					s.attribute("", "Playlist", item.Playlist);
					s.attribute("", "Duration", String.valueOf(item.Duration));
					s.endTag(null, "Item");
				}
				s.endTag(null, "Play");
				
				s.endTag(null, "Alarm");	
			}
			
			s.endTag(null, "Alarms");
			
			s.endTag(null, "AlarmManager");
			s.endDocument();		
			s.flush();		
			
			fos.close();		
			
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}
	
	/**
	 * Clears the run-time copy so that run_schedule_step returns idle until start_schedule_item
	 * sets new indices.
	 */
	public void stop_schedule_item() {
		m_schedule_RT = null;
		m_playlist_index_RT = Integer.MIN_VALUE;
		m_index_RT = Integer.MIN_VALUE;
		m_playlist_RT = "";
	}
	
	public String get_next_play_playlist() {
		return m_playlist_RT;
	}
	
	/**
	 * Each call counts one step in the current item, and when the count reaches that item's
	 * Real_Duration exactly, it moves on. Example with Real_Duration 3 and 2 and repeat on: calls
	 * 1 and 2 return idle, call 3 switches to item 1, and two more calls wrap back to item 0; each
	 * switch returns play.
	 */
	public int run_schedule_step() {

		if (m_schedule_RT == null) return RT_SI_IDLE;
		
		m_index_RT++;
		if (m_index_RT == m_schedule_RT.Play_playlist_items.get(m_playlist_index_RT).Real_Duration) {

			m_index_RT = 0;
			m_playlist_index_RT++;				
			
			if (m_playlist_index_RT == m_schedule_RT.Play_playlist_items.size()) {
				
				// Without repeat, passing the last item returns stop instead of wrapping to the
				// first.
				if (!m_schedule_RT.RepeatPlaylists) return RT_SI_STOP;
				
				m_playlist_index_RT = 0;
			}
			
			m_playlist_RT = m_schedule_RT.Play_playlist_items.get(m_playlist_index_RT).Playlist;
				
			return RT_SI_PLAY;
		}			
				
		return RT_SI_IDLE;
	}
	
	/**
	 * Copies only items that exist and have a nonzero Real_Duration into a fresh Alarm, so
	 * stepping skips the others and the caller's alarm is left as it is. Returns the first
	 * playlist, which the caller uses directly because m_playlist_RT is not set here. If no item
	 * qualifies, it returns an empty string and leaves no run-time schedule.
	 */
	public String start_schedule_item(Alarm schedule_item) {

		m_schedule_RT = new Alarm();
		
		Log.i(LOG_TAG,"start_schedule_item a.Play_playlist_items.size():" + schedule_item.Play_playlist_items.size());
		
		for (int k=0;k<schedule_item.Play_playlist_items.size();k++) {
			Play_Playlist_Item i_for_copy = schedule_item.Play_playlist_items.get(k);
			Log.i(LOG_TAG,"start_schedule_item item.exist:" + i_for_copy.exist);
			
			if (i_for_copy.exist && i_for_copy.Real_Duration != 0) {
				Play_Playlist_Item item = new Play_Playlist_Item();
				item.Playlist = i_for_copy.Playlist;
				item.Duration = i_for_copy.Duration;
				item.Real_Duration = i_for_copy.Real_Duration;
				item.exist = i_for_copy.exist;
				m_schedule_RT.Play_playlist_items.add(item);					
			}
		}
		
		m_schedule_RT.RepeatPlaylists = schedule_item.RepeatPlaylists;
		
		Log.i(LOG_TAG,"start_schedule_item m_schedule_RT.Play_playlist_items.size():" + m_schedule_RT.Play_playlist_items.size());

		if (m_schedule_RT.Play_playlist_items.size() == 0)	{ m_schedule_RT = null; return ""; }
						
		m_playlist_index_RT = 0;
		m_index_RT = 0;
			
		return m_schedule_RT.Play_playlist_items.get(m_playlist_index_RT).Playlist;
	}
	
}
