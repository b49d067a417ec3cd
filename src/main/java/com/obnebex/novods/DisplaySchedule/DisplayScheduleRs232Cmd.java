/*
 * Holds start/stop command attributes, a command type, and the display on and off combos.
 */
package com.obnebex.novods.DisplaySchedule;

public class DisplayScheduleRs232Cmd {

    public String startName;
    public String startCmd;
    public String stopName;
    public String stopCmd;
    public String cmdType; //Combo, Default
    public static final String DISPLAY_CMD_TYPE_DEFAULT = "Default";
    public static final String DISPLAY_CMD_TYPE_COMBO = "Combo";
    public DisplayCombo display_on_combo;
    public DisplayCombo display_off_combo;

    /**
     * Combos stay null until a DisplayOn or DisplayOff element is parsed.
     */
    public DisplayScheduleRs232Cmd() {
        cmdType = DISPLAY_CMD_TYPE_DEFAULT;
    }

}
