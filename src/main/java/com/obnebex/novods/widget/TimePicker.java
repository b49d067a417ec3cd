package com.obnebex.novods.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * A time picker with seconds: hour, minute and second wheels side by side, reporting each change
 * to its listener.
 */
public class TimePicker extends LinearLayout {

	public interface OnTimeChangedListener {
		void onTimeChanged(TimePicker view, int hourOfDay, int minute, int seconds);
	}

	private final NumberPicker m_hour, m_minute, m_second;
	private boolean m_is24HourView = true;
	private OnTimeChangedListener m_listener = null;

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		m_hour = wheel(context, 23);
		m_minute = wheel(context, 59);
		m_second = wheel(context, 59);
	}

	private NumberPicker wheel(Context context, int max) {
		NumberPicker p = new NumberPicker(context);
		p.setMinValue(0);
		p.setMaxValue(max);
		p.setOnValueChangedListener((picker, oldVal, newVal) -> {
			if (m_listener != null)
				m_listener.onTimeChanged(this, getCurrentHour(), getCurrentMinute(), getCurrentSeconds());
		});
		addView(p);
		return p;
	}

	public void setCurrentHour(Integer hour) {
		m_hour.setValue(hour);
	}

	public void setCurrentMinute(Integer minute) {
		m_minute.setValue(minute);
	}

	public void setCurrentSecond(Integer second) {
		m_second.setValue(second);
	}

	public Integer getCurrentHour() {
		return m_hour.getValue();
	}

	public Integer getCurrentMinute() {
		return m_minute.getValue();
	}

	public Integer getCurrentSeconds() {
		return m_second.getValue();
	}

	public void setIs24HourView(Boolean is24HourView) {
		m_is24HourView = is24HourView;
	}

	public boolean is24HourView() {
		return m_is24HourView;
	}

	public void setOnTimeChangedListener(OnTimeChangedListener listener) {
		m_listener = listener;
	}
}
