/*
 * Runs one setup-wizard step where the user views and sets the device date, time of day and time
 * zone. onCreateView binds the views, wires every listener, fills the date text and calendar,
 * loads the time-zone list from an XML raw resource and starts a one-second clock thread whose
 * messages mHandler draws on the UI thread. Hour, minute, second and AM/PM edits share
 * m_selected_time_type to decide which field the up and down arrows change, and the chosen zone is
 * held in m_select_timezone_id until it is confirmed. Confirmed values go to AlarmManager.setTime
 * or setTimeZone, and the clock loop ends when m_stop_time_thread is set by onPause or the page
 * buttons.
 */
package com.obnebex.novods.fragment;

import android.app.AlarmManager;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obnebex.novoUtils.TimeZoneAdapter;
import com.obnebex.novoUtils.TimeZoneObject;
import com.obnebex.novods.MainActivity;
import com.obnebex.novods.R;
import com.obnebex.novods.SetupWizardActivity;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DateTimeFragment extends Fragment {

    private ListView m_timezone_listview;
    private TextView m_timezone_text;
    private Button m_btn_change_time;
    private Button m_btn_cancel_time;
    private TextView m_time_text;
    private TextView m_date_text;
    private CalendarView m_calendarView;
    private FrameLayout m_calendarview_frame;
    private LinearLayout m_adjust_time_layout;
    private TextView m_am_pm;
    private TextView m_time_hour;
    private TextView m_time_minute;
    private TextView m_time_second;
    private ImageView m_time_up;
    private ImageView m_time_down;
    /**
     * Keeps its own running instant for the year arrows; it starts at creation time and moves only
     * by whole years through those arrows.
     */
    private Calendar m_calendar;
    private Context mContext;
    private static final String LOG_TAG = "DateTimeFragment";
    private ImageView m_next_page;
    private ImageView m_previous_page;
    private ImageView m_next_year;
    private ImageView m_previous_year;

    /**
     * The Message.what value the clock thread sends and mHandler checks before updating the time
     * text.
     */
    final int MSG_DIGITAL_CLOCK_UPDATE = 0;
    private int m_hourOfDay;
    private int m_minute;
    /**
     * Zone id picked from the list; it stays null until a row is tapped and is reset to null by
     * the zone cancel button, so confirm then does nothing.
     */
    private String m_select_timezone_id;
    private String m_select_timezone_value;
    /**
     * The host activity, cast once so the page buttons can call its tab methods; hosting this
     * fragment in any other activity fails with ClassCastException at that cast.
     */
    private SetupWizardActivity mActivity;

    public DateTimeFragment() {
    }

    public static DateTimeFragment newInstance() {
        return new DateTimeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both fields take the same host activity; mContext is used for system services, resources
        // and new views.
        mContext = getActivity();
        mActivity = (SetupWizardActivity) getActivity();
        MainActivity.instance().setIsOpenSetupWizard(true);
        MainActivity.instance().setOpenWizardFragmentIndex(0);
        // Every findViewById below depends on this layout, and all views must be bound before
        // updateDateTime and getTimeZoneList run further down.
        View rootView = inflater.inflate(R.layout.date_time_fragment, container, false);


        m_timezone_text = (TextView) rootView.findViewById(R.id.timezone_text);
        m_timezone_listview = (ListView) rootView.findViewById(R.id.timezone_listview);

        m_time_text = (TextView) rootView.findViewById(R.id.time_text);
        m_date_text = (TextView) rootView.findViewById(R.id.date_text);
        m_calendarView = (CalendarView) rootView.findViewById(R.id.calendarView);
        m_calendarview_frame = (FrameLayout) rootView.findViewById(R.id.calendarview_frame);


        m_btn_change_time = (Button) rootView.findViewById(R.id.btn_change_time);
        m_adjust_time_layout = (LinearLayout) rootView.findViewById(R.id.adjust_time_layout);
        m_am_pm = (TextView) rootView.findViewById(R.id.am_pm);
        m_time_hour = (TextView) rootView.findViewById(R.id.time_hour);
        m_time_minute = (TextView) rootView.findViewById(R.id.time_minute);
        m_time_second = (TextView) rootView.findViewById(R.id.time_second);
        m_time_up = (ImageView) rootView.findViewById(R.id.time_up);
        m_time_down = (ImageView) rootView.findViewById(R.id.time_down);

        // The up arrow moves the field picked by m_selected_time_type by one, wrapping at its
        // limits; while that type is still 0 no case matches and the tap does nothing.
        m_time_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (m_selected_time_type) {
                    case TIME_TYPE_HOUR: {
                        // The field text is parsed back to a number, so the fields must hold plain
                        // digits, as the change-time button writes them.
                        int hour = Integer.parseInt(m_time_hour.getText().toString());
                        hour++;
                        // The hour runs 1 to 12, so 12 plus one wraps to 1 and is shown as "01".
                        if (hour > 12) {
                            hour = 1;
                        }

                        // Values under 10 get a leading zero to keep two digits, so 7 is shown as
                        // "07".
                        if (hour >= 10) {
                            m_time_hour.setText("" + hour);
                        } else {
                            m_time_hour.setText("0" + hour);
                        }
                        break;
                    }
                    case TIME_TYPE_MINUTE: {
                        int minute = Integer.parseInt(m_time_minute.getText().toString());

                        minute++;
                        // Minutes wrap from 59 to 0, shown as "00".
                        if (minute >= 60) {
                            minute = 0;
                        }

                        if (minute >= 10) {
                            m_time_minute.setText("" + minute);
                        } else {
                            m_time_minute.setText("0" + minute);
                        }
                        break;
                    }
                    case TIME_TYPE_SECOND: {

                        int second = Integer.parseInt(m_time_second.getText().toString());

                        second++;
                        if (second >= 60) {
                            second = 0;
                        }

                        if (second >= 10) {
                            m_time_second.setText("" + second);
                        } else {
                            m_time_second.setText("0" + second);
                        }

                        break;
                    }
                    case TIME_TYPE_AM_PM: {
                        // On the up arrow and the down arrow alike AM/PM simply toggles; text that
                        // is neither word is left unchanged.
                        if (m_am_pm.getText().toString().equals("AM")) {
                            m_am_pm.setText("PM");
                        } else if (m_am_pm.getText().toString().equals("PM")) {
                            m_am_pm.setText("AM");
                        }
                        break;
                    }
                    default:
                }
            }
        });

        // Mirror of the up arrow: each field moves down by one, with the hour wrapping from 1 to
        // 12 and minutes and seconds from 0 to 59.
        m_time_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (m_selected_time_type) {
                    case TIME_TYPE_HOUR: {
                        int hour = Integer.parseInt(m_time_hour.getText().toString());
                        hour--;
                        if (hour < 1) {
                            hour = 12;
                        }

                        if (hour >= 10) {
                            m_time_hour.setText("" + hour);
                        } else {
                            m_time_hour.setText("0" + hour);
                        }
                        break;
                    }
                    case TIME_TYPE_MINUTE: {
                        int minute = Integer.parseInt(m_time_minute.getText().toString());

                        minute--;
                        if (minute < 0) {
                            minute = 59;
                        }

                        if (minute >= 10) {
                            m_time_minute.setText("" + minute);
                        } else {
                            m_time_minute.setText("0" + minute);
                        }
                        break;
                    }
                    case TIME_TYPE_SECOND: {

                        int second = Integer.parseInt(m_time_second.getText().toString());

                        second--;
                        if (second < 0) {
                            second = 59;
                        }

                        if (second >= 10) {
                            m_time_second.setText("" + second);
                        } else {
                            m_time_second.setText("0" + second);
                        }
                        break;
                    }
                    case TIME_TYPE_AM_PM: {
                        if (m_am_pm.getText().toString().equals("AM")) {
                            m_am_pm.setText("PM");
                        } else if (m_am_pm.getText().toString().equals("PM")) {
                            m_am_pm.setText("AM");
                        }
                        break;
                    }
                    default:
                }
            }
        });


        m_time_hour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a field makes it the arrows' target and gives only that field a black
                // background, clearing the other three so just one looks selected.
                m_selected_time_type = TIME_TYPE_HOUR;
                m_time_hour.setBackgroundResource(R.color.black);
                m_time_minute.setBackground(null);
                m_time_second.setBackground(null);
                m_am_pm.setBackground(null);
            }
        });

        m_time_minute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_selected_time_type = TIME_TYPE_MINUTE;
                m_time_minute.setBackgroundResource(R.color.black);
                m_time_hour.setBackground(null);
                m_time_second.setBackground(null);
                m_am_pm.setBackground(null);
            }
        });

        m_time_second.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_selected_time_type = TIME_TYPE_SECOND;
                m_time_second.setBackgroundResource(R.color.black);
                m_time_minute.setBackground(null);
                m_time_hour.setBackground(null);
                m_am_pm.setBackground(null);
            }
        });

        m_am_pm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_selected_time_type = TIME_TYPE_AM_PM;
                m_am_pm.setBackgroundResource(R.color.black);
                m_time_minute.setBackground(null);
                m_time_second.setBackground(null);
                m_time_hour.setBackground(null);
            }
        });

        m_btn_cancel_time = (Button) rootView.findViewById(R.id.btn_cancel_time);
        m_btn_cancel_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the edit and returns to the live clock text; nothing is applied to the
                // device from here.
                m_time_text.setVisibility(View.VISIBLE);
                m_btn_change_time.setVisibility(View.VISIBLE);
                m_adjust_time_layout.setVisibility(View.GONE);
                m_btn_cancel_time.setVisibility(View.GONE);
            }
        });


        m_next_page = (ImageView) rootView.findViewById(R.id.next_page);
        m_previous_page = (ImageView) rootView.findViewById(R.id.previous_page);

        m_next_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ending the clock loop before leaving keeps the thread from posting updates to
                // this page after it is gone.
                m_stop_time_thread = true;
                // The next step depends on isMini: the display tab when it is true, the network
                // tab otherwise.
                if (MainActivity.instance().isMini()) {
                    mActivity.clickDisplayTab();
                } else {
                    mActivity.clickNetworkTab();
                }
            }
        });

        m_previous_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_stop_time_thread = true;
                // Going back ends the wizard activity itself rather than moving to another tab.
                mActivity.finish();
            }
        });


        m_btn_change_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the read-only clock text for the editor and fills the editor with the
                // current time in 12-hour form.
                m_time_text.setVisibility(View.GONE);
                m_btn_change_time.setVisibility(View.GONE);
                m_adjust_time_layout.setVisibility(View.VISIBLE);
                m_btn_cancel_time.setVisibility(View.VISIBLE);


                Calendar calendar = Calendar.getInstance();
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int display_hour = 12;
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);

                // Conversion from the 24-hour value: 0 gives "12" AM, 7 gives "07" AM, 11 gives
                // "11" AM, 12 gives "12" PM and 15 gives "03" PM.
                if (hour >= 10) {
                    if (hour >= 12) {
                        m_am_pm.setText("PM");

                        // noon stays 12 on the 12-hour clock
                        if (hour != 12) {
                            display_hour = hour - 12;
                        }

                        if (display_hour >= 10) {
                            m_time_hour.setText("" + display_hour);
                        } else {
                            m_time_hour.setText("0" + display_hour);
                        }
                    } else {
                        m_am_pm.setText("AM");
                        // Only 10 and 11 reach here, which are already two digits, so no padding
                        // is needed.
                        m_time_hour.setText("" + hour);
                    }
                } else {
                    m_am_pm.setText("AM");
                    if (hour == 0) {
                        m_time_hour.setText("12");
                    } else {
                        m_time_hour.setText("0" + hour);
                    }

                }

                if (minute >= 10) {
                    m_time_minute.setText("" + minute);
                } else {
                    m_time_minute.setText("0" + minute);
                }

                if (second >= 10) {
                    m_time_second.setText("" + second);
                } else {
                    m_time_second.setText("0" + second);
                }


                Log.i(LOG_TAG, "before set time hour:" + hour);
                Log.i(LOG_TAG, "before set time minute:" + minute);

            }
        });


        // Fills the time and date texts and puts a fresh CalendarView into its frame; it must run
        // after the frame and text views are bound above.
        updateDateTime();

        // Fills m_timezone_list, which the default-zone lookup below and the row click handler
        // both read.
        getTimeZoneList();


        m_timezone_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A row tap only records the choice and shows it in the label; the device zone
                // changes only when the confirm button is pressed.
                String id_str = m_timezone_list.get(position).id;
                String gmt_str = m_timezone_list.get(position).GMT;
                m_select_timezone_id = id_str;
                m_select_timezone_value = m_timezone_list.get(position).value;
                m_timezone_text.setText("(" + gmt_str + ") " + m_select_timezone_value);
            }
        });

        //  setting default timezone

        TimeZone tz_obj = TimeZone.getDefault();
        System.out.println("My TimeZone  " + " " + tz_obj.getDisplayName(false, TimeZone.SHORT) + " Timezon id :: " + tz_obj.getID());
        getGmt(tz_obj);
        for (TimeZoneObject obj : m_timezone_list) {
            if (obj.id.equals(tz_obj.getID())) {
                m_timezone_text.setText("(" + obj.GMT + ") " + obj.value);
                break;
            }
        }

        Button btn_confirm_timezone = (Button) rootView.findViewById(R.id.btn_confirm_timezone);
        Button btn_cancel_timezone = (Button) rootView.findViewById(R.id.btn_cancel_timezone);

        Button btn_confirm_date = (Button) rootView.findViewById(R.id.btn_confirm_date);
        Button btn_cancel_date = (Button) rootView.findViewById(R.id.btn_cancel_date);

        m_next_year = (ImageView) rootView.findViewById(R.id.next_year);
        m_previous_year = (ImageView) rootView.findViewById(R.id.previous_year);

        m_calendar = Calendar.getInstance();

        // Each arrow moves m_calendar by one year and jumps the calendar view to it, so the jump
        // starts from the arrows' last position and not from a day tapped in the view.
        m_next_year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_calendar.add(Calendar.YEAR, 1);
                m_calendarView.setDate(m_calendar.getTimeInMillis());
            }
        });

        m_previous_year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_calendar.add(Calendar.YEAR, -1);
                m_calendarView.setDate(m_calendar.getTimeInMillis());
            }
        });


        btn_confirm_timezone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_select_timezone_id != null) {
                    // AlarmManager.setTimeZone needs the SET_TIME_ZONE permission and throws
                    // SecurityException without it.
                    AlarmManager a = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                    a.setTimeZone(m_select_timezone_id);


                    (new Thread() {
                        @Override
                        public void run() {
                            MainActivity.instance().saveLog(
                                    "LOG_OPERATION", "", "", "Set time zone to " + m_select_timezone_id, "OK");
                        }
                    }).start();

                }
            }
        });


        btn_cancel_timezone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the label back to the device's current zone and clears the pending choice,
                // so a later confirm does nothing until another row is tapped.
                getTimeZone();
                m_select_timezone_id = null;
            }
        });

        btn_confirm_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from now; the time of day is replaced only while the editor is showing,
                // otherwise the current time of day is kept and only the date changes.
                Calendar calendar = Calendar.getInstance();

                Log.i(LOG_TAG, "m_adjust_time_layout.getVisibility():" + m_adjust_time_layout.getVisibility());

                if (m_adjust_time_layout.getVisibility() == View.VISIBLE) {
                    int hour = Integer.parseInt(m_time_hour.getText().toString());
                    int minute = Integer.parseInt(m_time_minute.getText().toString());
                    int second = Integer.parseInt(m_time_second.getText().toString());

                    String am_pm = m_am_pm.getText().toString();

                    // Back to 24-hour form: 12 AM becomes 0, 12 PM stays 12, and 3 PM becomes 15.
                    if (am_pm.equals("AM")) {
                        if (hour == 12) {
                            hour = 0;
                        }
                    } else if (am_pm.equals("PM")) {
                        if (hour != 12) {
                            hour += 12;
                        }
                    }

                    Log.i(LOG_TAG, "set time to hour:" + hour + " minute:" + minute + " second:" + second);

                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, second);
                }

                // The calendar view's selected day, in milliseconds, supplies year, month and day.
                long date = m_calendarView.getDate();
                Date selectDate = new Date(date);


                String currentDate = new SimpleDateFormat("EEE, d MMM yyyy").format(selectDate);
                m_date_text.setText(currentDate);

                String str_date_mdy = DateFormat.format("MM/dd/yyyy", selectDate).toString();
                Log.i(LOG_TAG, "select date:" + str_date_mdy);

                // The "MM/dd/yyyy" text is split on slashes, so a month part "03" becomes 3 and is
                // stored as 2 below because Calendar.MONTH counts from 0.
                String[] str_date_array = str_date_mdy.split("/");
                int month = Integer.parseInt(str_date_array[0]);
                int day = Integer.parseInt(str_date_array[1]);
                int year = Integer.parseInt(str_date_array[2]);

                Log.i(LOG_TAG, "select year:" + year);
                Log.i(LOG_TAG, "select month:" + month);
                Log.i(LOG_TAG, "select day:" + day);

                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, day);

                AlarmManager a =
                        (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                // Sets the device clock to the combined date and time; the call needs the
                // platform's time-setting permission.
                a.setTime(calendar.getTimeInMillis());

                // Simulating the cancel-time tap hides the editor and shows the live clock again
                // after the change is applied.
                m_btn_cancel_time.performClick();

            }
        });

        btn_cancel_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh goes through the activity's own updateDateTime, not this fragment's
                // method of the same name.
                SetupWizardActivity.instance().updateDateTime();
            }
        });

        // Started last, once the time text exists, because every tick writes into it.
        startDigitalClock();

        getTimeZone();

        return rootView;
    }

    /**
     * Labels the device's current zone as "(offset) id" using the raw zone id, without looking it
     * up in the XML list.
     */
    private void getTimeZone() {
        TimeZone tz_obj = TimeZone.getDefault();
        System.out.println("My TimeZone  " + " " + tz_obj.getDisplayName(false, TimeZone.SHORT) + " Timezon id :: " + tz_obj.getID());
        String str_gmt = getGmt(tz_obj);
        m_timezone_text.setText("(" + str_gmt + ") " + tz_obj.getID());
    }

    @Override
    public void onPause() {
        // Setting the flag ends the clock loop within about one second, after its current sleep.
        m_stop_time_thread = true;
        super.onPause();
    }

    /**
     * Shared by the UI thread, which sets it, and the clock thread, which reads it before each
     * tick.
     */
    boolean m_stop_time_thread = false;

    /**
     * Clears the stop flag first so a loop stopped earlier can be started again, then runs a
     * background loop that formats the time and posts it about once a second.
     */
    private void startDigitalClock() {
        m_stop_time_thread = false;
        (new Thread() {
            public void run() {
                while (!m_stop_time_thread) {
                    // Locale.ENGLISH keeps the AM/PM marker in English; the pattern's leading
                    // space is part of the text shown.
                    SimpleDateFormat s = new SimpleDateFormat(" hh:mm:ss aaa", Locale.ENGLISH);
                    String currentDate = s.format(new Date());

                    Message msg = new Message();
                    msg.what = MSG_DIGITAL_CLOCK_UPDATE;
                    msg.obj = currentDate;
                    // Views may only be touched on the UI thread, so the formatted text goes
                    // through mHandler instead of being set here.
                    mHandler.sendMessage(msg);

                    try {
                        // An interrupt is only printed and the loop goes on; only the stop flag
                        // ends it.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

            }
        }).start();

    }

    /**
     * Created with no Looper argument, so it handles messages on the thread that constructs the
     * fragment, which writes the clock text there.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_DIGITAL_CLOCK_UPDATE: {
                    String str_time = (String) msg.obj;
                    m_time_text.setText(str_time);
                    break;
                }
            }
        }
    };


    /**
     * Filled once by getTimeZoneList and shared by the adapter, the default-zone lookup and the
     * row click handler, which indexes it by list position.
     */
    ArrayList<TimeZoneObject> m_timezone_list = new ArrayList<TimeZoneObject>();

    /**
     * Parses each <timezone> element of the raw XML into a TimeZoneObject: the id attribute gives
     * the zone id, the offset attribute gives the GMT text and the element's text gives the
     * display name.
     */
    private void getTimeZoneList() {
        InputStream in = mContext.getResources().openRawResource(R.raw.timezones_en);
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        Document doc;

        try {

            builder = domFactory.newDocumentBuilder();
            doc = builder.parse(in);
            Element rootElement = doc.getDocumentElement();
            NodeList items = rootElement.getElementsByTagName("timezone");

            for (int i = 0; i < items.getLength(); i++) {
                TimeZoneObject timeZoneObject = new TimeZoneObject();
                Element temp = (Element) items.item(i);
                // A missing id or offset attribute leaves that field at the TimeZoneObject's
                // default.
                if (temp.hasAttribute("id")) {
                    timeZoneObject.id = ((Element) items.item(i)).getAttribute("id");
                }
                if (temp.hasAttribute("offset")) {
                    timeZoneObject.GMT = ((Element) items.item(i)).getAttribute("offset");
                }

                timeZoneObject.value = temp.getTextContent();
                m_timezone_list.add(timeZoneObject);
            }

        } catch (ParserConfigurationException e) {
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing in finally releases the raw resource stream whether or not parsing
                // succeeded.
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // After a parse failure the list may be empty, and then no adapter is set so the list view
        // stays blank.
        if (m_timezone_list.size() > 0) {
            TimeZoneAdapter timezoneAdapter = new TimeZoneAdapter(mContext, m_timezone_list);
            m_timezone_listview.setAdapter(timezoneAdapter);
        }
    }

    /**
     * Formats a zone's raw offset, without daylight saving, as a GMT label: +19800000 ms gives
     * hours 5 and minutes 330 - 300 = 30, so "GMT+5:30"; -12600000 ms gives hours -3 and minutes
     * |-210 + 180| = 30, so "GMT-3:30".
     */
    public String getGmt(TimeZone tz) {
        String str_gmt = "";
        // toHours truncates toward zero, so the leftover minutes have the offset's sign until
        // Math.abs below.
        long hours = TimeUnit.MILLISECONDS.toHours(tz.getRawOffset());
        long minutes = Math.abs(TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset())
                - TimeUnit.HOURS.toMinutes(hours));

        // A negative hour already prints its own minus sign, so only the non-negative pattern adds
        // "+".
        if (hours >= 0) {
            str_gmt = "GMT+%d:%02d";
        } else {
            str_gmt = "GMT%d:%02d";
        }

        // minutes is always positive due to Math.abs(...) above
        return String.format(str_gmt, hours, minutes);

    }

    private String displayTimeZone(TimeZone tz) {

        TimeZoneObject timeZoneObject = new TimeZoneObject();
        timeZoneObject.id = tz.getID();

        timeZoneObject.GMT = getGmt(tz);

        m_timezone_list.add(timeZoneObject);
        return timeZoneObject.GMT;

    }

    /**
     * Codes for the editor field the arrows act on; m_selected_time_type starts at 0, which
     * matches none of them.
     */
    final int TIME_TYPE_HOUR = 1;
    final int TIME_TYPE_MINUTE = 2;
    final int TIME_TYPE_SECOND = 3;
    final int TIME_TYPE_AM_PM = 4;
    private int m_selected_time_type = 0;

    /**
     * Resets the date, time text and calendar to now; the time text set here is overwritten by the
     * clock thread within a second while it runs.
     */
    public void updateDateTime() {

        Log.i(LOG_TAG, "updateDateTime");

        Date date = new Date();

        // This pattern does not pad seconds, so 9:05:07 shows as "9:05:7 AM" until the clock
        // thread's padded format takes over.
        SimpleDateFormat sdfHH = new SimpleDateFormat("h:mm:s a");
        String currentTime = sdfHH.format(new Date());


        m_hourOfDay = date.getHours();
        m_minute = date.getMinutes();

        Log.i(LOG_TAG, "updateDateTime m_hourOfDay:" + m_hourOfDay);
        Log.i(LOG_TAG, "updateDateTime m_minute:" + m_minute);

        m_time_text.setText(currentTime);

        String currentDate = new SimpleDateFormat("EEE, d MMM yyyy").format(new Date());

        Log.i(LOG_TAG, "currentDate:" + currentDate);

        m_date_text.setText(currentDate);

        // A new CalendarView replaces the one from the layout and starts on today; m_calendarView
        // now points to it, so the year arrows and confirm-date read this new view.
        m_calendarView = new CalendarView(mContext);
        m_calendarview_frame.removeAllViews();
        m_calendarview_frame.addView(m_calendarView);
    }

}
