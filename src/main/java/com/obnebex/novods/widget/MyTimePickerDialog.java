/*
 * Wraps the package's own TimePicker, which also has a seconds field, in an alert dialog with set
 * and cancel buttons. The title mirrors the picker: the constructor and every change reported
 * through onTimeChanged rebuild it from hour, minute and second. Pressing set hands the picker's
 * current values to the OnTimeSetListener. Picker values and the 24-hour flag are saved to and
 * restored from the instance state bundle.
 */
package com.obnebex.novods.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.obnebex.novods.R;

import java.text.DateFormat;
import java.util.Calendar;

public class MyTimePickerDialog extends AlertDialog implements
        DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener {
    /**
     * Receives hour of day, minute and seconds as read from the picker when set is pressed.
     */
    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hour, int minute, int seconds);
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
     */
    private static final String IS_24_HOUR = "is24hour";
    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";
    private static final String SECONDS = "seconds";

    private final TimePicker m_timePicker;
    private final OnTimeSetListener m_callback;
    
    int m_initialHourOfDay;
    int m_initialMinute;
    int m_initialSeconds;
    boolean m_is24HourView;
    /**
     * Time format from the user's locale and 12 or 24-hour setting, used for the title only.
     */
    private final DateFormat m_dateFormat;
    /**
     * Keeps today's date; only the time fields are overwritten when the title is rebuilt.
     */
    private final Calendar m_calendar;

    /**
     * @param context              Parent.
     * @param callback             How parent is notified.
     * @param hourOfDay            The initial hour.
     * @param minute               The initial minute.
     * @param seconds              The initial seconds.
     * @param is24HourView         Whether this is a 24 hour view, or AM/PM.
     */
    public MyTimePickerDialog(Context context,
            OnTimeSetListener callback, 
            int hourOfDay, int minute,
            int seconds,
            boolean is24HourView) {
        // Theme 0 lets AlertDialog pick its default dialog theme.
        this(context, 0, callback, hourOfDay, minute, seconds, is24HourView);
    }

    public MyTimePickerDialog(Context context, int theme, 
            OnTimeSetListener callback,
            int hourOfDay, int minute, int seconds,
            boolean is24HourView) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_callback = callback;
        m_initialHourOfDay = hourOfDay;
        m_initialMinute = minute;
        m_initialSeconds = seconds;
        m_is24HourView = is24HourView;
        m_dateFormat = android.text.format.DateFormat.getTimeFormat(context);
        
        m_calendar = Calendar.getInstance();
        updateTitle(m_initialHourOfDay, m_initialMinute, m_initialSeconds);

        setButton(BUTTON_POSITIVE, context.getText(R.string.time_set), this);
        // A null listener means the cancel button only dismisses the dialog.
        setButton(BUTTON_NEGATIVE, context.getText(R.string.Cancel), 
                (DialogInterface.OnClickListener) null);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.time_picker_dialog, null);
        setView(view);
        m_timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        
        // initialize state
        m_timePicker.setCurrentHour(m_initialHourOfDay);
        m_timePicker.setCurrentMinute(m_initialMinute);
        m_timePicker.setCurrentSecond(m_initialSeconds);
        m_timePicker.setIs24HourView(m_is24HourView);
        m_timePicker.setOnTimeChangedListener(this);
    }

    /**
     * Only the positive button is wired to this listener, so which is not checked; with no
     * callback nothing is reported.
     */
    public void onClick(DialogInterface dialog, int which) {
        if (m_callback != null) {
            m_timePicker.clearFocus();
            m_callback.onTimeSet(m_timePicker, m_timePicker.getCurrentHour(),
                    m_timePicker.getCurrentMinute(), 
                    m_timePicker.getCurrentSeconds());
        }
    }
    
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute, int seconds) {
        updateTitle(hourOfDay, minute, seconds);
    }

    public void updateTime(int hourOfDay, int minuteOfHour, int seconds) {
        m_timePicker.setCurrentHour(hourOfDay);
        m_timePicker.setCurrentMinute(minuteOfHour);
        m_timePicker.setCurrentSecond(seconds);
    }

    /**
     * The locale format carries no seconds, so they are appended after a colon as two digits:
     * 14:05:09 gives 14:05:09 with HH:mm, or 2:05 PM:09 with h:mm a.
     */
    private void updateTitle(int hour, int minute, int seconds) {
        m_calendar.set(Calendar.HOUR_OF_DAY, hour);
        m_calendar.set(Calendar.MINUTE, minute);
        m_calendar.set(Calendar.SECOND, seconds);
        setTitle(m_dateFormat.format(m_calendar.getTime()) + ":" + String.format("%02d", seconds));
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt(HOUR, m_timePicker.getCurrentHour());
        state.putInt(MINUTE, m_timePicker.getCurrentMinute());
        state.putInt(SECONDS, m_timePicker.getCurrentSeconds());
        state.putBoolean(IS_24_HOUR, m_timePicker.is24HourView());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Missing keys read as 0, so a bundle without them resets the picker to midnight.
        int hour = savedInstanceState.getInt(HOUR);
        int minute = savedInstanceState.getInt(MINUTE);
        int seconds = savedInstanceState.getInt(SECONDS);
        m_timePicker.setCurrentHour(hour);
        m_timePicker.setCurrentMinute(minute);
        m_timePicker.setCurrentSecond(seconds);
        m_timePicker.setIs24HourView(savedInstanceState.getBoolean(IS_24_HOUR));
        m_timePicker.setOnTimeChangedListener(this);
        // The title is not part of the saved state, so it is rebuilt from the restored values.
        updateTitle(hour, minute, seconds);
    }
}
