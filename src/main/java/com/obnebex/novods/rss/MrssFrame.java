/*
 * Shows one news item at a time from an RSS or Atom feed inside a page region, with its title,
 * body text, an age and source line, and an image. The constructor builds the views through initUI
 * and posts mGetRssContentRunnable. That runnable downloads and parses the feed on a worker thread
 * every m_update_duration ms and refills mMrssList. A successful parse while nothing plays sends
 * MSG_GOT_MRSS, whose handler starts the playMrss thread. That thread loads each item's image,
 * sends MSG_UPDATE_ITEM to mHandler for display, and waits on m_sync_object for m_item_duration;
 * refreshes, restart and stopUpdate notify that monitor to cut the wait short.
 */
package com.obnebex.novods.rss;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.einmalfel.earl.AtomEntry;
import com.einmalfel.earl.AtomFeed;
import com.einmalfel.earl.EarlParser;
import com.einmalfel.earl.Feed;
import com.einmalfel.earl.MediaContent;
import com.einmalfel.earl.MediaGroup;
import com.einmalfel.earl.RSSFeed;
import com.einmalfel.earl.RSSItem;
import com.obnebex.novods.MainActivity;
import com.obnebex.novods.MyAbsoluteLayout;
import com.obnebex.novods.PageActivity;
import com.obnebex.novods.R;
import com.obnebex.novods.model.Section;
import com.obnebex.novods.model.Text_Model;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.DataFormatException;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The frame's size comes from the MyAbsoluteLayout.LayoutParams passed in, and every child size
 * below is derived from that width and height rather than from measurement.
 */
public class MrssFrame extends FrameLayout {
    final String LOG_TAG = "MrssFrame";
    private final String mRssUrl;
    private final int mDisplayCount;
    private final int mBackgroundColor;
    private final int mTextColor;
    private float mScale = 1.0f;
    private TextView mTextTitle;
    private TextView mTextContent;
    private TextView mTextDate;
    private TextView mTextError;
    /**
     * The fetch thread clears and refills this list on each refresh while the playback thread
     * reads it. Adds, clears and gets go through synchronized(mMrssList), but size() is also read
     * outside the lock by the fetch thread, the handler and the playback loop.
     */
    private ArrayList<MrssObject> mMrssList = new ArrayList<>();
    private ImageView mImage;
    /**
     * Bitmap of the current item. The playback thread writes it and mHandler reads it when
     * MSG_UPDATE_ITEM is handled, so the image shown is whatever mBmp holds at handling time, not
     * a copy sent with the message.
     */
    private Bitmap mBmp;
    private LinearLayout mRegion;
    /**
     * Target pixel size of mRegion, computed in initUI. The global layout listener clamps mRegion
     * to this size, and every text size and margin is a fraction of one of these two values.
     */
    private int mRegionWidth;
    private int mRegionHeight;
    final int MSG_GOT_MRSS = 1;
    final int MSG_INTERNET_FAIL = 2;
    final int MSG_UPDATE_ITEM = 3;
    final int MSG_INTERNET_OK = 4;
    /**
     * Position of the item being played. A refresh during playback sets it to -1 so that the
     * increment after the playback thread's wait lands on 0, restarting from the first item of the
     * new list.
     */
    private int mIndex = 0;
    private boolean m_internet_fail = false;
    /**
     * Monitor the playback thread waits on between items. Any notify on it only shortens the
     * current wait, and does nothing when no thread is waiting.
     */
    Object m_sync_object = new Object();
    private long m_item_duration = 10000;
    private long m_update_duration = 1800000;
    private boolean mIsStopThread = false;
    /**
     * The playback thread sets this to true on each loop pass and nothing shown resets it. Once
     * playback has begun, later fetches and restart wake the existing thread instead of starting
     * another one.
     */
    private boolean mIsPlaying = false;
    private MyAbsoluteLayout.LayoutParams m_layoutParam;
    /**
     * Always this frame; views and backgrounds are attached through it.
     */
    private MrssFrame m_root_layout;
    private final PageActivity mActivity;
    /**
     * Expects a PageActivity as the context, because the cast fails for any other type.
     * Color.parseColor throws IllegalArgumentException if the model's color strings are malformed.
     */
    public MrssFrame(Context activity, Section s_model, MyAbsoluteLayout.LayoutParams param) {
        super(activity);
        m_layoutParam = param;
        m_root_layout = this;
        // The size is set before initUI runs, because initUI reads m_layoutParam.width and height
        // to choose its layout.
        m_root_layout.setLayoutParams(m_layoutParam);
        mActivity = (PageActivity) activity;
        Text_Model model = s_model.text_model;
        mRssUrl = model.rssURL;
        // initUI must come after mActivity, m_layoutParam and mRssUrl are assigned, since it
        // creates views with mActivity, sizes them from m_layoutParam and formats mRssUrl into the
        // error text. The color and font calls that follow need the views it creates.
        initUI();
        mDisplayCount = model.rssDisplayCount;
        // Converts minutes and seconds to milliseconds. For example, rssFrequency 30 gives
        // 30*60*1000 = 1,800,000 ms between fetches, and duration 15 shows each item for 15000 ms.
        m_update_duration = model.rssFrequency*60*1000;
        m_item_duration = model.duration*1000;
        mTextColor = Color.parseColor(model.textColor);
        mTextTitle.setTextColor(mTextColor);
        mTextContent.setTextColor(mTextColor);
        mTextError.setTextColor(mTextColor);
        mTextDate.setTextColor(mActivity.getResources().getColor(R.color.date_grey));
        String font = model.font;
        // The font file is looked up under /system/fonts first and then in the current playlist
        // folder. If neither file exists, the views keep their default typeface. The title always
        // gets the bold style of whichever face is chosen.
        File sys_font_name = new File("/system/fonts/" + font);
        File playlist_font_name = new File(mActivity.getCurrentPlaylistFullPath() + "/" + font);
        if(sys_font_name.exists()) {
            Log.i(LOG_TAG, "set font type:" + font);
            Typeface tf  = Typeface.createFromFile(sys_font_name);
            mTextTitle.setTypeface(tf, Typeface.BOLD);
            mTextContent.setTypeface(tf);
            mTextDate.setTypeface(tf);
        }
        else if(playlist_font_name.exists()) {
            Typeface tf  = Typeface.createFromFile(playlist_font_name);
            mTextTitle.setTypeface(tf, Typeface.BOLD);
            mTextContent.setTypeface(tf);
            mTextDate.setTypeface(tf);
        }

        Log.i(LOG_TAG, "model.backgroundColor:" + model.backgroundColor);
        mBackgroundColor = Color.parseColor(model.backgroundColor);
        String text_bg_img = model.backgroundImage;
        Log.i(LOG_TAG,"text_bg_img:" + text_bg_img);
        // A non-empty background image path, relative to the playlist folder, takes precedence
        // over the background color.
        if(text_bg_img != null && text_bg_img.length() > 0) {
            String text_bg_img_full_path = mActivity.getCurrentPlaylistFullPath() + "/" + text_bg_img;
            Log.i(LOG_TAG,"text_bg_img_path:" + text_bg_img_full_path);
            m_root_layout.setBackground(MainActivity.instance().getDrawbleFromFile(text_bg_img_full_path));
        }
        else {
            Log.i(LOG_TAG,"mBackgroundColor:" + mBackgroundColor);
            m_root_layout.setBackgroundColor(Color.parseColor(model.backgroundColor));
        }

        // The first fetch is posted instead of run directly, so it starts from the handler queue
        // after the constructor returns; the runnable then keeps rescheduling itself.
        mGetRssContentHandler.post(mGetRssContentRunnable);
    }

    /**
     * Downloads and parses the feed on a new thread and rebuilds mMrssList from at most
     * mDisplayCount items. A null download ends the thread after logging, leaving the current list
     * and display unchanged. Only an IOException raised during parsing switches to the error view.
     */
    private void getRssContent() {
        new Thread() {
            public void run() {
                String rss = getWebContent(mRssUrl);
                Log.i(LOG_TAG,"rss webContent:" + rss);
                if(rss == null) {
                    Log.i(LOG_TAG,"getRssFail 2");
                    return;
                }
                // Any non-null body counts as network success and hides the error view, even if
                // parsing fails afterwards.
                notifyNetworkOk();
                InputStream in = new ByteArrayInputStream(rss.getBytes(StandardCharsets.UTF_8));
                try {
                    Feed feed = EarlParser.parseOrThrow(in, 0);
                    if(RSSFeed.class.isInstance(feed)) {
                        RSSFeed rssFeed = (RSSFeed) feed;
                        String source = rssFeed.getTitle();
                        // The list is emptied before new items are added one at a time, so the
                        // playback thread can briefly see a partial list; its index clamp covers
                        // that case.
                        synchronized(mMrssList) {
                            mMrssList.clear();
                        }
                        // The counter is incremented before the check, so exactly the first
                        // mDisplayCount items are kept. For example, 5 keeps items 1 to 5, and 0
                        // keeps none.
                        int i=0;
                        Iterator<RSSItem> itr = rssFeed.items.iterator();
                        while (itr.hasNext())
                        {
                            RSSItem item = itr.next();
                            i++;
                            if(i > mDisplayCount)
                                break;

                            MrssObject mrss = new MrssObject();
                            // Titles are trimmed and their tabs removed; a missing title becomes
                            // the empty string rather than null.
                            mrss.title = item.getTitle() == null ? "" : item.getTitle().trim().replace("\t", "");
                            mrss.source = source.trim().replace("\t","");
                            String desc = item.getDescription();
                            if(desc != null)
                                desc = desc.replace("\t","").replace("\n","");
                            // Inline images are cut out of the body text. With desc "Story<img
                            // src=a.jpg>", the text before the tag, "Story", is kept. With "<img
                            // src=a.jpg>Story", everything after the first '>' is kept, also
                            // "Story".
                            if(desc != null && desc.contains("<img")) {
                                int img_start_index = desc.indexOf("<img");
                                if(img_start_index >= 0) {
                                    if (img_start_index > 0)
                                        mrss.description = desc.substring(0, img_start_index);
                                    else
                                        mrss.description = desc.substring(desc.indexOf(">") + 1);
                                }
                                else {
                                    mrss.description = desc;
                                }
                            }
                            else {
                                mrss.description = desc;
                            }

                            Log.i(LOG_TAG,"getRSSContent item.media:" + item.media);
                            // The image URL comes from the item's direct media contents first.
                            // Only if none of them is an image are the media groups searched in
                            // order, stopping at the first group that yields a non-empty URL.
                            if(item.media != null) {
                                List<MediaContent> contentList =  item.media.contents;
                                List<MediaGroup> groups = item.media.groups;
                                mrss.media_url = getMediaUrl(contentList);
                                if(mrss.media_url == null) {
                                    Iterator<MediaGroup> itr_media_contents = groups.iterator();
                                    while (itr_media_contents.hasNext()) {
                                        MediaGroup g_item = itr_media_contents.next();
                                        List<MediaContent> glist = g_item.contents;
                                        mrss.media_url = getMediaUrl(glist);
                                        if(mrss.media_url != null && mrss.media_url.length() > 0)
                                            break;
                                    }
                                }
                            }
                            String title = mrss.title;
                            // Both the parsed Date and the raw date string are stored, but only
                            // the Date is used for the age line in MSG_UPDATE_ITEM.
                            mrss.publishDate = item.pubDate;
                            mrss.publishDateString = item.pubDateString;
                            Date date = mrss.publishDate;


                            Log.i(LOG_TAG,"getRSSContent title:" + title);
                            Log.i(LOG_TAG,"getRSSContent description:" + desc);
                            Log.i(LOG_TAG,"getRSSContent publishDate:" + date);
                            synchronized(mMrssList) {
                                mMrssList.add(mrss);
                            }
                        }
                    }
                    else if(AtomFeed.class.isInstance(feed)) {
                        Log.i(LOG_TAG,"getRssContent 6");
                        // Atom entries get the same count cap and tab cleaning. Their publish time
                        // is taken from the entry's updated date.
                        AtomFeed atomFeed = (AtomFeed) feed;
                        List<AtomEntry> itemlist = (List<AtomEntry>) atomFeed.getItems();
                        String source = atomFeed.getTitle().trim().replace("\t","");
                        int i = 0;
                        synchronized(mMrssList) {
                            mMrssList.clear();
                        }
                        Iterator<AtomEntry> itr = itemlist.iterator();
                        while (itr.hasNext())
                        {
                            AtomEntry item = itr.next();
                            i++;
                            if(i > mDisplayCount)
                                break;
                            MrssObject mrss = new MrssObject();
                            mrss.title = item.getTitle().trim().replace("\t","");
                            mrss.source = source.trim().replace("\t","");
                            mrss.publishDate = item.updated.date;
                            mrss.publishDateString = item.updated.dateString;
                            // Entry content is used only when its type is absent or exactly
                            // "text", so content of any other type, such as html, is skipped. The
                            // summary is then tried under the same rule, but only if no
                            // description was set.
                            if(item.content != null) {
                                Log.i(LOG_TAG, "ATOM content type:" + item.content.type);
                                if(item.content.type != null) {
                                    if (item.content.type.equals("text"))
                                        mrss.description = item.content.value;
                                }
                                else
                                    mrss.description = item.content.value;
                            }
                            if(mrss.description == null && item.summary != null) {
                                Log.i(LOG_TAG, "ATOM summary type:" + item.summary.type);
                                if(item.summary.type != null) {
                                    if (item.summary.type.equals("text"))
                                        mrss.description = item.summary.value;
                                }
                                else
                                    mrss.description = item.summary.value;
                            }

                            Log.i(LOG_TAG,"ATOM title:" + mrss.title);
                            Log.i(LOG_TAG,"ATOM description:" + mrss.description);
                            Log.i(LOG_TAG,"ATOM date:" + mrss.publishDate.toString());
                            synchronized(mMrssList) {
                                mMrssList.add(mrss);
                            }
                        }
                    }

                    Log.i(LOG_TAG,"getRSSContent mIsPlaying:" + mIsPlaying);
                    // If playback is already running, the new list is picked up by resetting
                    // mIndex and waking the waiting thread. Otherwise MSG_GOT_MRSS starts
                    // playback, but only when at least one item was parsed.
                    if(mIsPlaying) {
                        mIndex = -1;
                        synchronized(m_sync_object) {
                            m_sync_object.notify();
                        }
                    }
                    else {
                        if (mMrssList.size() > 0) {
                            Message msg = new Message();
                            msg.what = MSG_GOT_MRSS;
                            mHandler.sendMessage(msg);
                        }
                    }

                } catch (XmlPullParserException e) {
                    // Parser, format and number errors are only printed, and the list keeps
                    // whatever was added before the failure. An IOException during parsing is
                    // treated as a network failure and shows the error view.
                    e.printStackTrace();
                } catch (IOException e) {
                    notifyNetworkError();
                    e.printStackTrace();
                } catch (DataFormatException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Returns the URL of the first entry whose medium is exactly "image". It returns null when no
     * entry matches, including for an empty list. Entries with other media are passed over,
     * although their URL is still read.
     */
    private String getMediaUrl(List<MediaContent> contentList) {
        String mediaUrl = null;
        Iterator<MediaContent> itr_media_contents = contentList.iterator();
        while (itr_media_contents.hasNext()) {
            MediaContent item1 = itr_media_contents.next();
            java.net.URL url = item1.url;
            String medium = item1.medium;
            mediaUrl = url.toString();
            if(medium != null && medium.equals("image")) {
                return mediaUrl;
            }
            Log.i(LOG_TAG,"getRSSContent medium:" + medium);
            Log.i(LOG_TAG,"getRSSContent mediaUrl:" + mediaUrl);
        }
        return null;
    }

    /**
     * One display item built by the fetch thread. publishDateString defaults to empty. publishDate
     * stays null when the feed gives no parsed date, and MSG_UPDATE_ITEM then shows only the
     * source.
     */
    class MrssObject {
        public String title;
        public String description;
        public String media_url;
        public Date publishDate;
        public String publishDateString= "";
        public String source;
    }

    /**
     * Both notifiers run on the fetch thread: they record the state in m_internet_fail and leave
     * the actual view switch to mHandler.
     */
    private void notifyNetworkError() {
        m_internet_fail = true;
        Message msg = new Message();
        msg.what = MSG_INTERNET_FAIL;
        mHandler.sendMessage(msg);
    }

    private void notifyNetworkOk() {
        m_internet_fail = false;
        Message msg = new Message();
        msg.what = MSG_INTERNET_OK;
        mHandler.sendMessage(msg);
    }

    public String getWebContent(String strUrl)
    {
        HttpURLConnection urlConnection = null;
        try
        {
            // Any URL starting with "https" takes the secure branch; a URL with neither prefix
            // skips both branches and returns null.
            if(strUrl.startsWith("https")) {
                URL            url = new URL(strUrl);
                HttpsURLConnection conn   = (HttpsURLConnection) url.openConnection();
                BufferedReader reader = null;
                try {
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(10000);
                    conn.setRequestMethod("GET");
                    conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:221.0) Gecko/20100101 Firefox/31.0");
                    int                responseCode = conn.getResponseCode();
                    Log.i(LOG_TAG, "########################responseCode:" + responseCode);
                    // Only status 200 yields content. Any other code, including a redirect, goes
                    // through the finally block and ends in null.
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), Charset.forName("UTF-8")));

                        StringBuilder line   = new StringBuilder();
                        String $value        = "";
                        while (($value = reader.readLine()) != null) {
                            line.append($value + " \n");
                        }

                        if(reader != null)
                            reader.close();
                        // An empty body is turned into null rather than returned as an empty
                        // string.
                        $value = line.toString();
                        if ($value != null && $value.length() > 0)
                            return $value;
                    }
                } finally {
                    if (reader != null)
                        reader.close();
                    conn.disconnect();
                }
            }
            else if(strUrl.startsWith("http://")) {
                try
                {
                    URL url = new URL(strUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/46.0.2490.71 Safari/537.36");
                    // HttpURLConnection follows redirects within the same scheme by itself, so the
                    // explicit redirect handling below mainly sees redirects that change scheme,
                    // such as http to https.
                    urlConnection.setInstanceFollowRedirects(true);

                    Log.i(LOG_TAG, "########################responseCode2:" + urlConnection.getResponseCode());
                    int responseCode = urlConnection.getResponseCode();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = urlConnection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        StringBuffer sb = new StringBuffer();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        reader.close();
                        in.close();
                        String webContent = sb.toString();
                        return webContent;
                    } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                            || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                        // Status codes 302, 301 and 303 are followed by calling getWebContent
                        // again with the Location header. A redirect to an https URL is therefore
                        // handled by the other branch, which opens its own connection.
                        String newUrl = urlConnection.getHeaderField("Location");
                        Log.i(LOG_TAG, "newUrl:" + newUrl);
                        String cookies = urlConnection.getHeaderField("Set-Cookie");
                        urlConnection.disconnect();
                        urlConnection = (HttpURLConnection) new URL(newUrl).openConnection();
                        urlConnection.setRequestProperty("Cookie", cookies);
                        String webContent = getWebContent(newUrl);
                        return webContent;
                    }
                } catch (IOException e) {
                    // An IOException in the http branch is printed and the method falls through to
                    // return null.
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }

            }

        } catch (IOException e) {
            Log.e(LOG_TAG, "getWebContent IOException :" + e.getMessage());
        }  catch (Exception e) {
            Log.e(LOG_TAG, "getWebContent Exception :" + e.getMessage());
        }
        return null;
    }

    /**
     * Builds one of two fixed designs scaled to the frame. Landscape frames get the image on the
     * left and a text column on the right; portrait frames stack the date, title, text and image.
     * mScale fits a 926×312 or 260×516 box inside the frame so that it touches either the height
     * or the width, and sizes derive from the resulting region.
     */
    private void initUI() {
        mTextTitle   = new TextView(mActivity);
        mTextContent = new TextView(mActivity);
        mTextDate    = new TextView(mActivity);
        mTextError   = new TextView(mActivity);
        // The error text is formatted with the feed URL and stays hidden until MSG_INTERNET_FAIL.
        mTextError.setText(mActivity.getResources().getString(R.string.can_not_get_rss, mRssUrl));
        mTextError.setVisibility(GONE);
        mImage = new ImageView(mActivity);

        int frame_w = m_layoutParam.width;
        int frame_h = m_layoutParam.height;
        // A square frame takes the landscape design.
        if(frame_w >= frame_h) {
            Log.i(LOG_TAG, "MRSS horizontal rectangle");
            float window_ratio = (float) frame_w/frame_h;
            // 2.968
            if(window_ratio > 926f/312f) {
                Log.i(LOG_TAG, "MRSS fill height");
                mScale = (float) frame_h / 312f;

                mRegion = new LinearLayout(mActivity);
                mRegion.setOrientation(LinearLayout.HORIZONTAL);
                mRegionWidth = (int) (926*mScale);
                mRegionHeight = frame_h;
                Log.i(LOG_TAG,"MRSS height:" + mRegionHeight);
                LayoutParams m_layOutParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int)(mRegionHeight));
                m_layOutParam.gravity = Gravity.CENTER;
                mRegion.setLayoutParams(m_layOutParam);
                m_root_layout.addView(mRegion);

            }
            else {
                // Narrower landscape frames fill the width. For example, 800×400 gives ratio 2,
                // mScale 800/926 ≈ 0.864, and a region 800 wide by (int)(312×0.864) = 269 high.
                Log.i(LOG_TAG, "MRSS fill width");
                mScale = (float) (frame_w) / 926f;
                mRegion = new LinearLayout(mActivity);
                mRegion.setOrientation(LinearLayout.HORIZONTAL);
                mRegionWidth = frame_w;
                mRegionHeight = (int) (312 * mScale);
                Log.i(LOG_TAG,"MRSS height:" + mRegionHeight);
                LayoutParams m_layOutParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,(int)(312*mScale));
                m_layOutParam.gravity = Gravity.CENTER;
                mRegion.setLayoutParams(m_layOutParam);
                m_root_layout.addView(mRegion);
            }
            // The region's width wraps its content. After each layout pass, if that content made
            // the region wider than mRegionWidth, it is pinned to exactly
            // mRegionWidth×mRegionHeight. The listener is never removed, so it runs on every later
            // layout.
            mRegion.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if(mRegion.getWidth() > mRegionWidth) {
                        LayoutParams m_layOutParam = new FrameLayout.LayoutParams(mRegionWidth, mRegionHeight);
                        m_layOutParam.gravity = Gravity.CENTER;
                        mRegion.setLayoutParams(m_layOutParam);
                    }
                }
            });

            // The image takes 47.5% of the region width and 90% of its height. For the 741×250
            // region, that is 351×225 px with 12 px side margins, which are 5% of the height.
            LinearLayout.LayoutParams image_param = new LinearLayout.LayoutParams((int)(mRegionWidth*0.5*0.95), (int)(mRegionHeight*0.9));
            image_param.gravity = Gravity.CENTER_VERTICAL;
            image_param.leftMargin = (int)(mRegionHeight * 0.05);
            image_param.rightMargin = (int)(mRegionHeight * 0.05);
            mImage.setLayoutParams(image_param);
            mRegion.addView(mImage);

            mTextTitle.setMaxLines(3);
            mTextTitle.setEllipsize(TextUtils.TruncateAt.END);
            mTextTitle.setTypeface(mTextTitle.getTypeface(), Typeface.BOLD);
            // Landscape sizes are pixels derived from the region height: title 9%, body 7.2%, date
            // 6.3%, and top margins 3.15%. For a 250 px region, that gives 22, 18, 15 and 7 px.
            int dummy = (int)(mRegionHeight*0.09);
            mTextTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, dummy);

            LinearLayout.LayoutParams layoutParam1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParam1.topMargin = (int)(mRegionHeight*0.09*0.35);
            mTextContent.setLayoutParams(layoutParam1);
            mTextContent.setMaxLines(4);
            mTextContent.setEllipsize(TextUtils.TruncateAt.END);
            dummy = (int)(mRegionHeight*0.09*0.8);
            mTextContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, dummy);
            // In frames at most a third of the screen wide, the body text is hidden and the title
            // grows to 13.5% of the region height, for example 33 px for a 250 px region.
            if (frame_w <= mActivity.getScreenWidth()/3) {
                mTextContent.setVisibility(GONE);
                mTextTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(mRegionHeight*0.09*1.5));
            }

            mTextError.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(mRegionHeight*0.09*0.8));

            LinearLayout.LayoutParams layoutParam4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            layoutParam4.topMargin = (int)(mRegionHeight*0.09*0.35);
            mTextDate.setLayoutParams(layoutParam4);
            mTextDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(mRegionHeight*0.09*0.7));
            mTextDate.setMaxLines(1);
            mTextDate.setEllipsize(TextUtils.TruncateAt.END);

            // The text column is vertically centered and fills the space left beside the image,
            // minus margins of 5% of the height.
            LinearLayout list = new LinearLayout(mActivity);
            list.setGravity(Gravity.CENTER_VERTICAL);
            list.addView(mTextTitle);
            list.addView(mTextContent);
            list.addView(mTextDate);
            list.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams list_layout_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            list_layout_params.topMargin = (int)(mRegionHeight * 0.05);
            list_layout_params.bottomMargin = (int)(mRegionHeight * 0.05);
            list_layout_params.rightMargin = (int)(mRegionHeight * 0.05);

            list.setLayoutParams(list_layout_params);
            mRegion.addView(list);
        }
        else {
            Log.i(LOG_TAG, "MRSS vertical rectangle");
            float window_ratio = (float) frame_w / frame_h;
            // 0.5039
            if(window_ratio > 260f/516f) {
                Log.i(LOG_TAG, "MRSS vertical fill height");
                mScale = (float) frame_h / 516f;

                mRegion = new LinearLayout(mActivity);
                mRegion.setOrientation(LinearLayout.VERTICAL);
                mRegionWidth = (int) (260 * mScale);
                mRegionHeight = frame_h;
                Log.i(LOG_TAG,"MRSS height:" + mRegionHeight);
                LayoutParams m_layOutParam = new FrameLayout.LayoutParams((int)(260*mScale), LayoutParams.WRAP_CONTENT);
                m_layOutParam.gravity = Gravity.CENTER;
                mRegion.setLayoutParams(m_layOutParam);
                m_root_layout.addView(mRegion);

            }
            else {
                // Narrower portrait frames fill the width. For example, 200×600 gives mScale
                // 200/260 ≈ 0.769 and a target height of (int)(516×0.769) = 396.
                Log.i(LOG_TAG, "MRSS vertical fill width");
                mScale = (float) (frame_w) / 260f;

                mRegion = new LinearLayout(mActivity);
                mRegion.setOrientation(LinearLayout.VERTICAL);
                mRegionWidth = frame_w;
                mRegionHeight = (int) (516 * mScale);
                Log.i(LOG_TAG,"MRSS height:" + mRegionHeight);
                LayoutParams m_layOutParam = new FrameLayout.LayoutParams(mRegionWidth,LayoutParams.WRAP_CONTENT);
                m_layOutParam.gravity = Gravity.CENTER;
                mRegion.setLayoutParams(m_layOutParam);
                m_root_layout.addView(mRegion);
            }
            // In the portrait design the height wraps its content and is clamped to mRegionHeight
            // once it grows past it.
            mRegion.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if(mRegion.getHeight() > mRegionHeight) {
                        LayoutParams m_layOutParam = new FrameLayout.LayoutParams(mRegionWidth,mRegionHeight);
                        m_layOutParam.gravity = Gravity.CENTER;
                        mRegion.setLayoutParams(m_layOutParam);
                    }
                }
            });

            // Portrait sizes derive from the region width: date text 4%, title 7%, body 5.81%, and
            // side margins 8%. For a 251 px region, the date is 10 px, the title 17 px and the
            // body 14 px.
            LinearLayout.LayoutParams layoutParam4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            layoutParam4.topMargin = (int) (0.03*mRegionWidth);
            layoutParam4.bottomMargin = (int) (0.02*mRegionWidth);
            layoutParam4.leftMargin = (int) (0.08*mRegionWidth);
            mTextDate.setLayoutParams(layoutParam4);
            mTextDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (0.04*mRegionWidth) );
            mTextDate.setMaxLines(1);
            mTextDate.setEllipsize(TextUtils.TruncateAt.END);
            mRegion.addView(mTextDate);

            mTextTitle.setMaxLines(3);
            mTextTitle.setEllipsize(TextUtils.TruncateAt.END);
            mTextTitle.setTypeface(mTextTitle.getTypeface(), Typeface.BOLD);
            mTextTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (0.07*mRegionWidth) );

            LinearLayout.LayoutParams layoutParam1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            layoutParam1.leftMargin = (int) (0.08*mRegionWidth);
            layoutParam1.rightMargin = (int) (0.08*mRegionWidth);
            mTextTitle.setLayoutParams(layoutParam1);
            mRegion.addView(mTextTitle);

            LinearLayout.LayoutParams layoutParam2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            layoutParam2.topMargin = (int) (0.02*mRegionWidth);
            layoutParam2.leftMargin = (int) (0.08*mRegionWidth);
            layoutParam2.rightMargin = (int) (0.08*mRegionWidth);
            mTextContent.setLayoutParams(layoutParam2);
            mTextContent.setMaxLines(15);
            mTextContent.setEllipsize(TextUtils.TruncateAt.END);
            mTextContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (mRegionWidth*0.07*0.83) );

            mTextError.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (mRegionWidth*0.07*0.83) );

            mRegion.addView(mTextContent);

            // The image comes last, 90% of the region width wide and 52% of it high, for example
            // 225×130 for a 251 px region.
            LinearLayout.LayoutParams layoutParam3 = new LinearLayout.LayoutParams((int) (0.9*mRegionWidth), (int) (0.52*mRegionWidth));
            layoutParam3.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParam3.topMargin = (int) (0.02*mRegionWidth);
            mImage.setLayoutParams(layoutParam3);
            mRegion.addView(mImage);
        }

        // The error text is added to the frame itself, not to the region, so it stays visible when
        // MSG_INTERNET_FAIL hides mRegion.
        LayoutParams layoutParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParam.gravity = Gravity.CENTER;
        mTextError.setLayoutParams(layoutParam);
        m_root_layout.addView(mTextError);
    }

    /**
     * Stops playback and periodic fetching. The flag makes the playback loop exit after its
     * current pass, notify ends the wait so that happens at once, and removeCallbacks drops the
     * next scheduled fetch. A fetch thread that is already running still finishes and may post
     * messages.
     */
    public void stopUpdate() {
        mIsStopThread = true;

        synchronized(m_sync_object) {
            m_sync_object.notify();
        }
        mGetRssContentHandler.removeCallbacks(mGetRssContentRunnable);
    }

    /**
     * Before playback has begun, this forces an immediate fetch, removing the pending one first so
     * that only one copy stays queued. Once playing, it only wakes the playback thread, which
     * moves to the next item without waiting out m_item_duration.
     */
    public void restart() {
        if(!mIsPlaying) {
            mGetRssContentHandler.removeCallbacks(mGetRssContentRunnable);
            mGetRssContentHandler.post(mGetRssContentRunnable);
        }
        else {
            synchronized(m_sync_object) {
                m_sync_object.notify();
            }
        }
    }


    /**
     * Created without a Looper argument, so it runs on the looper of the thread that constructs
     * this view. All view changes requested by the two worker threads are made here.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case MSG_GOT_MRSS:
                    mTextError.setVisibility(GONE);
                    mRegion.setVisibility(VISIBLE);
                    Log.i(LOG_TAG,"handle MSG_GOT_MRSS " + mMrssList.size());
                    // This is the only call to playMrss, so the playback thread is started only
                    // from a successful parse while nothing is playing.
                    if(mMrssList.size() > 0)
                        playMrss();
                    break;
                case MSG_INTERNET_FAIL:
                    mTextError.setVisibility(VISIBLE);
                    mRegion.setVisibility(GONE);
                    break;
                case MSG_INTERNET_OK:
                    mTextError.setVisibility(GONE);
                    mRegion.setVisibility(VISIBLE);
                    break;
                case MSG_UPDATE_ITEM:
                    MrssObject  mrss = (MrssObject)msg.obj;
                    mTextTitle.setText(mrss.title);
                    mTextContent.setText(mrss.description);
                    Date now = Calendar.getInstance().getTime();
                    Date pubdate = mrss.publishDate;
                    String pubDateStr = mrss.publishDateString;
                    String source = mrss.source;
                    if(source == null) source = "";
                    // The age line uses the largest whole unit. Published 90 s ago shows "now /
                    // Source", 45 min shows "45min / Source", 5 h 20 min shows "5h / Source", and
                    // 50 h shows "2d / Source". A future date gives a negative delta and falls
                    // into the first case.
                    if(pubdate != null) {
                        long delta = now.getTime() - pubdate.getTime();
                        if(delta < 2 * 60 * 1000)
                            mTextDate.setText("now / " + source);
                        else if(delta < 60 * 60 * 1000)
                            mTextDate.setText(delta/1000/60 + "min / " + source);
                        else if(delta < 24 * 60 * 60 * 1000)
                            mTextDate.setText(delta/1000/60/60 + "h / " + source);
                        else
                            mTextDate.setText(delta/1000/60/60/24 + "d / " + source);
                    }
                    else
                        mTextDate.setText(source);
                    if(mBmp != null) {
                        mImage.setImageBitmap(mBmp);
                        mImage.setVisibility(VISIBLE);
                    }
                    else
                        mImage.setVisibility(GONE);
                    break;
            }
        }
    };

    Handler mGetRssContentHandler = new Handler();
    /**
     * The runnable fetches and then reschedules itself m_update_duration later. Removing callbacks
     * first keeps a single pending copy.
     */
    Runnable mGetRssContentRunnable = new Runnable() {
        @Override
        public void run() {

            Log.i(LOG_TAG, "mGetRssContentRunnable");
            getRssContent();
            mGetRssContentHandler.removeCallbacks(mGetRssContentRunnable);
            mGetRssContentHandler.postDelayed(mGetRssContentRunnable, m_update_duration);
        }
    };

    /**
     * Runs the display loop on its own thread until mIsStopThread is set. Each pass picks the item
     * at mIndex, downloads its image, hands the item to mHandler, waits, and then advances. The
     * image download blocks this thread, so it lengthens each item's cycle.
     */
    private void playMrss(){
        new Thread() {
            public void run() {
                while(!mIsStopThread) {
                    mIsPlaying = true;
                    Log.i(LOG_TAG, "playMrss mIndex:" + mIndex);
                    MrssObject mrss = null;
                    synchronized(mMrssList) {
                        // A refresh may leave the index at -1 or past a shorter list.
                        if(mIndex < 0 || mIndex >= mMrssList.size())
                            mIndex = 0;
                        if(mIndex < mMrssList.size())
                            mrss = mMrssList.get(mIndex);
                    }
                    if(mrss != null) {
                        // The previous item's bitmap is released on the UI thread after the next
                        // item is sent. Items without a media URL leave mBmp null.
                        final Bitmap oldBmp = mBmp;
                        mBmp = null;
                        if(mrss.media_url != null && mrss.media_url.length() > 0) {
                            mBmp = getImageFromUrl(mrss.media_url);
                        }
                        Message msg = new Message();
                        msg.what = MSG_UPDATE_ITEM;
                        msg.obj = mrss;
                        mHandler.sendMessage(msg);
                        // The recycle is posted after MSG_UPDATE_ITEM on the same queue, so the
                        // ImageView has already switched to the new bitmap or been hidden when the
                        // old one is recycled.
                        if(oldBmp != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    oldBmp.recycle();
                                }
                            });
                        }
                        // The wait returns after m_item_duration, or earlier on a notify from a
                        // refresh, restart or stopUpdate. With 10000 ms, an item stays for about
                        // 10 s after its image has loaded.
                        synchronized(m_sync_object) {
                            try {
                                m_sync_object.wait(m_item_duration);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Wraps after the last item: with 3 items, index 2 becomes 3 and resets to
                        // 0. An index of -1 set by a refresh during the wait becomes 0.
                        mIndex++;
                        if(mIndex == mMrssList.size() || mIndex < 0)
                            mIndex = 0;

                    }

                }
            }
        }.start();


    }

    /**
     * Downloads and decodes one image, storing it in mBmp and also returning it. Any previous mBmp
     * is recycled first, although playMrss has already set it to null. An exception before
     * decoding leaves mBmp unchanged, and decodeStream returns null for data it cannot decode.
     */
    private Bitmap getImageFromUrl(String urlStr){
        Log.i(LOG_TAG, "getImageFromUrl mBmp:" + mBmp);
        InputStream is = null;
        BufferedInputStream bis = null;
        try
        {
            URL url = new URL(urlStr);
            URLConnection conn = url.openConnection();
            conn.connect();
            is = conn.getInputStream();
            bis = new BufferedInputStream(is, 8192);
            if(mBmp != null) {
                mBmp.recycle();
                mBmp = null;
            }
            mBmp = BitmapFactory.decodeStream(bis);
        }
        catch (Exception e){
            Log.e(LOG_TAG, "getImageFromUrl exception:" + e.getMessage());
            e.printStackTrace();
        }
        finally
        {
            if(bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return mBmp;
    }


}
