/*
 * One named serial command value with a hex-format flag and a run delay.
 */
package com.obnebex.novods.DisplaySchedule;

public class DisplayCommand {

    public String name;
    public String value;
    public boolean isHex;
    public int delayToRunTime;  // in millis

}
