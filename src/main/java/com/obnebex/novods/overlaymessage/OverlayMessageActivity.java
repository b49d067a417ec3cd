/*
 * Shows an overlay window sized from the screen and fills it with one of three contents fetched
 * over FTP from the host in the "Args" extra: rich-text HTML, a web page URL, or a slideshow of
 * images and videos listed in index.xml. onCreate parses the arguments, sizes the window, then
 * starts a worker thread for the chosen type. The worker threads shown here touch no views; they
 * post messages to m_updateHandler, which swaps views on the main thread and starts the
 * self-closing timer. That timer finishes the activity after the configured number of seconds
 * unless onStop interrupts it first.
 */
package com.obnebex.novods.overlaymessage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OverlayMessageActivity extends Activity
{
    private static final String LOG_TAG = "OverlayMessageActivity";
    /**
     * Set in onCreate and read by instance() and the close timer; it holds the most recently
     * created activity, so with two overlays it refers to the later one.
     */
    private static OverlayMessageActivity s_activity = null;

    public static OverlayMessageActivity instance() {
        return s_activity;
    }

    private final static int DISMISS_PROGRESS_DIALOG = 10;
    private final static int SHOW_PROGRESS_DIALOG_DOWNLOAD = 11;

    private static final String OM_TYPE_RICHTEXT = "[Rich Text]";
    private static final String OM_TYPE_WEB_PAGE = "[Web Page]";
    private static final String OM_TYPE_SLIDESHOW = "[Slideshow]";

    public static String OM_SLIDESHOW_DIR_NAME = "@_overlaymessage_@";

    public static final String OM_RICHTEXT_FILE = "@_om_@.ndsom";
    public static final String OM_WEB_PAGE_SETTING_FILE = "@_om_@.wp";

    private BulletinPlayback m_slideshowController = null;

    private RelativeLayout m_progressArea = null;
    private TextView m_textView = null;
    private ImageView m_dsImageView = null;
    private VideoView m_dsVideoView = null;

    private WebView m_webView = null;

    private MyFtpClient_OM m_ftpclient = null;

    private String m_remoteIP = null;
    private String m_omType = null;
    /**
     * Multiplies both real screen dimensions in setupWindow, e.g. 0.5 for half width and half
     * height.
     */
    private float m_sizeRatio = 0;
    private String m_windowShape = null;
    /**
     * Seconds before the overlay closes itself, counted one per loop pass in setupUnloadSelf.
     */
    private int  m_duration = 0;

    private Bitmap m_scBmp = null;

    private Thread m_downloadSlideshowFilesThread = null;
    private Thread m_downloadWebPageFileThread = null;

    private Thread m_finishThread;

    public final static int SS_RESTART = 1;
    public final static int SS_PLAY_VIDEO = 2;
    public final static int SS_UPDATE_IMAGE = 3;
    public final static int SS_SHOW_WEB_PAGE = 4;
    public final static int SS_SHOW_RICHTEXT = 5;

    /**
     * Built during construction on the main thread, so with the no-argument constructor it is
     * bound to the main looper and every case below runs there; it is also handed to the slideshow
     * controller in restartDS.
     */
    public Handler m_updateHandler = new Handler() {
        @Override
        public void handleMessage (Message msg) {
            switch(msg.what) {
                case DISMISS_PROGRESS_DIALOG:
                    break;

                case SHOW_PROGRESS_DIALOG_DOWNLOAD:
                    String str = (String) msg.obj;
                    m_textView.setText(str);
                    break;

                // Each content case hides the progress area and starts a new close timer, so the
                // duration counts from when content appears, not from launch.
                case SS_RESTART:
                    setupUnloadSelf();
                    restartDS();
                    break;

                case SS_SHOW_WEB_PAGE:
                    setupUnloadSelf();
                    String url = (String) msg.obj;
                    loadWebPage(url);
                    break;

                case SS_SHOW_RICHTEXT:
                    setupUnloadSelf();
                    String html = (String) msg.obj;
                    loadHTML(html);
                    break;

                case SS_PLAY_VIDEO:
                {
                    try {
                        m_dsImageView.setVisibility(View.INVISIBLE);
                        m_dsVideoView.setVisibility(View.VISIBLE);
                        // msg.obj must be a local file path; a null obj makes new File throw
                        // NullPointerException, which is caught and printed.
                        Uri uri = Uri.fromFile(new File((String) msg.obj));
                        m_dsVideoView.setVideoURI(uri);
                        m_dsVideoView.requestFocus();
                        m_dsVideoView.start();
                    }catch (NullPointerException e) {
                        e.printStackTrace();
                    }catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case SS_UPDATE_IMAGE:
                {
                    Bitmap bmImage = null;
                    try {
                        m_dsImageView.setVisibility(View.VISIBLE);
                        m_dsVideoView.setVisibility(View.INVISIBLE);

                        String fullFileName = (String)msg.obj;
                        // If decodeImage yields null, setImageBitmap(null) leaves the image view
                        // empty.
                        bmImage = BulletinBitmapDecode.decodeImage(fullFileName);
                        m_dsImageView.setImageBitmap(bmImage);
                    }catch (NullPointerException e) {
                        e.printStackTrace();
                    }catch(IllegalStateException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };
    private void parseArgs(String args)
    {
        String[] tokens = args.split(";");

        m_remoteIP = tokens[0];
        m_omType = tokens[1]; // [Slideshow] / [Rich Text] / [Web Page]
        m_sizeRatio = Float.parseFloat(tokens[2]);
        m_windowShape = tokens[3];
        // A value of -1 becomes 3600*24*356*10 = 307,584,000 seconds below, which still fits in an
        // int.
        m_duration = Integer.parseInt(tokens[4]);

        // -1 means show (practically) forever
        if (m_duration == -1)
            m_duration = 3600 * 24 * 356 * 10;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Published before anything else so instance() and the close timer can reach this
        // activity.
        s_activity = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_overlaymessage);

        m_progressArea = (RelativeLayout) findViewById(R.id.progressArea);
        m_textView = (TextView) findViewById(R.id.label_loading);

        m_dsImageView = (ImageView)findViewById(R.id.dsImageView);
        m_dsVideoView = (VideoView)findViewById(R.id.dsVideoView);
        m_webView = (WebView)findViewById(R.id.webview);

        m_dsImageView.setVisibility(View.INVISIBLE);
        m_dsVideoView.setVisibility(View.INVISIBLE);
        m_webView.setVisibility(View.INVISIBLE);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // getExtras() returns null when the intent carries no extras, so a launch without "Args"
        // throws here.
        String args = bundle.getString("Args");
        parseArgs(args);

        // Window sizing needs the parsed ratio and shape, so it must follow parseArgs; exec starts
        // the background download last.
        setupWindow();
        exec();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Interrupting the sleeping timer makes Thread.sleep throw InterruptedException, which the
        // timer catches, so finish and the MainActivity flag update are skipped.
        if (m_finishThread != null) {
            m_finishThread.interrupt();
        }
    }

    private void setupUnloadSelf()
    {
        m_progressArea.setVisibility(View.GONE);

        // The field is overwritten with the newest timer, so onStop can interrupt only this latest
        // one.
        m_finishThread = new Thread(new Runnable() {
            int elapsed = 0;
            @Override
            public void run() {
                try {
                    // Counts whole seconds: with m_duration 60 it sleeps 60 times for 1000 ms
                    // before closing; with 0 or less it closes at once.
                    while (elapsed++ < m_duration)
                    {
                        Thread.sleep(1000);
                    }

                    // Runs on the timer thread, not the main thread.
                    s_activity.finish();
                    MainActivity.instance().set_to_OVERLAY_MESSAGE_ACTIVITY(false);
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
        m_finishThread.start();
    }

    private void exec()
    {
        // Matches the bracketed type tokens exactly; any other value starts no download, so the
        // progress area stays and no close timer is ever started.
        if (m_omType.equals(OM_TYPE_RICHTEXT)) {
            downloadWebPageFile(false, OM_RICHTEXT_FILE); }

        if (m_omType.equals(OM_TYPE_WEB_PAGE)) {
            downloadWebPageFile(true, OM_WEB_PAGE_SETTING_FILE); }

        if (m_omType.equals(OM_TYPE_SLIDESHOW)) {
            syncSlideshowFiles(); }
    }


    private void setupWindow()
    {
        Point p = new Point();
        // getRealSize includes system bars. Example: 1920x1080 with ratio 0.5 gives 960x540, and
        // "Square" shrinks it to 540x540.
        getWindowManager().getDefaultDisplay().getRealSize(p);

        int width = (int)(m_sizeRatio*p.x);
        int height = (int)(m_sizeRatio*p.y);

        if (m_windowShape.equals("Square")) {
            if (width < height)
                height = width;
            else
                width = height;
        }

        WindowManager.LayoutParams params = getWindow().getAttributes();

        params.x = 0;
        params.y = 0;
        params.width = width;
        params.height = height;

        getWindow().setAttributes(params);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadHTML(String html) {
        // replace numeric "font-weight:600" with "font-weight:bold"

        html = html.replace("font-weight:600", "font-weight:bold");

        Log.e(LOG_TAG, "loadHTML html:" + html);

        // A fully transparent background (alpha 0) lets the layout beneath show through the areas
        // the HTML leaves unpainted.
        m_webView.setBackgroundColor(0x00000000);

        m_webView.setVisibility(View.VISIBLE);
        m_webView.getSettings().setJavaScriptEnabled(true);
        // Base and history URLs are empty; the HTML arrives with its line breaks removed by the
        // reader in downloadWebPageFile.
        m_webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }
    private void loadWebPage(String url) {
        // Clearing the cache makes the page load fresh each time it is shown.
        m_webView.clearCache(true);
        m_webView.setVisibility(View.VISIBLE);

        Log.e(LOG_TAG, "loadWebPage url:" + url);

        if (! url.toLowerCase().startsWith("http") ) {
            String str = "http://";
            url = str + url;
        }

        WebSettings settings = m_webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);

        // Setting any WebViewClient keeps link navigation inside this WebView instead of handing
        // it to another app.
        m_webView.setWebViewClient(new WebViewClient() {
        });
        m_webView.loadUrl(url);
    }

    /**
     * contentIsURL decides whether the downloaded text is posted as a URL to load or as HTML to
     * render.
     */
    private void downloadWebPageFile(final boolean contentIsURL, final String filename) {
        m_downloadWebPageFileThread = new Thread(new Runnable() {
            @Override
            public void run() {
            String remoteIP = m_remoteIP;

            try {
                m_ftpclient = new MyFtpClient_OM();
                // A failed connection or download ends the thread with no message posted, so the
                // overlay shows only the progress area and never starts its close timer.
                if (m_ftpclient.ftpConnect(remoteIP, "admin", "<ftp-password>", 20111) == false)
                    return;

                m_ftpclient.ftpChangeDirectory(OM_SLIDESHOW_DIR_NAME);

                if (m_ftpclient.ftpDownload(filename, BulletinPlayback.OM_SLIDESHOW_FILES_PATH+filename, 0, "") == false)
                    return;

                // read from the file
                String str = null;
                File file = new File(BulletinPlayback.OM_SLIDESHOW_FILES_PATH+filename);

                try {
                    BufferedReader br = new BufferedReader( new InputStreamReader(new FileInputStream(file),"UTF8"));
                    StringBuilder sb = new StringBuilder();

                    // readLine drops line terminators and the lines are joined with no separator:
                    // a one-line URL is unchanged, multi-line HTML becomes one line.
                    while ((str = br.readLine()) != null) {
                        sb.append(str);
                    }
                    br.close();

                    if (m_updateHandler != null) {
                        Message msg = new Message();
                        msg.obj = sb.toString();
                        if (contentIsURL)
                            msg.what = SS_SHOW_WEB_PAGE;
                        else
                            msg.what = SS_SHOW_RICHTEXT;
                        m_updateHandler.sendMessage(msg);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }}
        });
        m_downloadWebPageFileThread.start();
    }

    /**
     * forceStop acts on whichever client the last download thread created; the sync thread is then
     * interrupted and its reference cleared.
     */
    public void stopSyncSlideshowFiles()
    {
        if (m_ftpclient != null)
            m_ftpclient.forceStop();
        if (m_downloadSlideshowFilesThread != null) {
            m_downloadSlideshowFilesThread.interrupt();
            m_downloadSlideshowFilesThread = null;
        }
    }

    private void syncSlideshowFiles()
    {
        m_downloadSlideshowFilesThread = new Thread(new Runnable() {
        @Override
        public void run() {
        InputStream is = null;
        String remoteIP = m_remoteIP;

        try {
            // Each worker overwrites the shared m_ftpclient field.
            m_ftpclient = new MyFtpClient_OM();
            if (m_ftpclient.ftpConnect(remoteIP, "admin", "<ftp-password>", 20111) == false)
                return;

            m_ftpclient.ftpChangeDirectory(OM_SLIDESHOW_DIR_NAME);

            // Without index.xml nothing is synced and SS_RESTART is not sent.
            if (m_ftpclient.ftpDownload("index.xml", BulletinPlayback.OM_SLIDESHOW_FILES_PATH+"index.xml", 0, "") == false)
                return;

            Document dom;
            Element root;
            File file = new File(BulletinPlayback.OM_SLIDESHOW_FILES_PATH+"index.xml");

            try {
                is = new FileInputStream(file);
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setExpandEntityReferences(false);
                dom = factory.newDocumentBuilder().parse(is);
                // Expects root NovoDS_OverlayMessage_Slideshow holding User_Defined with item
                // elements that carry src and fileSize; a missing element yields null and a
                // NullPointerException caught below, ending the thread.
                root = (Element) dom.getElementsByTagName("NovoDS_OverlayMessage_Slideshow").item(0);
                Element element = (Element)root.getElementsByTagName("User_Defined").item(0);
                NodeList nodes = element.getElementsByTagName("item");

                int i = 0;

                while(i < nodes.getLength()) {
                    Element node = (Element)nodes.item(i);
                    // getAttribute gives "" for a missing fileSize, so parseLong throws and the
                    // whole sync is aborted.
                    long fileSize = Long.parseLong(node.getAttribute("fileSize"));
                    String filename = node.getAttribute("src");

                    String localFilename = BulletinPlayback.OM_SLIDESHOW_FILES_PATH+filename;
                    String remoteFilename = filename;

                    File localFile = new File(localFilename);

                    // Items whose src resolves outside the slideshow folder, such as "../x.jpg",
                    // are logged, skipped and still counted.
                    if (!isInsideDir(BulletinPlayback.OM_SLIDESHOW_FILES_PATH, localFile)) {
                        Log.e(LOG_TAG, "Skip item outside slideshow folder: " + filename);
                        i++;
                        continue;
                    }

                    // Progress label, e.g. "[2/5] : b.mp4" for the second of five items.
                    String str = "[" + (i+1) + "/" + nodes.getLength() + "] : " + filename;

                    // skip files that are already present with the expected size
                    if (localFile.exists() && localFile.length() == fileSize)
                    { i++; }
                    else {
                        // A failed download ends the thread without SS_RESTART; files already
                        // fetched stay on disk but playback does not start.
                        if (m_ftpclient.ftpDownload(remoteFilename, localFilename, fileSize, str) == false)
                            return;

                        Log.i("** RM **", "Download :" + remoteFilename + " OK!");
                        i++;
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
                // Parse and item errors return before SS_RESTART is posted.
                return;
            }finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }catch (Exception e) {
            // Exceptions from creating the client or changing directory land here and fall
            // through, so SS_RESTART is still posted.
            e.printStackTrace();
        }

        // Reached once every item is present or skipped; the restart case also hides the progress
        // area and starts the close timer.
        if (m_updateHandler != null) {
            Message msg = new Message();
            msg.what = SS_RESTART;
            m_updateHandler.sendMessage(msg);
        }
        }
        });
        m_downloadSlideshowFilesThread.start();
    }

    private static boolean isInsideDir(String baseDir, File file) throws IOException {
        // An empty base is treated as the current directory and canonical paths resolve ".."
        // segments before comparing; the trailing separator keeps a sibling such as "/data/om2/a"
        // from matching base "/data/om".
        String basePath = new File(baseDir.isEmpty() ? "." : baseDir).getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    public void restartDS() {
        // Stops the previous video and controller before creating a new one, so only one
        // controller drives the two views.
        stop_play_bulletin();
        m_slideshowController = new BulletinPlayback();
        m_slideshowController.init(this, m_dsImageView, m_dsVideoView, m_updateHandler);
    }

    public void stop_play_bulletin()
    {
        if (m_dsVideoView != null) {
            if(m_dsVideoView.isPlaying())
                m_dsVideoView.stopPlayback();
        }

        if (m_slideshowController != null) {
            m_slideshowController.stop();
        }
    }

    /**
     * Callable from any thread; the label changes later on the main thread through the handler.
     */
    public void showDownloadProgress(String str)
    {
        Message msg = new Message();
        msg.what = SHOW_PROGRESS_DIALOG_DOWNLOAD;
        msg.obj = str;
        m_updateHandler.sendMessage(msg);
    }

    public void dismissProgressDialog() { m_updateHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG); }

    public Bitmap takeScreenshot() {
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        rootView.setDrawingCacheEnabled(true);

        // The previous screenshot is recycled before a new one is made, so a caller must stop
        // using an earlier returned bitmap before calling again.
        if (m_scBmp != null) {
            m_scBmp.recycle();
            m_scBmp = null;
        }

        try {
            // If the view has not been laid out its width or height is 0, createBitmap throws, and
            // null is returned because m_scBmp was already cleared.
            m_scBmp = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(m_scBmp);
            rootView.draw(canvas);
        }catch(Exception e) {
            e.printStackTrace();
        }

        return m_scBmp;
    }
}
