/*
 * A TextView that picks the font size at which the current text fills the view's width, and that
 * turns #NOW["pattern"]# markers into a live clock. setTaggedText shows the raw text, then parse
 * swaps each marker for a [TAGn] placeholder and records its date pattern in the shared tag map.
 * While the view is attached, a background thread rebuilds the string from the placeholders every
 * 500 ms and posts it to the UI thread. The resulting setText calls onTextChanged, which refits
 * the font. parse and the thread's rebuild both lock on the view, so a half-built m_pText is never
 * read.
 */
package com.obnebex.novods.textui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Process;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.obnebex.novods.PageActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class FontFitTextView extends TextView {
	private Paint m_testPaint = null;
	private PageActivity m_context = null;

	private String m_orgText     = null;
	private String m_pText       = null;
	private String m_formatedString = null;
	private Hashtable<String, String> m_tagMap = null;
	private Runnable m_refresher = null;
	private Thread m_thread = null;

	public FontFitTextView(Context context) {
		super(context);

		m_tagMap = new Hashtable<String, String>();
		
		// The refresher uses this field for runOnUiThread, so the view must be created with a
		// PageActivity context or the cast throws ClassCastException.
		m_context = (PageActivity) context;

		initialise();
	}

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		m_tagMap = new Hashtable<String, String>();
		m_context = (PageActivity) context;

		initialise();
	}

	public void setTaggedText(String text)
	{
		m_orgText = text;
		this.setText(m_orgText);

		parse();
	}
	
	/*
	 * Replaces each #NOW["pattern"]# in the text with a [TAGn] placeholder and
	 * remembers the date pattern for it.
	 */
	private synchronized void parse() {
		
		m_pText = "";
		
		String tmpText = m_orgText;
		String tagstr = null;
		String replacement = null;

		int tag_index = 0;
		
		try {
			
			while (true)
			{
				tagstr = null;
				replacement = null;
				int start = tmpText.indexOf("#NOW[\"");
				if (start == -1)
				{
					m_pText += tmpText;
					break;
				}
				// The search for the closing quote starts after the opening marker; if none is
				// found, the rest of the text is kept verbatim.
				int end = tmpText.indexOf("\"]#", start + "#NOW[\"".length());
				if (end == -1)
				{
					m_pText += tmpText;
					break;
				}
				
				tagstr = tmpText.substring(start+"#NOW[\"".length(), end);
				
				m_pText += tmpText.substring(0, start);
				tmpText = tmpText.substring(end+"\"]#".length());
				
				
				// For example, "Time #NOW["HH:mm"]# ok" becomes "Time [TAG0] ok", with [TAG0]
				// mapped to HH:mm.
				replacement = "[TAG" + tag_index++ + "]";
				m_pText += replacement;
				
				m_tagMap.put(replacement, tagstr);
				
			}
			
		} catch(Exception e) {
			
		}
	}

	private void initialise() {

		m_testPaint = new Paint();
		m_testPaint.set(this.getPaint());
		
		// Refreshes the date placeholders twice a second
		m_refresher = new Runnable() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				
				while(!Thread.currentThread().isInterrupted())
				{
					synchronized (FontFitTextView.this) {
						m_formatedString = m_pText;
						
						for(String tag : m_tagMap.keySet())
						{
							SimpleDateFormat formatter = new SimpleDateFormat(m_tagMap.get(tag));

							Date curDate = new Date();
							String str = formatter.format(curDate);

							m_formatedString = m_formatedString.replace(tag, str);
						}
					}
					// A final local copy lets the posted runnable show this tick's string even if
					// the next tick overwrites the field first.
					final String formatted = m_formatedString;
					
					m_context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshText(formatted);
						}
					});
					
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// Restoring the interrupt flag lets the loop condition end the thread when
						// onDetachedFromWindow interrupts it during sleep.
						Thread.currentThread().interrupt();
					}
					
				}
			}
		};
		
	}
	
	public void refreshText(String text)
	{
		this.setText(text);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// At most one refresher is started; detaching interrupts it and clears the reference, so
		// reattaching starts a fresh thread.
		if (m_thread == null || !m_thread.isAlive()) {
			m_thread = new Thread(m_refresher);
			m_thread.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (m_thread != null) {
			m_thread.interrupt();
			m_thread = null;
		}
		super.onDetachedFromWindow();
	}
	
	/*
	 * Re size the font so the specified text fits in the text box assuming the
	 * text box is the specified width.
	 */
	private void refitText(String text, int textWidth) {
		if (textWidth <= 0)
			return;
		int targetWidth = textWidth - this.getPaddingLeft()
				- this.getPaddingRight();
		float hi = 100;
		float lo = 2;
		final float threshold = 0.5f; // How close we have to be

		// The paint is copied so that measurements use the view's current typeface and style.
		m_testPaint.set(this.getPaint());

		// This is a binary search over 2 to 100 px: the first try is 51, and the loop stops once
		// the range is 0.5 or less, after 8 halvings.
		while ((hi - lo) > threshold) {
			float size = (hi + lo) / 2;
			m_testPaint.setTextSize(size);
			if (m_testPaint.measureText(text) >= targetWidth)
				hi = size; // too big
			else
				lo = size; // too small
		}
		// Use lo so that we undershoot rather than overshoot
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int height = getMeasuredHeight();
		refitText(this.getText().toString(), parentWidth);
		// The width comes from the spec size whatever its mode, and the height from super's
		// measurement.
		this.setMeasuredDimension(parentWidth, height);
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		// Before the first layout the width is 0, so refitText returns early; onMeasure and
		// onSizeChanged refit later.
		refitText(text.toString(), this.getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The fit depends only on width, so a height-only change skips refitting.
		if (w != oldw) {
			refitText(this.getText().toString(), w);
		}
	}
}
