/*
 * Holds one schedule alarm's XML attributes as raw strings, with lists of weekly MoreTime entries
 * and CalendarTime ranges.
 */
package com.obnebex.novods.DisplaySchedule;

import java.util.ArrayList;

public class DisplayScheduleAlarm {

    public String Type;
    public String Description;
    public String ID;
    public String ScheduleType;
    public String ScheduleOfType;
    public String WeekMask;
    public String EndTime;
    public String StartTime;
    public ArrayList<MoreTime> more_time_list;
    public ArrayList<CalendarTime> calendar_time_list;

}
