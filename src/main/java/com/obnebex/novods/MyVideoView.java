package com.obnebex.novods;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that either fills its section (stretching the picture) or keeps the video's
 * aspect ratio, as chosen by isFillArea.
 */
public class MyVideoView extends VideoView {
	private boolean m_isFillArea = false;

	public MyVideoView(Context context) {
		super(context);
	}

	public MyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void isFillArea(boolean fillArea) {
		m_isFillArea = fillArea;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (m_isFillArea) {
			setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
