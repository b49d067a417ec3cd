/*
 * Groups a display on or off command with its extra custom commands.
 */
package com.obnebex.novods.DisplaySchedule;

import java.util.ArrayList;

public class DisplayCombo {
    public boolean isDisplayOn;
    public DisplayCommand display_cmd;
    public ArrayList<DisplayCommand> custom_command_list;
}
