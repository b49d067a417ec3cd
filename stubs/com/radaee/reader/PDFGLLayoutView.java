/* Stand-in for the Radaee PDF SDK (proprietary, native libraries; the project modified it): no renderer is available; the view draws a page-number placeholder. */
package com.radaee.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.ILayoutView;

public class PDFGLLayoutView extends View {
	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Document m_doc;
	private ILayoutView.PDFChangePageListener m_changePageListener;
	private int m_page = 0;
	private float m_downX;

	public PDFGLLayoutView(Context context) {
		this(context, null);
	}

	public PDFGLLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_paint.setColor(Color.DKGRAY);
		m_paint.setTextAlign(Paint.Align.CENTER);
	}

	public void PDFOpen(Document doc, ILayoutView.PDFLayoutListener listener) {
		PDFOpen(doc, listener, null);
	}

	public void PDFOpen(Document doc, ILayoutView.PDFLayoutListener listener, ILayoutView.PDFChangePageListener changePageListener) {
		m_doc = doc;
		m_changePageListener = changePageListener;
		m_page = 0;
		invalidate();
	}

	public void PDFSetView(int mode) {
	}

	public void PDFGotoPage(int page) {
		m_page = page;
		invalidate();
	}

	public void PDFClose() {
		m_doc = null;
		m_changePageListener = null;
		invalidate();
	}

	/** A horizontal swipe of a fifth of the width turns the page through the listener. */
	public void setTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			m_downX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP && m_changePageListener != null) {
			float dx = event.getX() - m_downX;
			if (Math.abs(dx) > getWidth() / 5f)
				m_changePageListener.OnFling(dx < 0);
		}
	}

	/** The placeholder page fills the view. */
	public int getPdfContentWidth() {
		return getWidth();
	}

	public int getPdfContentHeight() {
		return getHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (m_doc == null)
			return;
		canvas.drawColor(Color.WHITE);
		m_paint.setTextSize(Math.max(12, Math.min(getWidth(), getHeight()) / 12f));
		canvas.drawText("Page " + (m_page + 1) + " / " + m_doc.GetPageCount(), getWidth() / 2f, getHeight() / 2f, m_paint);
	}
}
