package com.obnebex.novods.schedule;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Sentinel dates never() and pending() are compared by reference in getNextRunString(), so
 * NextRunTime must hold the exact object they return; an equal but separate Date prints as a
 * normal date.
 */
@SuppressLint("SimpleDateFormat")
public class Alarm {
	private static final String LOG_TAG = "Alarm";
	public static final int ALARM_ONCE = 0;
	public static final int ALARM_HOURLY = 1;
	public static final int ALARM_DAYLY = 2;
	public static final int ALARM_WEEKLY = 3;
	public static final int ALARM_MONTHLY = 4;

	public String ID = null;
	
	public int Type = 0;
	public int Duration = 0;
	public boolean Enabled = false;
	public String Description = null;
	public String Playlist = null;
	public boolean ActiveUI = false;

	public Date DateTime = null;  // for once type this is when we will run. The repetitive types use its time (monthly also its day of month).

	public Date NextRunTime = null;
	
	public int runCount = 0;

	public long StartTime = -1;		// -1 if no start time
	public long EndTime = -1;		// -1 if no end time
	
	public boolean RepeatPlaylists = false;

	public ArrayList<Play_Playlist_Item> Play_playlist_items = new ArrayList<Play_Playlist_Item>();
	public int one_pass_time = 0;

	//set by recheck_isPending_isNever()
	public boolean isNever = false;
	public boolean isPending = false;
	
	/* NOTE: This is between 0 and 6, with 0 being Monday, and 6 being Sunday.
	 */
	private boolean [] m_weekMask = new boolean[7];
	private static String [] m_wDayNames = new String[7];
	
	/**
	 * Shared sentinel for "no further run", set once in the static block and returned by never().
	 */
	private static Date never_date = null;
	
	public static Date never(){
		return never_date;
	}
	
	private static Date pending_date = null;
	public static Date pending() {
		return pending_date;
	}
	int m_schedule_hourly = 1;//interval in hours for ALARM_HOURLY
	static {
		m_wDayNames[0] = "Monday";
		m_wDayNames[1] = "Tuesday";
		m_wDayNames[2] = "Wednesday";
		m_wDayNames[3] = "Thursday";
		m_wDayNames[4] = "Friday";
		m_wDayNames[5] = "Saturday";
		m_wDayNames[6] = "Sunday";
		// Both sentinels are parsed with the default time zone, once per class load.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		try {
			never_date = formatter.parse("2999-12-31");
			pending_date = formatter.parse("1970-1-1");
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	public Alarm(){
		
	}
	/**
	 * weekMask and play_playlist_items are stored by reference, so later changes by the caller
	 * show up here. weekMask must have at least 7 entries because indices 0 to 6 are read.
	 * NextRunTime is computed at the end, so every field it reads is assigned first.
	 */
	public Alarm(String id, 
			int type,
			boolean enabled,
			String description,
			Date dateTime, 
			boolean [] weekMask, 
			String playlist,
			int duration,
			long startTime,
			long endTime,
			boolean repeatPlaylists,
			ArrayList<Play_Playlist_Item> play_playlist_items, 
			int hourly)
	{
		ID = id;
		Type = type;
		Enabled = enabled;
		Description = description;
		DateTime = dateTime;
		m_schedule_hourly = hourly;
		Log.i(LOG_TAG,"Alarm DateTime:" + DateTime);
		Playlist = playlist;
		ActiveUI = false;
		m_weekMask = weekMask;
		for(int i=0; i<7;i++){
			Log.i(LOG_TAG,"Alarm m_weekMask[i]" + m_weekMask[i]);
		}
		// A duration of -1 is stored as Integer.MAX_VALUE; any other value is kept as given.
		if (duration == -1)
			Duration = Integer.MAX_VALUE;
		else
			Duration = duration;
		StartTime = startTime;
		EndTime = endTime;
		RepeatPlaylists = repeatPlaylists;
		Play_playlist_items = play_playlist_items;

		// Get the next runtime
		recalculateNextRunTime();
	}
	
	public boolean weekMask(int idx){
		return m_weekMask[idx];
	}
	public void setWeekMask(int idx,boolean value){
		m_weekMask[idx] = value;
	}
	//idx:0~6  instead of 1~7  
	public static String wDayName(int idx){
		return m_wDayNames[idx];
	}

	/**
	 * The two flags are set independently and both can end up true. From the switch, only
	 * once-type and weekly alarms can become never; the other types change only through StartTime
	 * and EndTime.
	 */
	public void recheck_isPending_isNever()	{
		boolean anyDayOfWeek = false;
		
		isPending = false;
		isNever = false;
		
		Date now = new Date();
		Calendar today_cal = Calendar.getInstance();  // NOTE: Qt has QDate, QTime and QDateTime, java only does date AND time-of-day in Calendar.
		today_cal.setTime(now);
	
		
        if( StartTime != -1 )	{
    		Date start_date = new Date();
    		start_date.setTime(StartTime);// StartTime will be time from 1970,
    		if (now.before(start_date)) {
            	isPending = true;
            }
        }
	
        if(EndTime != -1){		
    		Date end_date = new Date();
    		end_date.setTime(EndTime);// EndTime will be time from 1970,
    		if (end_date.before(now)) {          
                isNever = true;
            }
        }
	
		switch (Type) {
		case ALARM_ONCE:
			// A once-type alarm whose time equals now already counts as never.
			if ( ! now.before(DateTime)) {
		           isNever = true;
		    }
			break;
		case ALARM_WEEKLY:
	       for (int i = 0; i < 7; i++){
	            if (weekMask(i)) {
	            	anyDayOfWeek = true;
	                break;
	            }
	        }
			if (!anyDayOfWeek) {
	            isNever = true;
	        }
			break;
		default:
			break;
		}//end of switch
	}//end of recheck_isPending_isNever
	
	/**
	 * A start time still in the future yields never(), not pending(); only
	 * recheck_isPending_isNever() reports pending. The start check runs before the end check.
	 */
	public void recalculateNextRunTime() {	    
		Date now = new Date();
		Calendar today = Calendar.getInstance();  // NOTE: Qt has QDate, QTime and QDateTime, java only does date AND time-of-day in Calendar.
		today.setTime(now);
	
	    if( StartTime != -1 )	{
	    	Date start_date = new Date();
    		start_date.setTime(StartTime);
    		if (now.before(start_date)) {          
    			NextRunTime = never();
    			return;
       	   }
       }
	
	    if( EndTime != -1 )	{
	    	Date end_date = new Date();
    		end_date.setTime(EndTime);    	
    		if (end_date.before(now)) {          
    			NextRunTime = never();
    			return;
       	   }	    
    	}
		
		// Get the alarm's date/time
	    Calendar alarm_date_time = Calendar.getInstance();  // NOTE: Qt has QDate, QTime and QDateTime, java only does date AND time-of-day in Calendar.
	    // DateTime is read here for every type, so it must be non-null even for hourly alarms.
	    alarm_date_time.setTime(DateTime);
		
		switch (Type) {
			case ALARM_ONCE:{
				if (now.before(DateTime)){
					NextRunTime = DateTime;
				}else{
					NextRunTime = never();
				}
				break;
			}
			// Only the minute and second of DateTime are used. The interval applies only once this
			// hour's slot has passed. Example: at 10:40:00 with an alarm at :30:00 and an interval
			// of 2, the next run is 12:30:00; at 10:20:00 it is 10:30:00.
			case ALARM_HOURLY:{
				// Get the seconds since the full hour to derive an hourly schedule from the 
				// current time.
				int min = today.get(Calendar.MINUTE);
				int sec = today.get(Calendar.SECOND);
				int cTimeSec = min*60 + sec;
				
				int tm = alarm_date_time.get(Calendar.MINUTE);
				int ts = alarm_date_time.get(Calendar.SECOND);
				int aTimeSec= tm*60 + ts;
				
				if(cTimeSec>=aTimeSec){//move on by the hourly interval
					today.add(Calendar.SECOND, m_schedule_hourly*3600);
				}
				Log.i(LOG_TAG, "ALARM_HOURLY:"+today.getTime().toString());
				today.set(Calendar.MINUTE, alarm_date_time.get(Calendar.MINUTE));;
				today.set(Calendar.SECOND, alarm_date_time.get(Calendar.SECOND));;
				NextRunTime = today.getTime();
				break;
			}
			case ALARM_DAYLY: {
				// Get the seconds since midnight to derive a dayly schedule from the 
				// current time.
				int nigtIn24 = today.get(Calendar.HOUR_OF_DAY);
				int min = today.get(Calendar.MINUTE);
				int sec = today.get(Calendar.SECOND);
				int cTimeSec = nigtIn24*60*60+min*60 + sec;
				
				int ty = alarm_date_time.get(Calendar.HOUR_OF_DAY);
				int tm = alarm_date_time.get(Calendar.MINUTE);
				int ts = alarm_date_time.get(Calendar.SECOND);
				int aTimeSec = ty*60*60+tm*60 + ts;
				// An equal time rolls over. Example: at 08:00:00 with an alarm at 08:00:00, the
				// next run is 08:00:00 tomorrow.
				if(cTimeSec>=aTimeSec){//next day
					today.add(Calendar.DAY_OF_MONTH, 1);
				}
				today.set(Calendar.HOUR_OF_DAY, alarm_date_time.get(Calendar.HOUR_OF_DAY));
				today.set(Calendar.MINUTE, alarm_date_time.get(Calendar.MINUTE));;
				today.set(Calendar.SECOND, alarm_date_time.get(Calendar.SECOND));;
				NextRunTime = today.getTime();
				break;
			}
			case ALARM_MONTHLY:{
				int day =today.get(Calendar.DAY_OF_MONTH);
				int aDay = alarm_date_time.get(Calendar.DATE);
				int aDayThisMonth = Math.min(aDay, today.getActualMaximum(Calendar.DAY_OF_MONTH));
				
				// Get the seconds since midnight to derive an monthly schedule from the 
				// current time.
				int nigtIn24 = today.get(Calendar.HOUR_OF_DAY);
				int min = today.get(Calendar.MINUTE);
				int sec = today.get(Calendar.SECOND);
				int cTimeSec = nigtIn24*60*60+min*60 + sec;
				
				int ty = alarm_date_time.get(Calendar.HOUR_OF_DAY);
				int tm = alarm_date_time.get(Calendar.MINUTE);
				int ts = alarm_date_time.get(Calendar.SECOND);
				int aTimeSec= ty*60*60+tm*60 + ts;
				
				// The day of month and time come from DateTime, with the day capped at the last
				// day of a shorter month. Example: on the 20th with an alarm on the 15th, it rolls
				// to the 15th of next month.
				if(day>aDayThisMonth||(day==aDayThisMonth&&cTimeSec>=aTimeSec))//its the next month 
				{
					today.add(Calendar.MONTH, 1);
				}
				
				alarm_date_time.set(Calendar.YEAR, today.get(Calendar.YEAR));
				alarm_date_time.set(Calendar.MONTH,today.get(Calendar.MONTH));
				alarm_date_time.set(Calendar.DAY_OF_MONTH, Math.min(aDay, today.getActualMaximum(Calendar.DAY_OF_MONTH)));
				NextRunTime = alarm_date_time.getTime();
			
				break;
				}
			case ALARM_WEEKLY:{
				
				boolean none_scheduled = true;
				for ( int i = 0; i < 7; i++ ) {
					if ( weekMask(i) ){
						none_scheduled = false;
						break;
					}
				}
				if ( none_scheduled )	{
					NextRunTime = never();
					break;
				}
	
				for(int i=0; i<7;i++){
					Log.i(LOG_TAG,"m_weekMask[i]" + m_weekMask[i]);
				}
				
			    int wdw = today.get(Calendar.DAY_OF_WEEK);//1~7
				Log.i(LOG_TAG,"today weekDay:"+wdw);
				
				// Get the seconds since midnight to derive an weekly schedule from the 
				// current time.
				int ntw = today.get(Calendar.HOUR_OF_DAY);
				int min = today.get(Calendar.MINUTE);
				int sec = today.get(Calendar.SECOND);
				int cTimeSec = ntw*60*60+min*60+sec;
				
				int ty = alarm_date_time.get(Calendar.HOUR_OF_DAY);
				int tm = alarm_date_time.get(Calendar.MINUTE);
				int ts = alarm_date_time.get(Calendar.SECOND);
				int aTimeSec= ty*60*60+tm*60+ts;
				
				boolean tf = false;
				
				//reversed copy of the week mask
				boolean weekDY[] = new boolean[7];
				for (int i=0; i<7; i++) {
					weekDY[i] = weekMask(7-i-1);
				}
				// wdw is Calendar.DAY_OF_WEEK, where 1 is Sunday. Each branch tries the later part
				// of today first, then days later in the week, then days early in the next week,
				// then the same slot a week later.
				switch(wdw){
				case 1:
					if(weekDY[6]){
						Log.i(LOG_TAG,"s1:"+cTimeSec);
						Log.i(LOG_TAG,"s2:" + aTimeSec);
						tf= (cTimeSec<aTimeSec)?true:false;
					}
					if(tf)
						break;
					for(int i=wdw;i<7;i++){
						if(weekDY[i-1]){
							today.add(Calendar.DATE, i);
							tf = true;
							break;
						}
					}
					if(tf)
						break;
					
					if(weekDY[7-wdw])	{
						today.add(Calendar.DATE, 7);
					}
					break;
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					if(weekDY[wdw-2]){
						Log.i(LOG_TAG,"s1:"+cTimeSec);
						Log.i(LOG_TAG,"s2:" + aTimeSec);
						tf= (cTimeSec<aTimeSec)?true:false;
					}
					if(tf)
						break;
					// Example: with wdw=4, i=4 tests weekDY[3] and adds 1 day.
					for(int i=wdw;i<=7;i++){
						if(weekDY[i-1]){
							Log.i(LOG_TAG,"add date 1 ");
							today.add(Calendar.DATE, i-(wdw-1));
							tf = true;
							break;
						}
					}
					if( tf ){
						break;
					}

					// Example: with wdw=4, i=1 tests weekDY[0] and adds 5 days.
					for(int i=1;i<wdw-1;i++ )	{
						if(weekDY[i-1]){
							Log.i(LOG_TAG,"add date 2 i="+ i);
							today.add(Calendar.DATE, 7-wdw+1+i);
							tf = true;
							break;
						}
					}
					if( tf ){
						break;
					}

					if(weekDY[wdw-2]){
						Log.i(LOG_TAG,"add date 3 ");
						Log.i(LOG_TAG,"s1:"+cTimeSec);
						Log.i(LOG_TAG,"s2:" + aTimeSec);
						if(cTimeSec >= aTimeSec)
							today.add(Calendar.DATE, 7);
					}
					break;
					
				}//end of switch.
				
				// The time of day is taken from DateTime after the day shift, so only the date
				// comes from the switch above.
				today.set(Calendar.HOUR_OF_DAY, alarm_date_time.get(Calendar.HOUR_OF_DAY));
				today.set(Calendar.MINUTE, alarm_date_time.get(Calendar.MINUTE));;
				today.set(Calendar.SECOND, alarm_date_time.get(Calendar.SECOND));;
				NextRunTime = today.getTime();
				Log.i(LOG_TAG, "ALARM_WEEKLY NextRunTime:"+NextRunTime );
				break;//end of ALARM_WEEKLY
			}
		default:
			break;
		}//end of switch (Type)
	}//end of recalculateNextRunTime

	/**
	 * ActiveUI is checked first and overrides both sentinels. The sentinel checks use ==, not
	 * equals().
	 */
	public String getNextRunString() {
		if(ActiveUI){
			String as="<font color=green><b>Running</b></font>";
			return as;
		}
		if(NextRunTime == pending())
			return "<font color=red><b>Pending</b></font>";
		if(NextRunTime == never())
			return "<font color=red><b>Never</b></font>";

		SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy.MM.dd");
		String date = formatter2.format(NextRunTime);
		date = "<font color=yellow><b>" +date+"</b></font>";
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		String time = formatter.format(NextRunTime);
		time = "<font color='#00FFFF'><b>" +time +"</b></font>";
		
		String text = new String("%s - %s");
		return String.format(text,date,time);
	}
	public String getNextRunString_C() {
		if(ActiveUI){
			return "Running";
		}
		if(NextRunTime == pending())
			return "Pending";
		if(NextRunTime == never())
			return "Never";

		String date = new SimpleDateFormat("yyyy.MM.dd").format(NextRunTime);
		String time = new SimpleDateFormat("HH:mm:ss").format(NextRunTime);
		String text = new String("%s - %s");
		return String.format(text,date,time);
	}
	/**
	 * Maps a Calendar day of week to Monday-first numbering.
	 * @param dw   1~7    //Calendar.SUNDAY == 1
	 * @return 1~7 with Monday as 1 and Sunday as 7, -1 for other input
	 */
	private int get_Qt_DayOfWeeK(int dw) {
		Log.i(LOG_TAG,"get_Qt_DayOfWeeK dw:"+dw);
		if(dw==Calendar.MONDAY)
			return 1;
		else if(dw==Calendar.TUESDAY)
			return 2;
		else if(dw==Calendar.WEDNESDAY)
			return 3;
		else if(dw==Calendar.THURSDAY)
			return 4;
		else if(dw==Calendar.FRIDAY)
			return 5;
		else if(dw==Calendar.SATURDAY)
			return 6;
		else if(dw==Calendar.SUNDAY)
			return 7;
		else
			return -1;
	}
	/**
	 * An unknown type gives an empty string.
	 */
	public static String typeToString(int TypeNB) {
		switch(TypeNB){
		case ALARM_HOURLY:
			return "Hourly";
		case ALARM_WEEKLY:
			return "Weekly";
		case ALARM_DAYLY:
			return "Daily";
		case ALARM_MONTHLY:
			return "Monthly";
		case ALARM_ONCE:
			return "Once";
		default:
			return "";
		}
	}

}//end of public class Alarm
