/*
 * Holds one calendar time range as StartTime and EndTime strings.
 */
package com.obnebex.novods.DisplaySchedule;

public class CalendarTime {

	public String EndTime;
	public String StartTime;
}
