/*
 * Plays one playlist section inside a frame: a background loop walks the model's items and posts
 * messages to m_handler, which does the view work. The handler shows pictures with a cross-fade
 * between two image views, plays videos in the video view, plays mp3 files with a MediaPlayer, or
 * opens PDFs. After posting a video or mp3, the loop blocks on m_semVideoPlayback until a
 * completion, trim timer, notifyKiosk or stopThread releases it. For pictures and PDF pages it
 * waits on m_sync_section_object, timed by the item duration, and arrows, taps or screen changes
 * can notify it early. In kiosk mode, arrow, tap and full-screen controls resize the frame to the
 * screen and back, and stopThread sets m_stopThread and wakes every wait so the loop can end.
 */
package com.obnebex.novods.animation;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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
import com.obnebex.novods.model.Image_Video_Model;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.reader.PDFGLLayoutView;
import com.radaee.util.PDFFileStream;
import com.radaee.view.ILayoutView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Semaphore;

/**
 * PDFChangePageListener lets the PDF view report flings through OnFling, which reuses the arrow
 * click handlers.
 */
public class FadeIn extends FrameLayout implements ILayoutView.PDFChangePageListener {

	/**
	 * Parsed from the model's scaleType string and applied to both picture views. Video views and
	 * last-frame images use their own scale types.
	 */
	private ImageView.ScaleType m_scale_type;
	
	/**
	 * Always this instance. Layout params and the inflated child are set and swapped through it.
	 */
	private final FadeIn m_root_layout;

	/**
	 * Message codes handled by m_handler. The play loop sends them from its background thread, so
	 * it never touches views itself.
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

	/**
	 * Geometry captured once in the constructor. resetParams copies these back into m_layoutParam
	 * after full screen has overwritten it.
	 */
	private final int mOrgWidth;
	private final int mOrgHeight;
	private final int mOrgX;
	private final int mOrgY;
	private final MyVideoView m_videoView;
	private final ImageView m_imageView;
	private final ImageView m_imageView2;
	private final ImageView m_video_image;
	private final ImageView m_imageMusic;
	private TextView m_errorMsg;
	private final Image_Video_Model m_model;
	private MediaPlayer m_bgMusicPlayer;
	/**
	 * Video timing in milliseconds. The loop fills these per clip, and onPrepared turns them into
	 * seek, stop and last-frame delays.
	 */
	private int m_video_duration;
	private int m_video_start_time;
	private int m_video_end_time;
	/**
	 * m_bmp is the picture to show next and m_bmp2 the following one. Both must exist before a
	 * picture after the first is shown.
	 */
	private Bitmap m_bmp;
	private Bitmap m_bmp2;
	private Bitmap m_screenshotBitmap;

	/**
	 * New sets are created for every picture message and cancelled in stopThread.
	 */
	private AnimatorSet mAnimationSet;
	private AnimatorSet mAnimationSet2;

	private final PageActivity m_Activity;
	private final int m_section_index;
	/**
	 * Starts with zero permits, so acquire blocks the loop until one of the release paths runs.
	 * Each release is meant to pair with one acquire.
	 */
	private Semaphore m_semVideoPlayback;
	private MyAbsoluteLayout.LayoutParams m_layoutParam;
	private String m_pic_path;
	private String m_pic_path2;
	private String m_playing_video_name;
	/**
	 * True when the model's isVideoFillArea string contains "true". It also picks FIT_XY for the
	 * last-frame image.
	 */
	private final boolean m_isFillArea;

	private PDFGLLayoutView m_view;
	private String m_pdf_path;

	/**
	 * Set by picture messages and cleared by video, mp3 and PDF messages. resetSceen wakes the
	 * picture/PDF wait only when this or mIsPdfOpen is set.
	 */
	private boolean m_is_playing_photo;
	
	private boolean m_is_playing_music;
	
	/**
	 * Zero-based PDF page. The loop, the arrows and the handler all write it.
	 */
	private int pageNumber;

	private boolean mIsPdfOpen;
	/**
	 * Cleared at the start of each loop pass and set by arrow navigation. In full screen without
	 * autoplay it is the only thing that ends the picture wait.
	 */
	private boolean mIsChangeItem;
	private boolean mNeedRotate;
	private boolean mIsFullScreen;
	/**
	 * Set by notifyKiosk and cleared 5 s later by mKioskRunnable or at once by stopThread. While
	 * it is set, pictures skip their duration wait.
	 */
	private boolean mIsKioskWait5Second;
	
	private final boolean mMuteVideo;
	
	private String mDisplayMode;
	private boolean mIsKioskMode;
	private boolean mShowArrow = true;
	private boolean mAutoPlayInFullScreen;
	
	private FrameLayout.LayoutParams paramsLeft;
	private FrameLayout.LayoutParams paramsRight;
	private ImageView mImageLeft;
	private ImageView mImageRight;
	private ImageView mImageFull;
	private ImageView mImageFullLeft;
	private LinearLayout mLayoutLeft;
	private LinearLayout mLayoutRight;
	
	private FrameLayout m_fade_in_layout;
	private FrameLayout m_transparent_frame;
	
	private int mHeightOfLayoutLeft;
	private int mHeightOfLayoutRight;
	
	/**
	 * Arrow vertical position as a fraction of the section height, so it can be reapplied when the
	 * height changes. Example: topMargin 270 in a 1080 high section gives 0.25, which becomes 540
	 * on a 2160 high screen.
	 */
	private float mLayoutParamsLeftPercent;
	private float mLayoutParamsRightPercent;
	
	private int totalPage;
	private boolean mIsControlbarShow;
	
	/**
	 * Time of the last resetSceen. A picture or PDF wait that ends within 1000 ms of it stays on
	 * the same item instead of advancing.
	 */
	private long mResetScreenTime;
	
	/**
	 * Arrow clicks less than 1000 ms after the last accepted one are ignored.
	 */
	private long mClickArrowTime;
	
	private static final int TYPE_PICTURE = 1;
	private static final int TYPE_MP3 = 2;
	
	private boolean m_detect_picture_orientation = false;
	
	/**
	 * When set, the next picture pass neither advances m_picture_index nor decodes or sends a new
	 * image. It only waits again on the picture already shown.
	 */
	private boolean mIsPlaySamePhoto;
	
	private PageActivity activity;

	final String LOG_TAG = "FadeIn";
	
	/**
	 * Shared by both arrow touch listeners to time a press for tap detection.
	 */
	private long downTime;
	private long upTime;
	
	/**
	 * Decoded ahead by getNextBitmap. The loop swaps them into m_bmp and m_bmp2 when both are
	 * present.
	 */
	private Bitmap mNextBmp;
	private Bitmap mNextBmp2;
	
	/**
	 * Monitor the loop waits on for picture and PDF timing. Any notify ends the current wait
	 * early.
	 */
	private final Object m_sync_section_object = new Object();
	/**
	 * Monitor the loop waits on during the 5 s kiosk window, with no timeout.
	 */
	private final Object m_kiosk_object = new Object();
	
	/**
	 * Playback position saved when leaving full screen, sought to in onPrepared, and zeroed by
	 * each new video message.
	 */
	private int mVideoPosition;

	/**
	 * True when the playlist gave a video_duration. onPrepared then keeps that value instead of
	 * the player's duration.
	 */
	boolean m_pc_has_video_duration = false;

	/**
	 * mHasAudioSource is true when the activity names any audio source section. mIsAudioSource is
	 * true when that name equals this section's index, for example "2" for section 2.
	 */
	private boolean mIsAudioSource;
	private boolean mHasAudioSource;
	
	/**
	 * Handlers created with no Looper argument bind to the looper of the thread running the
	 * constructor, so their runnables run there.
	 */
	Handler m_show_image_handler = new Handler();
	Handler m_last_frame_handler = new Handler();

	/**
	 * Count of pictures shown in a row. A value of 1 takes the first-picture path, and later odd
	 * or even values choose which image view fades in. Videos, mp3s, PDFs and screen-mode changes
	 * reset it to 0.
	 */
	private int m_picture_index = 0;
	private String m_video_name;
	private Bitmap m_last_frame_bmp;
	
	/**
	 * One document and stream object, reused for every PDF item. They are closed by closePdf and
	 * by playPdf.
	 */
	Document m_doc = new Document();
	
	PDFFileStream stream = new PDFFileStream();
	
	/**
	 * Raw end-time string of the current clip. The last-frame runnable strips its colons into the
	 * image file name.
	 */
	private String mVideoEndTime;
	
	private String m_currentVideoClip;
	
	/**
	 * Captures the original geometry and reads the model flags. It wires the arrows, taps and
	 * full-screen buttons only in kiosk display mode with a kiosk model, sets the video listeners,
	 * and finally starts the play loop.
	 */
	public FadeIn(Context context, MyAbsoluteLayout.LayoutParams layoutParam, Image_Video_Model model, int section_index) {
		super(context);
		
		m_layoutParam = layoutParam;
		mOrgWidth=m_layoutParam.width;
		mOrgHeight=m_layoutParam.height;
		mOrgX=m_layoutParam.x;
		mOrgY=m_layoutParam.y;
		
		m_root_layout = this;
		m_root_layout.setLayoutParams(m_layoutParam);
		
		m_model = model;
		m_section_index = section_index;
		mMuteVideo = m_model.MuteVideo;
		m_semVideoPlayback = new Semaphore(0);
		// The context must be a PageActivity; any other context makes this cast throw
		// ClassCastException.
		m_Activity= (PageActivity) context;
	    activity = m_Activity;
		mDisplayMode = m_Activity.getDisplayMode();
		
		m_scale_type = getScaleTypeByString( m_model.scaleType );
		
		
		//audio source
		mIsAudioSource = false;
		String audioSource = m_Activity.getAudioSource();
		mHasAudioSource = false;
		if( audioSource != null && audioSource.length() > 0 )
		{
			mHasAudioSource = true;
		}
		Log.i("FadeIn","defaultviewtypefragment section id:" + m_section_index +" hasAudioSource:" + mHasAudioSource);
		if( mHasAudioSource )
		{
			String sectionIndex = m_section_index + ""; 
			if( sectionIndex.equals(audioSource) )
			{
				mIsAudioSource = true;
			}
		}
		
		

		m_fade_in_layout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.fade_in_layout, null);
		
		mImageLeft = (ImageView)m_fade_in_layout.findViewById(R.id.img_left);
		mImageRight = (ImageView)m_fade_in_layout.findViewById(R.id.img_right);
		mImageFull = (ImageView)m_fade_in_layout.findViewById(R.id.img_full_screen);
		mImageFullLeft = (ImageView)m_fade_in_layout.findViewById(R.id.img_full_screen_left);
		mImageFull.setVisibility(View.GONE);
		mImageFullLeft.setVisibility(View.GONE);
		mLayoutLeft = (LinearLayout)m_fade_in_layout.findViewById(R.id.layout_left);
		mLayoutRight = (LinearLayout)m_fade_in_layout.findViewById(R.id.layout_right);
		
		m_transparent_frame = (FrameLayout)m_fade_in_layout.findViewById(R.id.transparent_frame);
		
		mIsKioskMode = m_model.isKioskMode;
		mShowArrow = m_model.showArrow;
		mAutoPlayInFullScreen = m_model.autoPlayInFullScreen;
		// The arrows are detached unless both showArrow and kiosk mode hold. Later visibility
		// changes on them then affect views that are not shown.
		if( !mShowArrow || !mIsKioskMode )
		{
			mLayoutLeft.removeView(mImageLeft);
			mLayoutRight.removeView(mImageRight);
		}
		if(mDisplayMode != null && mDisplayMode.equals("kiosk") && mIsKioskMode ){
		
			// On the first layout pass this reads the arrow drawable height and centers the left
			// arrow vertically. Example: section height 1080 and drawable 120 give topMargin 480
			// and fraction 0.444. The listener removes itself once a height is known and keeps
			// listening while it is 0.
			mLayoutLeft.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
	           @Override  
	           public void onGlobalLayout() {  
	        	   if(mHeightOfLayoutLeft==0)   
				      {  
				         mHeightOfLayoutLeft= mImageLeft.getDrawable().getIntrinsicHeight();  
				         paramsLeft = (FrameLayout.LayoutParams)mLayoutLeft  
				                                         .getLayoutParams();  
				         paramsLeft.gravity = Gravity.LEFT|Gravity.TOP;
				         paramsLeft.topMargin = (m_layoutParam.height - mHeightOfLayoutLeft)/2 ; 
				         
				        
				         mLayoutLeft.setLayoutParams(paramsLeft);  
				         mLayoutParamsLeftPercent = (float)paramsLeft.topMargin / (float)m_layoutParam.height;
				         mLayoutParamsRightPercent = mLayoutParamsLeftPercent;
				         Log.i("FadeIn", "onGlobalLayout mLayoutParamsLeftPercent:" + mLayoutParamsLeftPercent)
				         
				         ;  
				      }
				      if(mHeightOfLayoutLeft!=0)   
				      {  
				    	  mLayoutLeft.getViewTreeObserver().removeOnGlobalLayoutListener(this);  
				      }  
    
	           }
			});
			
			// Mirror of the left listener with right gravity. Both fractions are kept equal so the
			// two arrows share one vertical position.
			mLayoutRight.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
		           @Override  
		           public void onGlobalLayout() {  
		        	   if(mHeightOfLayoutRight==0)   
					      {  
					         mHeightOfLayoutRight= mImageRight.getDrawable().getIntrinsicHeight();  
					         paramsRight = (FrameLayout.LayoutParams)mLayoutRight  
					                                         .getLayoutParams();  
					         paramsRight.gravity = Gravity.RIGHT;
					         paramsRight.topMargin = (m_layoutParam.height - mHeightOfLayoutRight)/2 ; 
					        
					         mLayoutRight.setLayoutParams(paramsRight);  
					         mLayoutParamsRightPercent = (float) paramsRight.topMargin / (float)m_layoutParam.height;
					         mLayoutParamsLeftPercent = mLayoutParamsRightPercent;
					      }
					      if(mHeightOfLayoutRight!=0)   
					      {  
					    	  mLayoutRight.getViewTreeObserver().removeOnGlobalLayoutListener(this);  
					      }  
	    
		           }
				});
			
			
			// Drags the left arrow vertically. DOWN stores the offset between finger and margin,
			// and MOVE sets topMargin to the raw Y minus that offset. Returning true consumes
			// every event, so the arrow's click listener runs only through performClick here.
			mImageLeft.setOnTouchListener(new OnTouchListener() {
				private int topMargin;
				private float dx;
				private float dy;
				private float x;
				private float y;
				private int leftMargin;
				private float downY;
				private float upY;

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					final int action = event.getAction();
					switch (action & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						downTime = System.currentTimeMillis();
						
						downY = event.getRawY();
						
						dx = event.getRawX() - paramsLeft.leftMargin;
			            dy = event.getRawY() - paramsLeft.topMargin;

						break;

					case MotionEvent.ACTION_MOVE:
						// Marks the user as operating the kiosk. The delayed mNotifyKioskRunnable
						// clears it 5 s after the last release.
						m_Activity.setIsOperatingKiosk(true);
						delayToHideControlBar();
						x = event.getRawX();
						y = event.getRawY();

						leftMargin =(int) ( x - dx);
						topMargin =(int) ( y - dy);
						
						paramsLeft.topMargin = topMargin;

						
						mLayoutLeft.setLayoutParams(paramsLeft);
						break;

					case MotionEvent.ACTION_POINTER_DOWN:
						break;

					case MotionEvent.ACTION_POINTER_UP:
						break;

					case MotionEvent.ACTION_UP:
					
						upTime = System.currentTimeMillis();
						
						upY = event.getRawY();
						
						mLayoutParamsLeftPercent = (float)paramsLeft.topMargin / (float)m_layoutParam.height;
						mLayoutParamsRightPercent = mLayoutParamsLeftPercent;
						
						//check if single click
						if( (Math.abs(downY-upY) < 50) && (upTime - downTime < 200) )
						{
							mImageLeft.performClick();
						}
						else
						{
							updateKioskButtonPosition();
						}
						
						
						delayToHideControlBar();
						delayToNotifyKiosk();
						break;

					case MotionEvent.ACTION_CANCEL:
					
						break;

					}
					return true;
				}
			});
			
			// Same drag, tap and re-align logic as the left arrow, applied to the right container.
			mImageRight.setOnTouchListener(new OnTouchListener() {
				private float dx;
				private float dy;
				private float x;
				private float y;
				private int leftMargin;
				private int topMargin;
				private float upY;
				private float downY;
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					final int action = event.getAction();
					switch (action & MotionEvent.ACTION_MASK) {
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

						leftMargin =(int) ( x - dx);
						topMargin =(int) ( y - dy);
						
						paramsRight.topMargin = topMargin;
						
						mLayoutRight.setLayoutParams(paramsRight);
						break;

					case MotionEvent.ACTION_POINTER_DOWN:
						break;

					case MotionEvent.ACTION_POINTER_UP:
						break;

					case MotionEvent.ACTION_UP:
						
						upTime = System.currentTimeMillis();
						
						upY = event.getRawY();
						mLayoutParamsRightPercent = (float)paramsRight.topMargin / (float)m_layoutParam.height;
						mLayoutParamsLeftPercent = mLayoutParamsRightPercent;
						
						//check if single click
						if( (Math.abs(upY-downY) < 50) && (upTime - downTime < 200) )
						{
							mImageRight.performClick();
						}else
						{
							updateKioskButtonPosition();
						}
						delayToHideControlBar();
						delayToNotifyKiosk();
						break;

					case MotionEvent.ACTION_CANCEL:
					
						break;

					}
					return true;
				}
			});
			
			
			// A plain tap on the overlay toggles the arrows and media controller.
			m_transparent_frame.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.i("FadeIn", "m_transparent_frame onclick mIsControlbarShow:" + mIsControlbarShow);
					if( mIsControlbarShow )
					{
						hideControlBar();
					}
					else
					{
						showControlBar();
					}
				}
			});
			
			// Classifies overlay touches. A second DOWN within 300 ms of the previous one is a
			// double tap and toggles full screen through the left full-screen button. A move over
			// 10 px on either axis is a swipe. A smaller move is a click. In full screen every
			// event is also forwarded to the PDF view first.
			m_transparent_frame.setOnTouchListener(new OnTouchListener() {

				private long mTapDownTime;
				boolean isDoubleTap;
				private long mLastTapDownTime;
				double pressedX, upX;
				double pressedY, upY;

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (mIsFullScreen)
						m_view.setTouchEvent(event);

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						Log.i("FadeIn", "m_transparent_frame ACTION_DOWN");
						isDoubleTap = false;
						mTapDownTime = System.currentTimeMillis();
						// Example: downs at t=1000 and t=1250 are 250 ms apart, so the second
						// tap's UP toggles full screen instead of clicking.
						if (mTapDownTime - mLastTapDownTime < 300) {
							Log.i("FadeIn", "m_transparent_frame double tap");
							isDoubleTap = true;
						}
						mLastTapDownTime = mTapDownTime;
						pressedX = event.getRawX();
						pressedY = event.getRawY();

						break;
					case MotionEvent.ACTION_UP:
						Log.i("FadeIn", "m_transparent_frame ACTION_UP");
						upX = event.getRawX();
						upY = event.getRawY();
						if (!isDoubleTap) {
							if (Math.abs(upX - pressedX) > 10
									|| Math.abs(upY - pressedY) > 10) {
								// Swipes navigate items only while no PDF is open, leaving PDF
								// swipes to the forwarded PDF view. A rightward swipe (upX >
								// pressedX) goes to the previous item and a leftward one to the
								// next.
								if (!mIsPdfOpen) {
									if (upX > pressedX) {
										mImageLeft.performClick();
									} else {
										mImageRight.performClick();
									}
								}
							} else {
								Log.i("FadeIn", "m_transparent_frame onclick");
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

			// Both full-screen buttons toggle by the activity's full-screen flag rather than this
			// view's mIsFullScreen.
			mImageFull.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.i("FadeIn", "click full screen");
					showControlBar();
					if( m_Activity.getIsFullScreenMode() )
					{
						resetSceen();
					}
					else
					{
						fullScreen();
					}
				}
			});
			
			mImageFullLeft.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showControlBar();
					if( m_Activity.getIsFullScreenMode() )
					{
						resetSceen();
					}
					else
					{
						fullScreen();
					}
				}
			});
			
			
			// Left arrow. In full screen with the PDF visible, a single-item playlist wraps to the
			// document's last page, and any other playlist steps back one page. At page 0 it moves
			// the model back, closes the PDF and wakes the loop. Outside full screen it acts only
			// with more than one item.
			mImageLeft.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					long current_time = System.currentTimeMillis();
					if( (current_time - mClickArrowTime) < 1000 )
					{
						return;
					}
					else
					{
						mClickArrowTime = current_time;
					}
					showControlBar();
					if( m_Activity.getIsFullScreenMode() )
					{
						if( m_view.getVisibility() == View.VISIBLE )
						{
							Log.i("FadeIn","mImageLeft onClick pageNumber:" + pageNumber);
							
							if (m_model.getTotalCount() == 1) {
								playPreviousPageOfPdf(true);
							} else if (pageNumber > 0 ) {
								playPreviousPageOfPdf(false);
							} else {
								// The model is moved back before notifyKiosk wakes the PDF wait,
								// so the loop's next getNextItem sees the change.
								m_model.setPreviousItem();
								closePdf();
								notifyKiosk();
							}
						}
						
						else //play video or picture
						{
							playPreviousItem();
						}
					}
					else //triggered in software view
					{
						if( m_model.getTotalCount() > 1 )
						{
							playPreviousItem();
						}
					}
				}
			});
			
			// Right arrow. In full screen with the PDF visible it only wakes the PDF wait, and the
			// loop then turns one page or closes the PDF at the end. Otherwise it wakes the loop
			// to take the next item, provided there is more than one.
			mImageRight.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					long current_time = System.currentTimeMillis();
					if( (current_time - mClickArrowTime) < 1000 )
					{
						return;
					}
					else
					{
						mClickArrowTime = current_time;
					}
					showControlBar();
					
					if( m_Activity.getIsFullScreenMode() )
					{
						if( m_view.getVisibility() == View.VISIBLE )
						{
							synchronized( m_sync_section_object ) {
			            		m_sync_section_object.notify();
			                }
						}
						else //play video or picture in full screen mode
						{
							if( m_model.getTotalCount() > 1 )
							{
								playNextItem();
							}
						}
					}else
					{
						if( m_model.getTotalCount() > 1 )
						{
							playNextItem();
						}
					}
				}
			});
		}
		
		if(mDisplayMode != null && mDisplayMode.equals("kiosk") && mIsKioskMode && mShowArrow ){
			mImageLeft.setVisibility(View.VISIBLE);
			mImageRight.setVisibility(View.VISIBLE);
		}
		else
		{
			mImageLeft.setVisibility(View.GONE);
			mImageRight.setVisibility(View.GONE);
		}

		m_videoView = (MyVideoView) m_fade_in_layout.findViewById(R.id.videoView);
		m_errorMsg = (TextView) m_fade_in_layout.findViewById(R.id.errorMsg);
		m_imageView = (ImageView) m_fade_in_layout.findViewById(R.id.imageView);
		m_imageView2 = (ImageView) m_fade_in_layout.findViewById(R.id.imageView2);
		m_video_image = (ImageView) m_fade_in_layout.findViewById(R.id.video_image);
		
		m_imageView.setScaleType(m_scale_type);
		m_imageView2.setScaleType(m_scale_type);
		
		m_imageMusic = (ImageView)m_fade_in_layout.findViewById(R.id.imageMusic);
		m_view = (PDFGLLayoutView)m_fade_in_layout.findViewById(R.id.pdfView);
	    
		m_root_layout.addView(m_fade_in_layout);
		
		m_detect_picture_orientation = m_model.Detect_Picture_Orientation;
		 
		// Any string containing "true" enables fill. The match is case-sensitive.
		m_isFillArea = m_model.isVideoFillArea.contains("true");
		m_videoView.isFillArea(m_isFillArea);
		
		// The pending trim stop is cancelled first, so a clip that ends naturally does not also
		// fire mDelayStopVideoRunnable and complete twice.
		m_videoView.setOnCompletionListener(new OnCompletionListener() {

			public void onCompletion(MediaPlayer player) {
				mDelayStopVideoHandler.removeCallbacks(mDelayStopVideoRunnable);
				handleComplete(true);
			}
		});

		// Hides the picture views and works out the seek, stop and last-frame timings from the
		// offsets the loop prepared. It sets the volume, loops the video only in standalone
		// playback, and starts it.
		m_videoView.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer player) {
				
				m_imageView.setVisibility(View.INVISIBLE);
				m_imageView2.setVisibility(View.INVISIBLE);
				
				// The player's own duration is used when the playlist gave no video_duration;
				// otherwise the value set by the playback loop is kept.
				if( !m_pc_has_video_duration )
				{
					// Without a playlist length, the player's duration is used and the end time is
					// clamped to it. Example: end 90000 on a 60000 ms clip becomes 60000.
					m_video_duration = player.getDuration();
					if (m_video_end_time > m_video_duration) {
						m_video_end_time = m_video_duration;
					}
				}
				Log.i("FadeIn", "onPrepared duration: " + m_video_duration);
				
				//set start time
				if( (m_video_start_time > 0) && (m_video_start_time < m_video_duration) )
				{
					m_videoView.seekTo(m_video_start_time);
				}
				// A position saved on leaving full screen is sought after the start offset, so the
				// resume point wins.
				if( mVideoPosition > 0 )
				{
					m_videoView.seekTo(mVideoPosition);
				}
				
				Log.i("FadeIn", "onPrepared m_video_start_time: " + m_video_start_time + " m_video_end_time:" + m_video_end_time );
				//change duration
				if( (m_video_end_time > 0) && (m_video_start_time > 0) && (m_video_end_time > m_video_start_time) )
				{
					m_video_duration = m_video_end_time - m_video_start_time;
				}
				else if( (m_video_start_time > 0) && (m_video_end_time == 0) )
				{
					m_video_duration = m_video_duration - m_video_start_time;
				}
				else if( (m_video_end_time > 0) )
				{
					//play only up to m_video_end_time
					m_video_duration = m_video_end_time;
				}
				
				// A stop timer is armed only for trimmed clips. It uses the length before the 300
				// ms subtraction below.
				if( (m_video_end_time > 0) || (m_video_start_time > 0) )
				{
					delayStopVideo(m_video_duration );
				}
				
				// From here m_video_duration is 300 ms shorter, when longer than 300, so the
				// last-frame image is scheduled that much before the end.
				if( (m_video_duration - 300) > 0 )
					m_video_duration = m_video_duration - 300;

				// Only on the MODEL_NT_C2000 model and with more than one item: the last-frame
				// image is loaded 50 ms after start and shown when the (shortened) duration
				// elapses.
				if( MainActivity.MODEL_NAME.equals(MainActivity.MODEL_NT_C2000) )
				{
					if( m_model.getTotalCount() > 1 )
					{
						if( m_video_duration > 0 )
						{
							m_show_image_handler.removeCallbacks(m_show_image_runnable);
							m_show_image_handler.postDelayed(m_show_image_runnable, m_video_duration );
						}
						//get last frame of video
						m_last_frame_handler.postDelayed(m_last_frame_runnable, 50);
					}
				}
				
				Log.i("FadeIn", "defaultviewtypefragment section id:" + m_section_index +" hasAudioSource:" + mHasAudioSource);
				// With an audio source configured, only the source section is audible. Without
				// one, the model's mute flag decides.
				if( mHasAudioSource )
				{
					Log.i("FadeIn", "defaultviewtypefragment section id:" + m_section_index +" isAudioSource:" + mIsAudioSource);
					if( !mIsAudioSource )
					{
						player.setVolume(0, 0);
					}
				}
				else
				{
					Log.i("FadeIn", "m_videoView mMuteVideo:" + mMuteVideo);
					if (mMuteVideo) 
					{
						player.setVolume(0, 0);
					} 
					else 
					{
						player.setVolume(1, 1);
					}
				}
				
				MultipleDevicesSync mds = MultipleDevicesSync.instance();
		    	Log.i("FadeIn", "###0923 video onPrepared MDS.groupName().length():" + mds.groupName().length() );
		    	Log.i("FadeIn", "###0923 video onPrepared  MDS.startFromMaster():" + mds.startFromMaster() );
		    	// The video loops only with a single item, an empty sync group name and no start
		    	// from a master. Otherwise completion hands control back to the loop.
		    	if( (m_model.getTotalCount() > 1) || (mds.groupName().length() > 0) || mds.startFromMaster() )
		    	{
		    		
		    	}else
		    	{
		    		player.setLooping(true);
		    	}
				
				m_videoView.start();

			}
		});

		startPlayThread();
	}

	/**
	 * Exact, case-sensitive match of the enum names. Null or an unknown string gives CENTER_CROP.
	 */
	private ScaleType getScaleTypeByString( String type )
	{
		if( "CENTER".equals( type ) )
		{
			return ImageView.ScaleType.CENTER;
		}
		else if( "CENTER_CROP".equals( type ) )
		{
			return ImageView.ScaleType.CENTER_CROP;
		}
		else if( "CENTER_INSIDE".equals( type ) )
		{
			return ImageView.ScaleType.CENTER_INSIDE;
		}
		else if( "FIT_CENTER".equals( type ) )
		{
			return ImageView.ScaleType.FIT_CENTER;
		}
		else if( "FIT_END".equals( type ) )
		{
			return ImageView.ScaleType.FIT_END;
		}
		else if( "FIT_START".equals( type ) )
		{
			return ImageView.ScaleType.FIT_START;
		}
		else if( "FIT_XY".equals( type ) )
		{
			return ImageView.ScaleType.FIT_XY;
		}
		
		return ImageView.ScaleType.CENTER_CROP;
	}
	
	
	/**
	 * Single-file mode wraps below page 0 to the last page of the open document.
	 * Otherwise it stops at page 0.
	 */
	private void playPreviousPageOfPdf(boolean singlePDFFile) {
		if( !singlePDFFile )
		{
			if (pageNumber > 0) {
				pageNumber -= 1;
				m_view.PDFGotoPage(pageNumber);
				Log.i("FadeIn", "playPreviousPageOfPdf pageNumber:" + pageNumber);
			}
		}
		else
		{
			// Example: in a 5-page document, stepping back from page 0 gives -1, which wraps to
			// page 4.
			pageNumber -= 1;
			if( pageNumber < 0 )
			{
				pageNumber = m_doc.GetPageCount() - 1;
			}
			m_view.PDFGotoPage(pageNumber);
		}
		
	}

	Handler mNotifyKioskHandler = new Handler();
	
	/**
	 * Runs 5 s after the last arrow release. Only outside full screen does it clear the operating
	 * flag and tell the activity.
	 */
	Runnable mNotifyKioskRunnable = new Runnable() {
		
		@Override
		public void run() {
			if( !m_Activity.getIsFullScreenMode() )
			{
				m_Activity.setIsOperatingKiosk(false);
				m_Activity.notifyKioskObject();
			}
		}
	};

	private void delayToNotifyKiosk() {
		// Removing first restarts the 5 s countdown on every release instead of stacking
		// runnables.
		mNotifyKioskHandler.removeCallbacks(mNotifyKioskRunnable);
		mNotifyKioskHandler.postDelayed(mNotifyKioskRunnable, 5000);
	}

	Handler mHideControlBarHandler = new Handler();
	
	Runnable mHideControlBarRunnable = new Runnable() {
		
		@Override
		public void run() {
			hideControlBar();
		}
	};
	
	/**
	 * Outside full screen a single-item section shows no controls. Otherwise it shows both arrows,
	 * and the media controller when a video is visible, then schedules hiding after 3 s.
	 */
	private void showControlBar()
	{
		if( !mIsFullScreen )
		{
			if( m_model.getTotalCount() == 1 )
			{
				return;
			}
		}
		
		mIsControlbarShow = true;
		mLayoutLeft.setVisibility(View.VISIBLE);
		mLayoutRight.setVisibility(View.VISIBLE);
		
	
		
		if (m_videoView != null && m_videoView.getVisibility() == View.VISIBLE){
			if (mediaController != null) {
				mediaController.show();
			}
		}
		delayToHideControlBar();
	}
	
	/**
	 * Reapplies the saved fraction times the current height to both arrows, so they keep their
	 * place after a resize. Example: fraction 0.25 at height 1080 gives topMargin 270. A fraction
	 * of exactly 0 means no position was measured or dragged, so the arrow falls back to centered
	 * gravity with margin 0.
	 */
	private void updateKioskButtonPosition()
	{
		Log.i("FadeIn", "updateKioskButtonPosition mLayoutParamsLeftPercent:" + mLayoutParamsLeftPercent);
		if( mLayoutParamsLeftPercent != 0 )
		{
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mLayoutLeft.getLayoutParams();  
				params.gravity = Gravity.LEFT;
				params.topMargin = (int) (m_layoutParam.height * mLayoutParamsLeftPercent);
				mLayoutLeft.setLayoutParams(params);
			FrameLayout.LayoutParams paramsRight = (FrameLayout.LayoutParams)mLayoutRight.getLayoutParams();	
				paramsRight.gravity = Gravity.RIGHT;
				paramsRight.topMargin = params.topMargin;
				mLayoutRight.setLayoutParams(paramsRight);
		}
		else
		{
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mLayoutLeft.getLayoutParams();  
			params.gravity = Gravity.LEFT|Gravity.CENTER;
			params.topMargin = 0;
			mLayoutLeft.setLayoutParams(params);
		}
		
		
		if( mLayoutParamsRightPercent != 0 )
		{
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mLayoutRight.getLayoutParams();  
				params.gravity = Gravity.RIGHT;
				params.topMargin = (int) (m_layoutParam.height * mLayoutParamsRightPercent);
				mLayoutRight.setLayoutParams(params);
			FrameLayout.LayoutParams paramsLeft = (FrameLayout.LayoutParams)mLayoutLeft.getLayoutParams();	
				paramsLeft.gravity = Gravity.LEFT;
				paramsLeft.topMargin = params.topMargin;
				mLayoutLeft.setLayoutParams(paramsLeft);
		}
		else
		{
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mLayoutRight.getLayoutParams();  
			params.gravity = Gravity.RIGHT|Gravity.CENTER;
			params.topMargin = 0;
			mLayoutRight.setLayoutParams(params);
		}
	}
	
	/**
	 * Also cancels the pending auto-hide, so an early hide is not followed by a stale one.
	 */
	private void hideControlBar(){
		mLayoutLeft.setVisibility(View.GONE);
		mLayoutRight.setVisibility(View.GONE);
		
		if (mediaController != null) {
			mediaController.hide();
		}
		mIsControlbarShow = false;
		mHideControlBarHandler.removeCallbacks(mHideControlBarRunnable);
	}
	
	private void delayToHideControlBar() {
		mHideControlBarHandler.removeCallbacks(mHideControlBarRunnable);
		mHideControlBarHandler.postDelayed(mHideControlBarRunnable, 3000);
	}

	/**
	 * Does nothing if already full screen. Resetting m_picture_index makes the next picture take
	 * the first-picture path. The activity is flagged and the other widgets hidden before this
	 * view is resized to the screen.
	 */
	private void fullScreen() {
		if( !mIsFullScreen )
		{
			m_picture_index = 0;
			mImageFull.setImageResource(R.drawable.reset_screen_state);
			mImageFullLeft.setImageResource(R.drawable.reset_screen_left_state);
			m_Activity.setIsFullScreenMode(true);
			m_Activity.hideAllWidgets(m_section_index);
			this.setVisibility(View.VISIBLE);
			this.bringToFront();
			showFullScreen();

			mIsFullScreen = true;

		}
	}

	/**
	 * removeAllWidget and addAllWidget must alternate. Adding the inflated layout while it still
	 * has a parent throws IllegalStateException.
	 */
	public void removeAllWidget()
	{
		m_root_layout.removeView(m_fade_in_layout);
	}
	
	public void addAllWidget()
	{
		m_root_layout.addView(m_fade_in_layout);
	}
	
	/**
	 * Leaves full screen. It saves and stops a playing video, restores the original geometry,
	 * returns an open PDF to page 0, and lets the activity restore its other widgets.
	 * mResetScreenTime makes the wait it wakes here keep the current photo or PDF page.
	 */
	public void resetSceen()
	{
		if( mIsFullScreen )
		{
			mResetScreenTime = System.currentTimeMillis();
			
			if( m_videoView.isPlaying() )
			{
				Log.i("FadeIn", "resetSceen " );					
				mVideoPosition = m_videoView.getCurrentPosition();
				Log.i("FadeIn", "resetSceen mVideoPosition:" + mVideoPosition);
				m_videoView.stopPlayback();
				Log.i("FadeIn", "resetSceen stop video end");
			}
			
			m_picture_index = 0;
			mImageFull.setImageResource(R.drawable.full_screen_state);
			mImageFullLeft.setImageResource(R.drawable.full_screen_left_state);
			m_Activity.setIsFullScreenMode(false);
	
			m_Activity.notifyKioskObject();
			Log.i("FadeIn", "resetSceen hasYoutube: " + m_Activity.getHasYoutube() );
			if( m_Activity.getHasYoutube() )
			{
				m_Activity.playYouTubeNow();
			}
			resetParams();
			showPdf(m_layoutParam.width, m_layoutParam.height);
			
			if (mIsPdfOpen) {
				pageNumber = 0;
				m_view.PDFGotoPage(pageNumber);
			}
			
			m_Activity.resetIndex(this, m_section_index);
			m_Activity.showAllWidgets(m_section_index);
	
			mIsFullScreen = false;
			
			// Video and mp3 block on the semaphore, not this monitor, so the notify is needed only
			// for pictures and PDFs.
			if (m_is_playing_photo || mIsPdfOpen) {
				//not playing video
				synchronized (m_sync_section_object) {
					m_sync_section_object.notify();
				}
			}
			
			
		}
	}
	
	/**
	 * The root layout params are mutated in place, so getLayoutParams callers see the screen size.
	 * The PDF jump to page 0 is posted 300 ms later rather than called here.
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

	Handler mGotoPageHandler = new Handler();
	
	Runnable mGotoPageRunnable = new Runnable() {
		
		@Override
		public void run() {
			m_view.PDFGotoPage(pageNumber);
		}
	};
	
	/**
	 * Copies the constructor geometry back into the same params object, then re-aligns the arrows
	 * to the restored height.
	 */
	private void resetParams() {
		m_layoutParam.width = mOrgWidth;
		m_layoutParam.height = mOrgHeight;
		m_layoutParam.x = mOrgX;
		m_layoutParam.y = mOrgY;
		
		m_root_layout.setLayoutParams(m_layoutParam);
		updateKioskButtonPosition();
	}
	
	/**
	 * Calls m_model.setPreviousItem before waking the loop. playNextItem skips the model call and
	 * relies on the loop's own getNextItem to advance.
	 */
	private void playPreviousItem()
	{
		Log.i("FadeIn","playPreviousItem");
		m_model.setPreviousItem();
		mIsChangeItem = true;
		notifyKiosk();
	}
	
	private void playNextItem()
	{
		
		Log.i("FadeIn","playNextItem");
		mIsChangeItem = true;
		notifyKiosk();
	}
	
	Handler mKioskHandler = new Handler();
	/**
	 * Ends the 5 s kiosk window: the flag is cleared before the notify, so a picture woken here
	 * goes on to its normal duration wait.
	 */
	Runnable mKioskRunnable = new Runnable() {
		
		@Override
		public void run() {
			mIsKioskWait5Second = false;
			synchronized( m_kiosk_object ) {
				m_kiosk_object.notify();
			}
		}
	};
	
	/**
	 * Cancels the last-frame, trim and kiosk timers, opens a new 5 s kiosk window and wakes both
	 * monitors. It also stops playing music and any started video, releasing the semaphore for
	 * each. Example: during a picture, the duration wait wakes and the next picture is shown. That
	 * picture then waits on m_kiosk_object, and each further arrow press notifies it while the
	 * flag is still true, so each press advances one item at once.
	 */
	private void notifyKiosk()
	{
		m_Activity.setIsOperatingKiosk(true);
		m_Activity.resetIsOperatingKiosk();
		//notify kiosk
		mIsKioskWait5Second = true;
		
		m_last_frame_handler.removeCallbacks(m_last_frame_runnable);
		m_show_image_handler.removeCallbacks(m_show_image_runnable);
		
		mDelayStopVideoHandler.removeCallbacks(mDelayStopVideoRunnable);
		mKioskHandler.removeCallbacks(mKioskRunnable);
		mKioskHandler.postDelayed(mKioskRunnable, 5000);
		
		synchronized (m_kiosk_object) {
			m_kiosk_object.notify();
        }
		
		synchronized (m_sync_section_object) {
            m_sync_section_object.notify();
        }
		
		if( m_semVideoPlayback != null )
		{
			if( m_bgMusicPlayer != null && m_is_playing_music )
			{
				Log.i("FadeIn", "notifyKiosk stop music");
									
				m_bgMusicPlayer.release();
				Log.i("FadeIn", "notifyKiosk stop music done");
				m_bgMusicPlayer = null;
				m_is_playing_music = false;
				m_semVideoPlayback.release();
			}		
			
			
			//stop video
			if( (m_videoView != null) && (m_videoView.getCurrentPosition() > 0) )
			{
				Message msg1 = new Message();
				msg1.what = MSG_STOP_VIDEO;
				m_handler.sendMessage(Message.obtain(m_handler, MSG_STOP_VIDEO, null));
				
				m_semVideoPlayback.release();
				
			}
				
		}
	}
	
	/**
	 * In full screen without autoplay it returns without releasing, so the loop stays on the
	 * current item. Otherwise it releases the loop, frees the music player for mp3 items, and
	 * tells the activity whether background music should resume, based on whether the next item is
	 * video or mp3.
	 */
	private void handleComplete(boolean isVideoComplete) {
		if (mIsFullScreen) {
			if (!mAutoPlayInFullScreen) {
				return;
			}
		}
		m_semVideoPlayback.release();
		Log.i("FadeIn","release video 1");

		Log.v("FadeIn", "onCompletion mHasAudioSource:" + mHasAudioSource+ " mIsAudioSource:" + mIsAudioSource );
		if (!isVideoComplete) {
			// for play music
			if (m_bgMusicPlayer != null) {
				m_bgMusicPlayer.release();
				m_is_playing_music = false;
			}
		}
		
		if( mHasAudioSource )
		{
			if( mIsAudioSource )
			{
				
				
				m_Activity.setPlayingVideo(false);
				
				boolean bNextItemVideo = m_model.isNextItemVideoMp3();
				
				Log.v("FadeIn", "onCompletion bNextItemVideo:"+bNextItemVideo + " mMuteVideo:" + mMuteVideo );
				if( bNextItemVideo )
				{
					
						m_Activity.notifyStopPlayVideoNoBackgroundMusic();
					//stop background music because next item is video
				}
				else
				{
						m_Activity.notifyStopPlayVideoNoBackgroundMusic();
						m_Activity.playBackgroundMusic();	
				}
				
			}
		}
		else
		{	
			m_Activity.setPlayingVideo(false);
			boolean bNextItemVideo = m_model.isNextItemVideoMp3();
			
			Log.v("FadeIn", "onCompletion bNextItemVideo:"+bNextItemVideo + " mMuteVideo:" + mMuteVideo );
			if( bNextItemVideo )
			{
				m_Activity.notifyStopPlayVideoNoBackgroundMusic();
				//stop background music because next item is video
			}
			else if (isVideoComplete)
			{
					if( !mMuteVideo )//not mute video and no audio source
					{
						m_Activity.notifyStopPlayVideo();
					}
			}	
			
		}
	}

	/**
	 * Maps the EXIF orientation tag to clockwise degrees. Mirrored orientations, missing tags and
	 * read errors all give 0.
	 */
	private int getBitmapDegree(String path) {
		int degree = 0;
		try {
			// from file path to get the image file exif information
			ExifInterface exifInterface = new ExifInterface(path);
			// Gets the orientation attribute value
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * Returns the live params object that full screen and resetParams mutate, not a copy.
	 */
	public MyAbsoluteLayout.LayoutParams getLayoutParams() {
		return m_layoutParam;
	}
	
	public boolean isFillArea() {
		return m_isFillArea;
	}
	
	private Handler mDelayStopVideoHandler = new Handler();
	
	private void delayStopVideo( long duration ) {
		Log.i("FadeIn", "delayStopVideo duration:" + duration );
		mDelayStopVideoHandler.postDelayed(mDelayStopVideoRunnable, duration);
	}
	
	/**
	 * Fires only while the clip still plays. Completion is then signalled through
	 * handleComplete(true).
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

	/**
	 * Creates a new player each call and sets its volume before starting. With an audio source,
	 * only the source section is audible. Otherwise HDMI widgets and the activity overlay decide.
	 * Any exception in prepare or start releases the loop through handleComplete(false).
	 */
	private void playMp3(String file) {
		m_bgMusicPlayer = new MediaPlayer();
		
		if( mHasAudioSource )
		{
			Log.i("FadeIn", "playMp3 section id:" + m_section_index +" isAudioSource:" + mIsAudioSource );
			if( !mIsAudioSource )
			{
				m_bgMusicPlayer.setVolume(0, 0);
			}
		}
		else
		{
			boolean mHdmiAudioOn = m_Activity.getCurrentPageContainHDMI();
			boolean m_has_hdmi_bottom_widget = m_Activity.getCurrentBottomPageContainHDMI();
			boolean hdmiAudioOn = m_Activity.isHdmiAudioOn();
			Log.i("FadeIn","playMp3 mHdmiAudioOn:" + hdmiAudioOn + " m_has_hdmi_widget:" + mHdmiAudioOn + " m_has_hdmi_bottom_widget:" + m_has_hdmi_bottom_widget);
			// With an HDMI widget on the page: HDMI audio on mutes the mp3. Otherwise it is set to
			// full volume unless the overlay shows, in which case the player's default volume is
			// left as is.
			if( mHdmiAudioOn || m_has_hdmi_bottom_widget  )
			{
				if( hdmiAudioOn )
				{
					//play video with hdmi audio
					m_bgMusicPlayer.setVolume(0, 0);
				}
				else 
				{
					if( !MainActivity.instance().isOverlayShow() )
					{
						//play loop with hdmi audio
						m_bgMusicPlayer.setVolume(1, 1);
					}
				}
			}
			else
			{
				Log.i("FadeIn","playBackgroundMusic isOverlayShow:" + MainActivity.instance().isOverlayShow());	
				if( MainActivity.instance().isOverlayShow() )
				{
					m_bgMusicPlayer.setVolume(0, 0);
				}else{
					m_bgMusicPlayer.setVolume(1, 1);
				}
			}
			
		}
		
		
		try {

			if( file != null && file.length() > 0 ) {
				m_bgMusicPlayer.setDataSource(file);
				m_bgMusicPlayer.prepare();
				m_bgMusicPlayer.start();
				m_is_playing_music = true;
				Log.v("FadeIn", "playMp3 music start");
			}
			

		} catch (Exception e) {
			e.printStackTrace();
			handleComplete(false);
		}
		// Returning false from onError lets the completion listener run after an error.
		// Completion releases the loop through handleComplete(false).
		m_bgMusicPlayer.setOnErrorListener(new OnErrorListener() {

			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e("FadeIn", "playMp3 onError what:" + what);
				Log.e("FadeIn", "playMp3 onError extra:" + extra);
				return false;
			}
		});

		m_bgMusicPlayer.setOnInfoListener(new OnInfoListener() {

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				Log.e("FadeIn", "playMp3 onInfo what:" + what);
				Log.e("FadeIn", "playMp3 onInfo extra:" + extra);
				return true;
			}
		});

		m_bgMusicPlayer.setOnCompletionListener(new OnCompletionListener() {

			public void onCompletion(MediaPlayer player) {
				handleComplete(false);
			}
		});

	}

	/**
	 * Clears the fields at once and recycles the old bitmaps on a new thread.
	 */
	public void recycleBmps() {
		// Local copies let the worker thread recycle the old bitmaps while the fields are already
		// free for getNextBitmap to refill.
		final Bitmap bmp = m_bmp;
		final Bitmap bmp2 = m_bmp2;
		final Bitmap nextBmp = mNextBmp;
		final Bitmap nextBmp2 = mNextBmp2;
		m_bmp = null;
		m_bmp2 = null;
		mNextBmp = null;
		mNextBmp2 = null;
		new Thread() {
			public void run() {

				if (bmp != null) {
					bmp.recycle();
				}
				if (bmp2 != null) {
					bmp2.recycle();
				}
				
				if (nextBmp != null) {
					nextBmp.recycle();
				}
				if (nextBmp2 != null) {
					nextBmp2.recycle();
				}
			}

		}.start();
	}

	/**
	 * Doubles the sample size while half of each side, divided by it, still reaches the request.
	 * Example: 4000x3000 into 1920x1080 gives halves 2000x1500. Size 1 passes (2000>=1920,
	 * 1500>=1080) and becomes 2. At 2, 1000<1920 stops the loop, so the result is 2 and the decode
	 * is 2000x1500.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Spare decode options and temp buffer; each getNextBitmap thread makes its own.
	 */
	BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
	byte[] imageBytes = new byte[16 * 1024];

	/**
	 * On a new thread, decodes the model's next and next-but-one items, when they are pictures,
	 * into mNextBmp and mNextBmp2. The play loop swaps them in only when both are non-null.
	 * mNeedRotate ends up reflecting the second item.
	 */
	public void getNextBitmap() {

		new Thread() {
			public void run() {

				PlayItem playItem = m_model.getNextPlayingItem();
				
				Log.i("FadeIn", "getNextBitmap playItem name:" + playItem.filename);
				if (playItem.contentType.equals("picture")) {
					String path = m_Activity.getCurrentPlaylistFullPath() + "/" + playItem.filename;
					
					
					BitmapFactory.Options decodeOpts = new Options();
					// First pass reads only the bounds, so the sample size can be chosen before
					// decoding pixels.
					decodeOpts.inJustDecodeBounds = true;
					decodeOpts.inTempStorage = new byte[16 * 1024];
					BitmapFactory.decodeFile(path, decodeOpts);
					// Sized against the current layout, which is the whole screen while in full
					// screen.
					decodeOpts.inSampleSize = calculateInSampleSize(decodeOpts, m_layoutParam.width, m_layoutParam.height);
					decodeOpts.inJustDecodeBounds = false;
					mNextBmp = BitmapFactory.decodeFile(path, decodeOpts);

					mNeedRotate = false;
					if( m_detect_picture_orientation )
					{
						int degree = getBitmapDegree(path);
						Log.i("FadeIn", "displayPhoto degree:" + degree );
						
						if( degree != 0 )
						{
							mNeedRotate = true;
						
							Matrix matrix = new Matrix();
							matrix.postRotate(degree);
							
							mNextBmp = Bitmap.createBitmap(mNextBmp, 0, 0, mNextBmp.getWidth(), mNextBmp.getHeight(), matrix, true);
						}
					}
					
				}
				
				playItem = m_model.getNextTwoPlayingItem();
				if (playItem.contentType.equals("picture")) {
					String path = m_Activity.getCurrentPlaylistFullPath() + "/" + playItem.filename;
					
					
					BitmapFactory.Options decodeOpts = new Options();
					decodeOpts.inJustDecodeBounds = true;
					decodeOpts.inTempStorage = new byte[16 * 1024];
					BitmapFactory.decodeFile(path, decodeOpts);
					decodeOpts.inSampleSize = calculateInSampleSize(decodeOpts, m_layoutParam.width, m_layoutParam.height);
					decodeOpts.inJustDecodeBounds = false;
					mNextBmp2 = BitmapFactory.decodeFile(path, decodeOpts);
					
					
					mNeedRotate = false;
					if( m_detect_picture_orientation )
					{
						int degree = getBitmapDegree(path);
						Log.i("FadeIn", "displayPhoto degree:" + degree );
						
						if( degree != 0 )
						{
							mNeedRotate = true;
						
							Matrix matrix = new Matrix();
							matrix.postRotate(degree);
							
							mNextBmp2 = Bitmap.createBitmap(mNextBmp2, 0, 0, mNextBmp2.getWidth(), mNextBmp2.getHeight(), matrix, true);
						}
					}
					
				}
				
			}

		}.start();
	}

	
	/**
	 * The PDF library is initialised and the previous document closed before the view is resized.
	 * The actual opening is posted to mShowPdfHandler.
	 */
	private void playPdf() {
		Global.Init(m_Activity);
		m_doc.Close();
		showPdf(m_layoutParam.width, m_layoutParam.height);
		mIsPdfOpen = true;
		mShowPdfHandler.post(mShowPdfRunnable);
	}
	
	Handler mShowPdfHandler = new Handler();
	Runnable mShowPdfRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Opens the file stream and document, and binds them to the view with this as
			// page-change listener. After 300 ms it resizes the view to the rendered content and
			// jumps to page 0.
			stream.open(m_pdf_path);
			m_doc.OpenStream(stream, null);
			m_view.PDFOpen(m_doc, null, FadeIn.this);
			m_view.PDFSetView(3);
			m_view.setVisibility(View.VISIBLE);
			
			mResetPdfFirstPageHandler.postDelayed(mResetPdfFirstPageRunnable, 300);
			
			mIsPdfOpen = true;
		}
	};
	
	Handler mResetPdfFirstPageHandler = new Handler();
	Runnable mResetPdfFirstPageRunnable = new Runnable() {
		
		@Override
		public void run() {
			int pdf_width = m_view.getPdfContentWidth();
			int pdf_height = m_view.getPdfContentHeight();
			
			Log.i(LOG_TAG, "pdf_width:" + pdf_width );
			Log.i(LOG_TAG, "pdf_height:" + pdf_height );
			// shrink the view by 10 pixels in each direction, then jump to the first page
			int minus_int = pdf_width - 10;
			if( minus_int > 0 ){
				minus_int = pdf_height - 10;
				if( minus_int > 0 ){
					showPdf( pdf_width - 10, pdf_height - 10 );
				}
			}
			m_view.PDFGotoPage(0);
			
			pageNumber = 0;
		}
	};
	
	private void showPdf(int pdf_width, int pdf_height) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pdf_width, pdf_height);
		params.gravity = Gravity.CENTER;

		m_view.setLayoutParams(params);
	}

	private void closePdf() {
		Log.i("FadeIn", "closePdf mIsPdfOpen:" + mIsPdfOpen );
		// The view is shrunk to 1x1 even when nothing is open. View, stream and document are
		// closed only while a PDF is marked open.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
		m_view.setLayoutParams(params);
		if (mIsPdfOpen) {
			if( m_view != null ) {
				m_view.PDFClose();
			}
			if( stream != null ) {
				stream.close();
			}
			if( m_doc != null ) {
				m_doc.Close();
			}
		}

		mIsPdfOpen = false;

	}

	/**
	 * Runs on the constructing thread's looper and performs all view changes requested by the play
	 * loop.
	 */
	private Handler m_handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == MSG_PLAY_VIDEO) {

				// New video: hides the PDF and music icon and clears any saved resume position.
				// Background music is stopped through notifyPlayVideo when this section is the
				// audio source, or unmuted with no source configured.
				m_is_playing_photo = false;
				mVideoPosition = 0;
				m_view.setVisibility(View.GONE);
				m_imageMusic.setVisibility(View.INVISIBLE);
				
				//stop background music
				if( mHasAudioSource )
				{
					if( mIsAudioSource )
					{
						m_Activity.notifyPlayVideo();
					}
				}
				else if( mMuteVideo == false )
				{
					m_Activity.notifyPlayVideo();
				}
				
				File clip = (File) msg.obj;

				if( m_currentVideoClip != null )
				{
				
					m_videoView.setVideoURI(Uri.fromFile(clip));

					// In kiosk mode each clip gets a new MediaController, which showControlBar and
					// hideControlBar then toggle.
					if(mDisplayMode != null && mDisplayMode.equals("kiosk") ){
						mediaController = new MediaController(m_Activity);
						mediaController.setAnchorView(m_videoView);
						m_videoView.setMediaController(mediaController);
						Log.i("FadeIn", "set mediaController to videoview");
					}
	
					m_video_name = clip.getName();
					m_videoView.setVisibility(View.VISIBLE);
					
					
					// On the MODEL_NT_C2000 model the video view is revealed 1 s later by
					// m_video_runnable, which also hides the previous last-frame image. Other
					// models hide the picture and last-frame views now.
					if( MainActivity.MODEL_NAME.equals(MainActivity.MODEL_NT_C2000) )
					{
						m_video_handler.postDelayed(m_video_runnable, 1000);	
					}


					else
					{
						m_imageView.setVisibility(View.INVISIBLE);
						m_video_image.setVisibility(View.INVISIBLE);					
					}
					
					if( !mHasAudioSource )
					{
						m_Activity.setPlayingVideo(true);
					}
					else
					{
						if( mIsAudioSource )
						{
							m_Activity.setPlayingVideo(true);
						}
					}
				
					m_playing_video_name = m_video_name;
				}	
					
				// Non-picture items drop the held bitmaps and start decoding the next pictures
				// ahead.
				recycleBmps();
				getNextBitmap();

			} else if (msg.what == MSG_STOP_VIDEO) {

				stopVideo();

			} else if (msg.what == MSG_FILE_NOT_EXISTED) {
				
				// A missing file whose path contains MainActivity.SDCARD1 hands off to the
				// activity's stop action. Otherwise the error is logged on a worker thread and the
				// toast is re-shown each second for 5 s.
				if( (m_pic_path != null) && m_pic_path.contains(MainActivity.SDCARD1) )
				{
					m_Activity.handleStopAction(true, "", false, false);
				}
				else if( (m_pic_path2 != null) && m_pic_path2.contains(MainActivity.SDCARD1) )
				{
					m_Activity.handleStopAction(true, "", false, false);
				}
				else if( (m_currentVideoClip != null) && m_currentVideoClip.contains(MainActivity.SDCARD1) )
				{
					m_Activity.handleStopAction(true, "", false, false);
				}
				else
				{
					
					final String file_name = (String) msg.obj;
					final String message = getResources().getString(R.string.file_not_exist, file_name);
					Thread t = new Thread(){
						public void run(){
							MainActivity.instance().saveLog("LOG_ERROR", "", m_Activity.getCurrentPlaylist(), message, "ERROR");
						}
					};
					t.start();
					
					final Toast tag = Toast.makeText(m_Activity, message, Toast.LENGTH_SHORT);
					CountDownTimer count = new CountDownTimer(5000, 1000) {
						
						@Override
						public void onTick(long millisUntilFinished) {
							tag.show();
						}
						
						@Override
						public void onFinish() {
							tag.show();
						}
					};
					
					count.start();
				}

			} else if (msg.what == MSG_UPDATE_IMAGE) {
				
				// Cross-fades over 3 s. Index 1 fades m_imageView in from transparent. Even
				// indexes put m_bmp into m_imageView2 and fade it in while m_imageView fades out.
				// Odd indexes above 1 do the reverse. Example: pictures 1, 2, 3 appear in view 1,
				// view 2, then view 1 again.
				m_is_playing_photo = true;
				m_view.setVisibility(View.GONE);
				m_video_image.setVisibility(View.INVISIBLE);
				
				m_imageMusic.setVisibility(View.INVISIBLE);
				m_videoView.setVisibility(View.GONE);
				
				if (msg.arg2 == TYPE_MP3)
				{
					
					m_Activity.notifyPlayVideo();
					
					String mp3Path = (String) msg.obj;
					if( mp3Path != null )
					{
						playMp3(mp3Path);
					}							
					
				}

				mAnimationSet = new AnimatorSet();
				mAnimationSet2 = new AnimatorSet();

				Log.i("FadeIn", "handle MSG_UPDATE_IMAGE m_picture_index:" + m_picture_index );
				
				if( m_picture_index == 1 )
				{
					m_imageView.setImageBitmap(m_bmp);
					m_imageView.setVisibility(View.VISIBLE);
					m_videoView.setVisibility(View.INVISIBLE);
					ObjectAnimator animator = ObjectAnimator.ofFloat(m_imageView, "alpha", 0.0f, 1.0f);

					animator.setDuration(3000);
					mAnimationSet.play(animator);
					
					mAnimationSet.start();
					
				}
				else if( ( m_picture_index%2 ) == 0 )
				{
				  

					 m_imageView2.setImageBitmap(m_bmp);
					 m_imageView.setVisibility(View.VISIBLE);
					 m_imageView2.setVisibility(View.VISIBLE);
					
					
					ObjectAnimator animator = ObjectAnimator.ofFloat( m_imageView2, "alpha", 0.0f, 1.0f );
					animator.setDuration(3000);
					
					ObjectAnimator animator2 = ObjectAnimator.ofFloat( m_imageView, "alpha", 1.0f, 0.0f );
					animator2.setDuration(3000);
					
					mAnimationSet.play(animator);
					
					mAnimationSet.start();
					
					mAnimationSet2.play(animator2);
							
					mAnimationSet2.start();
				
				}
				else
				{
					m_imageView.setImageBitmap(m_bmp);
					
					m_imageView.setVisibility(View.VISIBLE);
					m_imageView2.setVisibility(View.VISIBLE);

					ObjectAnimator animator = ObjectAnimator.ofFloat( m_imageView2, "alpha", 1.0f, 0.0f );
					animator.setDuration(3000);
							
					mAnimationSet2.play(animator);
							
					mAnimationSet2.start();

					ObjectAnimator animator2 = ObjectAnimator.ofFloat(m_imageView, "alpha", 0.0f, 1.0f);
					animator2.setDuration(3000);

					mAnimationSet.play(animator2);
					
					mAnimationSet.start();
					
				}
				
				
				// No recycle here, because m_bmp is still on screen.
				getNextBitmap();

			}else if (msg.what == MSG_PLAY_MP3) {
				// Shows the music icon over hidden picture and video views and starts the mp3. The
				// loop stays blocked on the semaphore until the player completes or fails.
				m_is_playing_photo = false;
				m_view.setVisibility(View.GONE);
				m_video_image.setVisibility(View.INVISIBLE);
				
				if( mHasAudioSource )
				{
					if( mIsAudioSource )
					{
						m_Activity.notifyPlayVideo();
					}
				}
				else
				{
					m_Activity.notifyPlayVideo();
				}
				
				m_imageMusic.setVisibility(View.VISIBLE);
				
				m_videoView.setVisibility(View.INVISIBLE);
				m_imageView.setVisibility(View.INVISIBLE);
				m_imageView2.setVisibility(View.INVISIBLE);
				m_videoView.setVisibility(View.INVISIBLE);
				
				String mp3Path = (String) msg.obj;
				playMp3(mp3Path);					
				
				if( !mHasAudioSource )
				{
					m_Activity.setPlayingVideo(true);
				}
				else
				{
					if( mIsAudioSource )
					{
						m_Activity.setPlayingVideo(true);
					}
				}
								
				recycleBmps();
				getNextBitmap();
			}else if( msg.what == MSG_PLAY_PDF) {
				m_is_playing_photo = false;
				m_imageView.setVisibility(View.INVISIBLE);
				m_imageView2.setVisibility(View.INVISIBLE);
				m_videoView.setVisibility(View.INVISIBLE);
				m_imageMusic.setVisibility(View.INVISIBLE);
				m_video_image.setVisibility(View.INVISIBLE);
				
				m_pdf_path = (String)msg.obj;
				Log.i(LOG_TAG, "play pdf path:" + m_pdf_path );
				
				playPdf();
				
				recycleBmps();
				getNextBitmap();
				
			}else if( msg.what == MSG_PDF_SET_PAGE ) {
				// arg1 carries the zero-based page chosen by the loop.
				pageNumber = msg.arg1;
				m_view.PDFGotoPage(pageNumber);
			
			}else if( msg.what == MSG_CLOSE_PDF ) {
				closePdf();
			
			} else if (msg.what == MSG_SHOW_ERROR_MSG) {
				Log.i( "FadeIn", "handle MSG_SHOW_ERROR_MSG");
				m_errorMsg.setVisibility(View.VISIBLE);
			}
			
			super.handleMessage(msg);

			
		}
	};

	protected void stopVideo() {
		Log.i( "FadeIn", "stopVideo m_videoView:" + m_videoView);
		if (m_videoView != null) {
			Log.i( "FadeIn", "stopVideo m_videoView.isPlaying():" + m_videoView.isPlaying());
			if (m_videoView.isPlaying()) {
				Log.i( "FadeIn", "stopVideo" );
				m_videoView.stopPlayback();
			}
		}
	}

	/**
	 * Restarts a visible, stopped video. A muted video brings background music back; an unmuted
	 * one forces background music off.
	 */
	public void resumeVideoView() {
		Log.i("FadeIn", "resumeVideoView");
		if (m_videoView != null && m_videoView.getVisibility() == View.VISIBLE) {
			if (!m_videoView.isPlaying()) {
				Log.i("FadeIn", "resumeVideoView m_videoView.start mMuteVideo:" + mMuteVideo);
				m_videoView.start();
				if (mMuteVideo) {
					m_Activity.restartBackgroundMusic();
				}
				else
				{
					Log.i("FadeIn", "resumeVideoView forceStopBackgroundMusic");
					m_Activity.forceStopBackgroundMusic();
				}
			}
		}
	}
	
	/**
	 * Main playback loop. Each pass takes the model's next item and blocks in a way that depends
	 * on its type. A null item is re-polled every second. Unknown types are skipped. Falling
	 * through to the final break or a return ends the thread, which needs setPause, restart or a
	 * new instance to start again.
	 */
	private Runnable play_runnable = new Runnable() {

		// Lives in the runnable, so it survives every restart. The one-time 1 s delay before the
		// first video therefore happens once per instance.
		boolean isVideoPlayed = false;
		int missingCount = 0;	// missing files in a row; all of them missing ends the loop

		@Override
		public void run() {
			missingCount = 0;
			while (!m_stopThread) {
				// Index read before getNextItem. It is used for the first-video HDMI delay.
				final int lastIndex = m_model.getIndex();
				
				Log.i("FadeIn"," m_playbackThread index:" + lastIndex);
				
				mIsChangeItem = false;

				final PlayItem playItem = m_model.getNextItem();
				if (playItem == null) {
					Log.v("FadeIn", "playItem is null");
					try {
						synchronized (m_sync_section_object) {
							m_sync_section_object.wait(1000);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	
					if( m_stopThread ) {
						return;
					}
					continue;
	
				}
	

				// Sends the mp3 and blocks until completion, failure, notifyKiosk or stopThread
				// releases the semaphore. If the thread was stopped, it falls through to the final
				// break and ends.
				if (playItem.contentType.equals("mp3")) {
					missingCount = 0;
					
					m_picture_index = 0;
					String mp3Path = m_Activity.getCurrentPlaylistFullPath() + "/" + playItem.filename;
					Message msg1 = new Message();
					msg1.what = MSG_PLAY_MP3;			
					msg1.obj = mp3Path;
					m_handler.sendMessage(msg1);
					
					try {
						m_semVideoPlayback.acquire();

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.v("FadeIn", "after playing mp3 m_stopThread:" + m_stopThread);
					if (!m_stopThread) {
						continue;
					}
				}else	if (playItem.contentType.equals("picture")) {

					if( !mIsPlaySamePhoto )
						m_picture_index = m_picture_index + 1;
	
					final String filename = playItem.filename;
					// A picture is shown only when both it and the following picture file exist.
					// That pair is what the cross-fade needs.
					final String filename2 = m_model.getNextPictureName();
	
					Log.i("FadeIn"," m_playbackThread filename:" + filename );
					Log.i("FadeIn"," m_playbackThread filename2:" + filename2 );
					
					
					String path = m_Activity.getCurrentPlaylistFullPath() + "/" + filename;
					String path2 = m_Activity.getCurrentPlaylistFullPath() + "/" + filename2;
					File pic1 = new File( path );
					File pic2 = new File( path2 );
	
					m_pic_path = path;
					m_pic_path2 = path2;
					
					boolean isPic1Ready = pic1.exists();
					boolean isPic2Ready = pic2.exists();
					
					// A prefetched pair from getNextBitmap replaces the current bitmaps; the old
					// second one is recycled, the first is left to the view fading out. If either
					// prefetch is missing, both files are decoded here on the playback thread.
					if( mNextBmp != null && mNextBmp2 != null )
					{
						if( m_bmp != null ){
							// not recycled: the view fading out still shows it
							m_bmp = null;
						}
						if( m_bmp2 != null ){
							m_bmp2.recycle();
							m_bmp2 = null;
						}
						m_bmp = mNextBmp;
						m_bmp2 = mNextBmp2;
					}
					else if( !mIsPlaySamePhoto ){
						// Decode fallback on this thread with a 2,097,152-pixel budget. Example: a
						// 4000x3000 photo has 12 million pixels. computeInitialSampleSize gives
						// ceil(sqrt(5.72)) = 3, rounded to 4, so it decodes at 1000x750.
						if ((pic1 != null) && (pic1.exists()) && (pic1.length() > 0)) {
							
							if (m_bmp != null) {
								// not recycled: the view fading out still shows it
								m_bmp = null;
							}
							if ( playItem.contentType.equals("picture") ) {
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inTempStorage = new byte[2 * 1024 * 1024];
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(path, options);
		
								options.inSampleSize = computeSampleSize(options, -1, 2 * 1024 * 1024);
								options.inJustDecodeBounds = false;
								m_bmp = BitmapFactory.decodeFile(path, options);
								
								// On these models the bitmap is scaled to fit the section while
								// keeping its aspect ratio. Example: 1000x750 (1.33) in 1920x1080
								// (1.78) is not wider, so the factor 1080/750 = 1.44 gives
								// 1440x1080.
								if( Build.MODEL.contains("C2100") || (Build.MODEL.equals(MainActivity.MODEL_NT2000)) )
								{
									if( ((float)m_bmp.getWidth() / (float)m_bmp.getHeight()) > ( (float)m_layoutParam.width / (float)m_layoutParam.height ) )
									{
										float factor = (float)m_layoutParam.width / (float)m_bmp.getWidth();
										m_bmp = Bitmap.createScaledBitmap(m_bmp, (int)(m_bmp.getWidth()*factor), (int)(m_bmp.getHeight()*factor), false);						
									}
									else
									{
										float factor = (float)m_layoutParam.height / (float)m_bmp.getHeight();
										m_bmp = Bitmap.createScaledBitmap(m_bmp, (int)(m_bmp.getWidth()*factor), (int)(m_bmp.getHeight()*factor), false);
									}
								}
							}
							else if ( playItem.contentType.equals("mp3") ){
								InputStream is2 = getResources().openRawResource(R.drawable.music);
								m_bmp = BitmapFactory.decodeStream(is2);
							}
							
							// Rotation is applied after scaling, so a rotated image is not
							// refitted to the section.
							if( m_detect_picture_orientation )
							{
								int degree = getBitmapDegree(path);
								Log.i("FadeIn", "displayPhoto degree:" + degree);
	
								if( degree != 0 )
								{
									Matrix matrix = new Matrix();
									matrix.postRotate(degree);
	
									m_bmp = Bitmap.createBitmap(m_bmp, 0, 0, m_bmp.getWidth(), m_bmp.getHeight(), matrix, true);
								}
							}
							isPic1Ready = true;
						}
						if ((pic2 != null) && (pic2.exists()) && (pic2.length() > 0)) {
							
							if (m_bmp2 != null) {
								m_bmp2.recycle();
								m_bmp2 = null;
							}
							
							if ( playItem.contentType.equals("picture") ) {
								BitmapFactory.Options options2 = new BitmapFactory.Options();
								options2.inTempStorage = new byte[2 * 1024 * 1024];
								options2.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(path2, options2);
								options2.inSampleSize = computeSampleSize(options2, -1, 2 * 1024 * 1024);
								options2.inJustDecodeBounds = false;
								m_bmp2 = BitmapFactory.decodeFile(path2, options2);
								
								if( Build.MODEL.contains("C2100") || (Build.MODEL.equals(MainActivity.MODEL_NT2000)) )
								{
									if( ((float)m_bmp2.getWidth() / (float)m_bmp2.getHeight()) > ( (float)m_layoutParam.width / (float)m_layoutParam.height ) )
									{
										float factor = (float)m_layoutParam.width / (float)m_bmp2.getWidth();
										m_bmp2 = Bitmap.createScaledBitmap(m_bmp2, (int)(m_bmp2.getWidth()*factor), (int)(m_bmp2.getHeight()*factor), false);						
									}
									else
									{
										float factor = (float)m_layoutParam.height / (float)m_bmp2.getHeight();
										m_bmp2 = Bitmap.createScaledBitmap(m_bmp2, (int)(m_bmp2.getWidth()*factor), (int)(m_bmp2.getHeight()*factor), false);
									}
								}
							}
							else if (playItem.contentType.equals("mp3")) {
								InputStream is2 = getResources().openRawResource(R.drawable.music);
								m_bmp2 = BitmapFactory.decodeStream(is2);
							}
							
							if( m_detect_picture_orientation )
							{
								int degree = getBitmapDegree(path2);
								Log.i("FadeIn", "displayPhoto degree2:" + degree );

								if( degree != 0 )
								{
									Matrix matrix = new Matrix();
									matrix.postRotate(degree);

									m_bmp2 = Bitmap.createBitmap(m_bmp2, 0, 0, m_bmp2.getWidth(), m_bmp2.getHeight(), matrix, true);
								}
							}
							isPic2Ready = true;
						}
					}

					// Replaying the same photo skips the file checks and the image message. It
					// only repeats the wait below.
					if ((isPic1Ready && isPic2Ready) || mIsPlaySamePhoto) {
						missingCount = 0;
					
						if( !mIsPlaySamePhoto )
						{
							// The first picture needs only m_bmp. Later pictures need both bitmaps
							// for the cross-fade. Otherwise no message is sent and the previous
							// picture stays.
							if (m_picture_index == 1)// first init
							{
								if (m_bmp != null) 
								{
									Message msg1 = new Message();
									msg1.what = MSG_UPDATE_IMAGE;					
									msg1.obj = path;
									if (playItem.contentType.equals("picture")) {
										msg1.arg2 = TYPE_PICTURE;
									}else if (playItem.contentType.equals("mp3")) {
										msg1.arg2 = TYPE_MP3;
									}
									m_handler.sendMessage(msg1);
								}
							} 
							else if( m_picture_index > 1 ) 
							{
								if (m_bmp != null && m_bmp2 != null) 
								{					
									Message msg1 = new Message();
									msg1.what = MSG_UPDATE_IMAGE;					
									msg1.obj = path;
									if (playItem.contentType.equals("picture")) {
										msg1.arg2 = TYPE_PICTURE;
									}else if (playItem.contentType.equals("mp3")) {
										msg1.arg2 = TYPE_MP3;
									}
									m_handler.sendMessage(msg1);
								}	
							}
						}	
						
						if( playItem.contentType.equals("picture") )
						{
							mIsPlaySamePhoto = false;

							// Inside the kiosk window this waits without timeout. If
							// mKioskRunnable woke it, the flag is false and the normal duration
							// wait follows. If another notifyKiosk woke it, the flag is still
							// true, so the wait is skipped and the loop moves on at once.
							if( mIsKioskWait5Second )
							{
								synchronized( m_kiosk_object ) {
									Log.i("FadeIn", "wait kiosk");
									try {
										m_kiosk_object.wait();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								
								if( m_stopThread ) {
									return;
								}
							}
	
							if (!mIsKioskWait5Second) {
								while (true) {
									
									// In full screen a picture stays until something notifies the
									// monitor: an arrow, a screen-mode change or stopThread.
									if (mIsFullScreen) {
	
										// wait until notified
										synchronized (m_sync_section_object) {
											Log.i("FadeIn", "wait photo duration 1");
											try {
												m_sync_section_object.wait();
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
										
										if( m_stopThread ) {
											return;
										}
										
										Log.i("FadeIn", "leave wait photo duration 1");
										
										// A wake caused by leaving full screen within the last
										// second steps the model back one item and keeps the
										// current photo.
										if( (System.currentTimeMillis() - mResetScreenTime) < 1000 )
										{
											mIsPlaySamePhoto = true;
											m_model.minusIndex();
										}
										break;
	
									} else {
										
										// wait time
										synchronized (m_sync_section_object) {
											Log.i("FadeIn", "wait photo duration 2");
											try {
												// The duration is in seconds. A duration of 0
												// becomes wait(0), which in Java waits until
												// notified.
												m_sync_section_object.wait(playItem.duration * 1000);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
										
										if( m_stopThread ) {
											return;
										}
										
										// If full screen was entered during a timed wait without
										// autoplay, the loop keeps waiting until an arrow sets
										// mIsChangeItem.
										if (mIsFullScreen) {
											if (!mAutoPlayInFullScreen) {
												if (mIsChangeItem) {
													break;
												}
												continue;
											}
										}
										if( (System.currentTimeMillis() - mResetScreenTime) < 1000 )
										{
											mIsPlaySamePhoto = true;
											m_model.minusIndex();
										}
										break;
									}
								}
							}
						}
						else
						{
							try {
								m_semVideoPlayback.acquire();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						continue;
	
					} 
					else {
						// Each missing file is reported on its own. With more than one item the
						// loop moves on until every item in a row is missing. Then, as with one
						// item, it falls through to the final break and the thread ends.
						if (!isPic1Ready) {
							Message msg1 = new Message();
							msg1.what = MSG_FILE_NOT_EXISTED;					
							msg1.obj = pic1.getName();
							m_handler.sendMessage(msg1);
						}
						if (!isPic2Ready) {
							Message msg1 = new Message();
							msg1.what = MSG_FILE_NOT_EXISTED;					
							msg1.obj = pic2.getName();
							m_handler.sendMessage(msg1);
						}
	
						// Example: with 3 items all missing, missingCount goes 1 and 2 with
						// continue. At 3 it is no longer below 3, so the final break ends the
						// thread.
						if (m_model.getTotalCount() > 1 && ++missingCount < m_model.getTotalCount()) {
							continue;
						}
					}
	
				}
	
				else if (playItem.contentType.equals("video")) {
					// Offsets are reset for every clip. m_video_duration comes from the playlist
					// when it gives a length and is cleared otherwise.
					mVideoEndTime = "";
					m_picture_index = 0;
					m_video_start_time = 0;
					m_video_end_time = 0;
					
					// The clip path is kept in a field, because the handler, the missing-file
					// check and the last-frame runnable read it.
					m_currentVideoClip = m_Activity.getCurrentPlaylistFullPath() + "/" + playItem.filename;
					
					Log.v("FadeIn", "handle video m_currentVideoClip:" + m_currentVideoClip);
					
					File clip = new File(m_currentVideoClip);
					if ((clip != null) && (clip.exists()) && (clip.length() > 0)) {
						missingCount = 0;
						
						if( playItem.video_duration > 0 )
						{
							m_pc_has_video_duration = true;
							// The playlist length is in seconds. The product is truncated to whole
							// milliseconds.
							m_video_duration = (int) (playItem.video_duration * 1000);
						}						
						else
						{
							m_pc_has_video_duration = false;
							m_video_duration = 0;
						}
						if( playItem.video_start_time > 0 )
						{				
							m_video_start_time = playItem.video_start_time * 1000;
						
							//m_video_start_time is greater than or equal to m_video_duration
							if( (m_video_duration > 0) && (m_video_start_time >= m_video_duration) )
							{
								Log.e("FadeIn", "m_video_start_time >= m_video_duration, play next item. ");
								if (m_model.getTotalCount() > 1) {
									continue;
								} 
								else {
									m_handler.sendEmptyMessage(MSG_SHOW_ERROR_MSG);
									return;
								}
								
								
							}
						}
						
						if( playItem.video_end_time > 0 )
						{
							m_video_end_time = playItem.video_end_time * 1000;
							mVideoEndTime = playItem.videoEndTime;
							
							// An end beyond the given length is clamped to it. Example: length
							// 30000 and end 45000 give end 30000.
							if( (m_video_duration > 0) && (m_video_end_time > m_video_duration) )
							{			
								m_video_end_time = m_video_duration;
							}
						}
												
						// Example: start 10000 and end 10000 leave no time to play. The clip is
						// skipped, or for a single item the error is shown and the thread ends.
						if ((m_video_end_time > 0) && (m_video_start_time > 0)) {
							if (m_video_end_time - m_video_start_time <= 0) {
								
								if (m_model.getTotalCount() > 1) {
									continue;
								}
								m_handler.sendEmptyMessage(MSG_SHOW_ERROR_MSG);
								break;
							}

						}

						// Only for the first clip of a page that contains an HDMI widget, the loop
						// sleeps 1 s before posting it, once per instance.
						if ((lastIndex == 0) && (!isVideoPlayed)
								&& ((m_Activity.getCurrentPageContainHDMI()) || (m_Activity.getCurrentBottomPageContainHDMI()))) {
							isVideoPlayed = true;

							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						
						
						// Blocks until the completion listener, trim timer, notifyKiosk or
						// stopThread releases a permit.
						Message msg1 = new Message();
						msg1.what = MSG_PLAY_VIDEO;					
						msg1.obj = clip;
						m_handler.sendMessage(msg1);
						
						try {
							m_semVideoPlayback.acquire();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						Log.i( LOG_TAG, "after acquire m_model.getTotalCount():" + m_model.getTotalCount() + " and index:" + lastIndex);
						continue;

					} 
					else {
						Message msg1 = new Message();
						msg1.what = MSG_FILE_NOT_EXISTED;
						msg1.obj = clip.getName();
						m_handler.sendMessage(msg1);
						
						if (m_model.getTotalCount() > 1 && ++missingCount < m_model.getTotalCount()) {
							continue;
						}
					}
	
				}else	if (playItem.contentType.equals("pdf")) {
					m_picture_index = 0;
					
					String pdfPath = m_Activity.getCurrentPlaylistFullPath() + "/" + playItem.filename;
					File clip = new File(pdfPath);
					if ((clip != null) && (clip.exists()) && (clip.length() > 0)) {
						missingCount = 0;

						Message msg1 = new Message();
						msg1.what = MSG_PLAY_PDF;
						msg1.obj = pdfPath;
						m_handler.sendMessage(msg1);
						
						// Page loop for one PDF. Each pass waits, untimed in full screen without
						// autoplay and timed otherwise, then advances a page through the handler.
						// At the end it wraps to page 0 for a single item, or closes the PDF and
						// breaks. In kiosk mode outside full screen, multi-item playlists close
						// after the first wait and single items never turn pages.
						while (true) {
							if( m_stopThread )
							{
								Message msg = new Message();
								msg.what = MSG_CLOSE_PDF;
								m_handler.sendMessage(msg);
								break;
							}
							if ( mIsFullScreen ) {
								if (mAutoPlayInFullScreen) {
									Log.i("FadeIn", "pdf wait 1-1");
									synchronized (m_sync_section_object) {
										try {
											m_sync_section_object.wait(playItem.duration * 1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									if( m_stopThread ) 
									{
										break;
									}
								} else {
									Log.i("FadeIn", "pdf wait 1-2");
									synchronized (m_sync_section_object) {
										try {
											m_sync_section_object.wait();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									if( m_stopThread ) 
									{
										break;
									}
									Log.i("FadeIn", "leave pdf wait 1-2" + " mIsFullScreen:" + mIsFullScreen);
									// Leaving full screen ends the untimed wait. The pass restarts
									// and re-evaluates the mode without turning a page.
									if( !mIsFullScreen ) {
										Log.i("FadeIn", "pdf continue");
										continue;
									}
								}
								Log.i("FadeIn", "pdf leave wait 1");
							} else {
								// wait time
								Log.i("FadeIn", "pdf wait 2");
								synchronized (m_sync_section_object) {
									try {
										m_sync_section_object.wait(playItem.duration * 1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								
								if( m_stopThread ) {
									break;
								}
								
								Log.i("FadeIn", "pdf leave wait 2");
								if( mIsFullScreen && !mAutoPlayInFullScreen ) {
									Log.i("FadeIn", "pdf continue 2");
									continue;
								}
								// A wake from leaving full screen within the last second keeps the
								// current page.
								if( !mIsFullScreen && (System.currentTimeMillis() - mResetScreenTime) < 1000 ){
									Log.i("FadeIn", "pdf continue 2-2");
									continue;
								}
								if ((m_model.getTotalCount() == 1) && (mDisplayMode != null) && (mDisplayMode.equals("kiosk")) && mIsKioskMode) {
									Log.i("FadeIn", "pdf continue 2-3");
									continue;
								}
							}
							
							// Kiosk mode outside full screen: with several items the PDF is closed
							// after one duration and the loop takes the next item. Example: 3
							// items of 10 s each show only page 0 of the PDF.
							if ((mDisplayMode != null) && (mDisplayMode.equals("kiosk")) && mIsKioskMode && !m_Activity.getIsFullScreenMode()) {
								if (m_model.getTotalCount() > 1) {
									Log.i("FadeIn", "close pdf 1");

									Message msg = new Message();
									msg.what = MSG_CLOSE_PDF;
									m_handler.sendMessage(msg);
								} else {
									synchronized (m_sync_section_object) {
										try {
											m_sync_section_object.wait(playItem.duration * 1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									
									if( !m_stopThread ) {
										continue;
									}
								}
							}
							else if( m_stopThread )
							{
								Message msg = new Message();
								msg.what = MSG_CLOSE_PDF;
								m_handler.sendMessage(msg);
							}
							else
							{
								// Example: a 3-page document at page 2 becomes 3, which is not
								// below 3. A single-item playlist wraps to page 0; otherwise the
								// PDF is closed.
								pageNumber+=1;
								totalPage = m_doc.GetPageCount();
								
								Log.i("FadeIn", "pageNumber:" + pageNumber + " totalPage:" + totalPage );
								
								if( pageNumber<totalPage )
								{
									Message msg = new Message();
									msg.what = MSG_PDF_SET_PAGE;
									msg.arg1 = pageNumber;
									m_handler.sendMessage(msg);
									continue;
								}
								//jump to first page in m_model.getTotalCount() == 1
								if( m_model.getTotalCount() == 1 )
								{
									pageNumber = 0;
									Message msg = new Message();
									msg.what = MSG_PDF_SET_PAGE;
									msg.arg1 = pageNumber;
									m_handler.sendMessage(msg); 
									continue;
								}
								Message msg = new Message();
								msg.what = MSG_CLOSE_PDF;
								m_handler.sendMessage(msg);
							}
							break;
						}

						Log.e("FadeIn", "$$$playItem.filename:" + playItem.filename);
						Log.e("FadeIn", "$$$playItem.duration:" + playItem.duration);
						// A single-item playlist ends the thread once its PDF loop exits.
						if (m_model.getTotalCount() <= 1) {
							return;
						}
						continue;
					}
	
					else {
	
						Message msg1 = new Message();
						msg1.what = MSG_FILE_NOT_EXISTED;
						msg1.obj = clip.getName();
						m_handler.sendMessage(msg1);
	
						if (m_model.getTotalCount() > 1 && ++missingCount < m_model.getTotalCount()) {
							continue;
						}
					}

				}
				else
				{
					continue;
				}
				// Reached by stop after mp3, by all items missing, or by the invalid-trim error.
				// It ends the loop and the thread.
				break;
			}
		}
	};

	/**
	 * Held for the whole run of each loop started through startPlayThread.
	 */
	private final Object m_play_thread_lock = new Object();

	/**
	 * Runs play_runnable on a new thread that first waits for any earlier loop started here to
	 * end, so only one such loop runs at a time.
	 */
	private void startPlayThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (m_play_thread_lock) {
					play_runnable.run();
				}
			}
		}).start();
	}

	/**
	 * Pausing is a full stop, including bitmap recycling, then clears both picture views. Resuming
	 * clears the stop flag, restarts a paused music player, resets the model's last index and
	 * starts a new loop. That loop waits on m_play_thread_lock until the old one exits.
	 */
	public void setPause(boolean pause) {
		Log.i("FadeIn", "setPause isPause:" + pause );
		
		if( pause )
		{
			stopThread(false);
			m_imageView.setImageBitmap(null);
			m_imageView2.setImageBitmap(null);
		}
		else
		{
			m_stopThread = false;
			
			if( (m_bgMusicPlayer != null) && (!m_is_playing_music) )
			{
				m_bgMusicPlayer.start();
				m_is_playing_music = true;
			}
			
			m_model.resetLastIndex();
			startPlayThread();
		}
		
		
		

	}

	/**
	 * Polled by the loop after each wait and acquire. stopThread sets it before waking every wait,
	 * so woken waits see it.
	 */
	boolean m_stopThread;
	/**
	 * With isPause true, a single-item section keeps running. Otherwise it cancels the PDF,
	 * control-bar and kiosk timers, closes the PDF, wakes both monitors and cancels the fades. It
	 * releases the semaphore for playing music or video and cancels the video timers. When not
	 * pausing it also recycles the held bitmaps.
	 */
	public void stopThread(boolean isPause) {
		
		if( isPause )
		{
			if( m_model.getTotalCount() == 1 )
			{
				return;
			}
		}
		
		m_stopThread = true;
		
		mGotoPageHandler.removeCallbacks(mGotoPageRunnable);
		mResetPdfFirstPageHandler.removeCallbacks(mResetPdfFirstPageRunnable);
		mShowPdfHandler.removeCallbacks(mShowPdfRunnable);
		mHideControlBarHandler.removeCallbacks(mHideControlBarRunnable);
		mNotifyKioskHandler.removeCallbacks(mNotifyKioskRunnable);
		
		mIsKioskWait5Second = false;
		
		closePdf();
		
		synchronized( m_kiosk_object ) {
			m_kiosk_object.notify();
		}
		mKioskHandler.removeCallbacks(mKioskRunnable);
		
		synchronized (m_sync_section_object) {
            m_sync_section_object.notify();
        }
		
		if( mAnimationSet != null )
		{
			mAnimationSet.cancel();
		}
		if( mAnimationSet2 != null )
		{
			mAnimationSet2.cancel();
		}
	
		if( m_semVideoPlayback != null )
		{
			Log.i( LOG_TAG, "default fragment release semaphore " );
			
			// A player that exists but is not playing is released without a semaphore release,
			// since the loop is not waiting on it.
			if( (m_bgMusicPlayer != null) && !m_is_playing_music )
			{
				m_bgMusicPlayer.release();
			}
			if( (m_bgMusicPlayer != null) && m_is_playing_music )
			{
				m_bgMusicPlayer.stop();
				m_bgMusicPlayer.release();	
				m_is_playing_music = false;
				m_semVideoPlayback.release();
			}
			m_bgMusicPlayer = null;	
			
			
			if( (m_videoView != null) && m_videoView.isPlaying() )
			{
				Message msg1 = new Message();
				msg1.what = MSG_STOP_VIDEO;
				m_handler.sendMessage(Message.obtain(m_handler, MSG_STOP_VIDEO, null));	
				m_semVideoPlayback.release();
				Log.i("FadeIn","release video 4");
			}
		}
		
		m_show_image_handler.removeCallbacks(m_show_image_runnable);
		m_last_frame_handler.removeCallbacks(m_last_frame_runnable);
		m_video_handler.removeCallbacks(m_video_runnable);
		
		mDelayStopVideoHandler.removeCallbacks(mDelayStopVideoRunnable);
		
		if (!isPause) {
			if (m_bmp != null) {
				m_bmp.recycle();
				m_bmp = null;
			}
			if (m_bmp2 != null) {
				m_bmp2.recycle();
				m_bmp2 = null;
			}
			if (m_last_frame_bmp != null) {
				m_last_frame_bmp.recycle();
				m_last_frame_bmp = null;
			}
		}
	}
	
	/**
	 * Single-item sections are never restarted. Otherwise the model index is reset and
	 * play_runnable starts directly on a new thread, without m_play_thread_lock.
	 */
	public void restart() {
		
		if( m_model.getTotalCount() == 1 )
		{
			return;
		}
		
		m_stopThread = false;
		m_model.resetIndex();
		new Thread(play_runnable).start();
		
	}
	
	/**
	 * Rounds the initial size up to a power of two up to 8, or to a multiple of 8 above that.
	 * Examples: 3 gives 4, 8 stays 8, 9 gives 16, 20 gives 24.
	 */
	private int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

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

	private int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		// lowerBound is the smallest factor bringing the pixel count under the budget. Example:
		// 6000x4000 with 2,097,152 gives sqrt(11.44) = 3.38, which rounds up to 4. The -1
		// sentinels disable each bound.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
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
	
	public int getSectionIndex() {
		return m_section_index;
	}

	@Override
	public void OnFling(boolean forward) {
		
		// Flings reuse the arrow click handlers, so the 1000 ms arrow debounce and the PDF paging
		// rules apply. Single-item sections ignore flings.
		if (m_model.getTotalCount() > 1) {
			if (forward) {
				mImageRight.performClick();
			} else {
				mImageLeft.performClick();
			}
		}
	
	}
	
	public Bitmap getBitmap() {
		return null;
	}
	
	Handler m_video_handler = new Handler();
	Runnable m_video_runnable = new Runnable() {
		
		@Override
		public void run() {
			// Swaps the last-frame image for the video view, 1 s after a clip is posted, on the
			// MODEL_NT_C2000 model.
			m_video_image.setVisibility(View.INVISIBLE);
			m_videoView.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * Near the end of a clip, covers the video with the preloaded last frame: FIT_XY when the
	 * video fills its area, FIT_CENTER otherwise.
	 */
	Runnable m_show_image_runnable = new Runnable() {
		
		@Override
		public void run() {	
			Log.i( "FadeIn", "m_show_image_runnable m_last_frame_bmp:" + String.valueOf(m_last_frame_bmp));	
			if( m_last_frame_bmp != null )
			{
				m_video_image.setScaleType(ScaleType.FIT_CENTER);
				if( m_isFillArea )
				{
					m_video_image.setScaleType(ScaleType.FIT_XY);
				}
				else
				{
					m_video_image.setScaleType(ScaleType.FIT_CENTER);
				}
				m_video_image.setVisibility(View.VISIBLE);
				m_video_image.bringToFront();
				Log.i( "FadeIn", "m_show_image_runnable");
			}
		}
	};
	
	/**
	 * Loads a still image for the clip's end from the clip's folder. The name is the part before
	 * the first dot plus ".png", with "_" and the end time without colons added when an end time
	 * is set. Example: "intro.mp4" with end "00:01:30" looks for "intro_000130.png". Loading it
	 * resets m_picture_index so the next picture starts fresh.
	 */
	Runnable m_last_frame_runnable = new Runnable() {
		@Override
		public void run() {
			m_imageView.setVisibility(View.GONE);
			Log.i( "FadeIn", "m_last_frame_runnable m_currentVideoClip: " + m_currentVideoClip);
			if (m_last_frame_bmp != null) {
				m_last_frame_bmp.recycle();
				m_last_frame_bmp = null;
			}
			
			File file = new File( m_currentVideoClip );
			if( file.exists() ) {
				String name = file.getName();
				int index = name.indexOf(".");
				name = name.substring(0, index);
				
				String video_last_frame_name = name + ".png";
				Log.i( "FadeIn", "video_last_frame_name:" + video_last_frame_name);
				
				if( mVideoEndTime != null && mVideoEndTime.length() > 0 ) {
					mVideoEndTime = mVideoEndTime.replace(":", "");
					video_last_frame_name = video_last_frame_name.replace(".png", "") + "_" + mVideoEndTime + ".png";
				}
				
				String video_last_frame_path = file.getParent() + "/" + video_last_frame_name;
				Log.i( "FadeIn", "video_last_frame_path:" + video_last_frame_path);
				
				File pic_file = new File(video_last_frame_path);
				if((pic_file != null) && (pic_file.exists()) && (pic_file.length() > 0)) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inTempStorage = new byte[2 * 1024 * 1024];
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(video_last_frame_path, options);

					options.inSampleSize = computeSampleSize(options, -1, 2 * 1024 * 1024);
					options.inJustDecodeBounds = false;
					if( m_last_frame_bmp != null )
					{
						m_last_frame_bmp.recycle();
						m_last_frame_bmp = null;
					}
					m_last_frame_bmp = BitmapFactory.decodeFile(video_last_frame_path, options);
				}
				
				if( m_last_frame_bmp != null )
				{
					m_picture_index = 0;
					m_video_image.setImageBitmap(m_last_frame_bmp);
				}
			}
			
			
			Log.i( "FadeIn", "m_last_frame_bmp:" + String.valueOf(m_last_frame_bmp));	
		}
	};

	/**
	 * Created per clip only in kiosk display mode. It stays null otherwise, which the control-bar
	 * methods check.
	 */
	MediaController mediaController;

}
