/*
 * Serial-port settings kept as the raw attribute strings.
 */
package com.obnebex.novods.DisplaySchedule;

public class DisplayScheduleRs232Setting {

    public String cmdFormat_Hex;
    public String stopBits;
    public String dataBits;
    public String flowControl;
    public String baudRate;
    public String parity;
    public String Rs232Type;

    /**
     * "usb" is the Rs232Type kept when the attribute is absent.
     */
    public DisplayScheduleRs232Setting() {
        Rs232Type = "usb";
    }

}
