/*
 * Shows the current time and date as text in one or two TextViews inflated from a layout,
 * optionally prefixed with a display name. After the formatters, show type and zone are
 * configured, start launches a background thread that posts message 41 once a second until stop or
 * stopThread clears m_isOK. The handler, running on the thread that built the view, formats the
 * moment with both formatters and places the text according to the show type. The zone shown in
 * the text is set on the formatters through updateTime or setTimezone.
 */
package com.obnebex.novods.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnebex.novods.MyAbsoluteLayout;
import com.obnebex.novods.PageActivity;
import com.obnebex.novods.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class MyDigitalClock extends LinearLayout {

    /**
     * Screen density from the activity; setTextSize divides pixel sizes by it.
     */
    private float mDensity = 1.0f;
    private String mDisplayName = "";
    private SimpleDateFormat m_sdf_time = null;
    private SimpleDateFormat m_sdf_date = null;
    /**
     * Layout choice from 0 to 5, read by the handler; any other value leaves the text unchanged.
     */
    private int m_clock_Show_Type = 0;
    private TextView textView1 = null;
    private TextView textView2 = null;
    private PageActivity activity;
    /**
     * Loop condition for the update thread; set by start, cleared by stop and stopThread.
     */
    private boolean m_isOK = false;
    private MyAbsoluteLayout.LayoutParams m_layoutParam;
    private String mTimezone;
    String LOG_TAG = "MyDigitalClock";

    public MyDigitalClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyDigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The context must be a PageActivity. The second line starts gone, and only show types 3 and 5
     * reveal it.
     */
    public MyDigitalClock(Context context, String timezone, String displayName) {
        super(context);
        mDisplayName = displayName;
        mTimezone = timezone;
        Log.i(LOG_TAG, "mTimezone:" + mTimezone);
        this.activity = (PageActivity) context;
        mDensity = activity.getDensity();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.digital_clock, this);
        textView1 = (TextView) findViewById(R.id.clock_textView1);
        textView2 = (TextView) findViewById(R.id.clock_textView2);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER;
        textView1.setLayoutParams(textParams);
        textView2.setLayoutParams(textParams);
        textView2.setVisibility(View.GONE);
    }

    public void start() {
        m_isOK = true;
        startThread();
    }

    public void stop() {
        m_isOK = false;
    }

    /**
     * Takes pixels and converts them to the scaled units TextView.setTextSize expects: 42 at
     * density 1.5 becomes 28, which is about 42 pixels again at the default font scale.
     */
    public void setTextSize(int size) {
        float textSize = size;
        textView1.setTextSize(textSize / mDensity);
        textView2.setTextSize(textSize / mDensity);
    }

    public void setTextColor(int color) {
        textView1.setTextColor(color);
        textView2.setTextColor(color);
    }

    /**
     * Setting another type later does not hide the second view again.
     */
    public void setShowType(int type) {
        m_clock_Show_Type = type;
        if (m_clock_Show_Type == 3 || m_clock_Show_Type == 5) {
            textView2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unknown values keep the previous formatter. At 14:05:09 in an English locale, formats 0 to 3
     * give 14:05:09, PM 2:05, 2:05:09 PM and 2:05 PM.
     */
    public void setTimeFormat(int format) {
        switch (format) {
        case 0:
            m_sdf_time = new SimpleDateFormat("HH:mm:ss");
            break;
        case 1:
            m_sdf_time = new SimpleDateFormat("aa h:mm");
            break;
        case 2:
            m_sdf_time = new SimpleDateFormat("h:mm:ss aa");
            break;
        case 3:
            m_sdf_time = new SimpleDateFormat("h:mm aa");
            break;

        default:
            break;
        }
    }

    public void setDateFormat(String patton) {
        // The pattern goes straight to SimpleDateFormat, so an invalid one throws
        // IllegalArgumentException here.
        m_sdf_date = new SimpleDateFormat(patton);
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 41) {
                Calendar c = null;
                // The Calendar's zone does not affect the text, because format() renders the Date
                // in the formatter's own zone. The shown zone therefore comes from updateTime or
                // setTimezone. An empty zone string counts as none, as in hasTimezone.
                if (!hasTimezone()) {
                    c = Calendar.getInstance(TimeZone.getDefault());
                } else if (mTimezone != null && mTimezone.length() > 0) {
                    c = Calendar.getInstance(TimeZone.getTimeZone(mTimezone));
                }
                if (c != null) {
                    Date d = c.getTime();
                    String time = m_sdf_time.format(d);
                    String date = m_sdf_date.format(d);
                    // Types 0 and 1 show only time or only date, 2 and 4 join both on one line
                    // with a space, and 3 and 5 split them over two lines. A non-empty display
                    // name is prefixed with a comma and space, e.g. Office, 14:05:09.
                    switch (m_clock_Show_Type) {
                    case 0:
                        if (mDisplayName != null && mDisplayName.length() > 0) {
                            textView1.setText(mDisplayName + ", " + time);
                        } else
                            textView1.setText(time);
                        break;
                    case 1:
                        if (mDisplayName != null && mDisplayName.length() > 0) {
                            textView1.setText(mDisplayName + ", " + date);
                        } else
                            textView1.setText(date);
                        break;
                    case 2:
                        time = time + " ";
                        String time_date = time + date;
                        if (mDisplayName != null && mDisplayName.length() > 0) {
                            textView1.setText(mDisplayName + ", " + time_date);
                        } else
                            textView1.setText(time_date);
                        break;
                    case 3:
                        if (mDisplayName != null && mDisplayName.length() > 0) {
                            textView1.setText(mDisplayName + ", " + time);
                            textView2.setText(date);
                        } else {
                            textView1.setText(time);
                            textView2.setText(date);
                        }
                        break;
                    case 4:
                        date = date + " ";
                        String date_time = date + time;
                        if (mDisplayName != null && mDisplayName.length() > 0) {
                            textView1.setText(mDisplayName + ", " + date_time);
                        } else
                            textView1.setText(date_time);
                        break;
                    case 5:
                        if (mDisplayName != null && mDisplayName.length() > 0) {
                            textView1.setText(mDisplayName + ", " + date);
                            textView2.setText(time);
                        } else {
                            textView1.setText(date);
                            textView2.setText(time);
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    };
    Object mObject = new Object();

    /**
     * Each call starts another thread, so start should run once per stop.
     */
    private void startThread() {
        new Thread() {
            @Override
            public void run() {
                while (m_isOK) {
                    handler.sendEmptyMessage(41);
                    synchronized (mObject) {
                        try {
                            // Waiting on mObject rather than sleeping gives the one-second period
                            // and lets stopThread's notify end the wait at once.
                            mObject.wait(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }.start();

    }

    /**
     * Unlike stop, which lets the thread finish its current one-second wait, this also wakes it so
     * the loop ends promptly.
     */
    public void stopThread() {
        m_isOK = false;
        synchronized (mObject) {
            mObject.notify();
        }
    }

    /**
     * Sets the zone on both formatters, which decides the zone of the text; both must already
     * exist.
     */
    public void updateTime(TimeZone timeZone) {
        m_sdf_time.setTimeZone(timeZone);
        m_sdf_date.setTimeZone(timeZone);
    }

    public void setTextFont(String fontType) {
        Typeface type = activity.getFontType(fontType);
        if (type != null) {
            textView1.setTypeface(type);
            textView2.setTypeface(type);
        }
    }

    public void setLayoutParam(MyAbsoluteLayout.LayoutParams layoutParam) {
        this.m_layoutParam = layoutParam;
    }

    public MyAbsoluteLayout.LayoutParams getLayoutParam() {
        return m_layoutParam;
    }
    public void setTimezone(String timezone) {
        // An unknown ID yields GMT from TimeZone.getTimeZone; null leaves the formatters as they
        // are.
        if (timezone != null) {
            updateTime(TimeZone.getTimeZone(timezone));
        }
    }

    public boolean hasTimezone() {
        return mTimezone != null && mTimezone.length() > 0;
    }
}
