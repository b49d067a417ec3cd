/*
 * Wraps a web view region of a page and, in kiosk mode, lays a transparent touch layer and two
 * draggable buttons over it that switch the frame between its original rectangle and the whole
 * screen. The constructor records the original size and position from the layout params, and
 * addKioskButtons must run before any control-bar or full-screen method, because those use the
 * views it creates. Touches on the overlay go first to whichever web views were set; a single tap
 * then toggles the button bar and a double tap toggles full screen. Two Handlers run delayed
 * tasks: the bar hides after 3 seconds, and the activity is notified 5 seconds after a button is
 * released.
 */
package com.obnebex.novods.widget;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.MyAbsoluteLayout;
import com.obnebex.novods.PageActivity;
import com.obnebex.novods.R;
import com.obnebex.novods.model.Section;

public class WebFrame extends FrameLayout {

    /**
     * Always this; the layout, front-ordering and visibility calls in fullScreen and resetSceen go
     * through it.
     */
    private final WebFrame mContainer;
    private final PageActivity m_Activity;
    /**
     * This one params object is changed in place by fullScreen and resetSceen and then applied
     * again, and its height is the base for every button margin.
     */
    private final MyAbsoluteLayout.LayoutParams m_layoutParam;
    /**
     * The four original values are read once in the constructor so resetSceen can restore the
     * frame's first rectangle.
     */
    private final int mOrgWidth;
    private final int mOrgHeight;
    private final int mOrgX;
    private final int mOrgY;
    private final int m_section_index;
    /**
     * Only the value "kiosk" makes addKioskButtons build the overlay and buttons.
     */
    private String mDisplayMode;
    /**
     * True while the buttons are shown; a single tap on the overlay flips it through
     * showControlBar or hideControlBar.
     */
    private boolean mIsControlbarShow;
    /**
     * Guards fullScreen and resetSceen so each acts only when the state really changes.
     */
    private boolean mIsFullScreen;
    private FrameLayout m_transparent_frame;
    private ImageView mImageFullLeft;
    private ImageView mImageFullRight;
    private boolean mShowBack;
    private ImageView mImagePreviousPage;
    /**
     * Measured button heights, 0 until a layout pass reports a nonzero height; used to centre a
     * button that has no dragged position.
     */
    private int mHeightOfLayoutLeft;
    private int mHeightOfLayoutRight;
    /**
     * Button positions after a drag, stored as top margin divided by frame height so they scale
     * with size; 0.25 gives 100 px in a 400 px frame and 270 px in a 1080 px screen.
     */
    private float mLayoutParamsLeftPercent;
    private float mLayoutParamsRightPercent;
    private String LOG_TAG = "WebFrame";
    private CustomWebView mCustomWebView;
    private DefaultWebView mDefaultWebView;

    public WebFrame(@NonNull final Context context, final String displayMode, Section section
            , MyAbsoluteLayout.LayoutParams layoutParams) {
        super(context);
        mContainer = this;
        mDisplayMode = displayMode;
        m_section_index = section.Index;
        // The context must be a PageActivity, since the cast throws otherwise; its screen size,
        // widget and kiosk methods are used throughout.
        m_Activity = (PageActivity) context;
        m_layoutParam = layoutParams;
        // The params are applied before their values are copied, so the frame starts at exactly
        // the recorded rectangle.
        this.setLayoutParams(layoutParams);
        mOrgWidth = m_layoutParam.width;
        mOrgHeight = m_layoutParam.height;
        mOrgX = m_layoutParam.x;
        mOrgY = m_layoutParam.y;
    }


    /**
     * Does nothing unless the display mode is "kiosk". paramsLeft is used only to place the back
     * button, which is added only when showBack is true.
     */
    public void addKioskButtons(boolean showBack, ImageView imagePreviousPage, FrameLayout.LayoutParams paramsLeft) {

        if (mDisplayMode != null &&
                mDisplayMode.equals("kiosk")) {
            mShowBack = showBack;
            mImagePreviousPage = imagePreviousPage;
            m_transparent_frame = new FrameLayout(m_Activity);
            m_transparent_frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(LOG_TAG, "m_transparent_frame onclick");
                    if (mIsControlbarShow) {
                        hideControlBar();
                    } else {
                        showControlBar();
                    }
                }
            });
            // Consumes every event by returning true, so the overlay's click listener runs only
            // through the performClick call on ACTION_UP.
            m_transparent_frame.setOnTouchListener(new View.OnTouchListener() {
                boolean isDoubleTap;
                private long mLastTapDownTime;
                private long mTapDownTime;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.i(LOG_TAG, "m_transparent_frame onTouch mCustomWebView:" + mCustomWebView
                            + " mDefaultWebView:" + mDefaultWebView);
                    // Events are passed on by hand because this overlay sits above the web views
                    // and would otherwise keep them from the page.
                    if (mCustomWebView != null) {
                        mCustomWebView.onTouchEvent(event);
                    }
                    if (mDefaultWebView != null) {
                        mDefaultWebView.onTouchEvent(event);
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Log.i(LOG_TAG, "m_transparent_frame ACTION_DOWN");
                            isDoubleTap = false;
                            mTapDownTime = System.currentTimeMillis();
                            // Two presses less than 300 ms apart count as a double tap: presses at
                            // 1000 and 1250 ms give 250, which toggles full screen and stops the
                            // next release from toggling the bar. The last press time starts at 0,
                            // so the first press never qualifies.
                            if (mTapDownTime - mLastTapDownTime < 300) {
                                Log.i(LOG_TAG, "m_transparent_frame double tap");
                                isDoubleTap = true;
                                // performClick runs the button's listener even while the button is
                                // hidden.
                                mImageFullLeft.performClick();
                            }
                            // Each press replaces the stored time, so every quick press after the
                            // first in a run counts as another double tap.
                            mLastTapDownTime = mTapDownTime;
                            break;
                        case MotionEvent.ACTION_UP:
                            Log.i(LOG_TAG, "m_transparent_frame ACTION_UP");
                            if (!isDoubleTap) {
                                m_transparent_frame.performClick();
                            }
                            break;
                    }

                    return true;
                }
            });
            mImageFullLeft = new ImageView(m_Activity);
            mImageFullLeft.setImageResource(R.drawable.full_screen_left_state);
            mImageFullLeft.setClickable(true);
            mImageFullRight = new ImageView(m_Activity);
            mImageFullRight.setImageResource(R.drawable.full_screen_state);
            mImageFullRight.setClickable(true);
            // Both buttons start hidden and appear only through showControlBar.
            mImageFullLeft.setVisibility(GONE);
            mImageFullRight.setVisibility(GONE);
            mImageFullLeft.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The choice follows the activity's full-screen flag, not this frame's own
                    // field.
                    if (m_Activity.getIsFullScreenMode()) {
                        resetSceen();
                    } else {
                        fullScreen();
                    }
                }
            });
            mImageFullRight.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The right button has no behaviour of its own and reuses the left button's
                    // toggle.
                    mImageFullLeft.performClick();
                }
            });


            // Runs on each layout pass until the button has a real height. It then switches
            // gravity to LEFT and centres the button with an explicit top margin, so later drags
            // can move it; a 600 px frame and an 80 px button give a margin of 260.
            mImageFullLeft.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mHeightOfLayoutLeft == 0) {
                        mHeightOfLayoutLeft = mImageFullLeft.getHeight();
                        FrameLayout.LayoutParams paramsLeft = (FrameLayout.LayoutParams) mImageFullLeft.getLayoutParams();
                        paramsLeft.gravity = Gravity.LEFT;
                        paramsLeft.topMargin = (m_layoutParam.height - mHeightOfLayoutLeft) / 2;
                        mImageFullLeft.setLayoutParams(paramsLeft);
                    }
                    // While the height is still 0, as when the button is hidden, the listener
                    // stays registered and tries again on the next pass.
                    if (mHeightOfLayoutLeft != 0) {
                        mImageFullLeft.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
            mImageFullRight.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mHeightOfLayoutRight == 0) {
                        mHeightOfLayoutRight = mImageFullRight.getHeight();
                        FrameLayout.LayoutParams paramsRight = (FrameLayout.LayoutParams) mImageFullRight.getLayoutParams();
                        paramsRight.gravity = Gravity.RIGHT;
                        paramsRight.topMargin = (m_layoutParam.height - mHeightOfLayoutRight) / 2;
                        mImageFullRight.setLayoutParams(paramsRight);
                    }
                    if (mHeightOfLayoutRight != 0) {
                        mImageFullRight.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
            // Both touch listeners return true and so block the plain click listener, which is why
            // a tap is detected by hand and forwarded with performClick.
            mImageFullLeft.setOnTouchListener(new View.OnTouchListener() {
                private float dx;
                private float dy;
                private float x;
                private float y;

                private int leftMargin;
                private int topMargin;
                private FrameLayout.LayoutParams paramsLeft;
                private FrameLayout.LayoutParams paramsRight;
                private float downY;
                private float upY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            downY = event.getRawY();
                            paramsLeft = (FrameLayout.LayoutParams) mImageFullLeft.getLayoutParams();
                            paramsRight = (FrameLayout.LayoutParams) mImageFullRight.getLayoutParams();
                            dx = event.getRawX() - paramsLeft.leftMargin;
                            // dy is the gap between the finger and the button's top margin at the
                            // press, so the move step keeps the same point of the button under the
                            // finger.
                            dy = event.getRawY() - paramsLeft.topMargin;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // Each move marks the kiosk as being used and restarts the 3-second
                            // hide timer, so the bar stays visible while dragging.
                            m_Activity.setIsOperatingKiosk(true);
                            delayToHideControlBar();
                            x = event.getRawX();
                            y = event.getRawY();

                            leftMargin = (int) (x - dx);
                            topMargin = (int) (y - dy);

                            // Only the vertical margin is applied; the button moves up and down
                            // along its edge.
                            paramsLeft.topMargin = topMargin;
                            mImageFullLeft.setLayoutParams(paramsLeft);
                            break;
                        case MotionEvent.ACTION_UP:
                            upY = event.getRawY();
                            // Both fractions are saved from the current margins; a margin of 150
                            // in a 600 px frame stores 0.25.
                            mLayoutParamsLeftPercent = (float) paramsLeft.topMargin / m_layoutParam.height;
                            mLayoutParamsRightPercent = (float) paramsRight.topMargin / m_layoutParam.height;
                            // A release within 10 px of the press counts as a tap and toggles full
                            // screen.
                            if (Math.abs(downY - upY) < 10) {
                                mImageFullLeft.performClick();
                            }
                            delayToHideControlBar();
                            // The activity hears about the change 5 seconds after the last
                            // release, and only when not in full screen.
                            delayToNotifyKiosk();
                            break;
                    }
                    return true;
                }
            });
            // Same drag logic as the left button, but it moves the right button's own margin.
            mImageFullRight.setOnTouchListener(new View.OnTouchListener() {
                private float dx;
                private float dy;
                private float x;
                private float y;

                private int leftMargin;
                private int topMargin;
                private FrameLayout.LayoutParams paramsLeft;
                private FrameLayout.LayoutParams paramsRight;
                private float downY;
                private float upY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            downY = event.getRawY();
                            paramsLeft = (FrameLayout.LayoutParams) mImageFullLeft.getLayoutParams();
                            paramsRight = (FrameLayout.LayoutParams) mImageFullRight.getLayoutParams();
                            dx = event.getRawX() - paramsRight.leftMargin;
                            dy = event.getRawY() - paramsRight.topMargin;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            m_Activity.setIsOperatingKiosk(true);
                            delayToHideControlBar();
                            x = event.getRawX();
                            y = event.getRawY();

                            leftMargin = (int) (x - dx);
                            topMargin = (int) (y - dy);

                            paramsRight.topMargin = topMargin;
                            mImageFullRight.setLayoutParams(paramsRight);
                            break;
                        case MotionEvent.ACTION_UP:
                            upY = event.getRawY();
                            mLayoutParamsLeftPercent = (float) paramsLeft.topMargin / m_layoutParam.height;
                            mLayoutParamsRightPercent = (float) paramsRight.topMargin / m_layoutParam.height;
                            // A release within 10 px of the press counts as a tap, as on the left
                            // button.
                            if (Math.abs(downY - upY) < 10) {
                                mImageFullLeft.performClick();
                            }
                            delayToHideControlBar();
                            delayToNotifyKiosk();
                            break;
                    }
                    return true;
                }
            });
            // Starting placement centres the buttons vertically on the left and right edges; the
            // layout listeners later replace this with explicit margins.
            FrameLayout.LayoutParams layoutParamsLeft = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsLeft.gravity = Gravity.CENTER_VERTICAL;
            FrameLayout.LayoutParams layoutParamsRight = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsRight.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            // The overlay is added first so the buttons draw above it and get touches before it.
            addView(m_transparent_frame);
            if (mShowBack) {
                addView(mImagePreviousPage, paramsLeft);
                mImagePreviousPage.setVisibility(View.GONE);
            }
            addView(mImageFullLeft, layoutParamsLeft);
            addView(mImageFullRight, layoutParamsRight);
        }
    }


    /**
     * Expands the frame to the screen at the origin, reloads the web views, repositions the
     * buttons by their saved fractions, then brings the frame to front and hides the other
     * widgets.
     */
    private void fullScreen() {
        if (!mIsFullScreen) {
            mImageFullLeft.setImageResource(R.drawable.reset_screen_left_state);
            mImageFullRight.setImageResource(R.drawable.reset_screen_state);
            m_layoutParam.width = m_Activity.getScreenWidth();
            m_layoutParam.height = m_Activity.getScreenHeight();
            m_layoutParam.width = m_Activity.getScreenWidth();
            // On the listed models the height is reduced by 3 px, elsewhere by 1; a 1080 px screen
            // gives 1077 or 1079.
            if (Build.MODEL.contains(MainActivity.MODEL_NT_C2100) ||
                    Build.MODEL.contains(MainActivity.MODEL_NT_C2000) ||
                    Build.MODEL.equals("NovoConnect-NT2000")) {
                m_layoutParam.height = m_Activity.getScreenHeight() - 3;
            } else {
                m_layoutParam.height = m_Activity.getScreenHeight() - 1;
            }
            Log.i(LOG_TAG, "webvew full screen height m_layoutParam.height:" + m_layoutParam.height);
            m_layoutParam.x = 0;
            m_layoutParam.y = 0;
            mContainer.setLayoutParams(m_layoutParam);
            reloadWebView();
            updateKioskButtonPosition();
            // The activity flag is set before the delayed kiosk task can run, so that task skips
            // notifying while full screen is on.
            m_Activity.setIsFullScreenMode(true);
            mContainer.bringToFront();
            m_Activity.hideAllWidgets(m_section_index);
            mContainer.setVisibility(VISIBLE);
            mIsFullScreen = true;
        }
    }

    /**
     * Undoes fullScreen: restores the recorded rectangle, reloads, repositions the buttons,
     * notifies the kiosk at once, restores the widget order and visibility, and resumes YouTube
     * playback when the activity has it.
     */
    public void resetSceen() {
        if (mIsFullScreen) {
            mImageFullLeft.setImageResource(R.drawable.full_screen_left_state);
            mImageFullRight.setImageResource(R.drawable.full_screen_state);
            m_layoutParam.width = mOrgWidth;
            m_layoutParam.height = mOrgHeight;
            m_layoutParam.x = mOrgX;
            m_layoutParam.y = mOrgY;
            mContainer.setLayoutParams(m_layoutParam);
            reloadWebView();
            updateKioskButtonPosition();
            m_Activity.setIsFullScreenMode(false);
            m_Activity.notifyKioskObject();
            m_Activity.resetIndex(this, m_section_index);
            m_Activity.showAllWidgets(m_section_index);
            if (m_Activity.getHasYoutube()) {
                m_Activity.playYouTubeNow();
            }
            mIsFullScreen = false;
        }
    }

    /**
     * Either web view, both or neither may be set; each one that is set is reloaded after a size
     * change.
     */
    private void reloadWebView() {
        Log.i(LOG_TAG, "reloadWebView mDefaultWebView:" + mDefaultWebView + " mCustomWebView:" + mCustomWebView);
        if (mDefaultWebView != null) {
            mDefaultWebView.reload();
        }
        if (mCustomWebView != null) {
            mCustomWebView.reload(0);
        }
    }

    /**
     * Created when the frame is built, so both delayed tasks run on that thread's looper.
     */
    Handler mNotifyKioskHandler = new Handler();
    Runnable mNotifyKioskRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked when the task runs, not when it was posted, so entering full screen within
            // the 5 seconds cancels the notice.
            if (!m_Activity.getIsFullScreenMode()) {
                m_Activity.setIsOperatingKiosk(false);
                m_Activity.notifyKioskObject();
            }
        }
    };

    /**
     * Removing before posting means only the latest call counts: releases at 0 and 2 s give one
     * run at 7 s.
     */
    private void delayToNotifyKiosk() {
        mNotifyKioskHandler.removeCallbacks(mNotifyKioskRunnable);
        mNotifyKioskHandler.postDelayed(mNotifyKioskRunnable, 5000);
    }

    /**
     * Cancels any pending hide, since the bar is already hidden.
     */
    private void hideControlBar() {
        mImageFullLeft.setVisibility(GONE);
        mImageFullRight.setVisibility(GONE);
        mImagePreviousPage.setVisibility(GONE);
        mIsControlbarShow = false;
        mHideControlBarHandler.removeCallbacks(mHideControlBarRunnable);
    }

    /**
     * The bar hides itself again 3 seconds after showing unless a drag restarts the timer.
     */
    private void showControlBar() {
        mIsControlbarShow = true;
        mImageFullLeft.setVisibility(VISIBLE);
        mImageFullRight.setVisibility(VISIBLE);
        if (mShowBack) {
            mImagePreviousPage.setVisibility(View.VISIBLE);
        }
        delayToHideControlBar();
    }

    private void updateKioskButtonPosition() {
        Log.i(LOG_TAG, "updateKioskButtonPosition mLayoutParamsLeftPercent:" + mLayoutParamsLeftPercent);
        // A fraction of 0 means the button has not been dragged, or was dragged exactly to the
        // top. Once its height is known it is then centred in the current frame height.
        if (mLayoutParamsLeftPercent != 0) {
            FrameLayout.LayoutParams paramsLeft = (FrameLayout.LayoutParams) mImageFullLeft.getLayoutParams();
            paramsLeft.gravity = Gravity.LEFT;
            // The saved fraction is applied to the current height: 0.25 of a 1079 px full screen
            // gives 269 after truncation.
            paramsLeft.topMargin = (int) ((float) m_layoutParam.height * mLayoutParamsLeftPercent);
            mImageFullLeft.setLayoutParams(paramsLeft);
        } else if (mHeightOfLayoutLeft != 0) {
            FrameLayout.LayoutParams paramsLeft = (FrameLayout.LayoutParams) mImageFullLeft.getLayoutParams();
            paramsLeft.topMargin = (m_layoutParam.height - mHeightOfLayoutLeft) / 2;
            mImageFullLeft.setLayoutParams(paramsLeft);
        }
        if (mLayoutParamsRightPercent != 0) {
            FrameLayout.LayoutParams paramsRight = (FrameLayout.LayoutParams) mImageFullRight.getLayoutParams();
            paramsRight.gravity = Gravity.RIGHT;
            paramsRight.topMargin = (int) ((float) m_layoutParam.height * mLayoutParamsRightPercent);
            mImageFullRight.setLayoutParams(paramsRight);
        } else if (mHeightOfLayoutRight != 0) {
            FrameLayout.LayoutParams paramsRight = (FrameLayout.LayoutParams) mImageFullRight.getLayoutParams();
            // Centring uses the current height, so a 100 px button in a 1079 px screen gets a
            // margin of 489.
            paramsRight.topMargin = (m_layoutParam.height - mHeightOfLayoutRight) / 2;
            mImageFullRight.setLayoutParams(paramsRight);
        }
    }

    Handler mHideControlBarHandler = new Handler();
    Runnable mHideControlBarRunnable = new Runnable() {
        @Override
        public void run() {
            hideControlBar();
        }
    };

    /**
     * Same restart-before-post pattern as delayToNotifyKiosk, with a 3-second delay.
     */
    private void delayToHideControlBar() {
        mHideControlBarHandler.removeCallbacks(mHideControlBarRunnable);
        mHideControlBarHandler.postDelayed(mHideControlBarRunnable, 3000);
    }

    /**
     * Removes both pending tasks so neither changes the views or calls the activity after this
     * point.
     */
    public void stopHandler() {
        mHideControlBarHandler.removeCallbacks(mHideControlBarRunnable);
        mNotifyKioskHandler.removeCallbacks(mNotifyKioskRunnable);
    }

    /**
     * Until this is called, touches are not forwarded to the custom web view and it is not
     * reloaded on resize.
     */
    public void setCustomWebView(CustomWebView customWebView) {
        mCustomWebView = customWebView;
    }

    public void setDefaultWebView(DefaultWebView defaultWebView) {
        mDefaultWebView = defaultWebView;
    }
}
