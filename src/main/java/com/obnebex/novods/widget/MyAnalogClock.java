/*
 * Draws an analog clock face from drawables and turns its hands once a second, either for local
 * time or for a named time zone. A CountDownTimer started on attach ticks every second for ten
 * seconds and restarts itself when it finishes. Each tick stores the second-hand angle, recomputes
 * the fractional hour and minute through onTimeChanged and invalidates the view. onDraw reads
 * those values plus the m_changed and m_seconds flags, which ticks, time updates and size changes
 * set and each frame clears, to decide when drawable bounds are recalculated.
 */
package com.obnebex.novods.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.obnebex.novods.MyAbsoluteLayout;
import com.obnebex.novods.PageActivity;
import com.obnebex.novods.R;

import java.util.Calendar;
import java.util.TimeZone;

@RemoteViews.RemoteView
public class MyAnalogClock extends View {
    /**
     * Height of the dial as last drawn, after any shrink applied in onDraw; zero until the first
     * frame that has all drawables.
     */
    private int mCircleHeight;

    public int getCircleHeight() {
        return mCircleHeight;
    }

    public void setLayoutParam(MyAbsoluteLayout.LayoutParams layoutParam) {
        this.m_layoutParam = layoutParam;
    }

    public MyAbsoluteLayout.LayoutParams getLayoutParam() {
        return m_layoutParam;
    }

    private MyAbsoluteLayout.LayoutParams m_layoutParam;
    private boolean m_attached;
    private String mDisplayName = "";
    private PageActivity mActivity = null;
    private Typeface mFontType = null;
    private int mFontSize = 28;
    public String mTextColor = "#ffffff";
    private Calendar calendar = null;
    private String mTimezone = null;
    String LOG_TAG = "MyAnalogClock";

    /**
     * Opacity from 0 to 255, applied to the dial only; the hands keep their drawables' own alpha.
     */
    private int mAlpha = 255;

    /**
     * The context is cast to PageActivity, so it must be one. clock_view_style picks one of two
     * drawable sets, timezone is an ID as understood by TimeZone.getTimeZone, and alpha goes to
     * the dial.
     */
    public MyAnalogClock(Context context, String clock_view_style,
            String timezone, int alpha, int size, String fontType,
            String color, String displayName) {
        super(context);
        mAlpha = alpha;
        mTimezone = timezone;
        m_context = context;
        mActivity = (PageActivity) context;
        this.mTextColor = color;
        this.mFontSize = size;
        mFontType = mActivity.getFontType(fontType);
        mDisplayName = displayName;
        Resources r = context.getResources();
        Log.i(LOG_TAG, "analog_clock_style:" + clock_view_style);
        if (clock_view_style.equals("white")) {
            m_dial = r.getDrawable(R.drawable.clock_dial);
            m_hourHand = r.getDrawable(R.drawable.clock_hour);
            m_minuteHand = r.getDrawable(R.drawable.clock_minute);
            m_secondHand = r.getDrawable(R.drawable.clock_second);
            m_centerCircle = r.getDrawable(R.drawable.clock_circle);
        } else if (clock_view_style.equals("black")) {
            m_dial = r.getDrawable(R.drawable.clock_dial_black);
            m_hourHand = r.getDrawable(R.drawable.clock_hour_black);
            m_minuteHand = r.getDrawable(R.drawable.clock_minute_black);
            m_secondHand = r.getDrawable(R.drawable.clock_second_black);
            m_centerCircle = r.getDrawable(R.drawable.clock_circle_black);
        }
        m_calendar = new Time();
        // A Calendar holds the instant it was created and does not advance by itself. The zoned
        // hour and minute only move because each tick replaces this object. With an empty zone
        // string it stays null and local time is used.
        if (timezone != null && timezone.length() > 0) {
            // An unknown ID yields GMT from TimeZone.getTimeZone rather than an error.
            calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        }
        // The dial's intrinsic size is the preferred size that onMeasure scales down from.
        m_dialWidth = m_dial.getIntrinsicWidth();
        m_dialHeight = m_dial.getIntrinsicHeight();
    }

    public MyAnalogClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyAnalogClock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Each attach takes a fresh Time, computes the hand positions at once so the first frame is
     * right, and starts the one-second timer.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!m_attached) {
            m_attached = true;
        }
        m_calendar = new Time();
        onTimeChanged();
        m_counter.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (m_attached) {
            m_attached = false;
        }
    }

    /**
     * Asks for the dial's intrinsic size, shrinking it uniformly when a bound is smaller, and
     * never enlarging past scale 1. For a 200x200 dial given at most 150 wide and 300 high, sx is
     * 0.75, sy is 1, scale is 0.75, and both sides resolve to 150. With an EXACTLY spec,
     * resolveSize returns the given size instead.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int expectedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int expectedHeight = MeasureSpec.getSize(heightMeasureSpec);

        //
        // Calculate the matrix based on the incoming size's and our specific
        // size's.
        //
        float sx = 1.0f;
        float sy = 1.0f;

        if (widthMode != MeasureSpec.UNSPECIFIED) {
            if (expectedWidth < m_dialWidth) {
                sx = (float) expectedWidth / (float) m_dialWidth;
            }
        }

        if (heightMode != MeasureSpec.UNSPECIFIED) {
            if (expectedHeight < m_dialHeight) {
                sy = (float) expectedHeight / (float) m_dialHeight;
            }
        }

        // Taking the smaller factor keeps the dial's aspect ratio.
        float scale = Math.min(sx, sy);

        int measuredWidth = resolveSize((int) (m_dialWidth * scale),
                widthMeasureSpec);
        int measuredHeight = resolveSize((int) (m_dialHeight * scale),
                heightMeasureSpec);

        //
        // Finally we can set our calculated values!
        //
        
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size moves the centre, so the next frame must recompute the bounds of the dial and
        // hands.
        m_changed = true;
    }

    /**
     * Every part is centred on the view's midpoint, each drawable bounded by its own intrinsic
     * size around it. The dial and the hour and minute hands are rebounded only on frames where
     * m_changed was set, and the second hand and centre circle only on frames that follow a tick.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The AttributeSet constructors load no drawables, so such an instance draws nothing.
        if (m_hourHand == null || m_minuteHand == null || m_secondHand == null
                || m_dial == null) {
            return;
        }

        //
        // Take the pending flags for this frame and reset them.
        //
        boolean changed = m_changed;
        if (changed) {
            m_changed = false;
        }

        boolean seconds = m_seconds;
        if (seconds == true) {
            m_seconds = false;
        }

        //
        // Get canvas and dimensions information.
        //
        int availableWidth = getWidth();
        int availableHeight = getHeight();

        //
        // Calculate the center of our clock face.
        //
        int x = availableWidth / 2;
        int y = availableHeight / 2;

        //
        // Store off the dial's intrinsic size.
        //
        Drawable dial = m_dial;
        int w = dial.getIntrinsicWidth();
        int h = dial.getIntrinsicHeight();

        //
        // Determine the correct scaling factor.
        //
        boolean scaled = false;

        float scale = 1.0f;

        // Only shrinking happens: the canvas is scaled about the centre by the smaller ratio so
        // the whole dial fits, e.g. a 200x200 dial in a 100x160 view is drawn at 0.5.
        if (availableWidth < w || availableHeight < h) {
            //
            // Set this for restoration of the canvas later.
            //
            scaled = true;

            float scaleX = (float) availableWidth / (float) w;
            float scaleY = (float) availableHeight / (float) h;
            scale = Math.min(scaleX, scaleY);

            canvas.save();
            canvas.scale(scale, scale, x, y);
        }

        //
        // Handle drawing and rotation in one step.
        //
        if (changed) {
            int halfW = w / 2;
            int halfH = h / 2;
            dial.setBounds(x - halfW, y - halfH, x + halfW, y + halfH);
        }
        // h still holds the dial's intrinsic height here, so this is its on-screen height; the
        // hand blocks below reuse w and h for their own sizes.
        mCircleHeight = (int) (h * scale);
        dial.setAlpha(mAlpha);
        dial.draw(canvas);

        // Each hand is rotated inside its own save and restore pair so the rotations do not add
        // up.
        canvas.save();
        // m_hour holds a 24-hour value and rotations past 360 degrees wrap, so 14.5 gives 435
        // degrees, the same position as 2:30.
        float hours = (m_hour / 12.0f) * 360.0f;
        canvas.rotate(hours, x, y);

        Drawable hourHand = m_hourHand;

        if (changed) {
            w = hourHand.getIntrinsicWidth();
            h = hourHand.getIntrinsicHeight();

            int halfW = w / 2;
            int halfH = h / 2;
            hourHand.setBounds(x - halfW, y - halfH, x + halfW, y + halfH);
        }

        hourHand.draw(canvas);
        canvas.restore();

        canvas.save();
        // For 30.5 minutes the hand turns 30.5 / 60 * 360 = 183 degrees.
        canvas.rotate(m_minutes / 60.0f * 360.0f, x, y);

        Drawable minuteHand = m_minuteHand;
        if (changed) {
            w = minuteHand.getIntrinsicWidth();
            h = minuteHand.getIntrinsicHeight();

            int halfW = w / 2;
            int halfH = h / 2;
            minuteHand.setBounds(x - halfW, y - halfH, x + halfW, y + halfH);
        }
        minuteHand.draw(canvas);
        canvas.restore();

        canvas.save();
        // m_second is already an angle, six degrees per second.
        canvas.rotate(m_second, x, y);

        if (seconds) {
            w = m_secondHand.getIntrinsicWidth();
            h = m_secondHand.getIntrinsicHeight();
            Drawable second = m_secondHand;
            second.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));
            // The centre circle takes the second hand's bounds and is drawn under the same
            // rotation, so it turns with the hand.
            m_centerCircle.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y
                    + (h / 2));
        }

        // With a display name, the second hand only appears after a few frames.
        if (mDisplayName != null && mDisplayName.length() > 0) {
            count++;
            if (count > 5) {
                m_centerCircle.draw(canvas);
                m_secondHand.draw(canvas);
            }
        } else {
            m_centerCircle.draw(canvas);
            m_secondHand.draw(canvas);
        }
        canvas.restore();

        // Balances the save made when the canvas was scaled.
        if (scaled) {
            //
            // Restore the canvas to its proper state.
            //
            canvas.restore();
        }
    }

    /**
     * Turns the current time into fractional minute and hour values so the hands move between
     * whole units: at 14:30:30, m_minutes is 30.5 and m_hour is about 14.508. Without a zone it
     * refreshes the Time itself; with one it only reads the Calendar last stored by the
     * constructor or a tick. It always sets m_changed, so the next frame rebounds the dial and
     * hands.
     */
    private void onTimeChanged() {
        int hours;
        int minutes;
        if (!hasTimezone()) {
            m_calendar.setToNow();
            hours = m_calendar.hour;
            minutes = m_calendar.minute;
            m_minutes = minutes + m_calendar.second / 60.0f;
            m_hour = hours + m_minutes / 60.0f;
        } else if (calendar != null) {
            hours = calendar.get(Calendar.HOUR_OF_DAY);
            minutes = calendar.get(Calendar.MINUTE);
            int seconds = calendar.get(Calendar.SECOND);
            Log.i(LOG_TAG, "analogclock hour:" + hours);
            m_minutes = minutes + seconds / 60.0f;
            m_hour = hours + m_minutes / 60.0f;
        }
        m_changed = true;
    }

    /**
     * The given Time replaces the internal one; without a zone onTimeChanged calls setToNow on it,
     * so the instant it carries is replaced by the current time.
     */
    public void updateTime(Time t) {
        m_calendar = t;
        onTimeChanged();
        invalidate();
    }

    /**
     * Drives the once-a-second update; its length and interval are fixed where m_counter is
     * created.
     */
    public class MyCount extends CountDownTimer {

        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Restarting on finish turns the ten-second countdown into an endless one-second
            // ticker.
            m_counter.start();
        }

        /**
         * Stores the second angle, e.g. 15 seconds gives 90 degrees, sets m_seconds so the next
         * frame rebounds the second hand, then updates hour and minute through onTimeChanged.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            m_calendar.setToNow();
            int seconds = 0;
            if (!hasTimezone()) {
                seconds = m_calendar.second;
                m_second = seconds * 6.0f;
                m_seconds = true;
            } else {
                // A new Calendar on each tick is what advances the zoned clock, since
                // onTimeChanged reads this field.
                calendar = Calendar.getInstance(TimeZone.getTimeZone(mTimezone));
                if (calendar != null) {
                    seconds = calendar.get(Calendar.SECOND);
                    Log.i(LOG_TAG, "analogclock second:" + seconds);
                    m_second = seconds * 6.0f;
                    m_seconds = true;
                }
            }
            onTimeChanged();
            invalidate();
        }
    }

    /**
     * Stops the ticker and drops the drawables and the Time; onDraw then returns early because the
     * hands and dial are null.
     */
    public void clear() {
        m_counter.cancel();
        m_counter = null;
        m_calendar = null;
        m_hourHand = null;
        m_minuteHand = null;
        m_secondHand = null;
        m_dial = null;
    };

    Context m_context;
    private Drawable m_dial;
    private Drawable m_hourHand;
    private Drawable m_minuteHand;
    private Drawable m_secondHand;
    private Drawable m_centerCircle;

    private int m_dialWidth;
    private int m_dialHeight;

    private boolean m_changed;

    /**
     * Fractional values in minutes and 24-hour hours; m_second is already an angle in degrees.
     */
    private float m_minutes;
    private float m_hour;
    private float m_second;

    /**
     * Set by each tick and cleared by the next frame; it gates recomputing the second hand's
     * bounds.
     */
    private boolean m_seconds;
    private Time m_calendar;

    public boolean hasTimezone() {
        return mTimezone != null && mTimezone.length() > 0;
    }

    private final Handler m_handler = new Handler();

    /**
     * Ten seconds long with a tick each second; onFinish restarts it.
     */
    MyCount m_counter = new MyCount(10000, 1000);
    /**
     * Counts frames drawn with a display name, for the delay before the second hand shows.
     */
    int count = 0;
}
