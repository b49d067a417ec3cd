/*
 * Reads an XML schedule document with an AlarmManager root into one DisplayScheduleObject, filling
 * its alarm, serial-port settings and command set from element attributes. parse() makes a fresh
 * result in m_ds_obj, and each read method stores what it builds directly into that shared field,
 * so a parent must assign its object (such as dsrc) before reading children that attach to it.
 * Every reader starts on its element's START_TAG and must leave the parser on that element's
 * END_TAG, because the parent loops call next() until they see an END_TAG and would otherwise stop
 * early. Unknown elements are passed over with skip().
 */
package com.obnebex.novods.DisplaySchedule;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DisplayScheduleParser {

    private static final String LOG_TAG = "DisplayScheduleParser";

    /**
     * A null namespace makes require() check only the event type and name; with namespace
     * processing off, names are matched exactly as written.
     */
    private static final String ns = null;

    /**
     * Shared by all read methods and replaced at the start of each parse() call, so one instance
     * cannot run two parses at the same time.
     */
    DisplayScheduleObject m_ds_obj = null;

    public DisplayScheduleObject parse(InputStream in) throws XmlPullParserException, IOException {
        // A fresh object means nothing from an earlier parse carries over; parts whose elements
        // are absent stay null.
        m_ds_obj = new DisplayScheduleObject();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the pull parser detect the encoding from the stream.
            parser.setInput(in, null);
            // Moves past the prolog and any whitespace to the root start tag, which
            // readAlarmManager then requires to be AlarmManager.
            parser.nextTag();
            readAlarmManager(parser);
        } finally {
            // Runs even when parsing throws, so the caller does not need to close the stream.
            in.close();
        }
        return m_ds_obj;
    }

    /**
     * Dispatches each direct child of the root in document order; the loop stops at the root's
     * END_TAG because each child reader consumes its whole element, and nothing after the root is
     * read.
     */
    private void readAlarmManager(XmlPullParser parser) throws XmlPullParserException, IOException {
        // <Alarms> <Channel_Settings> <Command_List>
        parser.require(XmlPullParser.START_TAG, ns, "AlarmManager");
        while (next(parser) != XmlPullParser.END_TAG) {
            // Text and whitespace between elements are ignored; only start tags are dispatched.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Alarms")) {
                readAlarms(parser);
            } else if (name.equals("Channel_Settings")) {
                readChannelSettings(parser);
            } else if (name.equals("Command_List")) {
                readCommandList(parser);
            } else {
                skip(parser);
            }
        }
    }

    /**
     * Builds the display-on combo: the DisplayOn tag's own attributes become display_cmd, and each
     * nested Command is added to custom_command_list. It writes into m_ds_obj.dsrc, so it only
     * works after readCommandList has set that field; a second DisplayOn replaces the first.
     */
    private void readDisplayOn(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "DisplayOn");
        String name = parser.getName();
        if (name.equals("DisplayOn")) {
            DisplayCombo display_on_combo  = new DisplayCombo();
            display_on_combo.isDisplayOn = true;

            DisplayCommand dc = new DisplayCommand();
            dc.name = parser.getAttributeValue(null, "name");
            dc.value = parser.getAttributeValue(null, "value");
            String isHex = parser.getAttributeValue(null, "cmdFormat_Hex");
            // parseBoolean yields true only for "true" in any letter case; a missing attribute
            // gives false.
            dc.isHex = Boolean.parseBoolean(isHex);
            String delayToRunTime = parser.getAttributeValue(null, "delayToRunTime");
            // The attribute is in seconds and is stored in milliseconds, so "5" becomes 5000; a
            // missing or non-integer value throws NumberFormatException, and values above 2147483
            // overflow the int.
            dc.delayToRunTime = Integer.parseInt(delayToRunTime) * 1000;
            display_on_combo.display_cmd = dc;

            // The list must exist before the loop below, because readCommand adds to it without a
            // null check.
            display_on_combo.custom_command_list = new ArrayList<DisplayCommand>();

            // Stored before the children are read, because readCommand reaches the combo through
            // this field.
            m_ds_obj.dsrc.display_on_combo = display_on_combo;

            while (next(parser) != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name2 = parser.getName();
                if (name2.equals("Command")) {
                    readCommand(parser,m_ds_obj.dsrc.display_on_combo);
                } else {
                    skip(parser);
                }
            }
        }
        // Confirms the loop stopped on this element's own end tag, which is where the parent loop
        // expects to resume.
        parser.require(XmlPullParser.END_TAG, ns, "DisplayOn");
    }

    /**
     * Works like readDisplayOn but fills display_off_combo with isDisplayOn false; the attribute
     * conversions and the dependence on dsrc being set are the same.
     */
    private void readDisplayOff(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "DisplayOff");
        String name = parser.getName();
        if (name.equals("DisplayOff")) {
            DisplayCombo display_off_combo  = new DisplayCombo();
            display_off_combo.isDisplayOn = false;

            DisplayCommand dc = new DisplayCommand();
            dc.name = parser.getAttributeValue(null, "name");
            dc.value = parser.getAttributeValue(null, "value");
            String isHex = parser.getAttributeValue(null, "cmdFormat_Hex");
            dc.isHex = Boolean.parseBoolean(isHex);
            String delayToRunTime = parser.getAttributeValue(null, "delayToRunTime");
            dc.delayToRunTime = Integer.parseInt(delayToRunTime) * 1000;
            display_off_combo.display_cmd = dc;

            display_off_combo.custom_command_list = new ArrayList<DisplayCommand>();

            m_ds_obj.dsrc.display_off_combo = display_off_combo;

            while (next(parser) != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name2 = parser.getName();
                if (name2.equals("Command")) {
                    readCommand(parser,m_ds_obj.dsrc.display_off_combo);
                } else {
                    skip(parser);
                }
            }
        }

        parser.require(XmlPullParser.END_TAG, ns, "DisplayOff");
    }

    /**
     * Appends one Command to the combo's custom_command_list, converting its attributes the same
     * way as the DisplayOn/DisplayOff command; the combo's list must already be non-null.
     */
    private void readCommand(XmlPullParser parser,DisplayCombo combo)
            throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, ns, "Command");

        String name = parser.getName();
        if (name.equals("Command")) {
            DisplayCommand dc = new DisplayCommand();
            dc.name = parser.getAttributeValue(null, "name");
            dc.value = parser.getAttributeValue(null, "value");
            String isHex = parser.getAttributeValue(null, "cmdFormat_Hex");
            dc.isHex = Boolean.parseBoolean(isHex);
            String delayToRunTime = parser.getAttributeValue(null, "delayToRunTime");
            dc.delayToRunTime = Integer.parseInt(delayToRunTime) * 1000;

            Log.i(LOG_TAG, "readCommand command.name:" + dc.name);
            Log.i(LOG_TAG, "readCommand command.value:" + dc.value);
            Log.i(LOG_TAG, "readCommand command.isHex:" + dc.isHex);
            Log.i(LOG_TAG, "readCommand command.delayToRunTime:" + dc.delayToRunTime);


            combo.custom_command_list.add(dc);
       }

        // Command must have no child elements: nextTag() throws on non-whitespace text, and a
        // nested start tag fails the END_TAG check below.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, "Command");
    }
    /**
     * Copies the serial-port attributes into a new DisplayScheduleRs232Setting as raw strings,
     * with absent ones left null; a later Channel_Settings replaces an earlier one.
     */
    private void readChannelSettings(XmlPullParser parser)
            throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, ns, "Channel_Settings");
        String name = parser.getName();
        if (name.equals("Channel_Settings")) {
            DisplayScheduleRs232Setting dsrs = new DisplayScheduleRs232Setting();
            dsrs.cmdFormat_Hex = parser.getAttributeValue(null, "cmdFormat_Hex");
            dsrs.stopBits = parser.getAttributeValue(null, "stopBits");
            dsrs.dataBits = parser.getAttributeValue(null, "dataBits");
            dsrs.flowControl = parser.getAttributeValue(null, "flowControl");
            dsrs.baudRate = parser.getAttributeValue(null, "baudRate");
            dsrs.parity = parser.getAttributeValue(null, "parity");
            String Rs232Type = parser.getAttributeValue(null, "Rs232Type");
            // Only an explicit attribute overrides the constructor's "usb" default, since
            // assigning null would erase it.
            if (Rs232Type!=null){
                dsrs.Rs232Type = Rs232Type;
            }

            Log.i(LOG_TAG, "dsrs.Rs232Type :" + dsrs.Rs232Type);

            m_ds_obj.dsrs = dsrs;
            // Moves straight to the end tag, so Channel_Settings must contain nothing but
            // whitespace.
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "Channel_Settings");

    }

    /**
     * Reads the start/stop command attributes into a new DisplayScheduleRs232Cmd, then reads its
     * DisplayOn and DisplayOff children, which attach their combos to it.
     */
    private void readCommandList(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "Command_List");
        String name = parser.getName();
        if (name.equals("Command_List")) {
            DisplayScheduleRs232Cmd dscmd = new DisplayScheduleRs232Cmd();
            dscmd.startName = parser.getAttributeValue(null, "startName");
            dscmd.startCmd = parser.getAttributeValue(null, "startCmd");
            dscmd.stopName = parser.getAttributeValue(null, "stopName");
            dscmd.stopCmd = parser.getAttributeValue(null, "stopCmd");
            dscmd.cmdType = parser.getAttributeValue(null, "cmdType");
            Log.i(LOG_TAG, "cmdType:" + dscmd.cmdType);
            // getAttributeValue returns null for a missing attribute, which overwrote the
            // constructor default, so the default is restored here.
            if (dscmd.cmdType == null) {
                dscmd.cmdType = DisplayScheduleRs232Cmd.DISPLAY_CMD_TYPE_DEFAULT;
            }
            // Assigned before the loop because readDisplayOn and readDisplayOff write into
            // m_ds_obj.dsrc.
            m_ds_obj.dsrc = dscmd;

            while (next(parser) != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name2 = parser.getName();
                if (name2.equals("DisplayOn")) {
                    readDisplayOn(parser);
                } else if (name2.equals("DisplayOff")) {
                    readDisplayOff(parser);
                } else {
                    skip(parser);
                }
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "Command_List");

    }


    /**
     * Reads each Alarm child in turn; since readAlarm overwrites m_ds_obj.dsa, only the last Alarm
     * remains in the result.
     */
    private void readAlarms(XmlPullParser parser) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, ns, "Alarms");
        while (next(parser) != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Alarm")) {
                readAlarm(parser);
            } else {
                skip(parser);
            }
        }
    }

    /**
     * Copies the Alarm tag's attributes as raw strings and collects its MoreTime and CalendarTime
     * children into lists made before the loop, so an alarm with no children has empty lists
     * rather than null.
     */
    private void readAlarm(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "Alarm");
        String name = parser.getName();
        if (name.equals("Alarm")) {
            DisplayScheduleAlarm dsa = new DisplayScheduleAlarm();
            dsa.EndTime = parser.getAttributeValue(null, "EndTime");
            dsa.StartTime = parser.getAttributeValue(null, "StartTime");
            dsa.WeekMask = parser.getAttributeValue(null, "WeekMask");
            dsa.Type = parser.getAttributeValue(null, "Type");
            dsa.Description = parser.getAttributeValue(null, "Description");
            dsa.ID = parser.getAttributeValue(null, "ID");
            dsa.ScheduleType = parser.getAttributeValue(null, "ScheduleType");
            dsa.ScheduleOfType = parser.getAttributeValue(null, "ScheduleOfType");
            Log.i(LOG_TAG, "dsa.ScheduleOfType:" + dsa.ScheduleOfType);

            dsa.more_time_list = new ArrayList<MoreTime>();
            dsa.calendar_time_list = new ArrayList<CalendarTime>();

            // Assigned before the children are read; the child readers are handed it through
            // m_ds_obj.dsa.
            m_ds_obj.dsa = dsa;

            while (next(parser) != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name2 = parser.getName();
                if (name2.equals("MoreTime")) {
                    readMoreTime(parser, m_ds_obj.dsa);
                } else if (name2.equals("CalendarTime")) {
                    readCalendarTime(parser, m_ds_obj.dsa);
                } else {
                    skip(parser);
                }
            }

        }
        parser.require(XmlPullParser.END_TAG, ns, "Alarm");

    }

    /**
     * Appends one StartTime/EndTime pair, kept as raw strings (null when missing), to the alarm's
     * calendar_time_list; the element must be empty apart from whitespace.
     */
    public void readCalendarTime(XmlPullParser parser, DisplayScheduleAlarm dsa)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "CalendarTime");
        String name = parser.getName();
        if (name.equals("CalendarTime")) {
            CalendarTime ct = new CalendarTime();
            String EndTime = parser.getAttributeValue(null, "EndTime");
            String StartTime = parser.getAttributeValue(null, "StartTime");

            ct.EndTime = EndTime;
            ct.StartTime = StartTime;

            Log.i(LOG_TAG, "CalendarTime ct.EndTime :" + ct.EndTime);
            Log.i(LOG_TAG, "CalendarTime ct.StartTime :" + ct.StartTime);
            dsa.calendar_time_list.add(ct);
        }
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, "CalendarTime");
    }


    /**
     * Turns one empty MoreTime element into a Calendar weekday plus arrays of start and end times,
     * and appends it to the alarm's more_time_list.
     */
    private void readMoreTime(XmlPullParser parser, DisplayScheduleAlarm dsa)
            throws XmlPullParserException, IOException {

        // MON(WeekDay ==0)=2, etc; Sunday=1
        parser.require(XmlPullParser.START_TAG, ns, "MoreTime");
        String name = parser.getName();
        if (name.equals("MoreTime")) {
            MoreTime mt = new MoreTime();
            String EndTime = parser.getAttributeValue(null, "EndTime");
            String StartTime = parser.getAttributeValue(null, "StartTime");
            String DayOfWeek = parser.getAttributeValue(null, "WeekDay");

            // A missing or non-numeric WeekDay throws NumberFormatException.
            int DayOfWeek_int = Integer.parseInt(DayOfWeek);
            Log.i(LOG_TAG, "readMoreTime EndTime:" + EndTime);
            Log.i(LOG_TAG, "readMoreTime StartTime:" + StartTime);
            Log.i(LOG_TAG, "readMoreTime WeekDay:" + DayOfWeek_int);

            // The bar is escaped because split() takes a regular expression in which a bare |
            // means alternation; "A|B|C" gives three elements, and trailing empty pieces, as in
            // "A|", are dropped.
            String reg = "\\|";
            // A missing StartTime or EndTime attribute makes split() throw NullPointerException;
            // nothing here checks that the two arrays have the same length.
            mt.EndTimeArray = EndTime.split(reg);
            mt.StartTimeArray = StartTime.split(reg);
            Log.i(LOG_TAG, "readMoreTime mt.EndTimeArray length:" + mt.EndTimeArray.length);
            Log.i(LOG_TAG, "readMoreTime mt.StartTimeArray length:" + mt.StartTimeArray.length);

            // Maps the 0-based, Monday-first index onto java.util.Calendar constants, so 4 becomes
            // Calendar.FRIDAY; a value outside 0 to 6 leaves weekday at 0, which matches no
            // Calendar day.
            switch (DayOfWeek_int) {
                case 0:
                    mt.weekday = Calendar.MONDAY;
                    break;
                case 1:
                    mt.weekday = Calendar.TUESDAY;
                    break;
                case 2:
                    mt.weekday = Calendar.WEDNESDAY;
                    break;
                case 3:
                    mt.weekday = Calendar.THURSDAY;
                    break;
                case 4:
                    mt.weekday = Calendar.FRIDAY;
                    break;
                case 5:
                    mt.weekday = Calendar.SATURDAY;
                    break;
                case 6:
                    mt.weekday = Calendar.SUNDAY;
                    break;
                default:
                    break;
            }
            Log.i(LOG_TAG, "readMoreTime mt.weekday:" + mt.weekday);
            dsa.more_time_list.add(mt);
        }
        // Moves straight to the end tag, so MoreTime must contain nothing but whitespace.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, "MoreTime");
    }


    /**
     * parser.next(), except that the end of a document cut short ends the parse instead of being
     * returned again and again to loops that wait for an END_TAG.
     */
    private int next(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.next() == XmlPullParser.END_DOCUMENT)
            throw new XmlPullParserException("unexpected end of document");
        return parser.getEventType();
    }

    /**
     * Consumes the current element and all its descendants, leaving the parser on that element's
     * END_TAG so the caller's loop continues normally. For <X><Y/></X> depth becomes 2 at Y's
     * start, 1 at Y's end and 0 at X's end. It throws IllegalStateException unless called on a
     * START_TAG.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (next(parser)) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
