/*
 * Draws a single line of text scrolling across a transparent SurfaceView on a background MyThread,
 * and can refresh that text from an RSS feed. init must run first: it builds the Paint, picks the
 * font, records the direction and baseline, and calls setText, which measures the text and sets
 * the scroll bounds that handlerDrawInternal steps through on each frame. setText, stopScroll and
 * handlerDrawInternal share the object monitor, so a frame never sees half-updated bounds. Feed
 * refreshes run as a loop: getRssContent_runnable fetches and parses on a worker thread and hands
 * the titles or an error string to handler, whose handleMessage swaps the text and schedules the
 * next fetch.
 */
package com.obnebex.novods.textui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.StrictMode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.einmalfel.earl.EarlParser;
import com.einmalfel.earl.Feed;
import com.einmalfel.earl.Item;
import com.obnebex.novods.MyAbsoluteLayout;
import com.obnebex.novods.PageActivity;
import com.obnebex.novods.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;

import org.xmlpull.v1.XmlPullParserException;

public class MarqueeTextSurfaceView extends SurfaceView implements
        SurfaceHolder.Callback {
    private static final String LOG_TAG = "MarqueeTextSurfaceView";

    private Bitmap m_bitmap = null;

    private MyAbsoluteLayout.LayoutParams m_layoutParam = null;

    private SurfaceHolder mHolder = null;

    private MyThread myThread = null;

    public static final int MARQUEE_TEXT = 0;

    public static final int MARQUEE_RSS = 1;

    private String mText = "";

    // draw should be stop when holder is destrory
    private volatile boolean isSurfaceValid = false;

    /**
     * Width in pixels of mText as drawn by paint; each setText recomputes it.
     */
    private float textLength = 0f;

    /**
     * Scroll width in pixels; init replaces this default with layout_width.
     */
    private float viewWidth = 1880f;

    /**
     * Distance scrolled so far; right to left the text sits at temp_view_plus_text_length - step,
     * left to right at step.
     */
    private float step = 0f;

    /**
     * Text baseline, set once by init.
     */
    private float y = 0f;

    /**
     * viewWidth + textLength; with step starting at textLength, right-to-left text first appears
     * at the right edge.
     */
    private float temp_view_plus_text_length = 0f;

    /**
     * viewWidth + 2 * textLength; once step reaches it, right-to-left text is fully past the left
     * edge and the cycle restarts.
     */
    private float temp_view_plus_two_text_length = 0f;

    /**
     * Pixels added to step for each drawn frame.
     */
    private int speed = 6;

    private Paint paint = null;

    /**
     * Delay in milliseconds between feed fetches, passed to postDelayed.
     */
    private int m_rssFrequency = 0;

    private String m_url_string = null;

    /**
     * Upper bound on how many feed item titles are joined into the scroll text.
     */
    private int m_rssDisplayCount = 0;

    /**
     * Last text applied; a fetched result equal to it leaves the scroll untouched.
     */
    private String m_init_content = null;

    /**
     * Created on the constructing thread, so fetch runnables are posted to that thread's looper.
     */
    private Handler m_handler = new Handler();

    /**
     * Set by stopUpdate; handleMessage then ignores results and stops rescheduling.
     */
    private boolean m_update_stopped = false;

    private String m_can_not_get_rss = null;

    private PageActivity mActivity = null;

    /**
     * Text that setText falls back to when a right-to-left cycle ends; it can differ from mText,
     * which setText may shorten.
     */
    private String m_rss_text;

    private String m_direction;

    /**
     * Any m_direction other than this exact string scrolls right to left.
     */
    String l_to_r = "Left to Right";

    /**
     * Only this constructor sets mActivity, which init, the feed fetch and getRssFail dereference.
     */
    public MarqueeTextSurfaceView(Context context) {
        super(context);

        mActivity = (PageActivity) context;
        m_can_not_get_rss = context.getResources().getString(
                R.string.can_not_get_rss, m_url_string);
    }

    public MarqueeTextSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextSurfaceView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Renders one frame into a new ARGB bitmap the size of the surface and returns it; the locked
     * surface canvas serves only for its size and is posted back undrawn. The previous bitmap is
     * recycled first, so a caller must not keep using an earlier result. Drawing also advances
     * step as a normal frame would. Returns null when the canvas cannot be locked.
     */
    @SuppressLint("WrongCall")
    public Bitmap getVideoScreenShot() {
        Canvas canvas = getHolder().lockCanvas();

        if (m_bitmap != null) {
            m_bitmap.recycle();
            m_bitmap = null;
        }

        if (canvas == null)
            return null;

        m_bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas bitmapCanvas = new Canvas(m_bitmap);
        handlerDrawInternal(bitmapCanvas);
        getHolder().unlockCanvasAndPost(canvas);

        return m_bitmap;
    }

    public MyAbsoluteLayout.LayoutParams getMyLayoutParams() {
        return m_layoutParam;
    }

    public void setProperties(MyAbsoluteLayout.LayoutParams layoutParam) {
        m_layoutParam = layoutParam;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        Log.v(LOG_TAG, "marquee surfaceChanged height " + height);
        holder.setFixedSize(width, height);

    }

    /**
     * Measures with paint, so init must have run first; step is reset to textLength, the
     * right-to-left starting point.
     */
    public synchronized void setText(String source) {
        mText = source;
        textLength = paint.measureText(mText);

        temp_view_plus_two_text_length = viewWidth + textLength * 2;
        step = textLength;

        temp_view_plus_text_length = viewWidth + textLength;

        // When text plus view width reaches 65535 px, characters are kept until their summed width
        // exceeds 65535 - viewWidth, counting the one that crosses it; for example with viewWidth
        // 1880 the limit is 63655 px. The result then gets a trailing "..." and is measured again.
        if (temp_view_plus_text_length >= 65535) {
            int accept_text_count = 0;

            float temp_font_width = 0;
            for (int i = 0; i < mText.length(); ++i) {
                String font_char = "" + mText.charAt(i);
                temp_font_width += paint.measureText(font_char);
                ++accept_text_count;
                if (temp_font_width > (65535 - viewWidth)) {
                    break;
                }
            }

            // Caps the kept characters at 512 regardless of how many fit by width.
            if (accept_text_count > 512) {
                accept_text_count = 512;

                for (int i = 0; i < accept_text_count; ++i) {
                    String font_char = "" + mText.charAt(i);
                    temp_font_width += paint.measureText(font_char);
                }
            }

            mText = mText.substring(0, accept_text_count);
            mText += "...";

            Log.i(LOG_TAG, "accept_text_count:" + accept_text_count);

            textLength = paint.measureText(mText);

            temp_view_plus_two_text_length = viewWidth + textLength * 2;
            step = textLength;

            temp_view_plus_text_length = viewWidth + textLength;

        }
    }

    /**
     * stopScroll zeroes the bounds and step, so setText must come after it to recompute them. Both
     * text fields are replaced so later cycle restarts and feed comparisons use this text.
     */
    public void setRssText(String text) {

        setText("");
        stopScroll();

        m_init_content = text;
        m_rss_text = text;

        setText(text);
        canScroll();
        startScroll();
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * Sets the flag that startScroll and the draw loop require, without checking the surface
     * itself.
     */
    public void canScroll() {
        isSurfaceValid = true;
    }

    /**
     * Right to left, this puts the text's left edge 20 px from the view's left edge; it then keeps
     * scrolling off.
     */
    public void suspend() {
        step = temp_view_plus_text_length - 20;
    }

    /**
     * Must run before drawing or setText: it creates paint and sets m_direction and y, which the
     * draw path reads. The font comes from the system font directory if the name exists there,
     * else from the current playlist directory, else the default face stays. Null or empty text
     * with m_rssFailed equal to MARQUEE_RSS is replaced by the can_not_get_rss string.
     */
    public void init(int color, float fontSize, int layout_width,
            int layout_height, String mText, String fontName, String direction,
            int m_rssFailed, float scale) {

        // Lifts StrictMode checks for the calling thread, including disk reads such as the font
        // lookups below.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        m_init_content = mText;
        m_direction = direction;
        m_rss_text = mText;

        Log.i(LOG_TAG, "marquee direction:" + direction);

        this.setZOrderOnTop(true);

        mHolder = getHolder();
        mHolder.addCallback(this);
        myThread = new MyThread(mHolder);
        mHolder.setFormat(PixelFormat.TRANSPARENT);


        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // fontSize is divided by scale before the sp-to-pixel conversion; for example 48 with
        // scale 2 becomes 24 sp.
        paint.setTextSize(spToPixel(getContext(), fontSize/scale));

        paint.setColor(color); // 字体颜色

        File system_font_file = new File("/system/fonts/" + fontName);
        File file_font_file = new File(mActivity.getCurrentPlaylistFullPath() + "/"+fontName);
        if (system_font_file.exists()) {
            Log.i(LOG_TAG, "set font type:" + fontName);
            Typeface font = Typeface.createFromFile(system_font_file);
            paint.setTypeface(font);
        }
        else if (file_font_file.exists())
        {
            Typeface font = Typeface.createFromFile(file_font_file);
            paint.setTypeface(font);
        }

        // 计算初始位置
        viewWidth = layout_width;
        Log.v(LOG_TAG, "init layout_width:" + layout_width);
        Log.v(LOG_TAG, "init layout_height:" + layout_height);

        if (m_rss_text == null) {
            if (m_rssFailed == MARQUEE_RSS) {
                m_rss_text = mActivity.getResources().getString(
                        R.string.can_not_get_rss, m_url_string);
            }
        } else if (m_rss_text.length() == 0) {
            if (m_rssFailed == MARQUEE_RSS) {
                m_rss_text = mActivity.getResources().getString(
                        R.string.can_not_get_rss, m_url_string);
            }
        }

        // This default of 10 stays only if getFontHeight throws; for null or empty text it returns
        // 0.
        float font_height = 10;
        try {
            font_height = getFontHeight(paint, m_rss_text);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setText(m_rss_text);

        Log.v(LOG_TAG, "init font_height:" + font_height);
        // Centres the first character's glyph box vertically: with font_height 20 and
        // layout_height 60, y = 20 + 20 = 40, leaving 20 px above the glyph top and 20 px below
        // the baseline.
        y = (font_height + (layout_height - font_height) / 2);
        Log.v(LOG_TAG, "init y:" + y);

        canScroll();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v(LOG_TAG, "surfaceCreated bottom" + holder.getSurfaceFrame().bottom);
        Log.v(LOG_TAG,
                "surfaceCreated center y"
                        + holder.getSurfaceFrame().exactCenterY());

        // stopScroll clears canRun, so startScroll builds a fresh thread; the zeroed bounds make
        // the first right-to-left frame call setText again.
        isSurfaceValid = true;
        stopScroll();
        startScroll();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isSurfaceValid = false;
    }

    /**
     * Fetches at once instead of after m_rssFrequency, replacing any pending fetch, and re-enables
     * updates that stopUpdate turned off.
     */
    public void updateRss(String url) {

        Log.i(LOG_TAG, "updateRss url:" + url);
        m_url_string = url;
        m_update_stopped = false;
        m_handler.removeCallbacks(getRssContent_runnable);
        m_handler.post(getRssContent_runnable);
    }

    /**
     * Does nothing for null or empty text or when the surface flag is clear.
     */
    public void startScroll() {
        if (mText == null)
            return;
        if (mText.length() == 0)
            return;

        if (!isSurfaceValid)
            return;

        // 如果调用了stopScroll，或者Activity销毁了，那么再调用该方法，拿不到原先的Thread；
        if (!myThread.isAlive() || !myThread.canRun) {
            // A finished or stopping Thread cannot be reused, so a new one is built.
            myThread.canRun = false;
            myThread = new MyThread(mHolder);
            myThread.start();
        }
        // 否则，只是改变状态，Thread还保持着原来的。注意，要同时调用stopScroll和startScroll，不要单独调用了！！
        else {
            myThread.canRun = true;
        }
    }

    /**
     * The running thread leaves its loop after its current frame. With the bounds zeroed, the next
     * right-to-left frame reaches the restart check at once and calls setText, so the text is
     * measured afresh.
     */
    public synchronized void stopScroll() {
        myThread.canRun = false;
        temp_view_plus_text_length = 0;
        temp_view_plus_two_text_length = 0;
        step = 0;
    }

    /**
     * <p>
     * 该线程实现内部类中，持有对外部类的引用。当外部类被销毁后，仍有该引用的存在，会导致内存泄露
     * </p>
     */
    class MyThread extends Thread {
        private SurfaceHolder holder;
        // 标志位，初始化为真
        public volatile boolean canRun = true;

        public MyThread(SurfaceHolder holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            Canvas canvas = null;
            // 只有调用了停止滚动函数后，条件的值才能改变，从而实现线程控制；
            while (canRun && isSurfaceValid) {
                try {
                    // lockCanvas can return null, which handlerDrawInternal ignores; an exception
                    // in one frame is logged and the loop goes on.
                    canvas = holder.lockCanvas();

                    handlerDrawInternal(canvas);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (canvas != null)
                        holder.unlockCanvasAndPost(canvas);
                }
                // 执行一次休眠
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Advances step by speed and draws one frame over a canvas cleared to transparent. Right to
     * left, x = viewWidth + textLength - step: with viewWidth 1000 and textLength 200, step starts
     * at 200 so x = 1000, and the cycle restarts when step reaches 1400, where x = -200. Left to
     * right, x = step, wrapping to -textLength once it passes viewWidth. Requires init to have set
     * m_direction.
     */
    private synchronized void handlerDrawInternal(Canvas canvas) {
        if (canvas == null)
            return;

        if (!m_direction.equals(l_to_r)) {
            step += speed;
            if (step >= temp_view_plus_two_text_length) {
                // Reloads m_rss_text, restoring the full text and resetting the bounds before the
                // next pass.
                setText(m_rss_text);
                step = textLength;
            }

            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.drawText(mText, 0, mText.length(), temp_view_plus_text_length
                    - step, y, paint);
        } else {
            step += speed;
            if (step > viewWidth) {
                step = 0 - textLength;
            }

            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.drawText(mText, 0, mText.length(), 0 + step, y, paint);
        }
    }

    /**
     * Measures only the first character, so the height is that glyph's, not the tallest in the
     * text; null or empty text gives 0.
     */
    private static float getFontHeight(Paint paint, String text) {
        Log.i(LOG_TAG, "getFontHeight text:" + text);

        if (text == null)
            return 0;

        if (text.length() <= 0)
            return 0;

        Rect bounds = new Rect();
        try {
            paint.getTextBounds(text, 0, 1, bounds);
        } catch (IndexOutOfBoundsException e) {
            Log.e(LOG_TAG, "getFontHeight exception");
            return 0;
        }

        return bounds.height();
    }

    @SuppressWarnings("unused")
    private static float getFontWidth(Paint paint, String text) {
        if (text == null)
            return 0;

        if (text.length() <= 0)
            return 0;

        Rect bounds = new Rect();
        try {
            paint.getTextBounds(text, 0, 1, bounds);
        } catch (IndexOutOfBoundsException e) {
            Log.e(LOG_TAG, "getFontHeight exception");
            return 0;
        }

        return bounds.width();
    }

    /**
     * Multiplying by scaledDensity makes the result follow the user's font-size setting as well as
     * screen density.
     */
    private static float spToPixel(Context context, Float sp) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return sp * scale;
    }

    /**
     * Starts the refresh loop: the first fetch runs after frequency milliseconds, replacing any
     * pending one, and handleMessage schedules each one after it.
     */
    public void setRssFrequency(int frequency, String url,
            int rssDisplayCount) {
        m_rssFrequency = frequency;

        m_url_string = url;
        m_rssDisplayCount = rssDisplayCount;
        m_update_stopped = false;

        m_handler.removeCallbacks(getRssContent_runnable);
        m_handler.postDelayed(getRssContent_runnable, m_rssFrequency);
    }

    /**
     * Created with the view, so handleMessage runs on the constructing thread's looper and changes
     * scroll state from there.
     */
    Handler handler = new runable_rss();

    class runable_rss extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Fetch results and getRssFail both send what 1; after stopUpdate the message is
            // dropped and no further fetch is scheduled.
            if (msg.what == 1 && !m_update_stopped) {
                Log.v(LOG_TAG, "UPDATE_RSS_CONTENT");
                String rss_content = (String) msg.obj;
                Log.v(LOG_TAG, "UPDATE_RSS_CONTENT rss_content:" + rss_content);

                // Unchanged content leaves the current scroll position alone.
                if (!rss_content.equals(m_init_content)) {
                    Log.e(LOG_TAG,
                            "################################################update rss");

                    stopScroll();
                    m_init_content = rss_content;
                    m_rss_text = rss_content;
                    setText(rss_content);
                    canScroll();
                    startScroll();
                } else {
                    Log.e(LOG_TAG,
                            "####################################################same rss");
                }

                Log.i(LOG_TAG, "m_handler:" + m_handler);
                Log.i(LOG_TAG, "getRssContent_runnable:"
                        + getRssContent_runnable);

                // Rescheduled after success and failure alike, so a failing feed keeps being
                // retried every m_rssFrequency.
                m_handler.removeCallbacks(getRssContent_runnable);
                m_handler.postDelayed(getRssContent_runnable, m_rssFrequency);
            }
        }
    }

    /**
     * Runs on m_handler's thread but moves the network fetch and parsing to a new thread; results
     * return through handler.
     */
    Runnable getRssContent_runnable = new Runnable() {
        public void run() {
            new Thread() {
                @Override
                public void run() {
                    String rss_start_singal = getResources().getString(
                            R.string.rss_start_signal);
                    String current_content = "";
                    // cur_item_numb starts at 1 and is checked after each append, so with
                    // m_rssDisplayCount 3 three titles are kept; a count of 0 or less still keeps
                    // the first.
                    int cur_item_numb = 1;

                    String rss_contents = mActivity.getWebContent(m_url_string);
                    if (rss_contents != null) {

                        ByteArrayInputStream msg_bis;

                        msg_bis = new ByteArrayInputStream(rss_contents.getBytes(StandardCharsets.UTF_8));

                        Feed feed;
                        try {
                            feed = EarlParser.parseOrThrow(msg_bis, 0);
                            for (Item itemTemp : feed.getItems()) {

                                String titile = itemTemp.getTitle();
                                itemTemp.getLink();

                                // Each title is prefixed with the rss_start_signal string and
                                // followed by five spaces as a separator.
                                current_content += rss_start_singal + titile
                                        + "     ";

                                cur_item_numb += 1;

                                if (cur_item_numb > m_rssDisplayCount) {
                                    break;
                                }
                            }

                            android.os.Message msg = new android.os.Message();
                            msg.what = 1;
                            msg.obj = current_content;
                            handler.sendMessage(msg);

                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                            getRssFail();
                        } catch (IOException e) {
                            e.printStackTrace();
                            getRssFail();
                        } catch (DataFormatException e) {
                            e.printStackTrace();
                            getRssFail();
                        }
                    } else {
                        // A null response is reported with the error text, as a parse failure is.
                        getRssFail();
                        return;
                    }

                }
            }.start();

        }
    };

    /**
     * Sends the formatted can_not_get_rss text as an ordinary what 1 result, so it scrolls like
     * feed content and the loop reschedules.
     */
    public void getRssFail() {
        String err_msg = mActivity.getResources().getString(
                R.string.can_not_get_rss, m_url_string);

        android.os.Message msg = new android.os.Message();
        msg.what = 1;
        msg.obj = err_msg;
        handler.sendMessage(msg);
    }

    /**
     * Cancels a fetch that is still pending, and drops the result of one still running, so it
     * neither restarts scrolling nor schedules the next fetch.
     */
    public void stopUpdate() {
        stopScroll();
        m_update_stopped = true;

        if (m_handler != null) {
            m_handler.removeCallbacks(getRssContent_runnable);
        }
    }

}
