/*
 * Shows a live people count for one page section as a gauge: the number inside against a capacity,
 * a percentage image, and an enter or cannot-enter text and icon, with an overlay for camera
 * errors. The constructor builds views sized for a square, wide or tall slot. It then compares the
 * section's camera settings with the list held by the shared CountingCamera instance. On any
 * difference it empties that list on a worker thread before doAfterResetCamera merges the
 * section's settings and starts contacting cameras. Worker threads and HTTP callbacks reach the
 * views only by posting messages to mHandler, and stopHandle must be called when the frame is
 * dropped.
 */
package com.obnebex.novods.widget.counting_camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.obnebex.novoUtils.CustomHostnameVerifier;
import com.obnebex.novods.MainActivity;
import com.obnebex.novods.MyAbsoluteLayout;
import com.obnebex.novods.PageActivity;
import com.obnebex.novods.R;
import com.obnebex.novods.model.Counting_Camera_Model;
import com.obnebex.novods.model.Section;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds two children in draw order, the counting layout first and the error overlay second, so a
 * visible overlay covers the count.
 */
public class CountingCameraFrame extends FrameLayout {
    final String LOG_TAG = "CountingCameraFrame";
    private Section mSection;
    private String mFont = "";
    private String mTextColor = "";
    /**
     * Capacity from the model, used as the divisor of the percentage; updateCount changes no view
     * while it is zero or negative.
     */
    private int mMaxCount;

    /**
     * Last count shown; written by the handler, by setCount and by doAfterResetCamera from the
     * shared count.
     */
    private int mCurrentCount;
    private Context mContext;
    private LinearLayout m_counting_camera_layout;
    private ImageView m_img_percent;
    private TextView m_text_current_count;
    private TextView m_text_max_count_desc;
    private TextView m_text_enter;
    private ImageView m_img_enter;
    private String mStringCanEnter;
    private String mStringCanNotEnter;
    private String mStringMaximumCapacity;
    private String mStringFull = "";
    private String mBackgroundColor;
    private String mBackgroundImage;

    private LinearLayout m_layout_top;
    private LinearLayout m_layout_enter;
    private SVG mSvgError;
    private SVG mSvgEnter;
    private SVG mSvgBlock;
    /**
     * Enter and block icons, rendered once in initUI at the enter image size; updateCount swaps
     * them into m_img_enter and recycle frees them.
     */
    private Bitmap mBmpSvgEnter;
    private Bitmap mBmpSvgError;
    private Bitmap mBmpSvgBlock;
    /**
     * Ratio between the slot's real pixels and a design reference (1080 px tall, or 1920 or 540 px
     * wide, depending on the branch taken in initUI); every margin, padding, icon and text size
     * written in design pixels is multiplied by it.
     */
    private float m_scale;
    private LinearLayout mErrorLayout;
    private TextView mErrorText;
    /**
     * Filled by casting the constructor's context, so the frame can only be built from a
     * PageActivity; any other context throws ClassCastException.
     */
    private final PageActivity mActivity;
    /**
     * True when any entry in the shared camera list reports isConnected; the worker thread in
     * doAfterResetCamera reads it to choose between a report query and a direct socket connection.
     */
    private boolean mIsOneCameraConnected;
    /**
     * Copied from the model; the code acts on "default_value", "reset_time_with_default_value" and
     * "query_camera_start_time", and with any other value no reset time is set and cameras that
     * are not connected are not contacted.
     */
    private String calculateMethod;
    private int defaultValue;
    private MyAbsoluteLayout.LayoutParams mLayoutParam;
    /**
     * Values for Message.what sent to mHandler.
     */
    public static final int UPDATE_CURRENT_COUNT = 1;
    public static final int UPDATE_RESET_TIME_DEFAULT_VALUE = 2;
    public static final int SHOW_ERROR = 3;
    public static final int HIDE_ERROR = 4;
    public static final int RESET_CAMERA_DONE = 5;
    /**
     * Error kinds carried in Message.arg1 of a SHOW_ERROR message; they overlap numerically with
     * the what codes but travel in a different field.
     */
    public static final int ERROR_IP = 1;
    public static final int ERROR_ACCOUNT_PASSWORD = 2;
    public static final int ERROR_RULENAME = 3;
    public static final int ERROR_NO_CAMERA = 4;
    /**
     * Set once any check in the constructor starts a reset, so the remaining checks are skipped
     * and doAfterResetCamera waits for RESET_CAMERA_DONE instead of running at once.
     */
    private boolean mIsResetCamera;
    private TextView mErrorCamera;
    /**
     * Lock shared by updateCount and stopHandle, so the icon bitmaps are not recycled while an
     * update is setting them.
     */
    Object mSyncObject = new Object();
    /**
     * This section's own settings; doAfterResetCamera merges them into the shared list, appending
     * these same objects when no shared entry matches.
     */
    private ArrayList<CameraSetting> cameraSettingArrayList;
    private Counting_Camera_Model counting_camera_model;

    /**
     * Builds the views, then checks whether the shared camera list still fits this section; each
     * check runs only while no reset has been started, so the first difference found starts
     * exactly one reset.
     */
    public CountingCameraFrame(@NonNull Context context, Section section, final MyAbsoluteLayout.LayoutParams layoutParam) {
        super(context);
        mContext = context;
        mActivity = (PageActivity) context;
        mLayoutParam = layoutParam;
        mSection = section;
        // initUI reads fields of section.counting_camera_model directly, so the section must carry
        // a model when the frame is built.
        initUI(mSection, mLayoutParam);

        Log.i(LOG_TAG, "CountingCameraFrame start size:" + CountingCamera.instance().cameraSettingArrayList.size());
        for (CameraSetting setting : CountingCamera.instance().cameraSettingArrayList) {
            Log.i(LOG_TAG, "CountingCameraFrame start setting.calculateMethod:" + setting.calculateMethod);
        }
        counting_camera_model = mSection.counting_camera_model;

        if (counting_camera_model != null) {
            // mHandler is a field initialiser, which runs before this constructor body, so a live
            // handler is registered with the shared instance here; stopHandle later sets it back
            // to null.
            CountingCamera.instance().setHandler(mHandler);
            cameraSettingArrayList = counting_camera_model.cameraSettingArrayList;
            // Copies the model-wide calculation method onto every camera, so the comparison with
            // the shared entries and the merge in doAfterResetCamera see one method for the whole
            // section.
            for (CameraSetting cameraSetting : cameraSettingArrayList) {
                cameraSetting.calculateMethod = counting_camera_model.calculateMethod;
            }
            Log.i(LOG_TAG, "CountingCameraFrame cameraSettingArrayList size:" + cameraSettingArrayList.size() + " CountingCamera.instance().cameraSettingArrayList.size():" + CountingCamera.instance().cameraSettingArrayList.size());

            defaultValue = counting_camera_model.defaultValue;
            // A changed default value forces a reset, and resetCamera then writes the new default
            // as the shared count. Example: stored default 0 and model default 5 start a reset
            // that leaves the shared count at 5.
            if (defaultValue != CountingCamera.instance().getDefaultValue()) {
                Log.i(LOG_TAG, "resetCamera because defaultValue changes");
                mIsResetCamera = true;
                resetCamera(defaultValue);
            }

            // A size mismatch resets only when both lists are non-empty: shared 0 and section 2
            // falls through to the merge, shared 2 and section 0 leads to the no-camera error in
            // doAfterResetCamera, and shared 2 and section 3 resets.
            if (!mIsResetCamera) {
                if (CountingCamera.instance().cameraSettingArrayList.size() != cameraSettingArrayList.size()) {
                    if (CountingCamera.instance().cameraSettingArrayList.size() != 0) {
                        if (cameraSettingArrayList.size() != 0) {
                            Log.i(LOG_TAG, "resetCamera because camera count changes");
                            mIsResetCamera = true;
                            resetCamera(defaultValue);
                        }
                    }
                }
            }

            // With equal non-zero sizes, every section URL must appear in the shared list by exact
            // string match. Example: shared [A, B] and section [A, C] stops at C and resets; a
            // difference in letter case also counts as a change.
            if (!mIsResetCamera) {
                if (CountingCamera.instance().cameraSettingArrayList.size() == cameraSettingArrayList.size()) {
                    if (cameraSettingArrayList.size() > 0) {
                        loop:
                        for (CameraSetting setting : cameraSettingArrayList) {
                            boolean isIpExist = false;
                            for (CameraSetting cameraSetting : CountingCamera.instance().cameraSettingArrayList) {
                                if (setting.url.equals(cameraSetting.url)) {
                                    isIpExist = true;
                                }
                            }
                            if (!isIpExist) {
                                Log.i(LOG_TAG, "resetCamera because ip changes");
                                mIsResetCamera = true;
                                resetCamera(defaultValue);
                                break loop;
                            }
                        }
                    }
                }
            }

            if (!mIsResetCamera) {
                if (CountingCamera.instance().cameraSettingArrayList.size() == cameraSettingArrayList.size()) {
                    if (cameraSettingArrayList.size() > 0) {
                        loop:
                        for (CameraSetting setting : cameraSettingArrayList) {
                            try {
                                URL url1 = new URL(setting.url);
                                int port1 = url1.getPort();
                                String host = url1.getHost();
                                boolean isHostPortSame = false;
                                for (CameraSetting cameraSetting : CountingCamera.instance().cameraSettingArrayList) {
                                    URL url2 = new URL(cameraSetting.url);
                                    int port2 = url2.getPort();
                                    if (host.equals(url2.getHost()) && port1 != port2) {
                                        isHostPortSame = true;
                                        break;
                                    }
                                }
                                if (isHostPortSame) {
                                    //same host with a different port
                                    Log.i(LOG_TAG, "resetCamera because port changes");
                                    mIsResetCamera = true;
                                    resetCamera(defaultValue);
                                    break loop;
                                }
                            } catch (MalformedURLException e) {
                                // A URL that cannot be parsed skips only that section entry; the
                                // loop goes on with the next one.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            calculateMethod = counting_camera_model.calculateMethod;
            Log.i(LOG_TAG, "calculateMethod:" + calculateMethod + " size:" + CountingCamera.instance().cameraSettingArrayList.size() + " obj:" + CountingCamera.instance());

            // Any shared entry whose method differs from this model's forces a reset; an empty
            // shared list passes.
            if (!mIsResetCamera) {
                for (CameraSetting global_setting : CountingCamera.instance().cameraSettingArrayList) {
                    Log.i(LOG_TAG, "compare calculateMethod setting.calculateMethod:" + global_setting.calculateMethod + " vs counting_camera_model.calculateMethod:" + counting_camera_model.calculateMethod);
                    if (!global_setting.calculateMethod.equals(counting_camera_model.calculateMethod)) {
                        Log.i(LOG_TAG, "resetCamera because calculateMethod changes");
                        mIsResetCamera = true;
                        resetCamera(defaultValue);
                        break;
                    }
                }
            }

            // For each pair with the same URL, a changed rule name, account or password resets,
            // checked in that order and stopping at the first change.
            if (!mIsResetCamera) {
                loop:
                for (CameraSetting global_setting : CountingCamera.instance().cameraSettingArrayList) {
                    for (CameraSetting cameraSetting : cameraSettingArrayList) {
                        if (global_setting.url.equals(cameraSetting.url)) {
                            if (!global_setting.ruleName.equals(cameraSetting.ruleName)) {
                                Log.i(LOG_TAG, "resetCamera because ruleName changes");
                                mIsResetCamera = true;
                                resetCamera(defaultValue);
                                break loop;
                            }
                            if (!global_setting.account.equals(cameraSetting.account)) {
                                Log.i(LOG_TAG, "resetCamera because account changes");
                                mIsResetCamera = true;
                                resetCamera(defaultValue);
                                break loop;
                            }
                            if (!global_setting.password.equals(cameraSetting.password)) {
                                Log.i(LOG_TAG, "resetCamera because password changes");
                                mIsResetCamera = true;
                                resetCamera(defaultValue);
                                break loop;
                            }
                        }
                    }
                }
            }

            // Any shared camera that is not connected forces a reset, so a disconnected camera is
            // torn down and contacted again starting from an empty list.
            if (!mIsResetCamera) {
                for (CameraSetting global_setting : CountingCamera.instance().cameraSettingArrayList) {
                    if (!global_setting.isConnected) {
                        mIsResetCamera = true;
                        Log.i(LOG_TAG, "resetCamera because one camera disconnect:" + global_setting.url);
                        resetCamera(defaultValue);
                        break;
                    }
                }
            }

            // Without a reset the merge runs at once on this thread; after a reset it runs when
            // the handler receives RESET_CAMERA_DONE.
            if (!mIsResetCamera) {
                doAfterResetCamera();
            }
        }
    }

    //reset camera done, do ui update and other after reset camera
    private void doAfterResetCamera() {
        // Hands the shared instance the reset time chosen by the method: empty for default_value,
        // the model's reset time, or the model's start time for the camera query; an unknown
        // method leaves it unchanged.
        if (calculateMethod.equals("default_value")) {
            CountingCamera.instance().setResetTime("");
        } else if (calculateMethod.equals("reset_time_with_default_value")) {
            String resetTime = counting_camera_model.resetTime;
            CountingCamera.instance().setResetTime(resetTime);
        } else if (calculateMethod.equals("query_camera_start_time")) {
            String resetTime = counting_camera_model.startTimeOfQueryCamera;
            CountingCamera.instance().setResetTime(resetTime);
        }

        // With no camera configured only the no-camera error is posted; the count is not updated
        // and no camera is contacted.
        if (cameraSettingArrayList.size() == 0) {
            Message message = new Message();
            message.what = SHOW_ERROR;
            message.arg1 = ERROR_NO_CAMERA;
            if (mHandler != null) {
                mHandler.sendMessage(message);
            }
            Log.i(LOG_TAG, "ERROR_NO_CAMERA");
        } else if (cameraSettingArrayList.size() > 0) {
            // Clears every inUse flag first, so after the merge only entries matched or added for
            // this section are marked in use.
            for (CameraSetting global_setting : CountingCamera.instance().cameraSettingArrayList) {
                global_setting.inUse = false;
            }
            // An existing entry with the same non-empty URL takes this section's rule, credentials
            // and method; otherwise the section's own object is appended. The size test runs per
            // entry, so for an empty shared list and section [A, B], A is marked in use and
            // appended, and B then takes the matching path, finds no match and is appended with
            // its own inUse value.
            for (CameraSetting cameraSetting : cameraSettingArrayList) {
                if (CountingCamera.instance().cameraSettingArrayList.size() > 0) {

                    boolean isInGlobalSetting = false;

                    for (CameraSetting global_setting : CountingCamera.instance().cameraSettingArrayList) {
                        // An empty URL never matches, so a setting without a URL is appended as a
                        // new entry.
                        if (cameraSetting.url.equals(global_setting.url) && cameraSetting.url.length() > 0) {
                            global_setting.ruleName = cameraSetting.ruleName;
                            global_setting.account = cameraSetting.account;
                            global_setting.password = cameraSetting.password;
                            global_setting.calculateMethod = cameraSetting.calculateMethod;
                            global_setting.inUse = true;
                            isInGlobalSetting = true;
                        }
                    }

                    Log.i(LOG_TAG, "isInGlobalSetting:" + isInGlobalSetting);
                    if (!isInGlobalSetting) {
                        CountingCamera.instance().cameraSettingArrayList.add(cameraSetting);
                        Log.i(LOG_TAG, "add to global camera url 2:" + cameraSetting.url);
                    }
                } else {
                    cameraSetting.inUse = true;
                    CountingCamera.instance().cameraSettingArrayList.add(cameraSetting);
                    Log.i(LOG_TAG, "add to global camera url:" + cameraSetting.url);
                }
            }

            // If no shared camera is connected, the count restarts from the default; if at least
            // one is, the shared count carried over from before is kept.
            mIsOneCameraConnected = false;
            for (CameraSetting global_setting : CountingCamera.instance().cameraSettingArrayList) {
                Log.i(LOG_TAG, "global_setting url:" + global_setting.url + " isConnected:" + global_setting.isConnected);
                if (global_setting.isConnected) {
                    mIsOneCameraConnected = true;
                    break;
                }
            }

            Log.i(LOG_TAG, "global_setting url isOneCameraConnected:" + mIsOneCameraConnected);
            if (!mIsOneCameraConnected) {
                CountingCamera.instance().setDefaultValue(defaultValue);
                CountingCamera.instance().setCount(defaultValue);
            }

            Log.i(LOG_TAG, "counting_camera_model cameraSettingArrayList size:" + cameraSettingArrayList.size());

            // The count is posted rather than applied here, so the handler runs updateCount on a
            // later turn of the loop, the same path used by the other threads.
            mCurrentCount = CountingCamera.instance().getCount();

            Message message = new Message();
            message.what = UPDATE_CURRENT_COUNT;
            message.arg1 = mCurrentCount;
            if (mHandler != null) {
                mHandler.sendMessage(message);
            }

            // Holds the shared list's lock for the whole loop, so clearCamera, which takes the
            // same lock, waits until every camera has been handed to testWebSocket or
            // testRulename; those start their own threads, so the lock covers only starting the
            // checks.
            new Thread() {
                @Override
                public void run() {
                    synchronized (CountingCamera.instance().cameraSettingArrayList) {
                    for (CameraSetting global_setting : CountingCamera.instance().cameraSettingArrayList) {
                        Log.i(LOG_TAG, "after UPDATE_CURRENT_COUNT global_setting url:" + global_setting.url + " isConnected:" + global_setting.isConnected + " calculateMethod:" + global_setting.calculateMethod);
                        // A camera that is not connected is contacted according to the method; the
                        // two default-value methods check its rule and then open a socket.
                        if (!global_setting.isConnected) {
                            if (calculateMethod.equals("default_value") || calculateMethod.equals("reset_time_with_default_value")) {
                                testWebSocket(global_setting);
                            } else if (calculateMethod.equals("query_camera_start_time")) {
                                // With the query method and no camera connected, today's start
                                // time is built from the model's "H:m:s" string; if it has passed,
                                // the report from then to now is queried, otherwise only a socket
                                // is opened. A string without ':' or not in three parts leaves the
                                // camera uncontacted.
                                if (!mIsOneCameraConnected) {
                                    String startTime = counting_camera_model.startTimeOfQueryCamera;
                                    if (startTime != null) {
                                        if (startTime.contains(":")) {
                                            // Example: "08:30:00" splits into 8, 30 and 0, and the
                                            // calendar is set to today at 08:30:00 local time; at
                                            // 10:00 the report is queried from today 08:30:00 to
                                            // now, while at 07:00 a socket is opened instead. Each
                                            // part must be an integer, since parseInt throws
                                            // NumberFormatException on other text and ends this
                                            // thread.
                                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                            Date date = new Date();
                                            String now = simpleDateFormat.format(date);
                                            Log.i(LOG_TAG, "CALCULATE_METHOD_QUERY_CAMERA now:" + now);
                                            String[] strArray = startTime.split(":");
                                            if (strArray != null) {
                                                if (strArray.length == 3) {
                                                    Calendar cal = Calendar.getInstance();

                                                    int h = Integer.parseInt(strArray[0]);
                                                    int m = Integer.parseInt(strArray[1]);
                                                    int s = Integer.parseInt(strArray[2]);
                                                    cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), h, m, s);
                                                    Date startDate = cal.getTime();
                                                    if (date.after(startDate)) {
                                                        startTime = simpleDateFormat.format(startDate);
                                                        Log.i(LOG_TAG, "CALCULATE_METHOD_QUERY_CAMERA start:" + startTime);
                                                        testRulename(global_setting.url, global_setting.account, global_setting.password, global_setting.ruleName, startTime, now, global_setting, false);
                                                    } else {
                                                        Log.i(LOG_TAG, "CALCULATE_METHOD_QUERY_CAMERA set default value:" + defaultValue + " and create web socket");
                                                        testWebSocket(global_setting);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Another camera is already connected, so this one joins
                                    // through a socket without querying history.
                                    testWebSocket(global_setting);
                                }
                            }
                        } else {
                            // A connected camera still goes through testWebSocket, which rechecks
                            // its rule but opens nothing because the setting is connected; with
                            // the reset-time method the reset time and default are also handed to
                            // the shared instance again.
                            testWebSocket(global_setting);
                            if (calculateMethod.equals("reset_time_with_default_value")) {
                                String resetTime = counting_camera_model.resetTime;
                                CountingCamera.instance().setResetTime(resetTime);
                                CountingCamera.instance().setDefaultValue(defaultValue);
                            }
                        }
                    }
                    }
                }
            }.start();
        }
    }

    /**
     * Builds every view once: picks one of three inflated layouts by the slot's shape, sizes each
     * child from m_scale, renders the SVG icons to bitmaps and adds the hidden error overlay on
     * top.
     */
    private void initUI(Section section, MyAbsoluteLayout.LayoutParams layoutParam) {
        // Texts, capacity, font, colours and background all come from the section's model and are
        // kept in fields for updateCount and the final styling.
        mStringCanEnter = section.counting_camera_model.textOfCanEnter;
        mStringCanNotEnter = section.counting_camera_model.textOfCanNotEnter;
        mStringFull = section.counting_camera_model.textOfFull;
        mStringMaximumCapacity = section.counting_camera_model.maximumCapacity;
        mMaxCount = section.counting_camera_model.maxCount;
        mFont = section.counting_camera_model.font;
        mTextColor = section.counting_camera_model.textColor;

        mBackgroundColor = section.counting_camera_model.backgroundColor;
        mBackgroundImage = section.counting_camera_model.backgroundImage;

        Log.i(LOG_TAG, "initUI mStringCanEnter:" + mStringCanEnter);
        Log.i(LOG_TAG, "initUI mStringCanNotEnter:" + mStringCanNotEnter);
        Log.i(LOG_TAG, "initUI mStringMaximumCapacity:" + mStringMaximumCapacity);
        Log.i(LOG_TAG, "initUI mFont:" + mFont);
        Log.i(LOG_TAG, "initUI mMaxCount:" + mMaxCount);

        // The error icon view is created before the shape branches, and each branch gives it its
        // own size.
        ImageView errorImageView = new ImageView(mActivity);
        errorImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);


        // A parse or read failure is only printed, and the SVG fields then stay null.
        try {
            mSvgError = SVG.getFromAsset(mActivity.getAssets(), "counting_error.svg");
            mSvgEnter = SVG.getFromAsset(mActivity.getAssets(), "counting_enter.svg");
            mSvgBlock = SVG.getFromAsset(mActivity.getAssets(), "counting_block.svg");
        } catch (SVGParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        int layout_width = layoutParam.width;
        int layout_height = layoutParam.height;

        int width;
        int height;

        // width becomes the longer side and height the shorter one: 1920x1080 and 1080x1920 both
        // give width 1920 and height 1080.
        if (layout_width > layout_height) {
            width = layout_width;
            height = layout_height;
        } else {
            width = layout_height;
            height = layout_width;
        }

        mErrorLayout = new LinearLayout(mActivity);

        mErrorCamera = new TextView(mActivity);
        mErrorCamera.setText("VIVOTEK SC813x");

        mErrorText = new TextView(mActivity);

        mErrorText.setTypeface(mErrorText.getTypeface(), Typeface.BOLD);
        LinearLayout.LayoutParams countingErrorTextLayoutPrams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        countingErrorTextLayoutPrams.gravity = Gravity.CENTER;
        mErrorText.setLayoutParams(countingErrorTextLayoutPrams);
        mErrorCamera.setLayoutParams(countingErrorTextLayoutPrams);
        mErrorText.setGravity(Gravity.CENTER);
        mErrorCamera.setGravity(Gravity.CENTER);
        mErrorCamera.setTextColor(getResources().getColor(R.color.counting_grey));
        mErrorText.setTextColor(getResources().getColor(R.color.counting_grey));


        boolean useVerticallayout = true;

        LinearLayout.LayoutParams cameraTextLayoutPrams;

        // Square when the sides differ by less than 20% of the longer one: 1000x900 differs by
        // 100, under 200, so it is square; 1000x700 differs by 300 and goes to a rectangle branch.
        if (Math.abs(layout_width - layout_height) < width * 0.2f) {
            Log.i(LOG_TAG, "initUI square layout");
            // The error icon side is 338/1080 of the shorter side: for 1000x900 it is 900 * 338 /
            // 1080 = 281 px.
            int svgWidth = height * 338 / 1080;
            FrameLayout.LayoutParams errorImageViewLayoutPrams = new FrameLayout.LayoutParams(
                    svgWidth,
                    svgWidth);
            errorImageViewLayoutPrams.gravity = Gravity.CENTER;
            errorImageView.setLayoutParams(errorImageViewLayoutPrams);

            mBmpSvgError = Bitmap.createBitmap(svgWidth, svgWidth, Bitmap.Config.ARGB_8888);
            Canvas errorcanvas = new Canvas(mBmpSvgError);
            mSvgError.renderToCanvas(errorcanvas);
            errorImageView.setImageBitmap(mBmpSvgError);

            m_counting_camera_layout = (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.counting_camera_square, null);
            m_layout_top = (LinearLayout) m_counting_camera_layout.findViewById(R.id.layout_top);
            m_img_percent = (ImageView) m_counting_camera_layout.findViewById(R.id.img_percent);
            m_text_current_count = (TextView) m_counting_camera_layout.findViewById(R.id.text_current_count);
            m_text_max_count_desc = (TextView) m_counting_camera_layout.findViewById(R.id.text_max_count_desc);
            m_text_enter = (TextView) m_counting_camera_layout.findViewById(R.id.text_enter);
            m_img_enter = (ImageView) m_counting_camera_layout.findViewById(R.id.img_enter);

            // The square fills the shorter side: for 1000x900 the inner layout is 900x900 with
            // m_scale 900 / 1080 = 0.833; for 900x1000 layout_width 900 gives the same.
            if (layout_width > layout_height) {
                Log.i(LOG_TAG, "initUI square layout fill height");
                m_scale = height / 1080f;
                FrameLayout.LayoutParams square_params = new FrameLayout.LayoutParams(
                        height,
                        height);
                square_params.gravity = Gravity.CENTER;
                m_counting_camera_layout.setLayoutParams(square_params);
            } else {
                Log.i(LOG_TAG, "initUI square layout fill width");
                m_scale = layout_width / 1080f;
                FrameLayout.LayoutParams square_params = new FrameLayout.LayoutParams(
                        layout_width,
                        layout_width);
                square_params.gravity = Gravity.CENTER;
                m_counting_camera_layout.setLayoutParams(square_params);
            }

            // Design sizes based on 1080 are scaled: at 0.833, padding 80 becomes 66 px and the
            // enter image 330 becomes 274 px.
            int padding = (int) (80 * m_scale);
            m_counting_camera_layout.setPadding(padding, 0, padding, 0);

            padding = (int) (115 * m_scale);
            mErrorLayout.setPadding(padding, 0, padding, 0);


            int marginTop = (int) (110 * m_scale);
            LinearLayout.LayoutParams layoutTopParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutTopParams.topMargin = marginTop;
            m_layout_top.setLayoutParams(layoutTopParams);

            int imgWidth = (int) (180 * m_scale);
            LinearLayout.LayoutParams imgPercentParams = new LinearLayout.LayoutParams(imgWidth, imgWidth);
            imgPercentParams.rightMargin = (int) (40 * m_scale);
            m_img_percent.setLayoutParams(imgPercentParams);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textParams.topMargin = (int) (180 * m_scale);
            textParams.bottomMargin = (int) (50 * m_scale);
            m_text_enter.setLayoutParams(textParams);

            imgWidth = (int) (330 * m_scale);
            LinearLayout.LayoutParams imgEnterParams = new LinearLayout.LayoutParams(imgWidth, imgWidth);
            m_img_enter.setLayoutParams(imgEnterParams);

            // Enter and block bitmaps share the image size, so swapping them in updateCount never
            // changes the layout.
            mBmpSvgEnter = Bitmap.createBitmap(imgWidth, imgWidth, Bitmap.Config.ARGB_8888);
            Canvas enterCanvas = new Canvas(mBmpSvgEnter);
            mSvgEnter.renderToCanvas(enterCanvas);

            mBmpSvgBlock = Bitmap.createBitmap(imgWidth, imgWidth, Bitmap.Config.ARGB_8888);
            Canvas blockCanvas = new Canvas(mBmpSvgBlock);
            mSvgBlock.renderToCanvas(blockCanvas);

            //text
            m_text_current_count.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (60 * m_scale));
            m_text_max_count_desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (45 * m_scale));
            m_text_enter.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (85 * m_scale));

            cameraTextLayoutPrams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            cameraTextLayoutPrams.gravity = Gravity.CENTER;
            cameraTextLayoutPrams.topMargin = (int) (35 * m_scale);
            mErrorCamera.setLayoutParams(cameraTextLayoutPrams);

            mErrorCamera.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (65 * m_scale));
            mErrorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (65 * m_scale));
        } else if (layout_width > layout_height) {
            // Wide slots get a horizontal layout with the error texts beside the icon.
            Log.i(LOG_TAG, "initUI horizontal rectangle layout");
            //horizontal layout
            m_counting_camera_layout = (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.counting_camera_horizontal, null);
            m_img_percent = (ImageView) m_counting_camera_layout.findViewById(R.id.img_percent);
            m_text_current_count = (TextView) m_counting_camera_layout.findViewById(R.id.text_current_count);
            m_text_max_count_desc = (TextView) m_counting_camera_layout.findViewById(R.id.text_max_count_desc);
            m_layout_enter = (LinearLayout) m_counting_camera_layout.findViewById(R.id.layout_enter);
            m_text_enter = (TextView) m_counting_camera_layout.findViewById(R.id.text_enter);
            m_img_enter = (ImageView) m_counting_camera_layout.findViewById(R.id.img_enter);

            // Wider than 2:1 fills the height with a 2h x h layout and m_scale h/1080; otherwise
            // it fills the width with w x w/2 and m_scale w/1920. Example: 1920x800 (ratio 2.4)
            // gives 1600x800 at 0.741, and 1600x1000 (ratio 1.6) gives 1600x800 at 0.833.
            float aspectRadio = (float) layout_width / (float) layout_height;

            // 2:1
            if (aspectRadio > 2.0f) {
                Log.i(LOG_TAG, "initUI horizontal rectangle layout 1 fill height");
                m_scale = layoutParam.height / 1080f;
                FrameLayout.LayoutParams rectangle_params = new FrameLayout.LayoutParams(
                        layoutParam.height * 2,
                        layoutParam.height);
                int region_height = (int) (layoutParam.width * m_scale / 2);
                Log.i(LOG_TAG, "region_height actual height:" + region_height);
                rectangle_params.gravity = Gravity.CENTER;
                m_counting_camera_layout.setLayoutParams(rectangle_params);
            } else {
                Log.i(LOG_TAG, "initUI horizontal rectangle layout 2 fill width");
                m_scale = layoutParam.width / 1920f;
                FrameLayout.LayoutParams rectangle_params = new FrameLayout.LayoutParams(
                        layoutParam.width,
                        layoutParam.width / 2);
                rectangle_params.gravity = Gravity.CENTER;
                m_counting_camera_layout.setLayoutParams(rectangle_params);
            }

            int padding = (int) (130 * m_scale);
            m_counting_camera_layout.setPadding(padding, 0, padding, 0);

            padding = (int) (150 * m_scale);
            mErrorLayout.setPadding(padding, 0, padding, 0);

            // The error icon uses the same 338 design pixels as the other shapes, now scaled by
            // m_scale.
            int svgWidth = (int) (338 * m_scale);
            FrameLayout.LayoutParams errorImageViewLayoutPrams = new FrameLayout.LayoutParams(
                    svgWidth,
                    svgWidth);
            errorImageViewLayoutPrams.gravity = Gravity.CENTER;
            errorImageView.setLayoutParams(errorImageViewLayoutPrams);

            mBmpSvgError = Bitmap.createBitmap(svgWidth, svgWidth, Bitmap.Config.ARGB_8888);
            Canvas errorcanvas = new Canvas(mBmpSvgError);
            mSvgError.renderToCanvas(errorcanvas);
            errorImageView.setImageBitmap(mBmpSvgError);

            int imgWidth = (int) (290 * m_scale);
            LinearLayout.LayoutParams paramsPercent = new LinearLayout.LayoutParams(imgWidth, imgWidth);
            m_img_percent.setLayoutParams(paramsPercent);

            LinearLayout.LayoutParams countTextLayoutPrams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // The margin passes through dpToPixel, which divides by the screen density, before
            // scaling: density 2.0 and m_scale 0.833 give (int)(25 * 0.833) = 20 px.
            countTextLayoutPrams.leftMargin = (int) (dpToPixel(50) * m_scale);

            // Both count texts get the same LayoutParams object, so they share one left margin.
            m_text_current_count.setLayoutParams(countTextLayoutPrams);

            m_text_max_count_desc.setLayoutParams(countTextLayoutPrams);


            countTextLayoutPrams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);


            countTextLayoutPrams.topMargin = (int) (dpToPixel(50) * m_scale);

            m_layout_enter.setLayoutParams(countTextLayoutPrams);


            imgWidth = (int) (480 * m_scale);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(imgWidth, imgWidth);
            m_img_enter.setLayoutParams(params2);

            mBmpSvgEnter = Bitmap.createBitmap(imgWidth, imgWidth, Bitmap.Config.ARGB_8888);
            Canvas enterCanvas = new Canvas(mBmpSvgEnter);
            mSvgEnter.renderToCanvas(enterCanvas);

            mBmpSvgBlock = Bitmap.createBitmap(imgWidth, imgWidth, Bitmap.Config.ARGB_8888);
            Canvas blockCanvas = new Canvas(mBmpSvgBlock);
            mSvgBlock.renderToCanvas(blockCanvas);

            countTextLayoutPrams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            countTextLayoutPrams.rightMargin = (int) (dpToPixel(100) * m_scale);

            countTextLayoutPrams.weight = 1;

            m_text_enter.setLayoutParams(countTextLayoutPrams);

            // Text sizes derive from 90 design pixels: at m_scale 0.833 the base is 75 px, the
            // capacity text (int)(75 / 1.75) = 42, the enter text (int)97.5 = 97 and the error
            // texts (int)73.1 = 73.
            float textSize = 90 * m_scale;

            m_text_max_count_desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (textSize / 1.75));
            m_text_current_count.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize));
            m_text_enter.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (textSize * 1.3));

            mErrorCamera.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (textSize * 1.3 * 0.75));
            mErrorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (textSize * 1.3 * 0.75));


            // Makes the final assembly put the error texts in a column beside the icon instead of
            // under it.
            useVerticallayout = false;
        } else {
            // Tall and near-square-but-taller slots that are not square get a vertical layout.
            Log.i(LOG_TAG, "initUI vertical rectangle layout");
            //vertical layout
            m_counting_camera_layout = (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.counting_camera_vertical, null);
            m_img_percent = (ImageView) m_counting_camera_layout.findViewById(R.id.img_percent);
            m_text_current_count = (TextView) m_counting_camera_layout.findViewById(R.id.text_current_count);
            m_text_max_count_desc = (TextView) m_counting_camera_layout.findViewById(R.id.text_max_count_desc);
            m_text_enter = (TextView) m_counting_camera_layout.findViewById(R.id.text_enter);
            m_img_enter = (ImageView) m_counting_camera_layout.findViewById(R.id.img_enter);


            // A ratio above 1:2 fills the height with h/2 x h and m_scale h/1080; otherwise it
            // fills the width with w x 2w and m_scale w/540. Example: 700x1000 (0.7) gives
            // 500x1000 at 0.926, and 400x1000 (0.4) gives 400x800 at 0.741.
            float aspectRadio = (float) layout_width / (float) layout_height;

            // 1:2
            if (aspectRadio > 0.5f) {
                m_scale = layoutParam.height / 1080f;
                Log.i(LOG_TAG, "initUI vertical rectangle layout fill height m_scale:" + m_scale);
                FrameLayout.LayoutParams rectangle_params = new FrameLayout.LayoutParams(
                        layoutParam.height / 2,
                        layoutParam.height);
                rectangle_params.gravity = Gravity.CENTER;
                m_counting_camera_layout.setLayoutParams(rectangle_params);

            } else {
                m_scale = layoutParam.width / 540f;
                Log.i(LOG_TAG, "initUI vertical rectangle layout fill width");
                FrameLayout.LayoutParams rectangle_params = new FrameLayout.LayoutParams(
                        layoutParam.width,
                        layoutParam.width * 2);
                rectangle_params.gravity = Gravity.CENTER;
                m_counting_camera_layout.setLayoutParams(rectangle_params);
            }

            int svgWidth = (int) (338 * m_scale);

            FrameLayout.LayoutParams errorImageViewLayoutPrams = new FrameLayout.LayoutParams(
                    svgWidth,
                    svgWidth);
            errorImageViewLayoutPrams.gravity = Gravity.CENTER;
            errorImageView.setLayoutParams(errorImageViewLayoutPrams);

            mBmpSvgError = Bitmap.createBitmap(svgWidth, svgWidth, Bitmap.Config.ARGB_8888);
            Canvas errorcanvas = new Canvas(mBmpSvgError);
            mSvgError.renderToCanvas(errorcanvas);
            errorImageView.setImageBitmap(mBmpSvgError);

            int padding = (int) (50 * m_scale);
            m_counting_camera_layout.setPadding(padding, 0, padding, 0);

            padding = (int) (50 * m_scale);
            mErrorLayout.setPadding(padding, 0, padding, 0);


            int imgWidth = (int) (170 * m_scale);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imgWidth, imgWidth);
            // The top margin is 40% of the image side: 170 at 0.926 is 157 px, so the margin is 62
            // px.
            params.topMargin = (int) (imgWidth * 0.4);
            m_img_percent.setLayoutParams(params);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // As in the horizontal branch, these margins are divided by density before scaling.
            textParams.topMargin = (int) (dpToPixel(8) * m_scale);
            m_text_current_count.setLayoutParams(textParams);
            m_text_max_count_desc.setLayoutParams(textParams);


            textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            textParams.topMargin = (int) (dpToPixel(70) * m_scale);
            textParams.bottomMargin = (int) (dpToPixel(60) * m_scale);
            m_text_enter.setLayoutParams(textParams);

            imgWidth = (int) (350 * m_scale);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(imgWidth, imgWidth);
            m_img_enter.setLayoutParams(params2);

            mBmpSvgEnter = Bitmap.createBitmap(imgWidth, imgWidth, Bitmap.Config.ARGB_8888);
            Canvas enterCanvas = new Canvas(mBmpSvgEnter);
            mSvgEnter.renderToCanvas(enterCanvas);

            mBmpSvgBlock = Bitmap.createBitmap(imgWidth, imgWidth, Bitmap.Config.ARGB_8888);
            Canvas blockCanvas = new Canvas(mBmpSvgBlock);
            mSvgBlock.renderToCanvas(blockCanvas);

            //text
            m_text_current_count.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (60 * m_scale));
            m_text_max_count_desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (38 * m_scale));
            m_text_enter.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (82 * m_scale));

            // Error texts are 70% of the enter text size.
            mErrorCamera.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (82 * m_scale * 0.7));
            mErrorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (82 * m_scale * 0.7));

        }

        // Steps shared by all three shapes follow.
        m_text_max_count_desc.setText(mStringMaximumCapacity);
        Typeface font_type = mActivity.getFontType(mFont);
        // The font applies only when the activity resolves its name; setFontType makes the current
        // count bold.
        if (font_type != null) {
            setFontType(m_text_current_count, font_type);
            setFontType(m_text_enter, font_type);
            setFontType(m_text_max_count_desc, font_type);
        }
        // mTextColor must be a string Color.parseColor accepts, such as "#RRGGBB", or it throws
        // IllegalArgumentException; the current count's colour is left to updateCount, which sets
        // red or green.
        m_text_enter.setTextColor(Color.parseColor(mTextColor));
        m_text_max_count_desc.setTextColor(Color.parseColor(mTextColor));

        // The frame and the error overlay both take the full slot size through this same params
        // object.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(layoutParam.width, layoutParam.height);
        params.gravity = Gravity.CENTER;
        Log.i(LOG_TAG, "CountingCamera layoutParam.x:" + layoutParam.x);
        setLayoutParams(params);
        addView(m_counting_camera_layout);

        mErrorLayout.setBackgroundColor(mActivity.getResources().getColor(R.color.counting_black2));
        mErrorLayout.setLayoutParams(params);
        mErrorLayout.setGravity(Gravity.CENTER);

        mErrorLayout.addView(errorImageView);
        // Vertical: icon, label and message stacked; horizontal: icon on the left of a column
        // holding the two texts, 50 design pixels away.
        if (useVerticallayout) {
            mErrorLayout.setOrientation(LinearLayout.VERTICAL);
            mErrorLayout.addView(mErrorCamera);
            mErrorLayout.addView(mErrorText);
        } else {
            mErrorLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout errorLinearlayout = new LinearLayout(mActivity);

            cameraTextLayoutPrams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            cameraTextLayoutPrams.leftMargin = (int) (50 * m_scale);

            errorLinearlayout.setLayoutParams(cameraTextLayoutPrams);
            errorLinearlayout.setOrientation(LinearLayout.VERTICAL);
            errorLinearlayout.setGravity(Gravity.CENTER);

            errorLinearlayout.addView(mErrorCamera);
            errorLinearlayout.addView(mErrorText);

            mErrorLayout.addView(errorLinearlayout);
        }
        // The overlay stays hidden until a SHOW_ERROR message arrives; it is added after the
        // counting layout so it draws over it.
        mErrorLayout.setVisibility(View.GONE);
        addView(mErrorLayout);
        // A background image takes precedence over a colour; its path is relative to the current
        // playlist folder.
        if (mBackgroundImage != null && mBackgroundImage.length() > 0) {
            String imagePath = mActivity.getCurrentPlaylistFullPath() + "/" + mBackgroundImage;
            Drawable bgImage = MainActivity.instance().getDrawbleFromFile(imagePath);
            setBackground((bgImage));
        } else if (mBackgroundColor != null && mBackgroundColor.length() > 0) {
            setBackgroundColor(Color.parseColor(mBackgroundColor));
        }
    }

    /**
     * Applies the typeface, bold only for the view whose id matches m_text_current_count; a null
     * view is ignored.
     */
    private void setFontType(TextView text, Typeface font_type) {
        Log.i(LOG_TAG, "setFontType text:" + text + " font_type:" + font_type);
        if (text != null) {
            if (text.getId() == m_text_current_count.getId()) {
                Log.i(LOG_TAG, "setFontType set title to bold");
                text.setTypeface(font_type, Typeface.BOLD);
            } else {
                text.setTypeface(font_type);
            }
        }
    }

    /**
     * Divides by the activity's density and truncates: with density 2.0, dpToPixel(50) returns 25,
     * and with 1.5 it returns 33.
     */
    public int dpToPixel(float dp) {
        return (int) (dp / mActivity.getDensity());
    }

    /**
     * Created by a field initialiser during construction, so it handles messages on the looper of
     * the thread that builds the frame; senders copy the field to a local first, so a concurrent
     * stopHandle cannot null it between the check and the send.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg1 carries the count for update messages and the error kind for SHOW_ERROR.
            int value = msg.arg1;

            switch (msg.what) {
                case UPDATE_CURRENT_COUNT:
                    mCurrentCount = value;
                    Log.i(LOG_TAG, "handle UPDATE_CURRENT_COUNT mCurrentCount:" + mCurrentCount);
                    updateCount();
                    break;
                // Handled exactly like UPDATE_CURRENT_COUNT.
                case UPDATE_RESET_TIME_DEFAULT_VALUE:
                    mCurrentCount = value;
                    Log.i(LOG_TAG, "handle UPDATE_RESET_TIME_DEFAULT_VALUE mCurrentCount:" + mCurrentCount);
                    updateCount();
                    break;
                // obj holds the host text, or nothing for the no-camera error. An arg1 matching no
                // error kind, such as 0 from an unrecognised failure message, still shows the
                // overlay but keeps the previous text.
                case SHOW_ERROR:
                    String host = (String) msg.obj;
                    Log.i(LOG_TAG, "handle SHOW_ERROR host:" + host + " msg.arg1:" + msg.arg1);
                    mErrorLayout.setVisibility(View.VISIBLE);
                    if (msg.arg1 == ERROR_IP) {
                        mErrorText.setText(getResources().getText(R.string.network_connection_failed));
                    } else if (msg.arg1 == ERROR_ACCOUNT_PASSWORD) {
                        mErrorText.setText(getResources().getText(R.string.login_failed));
                    } else if (msg.arg1 == ERROR_RULENAME) {
                        Log.i(LOG_TAG, "handle SHOW_ERROR ERROR_RULENAME host:" + host);
                        // The rule error puts the host and the quoted rule name on a second line.
                        mErrorText.setText(getResources().getString(R.string.rule_not_found) + "\n" +host);
                    } else if (msg.arg1 == ERROR_NO_CAMERA) {
                        mErrorText.setText(getResources().getText(R.string.no_camera_setting));
                    }
                    break;
                // Hides the overlay; obj is only logged.
                case HIDE_ERROR:
                    host = (String) msg.obj;
                    Log.i(LOG_TAG, "handle HIDE_ERROR host:" + host);
                    mErrorLayout.setVisibility(View.GONE);
                    break;
                // Continues the constructor's deferred merge on the handler's thread once a reset
                // has finished.
                case RESET_CAMERA_DONE:
                    Log.i(LOG_TAG, "handle RESET_CAMERA_DONE");
                    doAfterResetCamera();
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Runs the teardown on a new thread: clears and disconnects the shared list, writes count as
     * the shared count and posts RESET_CAMERA_DONE. If stopHandle has already run, the message is
     * dropped and the merge never happens.
     */
    private void resetCamera(final int count) {
        new Thread() {
            @Override
            public void run() {
                Log.i(LOG_TAG, "resetCamera");
                clearCamera();
                CountingCamera.instance().setCount(count);
                Message message = new Message();
                message.what = RESET_CAMERA_DONE;
                Handler handler = mHandler;
                if (handler != null) {
                    handler.sendMessage(message);
                }
            }
        }.start();
    }

    /**
     * Under the shared list's lock, disconnects each connected client through MainActivity and
     * drops its reference, then empties the list; clients that exist but are not connected go with
     * their entries. Besides resetCamera, testRulename calls it when a rule is missing, which
     * empties the list for every camera.
     */
    private void clearCamera() {
        Log.i(LOG_TAG, "clearCamera");
        synchronized (CountingCamera.instance().cameraSettingArrayList) {
        for (CameraSetting setting : CountingCamera.instance().cameraSettingArrayList) {
            Log.i(LOG_TAG, "resetCamera setting.cameraClient:" + setting.cameraClient2);
            if (setting.cameraClient2 != null) {
                Log.i(LOG_TAG, "resetCamera setting.isConnected:" + setting.isConnected + " url:" + setting.url);
                if (setting.isConnected) {
                    MainActivity.instance().testWebSocketDisconnect(setting.cameraClient2);
                    setting.cameraClient2 = null;
                }
            }
        }
        CountingCamera.instance().cameraSettingArrayList.clear();
        }
    }

    /**
     * Builds a window from the same time yesterday to now and calls testRulename with
     * isTestWebsocket true; on that path a found rule leads straight to connectWebSocket, so the
     * window goes unused.
     */
    private void testWebSocket(CameraSetting global_setting) {
        SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date date = new Date();
        String endTime = dateFormat1.format(date);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        String startTime = dateFormat1.format(cal.getTime());
        testRulename(global_setting.url, global_setting.account, global_setting.password, global_setting.ruleName, startTime, endTime, global_setting, true);
    }

    /**
     * Only the host of the URL is passed on, so scheme, port and path are dropped; a URL that
     * cannot be parsed is printed and nothing connects.
     */
    public void connectWebSocket(CameraSetting global_setting) {
        URL url2;
        try {
            url2 = new URL(global_setting.url);
            String host = url2.getHost();
            Log.i(LOG_TAG, "testWebSocket host:" + host + " global_setting.ruleName:" + global_setting.ruleName);
            MainActivity.instance().testWebSocket(global_setting.account, global_setting.password, host, 0, 0, global_setting.ruleName, global_setting);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies mCurrentCount to the texts, icon and progress image under mSyncObject, so it never
     * interleaves with stopHandle.
     */
    private void updateCount() {

        synchronized (mSyncObject) {
            if (mMaxCount > 0) {
                // Integer percentage: capacity 50 and count 37 give 3700 / 50 = 74; count 60 gives
                // 120, clamped to 100; count -3 gives -6, clamped to 0.
                int percent = mCurrentCount * 100 / mMaxCount;
                if (percent > 100) {
                    percent = 100;
                }

                if (percent < 0) {
                    percent = 0;
                }

                // Full means a count at or above capacity: with capacity 50, count 50 shows the
                // full text in red with the block icon, while count 49 (98%) shows 49 in green
                // with the enter icon.
                if (percent == 100) {
                    m_text_current_count.setText(mStringFull);
                    m_text_current_count.setTextColor(getResources().getColor(R.color.counting_red));
                    m_text_enter.setText(mStringCanNotEnter);
                    m_img_enter.setImageBitmap(mBmpSvgBlock);
                } else {
                    // A negative count below capacity displays as 0.
                    if(mCurrentCount >= 0) {
                        m_text_current_count.setText(mCurrentCount + "");
                    }else{
                        m_text_current_count.setText("0");
                    }
                    m_text_current_count.setTextColor(getResources().getColor(R.color.counting_green));
                    m_text_enter.setText(mStringCanEnter);
                    m_img_enter.setImageBitmap(mBmpSvgEnter);
                }

                // An empty full text hides the count view, and any other text shows it again.
                if (m_text_current_count.getText().toString().isEmpty()) {
                    m_text_current_count.setVisibility(View.GONE);
                } else {
                    m_text_current_count.setVisibility(View.VISIBLE);
                }

                // After clamping this always holds; the activity supplies the progress image for
                // the percentage.
                if (percent >= 0 && percent <= 100) {
                    Bitmap progressbar = mActivity.getProgressBitmap(percent);
                    m_img_percent.setImageBitmap(progressbar);
                }
            }
        }
    }


    /**
     * Nulls the handler so every later send from workers, callbacks and resetCamera is skipped,
     * unregisters from the shared instance and frees the bitmaps, all under mSyncObject so it
     * cannot land in the middle of updateCount.
     */
    public void stopHandle() {
        synchronized (mSyncObject) {
            mHandler = null;
            CountingCamera.instance().setHandler(null);
            recycle();
        }
    }


    /**
     * Stores the count locally and in the shared instance and posts the update, so it may be
     * called off the main thread; the views change only when the handler runs.
     */
    public void setCount(int count) {
        mCurrentCount = count;
        CountingCamera.instance().setCount(count);
        Message message = new Message();
        message.what = UPDATE_CURRENT_COUNT;
        message.arg1 = mCurrentCount;
        Handler handler = mHandler;
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    /**
     * On a new thread, fetches query_url plus "/VCA/Config/RE" and checks that the camera knows
     * the rule; a match for a camera that is not connected goes on to connectRestful or
     * connectWebSocket, and a miss empties the shared list and shows the rule error. http uses
     * OkHttp asynchronously, while https uses a blocking HttpsURLConnection on this thread.
     */
    private void testRulename(String query_url, String account, String password, String ruleName, String startTime, String endTime, CameraSetting global_setting, boolean isTestWebsocket) {
        new Thread() {
            @Override
            public void run() {
                // The scheme match is case-sensitive here; a URL starting with neither lowercase
                // prefix ends the thread with no request and no message.
                if (query_url.startsWith("http://")) {
                    final String credential = Credentials.basic(account, password);

                    // OkHttp calls the authenticator only after a 401 challenge and adds basic
                    // credentials then; if the server keeps refusing, OkHttp gives up with "Too
                    // many follow-up requests", which onFailure maps to a login error.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .authenticator(new Authenticator() {
                                @Override
                                public Request authenticate(Route route, Response response) throws IOException {
                                    Request responseCall = response.request().newBuilder()
                                            .header("Authorization", credential)
                                            .build();
                                    return responseCall;
                                }
                            })
                            .build();


                    String url = query_url + "/VCA/Config/RE";
                    URL url2;
                    try {
                        url2 = new URL(query_url);
                        String host = url2.getHost();

                        Request request = new Request.Builder()
                                .url(url)
                                .build();

                        // enqueue returns at once and the callback runs on an OkHttp thread, so
                        // this thread ends right after.
                        client.newCall(request).enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.d(LOG_TAG, "testRulename http onFailure: " + e.getMessage());
                                Message message = new Message();
                                message.what = SHOW_ERROR;
                                message.obj = host;
                                // String.valueOf turns a null message into "null"; a message
                                // matching neither prefix leaves arg1 at 0.
                                String errorMessage = String.valueOf(e.getMessage()).toLowerCase();
                                if (errorMessage.startsWith("failed to connect to")) {
                                    message.arg1 = ERROR_IP;
                                } else if (errorMessage.startsWith("too many follow-up requests")) {
                                    message.arg1 = ERROR_ACCOUNT_PASSWORD;
                                }
                                Handler handler = mHandler;
                                if (handler != null) {
                                    handler.sendMessage(message);
                                }
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    String json = response.body().string();
                                    Log.d(LOG_TAG, "testRulename http onResponse: " + json);


                                    // The search is literal: rule "Door1" needs "RuleName":"Door1"
                                    // with no space after the colon, so the same JSON with other
                                    // spacing counts as missing.
                                    boolean isRuleNameExist = json.contains("\"RuleName\":\"" + ruleName + "\"");
                                    Log.d(LOG_TAG, "testRulename http isRuleNameExist: " + isRuleNameExist);

                                    if (isRuleNameExist) {

                                        Log.d(LOG_TAG, "testRulename http global_setting.isConnected: " + global_setting.isConnected);
                                        // A camera that is already connected needs nothing more.
                                        if (!global_setting.isConnected) {
                                            if (!isTestWebsocket) {
                                                connectRestful(query_url, account, password, ruleName, startTime, endTime, global_setting, false);
                                            } else {
                                                connectWebSocket(global_setting);
                                            }
                                        }
                                    } else {
                                        // A missing rule empties the whole shared list before the
                                        // error is posted.
                                        clearCamera();
                                        Message message = new Message();
                                        message.what = SHOW_ERROR;
                                        message.obj = host + ": \"" + ruleName + "\"";
                                        message.arg1 = ERROR_RULENAME;
                                        Handler handler = mHandler;
                                        if (handler != null) {
                                            handler.sendMessage(message);
                                        }
                                    }

                                } else {
                                    Log.d(LOG_TAG, "testRulename http onResponse failed");
                                    int code = response.code();
                                    Log.d(LOG_TAG, "testRulename http onResponse failed code:" + code);
                                    Log.d(LOG_TAG, "testRulename http onResponse failed message:" + response.message());
                                    // Only 404 is shown, as a connection error; other failing
                                    // codes are only logged.
                                    if (code == 404) {
                                        Message message = new Message();
                                        message.what = SHOW_ERROR;
                                        message.obj = host;
                                        message.arg1 = ERROR_IP;
                                        Handler handler = mHandler;
                                        if (handler != null) {
                                            handler.sendMessage(message);
                                        }
                                    }
                                }
                                // Closing releases the connection; on success the body has already
                                // been read by string().
                                response.close();
                            }
                        });

                    } catch (MalformedURLException e) {
                        Log.i(LOG_TAG, "testRulename MalformedURLException:" + e.getMessage());
                        e.printStackTrace();
                    }
                } else if (query_url.startsWith("https://")) {
                    // Unlike the http path, the Authorization header is sent with the first
                    // request instead of after a challenge.
                    Log.i(LOG_TAG, "testRulename https query_url:" + query_url);
                    final String credential = Credentials.basic(account, password);
                    URL url;
                    URL url2;
                    String host = "";
                    HttpsURLConnection con = null;
                    String url_str = query_url + "/VCA/Config/RE";
                    try {
                        url2 = new URL(query_url);
                        host = url2.getHost();
                        url = new URL(url_str);
                        con = (HttpsURLConnection) url.openConnection();
                        con.setRequestProperty("Authorization", credential);
                        con.setRequestMethod("GET");
                        con.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:221.0) Gecko/20100101 Firefox/31.0");

                        con.setSSLSocketFactory(android.net.SSLCertificateSocketFactory.getInsecure(0, null));
                        HostnameVerifier hostnameVerifier = new CustomHostnameVerifier();
                        con.setHostnameVerifier(hostnameVerifier);

                        // getResponseCode sends the request and blocks until the status line
                        // arrives.
                        int responseCode = con.getResponseCode();
                        Log.i(LOG_TAG, "########################responseCode:" + responseCode);

                        // Each line is appended with " \n", so the literal rule search only fails
                        // on this account when the searched text is split across lines.
                        if (responseCode == HttpsURLConnection.HTTP_OK) { // 连接正常
                            InputStream is = con.getInputStream();// 得到输入流
                            BufferedReader br = new BufferedReader(new InputStreamReader(
                                    is, Charset.forName("UTF-8")));
                            String line = "";
                            StringBuilder sb = new StringBuilder();
                            while ((line = br.readLine()) != null) {
                                sb.append(line + " \n");
                            }
                            if (br != null) {
                                br.close();// 关闭缓冲流
                            }
                            String json = sb.toString();
                            Log.i(LOG_TAG, "testRulename json:" + json);

                            boolean isRuleNameExist = json.contains("\"RuleName\":\"" + ruleName + "\"");
                            Log.d(LOG_TAG, "testRulename http isRuleNameExist: " + isRuleNameExist);

                            if (isRuleNameExist) {
                                Log.d(LOG_TAG, "testRulename https global_setting.isConnected: " + global_setting.isConnected);
                                if (!global_setting.isConnected) {
                                    if (!isTestWebsocket) {
                                        connectRestful(query_url, account, password, ruleName, startTime, endTime, global_setting, false);
                                    } else {
                                        connectWebSocket(global_setting);
                                    }
                                }
                            } else {
                                clearCamera();
                                Message message = new Message();
                                message.what = SHOW_ERROR;
                                message.obj = host + ": \"" + ruleName + "\"";
                                message.arg1 = ERROR_RULENAME;
                                Handler handler = mHandler;
                                if (handler != null) {
                                    handler.sendMessage(message);
                                }
                            }

                        } else if (responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpsURLConnection.HTTP_NOT_FOUND) {
                            // 401 becomes a login error and 404 a connection error; other codes
                            // post nothing.
                            Message message = new Message();
                            message.what = SHOW_ERROR;
                            message.obj = host;
                            message.arg1 = responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED ? ERROR_ACCOUNT_PASSWORD : ERROR_IP;
                            Handler handler = mHandler;
                            if (handler != null) {
                                handler.sendMessage(message);
                            }
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (ProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        // MalformedURLException and ProtocolException are IOException subclasses
                        // caught above, so here host is already set and the same message mapping
                        // as the http path applies.
                        e.printStackTrace();
                        e.printStackTrace();
                        Message message = new Message();
                        message.what = SHOW_ERROR;
                        message.obj = host;
                        String errorMessage = String.valueOf(e.getMessage()).toLowerCase();
                        if (errorMessage.startsWith("failed to connect to")) {
                            message.arg1 = ERROR_IP;
                        } else if (errorMessage.startsWith("too many follow-up requests")) {
                            message.arg1 = ERROR_ACCOUNT_PASSWORD;
                        }
                        Handler handler = mHandler;
                        if (handler != null) {
                            handler.sendMessage(message);
                        }
                    } finally {
                        // The connection is released on every path, including after an exception.
                        if (con != null) {
                            con.disconnect();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Returns true only for a JSON object whose "Status" reads as 200 through getInt, which also
     * accepts the string "200"; null, empty text, invalid JSON, a missing key or any other status
     * give false, so {"Status":404} is false.
     */
    private boolean parseRule(String s) {
        if (s != null && s.length() > 0) {
            // Reading the jsonResponse
            JSONObject jObj = null;
            try {
                jObj = new JSONObject(s);
                if (jObj.has("Status")) {
                    int status = jObj.getInt("Status");
                    Log.i(LOG_TAG, "parseRule Status:" + status);
                    if (status == 200) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * On a new thread, fetches the camera's counting report between startTime and endTime and
     * hands the JSON with the credentials and setting to MainActivity.parseCameraRestfulJson, or
     * opens a socket when isTestWebsocket is true; both calls in this class pass false. Errors are
     * reported as in testRulename, except that an https 401 posts nothing.
     */
    public void connectRestful(String query_url, String account, String password, String ruleName, String startTime, String endTime, CameraSetting global_setting, boolean isTestWebsocket) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                if (query_url.toLowerCase().startsWith("http://")) {
                    final String credential = Credentials.basic(account, password);

                    OkHttpClient client = new OkHttpClient.Builder()
                            .authenticator(new Authenticator() {
                                @Override
                                public Request authenticate(Route route, Response response) throws IOException {
                                    Request responseCall = response.request().newBuilder()
                                            .header("Authorization", credential)
                                            .build();
                                    return responseCall;
                                }
                            })
                            .build();

                    long currentTime = (System.currentTimeMillis()) / 1000;

                    Calendar cal2 = Calendar.getInstance();
                    cal2.add(Calendar.DATE, -1);
                    long yesterday = (cal2.getTimeInMillis()) / 1000;

                    Log.i(LOG_TAG, "currentTime:" + currentTime);
                    Log.i(LOG_TAG, "yesterday:" + yesterday);
                    Log.i(LOG_TAG, "connectRestful http one day diff:" + (currentTime - yesterday));

                    // aggregation=86400 asks for one-day buckets; the times are inserted as given,
                    // in yyyy-MM-dd'T'HH:mm:ss form, without URL encoding.
                    String url = query_url + "/Stereo-Counting/cgi-bin/report_pull.cgi?starttime=" + startTime + "&endtime=" + endTime + "&aggregation=86400&format=json&lite=0&localtime=1&countingeventdb=0";
                    URL url2;
                    try {
                        url2 = new URL(query_url);
                        String host = url2.getHost();


                        Request request = new Request.Builder()
                                .url(url)
                                .build();

                        client.newCall(request).enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.d(LOG_TAG, "connectRestful http onFailure: " + e.getMessage());
                                Message message = new Message();
                                message.what = SHOW_ERROR;
                                message.obj = host;
                                String errorMessage = String.valueOf(e.getMessage()).toLowerCase();
                                if (errorMessage.startsWith("failed to connect to")) {
                                    message.arg1 = ERROR_IP;
                                } else if (errorMessage.startsWith("too many follow-up requests")) {
                                    message.arg1 = ERROR_ACCOUNT_PASSWORD;
                                }
                                Handler handler = mHandler;
                                if (handler != null) {
                                    handler.sendMessage(message);
                                }
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    String json = response.body().string();
                                    Log.d(LOG_TAG, "connectRestful http onResponse: " + json);

                                    // With false the report is parsed by the activity; with true
                                    // the report only served as a reachability check before the
                                    // socket.
                                    if (!isTestWebsocket) {
                                        MainActivity.instance().parseCameraRestfulJson(query_url, account, password, json, ruleName, global_setting);
                                    } else {
                                        connectWebSocket(global_setting);
                                    }
                                } else {
                                    Log.d(LOG_TAG, "connectRestful http onResponse failed");
                                    int code = response.code();
                                    Log.d(LOG_TAG, "connectRestful http onResponse failed code:" + code);
                                    Log.d(LOG_TAG, "connectRestful http onResponse failed message:" + response.message());
                                    // As in testRulename, only 404 is shown and other codes are
                                    // logged.
                                    if (code == 404) {
                                        Message message = new Message();
                                        message.what = SHOW_ERROR;
                                        message.obj = host;
                                        message.arg1 = ERROR_IP;
                                        Handler handler = mHandler;
                                        if (handler != null) {
                                            handler.sendMessage(message);
                                        }
                                    }
                                }
                                response.close();
                            }
                        });

                    } catch (MalformedURLException e) {
                        Log.i(LOG_TAG, "connectRestful MalformedURLException:" + e.getMessage());
                        e.printStackTrace();
                    }

                } else if (query_url.toLowerCase().startsWith("https://")) {
                    // Sends the Authorization header with the first request, as in testRulename.
                    Log.i(LOG_TAG, "connectRestful https query_url:" + query_url);
                    final String credential = Credentials.basic(account, password);
                    URL url;
                    URL url2;
                    HttpsURLConnection con = null;
                    // Stays -1 until the server answers.
                    int responseCode = -1;
                    String host = "";

                    String urlStr = query_url + "/Stereo-Counting/cgi-bin/report_pull.cgi?starttime=" + startTime + "&endtime=" + endTime + "&aggregation=86400&format=json&lite=0&localtime=1&countingeventdb=0";
                    try {
                        url2 = new URL(query_url);
                        host = url2.getHost();


                        url = new URL(urlStr);
                        con = (HttpsURLConnection) url.openConnection();
                        con.setRequestProperty("Authorization", credential);
                        con.setRequestMethod("GET");
                        con.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:221.0) Gecko/20100101 Firefox/31.0");

                        con.setSSLSocketFactory(android.net.SSLCertificateSocketFactory.getInsecure(0, null));
                        HostnameVerifier hostnameVerifier = new CustomHostnameVerifier();
                        con.setHostnameVerifier(hostnameVerifier);

                        responseCode = con.getResponseCode();
                        Log.i(LOG_TAG, "########################connectRestful responseCode:" + responseCode);

                        if (responseCode == HttpsURLConnection.HTTP_OK) { // 连接正常
                            InputStream is = con.getInputStream();// 得到输入流
                            BufferedReader br = new BufferedReader(new InputStreamReader(
                                    is, Charset.forName("UTF-8")));
                            String line = "";
                            StringBuilder sb = new StringBuilder();
                            while ((line = br.readLine()) != null) {
                                sb.append(line + " \n");
                            }
                            if (br != null) {
                                br.close();// 关闭缓冲流
                            }
                            String json = sb.toString();
                            Log.d(LOG_TAG, "connectRestful Https onResponse: " + json);

                            Log.d(LOG_TAG, "connectRestful Https isTestWebsocket: " + isTestWebsocket);

                            if (!isTestWebsocket) {
                                MainActivity.instance().parseCameraRestfulJson(query_url, account, password, json, ruleName, global_setting);
                            } else {

                                connectWebSocket(global_setting);
                            }

                        } else if (responseCode == HttpsURLConnection.HTTP_NOT_FOUND) {
                            // Only 404 is reported here; 401 and other codes leave the overlay as
                            // it is.
                            Message message = new Message();
                            message.what = SHOW_ERROR;
                            message.obj = host;
                            message.arg1 = ERROR_IP;
                            Handler handler = mHandler;
                            if (handler != null) {
                                handler.sendMessage(message);
                            }
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (ProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        // host is already set here, because failures parsing query_url are caught
                        // above as MalformedURLException.
                        e.printStackTrace();
                        Message message = new Message();
                        message.what = SHOW_ERROR;
                        message.obj = host;
                        String errorMessage = String.valueOf(e.getMessage()).toLowerCase();
                        if (errorMessage.startsWith("failed to connect to")) {
                            message.arg1 = ERROR_IP;
                        } else if (errorMessage.startsWith("too many follow-up requests")) {
                            message.arg1 = ERROR_ACCOUNT_PASSWORD;
                        }
                        Handler handler = mHandler;
                        if (handler != null) {
                            handler.sendMessage(message);
                        }
                    } finally {
                        // The connection is released on every path, including after an exception.
                        if (con != null) {
                            con.disconnect();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Recycles the three icon bitmaps and nulls each field, so a second call does nothing.
     */
    public void recycle() {
        Log.i(LOG_TAG, "recycle");
        if (mBmpSvgBlock != null) {
            mBmpSvgBlock.recycle();
            mBmpSvgBlock = null;
        }
        if (mBmpSvgEnter != null) {
            mBmpSvgEnter.recycle();
            mBmpSvgEnter = null;
        }
        if (mBmpSvgError != null) {
            mBmpSvgError.recycle();
            mBmpSvgError = null;
        }
    }
}
