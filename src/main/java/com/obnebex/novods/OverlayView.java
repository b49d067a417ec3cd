package com.obnebex.novods;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Full-screen transparent view that draws the remote-control pointer (a white arrow with a black
 * outline) at its last position while it is shown.
 */
public class OverlayView extends View {

	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path m_arrow = new Path();
	private int m_x = 0;
	private int m_y = 0;
	private boolean m_isShown = false;

	public OverlayView(Context context) {
		super(context);
		m_arrow.moveTo(0, 0);
		m_arrow.lineTo(0, 24);
		m_arrow.lineTo(6, 18);
		m_arrow.lineTo(10, 27);
		m_arrow.lineTo(14, 25);
		m_arrow.lineTo(10, 17);
		m_arrow.lineTo(18, 17);
		m_arrow.close();
		m_paint.setStrokeWidth(1.5f);
	}

	public void Update(int x, int y) {
		m_x = x;
		m_y = y;
	}

	public boolean isCursorShown() {
		return m_isShown;
	}

	public void ShowCursor(boolean show) {
		m_isShown = show;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!m_isShown)
			return;
		canvas.save();
		canvas.translate(m_x, m_y);
		m_paint.setStyle(Paint.Style.FILL);
		m_paint.setColor(Color.WHITE);
		canvas.drawPath(m_arrow, m_paint);
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setColor(Color.BLACK);
		canvas.drawPath(m_arrow, m_paint);
		canvas.restore();
	}
}
