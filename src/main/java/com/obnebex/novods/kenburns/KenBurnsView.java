package com.obnebex.novods.kenburns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Shows a bitmap with a slow pan and zoom (Ken Burns effect): Action starts a move from a random
 * start rectangle to a random end rectangle over the given time, stopAnimate freezes it.
 */
public class KenBurnsView extends View {
	private static final float MAX_ZOOM = 1.3f;

	private final Matrix m_matrix = new Matrix();
	private final Paint m_paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Random m_random = new Random();
	private Bitmap m_bitmap = null;
	private long m_startTime = 0;
	private int m_duration = 0;
	private boolean m_animating = false;
	private float m_progress = 0;
	private float m_fromScale, m_toScale, m_fromX, m_toX, m_fromY, m_toY;

	public KenBurnsView(Context context) {
		super(context);
	}

	public KenBurnsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void Action(Bitmap bmp, int durationMs) {
		m_bitmap = bmp;
		m_duration = Math.max(durationMs, 1);
		m_fromScale = 1f + m_random.nextFloat() * (MAX_ZOOM - 1f);
		m_toScale = 1f + m_random.nextFloat() * (MAX_ZOOM - 1f);
		// Pan offsets are fractions (0..1) of the free space left at each scale.
		m_fromX = m_random.nextFloat();
		m_fromY = m_random.nextFloat();
		m_toX = m_random.nextFloat();
		m_toY = m_random.nextFloat();
		m_startTime = SystemClock.uptimeMillis();
		m_progress = 0;
		m_animating = true;
		invalidate();
	}

	public void stopAnimate() {
		if (m_animating)
			m_progress = currentProgress();
		m_animating = false;
	}

	private float currentProgress() {
		return Math.min(1f, (SystemClock.uptimeMillis() - m_startTime) / (float) m_duration);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (m_bitmap == null || m_bitmap.isRecycled() || getWidth() == 0 || getHeight() == 0)
			return;
		float t = m_animating ? currentProgress() : m_progress;
		// The bitmap first covers the view (centre crop), then the zoom is applied on top.
		float cover = Math.max(getWidth() / (float) m_bitmap.getWidth(), getHeight() / (float) m_bitmap.getHeight());
		float scale = cover * (m_fromScale + (m_toScale - m_fromScale) * t);
		float freeX = m_bitmap.getWidth() * scale - getWidth();
		float freeY = m_bitmap.getHeight() * scale - getHeight();
		float px = m_fromX + (m_toX - m_fromX) * t;
		float py = m_fromY + (m_toY - m_fromY) * t;
		m_matrix.setScale(scale, scale);
		m_matrix.postTranslate(-freeX * px, -freeY * py);
		canvas.drawBitmap(m_bitmap, m_matrix, m_paint);
		if (m_animating && t < 1f) {
			postInvalidateOnAnimation();
		} else {
			stopAnimate();
		}
	}
}
