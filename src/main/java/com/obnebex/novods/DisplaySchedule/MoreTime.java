/*
 * One weekday, as a Calendar day constant, with its start and end times.
 */
package com.obnebex.novods.DisplaySchedule;

public class MoreTime {

    public String[] EndTimeArray;
    public String[] StartTimeArray;
    public int weekday;
}
