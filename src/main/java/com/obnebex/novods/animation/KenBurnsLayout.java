/*
 * Plays one screen section's playlist of pictures, videos, mp3 files and PDFs, with optional kiosk
 * arrows, swipe and tap controls and a full-screen toggle. A playback thread started by the
 * constructor walks the model's items and posts messages to m_handler, which does all view work.
 * After each post the thread blocks: on m_semVideoPlayback until a video or mp3 finishes, fails or
 * is cut short, or on m_sync_section_object and m_kiosk_object for picture and PDF timing. UI
 * callbacks and timers steer the thread by setting shared flags (item change, full screen, pause,
 * stop) and then notifying those monitors or releasing the semaphore. The next picture is decoded
 * ahead on worker threads, and bitmap recycling runs on its own thread that the decoder joins
 * first.
 */
package com.obnebex.novods.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.MultipleDevicesSync;
import com.obnebex.novods.MyAbsoluteLayout;
import com.obnebex.novods.MyVideoView;
import com.obnebex.novods.PageActivity;
import com.obnebex.novods.PlayItem;
import com.obnebex.novods.R;
import com.obnebex.novods.kenburns.KenBurnsView;
import com.obnebex.novods.model.Image_Video_Model;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.reader.PDFGLLayoutView;
import com.radaee.util.PDFFileStream;
import com.radaee.view.ILayoutView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Semaphore;

/**
 * Besides the page-change listener this view overrides getLayoutParams, so callers always get the
 * same mutable m_layoutParam object that full screen and resetParams rewrite.
 */
@SuppressWarnings("deprecation")
public class KenBurnsLayout extends FrameLayout implements ILayoutView.PDFChangePageListener{
	private static final String LOG_TAG = "KenBurnsLayout";
	/**
	 * Resized in place: showFullScreen overwrites it with the screen size at origin 0,0 and
	 * resetParams copies the mOrg* values back.
	 */
	private MyAbsoluteLayout.LayoutParams m_layoutParam;
	/**
	 * Bounds captured once at construction so leaving full screen can restore the section to its
	 * place.
	 */
	private final int mOrgWidth,mOrgHeight,mOrgX,mOrgY;
	private final KenBurnsLayout m_root_layout;
	private final Image_Video_Model m_model;
	private final int m_section_index;
	private final ImageView m_imageView; 
	private final FrameLayout m_kenburns_layout; 
	private final KenBurnsView m_kenBurnsView; 
	/**
	 * A new player is created for each mp3 item by playMp3; m_is_playing_music turns true only
	 * after start succeeds, and notifyKiosk, stopThread and restartThread release the semaphore
	 * for it only while that flag is set.
	 */
	private MediaPlayer m_bgMusicPlayer;
	private boolean m_is_playing_music;
	private boolean m_is_playing_photo;
	private ImageView.ScaleType m_scale_type;

	/**
	 * Start, end and duration are in milliseconds, and 0 means not set; the playback thread resets
	 * all three before each video item.
	 */
	private int m_video_start_time;
	private int m_video_end_time;
	int m_video_duration;
	/**
	 * True when the playlist item carried its own duration, so onPrepared keeps it instead of
	 * reading the player's duration.
	 */
	boolean m_pc_has_video_duration;
	/**
	 * mHasAudioSource is true when the activity names any audio-source section; mIsAudioSource is
	 * true only when that name is this section's index, and then this is the one section allowed
	 * to be heard.
	 */
	private boolean mHasAudioSource;
	private boolean mIsAudioSource;
	/**
	 * Set by restartThread from the UI thread and read by the playback thread at the end of the
	 * list, so it is volatile; it lets a slave skip its one-second wait for the master.
	 */
	private volatile boolean m_isNotify;
	private MediaController mediaController;

	private TextView m_noteTextView;
	private FrameLayout m_noteFrameLayout;
	private boolean m_currentShowVideo;
	private LinearLayout mLayoutLeft,mLayoutRight;
	private ImageView mImageLeft,mImageRight,mImageFull,mImageFullLeft;
	private TextView m_errorMsg;
	/**
	 * True while displayPhoto decodes a picture from disk; both arrow click handlers return at
	 * once while it is set.
	 */
	private boolean m_is_rendering_image;
	/**
	 * Message codes for m_handler, which runs them on the thread that built this layout, so the
	 * playback thread never touches views directly.
	 */
	public static final int MSG_UPDATE_IMAGE = 1;
	public static final int MSG_PLAY_VIDEO = 2;
	public static final int MSG_STOP_VIDEO = 3;
	public static final int MSG_FILE_NOT_EXISTED = 4;
	public static final int MSG_VIDEO_ERROR = 5;
	public static final int MSG_PLAY_PDF = 6;
	public static final int MSG_PLAY_MP3 = 7;
	public static final int MSG_PDF_SET_PAGE = 9;
	public static final int MSG_CLOSE_PDF = 10;
	public static final int MSG_SHOW_ERROR_MSG = 11;
	private static final int TYPE_PICTURE = 1;
	private static final int TYPE_MP3 = 2;

	/**
	 * Shared by both arrow touch listeners so an up event can be measured against the last down
	 * event for the tap test.
	 */
	private long downTime,upTime;
	/**
	 * While true, the playback thread waits on m_pause_object at the top of each loop pass.
	 */
	private boolean mIsPause;
	private final PageActivity activity;

	private final MyVideoView m_videoView; 
	/**
	 * Starts with no permits, so each acquire by the playback thread blocks until a completion,
	 * error, delayed stop, notifyKiosk, stopThread or restartThread releases one.
	 */
	private Semaphore m_semVideoPlayback = null;

	private boolean m_detect_picture_orientation = false;

	/**
	 * Reused for every PDF item: playPdf closes it before reopening and closePdf closes it when a
	 * PDF is open.
	 */
	Document m_doc = new Document();

	private PDFGLLayoutView m_view;
	/**
	 * Opened on m_pdf_path by mShowPdfRunnable and closed by closePdf.
	 */
	PDFFileStream stream = new PDFFileStream();
	
	/**
	 * Monitor for picture and PDF display time: the thread waits on it with or without a timeout,
	 * and arrow clicks, resetSceen, notifyKiosk, stopThread and restartThread call notify to end
	 * the wait early.
	 */
	private final Object m_sync_section_object = new Object(); 
	/**
	 * Monitor for the pause after a user changes item; mKioskRunnable, notifyKiosk and stopThread
	 * notify it.
	 */
	private final Object m_kiosk_object = new Object();
	/**
	 * Zero-based page now shown; the thread advances it and the left arrow moves it back, while
	 * totalPage is re-read from m_doc on each forward step.
	 */
	private int pageNumber;
	private int totalPage;
	private String m_pdf_path;
	private boolean mIsPdfOpen;
	private String m_video_name;
	private String m_pic_path;
	/**
	 * m_newBitmap is the picture on screen, mNextBmp is decoded ahead by getNextBitmap, and
	 * m_rotate_bmp is mNextBmp turned by its EXIF angle, used when mNeedRotate is set.
	 */
	private Bitmap  m_newBitmap;
	private Bitmap mNextBmp;
	private Bitmap m_rotate_bmp;
	private boolean mNeedRotate;
	private FrameLayout.LayoutParams paramsLeft,paramsRight;
	/**
	 * The arrow heights are measured once after layout; the percentages store each arrow's top
	 * margin as a share of the section height so the position carries over when full screen
	 * changes that height.
	 */
	private int mHeightOfLayoutLeft,mHeightOfLayoutRight;
	private float mLayoutParamsLeftPercent,mLayoutParamsRightPercent;
	private boolean mIsKioskMode;
	private boolean mIsFullScreen;
	private final boolean m_isFillArea;
	private FrameLayout m_transparent_frame;
	private boolean mIsControlbarShow;
	private boolean mShowArrow = true;
	private String m_currentVideoClip;
	private Bitmap m_last_frame_bmp;
	/**
	 * Set when a duration wait ended within one second of resetSceen; the index is stepped back
	 * and the next pass skips displayPhoto so the same picture stays up.
	 */
	private boolean mIsPlaySamePhoto;
	/**
	 * Set by notifyKiosk so the thread holds for the five seconds after a user change;
	 * mKioskRunnable clears it.
	 */
	private boolean mIsKioskWait5Second;
	/**
	 * Time of the last resetSceen; the thread compares it against now to tell a wake caused by
	 * leaving full screen from a normal timeout.
	 */
	private long mResetScreenTime;
	private final PageActivity m_Activity;
	/**
	 * Set by the arrows; it ends the picture do-while loop that otherwise repeats in full screen
	 * without autoplay.
	 */
	private boolean mIsChangeItem;
	private boolean mMuteVideo;
	private String mDisplayMode;
	/**
	 * Shared by both arrows, so any two arrow clicks less than one second apart count once.
	 */
	private long mClickArrowTime;
	/**
	 * When false, full screen holds the current item until the user acts, and handleComplete does
	 * not release the semaphore.
	 */
	private boolean mAutoPlayInFullScreen;
	/**
	 * Saved by resetSceen when leaving full screen mid-video and used by onPrepared to seek;
	 * MSG_PLAY_VIDEO sets it back to 0 for each new clip.
	 */
	private int m_video_position = 0;

	private Bitmap m_bmp2,m_bmp;
	/**
	 * Time of the last recycle in displayPhoto; a new call less than 1000 ms later returns without
	 * showing anything.
	 */
	private long m_recycle_time;
	/**
	 * Latest recycleBmps thread; getNextBitmap joins it so a new decode does not start while old
	 * bitmaps are being recycled.
	 */
	private volatile Thread m_recycle_thread;
	
	/**
	 * The context must be a PageActivity or the cast throws ClassCastException. Settings are read
	 * from the model and activity, child views are inflated and found, kiosk controls are wired
	 * only in kiosk display mode with the model's kiosk flag, video callbacks are set, and the
	 * playback thread is started last.
	 */
	public KenBurnsLayout(Context context, MyAbsoluteLayout.LayoutParams layout_param, Image_Video_Model model, int section_index) {	
		super(context);
		m_Activity = ((PageActivity) context);
		mDisplayMode = m_Activity.getDisplayMode();
		m_layoutParam = layout_param;
		mOrgWidth = m_layoutParam.width;
		mOrgHeight =m_layoutParam.height;
		mOrgX = m_layoutParam.x;
		mOrgY = m_layoutParam.y;
		m_root_layout = this;
		// The view's own params and m_layoutParam are one object, so later edits to m_layoutParam
		// take effect on the next setLayoutParams call.
		m_root_layout.setLayoutParams(m_layoutParam);
		m_model = model;
		m_section_index = section_index;
		mMuteVideo = m_model.MuteVideo;
		m_semVideoPlayback =  new Semaphore(0);
		m_scale_type = getScaleTypeByString(m_model.scaleType);	
		
		mIsAudioSource = false;
		String audioSource = m_Activity.getAudioSource();
		mHasAudioSource = false;
		// A null or empty audio source means no section claims the sound.
		if (audioSource != null && audioSource.length() > 0) {
			mHasAudioSource = true;
		}
		
		Log.i(LOG_TAG,"KenBurnsLayout section id:"+m_section_index+" hasAudioSource:"+mHasAudioSource);
		// The audio source is matched against the decimal text of the section index, so section 3
		// matches the string "3".
		if (mHasAudioSource && (""+m_section_index).equals(audioSource)) {
			mIsAudioSource = true;
		}
		
		activity = m_Activity;
		m_kenburns_layout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.ken_burns_view_type, null);
		m_root_layout.addView(m_kenburns_layout);
		
		mImageLeft = (ImageView) m_kenburns_layout.findViewById(R.id.img_left);
		mImageRight = (ImageView) m_kenburns_layout.findViewById(R.id.img_right);
		mImageFull = (ImageView) m_kenburns_layout.findViewById(R.id.img_full_screen);
		mImageFullLeft = (ImageView) m_kenburns_layout.findViewById(R.id.img_full_screen_left);
		mImageFull.setVisibility(View.GONE);
		mImageFullLeft.setVisibility(View.GONE);
		mLayoutLeft = (LinearLayout) m_kenburns_layout.findViewById(R.id.layout_left);
		mLayoutRight = (LinearLayout) m_kenburns_layout.findViewById(R.id.layout_right);
		m_transparent_frame = (FrameLayout) m_kenburns_layout.findViewById(R.id.transparent_frame);		
		
		mIsKioskMode = m_model.isKioskMode;
		mShowArrow = m_model.showArrow;
		mAutoPlayInFullScreen = m_model.autoPlayInFullScreen;
		// The arrow images are detached from their layouts unless both arrows and kiosk mode are
		// enabled; their visibility is set separately further down.
		if (!mShowArrow || !mIsKioskMode) {
			mLayoutLeft.removeView(mImageLeft);
			mLayoutRight.removeView(mImageRight);
		}
		
		// Everything in this block, including the drag, swipe and full-screen handlers, exists
		// only in kiosk display mode with the model's kiosk flag set.
		if (mDisplayMode != null && mDisplayMode.equals("kiosk") && mIsKioskMode) {
			mLayoutLeft.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {	
				@Override
				public void onGlobalLayout() {
					// Runs on each layout pass until the arrow drawable's height is known, then
					// centres the arrow: a 600 px section and a 100 px drawable give a top margin
					// of 250 and a percentage of about 0.417.
					if (mHeightOfLayoutLeft == 0) {
						mHeightOfLayoutLeft = mImageLeft.getDrawable().getIntrinsicHeight();
						paramsLeft = (FrameLayout.LayoutParams) mLayoutLeft.getLayoutParams();
						paramsLeft.gravity = Gravity.LEFT | Gravity.TOP;
						paramsLeft.topMargin = (m_layoutParam.height - mHeightOfLayoutLeft)/2;
						mLayoutLeft.setLayoutParams(paramsLeft);
						mLayoutParamsLeftPercent = (float)paramsLeft.topMargin/m_layoutParam.height;
						mLayoutParamsRightPercent = mLayoutParamsLeftPercent;
						Log.i(LOG_TAG,"onGlobalLayout mLayoutParamsLeftPercent:"+mLayoutParamsLeftPercent);
					}
					// Once measured, the listener removes itself so later layouts do not move the
					// arrow back to the centre.
					if (mHeightOfLayoutLeft != 0) {
						mLayoutLeft.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});
			
			mLayoutRight.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {	
				@Override
				public void onGlobalLayout() {
					// Same centring for the right arrow; its percentage is copied to the left so
					// both arrows share one vertical position.
					if (mHeightOfLayoutRight == 0) {
						mHeightOfLayoutRight = mImageRight.getDrawable().getIntrinsicHeight();
						paramsRight = (FrameLayout.LayoutParams) mLayoutRight.getLayoutParams();
						paramsRight.gravity = Gravity.RIGHT;
						paramsRight.topMargin = (m_layoutParam.height - mHeightOfLayoutRight)/2;
						mLayoutRight.setLayoutParams(paramsRight);
						mLayoutParamsRightPercent = (float)paramsRight.topMargin/m_layoutParam.height;
						mLayoutParamsLeftPercent = mLayoutParamsRightPercent;
					}
					if (mHeightOfLayoutRight != 0) {
						mLayoutRight.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});
			
			// Dragging moves the left arrow vertically only; dx and dy keep the gap between finger
			// and margin at touch down, so the arrow does not jump to the finger.
			mImageLeft.setOnTouchListener(new OnTouchListener() { 
				private float x,y,upY,downY,dx,dy;
				private int leftMargin,topMargin;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()&MotionEvent.ACTION_MASK) {
					
					case MotionEvent.ACTION_DOWN:
						downTime = System.currentTimeMillis();
						downY = event.getRawY();
						dx = event.getRawX() - paramsLeft.leftMargin;
						dy = event.getRawY() - paramsLeft.topMargin;	
						break;
					case MotionEvent.ACTION_MOVE:
						// Each move marks the kiosk as being operated and pushes back the
						// three-second control-bar hide.
						m_Activity.setIsOperatingKiosk(true);	
						delayToHideControlBar();
						x = event.getRawX();
						y = event.getRawY();					
						leftMargin = (int) (x - dx);
						topMargin = (int) (y - dy);	
						paramsLeft.topMargin = topMargin;
						mLayoutLeft.setLayoutParams(paramsLeft);						
						break;
					case MotionEvent.ACTION_UP:	
						upTime = System.currentTimeMillis();
						upY = event.getRawY();	
						// On release the new top margin becomes the shared percentage, which
						// updateKioskButtonPosition uses to realign both arrows.
						mLayoutParamsLeftPercent = (float)paramsLeft.topMargin/m_layoutParam.height;
						mLayoutParamsRightPercent = mLayoutParamsLeftPercent;
						Log.i(LOG_TAG,"ACTION_UP Math.abs(downY - upY):"+Math.abs(downY - upY));
						Log.i(LOG_TAG,"ACTION_UP upTime - downTime:"+(upTime - downTime));
						Log.i(LOG_TAG,"ACTION_UP mLayoutParamsLeftPercent:"+mLayoutParamsLeftPercent);
						// A press counts as a tap when the finger moved less than 50 px vertically
						// in under 200 ms; 30 px in 150 ms clicks the arrow, while 80 px realigns
						// both arrows.
						if (Math.abs(downY - upY) < 50 && upTime - downTime < 200) {
							mImageLeft.performClick();
						} else {
							updateKioskButtonPosition();
						}
						delayToHideControlBar();
						// Restarts the five-second timer that hands control back to the activity's
						// kiosk logic.
						delayToNotifyKiosk();
						break;
					default:
						break;
					}
					return true;
				}
			});
			
			// Mirror of the left arrow handler for the right arrow, sharing the same percentage
			// and tap thresholds.
			mImageRight.setOnTouchListener(new OnTouchListener() { 
				private float x,y,upY,downY,dx,dy;
				private int leftMargin,topMargin;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()&MotionEvent.ACTION_MASK) {
					
					case MotionEvent.ACTION_DOWN:
						downTime = System.currentTimeMillis();
						downY = event.getRawY();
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
						mLayoutRight.setLayoutParams(paramsRight);
						break;
					case MotionEvent.ACTION_UP:	
						upTime = System.currentTimeMillis();
						upY = event.getRawY();	
						mLayoutParamsRightPercent = (float)paramsRight.topMargin/m_layoutParam.height;
						mLayoutParamsLeftPercent = mLayoutParamsRightPercent;
						if (Math.abs(upY - downY) < 50 && upTime - downTime < 200) {
							mImageRight.performClick();
						} else {
							updateKioskButtonPosition();
						}
						delayToHideControlBar();
						delayToNotifyKiosk();
						break;
					default:
						break;
					}
					return true;
				}
			});
			
			
			// Reached through performClick from the touch listener below; each tap toggles the
			// arrows and any media controller.
			m_transparent_frame.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					Log.i(LOG_TAG,"m_transparent_frame onclick mIsControlbarShow:"+mIsControlbarShow);
					if (mIsControlbarShow) {
						hideControlBar();
					} else {
						showControlBar();
					}
				}
			});
			
			// Consumes every touch on the overlay and sorts it into a double tap, a swipe or a
			// plain tap when the finger lifts.
			m_transparent_frame.setOnTouchListener(new OnTouchListener() {
				double pressedX,pressedY,upX,upY;
				boolean isDoubleTap;
				private long mTapDownTime;
				private long mLastTapDownTime;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					// In full screen every event is also passed to the PDF view so it can handle
					// its own gestures.
					if (mIsFullScreen) {
						m_view.setTouchEvent(event);
					}
	
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: 
						Log.i(LOG_TAG,"m_transparent_frame ACTION_DOWN");
						isDoubleTap = false;
						mTapDownTime = System.currentTimeMillis();
						// A second press less than 300 ms after the previous one is a double tap,
						// which toggles full screen through mImageFullLeft when the finger lifts.
						if (mTapDownTime - mLastTapDownTime < 300) {
							Log.i(LOG_TAG,"m_transparent_frame double tap");
							isDoubleTap = true;
						}
						mLastTapDownTime = mTapDownTime;
				          
				        pressedX = event.getRawX();
				        pressedY = event.getRawY();
				        break;
					case MotionEvent.ACTION_UP: 
						Log.i(LOG_TAG,"m_transparent_frame ACTION_UP");
						upX = event.getRawX();
						upY = event.getRawY();
						if (!isDoubleTap) {
							// Movement over 10 px on either axis is a swipe: moving right clicks
							// the left arrow and moving left clicks the right arrow, and swipes
							// are ignored while a PDF is open.
							if (Math.abs(upX - pressedX) > 10 || Math.abs(upY - pressedY) > 10) {
								if (!mIsPdfOpen) {
									if (upX > pressedX) {
										mImageLeft.performClick();
									} else {
										mImageRight.performClick();
									}
								}
							} else {	
								Log.i(LOG_TAG,"m_transparent_frame onclick");
								m_transparent_frame.performClick();
							}
						} else {
							mImageFullLeft.performClick();
						}
						break;
					default:
			            break;
					}
					return true;
				}
			});

			
			// Both full-screen buttons toggle on the activity's full-screen flag rather than the
			// local mIsFullScreen, so either button leaves whatever mode the activity reports.
			mImageFull.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View v) {
					Log.i(LOG_TAG,"click full screen");
					showControlBar();
					if (m_Activity.getIsFullScreenMode()) {
						resetSceen();
					} else {
						fullScreen();
					}
				}
			});
			
			mImageFullLeft.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View v) {
					showControlBar();
					if (m_Activity.getIsFullScreenMode()) {
						resetSceen();
					} else {
						fullScreen();
					}
				}
			});

			mImageLeft.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks are dropped while a picture is being decoded and within one second of
					// any previous arrow click.
					if(m_is_rendering_image){return ;}
					// ignore clicks within one second of the previous one
					long currentTime = System.currentTimeMillis();
					if (currentTime - mClickArrowTime < 1000) {
						return;
					}
					mClickArrowTime = currentTime;
					
					showControlBar();
					// In full screen with a PDF visible, a one-item playlist wraps to the last
					// page; otherwise the page steps back, and on page 0 the model moves to the
					// previous item, the PDF closes and notifyKiosk wakes the thread.
					if (m_Activity.getIsFullScreenMode()) {
						if (m_view.getVisibility() == View.VISIBLE) {
							Log.i(LOG_TAG,"mImageLeft onClick pageNumber:"+pageNumber);
							if (m_model.getTotalCount() == 1) {
								playPreviousPageOfPdf(true);
							} else {
								if (pageNumber > 0) {
									playPreviousPageOfPdf(false);
								} else {									
									m_model.setPreviousItem();
									closePdf();
									notifyKiosk();
								}
							}
						} else {	
							playPreviousItem();
						}
					} else {
						// Outside full screen, only a playlist with more than one item can step
						// back.
						if (m_model.getTotalCount() > 1) {
							playPreviousItem();
						}
					}
				}
			});

			mImageRight.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same guards as the left arrow: no action while decoding or within one second
					// of the last arrow click.
					if(m_is_rendering_image){return ;}
					// ignore clicks within one second of the previous one
					long currentTime = System.currentTimeMillis();
					if (currentTime - mClickArrowTime < 1000) {
						return;
					}
					mClickArrowTime = currentTime;
					
					showControlBar();
					if (m_Activity.getIsFullScreenMode()) {
						// In full screen with a PDF visible, notify only wakes the thread's
						// untimed PDF wait; the PDF loop then adds one to pageNumber and posts
						// MSG_PDF_SET_PAGE.
						if (m_view.getVisibility() == View.VISIBLE) {
							synchronized(m_sync_section_object){
								m_sync_section_object.notify();
							}
						} else {
							if (m_model.getTotalCount() > 1) {
								playNextItem();
							}
						}
					} else {
						if (m_model.getTotalCount() > 1) {
							playNextItem();
						}
					}
				}
			});	
		}
			
		// The arrows start visible only when kiosk mode, the kiosk display mode and arrow display
		// are all on.
		if (mDisplayMode != null && mDisplayMode.equals("kiosk") && mIsKioskMode && mShowArrow) {
			mImageLeft.setVisibility(View.VISIBLE);
			mImageRight.setVisibility(View.VISIBLE);
		} else {
			mImageLeft.setVisibility(View.GONE);
			mImageRight.setVisibility(View.GONE);
		}
		
		m_imageView = (ImageView) m_kenburns_layout.findViewById(R.id.imageView); 
		m_videoView = (MyVideoView) m_kenburns_layout.findViewById(R.id.videoView_kbv); 
		m_errorMsg = (TextView) m_kenburns_layout.findViewById(R.id.errorMsg);
		m_view = (PDFGLLayoutView) m_kenburns_layout.findViewById(R.id.pdfView);
		
		// Works out how long the clip should play, seeks, sets volume and starts it. With a player
		// duration of 60000 and start 10000 and no end, the length is 50000 and a delayed stop is
		// set for 50000; start 10000 and end 30000 give 20000.
		m_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				Log.i(LOG_TAG,"onPrepared m_model.getTotalCount():"+m_model.getTotalCount());
				/* if m_pc_has_video_duration == true, the m_video_duration has been assigned from pc */
				if (m_pc_has_video_duration == false) {
					// Only the player's own duration is known here, so an end time past it is
					// clamped to it.
					m_video_duration = mp.getDuration();
                    /* video endtime is out of range, set m_video_end_time as m_video_duration */
                    if (m_video_end_time > m_video_duration) {
                        m_video_end_time = m_video_duration;
                    }
				}

                // The start time is applied only when it lies inside the clip; a saved resume
                // position is sought after it and so takes precedence.
                if (m_video_start_time > 0 && m_video_start_time < m_video_duration) { /* video start_time can not be out of range*/
                    m_videoView.seekTo(m_video_start_time);
                }
            	if (m_video_position > 0) {
            		m_videoView.seekTo(m_video_position);
            	}
                /* calculate video duration */
                Log.i(LOG_TAG, "onPrepared m_video_start_time: " + m_video_start_time
                        + " m_video_end_time:" + m_video_end_time);

                // An end alone gives a length equal to the end time: end 30000 plays 30000 ms from
                // the start of the clip.
                if ((m_video_end_time > 0) && (m_video_start_time) > 0 && m_video_end_time > m_video_start_time) {
                    /* assume the range [start_time, end_time] is valid. */
                    m_video_duration = m_video_end_time - m_video_start_time;
                } else if (m_video_start_time > 0 && m_video_end_time == 0) {
                    m_video_duration = m_video_duration - m_video_start_time;
                } else if (m_video_end_time > 0) {
                    m_video_duration= m_video_end_time;
                }

				// The delayed stop is set only when a range was given; without one the completion
				// listener ends the clip.
				if (m_video_end_time > 0 || m_video_start_time > 0) {
					delayStopVideo(m_video_duration);
				}

				// From here on the length is 300 ms short, so the last-frame image is shown just
				// before the clip ends; 20000 becomes 19700.
				if (m_video_duration - 300 > 0) {
					m_video_duration = m_video_duration - 300;
				}

				Log.i(LOG_TAG,"onPrepared m_video_duration:"+m_video_duration);
        		// On one specific device model with several items, the last-frame image is loaded
        		// 50 ms from now and shown after the shortened length.
        		if (MainActivity.MODEL_NAME.equals(MainActivity.MODEL_NT_C2000) && m_model.getTotalCount() > 1) {
                    if (m_video_duration > 0) {
                        m_show_image_handler.removeCallbacks(m_show_image_runnable);
                        m_show_image_handler.postDelayed(m_show_image_runnable, m_video_duration);
                    }
                    /* Load the video's last frame image into the imageview, which is
                    * shown when the video duration has passed.
                    */
					m_last_frame_handler.postDelayed(m_last_frame_runnable,50);
        		}
				Log.i(LOG_TAG,"KenBurnsLayout section id:"+m_section_index+" hasAudioSource:"+mHasAudioSource);
				// With an audio source set, every other section is muted and the source keeps the
				// player's default volume; without one, the model's MuteVideo flag decides.
				if (mHasAudioSource) {
					Log.i(LOG_TAG,"KenBurnsLayout section id:"+m_section_index+" isAudioSource:"+mIsAudioSource);
					if (!mIsAudioSource) {
						mp.setVolume(0, 0);
					}
				} else {		
					Log.i(LOG_TAG,"m_videoView mMuteVideo:"+mMuteVideo);
					if (mMuteVideo) {
						mp.setVolume(0, 0);
					} else {
						mp.setVolume(1, 1);
					}
				}
				
        		MultipleDevicesSync MDS = MultipleDevicesSync.instance();
	    		Log.i(LOG_TAG, "###0923 video onPrepared MDS.groupName().length():" + MDS.groupName().length());
				Log.i(LOG_TAG, "###0923 video onPrepared  MDS.startFromMaster():" + MDS.startFromMaster());	
	    		// The clip loops only when it is the sole item and the device is not in a sync
	    		// group and was not started by a master.
	    		if (m_model.getTotalCount() <= 1 && MDS.groupName().length() == 0 && !MDS.startFromMaster()) {
	    			mp.setLooping(true);
	    		}
	    		m_videoView.start();
			}
		});
        
        // Errors post the file name for a toast and release the semaphore so the thread moves on;
        // returning true tells MediaPlayer the error was handled, so no completion callback
        // follows.
        m_videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int arg1, int arg2) {
            	Log.i(LOG_TAG, "#########################onError" );
            	
            	Message msg = new Message();
            	msg.what = MSG_VIDEO_ERROR;
            	msg.obj = m_video_name;
                m_handler.sendMessage(msg);
                
            	m_semVideoPlayback.release();
                return true;
            }
        });
       
        m_noteTextView = (TextView) m_kenburns_layout.findViewById(R.id.noteTextView_kbv);
        m_noteFrameLayout = (FrameLayout) m_kenburns_layout.findViewById(R.id.noteFrameLayout_kbv);
		
		m_kenBurnsView = (KenBurnsView) m_kenburns_layout.findViewById(R.id.ken_burns_view);	
		m_semVideoPlayback =  new Semaphore(0);
		m_pbCompletion = new CompletionListener();
        m_videoView.setOnCompletionListener(m_pbCompletion);
        m_videoView.setMediaController(null);
        m_detect_picture_orientation = m_model.Detect_Picture_Orientation;
        mMuteVideo = m_model.MuteVideo;
        // Any value containing the text "true" turns fill-area on.
        m_isFillArea = m_model.isVideoFillArea.contains("true")?true:false;
        m_videoView.isFillArea(m_isFillArea);
		// The playback loop; each pass takes one item from the model, hands the view work to
		// m_handler, then blocks until that item is done. It leaves by break or return when the
		// stop flag is seen, on missing or invalid files in short playlists, or after one pass of
		// a single picture or PDF.
		m_playbackThread = new Thread() {
			boolean isVideoPlayed = false;
			int missingCount = 0;
			public void run() {		
				// The stop flag is cleared and the model index reset each time this body starts,
				// which restart relies on.
				m_stopThread = false;			
				missingCount = 0;
				m_model.resetIndex();
				MultipleDevicesSync MDS = MultipleDevicesSync.instance();
		    	while( RUN_THREAD )
		    	{
		    		if (!m_stopThread) {
		    			if (mIsPause) {
							synchronized(m_pause_object){
				    			try {
				    				// mIsPause is checked again inside the lock; setPause(false)
				    				// clears it and notifies the same object to end the wait.
				    				if (mIsPause) {
										m_pause_object.wait();	
				    				}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
		    			}		    		
		    			int index = m_model.getIndex();
		    			Log.i(LOG_TAG, "m_playbackThread index:"+index);
		    			try  {		    			
		    				mIsChangeItem = false;
		    	    		Log.i(LOG_TAG, "m_playbackThread m_Activity.isFirstLoad():"+m_Activity.isFirstLoad());
		    				// A sync master tells its slaves when the playlist comes back round to
		    				// index 0, except on the activity's first load.
		    				if (!m_Activity.isFirstLoad() && index == 0 && MDS.isMaster()) {
		    					// syncToSlave
		    					m_slave_responsed = false;
		    					m_Activity.syncToSlave(m_section_index);
		    				}
		    				
		                    // When there is no item the thread sleeps one second and tries again.
		                    PlayItem playItem = m_model.getNextItem();
		                    if (playItem != null) {
		                    Log.e(LOG_TAG, "$$$playItem.filename:" +playItem.filename);
							Log.e(LOG_TAG, "$$$playItem.duration:" +playItem.duration);
		                    }
		                    if (playItem == null) {	          
		                    	Thread.sleep(1000);
		                    } else if (playItem.contentType.equals("video")) {
		                    	Log.v(LOG_TAG, "handle video");
		                    	// Range fields from the previous video are cleared before this
		                    	// item's values are applied.
		                    	mVideoEndTime = "";
		                    	m_video_start_time = 0;
		                    	m_video_end_time = 0;
		                    	m_video_duration = 0;
		                    	m_currentVideoClip = m_Activity.getCurrentPlaylistFullPath() + "/" + playItem.filename;
		                    	File file = new File(m_currentVideoClip);
								
		                        // A missing or empty file is reported and skipped; missingCount
		                        // counts misses in a row, so with three items all missing the
		                        // third miss gives 3, which is not below 3, and the thread ends. A
		                        // one-item list ends at the first miss.
		                        if (!file.exists() || file.length() <= 0) {                   
		    					    Message msg = new Message();
		    		            	msg.what = MSG_FILE_NOT_EXISTED;
		    		            	msg.obj = file.getName();
		    		                m_handler.sendMessage(msg);
		                    		if (m_model.getTotalCount() > 1 && ++missingCount < m_model.getTotalCount()) {
		                    			continue;
		                    		} else {
		                    			break;
		                    		}            	
		                        }
		                        m_showNote = false;
		                        
		            			// Playlist times are in seconds; a duration of 12.5 becomes 12500
		            			// ms.
		            			if (playItem.video_duration > 0) {
		                            m_pc_has_video_duration = true;
		            				m_video_duration = (int)(playItem.video_duration * 1000);
		            			} else {
		                            m_pc_has_video_duration = false;
		                        }
		            			if (playItem.video_start_time > 0) {
		            				m_video_start_time = (playItem.video_start_time * 1000);
		            			    // A start at or past the known duration skips the item in a
		            			    // longer playlist, or shows the error text and ends the thread
		            			    // when it is the only item.
		            			    if (m_video_duration > 0 && m_video_start_time >= m_video_duration) {
		            			        Log.e(LOG_TAG, "m_video_start_time >= m_video_duration, play next item. ");
		            			        if (m_model.getTotalCount() > 1) {
                                            continue;
		            			        } else {
		            			            Message msg = new Message();
		                                    msg.what = MSG_SHOW_ERROR_MSG;
		                                    m_handler.sendMessage(msg);
		            			            break;
		            			        }
		            			    }
		            			}

		                        if (playItem.video_end_time > 0) {
		                            m_video_end_time = (playItem.video_end_time * 1000);

									mVideoEndTime = playItem.videoEndTime;

                                    /* video end_time is out of range, set m_video_end_time as
									* the real video duration
									*/
		                            if (m_video_duration > 0 && m_video_end_time > m_video_duration) {
		                                m_video_end_time = m_video_duration;
		                            }
		                        }
                                // A range whose end is not after its start is handled like an
                                // out-of-range start.
                                if ((m_video_end_time > 0 && m_video_start_time > 0)
                                        && (m_video_end_time - m_video_start_time <= 0)) {
                                    if (m_model.getTotalCount() > 1) {
                                        continue;
                                    } else {
                                        Message msg = new Message();
                                        msg.what = MSG_SHOW_ERROR_MSG;
                                        m_handler.sendMessage(msg);
                                        break;
                                    }
                                }
		            			if (index == 0 && !isVideoPlayed && !m_Activity.getCurrentPageContainHDMI()) {
		            				m_Activity.getCurrentBottomPageContainHDMI();
			            		}            			
		                      	// The UI thread sets the video URI; the thread then blocks on the
		                      	// semaphore until completion, error, the delayed stop, a user
		                      	// change or a stop releases it.
		                      	Message msg = new Message();
		                    	msg.what = MSG_PLAY_VIDEO;				
		                        m_handler.sendMessage(msg);
		            			
		                        m_semVideoPlayback.acquire();
		                        Log.i(LOG_TAG,"after acquire m_model.getTotalCount():"+m_model.getTotalCount());
		                        if (m_stopThread) {
		                        	break;
		                        }
		                    } else if(playItem.contentType.equals("mp3")) {
		                    	// An mp3 item follows the same post-then-acquire pattern as video;
		                    	// the release comes from playMp3's completion, error or failure
		                    	// handling, or from a user change or stop.
		                    	String filePath = m_Activity.getCurrentPlaylistFullPath() + "/" + playItem.filename;       	
		                        
	                      	  	Message msg = new Message();
	                        	msg.what = MSG_PLAY_MP3;
	                        	msg.obj = filePath;
	                            m_handler.sendMessage(msg);
	                            
	                            m_semVideoPlayback.acquire();
	                            Log.v(LOG_TAG, "after playing mp3 m_stopThread:" + m_stopThread);
	                            if (m_stopThread) {
		                        	break;
		                        }
		                    } else if(playItem.contentType.equals("picture")) {
		                    	// An empty note hides the note frame; any other text is shown by
		                    	// showNote when the UI handles the item.
		                    	if (playItem.note.equals("")) {
                                    m_showNote = false;
                                } else {
                                    m_showNote = true;
                                    m_currentNote = playItem.note;
                                }
		                    	String filePath = m_Activity.getCurrentPlaylistFullPath() + "/" + playItem.filename;
		                    	m_pic_path = filePath;
		                    	File file = new File(filePath);
		                        if (file == null || !file.exists() || file.length() <= 0) {           	
		    					    Message msg = new Message();
		    		            	msg.what = MSG_FILE_NOT_EXISTED;
		    		            	msg.obj = file.getName();
		    		                m_handler.sendMessage(msg);
		    		                if (m_model.getTotalCount() > 1 && ++missingCount < m_model.getTotalCount()) {
		    		                	continue;
		    		                } else {
		    		                	break;
		    		                }
		                        }
		                        
		                        // The decode is skipped when the previous pass marked the same
		                        // picture to stay on screen.
		                        if (!mIsPlaySamePhoto) {
		                        	displayPhoto(playItem.filename, (playItem.duration*1000));
		                        }
		                        mIsPlaySamePhoto = false;
		                        // After a user change the thread holds here until mKioskRunnable
		                        // fires five seconds later, or stopThread wakes it.
		                        if (mIsKioskWait5Second) {
		                        	synchronized(m_kiosk_object){
			        		    		Log.i(LOG_TAG, "wait kiosk");
										m_kiosk_object.wait();
			        		    	}
		                        	if (m_stopThread) {
				        			       return;
				        			}
		                        }

		                        // In full screen the thread waits with no timeout for an arrow,
		                        // reset or stop; otherwise it waits the item's duration in
		                        // seconds. In full screen without autoplay the loop repeats until
		                        // an arrow sets mIsChangeItem.
		                        if (!mIsKioskWait5Second) {
		                        	do {
			                        	if (mIsFullScreen) {
			                        		synchronized(m_sync_section_object){
			                        			Log.i(LOG_TAG,"wait photo duration 1");
			    								try {
			    									m_sync_section_object.wait();	
			    								} catch (InterruptedException e) {
			    									e.printStackTrace();
			    								}
			    							}
			                        		if (m_stopThread) {
			    			        			return;
			    			        		}
			                        		Log.i(LOG_TAG,"leave wait photo duration 1");
			    							// A wake within one second of resetSceen means the
			    							// user left full screen, so the index steps back and
			    							// the same picture is kept.
			    							if (System.currentTimeMillis() - mResetScreenTime < 1000) {
			    								mIsPlaySamePhoto = true;
			    								m_model.minusIndex();
			    							}
			    							break;
			    						}
			    				    	synchronized(m_sync_section_object){
			    				    		Log.i(LOG_TAG,"wait photo duration 2");
			    				    		try {
			        		                   	m_sync_section_object.wait(playItem.duration*1000);
			    				    		} catch (InterruptedException e) {
												e.printStackTrace();
											}
			        		            }		                    
				        		        if (m_stopThread) {
				        			        return;
				        			    }
				        		        if (!mIsFullScreen || mAutoPlayInFullScreen) {
				        		        	if (System.currentTimeMillis() - mResetScreenTime < 1000) {
				        		        		mIsPlaySamePhoto = true;
				        		        		m_model.minusIndex();
				        		        	}
				        		        	break;
				        		        }
		                        	} while (!mIsChangeItem);
		                        }			
	                            // A one-item playlist ends the thread after showing its picture;
	                            // the picture stays on screen.
	                            if (m_model.getTotalCount() <= 1 || m_stopThread) {
	                            	break;
	                            }
		                    } else if (playItem.contentType.equals("pdf")) {
		                    	if (playItem.note.equals("")) {
                                    m_showNote = false;
                                } else {
                                    m_showNote = true;
                                    m_currentNote = playItem.note;
                                }
		                    	String filePath = m_Activity.getCurrentPlaylistFullPath() + "/" + playItem.filename;
		                    	File file = new File(filePath);
		                    	if (file == null || !file.exists() || file.length() <= 0) {           	
		    					    Message msg = new Message();
		    		            	msg.what = MSG_FILE_NOT_EXISTED;
		    		            	msg.obj = file.getName();
		    		                m_handler.sendMessage(msg);
		    		                if (m_model.getTotalCount() > 1 && ++missingCount < m_model.getTotalCount()) {
		    		                	continue;
		    		                } else {
		    		                	break;
		    		                }
		                        }
		                    	
		                    	
		                    	// The PDF is opened on the UI thread, then the inner loop below
		                    	// turns its pages.
		                    	Message msg = new Message();
		                    	msg.what = MSG_PLAY_PDF;
		                    	msg.obj = filePath;
		                        m_handler.sendMessage(msg);
		                        // Each pass waits, then either posts the next page and loops, or
		                        // closes the PDF and breaks out to the next item.
		                        while ( true ) {
	                            	if(m_stopThread){
	                            		Message closepdf_message = new Message();
			                            closepdf_message.what = MSG_CLOSE_PDF;
			                            m_handler.sendMessage(closepdf_message);
	                            		break;
	                            	}
	                            	
	                            	
	                            	// In full screen with autoplay, pages turn on the item's
	                            	// duration; without autoplay the thread waits until woken by
	                            	// an arrow, reset or stop.
	                            	if (mIsFullScreen) {
	                            		if (mAutoPlayInFullScreen) {
	                            			Log.i(LOG_TAG,"pdf wait 1-1");
	                            			synchronized(m_sync_section_object){
	                            				try {
	                            					m_sync_section_object.wait(playItem.duration*1000);
	        		        	        		} catch (InterruptedException e) {
	        									e.printStackTrace();
	        								}
			        		        }
	                            			if(m_stopThread){
	                            				break;
	                            			}
	                            		} else {
	                            			Log.i(LOG_TAG,"pdf wait 1-2");
	                            			synchronized(m_sync_section_object){
				        		    			try {
													m_sync_section_object.wait();	
				        		    			} catch (InterruptedException e) {
													e.printStackTrace();
												}
	                            			}
				        		    		if (m_stopThread) {
				        			        	break;
				        			        }
				        		    		Log.i(LOG_TAG,"leave pdf wait 1-2 mIsFullScreen:"+mIsFullScreen);
    										// Being woken by leaving full screen starts the loop
    										// again under normal timing instead of turning the
    										// page.
    										if (!mIsFullScreen) {
    											Log.i(LOG_TAG, "pdf continue");
    											continue;
    										}
	                            		}
	                            		Log.i(LOG_TAG,"pdf leave wait 1");
	                            	} else {
	                            		Log.i(LOG_TAG,"pdf wait 2");
	                            		synchronized(m_sync_section_object){
	                            			try {
	                            				m_sync_section_object.wait(playItem.duration*1000);
	                            			} catch (InterruptedException e) {
	        									e.printStackTrace();
	        								}
	                            		}
			        		            if (m_stopThread) {
			        			        	break;
			        			        }
			        		            Log.i(LOG_TAG,"pdf leave wait 2");
			        		            // A timed wait ending while full screen has since begun
			        		            // without autoplay does not turn the page.
			        		            if (mIsFullScreen && !mAutoPlayInFullScreen) {
			        		            	Log.i(LOG_TAG, "pdf continue 2");
			        		            	continue;
			        		            }
			        		            // A wake within one second of leaving full screen does not
			        		            // turn the page either.
			        		            if (!mIsFullScreen && (System.currentTimeMillis() - mResetScreenTime < 1000)) {
			        		            	Log.i(LOG_TAG, "pdf continue 2-2");
			        		            	continue;
			        		            }
			        		            // A single PDF in kiosk mode stays on its page and keeps
			        		            // waiting.
			        		            if (m_model.getTotalCount() == 1 && mDisplayMode != null && mDisplayMode.equals("kiosk") && mIsKioskMode) {
			        		            	Log.i(LOG_TAG, "pdf continue 2-3");
			        		            	continue;
			        		            }
	                            	}
	                            	
	                            	// In kiosk mode outside full screen, a longer playlist closes
	                            	// the PDF after one page's duration, while a lone PDF waits
	                            	// again.
	                            	if (mDisplayMode != null && mDisplayMode.equals("kiosk") && mIsKioskMode && !m_Activity.getIsFullScreenMode()) {
	                            		if (m_model.getTotalCount() > 1) {
	                            			Log.i(LOG_TAG,"close pdf 1");
	                            			Message closepdf_message = new Message();
				                            closepdf_message.what = MSG_CLOSE_PDF;
				                            m_handler.sendMessage(closepdf_message);
	                            		} else {
	                            			synchronized(m_sync_section_object){
		                            			m_sync_section_object.wait(playItem.duration*1000);
		        		        	        }
	                            			if(!m_stopThread){
	                            				continue;
	                            			}
	                            		}
	                            	} else if(m_stopThread){
	                            		Message closepdf_message = new Message();
				                        closepdf_message.what = MSG_CLOSE_PDF;
				                        m_handler.sendMessage(closepdf_message);
	                            	} else {
	                            		// Pages advance one at a time; with 5 pages, leaving page
	                            		// 4 gives 5, which is not below 5, so a lone PDF wraps to
	                            		// page 0 and a longer playlist closes it.
	                            		pageNumber+=1;
	                            		
	                            		totalPage = m_doc.GetPageCount();
	                            		Log.i(LOG_TAG,"pageNumber:"+pageNumber+" totalPage:"+totalPage);
	                            		if (pageNumber < totalPage) {
	                            			msg = new Message();
											msg.what = MSG_PDF_SET_PAGE;
											msg.arg1 = pageNumber;
											m_handler.sendMessage(msg);
											continue;
	                            		}
	                            		if (m_model.getTotalCount() == 1) {
	                            			pageNumber = 0;
	                            			msg = new Message();
											msg.what = MSG_PDF_SET_PAGE;
											msg.arg1 = pageNumber;
											m_handler.sendMessage(msg);

											continue;
	                            		}
	                            		Message closepdf_message = new Message();
					                    closepdf_message.what = MSG_CLOSE_PDF;
					                    m_handler.sendMessage(closepdf_message);
	                            	}
	                            	break;
		                        }
		                        Log.e(LOG_TAG, "$$$playItem.filename:" +playItem.filename);
								Log.e(LOG_TAG, "$$$playItem.duration:" +playItem.duration);
		                        if (m_model.getTotalCount() <= 1 || m_stopThread) {
		                        	break;
		                        }
		                    }
			    		} catch (Exception ex) {
							ex.printStackTrace();
							// free bitmap
							if (m_nextBmp != null) {
								m_nextBmp.recycle();
								m_nextBmp = null;
							}
							if (m_newBitmap != null) {
								m_newBitmap.recycle();
								m_newBitmap = null;
							}
						}
		    			// After the last item a master pauses 500 ms, while a slave that a master
		    			// started waits up to one second to be notified, unless restartThread
		    			// already set m_isNotify.
		    			if (index == m_model.getTotalCount()-1) {
		    				if (MDS.isMaster()) {
		    	    			try {
		    	    				Thread.sleep(500);
		    	    			} catch (InterruptedException e) {
		    						e.printStackTrace();
		    	    			}
		    	    		} else {
		    	    			if (MDS.groupName().length()>0) {
		    	                    if (MDS.startFromMaster() && !m_isNotify) {
		    		    				Log.i(LOG_TAG,"slave first go to end, wait master notify section_index:"+m_section_index);
		    		    				synchronized(m_sync_section_object){
		    		    					try {
		    		    						m_sync_section_object.wait(1000);	
		    		    					} catch (InterruptedException e) {
		    		    						e.printStackTrace();
		    		    					}
		    		    				}
		    		    				
		    		    				if (m_stopThread) {
		    		        				break;
		    		        			}
		    		    			}
		    	    			}
		    	    		}
		    	    	}
		    			m_isNotify = false;
		    			missingCount = 0;
		    		} else {
		    			Log.i(LOG_TAG, "m_stopThread======true");
		    			m_model.resetIndex();
		    			new Message().what = MSG_STOP_VIDEO;
                        m_handler.sendMessage(Message.obtain(m_handler, MSG_STOP_VIDEO,null));
                    	break;

		    		}
				}
				Log.i(LOG_TAG,"###################################leave thread");
			}
		};	
		
		// The thread starts before the constructor returns, so the first item is fetched without
		// any further call.
		m_playbackThread.start();
		m_is_getting_screenshot = false;
	}

	 CompletionListener m_pbCompletion = null;
	 
	/**
	 * With one-page mode, as used for a one-item playlist, page 0 wraps to the last page, so a
	 * 10-page file goes from 0 to 9; otherwise the page stops at 0.
	 */
	private void playPreviousPageOfPdf(boolean isOnePage) {
		if (!isOnePage) {
			if (pageNumber > 0) {
				pageNumber--;
				m_view.PDFGotoPage(pageNumber);
				Log.i(LOG_TAG,"playPreviousPageOfPdf pageNumber:"+pageNumber);
			}
		} else {
			pageNumber--;
			if (pageNumber < 0) {
				pageNumber = m_doc.GetPageCount() - 1;
			}
			m_view.PDFGotoPage(pageNumber);
		}
	}

	/**
	 * Debounced: each call restarts a five-second timer, and the runnable hands control back to
	 * the activity only if full screen is not on by then.
	 */
	private void delayToNotifyKiosk() {
		mNotifyKioskHandler.removeCallbacks(mNotifyKioskRunnable);
		mNotifyKioskHandler.postDelayed(mNotifyKioskRunnable, 5000);
	}
	
	Handler mNotifyKioskHandler = new Handler();
	Runnable mNotifyKioskRunnable = new Runnable() {
		@Override
		public void run() {
			if (!m_Activity.getIsFullScreenMode()) {
				m_Activity.setIsOperatingKiosk(false);
				m_Activity.notifyKioskObject();
			}
		}
	};
	
	/**
	 * The controls appear only in full screen or for a playlist of more than one item, and hide
	 * themselves after three seconds.
	 */
	private void showControlBar() {
		if (mIsFullScreen || m_model.getTotalCount() != 1) {
			mIsControlbarShow = true;
			mLayoutLeft.setVisibility(View.VISIBLE);
			mLayoutRight.setVisibility(View.VISIBLE);
			
			if (m_videoView != null && m_videoView.getVisibility() == View.VISIBLE && mediaController != null) {
				mediaController.show();
			}
			delayToHideControlBar();
		}
	}
	
	/**
	 * Rebuilds both arrows' top margins from the saved percentages and the current height: 0.4 of
	 * 1080 gives 432. A zero percentage centres that arrow vertically; when both are non-zero the
	 * right branch runs last and both take its margin.
	 */
	private void updateKioskButtonPosition() {
		Log.i(LOG_TAG,"updateKioskButtonPosition mLayoutParamsLeftPercent:"+mLayoutParamsLeftPercent);
		if (mLayoutParamsLeftPercent != 0) {
			FrameLayout.LayoutParams paramsLeft = (FrameLayout.LayoutParams) mLayoutLeft.getLayoutParams();
			paramsLeft.gravity = Gravity.LEFT;
			paramsLeft.topMargin = (int) (m_layoutParam.height * mLayoutParamsLeftPercent);
			mLayoutLeft.setLayoutParams(paramsLeft);
			FrameLayout.LayoutParams paramsRight = (FrameLayout.LayoutParams) mLayoutRight.getLayoutParams();
			paramsRight.gravity = Gravity.RIGHT; 
			paramsRight.topMargin = paramsLeft.topMargin;
			mLayoutRight.setLayoutParams(paramsRight);
		} else {
			FrameLayout.LayoutParams paramsLeft = (FrameLayout.LayoutParams) mLayoutLeft.getLayoutParams();
			paramsLeft.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			paramsLeft.topMargin = 0;
			mLayoutLeft.setLayoutParams(paramsLeft);
		}
		
		if (mLayoutParamsRightPercent != 0) {
			FrameLayout.LayoutParams paramsRight = (FrameLayout.LayoutParams) mLayoutRight.getLayoutParams();
			paramsRight.gravity = Gravity.RIGHT;
			paramsRight.topMargin = (int) (m_layoutParam.height * mLayoutParamsRightPercent);
			mLayoutRight.setLayoutParams(paramsRight);
			FrameLayout.LayoutParams paramsLeft = (FrameLayout.LayoutParams) mLayoutLeft.getLayoutParams();
			paramsLeft.gravity = Gravity.LEFT;
			paramsLeft.topMargin = paramsRight.topMargin;
			mLayoutLeft.setLayoutParams(paramsLeft);
		} else {
			FrameLayout.LayoutParams paramsRight = (FrameLayout.LayoutParams) mLayoutRight.getLayoutParams();
			paramsRight.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			paramsRight.topMargin = 0;
			mLayoutRight.setLayoutParams(paramsRight);
		}
	}

	/**
	 * Also cancels the pending auto-hide so a later timer cannot act on the hidden bar.
	 */
	private void hideControlBar() {
		mLayoutLeft.setVisibility(View.GONE);
		mLayoutRight.setVisibility(View.GONE);
		if (mediaController != null) {
			mediaController.hide();
		}
		mIsControlbarShow = false;
		mHideControlBarHandler.removeCallbacks(mHideControlBarRunnable);
	}
	
	Handler mHideControlBarHandler = new Handler();
	Runnable mHideControlBarRunnable = new Runnable() {
		@Override
		public void run() {
			hideControlBar();
		}
	};
	
	/**
	 * Each call restarts the three-second auto-hide.
	 */
	private void delayToHideControlBar() {
		mHideControlBarHandler.removeCallbacks(mHideControlBarRunnable);
		mHideControlBarHandler.postDelayed(mHideControlBarRunnable, 3000);
	}
	
	/**
	 * Runs on the playback thread and locks on this. It uses the rotated bitmap, else the
	 * prefetched one, else decodes from disk, then posts the result for display with 3000 ms as
	 * the animation argument.
	 */
	private synchronized void displayPhoto(String name, int duration) {
    	if (SystemClock.elapsedRealtime() - m_recycle_time < 1000)
    		return;
    	// When a rotated copy is ready it replaces the current bitmap; mNextBmp is left for the
    	// next prefetch to reuse.
    	if (mNeedRotate && (m_rotate_bmp != null)) {
    		if(m_newBitmap != null) {
            	m_newBitmap.recycle();
            	m_newBitmap = null;
            }
            m_newBitmap = m_rotate_bmp;	
    	} else if (mNextBmp != null) {
    		if(m_newBitmap != null) {
            	m_newBitmap.recycle();
            	m_newBitmap = null;
            }
            m_newBitmap = mNextBmp;	
            mNextBmp = null;
    	} else {
            m_is_rendering_image = true;
            try {
    		if(m_newBitmap != null) {
    			m_recycle_time = SystemClock.elapsedRealtime();
            	m_newBitmap.recycle();
            	m_newBitmap = null;
            }
            
            String filePath = m_Activity.getCurrentPlaylistFullPath() + "/" + name;
        	m_pic_path = filePath;
        	File file = new File(filePath);
            if (file != null && file.exists()) {
	            // Bounds are read first, then the image is decoded with a sample size that keeps
	            // it near 2,097,152 pixels: a 4000x3000 photo gives a lower bound of 3, rounded to
	            // 4, so it decodes at 1000x750.
	            final BitmapFactory.Options options0 = new BitmapFactory.Options();
	            options0.inTempStorage = new byte[1024 * 1024 * 2];
	            options0.inJustDecodeBounds = true;
	            BitmapFactory.decodeFile(filePath, options0);
	            options0.inSampleSize = computeSampleSize(options0, -1, 2 * 1024 * 1024);
	            // decode it with inSampleSize
	            options0.inJustDecodeBounds = false;
	            m_newBitmap = BitmapFactory.decodeFile(filePath, options0);
	            // On certain device models the bitmap is rescaled to fit the section: a 1000x750
	            // bitmap in a 1920x1080 section is narrower in aspect, so the height ratio of 1.44
	            // makes it 1440x1080.
	            if (Build.MODEL.contains("C2100") || Build.MODEL.equals(MainActivity.MODEL_NT2000)) {
	            	if ((float)m_newBitmap.getWidth()/m_newBitmap.getHeight() > (float)m_layoutParam.width/m_layoutParam.height) {
	            		float ratio = (float)m_layoutParam.width/m_newBitmap.getWidth();
	            		m_newBitmap = Bitmap.createScaledBitmap(m_newBitmap, (int)(ratio*m_newBitmap.getWidth()), (int)(ratio*m_newBitmap.getHeight()), false);
	            	} else {
	            		float ratio =(float)m_layoutParam.height / m_newBitmap.getHeight();
	            		m_newBitmap = Bitmap.createScaledBitmap(m_newBitmap, (int)(ratio*m_newBitmap.getWidth()), (int)(ratio*m_newBitmap.getHeight()), false);
	            	}
	            }
	            // With orientation detection on, the bitmap is turned by its EXIF angle.
	            if (m_detect_picture_orientation) {
		    		int degree = getBitmapDegree(filePath);
		    		Log.i(LOG_TAG,"kerbern displayPhoto degree:"+degree);
		    		if (degree != 0 ) {
		    			Matrix matrix = new Matrix();  
	            		matrix.postRotate(degree);   
	            		m_newBitmap = Bitmap.createBitmap(m_newBitmap, 0, 0, m_newBitmap.getWidth(), m_newBitmap.getHeight(), matrix, true);
		    		}
	            }
            }
            } finally {
                m_is_rendering_image = false;
            }
        }
 
    	Log.i(LOG_TAG, "MSG_UPDATE_IMAGE m_newBitmap:"+m_newBitmap);

    	Message msg2 = new Message();
    	msg2.what = MSG_UPDATE_IMAGE;
    	msg2.obj = m_newBitmap;
    	msg2.arg1 = 1000 * 3;
        m_handler.sendMessage(msg2);  
	}
	

	/**
	 * Doubles the sample size while both half sides stay at least the requested size: 4000x3000
	 * for 1920x1080 gives halves 2000x1500, so 2 passes and 4 fails, returning 2 for a 2000x1500
	 * decode.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
	
	/**
	 * Switches to the full-screen button icons, tells the activity to hide the other widgets and
	 * grows this view to the screen.
	 */
	private void fullScreen() {
		if (!mIsFullScreen) {
			m_picture_index = 0;
			mImageFull.setImageResource(R.drawable.reset_screen_state);
			mImageFullLeft.setImageResource(R.drawable.reset_screen_left_state);
			m_Activity.setIsFullScreenMode(true);
			m_Activity.hideAllWidgets(m_section_index);
			setVisibility(View.VISIBLE);
			m_root_layout.bringToFront(); 
			showFullScreen();
			mIsFullScreen = true;
		}
	}
	
	public void removeAllWidget() {
		m_root_layout.removeView(m_kenburns_layout);
	}

	public void addAllWidget() {
		m_root_layout.addView(m_kenburns_layout);
	}

	/**
	 * The order matters: the reset time is recorded first for the thread's one-second check, a
	 * playing video's position is saved before it stops, the section shrinks back, any open PDF is
	 * reopened at page 0, and the picture or PDF wait is woken last.
	 */
	public void resetSceen() {
		if (mIsFullScreen) {
			mResetScreenTime = System.currentTimeMillis();
			if (m_videoView.isPlaying()) {	
				Log.i(LOG_TAG,"resetSceen ");				
				m_video_position = m_videoView.getCurrentPosition();
	           	Log.i(LOG_TAG,"resetSceen mVideoPosition:"+m_video_position);
				m_videoView.stopPlayback();
				Log.i(LOG_TAG,"resetSceen stop video end");
			}
			m_picture_index = 0;
			mImageFull.setImageResource(R.drawable.full_screen_state);
			mImageFullLeft.setImageResource(R.drawable.full_screen_left_state);
			m_Activity.setIsFullScreenMode(false);
			m_Activity.notifyKioskObject();
			
			Log.i(LOG_TAG,"resetSceen hasYoutube: "+m_Activity.getHasYoutube());
			if (m_Activity.getHasYoutube()) {
				m_Activity.playYouTubeNow();
			}
			resetParams();
			showPdf(m_layoutParam.width, m_layoutParam.height);
			if (mIsPdfOpen) {
				pageNumber = 0;
				closePdf();
				playPdf();
			}
			m_Activity.resetIndex(this,m_section_index);
			m_Activity.showAllWidgets(m_section_index);
			mIsFullScreen = false;
			if (m_is_playing_photo || mIsPdfOpen) {
				synchronized(m_sync_section_object){
					m_sync_section_object.notify();
				}
			}		
		}
	}
	
	/**
	 * Uses the screen size at 0,0; an open PDF goes back to page 0 after 300 ms.
	 */
	private void showFullScreen() {
		m_layoutParam.width = m_Activity.getScreenWidth();
		m_layoutParam.height = m_Activity.getScreenHeight();
		m_layoutParam.x = 0;
		m_layoutParam.y = 0;
		m_root_layout.setLayoutParams(m_layoutParam);
		showPdf(m_layoutParam.width, m_layoutParam.height);
		if (mIsPdfOpen) {
			pageNumber = 0;
			mGotoPageHandler.postDelayed(mGotoPageRunnable, 300);
		}
		updateKioskButtonPosition();
	}
	
	private void resetParams() {
		m_layoutParam.width = mOrgWidth;
		m_layoutParam.height = mOrgHeight;
		m_layoutParam.x = mOrgX;
		m_layoutParam.y = mOrgY;
		m_root_layout.setLayoutParams(m_layoutParam);
		updateKioskButtonPosition();
	}
	
	/**
	 * The model is stepped back first, so the thread's next getNextItem call lands on the previous
	 * item.
	 */
	private void playPreviousItem() {
		Log.i(LOG_TAG,"playPreviousItem");
		m_model.setPreviousItem();
		mIsChangeItem = true;
		notifyKiosk();
	}
	
	/**
	 * No index change is needed here: waking the thread lets its next getNextItem call move
	 * forward.
	 */
	private void playNextItem() {
		Log.i(LOG_TAG,"playNextItem");
		mIsChangeItem = true;
		notifyKiosk();
	}

	Handler mGotoPageHandler = new Handler();
	Runnable mGotoPageRunnable = new Runnable() {
		@Override
		public void run() {
			m_view.PDFGotoPage(pageNumber);
		}
	};
	
	Handler mResetPdfFirstPageHandler = new Handler();
	/**
	 * Fits the PDF view to its content, 10 px smaller in each direction (800x600 becomes 790x590),
	 * and only when both results are positive; then it shows page 0.
	 */
	Runnable mResetPdfFirstPageRunnable = new Runnable() {
		@Override
		public void run() {
			int pdf_width = m_view.getPdfContentWidth();
			int pdf_height = m_view.getPdfContentHeight();
			Log.i(LOG_TAG,"pdf_width:"+pdf_width);
			Log.i(LOG_TAG,"pdf_height:"+pdf_height);
			pdf_width -= 10;
			pdf_height -= 10;
			if (pdf_width > 0 && pdf_height > 0) {
				showPdf(pdf_width, pdf_height);
			}
			m_view.PDFGotoPage(0);
			pageNumber = 0;
		}
	};

	Handler mKioskHandler = new Handler();
	/**
	 * Ends the five-second hold after a user change and wakes the thread waiting on
	 * m_kiosk_object.
	 */
	Runnable mKioskRunnable = new Runnable() {
		@Override
		public void run() {
			mIsKioskWait5Second = false;
			synchronized(m_kiosk_object){
				m_kiosk_object.notify();
			}
		}
	};
	
	/**
	 * Marks the kiosk as in use, starts the five-second hold, cancels the last-frame timers and
	 * wakes both monitors, then ends a playing mp3, or a video whose position is past 0, by
	 * releasing the semaphore.
	 */
	private void notifyKiosk() {
		m_Activity.setIsOperatingKiosk(true);	
		m_Activity.resetIsOperatingKiosk();
		mIsKioskWait5Second = true;
		m_last_frame_handler.removeCallbacks(m_last_frame_runnable);
		m_show_image_handler.removeCallbacks(m_show_image_runnable);
		mKioskHandler.removeCallbacks(mKioskRunnable);
		mKioskHandler.postDelayed(mKioskRunnable, 5000);
		synchronized(m_kiosk_object){
			m_kiosk_object.notify();
		}
		synchronized(m_sync_section_object){
			m_sync_section_object.notify();
		}
		if (m_semVideoPlayback != null) {				
			if (m_bgMusicPlayer != null && m_is_playing_music) {
				Log.i(LOG_TAG,"notifyKiosk stop music");
				m_bgMusicPlayer.release();
				Log.i(LOG_TAG,"notifyKiosk stop music done");
				m_bgMusicPlayer = null;
				m_is_playing_music = false;
				m_semVideoPlayback.release();
			}
			if (m_videoView != null) {
				int location = m_videoView.getCurrentPosition();
				if (location > 0) {
					mDelayStopVideoHandler.removeCallbacks(mDelayStopVideoRunnable);
					new Message().what = MSG_STOP_VIDEO;
					m_handler.sendMessage(Message.obtain(m_handler, MSG_STOP_VIDEO, null));
					m_semVideoPlayback.release();
				}
			}
		}
	}
	
	/**
	 * Unknown or null names fall back to CENTER_CROP.
	 */
	private ImageView.ScaleType  getScaleTypeByString(String scaleType)
	{
		
		if ("CENTER".equals(scaleType)) {
			return ImageView.ScaleType.CENTER;
		} else if("CENTER_CROP".equals(scaleType)) {
			return ImageView.ScaleType.CENTER_CROP;
		} else if("CENTER_INSIDE".equals(scaleType)) {
			return ImageView.ScaleType.CENTER_INSIDE;
		} else if("FIT_CENTER".equals(scaleType)) {
			return ImageView.ScaleType.FIT_CENTER;
		} else if("FIT_END".equals(scaleType)) {
			return ImageView.ScaleType.FIT_END;
		} else if("FIT_START".equals(scaleType)) {
			return ImageView.ScaleType.FIT_START;
		} else if("FIT_XY".equals(scaleType)) {
			return ImageView.ScaleType.FIT_XY;
		} else {
			return ImageView.ScaleType.CENTER_CROP;
		}
	}
	
	/**
	 * Restarts a visible, stopped video; background music resumes when the video is muted and is
	 * stopped otherwise.
	 */
	public void resumeVideoView() {
		Log.i(LOG_TAG,"resumeVideoView");
		if (m_videoView != null && m_videoView.getVisibility() == View.VISIBLE 
				&& !m_videoView.isPlaying()) {
			Log.i(LOG_TAG,"resumeVideoView m_videoView.start mMuteVideo:"+ mMuteVideo);
			m_videoView.start();
			if (mMuteVideo) {
				m_Activity.restartBackgroundMusic();
			} else {
				Log.i(LOG_TAG,"resumeVideoView forceStopBackgroundMusic");
				m_Activity.forceStopBackgroundMusic();
			}
		}
	}
	public void pauseVideoView() {
		if(m_videoView != null && m_videoView.getVisibility() == View.VISIBLE 
	    		&& m_videoView.isPlaying())	{
	    	m_videoView.pause();
	    }
	}
	
	public int getSectionIndex() {
		return m_section_index;
	}
	
	protected boolean m_slave_responsed = false;
	public void notifySlaveResponse() {
		m_slave_responsed = true;
	}

	/**
	 * EXIF orientations 3, 6 and 8 map to 180, 90 and 270 degrees; any other value, or a read
	 * failure, gives 0.
	 */
	private int getBitmapDegree(String path) {
		int degree = 0;
		try {
			int orientation = new ExifInterface(path).getAttributeInt("Orientation", 1);
			if (orientation == 3) {
				degree = 180;
			} else if (orientation == 6) {
				degree = 90;
			} else if (orientation == 8) {
				degree = 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * Initial sizes up to 8 round up to a power of two and larger ones round up to a multiple of
	 * 8: 3 gives 4, 5 gives 8, 11 gives 16.
	 */
	private int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	/**
	 * With a pixel cap and no side limit this returns ceil(sqrt(w*h/cap)); a 1000x1000 image under
	 * 2,097,152 pixels gives 1. When that bound exceeds the default upper bound of 128, the lower
	 * bound is still returned.
	 */
	private int computeInitialSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
                .sqrt(w * h / maxNumOfPixels));

        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
                .floor(w / minSideLength), Math.floor(h / minSideLength));

        if (upperBound < lowerBound) {
			return lowerBound;
		}

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}
	
	/**
	 * A pause has no effect in full screen. Unpausing wakes the thread held at the top of its loop.
	 */
	public void setPause(boolean isPause) {
		if (!mIsFullScreen || !isPause) {
			mIsPause = isPause;
			if (!isPause) {
				synchronized(m_pause_object){
					m_pause_object.notify();
				}
			}
		}
	}
	
	private final Object m_pause_object = new Object();
  
	/**
	 * A change request on a one-item playlist does nothing. Otherwise the stop flag is set, every
	 * timer is cancelled and each place the thread can block is woken: the pause lock, the kiosk
	 * lock, the semaphore and the section monitor. Only a full stop halts the animation and
	 * recycles the bitmaps.
	 */
	public void stopThread(boolean isChange) {
		if (isChange) {
			if (m_model.getTotalCount() == 1) return;
		} else {
			if (null != m_kenBurnsView) {
				m_kenBurnsView.stopAnimate();
			}
		}

		// stop thread
		m_stopThread = true;

		mGotoPageHandler.removeCallbacks(mGotoPageRunnable);
		mResetPdfFirstPageHandler.removeCallbacks(mResetPdfFirstPageRunnable);
		mShowPdfHandler.removeCallbacks(mShowPdfRunnable);
		mHideControlBarHandler.removeCallbacks(mHideControlBarRunnable);
		mNotifyKioskHandler.removeCallbacks(mNotifyKioskRunnable);
		
		
		m_stopThread = true;
		// Unpausing lets a paused thread reach the stop check; a call with false always applies,
		// even in full screen.
		setPause(false);
		mIsKioskWait5Second = false;
		synchronized(m_kiosk_object){
			m_kiosk_object.notify();
		}
		mKioskHandler.removeCallbacks(mKioskRunnable);
		synchronized(m_sync_section_object){
			mDelayStopVideoHandler.removeCallbacks(mDelayStopVideoRunnable);
			m_video_handler.removeCallbacks(m_video_runnable);
			m_last_frame_handler.removeCallbacks(m_last_frame_runnable);
			m_show_image_handler.removeCallbacks(m_show_image_runnable);
			Log.i(LOG_TAG,"default fragment stopThread ");
			closePdf();
			if (m_semVideoPlayback != null) {
				Log.i(LOG_TAG,"default fragment release semaphore ");
				if (m_bgMusicPlayer != null && m_is_playing_music) {
					m_bgMusicPlayer.stop();
					m_bgMusicPlayer.release();
					m_is_playing_music = false;
					m_semVideoPlayback.release();
				}
				m_bgMusicPlayer = null;
				// The semaphore is released only for a video that is playing now; the UI thread
				// stops the video itself.
				if (m_videoView != null && m_videoView.isPlaying()) {
					new Message().what = MSG_STOP_VIDEO;
	               	m_handler.sendMessage(Message.obtain(m_handler, MSG_STOP_VIDEO, null));
	               	m_semVideoPlayback.release();
	               	Log.i(LOG_TAG,"release video 4");
				}
			}
			
			m_model.resetIndex();
			m_sync_section_object.notify();
			m_is_getting_screenshot = false;
			if(!isChange)
				recycleBmps();
		}
	}
	
	/**
	 * Recycling runs on its own thread, and its handle is kept so getNextBitmap can wait for it to
	 * finish.
	 */
	public void recycleBmps() {
		Thread recycleThread = new Thread(){
        	public void run() {
        		// free bitmap
        		if (mNextBmp != null) {
					mNextBmp.recycle();
					mNextBmp = null;
				}				
				if (m_newBitmap != null) {
					m_newBitmap.recycle();
					m_newBitmap = null;
				}
				if (m_rotate_bmp != null) {
					m_rotate_bmp.recycle();
					m_rotate_bmp = null;
				}
        	}
        };
		m_recycle_thread = recycleThread;
		recycleThread.start();
	}
	
	public Bitmap getBitmap(){
		return null;
	}

    /**
     * The PDF library is initialised with the activity and the old document closed; opening
     * happens in a posted runnable on this view's handler thread.
     */
    private void playPdf() {
		Global.Init(m_Activity);
		m_doc.Close();
		showPdf(m_layoutParam.width, m_layoutParam.height);
		mIsPdfOpen = true;	
		mShowPdfHandler.post(mShowPdfRunnable);
	}
    
    Handler mShowPdfHandler = new Handler();
    /**
     * Opens the stream and document, attaches them to the view and shows it, then fits the view
     * and goes to page 0 after 300 ms.
     */
    Runnable mShowPdfRunnable = new Runnable() {
		@Override
		public void run() {
			stream.open(m_pdf_path);
			m_doc.OpenStream(stream, null);		
			
			m_view.PDFOpen(m_doc, null, KenBurnsLayout.this);
			m_view.PDFSetView(3);		
			m_view.setVisibility(View.VISIBLE);
			mResetPdfFirstPageHandler.postDelayed(mResetPdfFirstPageRunnable, 300);
			mIsPdfOpen = true;
		}
	};
	
	/**
	 * Centres the PDF view at the given size inside the layout.
	 */
	private void showPdf(int width, int height) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		params.gravity = Gravity.CENTER;
		m_view.setLayoutParams(params);		
	}

	/**
	 * The view is shrunk to 1x1 rather than hidden; the view, stream and document are closed only
	 * when a PDF was open, and the flag is cleared either way.
	 */
	private void closePdf() {
		Log.i(LOG_TAG,"closePdf mIsPdfOpen:"+mIsPdfOpen);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
		m_view.setLayoutParams(params);
		if (mIsPdfOpen) {
			if (m_view != null) {
				m_view.PDFClose();
			}
			if (stream != null) {
				stream.close();
			}
			if (m_doc != null) {
				m_doc.Close();
			}
		}
		mIsPdfOpen = false;
	}
	
	/**
	 * Volume follows the audio-source rule first; without one, HDMI widgets on the page mute it
	 * when HDMI audio is on, and otherwise it is audible unless the main overlay is showing. A
	 * failure while starting releases the player and the semaphore so the thread moves on.
	 */
	private void playMp3(String path) {
		m_bgMusicPlayer = new MediaPlayer();
		if (mHasAudioSource) {
			Log.i(LOG_TAG,"playMp3 section id:"+m_section_index+" isAudioSource:"+mIsAudioSource);
			if (!mIsAudioSource) {
				m_bgMusicPlayer.setVolume(0, 0);
			}
		} else {		
			boolean m_has_hdmi_widget = m_Activity.getCurrentPageContainHDMI();
			boolean m_has_hdmi_bottom_widget = m_Activity.getCurrentBottomPageContainHDMI();
			boolean mHdmiAudioOn = m_Activity.isHdmiAudioOn();

			Log.i(LOG_TAG,"playMp3 mHdmiAudioOn:"+mHdmiAudioOn+" m_has_hdmi_widget:"+m_has_hdmi_widget+" m_has_hdmi_bottom_widget:"+m_has_hdmi_bottom_widget);
			if (m_has_hdmi_widget || m_has_hdmi_bottom_widget) {
				if (mHdmiAudioOn) {
					m_bgMusicPlayer.setVolume(0, 0);
				} else if (!MainActivity.instance().isOverlayShow()) {
					m_bgMusicPlayer.setVolume(1, 1);
				}
			} else {
				Log.i(LOG_TAG,"playBackgroundMusic isOverlayShow:"+MainActivity.instance().isOverlayShow());
				if (MainActivity.instance().isOverlayShow()) {
					m_bgMusicPlayer.setVolume(0, 0);
				} else {
					m_bgMusicPlayer.setVolume(1, 1);
				}
			}
		}
		
		try {
			if (path != null && path.length() > 0) {
				m_bgMusicPlayer.setDataSource(path);
				m_bgMusicPlayer.prepare();
				m_bgMusicPlayer.start();
				m_is_playing_music = true;
				Log.v(LOG_TAG, "playMp3 music start");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			m_bgMusicPlayer.release();
			m_semVideoPlayback.release();
		}
		
		// Errors and normal completion both end the item through handleComplete(false), which also
		// releases this player.
		m_bgMusicPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int arg1, int arg2) {
            	Log.e(LOG_TAG, "playMp3 onError what:" +arg1 );
            	Log.e(LOG_TAG, "playMp3 onError extra:"+arg2);
            	handleComplete(false);
                return true;
            }
        });
		
        m_bgMusicPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int arg1, int arg2) {
            	Log.e(LOG_TAG, "playMp3 onInfo what:" +arg1 );
            	Log.e(LOG_TAG, "playMp3 onInfo extra:"+arg2);
            	return true;
            }
        });
        
        m_bgMusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	    	@Override
	    	public void onCompletion(MediaPlayer mp) {
	    		handleComplete(false);        	
	    	}    
	    });
	}

	/**
	 * The note text and flag are set by the playback thread for the item and read here on the UI
	 * thread.
	 */
	private void showNote() {
		Log.i(LOG_TAG,"showNote m_showNote:"+m_showNote+" m_currentNote:"+m_currentNote);
		if (m_showNote) {
			m_noteFrameLayout.setVisibility(View.VISIBLE);
			m_noteTextView.setText(m_currentNote);
		} else {
			m_noteFrameLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	private String m_playing_video_name;
	private Handler m_handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after stopThread are dropped, except the video stop.
			if (m_stopThread && msg.what != MSG_STOP_VIDEO) {
				return;
			}
			switch (msg.what) {
				// Hides the PDF, video and image views, starts the pan-and-zoom animation on the
				// decoded bitmap with arg1 as its argument, and starts decoding the next picture.
				case MSG_UPDATE_IMAGE:
				{
					m_is_playing_photo=true;
					Log.i(LOG_TAG,"handle MSG_UPDATE_IMAGE");
					m_view.setVisibility(View.GONE);
					if (msg.arg2 == TYPE_MP3) {
						m_Activity.notifyPlayVideo();
						String filePath = (String)msg.obj;
						if (filePath != null) {
							playMp3(filePath);
						}
					}
				 	m_kenBurnsView.setVisibility(View.VISIBLE);  
	                m_videoView.setVisibility(View.GONE);
	                if (m_imageView != null) {
	                	m_imageView.setVisibility(View.GONE);
	                }
	                
	                showNote();

	                Log.i(LOG_TAG,"handle MSG_UPDATE_IMAGE action start ");
	                m_kenBurnsView.Action((Bitmap)msg.obj,msg.arg1);
	                Log.i(LOG_TAG,"handle MSG_UPDATE_IMAGE action end ");
                    m_currentShowVideo = false;
					getNextBitmap();
					break;
				}
				
				
				// Clears the resume position, claims the sound through the activity by the
				// audio-source rules, and sets the URI so onPrepared starts playback; kiosk
				// display mode attaches a media controller.
				case MSG_PLAY_VIDEO:
				{
					m_is_playing_photo = false;
					m_video_position  = 0;
					Log.i(LOG_TAG,"handle MSG_PLAY_VIDEO");
					m_view.setVisibility(View.GONE);
				
						if (mHasAudioSource) {
							if (mIsAudioSource) {
								m_Activity.notifyPlayVideo();
							}
						} else {
							if (!mMuteVideo) {
								m_Activity.notifyPlayVideo();
							}
						}
						showNote();
				
						try {
							File file = new File(m_currentVideoClip);
							Log.v("CCC", "exists:"+file.exists());
							if ( file.exists() ) {
								Log.v("CCC", "m_videoView.setVideoURI");
								m_video_name = file.getName();
						        Log.v("CCC", "preload_video_name:"+m_video_name);	   
	        					m_videoView.setVideoURI( Uri.fromFile( file ) );
	        					if(mDisplayMode != null && mDisplayMode.equals("kiosk")){
									mediaController = new MediaController(m_Activity);
									mediaController.setAnchorView(m_videoView);
									m_videoView.setMediaController(mediaController);
		        					Log.i(LOG_TAG, "set mediaController to videoview");
	        					}
							}
						} catch (Exception e) {
							if (e != null) {
								e.printStackTrace();								
							}
						}
						m_videoView.setVisibility(View.VISIBLE);
						m_kenBurnsView.setVisibility(View.GONE);
						
						// On one specific device model the image view, which may hold a last
						// frame, is hidden 500 ms later by m_video_runnable; on others it is
						// hidden at once.
						if(MainActivity.MODEL_NAME.equals(MainActivity.MODEL_NT_C2000)){
							m_video_handler.postDelayed(m_video_runnable, 500);
						}else{
							m_imageView.setVisibility(View.GONE);
						}
						
						if (!mHasAudioSource) {
							m_Activity.setPlayingVideo(true);
						} else if (mIsAudioSource) {
							m_Activity.setPlayingVideo(true);
						}
						m_currentShowVideo = true;
						m_playing_video_name = m_video_name;
						break;
					}
					
					case MSG_STOP_VIDEO:
					{
						Log.i(LOG_TAG,"handle MSG_STOP_VIDEO");
						stopVideo();
						break;
					}
					
					// A missing file on the path held in MainActivity.SDCARD1 makes the activity
					// run its stop action; otherwise the error is logged on a worker thread and
					// the toast is shown each second for five seconds.
					case MSG_FILE_NOT_EXISTED:
					{
						Log.i(LOG_TAG,"handle MSG_FILE_NOT_EXISTED");
						if (m_pic_path != null && m_pic_path.contains(MainActivity.SDCARD1)) {
							m_Activity.handleStopAction(true, "", false, false);
							return;
						}
						if (m_currentVideoClip != null && m_currentVideoClip.contains(MainActivity.SDCARD1)) {
							m_Activity.handleStopAction(true, "", false, false);
							return;
						}
						String fileName = (String)msg.obj;
						final String msgStr = getResources().getString(R.string.file_not_exist,fileName);
						
						new Thread(){
							public void run() {
								MainActivity.instance().saveLog("LOG_ERROR", "", m_Activity.getCurrentPlaylist(), msgStr, "ERROR");
							}
						}.start();
						
						final Toast toast = Toast.makeText(m_Activity, msgStr, Toast.LENGTH_SHORT);
						CountDownTimer countDownTimer = new CountDownTimer(5000, 1000) {
						     public void onTick(long millisUntilFinished) {
							     toast.show();      
						     }

						     public void onFinish() {
							     toast.show();
						     }
						};
						countDownTimer.start();
	            		break;
					}
					// Logs and toasts the name of a clip the player could not play; the thread was
					// already released by onError.
					case MSG_VIDEO_ERROR:
					{
						Log.i(LOG_TAG,"handle MSG_VIDEO_ERROR");
						String fileName = (String)msg.obj;
						final String msgStr = getResources().getString(R.string.can_not_play, fileName);
						
						new Thread(){
							public void run(){
								MainActivity.instance().saveLog("LOG_ERROR", "", m_Activity.getCurrentPlaylist(), msgStr, "ERROR");
							}
						}.start();
						
						Toast.makeText(m_Activity, msgStr , Toast.LENGTH_SHORT).show();
						break;
					}
					// Hides the other media views, shows the note, opens the PDF, frees picture
					// bitmaps and starts decoding ahead.
					case MSG_PLAY_PDF:
					{
						Log.i(LOG_TAG,"handle MSG_PLAY_PDF");
					    m_is_playing_photo = false;
						m_imageView.setVisibility(View.GONE);
						m_videoView.setVisibility(View.GONE);
						m_kenBurnsView.setVisibility(View.GONE);
						Handler handler_tmp = new Handler();
						handler_tmp.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								m_imageView.setVisibility(View.GONE);								
							}
						}, 500);

                        showNote();
                        m_currentShowVideo = false;
						m_pdf_path = (String)msg.obj;
						Log.i(LOG_TAG,"play pdf path:"+m_pdf_path);
                	    playPdf();
						recycleBmps();
						getNextBitmap();
						break;
					}
					// Shows a music icon in the image view while the mp3 plays, and frees picture
					// bitmaps before decoding ahead.
					case MSG_PLAY_MP3:
					{
						Log.i(LOG_TAG,"handle MSG_PLAY_MP3");
						m_is_playing_photo = false;
                        m_view.setVisibility(View.GONE);
                        m_videoView.setVisibility(View.GONE);
                        m_kenBurnsView.setVisibility(View.GONE);
                        if (mHasAudioSource) {
							if (mIsAudioSource) {
								m_Activity.notifyPlayVideo();
							}
						} else {
							m_Activity.notifyPlayVideo();
						}
                        m_currentShowVideo = false;
                        m_imageView.setImageResource(R.drawable.music);
                        m_imageView.setVisibility(View.VISIBLE);
                        String path = (String)msg.obj;
                        playMp3(path);
                        if (!mHasAudioSource) {
							m_Activity.setPlayingVideo(true);
						} else if (mIsAudioSource) {
							m_Activity.setPlayingVideo(true);
						}
                        recycleBmps();
						getNextBitmap();
						break;
					}
					// Page numbers come from the playback thread in arg1 and are stored here
					// before the view moves.
					case MSG_PDF_SET_PAGE:
					{
						pageNumber = msg.arg1;
						m_view.PDFGotoPage(pageNumber);
						break;
					}
					case MSG_CLOSE_PDF:
					{
						closePdf();
						break;
					}
					case MSG_SHOW_ERROR_MSG:
					{
						Log.i(LOG_TAG,"handle MSG_SHOW_ERROR_MSG");
						m_errorMsg.setVisibility(View.VISIBLE);
						break;
					}
				}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * The delayed stop is what ends a clip at its end time when a range was set in onPrepared.
	 */
	private void delayStopVideo(long duration) {
		Log.i(LOG_TAG,"delayStopVideo duration:"+duration);
		mDelayStopVideoHandler.postDelayed(mDelayStopVideoRunnable, duration);
	}
	
	Handler mDelayStopVideoHandler = new Handler();
	/**
	 * Stops a clip still playing at its range end and treats it as a finished video.
	 */
	Runnable mDelayStopVideoRunnable = new Runnable() {
		@Override
		public void run() {
			if (m_videoView != null && m_videoView.isPlaying()) {
				m_videoView.stopPlayback();
				handleComplete(true);
			}
		}

	};
	
	protected void stopVideo() {
		Log.i(LOG_TAG,"stopVideo m_videoView:"+m_videoView);
		if (m_videoView != null) {
			Log.i(LOG_TAG,"stopVideo m_videoView.isPlaying():"+m_videoView.isPlaying());
			if (m_videoView.isPlaying()) {
				Log.i(LOG_TAG,"stopVideo");
				m_videoView.stopPlayback();
			}
		}
	}

	/**
	 * The pending delayed stop is cancelled first so it cannot fire during the next clip.
	 */
	class CompletionListener implements MediaPlayer.OnCompletionListener{
		public void onCompletion(MediaPlayer mp){
			mDelayStopVideoHandler.removeCallbacks(mDelayStopVideoRunnable);
			handleComplete(true);
		}
	}
	
	/**
	 * In full screen without autoplay this returns before releasing the semaphore, so the thread
	 * stays on the current item until a user action, reset or stop frees it. Otherwise it frees
	 * the thread, releases the mp3 player for non-video items and decides with the activity
	 * whether background music comes back.
	 */
	private void handleComplete(boolean isVideoComplete) {
		if (mIsFullScreen && !mAutoPlayInFullScreen) {
			return;
		}
        m_semVideoPlayback.release();
        Log.i(LOG_TAG,"release video 1");

        Log.v(LOG_TAG, "onCompletion mHasAudioSource:"+mHasAudioSource+" mIsAudioSource:"+mIsAudioSource);
    	if (!isVideoComplete && m_bgMusicPlayer != null) {
			m_bgMusicPlayer.release();
			m_is_playing_music = false;
    	}
        if (mHasAudioSource) {
			if (mIsAudioSource) {
				m_Activity.setPlayingVideo(false);
				boolean bNextItemVideo = m_model.isNextItemVideoMp3();
				Log.v(LOG_TAG, "onCompletion bNextItemVideo:"+bNextItemVideo+" mMuteVideo:"+mMuteVideo);	        				
				if (bNextItemVideo) {
					m_Activity.notifyStopPlayVideoNoBackgroundMusic();
				} else {
					m_Activity.notifyStopPlayVideoNoBackgroundMusic();
					m_Activity.playBackgroundMusic();
				}
			}
		} else {
			m_Activity.setPlayingVideo(false);
			boolean bNextItemVideo = m_model.isNextItemVideoMp3();
			Log.v(LOG_TAG, "onCompletion bNextItemVideo:"+bNextItemVideo+" mMuteVideo:"+mMuteVideo);	        				
			if (bNextItemVideo) {
				m_Activity.notifyStopPlayVideoNoBackgroundMusic();
			} else if (isVideoComplete && !mMuteVideo) {
				m_Activity.notifyStopPlayVideo();
			}
		}
	}
	
	/**
	 * Under the section lock, cancels the video timers, ends a playing mp3 or video by releasing
	 * the semaphore, resets the index, sets m_isNotify so a slave skips its end-of-list wait, and
	 * wakes the thread.
	 */
	public void restartThread() {	
        synchronized(m_sync_section_object){
        	m_video_handler.removeCallbacks(m_video_runnable);
        	m_last_frame_handler.removeCallbacks(m_last_frame_runnable);
        	m_show_image_handler.removeCallbacks(m_show_image_runnable);
        	mDelayStopVideoHandler.removeCallbacks(mDelayStopVideoRunnable);
			Log.i(LOG_TAG,"default fragment restartThread m_section_index:"+m_section_index);
			boolean released = false;
			if (m_semVideoPlayback != null) {
				Log.i(LOG_TAG,"default fragment release semaphore ");
				if (m_bgMusicPlayer != null && m_is_playing_music) {
					m_bgMusicPlayer.release();
					m_bgMusicPlayer = null;
					m_is_playing_music = false;
					m_semVideoPlayback.release();
				}
				if (m_videoView != null && m_videoView.isPlaying()) {
					new Message().what = MSG_STOP_VIDEO;
					m_handler.sendMessage(Message.obtain(m_handler, MSG_STOP_VIDEO,null));
					released = true;
					m_model.resetIndex();
					m_isNotify = true;
					m_semVideoPlayback.release();
					Log.i(LOG_TAG,"release video 3");
				}
			}
			if (!released) {
				m_model.resetIndex();
			}
			m_isNotify = true;
	    	m_sync_section_object.notify();
	    }
	}
	
	  /**
	   * The stop flag is volatile because UI-thread calls set it while the playback thread polls
	   * it.
	   */
	  private Thread m_playbackThread = null;
	    private volatile boolean m_stopThread = false;
		private boolean RUN_THREAD = true;
	
	/**
	 * Does nothing for a one-item playlist; otherwise the same run body is started again on a new
	 * thread after the flag and index are reset.
	 */
	public void restart() {  
		if (m_model.getTotalCount() == 1) return;
		m_stopThread = false;			
		m_model.resetIndex();
		new Thread(m_playbackThread).start();
	}
	
	private boolean m_showNote = false;
    private String m_currentNote = null;
    
    Handler m_video_handler = new Handler();
    /**
     * Hides the image view and shows the video, used 500 ms after a clip starts on one specific
     * device model.
     */
    Runnable m_video_runnable = new Runnable() {
		@Override
		public void run() {
			m_imageView.setVisibility(View.INVISIBLE);
	        m_videoView.setVisibility(View.VISIBLE);	
		}
	};
	
	/**
	 * Loads the png holding the last frame of the current video clip into the image view.
	 */
	Runnable m_last_frame_runnable = new Runnable() {
		@Override
		public void run() {
			Log.i(LOG_TAG,"m_last_frame_runnable"+" m_currentVideoClip: "+m_currentVideoClip);
			if (m_last_frame_bmp!=null){
				m_last_frame_bmp.recycle();
				m_last_frame_bmp = null;
			}
			File fileVideo = new File(m_currentVideoClip);
			String video_last_frame_name = null;
			String video_last_frame_path = null;
			if (fileVideo.exists()) {
				String vidoeName = fileVideo.getName();
				// The image name is taken from the clip name up to its first dot, so "clip.mp4"
				// gives "clip.png"; with an end time of "00:01:30" the colons are removed, giving
				// "clip_000130.png".
				video_last_frame_name = vidoeName.substring(0,vidoeName.indexOf(".")) + ".png";
				Log.i(LOG_TAG,"video_last_frame_name:"+video_last_frame_name);
				if (mVideoEndTime != null && mVideoEndTime.length() > 0) {
					mVideoEndTime = mVideoEndTime.replace(":","");
					video_last_frame_name = video_last_frame_name.replace(".png","")
									+ "_" + mVideoEndTime + ".png";
				}
				video_last_frame_path = fileVideo.getParent() + "/" + video_last_frame_name;
				Log.i(LOG_TAG,"video_last_frame_path:"+video_last_frame_path);
				File fileVideoLastFrame = new File(video_last_frame_path);
				// The frame image is decoded with the same roughly two-million-pixel cap as
				// displayPhoto, and the view is updated only if decoding worked.
				if(fileVideoLastFrame != null && fileVideoLastFrame.exists() && fileVideoLastFrame.length() > 0){
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inTempStorage = new byte[1024 * 1024 * 2];
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(video_last_frame_path,opts);
					opts.inSampleSize = computeSampleSize(opts, -1, 2 * 1024 * 1024);
					opts.inJustDecodeBounds = false;
					if (m_last_frame_bmp!=null){
						m_last_frame_bmp.recycle();
						m_last_frame_bmp = null;
					}
					m_last_frame_bmp = BitmapFactory.decodeFile(video_last_frame_path,opts);
				}
				if(m_last_frame_bmp != null){
					m_imageView.setImageBitmap(m_last_frame_bmp);
				}
			}
			Log.i(LOG_TAG,"m_last_frame_bmp:" + m_last_frame_bmp);
		}
	};
    Handler m_show_image_handler = new Handler();
    Handler m_last_frame_handler = new Handler();
    /**
     * Lays the last-frame image over the video, stretched when fill-area is on and fitted
     * otherwise, and does nothing if no frame was loaded.
     */
    Runnable m_show_image_runnable = new Runnable() {
		@Override
		public void run() {
			Log.i(LOG_TAG,"m_show_image_runnable"+" m_last_frame_bmp:" + m_last_frame_bmp);
			if(m_last_frame_bmp != null) {
				if(m_isFillArea){
					m_imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				}else{ 
					m_imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}

				m_imageView.setVisibility(View.VISIBLE);
				m_imageView.bringToFront();
	    	}
		}
	};
	
	private int m_picture_index = 0;
    
    protected Bitmap m_nextBmp = null;
	
	/**
	 * Shared scratch for getNextBitmap: a fresh options object per decode and a 16 KiB temporary
	 * buffer.
	 */
	BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
    byte[] imageBytes = new byte[16384];
    
    /**
     * On a worker thread, waits for any pending recycle, then decodes the upcoming item only when
     * it is a picture, sampled to the section size and turned by its EXIF angle when detection is
     * on. displayPhoto picks up the result on its next call.
     */
    public void getNextBitmap(){
    	new Thread() {
        	public void run() {
        		Thread recycleThread = m_recycle_thread;
        		if (recycleThread != null) {
        			try {
        				recycleThread.join();
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        			}
        		}
        	    PlayItem playItem = m_model.getNextPlayingItem();
        	    
        	    Log.i(LOG_TAG,"getNextBitmap playItem name:"+playItem.filename);
        	    
				if (playItem.contentType.equals("picture")) {	
					String picName = m_Activity.getCurrentPlaylistFullPath() + "/" + playItem.filename;

					decodeOpts = new BitmapFactory.Options();
					decodeOpts.inJustDecodeBounds = true;
					decodeOpts.inTempStorage = imageBytes;

					// The previous prefetched bitmap is offered as inBitmap so BitmapFactory can
					// reuse its memory for the full decode when the sizes allow.
					decodeOpts.inBitmap = mNextBmp;
					BitmapFactory.decodeFile(picName, decodeOpts);
					decodeOpts.inSampleSize = calculateInSampleSize(decodeOpts, m_layoutParam.width, m_layoutParam.height);
					decodeOpts.inJustDecodeBounds = false;
					mNextBmp = BitmapFactory.decodeFile(picName, decodeOpts);
		    		mNeedRotate = false;
	            	if (m_detect_picture_orientation) {
	            		int degree = getBitmapDegree(picName);
	            		Log.i(LOG_TAG,"displayPhoto degree:"+degree);
	            		if (degree != 0 ) {
	            			mNeedRotate = true;
	            			Matrix matrix = new Matrix();  
		            		matrix.postRotate(degree);   
		            		Log.i(LOG_TAG,"start rotate bmp 0");
		            		m_rotate_bmp = Bitmap.createBitmap(mNextBmp, 0, 0, mNextBmp.getWidth(), mNextBmp.getHeight(), matrix, true);
		            		Log.i(LOG_TAG,"start rotate bmp 1");
	            		}
	            	}
				}
        	}
        }.start();
    }
    private String mVideoEndTime;

	private Bitmap m_screenshotBitmap;
	private boolean m_is_getting_screenshot;

	/**
	 * Returns the live object that full screen and resetParams change in place, not a copy.
	 */
	@Override
	public MyAbsoluteLayout.LayoutParams getLayoutParams() {
		return m_layoutParam;
	}

	/**
	 * Fling direction is mapped onto the arrows, so flings keep the arrows' guards and only act
	 * when there is more than one item.
	 */
	@Override
	public void OnFling(boolean forward) {
		if (m_model.getTotalCount() > 1) {
			if (forward) {
				mImageRight.performClick();
			} else {
				mImageLeft.performClick();
			}
		}
	}

	public boolean isFillArea() {
		return m_isFillArea;
	}
	
}
