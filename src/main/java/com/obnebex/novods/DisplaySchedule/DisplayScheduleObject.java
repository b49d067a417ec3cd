/*
 * Top-level parse result holding the alarm, serial settings and command set.
 */
package com.obnebex.novods.DisplaySchedule;

public class DisplayScheduleObject {


    public DisplayScheduleAlarm dsa;
    public DisplayScheduleRs232Setting dsrs;
    public DisplayScheduleRs232Cmd dsrc;

}
