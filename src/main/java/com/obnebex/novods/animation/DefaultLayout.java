/*
 * Plays a section's playlist of pictures, videos, mp3 audio and PDF documents, taken from the
 * activity's current playlist folder, inside one absolutely positioned frame. A playback thread
 * started by the constructor walks the model's items and posts MSG_* codes to m_handler, so every
 * view change runs on the main thread. For video and mp3 the thread then blocks on
 * m_semVideoPlayback until a completion, error or navigation callback releases it. For pictures
 * and PDF pages it waits on m_sync_section_object for the item's duration, or until an arrow, a
 * fling, resetSceen, restartThread or stopThread calls notify. In kiosk mode, draggable arrows, a
 * tap/swipe overlay and a full-screen toggle steer that loop. The next picture is decoded ahead of
 * time on worker threads and handed over in displayPhoto.
 */
package com.obnebex.novods.animation;

import android.animation.AnimatorSet;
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
import android.view.LayoutInflater;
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
 * Implements the PDF view's page-change listener so that a fling on the PDF view reaches OnFling
 * and is turned into an arrow click.
 */
public class DefaultLayout extends FrameLayout implements ILayoutView.PDFChangePageListener{
	private final static String LOG_TAG = "DefaultLayout";

	/**
	 * Message codes for m_handler. The playback thread and the media callbacks send them, and
	 * handleMessage applies them on the main thread.
	 */
	public final static int MSG_UPDATE_IMAGE = 0x01;
	public final static int MSG_PLAY_VIDEO = 0x02;
	public final static int MSG_STOP_VIDEO = 0x03;
	public final static int MSG_FILE_NOT_EXISTED = 0x04;
	public final static int MSG_VIDEO_ERROR = 0x05;
	public final static int MSG_PLAY_PDF = 0x06;
	public final static int MSG_PLAY_MP3 = 0x07;
	public final static int MSG_PDF_SET_PAGE = 0x09;
	public final static int MSG_CLOSE_PDF = 0x0a;
	public final static int MSG_SHOW_ERROR_MSG = 0x0b;
	/**
	 * m_Activity and the later field activity both hold the constructor's context cast to
	 * PageActivity, so the constructor fails if the context is any other type.
	 */
	private final PageActivity m_Activity;
	private final FrameLayout m_default_layout;
	/**
	 * Always this. Geometry changes go through it with m_layoutParam.
	 */
	private final DefaultLayout m_root_layout;
	/**
	 * The section's live position and size. showFullScreen overwrites it with the screen size and
	 * resetParams restores it from mOrg*. Picture decoding also uses it as the target size, so
	 * pictures decode larger in full screen.
	 */
	private MyAbsoluteLayout.LayoutParams m_layoutParam;
	private final Image_Video_Model m_model;
	private final int m_section_index;
	private boolean m_is_playing_music;
	private AnimatorSet mAnimationSet;
	private LinearLayout mLayoutLeft;
	private LinearLayout mLayoutRight;
	private ImageView mImageLeft;
	private ImageView mImageRight;
	private ImageView mImageFull;
	private ImageView mImageFullLeft;
	private AnimatorSet mAnimationSet2;
	/**
	 * Time of the last accepted arrow click. Another click within 1000 ms of it is ignored.
	 */
	private long mClickArrowTime;
	private FrameLayout.LayoutParams paramsLeft;
	private FrameLayout.LayoutParams paramsRight;
	/**
	 * Stays 0 until the first global layout stores the arrow drawable's intrinsic height; the
	 * layout listeners use the 0 as their "not yet done" marker.
	 */
	private int mHeightOfLayoutLeft;
	private int mHeightOfLayoutRight;
	private long downTime;
	private long upTime;
	/**
	 * Vertical arrow position as a fraction of the section height, so updateKioskButtonPosition
	 * can reapply it after the size changes. 0 means "centre vertically". The two percents are
	 * always written together, so both arrows share one height.
	 */
	private float mLayoutParamsRightPercent;
	private float mLayoutParamsLeftPercent;
	/**
	 * Geometry captured in the constructor; resetParams restores it when leaving full screen.
	 */
	private int mOrgWidth;
	private int mOrgHeight;
	private int mOrgX;
	private int mOrgY;
	public Bitmap getBitmap(){
        return null;
    }

	private String mDisplayMode;
	private boolean mIsControlbarShow;
	private boolean mIsFullScreen;
	private boolean mIsAudioSource;
	private final FrameLayout m_transparent_frame;
	/**
	 * Wall-clock time of the last resetSceen. If the playback thread wakes within 1000 ms of it,
	 * it treats the wake as a return from full screen and stays on the same picture.
	 */
	private long mResetScreenTime;
	private String mVideoEndTime;
	private boolean mMuteVideo;
	/**
	 * elapsedRealtime at which displayPhoto last recycled the shown bitmap. displayPhoto drops any
	 * call that comes within 1000 ms of it.
	 */
	private long m_recycle_time;
	/**
	 * Video position saved by resetSceen. onPrepared seeks to it when it is above 0, and
	 * MSG_PLAY_VIDEO clears it for each new clip.
	 */
	private int mVideoPosition;
	private final MyVideoView m_videoView;
	private final ImageView m_imageView;
	private final ImageView m_imageMusic;
	private MediaController mediaController;
	private boolean mShowArrow = true;
	private boolean mIsKioskMode = false;
	/**
	 * Starts with zero permits. The playback thread acquires one after asking for a video or mp3.
	 * Completion, error, end-time stop, notifyKiosk, restartThread and stopThread release it so
	 * the loop can move on.
	 */
	private Semaphore m_semVideoPlayback = null;
	private MediaPlayer m_bgMusicPlayer;
	private boolean m_detect_picture_orientation = false;
	private String m_currentVideoClip;
	private TextView m_errorMsg;
	private boolean m_showNote = false;
	private String m_currentNote = null;
	private TextView m_noteTextView;
	private FrameLayout m_noteFrameLayout;
	/**
	 * Set by stopThread and cleared by restart and at thread start. The loop checks it after every
	 * wait, and m_handler ignores every message except MSG_STOP_VIDEO while it is set.
	 */
	boolean m_stopThread = false;
	private ImageView.ScaleType m_scale_type;

	/**
	 * One PDF document and file stream, reused for every PDF item. playPdf closes the document and
	 * mShowPdfRunnable opens it again on the new path.
	 */
	Document m_doc = new Document();
	PDFFileStream stream = new PDFFileStream();
	private int totalPage;
	/**
	 * Zero-based page shown in the PDF view. It is shared between the playback thread, which
	 * advances it, and the arrow and handler code on the main thread.
	 */
	private int pageNumber = 0;
	private String m_pdf_path;
	private PDFGLLayoutView m_view;
	private boolean m_isFillArea;

	/**
	 * Monitor the playback thread waits on for picture duration and PDF page timing. Any notify on
	 * it ends the current wait early.
	 */
	private final Object m_sync_section_object = new Object();
	/**
	 * Monitor the thread waits on after a manual item change while mIsKioskWait5Second is set.
	 * mKioskRunnable clears the flag and notifies it 5 s after the last press.
	 */
	private final Object m_kiosk_object = new Object();

	private Bitmap m_bmp;
	private Bitmap m_bmp2;
	/**
	 * True when the playlist item gives its own duration. onPrepared then keeps that value instead
	 * of the player's duration.
	 */
	boolean m_pc_has_video_duration;
	/**
	 * Trim points in milliseconds taken from the item; 0 means "not set".
	 */
	private int m_video_start_time;
	private int m_video_end_time;
	/**
	 * Working duration in ms. onPrepared reuses it: first as the clip length, then as the trimmed
	 * play time, then, less 300 ms, as the delay before the last-frame image.
	 */
	int m_video_duration;
	/**
	 * Set by restartThread. While it is set, a slave at the end of the list skips its 1 s wait for
	 * the master. Every loop pass clears it.
	 */
	private volatile boolean m_isNotify;
	protected boolean m_slave_responsed = false;
	/**
	 * The handlers are created with the view, on the main looper, so all their runnables touch
	 * views on the main thread.
	 */
	Handler m_show_image_handler = new Handler();
	
	Handler m_last_frame_handler = new Handler();
	protected Bitmap m_nextBmp = null;
	/**
	 * Bitmap of the next picture, decoded ahead by getNextBitmap. displayPhoto takes it over as
	 * m_newBitmap when the requested path equals m_pic_path2.
	 */
	private Bitmap mNextBmp;
	/**
	 * Full path of the last picture requested; the handler also uses it to decide how to report a
	 * missing file. m_pic_path2 is the path of the ready prefetch, or null while none is ready.
	 */
	private String m_pic_path;
	private String m_pic_path2;
	/**
	 * Decode options and a 16 KiB scratch buffer shared by the decodes in displayPhoto and
	 * getNextBitmap.
	 */
	BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
	byte[] imageBytes = new byte[16 * 1024];
	private String m_playing_video_name;

	/**
	 * Bitmap currently set on m_imageView. It is replaced, and the old one recycled, by
	 * displayPhoto and recycleBmps.
	 */
	private Bitmap m_newBitmap;
	
	private int m_picture_index = 0;
	/**
	 * True from MSG_UPDATE_IMAGE until a PDF, mp3 or video starts. fullScreen and resetSceen use
	 * it to know a picture is on screen.
	 */
	private boolean m_is_playing_photo;
	private boolean m_currentShowVideo = false;
	private String m_video_name;
	CompletionListener m_pbCompletion = null;
	/**
	 * True while displayPhoto decodes from disk. Both arrow click handlers return at once while it
	 * is set.
	 */
	private boolean m_is_rendering_image;
	
	/**
	 * Rotated copy of the prefetched picture, made when EXIF orientation is not 0. displayPhoto
	 * prefers it over mNextBmp.
	 */
	private Bitmap m_rotate_bmp;
	/**
	 * The latest bitmap-recycling thread. getNextBitmap joins it first, so a new decode never
	 * starts while old bitmaps are still being recycled.
	 */
	private volatile Thread m_recycleThread;
	
	private Thread m_playbackThread = null;
	private boolean RUN_THREAD = true;
	/**
	 * Display time of the current picture in ms, kept so fullScreen can show the same picture
	 * again at screen size.
	 */
	private int mPhotoDuration;
	private boolean mIsPause;
	private Bitmap m_last_frame_bmp;
	private boolean mNeedRotate;
	private final PageActivity activity;
	/**
	 * When true, the next picture pass skips displayPhoto, because minusIndex has stepped the
	 * model back to the picture already on screen.
	 */
	private boolean mIsPlaySamePhoto;
	private boolean mHasAudioSource;
	private boolean mAutoPlayInFullScreen;
	/**
	 * Set by the arrows and cleared at the start of each item. It ends the picture loop that keeps
	 * waiting while in full screen without autoplay.
	 */
	private boolean mIsChangeItem;
	/**
	 * With lastPage false it only steps back and stops at page 0. With true it wraps around; for
	 * example, page 0 of a 5-page document goes to page 4.
	 */
	private void playPreviousPageOfPdf(boolean lastPage){
		if(!lastPage){
			if(pageNumber > 0){
				pageNumber--;
				m_view.PDFGotoPage(pageNumber);
				Log.i(LOG_TAG, "playPreviousPageOfPdf pageNumber:"+pageNumber);
			}
		}else{
			pageNumber--;
			if(pageNumber < 0){
				pageNumber = m_doc.GetPageCount() - 1;
			}
			m_view.PDFGotoPage(pageNumber);
		}
	}
	
	/**
	 * Restarts the 5 s timer on every call, so repeated touches keep the section marked as being
	 * operated until 5 s after the last one.
	 */
	private void delayToNotifyKiosk() {
		mNotifyKioskHandler.removeCallbacks(mNotifyKioskRunnable);
		mNotifyKioskHandler.postDelayed(mNotifyKioskRunnable, 5000);
	}
	
	Handler mNotifyKioskHandler = new Handler();
	/**
	 * Ends the "operating kiosk" state only when not in full screen; while full screen the state
	 * is left as is.
	 */
	Runnable mNotifyKioskRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(!m_Activity.getIsFullScreenMode()){
				m_Activity.setIsOperatingKiosk(false);
				m_Activity.notifyKioskObject();
			}
		}
	};
	
	/**
	 * A single item outside full screen never shows the arrows. The media controller is shown only
	 * when the video view is visible. The bar hides itself 3 s after the last call.
	 */
	private void showControlBar() {
		if(!mIsFullScreen && m_model.getTotalCount() == 1){
			return;
		}
		mIsControlbarShow = true;
		mLayoutLeft.setVisibility(View.VISIBLE);
		mLayoutRight.setVisibility(View.VISIBLE);
		if(m_videoView != null && m_videoView.getVisibility() == View.VISIBLE && mediaController != null){
			mediaController.show();
		}
		delayToHideControlBar();
	}

	Handler mHideControlBarHandler = new Handler();
	Runnable mHideControlBarRunnable = new Runnable() {
		
		@Override
		public void run() {
			hideControlBar();
		}
	};
	private boolean mIsKioskWait5Second;
	private boolean m_is_getting_screenshot;
	/**
	 * Removes the pending hide before posting a new one, so only the latest 3 s timer fires.
	 */
	private void delayToHideControlBar(){
		mHideControlBarHandler.removeCallbacks(mHideControlBarRunnable);
		mHideControlBarHandler.postDelayed(mHideControlBarRunnable, 3000);
	}
	
	private void hideControlBar(){
		mLayoutLeft.setVisibility(View.GONE);
		mLayoutRight.setVisibility(View.GONE);
		if(mediaController != null){
			mediaController.hide();
		}
		mIsControlbarShow = false;
		mHideControlBarHandler.removeCallbacks(mHideControlBarRunnable);
	}
	
	/**
	 * Recycles the prefetched, displayed and rotated bitmaps on a new thread. The thread is stored
	 * so getNextBitmap can wait for it to finish before decoding into the same fields.
	 */
	public void recycleBmps(){
		m_recycleThread = new Thread(){
			public void run() {
				if(mNextBmp != null){
					mNextBmp.recycle();
					mNextBmp = null;
				}
				if(m_newBitmap != null){
					m_newBitmap.recycle();
					m_newBitmap = null;
				}
				
				if(m_rotate_bmp != null){
					m_rotate_bmp.recycle();
					m_rotate_bmp = null;
				}
			};
		};
		m_recycleThread.start();
		
	}
	/**
	 * Decodes the model's next playing item ahead of time on a worker thread. m_pic_path2 is
	 * cleared first and set only after the bitmap is ready, so displayPhoto never takes a
	 * half-built prefetch. Items other than pictures leave it null.
	 */
	public void getNextBitmap(){
		new Thread(){
			public void run() {
				Thread recycler = m_recycleThread;
				if (recycler != null) {
					try {
						recycler.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				PlayItem playItem = m_model.getNextPlayingItem();
				m_pic_path2 = null;
				Log.i(LOG_TAG, "getNextBitmap playItem name:"+playItem.filename);
				if (playItem.contentType.equals("picture")) {
					String fullPath = m_Activity.getCurrentPlaylistFullPath() + "/" + playItem.filename;
					decodeOpts = new BitmapFactory.Options();
					// The bounds-only pass fills outWidth and outHeight without allocating pixels.
					// The sample size is then computed against the section size before the real
					// decode.
					decodeOpts.inJustDecodeBounds = true;
					decodeOpts.inTempStorage = imageBytes;
					// Offers the previous prefetched bitmap to the decoder for reuse.
					decodeOpts.inBitmap = mNextBmp;
					BitmapFactory.decodeFile(fullPath, decodeOpts);
					decodeOpts.inSampleSize = calculateInSampleSize(decodeOpts, m_layoutParam.width, m_layoutParam.height);
					decodeOpts.inJustDecodeBounds = false;
					mNextBmp = BitmapFactory.decodeFile(fullPath, decodeOpts);
					// Reset before the orientation check, so a rotation flag from an earlier
					// picture does not carry over.
					mNeedRotate = false;
					if (m_detect_picture_orientation) {
						int degree = getBitmapDegree(fullPath);
						Log.i(LOG_TAG, "displayPhoto degree:" + degree);
						if (degree != 0) {
							mNeedRotate = true;
							// 旋转图片
							Matrix m = new Matrix();
							m.postRotate(degree);
							Log.i(LOG_TAG, "start rotate bmp 0");
							// The rotated copy is kept separately; mNextBmp still holds the
							// unrotated decode.
							m_rotate_bmp = Bitmap.createBitmap(mNextBmp, 0, 0,
									mNextBmp.getWidth(), mNextBmp.getHeight(), m, true);
							Log.i(LOG_TAG, "start rotate bmp 1");
						}
					}
					// Published last, as the signal that the prefetch for this path is complete.
					m_pic_path2 = fullPath;
				}
			};
		}.start();
	}
	
	/**
	 * Synchronized, so the playback thread and fullScreen's redisplay thread cannot decode at the
	 * same time. The bitmap comes from one of three sources: the rotated prefetch, the plain
	 * prefetch, or a fresh decode from disk. Then MSG_UPDATE_IMAGE carries the duration and file
	 * name to the main thread.
	 */
	private synchronized void displayPhoto(String srouceFileName, int timeToDisplay) {
		mPhotoDuration = timeToDisplay;
		// A call within 1000 ms of the last recycle returns before any message is sent, so the
		// screen keeps the picture it has.
		if (SystemClock.elapsedRealtime() - m_recycle_time < 1000) {
			return;
		}

		// The prefetch is used only when its full path matches this file exactly.
		boolean isPrefetched = (m_Activity.getCurrentPlaylistFullPath() + "/" + srouceFileName).equals(m_pic_path2);
		// Ownership moves from the prefetch field to m_newBitmap, and the prefetch field is nulled
		// so recycleBmps cannot recycle the bitmap twice.
		if (isPrefetched && mNeedRotate && m_rotate_bmp != null) {
			if (m_newBitmap != null) {
				m_newBitmap.recycle();
				m_newBitmap = null;
			}
			m_newBitmap = m_rotate_bmp;
			m_rotate_bmp = null;
			m_pic_path2 = null;
		} else if (isPrefetched && mNextBmp != null) {
			if (m_newBitmap != null) {
				m_newBitmap.recycle();
				m_newBitmap = null;
			}
			m_newBitmap = mNextBmp;
			mNextBmp = null;
			m_pic_path2 = null;
		} else {
			// Blocks the arrows until the decode ends at the bottom of this branch.
			m_is_rendering_image = true;
			String fullPath = m_Activity.getCurrentPlaylistFullPath() + "/" + srouceFileName;
			m_pic_path = fullPath;
			Log.v(LOG_TAG, "displayPhoto fullPath:" + fullPath);
			if (m_newBitmap != null) {
				// The recycle time is recorded only here, when a shown bitmap is actually freed
				// before a fresh decode.
				m_recycle_time = SystemClock.elapsedRealtime();
				m_newBitmap.recycle();
				m_newBitmap = null;
			}
			if (m_rotate_bmp != null) {
				m_rotate_bmp.recycle();
				m_rotate_bmp = null;
			}
			m_pic_path2 = null;
			// Asks for a collection before the large decode.
			System.gc();
			File f = new File(fullPath);
			if (f != null && f.exists()) {
				f.length();
				Log.v(LOG_TAG, "file size > 1M");
				// Recycles any bitmap the previous options still offered for reuse, then starts
				// with fresh options.
				if (decodeOpts != null) {
					if (decodeOpts.inBitmap != null) {
						decodeOpts.inBitmap.recycle();
						decodeOpts.inBitmap = null;
					}
					decodeOpts = null;
				}
				decodeOpts = new BitmapFactory.Options();
				decodeOpts.inJustDecodeBounds = true;
				decodeOpts.inTempStorage = imageBytes;
				decodeOpts.inBitmap = m_newBitmap;
				BitmapFactory.decodeFile(fullPath, decodeOpts);
				decodeOpts.inSampleSize = calculateInSampleSize(decodeOpts, m_layoutParam.width,
						m_layoutParam.height);
				decodeOpts.inJustDecodeBounds = false;
				m_newBitmap = BitmapFactory.decodeFile(fullPath, decodeOpts);
				// 因为精确控制decode的图片大小是不现实的，所以采取一个折中的方法。
				if (Build.MODEL.contains("C2100") || Build.MODEL.equals(MainActivity.MODEL_NT2000)) {
					if ((float) (m_newBitmap.getWidth()) / (float) (m_newBitmap.getHeight()) > (float) (m_layoutParam.width)
							/ (float) (m_layoutParam.height)) {
						float scaleWidth = ((float) m_layoutParam.width) / m_newBitmap.getWidth();
						m_newBitmap = Bitmap.createScaledBitmap(m_newBitmap,
								(int) (m_newBitmap.getWidth() * scaleWidth),
								(int) (m_newBitmap.getHeight() * scaleWidth), false);
					} else {
						float scaleHeight = ((float) m_layoutParam.height) / m_newBitmap.getHeight();
						m_newBitmap = Bitmap.createScaledBitmap(m_newBitmap,
								(int) (m_newBitmap.getWidth() * scaleHeight),
								(int) (m_newBitmap.getHeight() * scaleHeight), false);
					}
				}
				// Cleared before the EXIF check, so a rotation from an earlier picture cannot leak
				// into this one.
				mNeedRotate = false;
				if (m_detect_picture_orientation) {
					int degree = getBitmapDegree(fullPath);
					Log.i(LOG_TAG, "displayPhoto degree:" + degree);
					if (degree != 0) {
						mNeedRotate = true;
						// 旋转图片
						Matrix m = new Matrix();
						m.postRotate(degree);
						m_newBitmap = Bitmap.createBitmap(m_newBitmap, 0, 0,
								m_newBitmap.getWidth(), m_newBitmap.getHeight(), m, true);
					}
				}
			}

			m_is_rendering_image = false;
		}
		// The bitmap is only prepared on this thread; the handler puts it on the view.
		Message msg = new Message();
		msg.what = MSG_UPDATE_IMAGE;
		msg.arg1 = timeToDisplay;
		msg.obj = srouceFileName;
		m_handler.sendMessage(msg);
	}

	/**
	 * Returns a power of two that keeps both decoded sides at least as large as requested.
	 * Example: 4000x3000 into 1000x750 gives halves 2000 and 1500; the loop passes at 1 and 2,
	 * giving 4, then fails at 4 (375 < 750). The result is 4, which decodes to 1000x750.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,  
            int reqHeight) {  
        // 源图片的高度和宽度  
        final int height = options.outHeight;  
        final int width = options.outWidth;  
        int inSampleSize = 1;  
        if (height > reqHeight || width > reqWidth) {  
            final int heightRatio = height / 2;  
            final int widthRatio = width / 2;  
            // 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高  
            // 一定都会大于等于目标的宽和高。  
            while(heightRatio / inSampleSize >= reqHeight && widthRatio / inSampleSize >= reqWidth){
            	inSampleSize *= 2;
            }
        }  
        return inSampleSize;  
    } 
	
	/**
	 * Does nothing when already full screen. It sets the activity's full-screen mode, hides the
	 * other sections, grows this one to the screen and raises it.
	 */
	private void fullScreen(){
		if(!mIsFullScreen){
			m_picture_index = 0;
			mImageFull.setImageResource(R.drawable.reset_screen_state);
			mImageFullLeft.setImageResource(R.drawable.reset_screen_left_state);
			m_Activity.setIsFullScreenMode(true);
            m_Activity.hideAllWidgets(m_section_index);
            setVisibility(View.VISIBLE);
            m_root_layout.bringToFront();
            showFullScreen();
            mIsFullScreen = true;
            // After 100 ms, the current picture is decoded again at screen size, since
            // m_layoutParam now holds the screen size.
            if(m_is_playing_photo){
            	new Thread(){
            		public void run() {
            			try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
            			File f = new File(m_pic_path);
						if (f != null && f.exists()) {
							if(m_is_playing_photo){
								displayPhoto(f.getName(),mPhotoDuration);
							}
						}
            		};
            	}.start();
            }
		}
	}
	
	/**
	 * Detaches or reattaches the inflated content while keeping this frame.
	 */
	public void removeAllWidget(){
		m_root_layout.removeView(m_default_layout);
	}
	
	public void addAllWidget(){
		m_root_layout.addView(m_default_layout);
	}
	
	/**
	 * Leaves full screen. It saves the video position before stopping, restores the original
	 * geometry, and reopens an open PDF from page 0 at the restored size. If a picture or PDF is
	 * showing, it wakes the playback thread; mResetScreenTime tells that thread the wake came from
	 * leaving full screen.
	 */
	public void resetSceen(){
		if(mIsFullScreen){
			mResetScreenTime = System.currentTimeMillis();
			if (m_videoView.isPlaying()) {
				Log.i(LOG_TAG, "resetSceen ");
				mVideoPosition = m_videoView.getCurrentPosition();
				Log.i(LOG_TAG, "resetSceen mVideoPosition:"+mVideoPosition);
				m_videoView.stopPlayback();
				Log.i(LOG_TAG, "resetSceen stop video end");
			}
			m_picture_index = 0;
			mImageFull.setImageResource(R.drawable.full_screen_state);
			mImageFullLeft.setImageResource(R.drawable.full_screen_left_state);
			m_Activity.setIsFullScreenMode(false);
	        m_Activity.notifyKioskObject();
	        Log.i(LOG_TAG, "resetSceen hasYoutube: "+m_Activity.getHasYoutube());
	        // Lets the activity resume its YouTube playback once the section is no longer covering
	        // the screen.
	        if(m_Activity.getHasYoutube()){
	        	m_Activity.playYouTubeNow();
	        }
			resetParams();
	        showPdf(m_layoutParam.width, m_layoutParam.height);
	        if(mIsPdfOpen){
				pageNumber = 0;
				closePdf();
				playPdf();
			}
	        m_Activity.resetIndex(this, m_section_index);
	        m_Activity.showAllWidgets(m_section_index);
	        mIsFullScreen = false;
	        // Without this notify, a picture waiting with no timeout in full screen would never
	        // continue.
	        if (m_is_playing_photo || mIsPdfOpen) {
	        	synchronized (m_sync_section_object) {
	        		m_sync_section_object.notify();
	        	}
	        }
		}
	}
	
	/**
	 * The PDF view is resized to the screen, and an open PDF returns to page 0 after 300 ms. The
	 * arrows are repositioned from their stored percents.
	 */
	private void showFullScreen(){
		m_layoutParam.width = m_Activity.getScreenWidth();
		m_layoutParam.height = m_Activity.getScreenHeight();
		m_layoutParam.x = 0;
		m_layoutParam.y = 0;
		m_root_layout.setLayoutParams(m_layoutParam);
		showPdf(m_layoutParam.width, m_layoutParam.height);
		if(mIsPdfOpen){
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
	 * Steps the model back one item, then wakes the thread, which takes the next item from there,
	 * meaning the previous one.
	 */
	private void playPreviousItem(){
		Log.i(LOG_TAG, "playPreviousItem");
		m_model.setPreviousItem();
		mIsChangeItem = true;
		notifyKiosk();
	}

	/**
	 * Does not touch the model. Waking the thread just ends the current item's wait, so the next
	 * item plays.
	 */
	private void playNextItem(){
		Log.i(LOG_TAG, "playNextItem");
		mIsChangeItem = true;
		notifyKiosk();
	}

	/**
	 * Marks the section as operated, cancels the last-frame callbacks, and starts a 5 s kiosk hold
	 * that later pictures wait on. It wakes both monitors, cancels a pending end-time stop, and
	 * stops any music or playing video, releasing the semaphore so the thread moves on.
	 */
	private void notifyKiosk(){
		m_Activity.setIsOperatingKiosk(true);
		m_Activity.resetIsOperatingKiosk();
		mIsKioskWait5Second = true;
		m_last_frame_handler.removeCallbacks(m_last_frame_runnable);
		m_show_image_handler.removeCallbacks(m_show_image_runnable);
		mKioskHandler.removeCallbacks(mKioskRunnable);
		mKioskHandler.postDelayed(mKioskRunnable, 5000);
		synchronized (m_kiosk_object) {
			m_kiosk_object.notify();
		}
		synchronized (m_sync_section_object) {
			m_sync_section_object.notify();
		}
		mDelayStopVideoHandler.removeCallbacks(mDelayStopVideoRunnable);
		if (m_semVideoPlayback != null) {
			if (m_bgMusicPlayer != null && m_is_playing_music) {
				Log.i(LOG_TAG, "notifyKiosk stop music");
				m_bgMusicPlayer.release();
				Log.i(LOG_TAG, "notifyKiosk stop music done");
				m_bgMusicPlayer = null;
				m_is_playing_music = false;
				m_semVideoPlayback.release();
			}
			// A position above 0 counts as a started video, whether or not it is playing at the
			// moment.
			if (m_videoView != null && m_videoView.getCurrentPosition() > 0) {
				new Message().what = MSG_STOP_VIDEO;
				m_handler.sendMessage(Message.obtain(m_handler, MSG_STOP_VIDEO, null));
				m_semVideoPlayback.release();
			}
		}
	}

	/**
	 * Maps the model's scale-type text to ImageView.ScaleType. Null or any unknown text gives
	 * CENTER_CROP.
	 */
	private ImageView.ScaleType getScaleTypeByString(String scaleType){
		if("CENTER".equals(scaleType)){
			return ImageView.ScaleType.CENTER;
		}
		if("CENTER_CROP".equals(scaleType)){
			return ImageView.ScaleType.CENTER_CROP;
		}
		if("CENTER_INSIDE".equals(scaleType)){
			return ImageView.ScaleType.CENTER_INSIDE;
		}
		if("FIT_CENTER".equals(scaleType)){
			return ImageView.ScaleType.FIT_CENTER;
		}
		if("FIT_END".equals(scaleType)){
			return ImageView.ScaleType.FIT_END;
		}
		if("FIT_START".equals(scaleType)){
			return ImageView.ScaleType.FIT_START;
		}
		if("FIT_XY".equals(scaleType)){
			return ImageView.ScaleType.FIT_XY;
		}
		return ImageView.ScaleType.CENTER_CROP;
	}

	/**
	 * Resumes only a visible video that is not playing. A muted video lets the activity restart
	 * background music; otherwise background music is stopped so the two do not mix.
	 */
	public void resumeVideoView(){
		Log.i(LOG_TAG, "resumeVideoView");
		if(m_videoView != null && m_videoView.getVisibility() == View.VISIBLE && !m_videoView.isPlaying()){
			Log.i(LOG_TAG, "resumeVideoView m_videoView.start mMuteVideo:"+mMuteVideo);
			m_videoView.start();
			if(mMuteVideo){
				m_Activity.restartBackgroundMusic();
			}else{
				Log.i(LOG_TAG, "resumeVideoView forceStopBackgroundMusic");
				m_Activity.forceStopBackgroundMusic();
			}
		}
	}

	public void pauseVideoView(){
		if(m_videoView != null && m_videoView.getVisibility() == View.VISIBLE && m_videoView.isPlaying()){
			m_videoView.pause();
		}
	}

	/**
	 * Builds the whole section. It captures geometry and the audio-source role and inflates the
	 * content. In kiosk mode it wires the arrow and overlay listeners, then the video listeners,
	 * and finally starts the playback thread straight away.
	 */
	public DefaultLayout(final Context context, MyAbsoluteLayout.LayoutParams layoutParam, Image_Video_Model model,
			final int section_index) {
		super(context);
		m_Activity = (PageActivity)context;
		mDisplayMode = m_Activity.getDisplayMode();
		m_layoutParam = layoutParam;
		mOrgWidth = m_layoutParam.width;
		mOrgHeight = m_layoutParam.height;
		mOrgX = m_layoutParam.x;
		mOrgY = m_layoutParam.y;
		m_root_layout = this;
		m_root_layout.setLayoutParams(m_layoutParam);
		m_model = model;
		m_section_index = section_index;
		mMuteVideo = m_model.MuteVideo;
		m_semVideoPlayback = new Semaphore(0);
		m_scale_type = getScaleTypeByString(m_model.scaleType);
		mIsAudioSource = false;
		String audioSource = m_Activity.getAudioSource();
		mHasAudioSource = false;
		// A non-empty audio source means exactly one section plays sound: the one whose index,
		// written in decimal, equals the text. For example, "2" selects section 2, and all other
		// sections are muted.
		if(audioSource != null && audioSource.length() > 0){
			mHasAudioSource = true;
		}
		Log.i(LOG_TAG, "defaultviewtypefragment section id:"+m_section_index+" hasAudioSource:"+mHasAudioSource);
		if(mHasAudioSource){
			String indexStr = m_section_index+"";
			if(indexStr.equals(audioSource)){
				mIsAudioSource = true;
			}
		}
		activity = (PageActivity) context;
		LayoutInflater inflater = activity.getLayoutInflater();
		m_default_layout = (FrameLayout) inflater.inflate(R.layout.default_view_type, null);
		m_root_layout.addView(m_default_layout);
		mImageLeft = (ImageView) m_default_layout.findViewById(R.id.img_left);
		mImageRight = (ImageView) m_default_layout.findViewById(R.id.img_right);
		mImageFull = (ImageView) m_default_layout.findViewById(R.id.img_full_screen);
		mImageFullLeft = (ImageView) m_default_layout.findViewById(R.id.img_full_screen_left);
		mImageFull.setVisibility(View.GONE);
		mImageFullLeft.setVisibility(View.GONE);
		mLayoutLeft = (LinearLayout) m_default_layout.findViewById(R.id.layout_left);
		mLayoutRight = (LinearLayout) m_default_layout.findViewById(R.id.layout_right);
		m_transparent_frame = (FrameLayout) m_default_layout.findViewById(R.id.transparent_frame);
		mIsKioskMode = m_model.isKioskMode;
		mShowArrow = m_model.showArrow;
		mAutoPlayInFullScreen = m_model.autoPlayInFullScreen;
		// The arrows stay in their layouts only when the model asks for both kiosk mode and
		// arrows.
		if(!mShowArrow || !mIsKioskMode){
			mLayoutLeft.removeView(mImageLeft);
			mLayoutRight.removeView(mImageRight);
		}
		// All kiosk touch handling is installed only when the activity's display mode is "kiosk"
		// and the model enables kiosk mode.
		if(mDisplayMode != null && mDisplayMode.equals("kiosk") && mIsKioskMode){
			mLayoutLeft.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Centres the left arrow once its height is known. Example: section 600, arrow
					// 80 gives topMargin 260 and a percent of about 0.433, which is copied to the
					// right arrow. The listener removes itself only after a non-zero height was
					// read.
					if(mHeightOfLayoutLeft == 0){
						mHeightOfLayoutLeft = mImageLeft.getDrawable().getIntrinsicHeight();
						paramsLeft = (FrameLayout.LayoutParams) mLayoutLeft.getLayoutParams();
						paramsLeft.gravity = Gravity.LEFT|Gravity.TOP;
						paramsLeft.topMargin = (m_layoutParam.height-mHeightOfLayoutLeft)/2;
						mLayoutLeft.setLayoutParams(paramsLeft);
						mLayoutParamsLeftPercent = (float)paramsLeft.topMargin/(float)m_layoutParam.height;
						mLayoutParamsRightPercent = mLayoutParamsLeftPercent;
						Log.i(LOG_TAG, "onGlobalLayout mLayoutParamsLeftPercent:"+mLayoutParamsLeftPercent);
					}
					if(mHeightOfLayoutLeft != 0){
						mLayoutLeft.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});
			
			mLayoutRight.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Mirrors the left listener for the right arrow and copies its percent back,
					// so whichever runs last sets the shared height.
					if(mHeightOfLayoutRight == 0){
						mHeightOfLayoutRight = mImageRight.getDrawable().getIntrinsicHeight();
						paramsRight = (FrameLayout.LayoutParams) mLayoutRight.getLayoutParams();
						paramsRight.gravity = Gravity.RIGHT;
						paramsRight.topMargin = (m_layoutParam.height-mHeightOfLayoutRight)/2;
						mLayoutRight.setLayoutParams(paramsRight);
						mLayoutParamsRightPercent = (float)paramsRight.topMargin/(float)m_layoutParam.height;
						mLayoutParamsLeftPercent = mLayoutParamsRightPercent;
					}
					if(mHeightOfLayoutRight != 0){
						mLayoutRight.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});
			
			// Drag moves the arrow only vertically. dx and dy hold the finger's offset from the
			// margins, so the arrow does not jump under the finger.
			mImageLeft.setOnTouchListener(new OnTouchListener() {
				private float downY;
				private float upY;
				private float dx;
				private float dy;
				private float x;
				private float y;
				private int leftMargin;
				private int topMargin;
				
				@Override
				public boolean onTouch(View v, MotionEvent evt) {
					switch (evt.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						downTime = System.currentTimeMillis();
						downY = evt.getRawY();
						dx = evt.getRawX() - paramsLeft.leftMargin;
						dy = evt.getRawY() - paramsLeft.topMargin;
						break;
					case MotionEvent.ACTION_MOVE:
						// Marks the kiosk as operated while dragging and keeps the bar from
						// auto-hiding mid-drag.
						m_Activity.setIsOperatingKiosk(true);
						delayToHideControlBar();
						x = evt.getRawX();
						y = evt.getRawY();
						leftMargin = (int) (x - dx);
						topMargin = (int) (y - dy);
						paramsLeft.topMargin = topMargin;
						mLayoutLeft.setLayoutParams(paramsLeft);
						break;
					case MotionEvent.ACTION_UP:
						upTime = System.currentTimeMillis();
						upY = evt.getRawY();
						mLayoutParamsLeftPercent = (float)paramsLeft.topMargin/(float)m_layoutParam.height;
						mLayoutParamsRightPercent = mLayoutParamsLeftPercent;
						Log.i(LOG_TAG, "ACTION_UP Math.abs(downY - upY):"+Math.abs(downY - upY));
						Log.i(LOG_TAG, "ACTION_UP upTime - downTime:"+(upTime - downTime));
						Log.i(LOG_TAG, "ACTION_UP mLayoutParamsLeftPercent:"+mLayoutParamsLeftPercent);
						// A press that moves less than 50 px and lasts under 200 ms is a tap and
						// becomes a click. Anything longer is a drag, after which both arrows are
						// aligned to the new percent.
						if(Math.abs(downY - upY) < 50 && (upTime - downTime) < 200){
							mImageLeft.performClick();
						}else{
							updateKioskButtonPosition();
						}
						delayToHideControlBar();
						// Ends the "operating" state 5 s after release unless another touch comes
						// first.
						delayToNotifyKiosk();
						break;
					default:
						break;
					}
					return true;
				}
			});
			
			mImageRight.setOnTouchListener(new OnTouchListener() {
				private float downY;
				private float upY;
				private float dx;
				private float dy;
				private float x;
				private float y;
				private int leftMargin;
				private int topMargin;
				
				@Override
				public boolean onTouch(View v, MotionEvent evt) {
					switch (evt.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						downTime = System.currentTimeMillis();
						downY = evt.getRawY();
						dx = evt.getRawX() - paramsRight.leftMargin;
						dy = evt.getRawY() - paramsRight.topMargin;
						break;
					case MotionEvent.ACTION_MOVE:
						m_Activity.setIsOperatingKiosk(true);
						delayToHideControlBar();
						x = evt.getRawX();
						y = evt.getRawY();
						leftMargin = (int) (x - dx);
						topMargin = (int) (y - dy);
						paramsRight.topMargin = topMargin;
						mLayoutRight.setLayoutParams(paramsRight);
						break;
					case MotionEvent.ACTION_UP:
						upTime = System.currentTimeMillis();
						upY = evt.getRawY();
						mLayoutParamsRightPercent = (float)paramsRight.topMargin/(float)m_layoutParam.height;
						mLayoutParamsLeftPercent = mLayoutParamsRightPercent;
						// Same tap test as the left arrow, with the right arrow's percent shared
						// back to the left.
						if(Math.abs(upY - downY) < 50 && (upTime - downTime) < 200){
							mImageRight.performClick();
						}else{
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
		
			// A plain tap on the overlay toggles the arrows and the media controller.
			m_transparent_frame.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.i(LOG_TAG, "m_transparent_frame onclick mIsControlbarShow:"+mIsControlbarShow);
					if(mIsControlbarShow){
						hideControlBar();
					}else{
						showControlBar();
					}
				}
			});
			
			// In full screen the overlay forwards every event to the PDF view first. It always
			// returns true, so only this code interprets the gesture.
			m_transparent_frame.setOnTouchListener(new OnTouchListener() {
				double pressedX,pressedY,upX,upY;
				private long mLastTapDownTime;
				private long mTapDownTime;
				boolean isDoubleTap;
				@Override
				public boolean onTouch(View v, MotionEvent evt) {
					if(mIsFullScreen){
						m_view.setTouchEvent(evt);
					}
					switch (evt.getAction()) {
					case MotionEvent.ACTION_DOWN:
						Log.i(LOG_TAG, "m_transparent_frame ACTION_DOWN");
						isDoubleTap = false;
						mTapDownTime = System.currentTimeMillis();
						// Two downs within 300 ms make a double tap, which toggles full screen
						// through mImageFullLeft on release.
						if(mTapDownTime - mLastTapDownTime < 300){
							Log.i(LOG_TAG, "m_transparent_frame double tap");
							isDoubleTap = true;
						}
						mLastTapDownTime = mTapDownTime;
						pressedX = evt.getRawX();
						pressedY = evt.getRawY();
						break;

					case MotionEvent.ACTION_UP:
						Log.i(LOG_TAG, "m_transparent_frame ACTION_UP");
						upX = evt.getRawX();
						upY = evt.getRawY();

						if(!isDoubleTap){
							// A move over 10 px on either axis is a swipe, and its direction comes
							// only from x: finger to the right gives previous, anything else gives
							// next. Swipes are ignored while a PDF is open. Smaller moves count as
							// a tap.
							if (Math.abs(upX - pressedX) > 10 || Math.abs(upY - pressedY) > 10) {
						        if(!mIsPdfOpen){
							        if (upX > pressedX) {
							        	mImageLeft.performClick();
							        } else {
							        	mImageRight.performClick();
							        }
						        }
							} else {
								Log.i(LOG_TAG, "m_transparent_frame onclick");
								m_transparent_frame.performClick();
							}
						}else{
							mImageFullLeft.performClick();
						}
						break;
					}
					return true;
				}
			
			});
			
			
			// Both full-screen buttons toggle between full screen and the normal layout, and show
			// the bar first.
			mImageFull.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(LOG_TAG, "click full screen");
					showControlBar();
					if(m_Activity.getIsFullScreenMode()){
						resetSceen();
					}else{
						fullScreen();
					}
				}
			});
			
			mImageFullLeft.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showControlBar();
					if(m_Activity.getIsFullScreenMode()){
						resetSceen();
					}else{
						fullScreen();
					}
				}
			});
			
			// Ignored while a picture decodes and within 1 s of the last arrow click. In full
			// screen with a PDF, a single item wraps pages backward; with several items it goes
			// back a page, or from page 0 to the previous item, closing the PDF.
			mImageLeft.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(LOG_TAG, "mImageLeft onClick");
					if(m_is_rendering_image){
						return;
					}
					long cruntTime = System.currentTimeMillis();
					if(cruntTime - mClickArrowTime < 1000){
						return;
					}
					mClickArrowTime = cruntTime;
					showControlBar();

					if(m_Activity.getIsFullScreenMode()){
						if(m_view.getVisibility() == View.VISIBLE){
							Log.i(LOG_TAG, "mImageLeft onClick pageNumber:"+pageNumber);
							if(m_model.getTotalCount() == 1){
								playPreviousPageOfPdf(true);
							}else{
								if(pageNumber > 0){
									playPreviousPageOfPdf(false);
								}else{
									m_model.setPreviousItem();
									closePdf();
									notifyKiosk();
								}
							}
						}else{
							playPreviousItem();
						}
					} else {
						// Outside full screen, the arrow does nothing for a single-item list.
						if(m_model.getTotalCount() > 1){
							playPreviousItem();
						}
					}
				}
			});
			// In full screen with a PDF visible, the notify ends the page wait and the PDF loop
			// advances one page. Otherwise, a list of several items moves to the next item.
			mImageRight.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(LOG_TAG, "mImageRight onClick");
					if(m_is_rendering_image){
						return;
					}
					long cruntTime = System.currentTimeMillis();
					if(cruntTime - mClickArrowTime < 1000){
						return;
					}
					mClickArrowTime = cruntTime;
					showControlBar();

					if(m_Activity.getIsFullScreenMode()){
						if(m_view.getVisibility() == View.VISIBLE){
							synchronized (m_sync_section_object) {
								m_sync_section_object.notify();
							}
						}else{
							if(m_model.getTotalCount() > 1){
								playNextItem();
							}
						}
					} else {
						if(m_model.getTotalCount() > 1){
							playNextItem();
						}
					}
				}
			});
		}
		
		// The arrows are visible only when display mode, kiosk mode and arrows all agree; this
		// matches the condition for keeping them in their layouts.
		if(mDisplayMode != null && mDisplayMode.equals("kiosk") && mIsKioskMode && mShowArrow){
			mImageLeft.setVisibility(View.VISIBLE);
			mImageRight.setVisibility(View.VISIBLE);
		}else{
			mImageLeft.setVisibility(View.GONE);
			mImageRight.setVisibility(View.GONE);
		}
		
		m_imageView = (ImageView) m_default_layout.findViewById(R.id.imageView);
		m_imageMusic = (ImageView) m_default_layout.findViewById(R.id.imageMusic);
		m_videoView = (MyVideoView) m_default_layout.findViewById(R.id.videoView);
		m_errorMsg = (TextView) m_default_layout.findViewById(R.id.errorMsg);
		m_noteTextView = (TextView) m_default_layout.findViewById(R.id.noteTextView);
		m_noteFrameLayout = (FrameLayout) m_default_layout.findViewById(R.id.noteFrameLayout);
		m_view = (PDFGLLayoutView) m_default_layout.findViewById(R.id.pdfView);
		Log.i(LOG_TAG, "m_view:"+m_view);
		m_detect_picture_orientation = m_model.Detect_Picture_Orientation;
		m_scale_type = getScaleTypeByString(m_model.scaleType);
		m_imageView.setScaleType(m_scale_type);
		m_semVideoPlayback = new Semaphore(0);
		m_pbCompletion = new CompletionListener();
		m_videoView.setOnCompletionListener(m_pbCompletion);
		// No controller at first. MSG_PLAY_VIDEO attaches one for each clip in kiosk mode.
		m_videoView.setMediaController(null);
		// Works out how long this clip plays. Example: clip 60000 ms, start 10000, no end gives
		// 50000 ms; the end-time stop is set for then, and 49700 ms is left for the last-frame
		// timing. Start 10000 with end 30000 gives 20000 ms.
		m_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// The player's duration is used only when the item gave none, and the end trim is
				// clamped to it.
				if(!m_pc_has_video_duration){
					m_video_duration = mp.getDuration();
					if(m_video_end_time > m_video_duration){
						m_video_end_time = m_video_duration;
					}
				}
				Log.i(LOG_TAG, "onPrepared duration: " + m_video_duration +" m_pc_has_video_duration:"+m_pc_has_video_duration);
				if(m_video_start_time > 0 && m_video_start_time < m_video_duration){
					m_videoView.seekTo(m_video_start_time);
				}
				// A position saved by resetSceen is sought after the start trim, so it wins.
				if(mVideoPosition > 0){
					m_videoView.seekTo(mVideoPosition);
				}
				Log.i(LOG_TAG, "onPrepared m_video_start_time: " + m_video_start_time +" m_video_end_time:"+m_video_end_time);
				if(m_video_end_time > 0 && m_video_start_time > 0 && m_video_end_time > m_video_start_time){
					m_video_duration = m_video_end_time - m_video_start_time;
				}else if(m_video_start_time > 0 && m_video_end_time == 0){
					m_video_duration = m_video_duration - m_video_start_time;
				}else if(m_video_end_time > 0){
					m_video_duration = m_video_end_time;
				}
				// The end-time stop is scheduled only when a trim exists; untrimmed clips end
				// through their completion callback.
				if(m_video_end_time > 0 || m_video_start_time > 0){
					delayStopVideo(m_video_duration);
				}
				// The value becomes 300 ms shorter, so the last-frame image appears just before
				// the clip ends.
				if(m_video_duration-300 > 0){
					m_video_duration = m_video_duration-300;
				}
				// On this device model with several items, the last-frame image is loaded after 50
				// ms and made visible at the trimmed duration.
				if(MainActivity.MODEL_NAME.equals(MainActivity.MODEL_NT_C2000) && m_model.getTotalCount() > 1){
					if(m_video_duration > 0){
						m_show_image_handler.removeCallbacks(m_show_image_runnable);
						m_show_image_handler.postDelayed(m_show_image_runnable, m_video_duration);
					}
					m_last_frame_handler.postDelayed(m_last_frame_runnable, 50);
				}
				// With an audio source set, every other section is muted. Without one, the model's
				// mute setting decides.
				if(mHasAudioSource){
					Log.i(LOG_TAG, "defaultviewtypefragment section id:"+m_section_index+" isAudioSource:" + mIsAudioSource);
					if(!mIsAudioSource){
						mp.setVolume(0, 0);
					}
				}else{//剩下的是没有音频源情况,要考虑mMuteVideo。
					Log.i(LOG_TAG, "m_videoView mMuteVideo:"+mMuteVideo);
					if(mMuteVideo){
						mp.setVolume(0, 0);
					}else{
						mp.setVolume(1, 1);
					}
				}
				MultipleDevicesSync MDS = MultipleDevicesSync.instance();
				Log.i(LOG_TAG, "###0923 video onPrepared MDS.groupName().length():"+MDS.groupName().length());
				Log.i(LOG_TAG, "###0923 video onPrepared  MDS.startFromMaster():"+MDS.startFromMaster());
				// A single clip loops, except when the device is in a sync group or started by a
				// master.
				if(m_model.getTotalCount() <= 1 && (MDS.groupName().length() == 0 && !MDS.startFromMaster())){
					mp.setLooping(true);
				}
				m_videoView.start();
				
			}
		});

		mMuteVideo = m_model.MuteVideo;
		m_isFillArea = m_model.isVideoFillArea.contains("true");
		m_videoView.isFillArea(m_isFillArea);
		// Reports the clip as unplayable and releases the semaphore so the thread moves on.
		// Returning true marks the error as handled, so the completion listener is not also
		// called.
		m_videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.i(LOG_TAG, "#########################onError");
				Message msg = new Message();
				msg.what = MSG_VIDEO_ERROR;
				msg.obj = m_video_name;
				m_handler.sendMessage(msg);
				m_semVideoPlayback.release();
				Log.i(LOG_TAG, "release video 2");
				return true;
			}
		});

		// isVideoPlayed and missingCount belong to this thread object. restart runs the same
		// object on a new thread, so those two fields carry over between runs.
		m_playbackThread = new Thread() {

			boolean isVideoPlayed = false;
			int missingCount = 0;

			@Override
			public void run() {
				Log.i(LOG_TAG, "start fragment thread m_section_index:" + m_section_index);
				m_stopThread = false;
				missingCount = 0;
				m_model.resetIndex();
				MultipleDevicesSync MDS = MultipleDevicesSync.instance();
				// Runs until a break or return. The exits are m_stopThread, an empty list, a
				// single-item list finishing its item, or a run of missing files.
				while (RUN_THREAD) {
					if (m_stopThread) {
						Log.i(LOG_TAG, "m_stopThread======true");
						m_model.resetIndex();
						Message msg = new Message();
						msg.what = MSG_STOP_VIDEO;
						m_handler.sendMessage(Message.obtain(m_handler, MSG_STOP_VIDEO, null));
						break;
					}
					
					// The flag is checked again under the lock, so a resume that already happened
					// does not leave the thread waiting for a notify that will not come.
					if(mIsPause){
						Log.i(LOG_TAG, "pause wait");
						synchronized (m_pause_object) {
							try {
								if(mIsPause){
									m_pause_object.wait();
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					
					int index = m_model.getIndex();
					Log.i(LOG_TAG, m_section_index + " m_playbackThread index:" + index);

					// An empty list ends the thread.
					if (m_model.getTotalCount() == 0) {
						break;
					}
					try {
						mIsChangeItem = false;
						 Log.i(LOG_TAG, "m_playbackThread m_Activity.isFirstLoad():"+m_Activity.isFirstLoad());
						// Only a master, and not on the first load, tells its slaves to restart
						// this section whenever the list wraps to index 0.
						if(!m_Activity.isFirstLoad() && index == 0 && MDS.isMaster()){
							m_slave_responsed = false;
							m_Activity.syncToSlave(m_section_index);
							int count = 0;
							Log.i(LOG_TAG, "m_slave_responsed count:"+count);
						}
						// A null item is retried after 1 s instead of ending the loop.
						PlayItem playItem = m_model.getNextItem();
						if (playItem == null) {
							Log.v(LOG_TAG, "playItem is null");
							Thread.sleep(1000);
						} else if (playItem.contentType.equals("mp3")) {
							m_showNote = false;
							String fullPath = m_Activity.getCurrentPlaylistFullPath() + "/" + playItem.filename;
							Message msg = new Message();
							msg.what = MSG_PLAY_MP3;
							msg.obj = fullPath;
							m_handler.sendMessage(msg);
							m_semVideoPlayback.acquire();
							if(m_stopThread){
								break;
							}
						} else if (playItem.contentType.equals("video")) {
							// Trim values are cleared for each clip, so an earlier item's trim
							// never applies here.
							mVideoEndTime = "";
							m_video_start_time = 0;
							m_video_end_time = 0;
							m_video_duration = 0;
							m_showNote = false;
							m_currentVideoClip = m_Activity.getCurrentPlaylistFullPath() + "/" + playItem.filename;
							Log.v(LOG_TAG, "playItem video m_currentVideoClip:" + m_currentVideoClip);
							File videoClip = new File(m_currentVideoClip);
							// A missing or empty file is reported. With several items the loop
							// moves on until every item in a row is missing; then, as with one
							// item, the thread ends.
							if (!videoClip.exists() || videoClip.length() <= 0) {
								Message msg = new Message();
								msg.what = MSG_FILE_NOT_EXISTED;
								msg.obj = videoClip.getName();
								m_handler.sendMessage(msg);
								if (m_model.getTotalCount() > 1 && ++missingCount < m_model.getTotalCount()) {
									continue;
								} else {
									break;
								}
							}
							m_showNote = false;
							// Item times are in seconds and are stored in ms. For example, a
							// duration of 30 becomes 30000.
							if(playItem.video_duration > 0){
								m_pc_has_video_duration = true;
								m_video_duration = (int)(playItem.video_duration * 1000);
							}else{
								m_pc_has_video_duration = false;
							}
							// A start at or past the known duration cannot play. With several
							// items the clip is skipped; a single item shows the error text and
							// ends the thread.
							if(playItem.video_start_time > 0){
								m_video_start_time = playItem.video_start_time * 1000;
								if(m_video_duration > 0 && m_video_start_time >= m_video_duration){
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
							// The end is clamped to the known duration, and the text form is kept
							// for building the last-frame file name.
							if(playItem.video_end_time > 0){
								m_video_end_time = playItem.video_end_time * 1000;
								mVideoEndTime = playItem.videoEndTime;
								if(m_video_duration > 0 && m_video_end_time > m_video_duration){
									m_video_end_time = m_video_duration;
								}
							}
							// An end at or before the start is rejected the same way as a bad
							// start.
							if(m_video_end_time > 0 && m_video_start_time > 0){
								if(m_video_end_time - m_video_start_time <= 0){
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
							Log.i(LOG_TAG, "item video isVideoPlayed:" + isVideoPlayed);
							Log.i(LOG_TAG, "item video m_Activity.getCurrentPageContainHDMI():" + m_Activity.getCurrentPageContainHDMI());
							Log.i(LOG_TAG, "item video index:" + index);
							if (index == 0 && !isVideoPlayed && !m_Activity.getCurrentPageContainHDMI()) {
								m_Activity.getCurrentBottomPageContainHDMI();
							}
						
							// From here the main thread loads and starts the clip; this thread
							// blocks until it is released.
							Message msg = new Message();
							msg.what = MSG_PLAY_VIDEO;
							m_handler.sendMessage(msg);
							m_semVideoPlayback.acquire();
							Log.i(LOG_TAG, "after acquire m_model.getTotalCount():"+m_model.getTotalCount()+" and index:"+index);
							if(m_stopThread){
								break;
							}
						} else if (playItem.contentType.equals("picture")) {
							Log.i(LOG_TAG, "CONTENT_NAME_PICTURE playItem.note:" + playItem.note);
							// An empty note hides the note panel for this picture.
							if (playItem.note.equals("")) {
								m_showNote = false;
							} else {
								m_showNote = true;
								m_currentNote = playItem.note;
							}
							String fullPath = m_Activity.getCurrentPlaylistFullPath() + "/" + playItem.filename;
							m_pic_path = fullPath;
							File f = new File(fullPath);
							if (f == null || !f.exists() || f.length() <= 0) {
								Message msg = new Message();
								msg.what = MSG_FILE_NOT_EXISTED;
								msg.obj = f.getName();
								m_handler.sendMessage(msg);
								if (m_model.getTotalCount() > 1 && ++missingCount < m_model.getTotalCount()) {
									continue;
								} else {
									break;
								}
							}
							// Skipped when leaving full screen stepped back to the picture already
							// shown.
							if (!mIsPlaySamePhoto) {
								displayPhoto(playItem.filename, playItem.duration * 1000);
							}
							mIsPlaySamePhoto = false;
							// After a manual item change, the new picture first waits here until
							// mKioskRunnable fires 5 s after the last press. Its normal duration
							// then starts in the loop below.
							if(mIsKioskWait5Second){
								synchronized (m_kiosk_object) {
									Log.i(LOG_TAG, "wait kiosk");
									m_kiosk_object.wait();
								}
								if(m_stopThread){
									return;
								}
							}
							// In full screen the picture waits with no timeout until notified, and
							// that pass then ends. Otherwise it waits its duration. If full screen
							// began during the wait and autoplay is off, it goes round again to
							// the untimed wait.
							if (!mIsKioskWait5Second) {
								do {
									if (mIsFullScreen) {
										synchronized (m_sync_section_object) {
											Log.i(LOG_TAG, "wait photo duration 1");
											try {
												m_sync_section_object.wait();
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
										if(m_stopThread){
											return;
										}
										Log.i(LOG_TAG, "leave wait photo duration 1");
										// A wake within 1 s of resetSceen steps the model back, so
										// the same picture continues at the restored size.
										if (System.currentTimeMillis() - mResetScreenTime < 1000) {
											mIsPlaySamePhoto = true;
											m_model.minusIndex();
										}
										break;
									}
									synchronized (m_sync_section_object) {
										Log.i(LOG_TAG, "wait photo duration 2");
										try {
											m_sync_section_object.wait(playItem.duration * 1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									if(m_stopThread){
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
							Log.i(LOG_TAG, "after m_sync_section_object.wait");

							Log.e(LOG_TAG, "$$$playItem.filename:" + playItem.filename);
							Log.e(LOG_TAG, "$$$playItem.duration:" + playItem.duration);
							// A single-item list, or a stop, ends the thread after the picture.
							if (m_model.getTotalCount() <= 1 || m_stopThread) {
								break;
							}
						} else if (playItem.contentType.equals("pdf")) {
							m_showNote = false;
							String fullPath = m_Activity.getCurrentPlaylistFullPath() + "/" + playItem.filename;
							File f = new File(fullPath);
							if (f == null || !f.exists() || f.length() <= 0) {
								Message msg = new Message();
								msg.what = MSG_FILE_NOT_EXISTED;
								msg.obj = f.getName();
								m_handler.sendMessage(msg);
								if (m_model.getTotalCount() > 1 && ++missingCount < m_model.getTotalCount()) {
									continue;
								} else {
									break;
								}
							}
							Message msg = new Message();
							msg.what = MSG_PLAY_PDF;
							msg.obj = fullPath;
							m_handler.sendMessage(msg);
							while(true){
								if (m_stopThread) {
									Message m_msg = new Message();
									m_msg.what = MSG_CLOSE_PDF;
									m_handler.sendMessage(m_msg);
									break;
								}
								if(mIsFullScreen){
									if(mAutoPlayInFullScreen){
										Log.i(LOG_TAG, "pdf wait 1-1");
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
									}else{
										Log.i(LOG_TAG, "pdf wait 1-2");
										synchronized(m_sync_section_object){
											try {
												m_sync_section_object.wait();
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
										if(m_stopThread){
											break;
										}
										Log.i(LOG_TAG, "leave pdf wait 1-2 mIsFullScreen:"+mIsFullScreen);
										if(!mIsFullScreen){
											Log.i(LOG_TAG, "pdf continue");
											continue;
										}
									}
									Log.i(LOG_TAG, "pdf leave wait 1");
								}else{
									Log.i(LOG_TAG, "pdf wait 2");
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
									Log.i(LOG_TAG, "pdf leave wait 2 mIsFullScreen:"+mIsFullScreen+" mAutoPlayInFullScreen:"+mAutoPlayInFullScreen);
									if(mIsFullScreen && !mAutoPlayInFullScreen){
										Log.i(LOG_TAG, "pdf continue 2");
										continue;
									}else if(!mIsFullScreen && System.currentTimeMillis() - mResetScreenTime < 1000){
										Log.i(LOG_TAG, "pdf continue 2-2");
										continue;
									}else if(m_model.getTotalCount() == 1 && mDisplayMode != null && mDisplayMode.equals("kiosk") && mIsKioskMode){
										Log.i(LOG_TAG, "pdf continue 2-3");
										continue;
									}
								}
								// In kiosk mode outside full screen, a list of several items shows
								// only the current page for one duration and then closes the PDF.
								// A single item keeps waiting on the same page.
								if(mDisplayMode != null && mDisplayMode.equals("kiosk") && mIsKioskMode && !m_Activity.getIsFullScreenMode()){
									if(m_model.getTotalCount() > 1){
										Log.i(LOG_TAG, "close pdf 1");
										Message m_msg = new Message();
										m_msg.what = MSG_CLOSE_PDF;
										m_handler.sendMessage(m_msg);
										break;
									}else{
										Log.i(LOG_TAG, "pdf wait 3");
										synchronized (m_sync_section_object) {
											// No local catch here; an interrupt goes to the outer
											// catch, which skips the rest of this pass.
											m_sync_section_object.wait(playItem.duration * 1000);
										}
										if(!m_stopThread){
											continue;
										}
										break;
									}
								}

								if (m_stopThread) {
									Log.i(LOG_TAG, "close pdf 2");
									Message m_msg = new Message();
									m_msg.what = MSG_CLOSE_PDF;
									m_handler.sendMessage(m_msg);
									break;
								}
								pageNumber++;
								totalPage = m_doc.GetPageCount();
								Log.i(LOG_TAG, "pageNumber:"+pageNumber+" totalPage:"+totalPage);
								if(pageNumber < totalPage){
									Message m_msg = new Message();
									m_msg.what = MSG_PDF_SET_PAGE;
									m_msg.arg1 = pageNumber;
									m_handler.sendMessage(m_msg);
								}else{
									// A single-item PDF wraps back to page 0 rather than closing.
									if(m_model.getTotalCount() == 1){
										pageNumber = 0;
										Message m_msg = new Message();
										m_msg.what = MSG_PDF_SET_PAGE;
										m_msg.arg1 = pageNumber;
										m_handler.sendMessage(m_msg);
									}else{
										Log.i(LOG_TAG, "close pdf 3");
										Message m_msg = new Message();
										m_msg.what = MSG_CLOSE_PDF;
										m_handler.sendMessage(m_msg);
										break;
									}
								}
							}
							// With one item, the thread ends once the PDF loop exits.
							if(m_model.getTotalCount() <= 1){
								break;
							}
							if(m_stopThread){
								break;
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						if (m_nextBmp != null) {
							m_nextBmp.recycle();
							m_nextBmp = null;
						}
					}
					Log.i(LOG_TAG, "0329 index:"+index);
					Log.i(LOG_TAG, "0329 index2:"+(m_model.getTotalCount() - 1));
					// At the last index, a slave in a master-started group waits up to 1 s for the
					// master unless restartThread has already notified it. A master pauses 500 ms.
					if (index == m_model.getTotalCount() - 1) {
						Log.i(LOG_TAG, "0606 MDS.isMaster():"+MDS.isMaster());
						if(!MDS.isMaster()){
							Log.i(LOG_TAG, "0606 MDS.groupName().length():"+MDS.groupName().length());
							Log.i(LOG_TAG, "0606 MDS.startFromMaster():"+MDS.startFromMaster());
							if(MDS.groupName().length() > 0 && MDS.startFromMaster()){
								Log.i(LOG_TAG, "0606 m_isNotify:"+m_isNotify);
								if(!m_isNotify){
									Log.i(LOG_TAG, "slave first go to end, wait master notify section_index:"+m_section_index);
									synchronized (m_sync_section_object) {
										try {
											Log.i(LOG_TAG, "wait  sync 1000");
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
						}else{
							Log.i(LOG_TAG, "master sleep 500");
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// Both reset only on a pass that reaches here; a continue for a missing file
					// skips this, which keeps the miss count running.
					m_isNotify = false;
					missingCount = 0;
				}
				Log.i(LOG_TAG, "###################################leave thread m_section_index:" + m_section_index);
			}

		};
		m_playbackThread.start();
		m_is_getting_screenshot = false;
	}

	/**
	 * Turns each stored percent into a margin for the current height. For example, 0.433 at 1080
	 * px gives 467. A percent of 0 centres that arrow vertically. When the right percent is set,
	 * its margin is applied to both arrows last.
	 */
	private void updateKioskButtonPosition() {
		Log.i(LOG_TAG, "updateKioskButtonPosition mLayoutParamsLeftPercent:"+mLayoutParamsLeftPercent);
		if(mLayoutParamsLeftPercent != 0){
			FrameLayout.LayoutParams leftParams = (FrameLayout.LayoutParams) mLayoutLeft.getLayoutParams();
			leftParams.gravity = Gravity.LEFT;
			leftParams.topMargin = (int)(mLayoutParamsLeftPercent * (float)m_layoutParam.height);
			mLayoutLeft.setLayoutParams(leftParams);
			
			FrameLayout.LayoutParams rightParams = (FrameLayout.LayoutParams) mLayoutRight.getLayoutParams();
			rightParams.gravity = Gravity.RIGHT;
			rightParams.topMargin = leftParams.topMargin;
			mLayoutRight.setLayoutParams(rightParams);
		}else{
			FrameLayout.LayoutParams leftParams = (FrameLayout.LayoutParams) mLayoutLeft.getLayoutParams();
			leftParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
			leftParams.topMargin = 0;
			mLayoutLeft.setLayoutParams(leftParams);
		}
		if(mLayoutParamsRightPercent != 0){
			FrameLayout.LayoutParams rightParams = (FrameLayout.LayoutParams) mLayoutRight.getLayoutParams();
			rightParams.gravity = Gravity.RIGHT;
			rightParams.topMargin = (int)(mLayoutParamsRightPercent * (float)m_layoutParam.height);
			mLayoutRight.setLayoutParams(rightParams);
			
			FrameLayout.LayoutParams leftParams = (FrameLayout.LayoutParams) mLayoutLeft.getLayoutParams();
			leftParams.gravity = Gravity.LEFT;
			leftParams.topMargin = rightParams.topMargin;
			mLayoutLeft.setLayoutParams(leftParams);
		}else{
			FrameLayout.LayoutParams rightParams = (FrameLayout.LayoutParams) mLayoutRight.getLayoutParams();
			rightParams.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
			rightParams.topMargin = 0;
			mLayoutRight.setLayoutParams(rightParams);
		}
	}

	/**
	 * Monitor for setPause. The playback thread waits on it while paused.
	 */
	private final Object m_pause_object = new Object();
	private Bitmap m_screenshotBitmap;

	Handler mGotoPageHandler = new Handler();
	Runnable mGotoPageRunnable = new Runnable() {
		@Override
		public void run() {
			m_view.PDFGotoPage(pageNumber);
		}
	};
	
	Handler mKioskHandler = new Handler();
	/**
	 * Ends the kiosk hold and wakes a picture waiting on m_kiosk_object.
	 */
	Runnable mKioskRunnable = new Runnable() {
		@Override
		public void run() {
			mIsKioskWait5Second = false;
			synchronized (m_kiosk_object) {
				m_kiosk_object.notify();
			}
		}
	};
	Handler m_video_handler = new Handler();

	/**
	 * Used on one device model: the video view is shown and the picture hidden 500 ms after the
	 * clip is set, not at once.
	 */
	Runnable m_video_runnable = new Runnable() {

		@Override
		public void run() {
			m_imageView.setVisibility(View.INVISIBLE);
			m_videoView.setVisibility(View.VISIBLE);
		}
	};

	Handler mDelayStopVideoHandler = new Handler();
	
	/**
	 * Fires at the trimmed end. It stops the clip and completes it as a video, which the natural
	 * completion would otherwise do.
	 */
	Runnable mDelayStopVideoRunnable = new Runnable() {

		@Override
		public void run() {
			if(m_videoView != null && m_videoView.isPlaying()){
				m_videoView.stopPlayback();
				handleComplete(true);
			}
		}
	};
	
	/**
	 * Looks for a PNG next to the clip named after the text before its first dot. If there is an
	 * end time, its colons are removed and it is appended; for example, "clip.mp4" ending
	 * "00:01:30" gives "clip_000130.png". The image is decoded with a sample size that limits it
	 * to about 2 Mi pixels and is set, still hidden, on m_imageView.
	 */
	Runnable m_last_frame_runnable = new Runnable() {
		
		@Override
		public void run() {
			Log.i(LOG_TAG, "m_last_frame_runnable m_currentVideoClip: " + m_currentVideoClip);
			if (m_last_frame_bmp != null) {
				m_last_frame_bmp.recycle();
				m_last_frame_bmp = null;
			}
			File file = new File(m_currentVideoClip);
			if (file.exists()) {
				String videoName = file.getName();
				String last_frame_png_name = videoName.substring(0, videoName.indexOf(".")) + ".png";
				Log.i(LOG_TAG, "video_last_frame_name:" + last_frame_png_name);
				if(mVideoEndTime != null && mVideoEndTime.length() > 0){
					mVideoEndTime = mVideoEndTime.replace(":", "");
					last_frame_png_name = last_frame_png_name.replace(".png", "") + "_" + mVideoEndTime + ".png";
				}
				String video_last_frame_path = file.getParent() + "/" + last_frame_png_name;
				Log.i(LOG_TAG, "video_last_frame_path:" + video_last_frame_path);
				File video_last_frame = new File(video_last_frame_path);
				if (video_last_frame != null && video_last_frame.exists() && video_last_frame.length() > 0) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inTempStorage = new byte[2 * 1024 * 1024];
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(video_last_frame_path, options);
					// Example: 3840x2160 is about 3.96 times the limit, so the square root rounds
					// up to 2 and the sample size is 2.
					options.inSampleSize = computeSampleSize(options, -1, 2 * 1024 * 1024);
					options.inJustDecodeBounds = false;
					if (m_last_frame_bmp != null) {
						m_last_frame_bmp.recycle();
						m_last_frame_bmp = null;
					}
					m_last_frame_bmp = BitmapFactory.decodeFile(video_last_frame_path, options);
				}
				if(m_last_frame_bmp != null){
					m_imageView.setImageBitmap(m_last_frame_bmp);
				}
			}
			Log.i(LOG_TAG, "m_last_frame_bmp:" + m_last_frame_bmp);
		}
	};
	
	/**
	 * Reveals the last-frame image over the ending clip, only if one was loaded. It stretches the
	 * image when the video fills the area and fits it otherwise.
	 */
	Runnable m_show_image_runnable = new Runnable() {
		
		@Override
		public void run() {
			Log.i(LOG_TAG, "m_show_image_runnable m_last_frame_bmp:" + m_last_frame_bmp);
			if(m_last_frame_bmp != null){
				if(m_isFillArea){
					m_imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				}else{
					m_imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				m_imageView.setVisibility(View.VISIBLE);
			}
		}
	};

	Handler mResetPdfFirstPageHandler = new Handler();
	
	/**
	 * Shrinks the PDF view to the document's content size less 10 px per side, when both stay
	 * positive, and then shows page 0.
	 */
	Runnable mResetPdfFirstPageRunnable = new Runnable() {
		@Override
		public void run() {
			int pdf_width = (int) m_view.getPdfContentWidth();
			int pdf_height = (int) m_view.getPdfContentHeight();
			Log.i(LOG_TAG, "pdf_width:" + pdf_width);
			Log.i(LOG_TAG, "pdf_height:" + pdf_height);
			if (pdf_width - 10 > 0 && pdf_height - 10 > 0) {
				showPdf(pdf_width - 10, pdf_height - 10);
			}
			m_view.PDFGotoPage(0);
			pageNumber = 0;
		}
	};
	
	Handler mShowPdfHandler = new Handler();
	
	/**
	 * Opens the stored path into the shared stream and document and attaches them to the view with
	 * this section as listener. It uses view mode 3 and fixes the first page 300 ms later.
	 */
	Runnable mShowPdfRunnable = new Runnable() {
		@Override
		public void run() {
			stream.open(m_pdf_path);
			m_doc.OpenStream(stream, null);
			m_view.PDFOpen(m_doc, null, DefaultLayout.this);
			m_view.PDFSetView(3);

			m_view.setVisibility(View.VISIBLE);

			mResetPdfFirstPageHandler.postDelayed(mResetPdfFirstPageRunnable, 300);
			mIsPdfOpen = true;
		}
	};
	
	/**
	 * Stops only a clip that is playing; a paused or finished clip is left alone.
	 */
	protected void stopVideo() {
		Log.i(LOG_TAG, "stopVideo m_videoView:"+m_videoView);
		if (m_videoView != null) {
			Log.i(LOG_TAG, "stopVideo m_videoView.isPlaying():"+m_videoView.isPlaying());
			if (m_videoView.isPlaying()) {
				Log.i(LOG_TAG, "stopVideo");
				m_videoView.stopPlayback();
			}
		}
	}
	
	
	/**
	 * All messages except MSG_STOP_VIDEO are dropped once the thread is told to stop, so queued
	 * updates cannot redraw a stopped section.
	 */
	private Handler m_handler = new Handler() {

		public void handleMessage(Message msg) {
			if(m_stopThread && msg.what != MSG_STOP_VIDEO){
				return;
			}
			switch (msg.what) {
			case MSG_FILE_NOT_EXISTED:
				Log.i(LOG_TAG, "handle MSG_FILE_NOT_EXISTED");

				// A missing file whose path lies under MainActivity.SDCARD1 asks the activity to
				// run its stop action instead of showing a message.
				if(m_pic_path != null && m_pic_path.contains(MainActivity.SDCARD1)){
					m_Activity.handleStopAction(true, "",false,false);
					return;
				}
				if(m_currentVideoClip != null && m_currentVideoClip.contains(MainActivity.SDCARD1)){
					m_Activity.handleStopAction(true, "",false,false);
					return;
				}
				String filename = (String) msg.obj;
				final String message = getResources().getString(R.string.file_not_exist, filename);
				new Thread(){
					public void run() {
						MainActivity.instance().saveLog("LOG_ERROR", "", m_Activity.getCurrentPlaylist(), message, "ERROR");
						
					};
				}.start();
				final Toast tag = Toast.makeText(m_Activity, message,Toast.LENGTH_SHORT);
				// The toast is shown again every second for 5 s, so the short message stays on
				// screen longer.
				new CountDownTimer(5000, 1000)
				{

					@Override
					public void onFinish()
					{
						tag.show();
					}

					@Override
					public void onTick(long millisUntilFinished)
					{
						tag.show();
					}      
				}.start();

				break;
			case MSG_VIDEO_ERROR:
				String name = (String) msg.obj;
				Log.i(LOG_TAG, "handle MSG_VIDEO_ERROR");
				final String  message2 = getResources().getString(R.string.can_not_play, name);
				new Thread(){
					public void run() {
						MainActivity.instance().saveLog("LOG_ERROR", "", m_Activity.getCurrentPlaylist(), message2, "ERROR");
					};
				}.start();
				Toast.makeText(m_Activity, message2, Toast.LENGTH_SHORT).show();
				break;
			// Hides picture, video and music views, opens the PDF, hides the picture again after
			// 500 ms, then recycles bitmaps and prefetches the next picture.
			case MSG_PLAY_PDF:
				m_is_playing_photo = false;
				m_imageView.setVisibility(View.INVISIBLE);
				m_videoView.setVisibility(View.INVISIBLE);
				m_imageMusic.setVisibility(View.GONE);
				showNote();
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						m_imageView.setVisibility(View.INVISIBLE);
					}
				}, 500);
				m_currentShowVideo = false;
				
				m_pdf_path = (String) msg.obj;
				Log.i(LOG_TAG, "play pdf path:" + m_pdf_path);
				playPdf();
				recycleBmps();
				getNextBitmap();
				break;
			// Shows the music image and starts the mp3. It claims playback with the activity only
			// if this section is the audio source, or if no audio source is set.
			case MSG_PLAY_MP3:
				Log.i(LOG_TAG, "handle MSG_PLAY_MP3");
				m_is_playing_photo = false;
				showNote();
				m_view.setVisibility(View.GONE);
				if (mHasAudioSource) {
					if (mIsAudioSource) {
						m_Activity.notifyPlayVideo();
					}
				} else {
					m_Activity.notifyPlayVideo();
				}
				m_currentShowVideo = false;
				m_imageView.setVisibility(View.GONE);
				m_imageMusic.setVisibility(View.VISIBLE);
				m_videoView.setVisibility(View.INVISIBLE);
				String audioPath = (String) msg.obj;
				playMp3(audioPath);
				if (!mHasAudioSource) {
					m_Activity.setPlayingVideo(true);
				} else{
					if(mIsAudioSource){
						m_Activity.setPlayingVideo(true);
					}
				}
				recycleBmps();
				getNextBitmap();
				break;
			// Puts the decoded bitmap on screen, then prefetches the following picture so the next
			// displayPhoto can skip the disk decode.
			case MSG_UPDATE_IMAGE:
				m_is_playing_photo = true;
				m_view.setVisibility(View.GONE);
				m_imageView.setScaleType(m_scale_type);
				m_imageView.setVisibility(View.VISIBLE);
				m_videoView.setVisibility(View.GONE);
				m_imageMusic.setVisibility(View.GONE);
				showNote();
				if (mNeedRotate) {
					m_imageView.setImageBitmap(m_newBitmap);
				} else {
					m_imageView.setImageBitmap(m_newBitmap);
				}
				m_currentShowVideo = false;
				getNextBitmap();
				break;
			// Loads the clip. Playback itself starts in onPrepared. In kiosk mode a fresh media
			// controller is attached to the video view for this clip.
			case MSG_PLAY_VIDEO:
				m_is_playing_photo = false;
				mVideoPosition = 0;
				m_view.setVisibility(View.GONE);
				Log.i(LOG_TAG, "handle MSG_PLAY_VIDEO mMuteVideo:"+mMuteVideo+" mHasAudioSource:"+mHasAudioSource+" mIsAudioSource:"+mIsAudioSource);
				m_imageMusic.setVisibility(View.GONE);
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
					Log.i(LOG_TAG, "setPlayingVideo to m_currentVideoClip:" + m_currentVideoClip);
					File videoClip = new File(m_currentVideoClip);
					Log.v("CCC", "exists:" + videoClip.exists());
					if (videoClip.exists()) {
						Log.v("CCC", "m_videoView.setVideoURI");
						m_video_name = videoClip.getName();
						Log.v("CCC", "preload_video_name:" + m_video_name);
						m_videoView.setVideoURI(Uri.fromFile(videoClip));
						if (mDisplayMode != null && mDisplayMode.equals("kiosk")) {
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
				Log.i(LOG_TAG, "###0923 start video:"+System.currentTimeMillis());
				// On this device model, the picture stays over the video for 500 ms before being
				// hidden.
				if(MainActivity.MODEL_NAME.equals(MainActivity.MODEL_NT_C2000)){
					m_video_handler.postDelayed(m_video_runnable,500);	
				}else{
					m_imageView.setVisibility(View.INVISIBLE);
				}
				if (!mHasAudioSource) {
					m_Activity.setPlayingVideo(true);
				} else{
					if(mIsAudioSource){
						m_Activity.setPlayingVideo(true);
					}
				}
				m_currentShowVideo = true;
				m_playing_video_name = m_video_name;
				recycleBmps();
				getNextBitmap();
				break;
			case MSG_STOP_VIDEO:
				stopVideo();
				break;
			case MSG_SHOW_ERROR_MSG:
				Log.i(LOG_TAG, "handle MSG_SHOW_ERROR_MSG");
				m_errorMsg.setVisibility(View.VISIBLE);
				break;
			case MSG_PDF_SET_PAGE:
				pageNumber = msg.arg1;
				Log.i(LOG_TAG, "MSG_PDF_SET_PAGE pageNumber:"+pageNumber);
				m_view.PDFGotoPage(pageNumber);
				break;
			case MSG_CLOSE_PDF:
				closePdf();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * m_showNote and m_currentNote are set by the playback thread; every media change shows or
	 * hides the note to match.
	 */
	private void showNote() {
		Log.i(LOG_TAG, "showNote m_showNote:"+m_showNote+" m_currentNote:"+m_currentNote);
		if (m_showNote) {
			m_noteFrameLayout.setVisibility(View.VISIBLE);
			m_noteTextView.setText(m_currentNote);
		} else {
			m_noteFrameLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Creates a new player for each file. Volume follows the audio-source role, or, when none is
	 * set, the HDMI widgets, HDMI audio and overlay state. Playback is prepared synchronously. A
	 * failure posts handleComplete(false), so the thread is released.
	 */
	private void playMp3(String fullPath) {
		m_bgMusicPlayer = new MediaPlayer();
		if(mHasAudioSource){
			Log.i(LOG_TAG, "playMp3 section id:"+m_section_index+" isAudioSource:" + mIsAudioSource);
			if(!mIsAudioSource){
				m_bgMusicPlayer.setVolume(0, 0);
			}
		}else{
			boolean hasHDMI = m_Activity.getCurrentPageContainHDMI();
			boolean hasBottomHDMI = m_Activity.getCurrentBottomPageContainHDMI();
			boolean mHdmiAudioOn = m_Activity.isHdmiAudioOn();
			Log.i(LOG_TAG, "playMp3 mHdmiAudioOn:" + mHdmiAudioOn+" m_has_hdmi_widget:" + hasHDMI
					+" m_has_hdmi_bottom_widget:" + hasBottomHDMI);
			// With an HDMI widget on the page and HDMI audio on, the mp3 is muted. With HDMI audio
			// off, the volume is raised only while no overlay is showing.
			if(hasHDMI || hasBottomHDMI){
				if(mHdmiAudioOn){
					m_bgMusicPlayer.setVolume(0, 0);
				}else{
					if(!MainActivity.instance().isOverlayShow()){
						m_bgMusicPlayer.setVolume(1, 1);
					}
				}
			}else{
				Log.i(LOG_TAG, "playBackgroundMusic isOverlayShow:" + MainActivity.instance().isOverlayShow());
				if (MainActivity.instance().isOverlayShow()) {
					m_bgMusicPlayer.setVolume(0, 0);
				} else {
					m_bgMusicPlayer.setVolume(1, 1);
				}
			}
		}
		try {
			if (fullPath != null && fullPath.length() > 0) {
				m_bgMusicPlayer.setDataSource(fullPath);
				m_bgMusicPlayer.prepare();
				m_bgMusicPlayer.start();
				m_is_playing_music  = true;
				Log.v(LOG_TAG, "playMp3 music start");
			}
		} catch (Exception e) {
			e.printStackTrace();
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					handleComplete(false);
				}
			});
		}

		// Returning false makes the player call its completion listener after an error, so a
		// failed mp3 still releases the thread.
		m_bgMusicPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
				Log.e(LOG_TAG, "playMp3 onError what:" + arg1);
				Log.e(LOG_TAG, "playMp3 onError extra:" + arg2);
				return false;
			}
		});
		
		m_bgMusicPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			
			@Override
			public boolean onInfo(MediaPlayer arg0, int arg1, int arg2) {
				Log.e(LOG_TAG, "playMp3 onInfo what:" + arg1);
				Log.e(LOG_TAG, "playMp3 onInfo extra:" + arg2);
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
	 * Initialises the PDF library with the activity, closes any previous document, and sizes the
	 * view to the section. The document opens later in mShowPdfRunnable.
	 */
	private void playPdf() {

		Global.Init(m_Activity);
		m_doc.Close();

		showPdf(m_layoutParam.width, m_layoutParam.height);
		mIsPdfOpen = true;
		mShowPdfHandler.post(mShowPdfRunnable);
	}

	private void showPdf(int width, int height) {
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
		layoutParams.gravity = Gravity.CENTER;
		m_view.setLayoutParams(layoutParams);
	}

	private boolean mIsPdfOpen;
	/**
	 * The view is always shrunk to 1x1 px. View, stream and document are closed only when a PDF is
	 * marked open, so calling this twice does nothing the second time.
	 */
	private void closePdf() {
		Log.i(LOG_TAG, "closePdf mIsPdfOpen:"+mIsPdfOpen);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(1, 1);
		m_view.setLayoutParams(layoutParams);
		if(mIsPdfOpen){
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
	 * Cancels the pending end-time stop, so a clip that ends on its own is not completed a second
	 * time.
	 */
	class CompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mDelayStopVideoHandler.removeCallbacks(mDelayStopVideoRunnable);
			handleComplete(true);
		}
	}
	
	/**
	 * A lower bound keeps w*h/size² within maxNumOfPixels, and an upper bound keeps the smaller
	 * side at least minSideLength. -1 disables either bound. When the bounds cross, the pixel
	 * bound wins.
	 */
	private int computeInitialSampleSize(BitmapFactory.Options options,
            int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = (maxNumOfPixels == -1) ? 1 :
                (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
                 int upperBound = (minSideLength == -1) ? 128 :
                                 (int) Math.min(Math.floor(w / minSideLength),
                                 Math.floor(h / minSideLength));

                                 if (upperBound < lowerBound) {
                // return the larger one when there is no overlapping zone.
                return lowerBound;
                    }

                if ((maxNumOfPixels == -1) &&
                                 (minSideLength == -1)) {
                return 1;
                    } else if (minSideLength == -1) {
                return lowerBound;
                    } else {
                return upperBound;
                    }
                     }
                     
       /**
        * Small sizes round up to a power of two (3 gives 4, 5 gives 8). Sizes above 8 round up to
        * a multiple of 8 (9 gives 16, 17 gives 24).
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
	 * Returns 90, 180 or 270 only for the matching EXIF rotations. Any other orientation, and a
	 * file that cannot be read, gives 0.
	 */
	private int getBitmapDegree(String path) {
		int degree = 0;
		try {
			// 从指定路径下读取图片，并获取其EXIF信息
			ExifInterface exifInterface = new ExifInterface(path);
			// 获取图片的旋转信息
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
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
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * Returns the same object the section moves and resizes, typed for MyAbsoluteLayout.
	 */
	@Override
	public MyAbsoluteLayout.LayoutParams getLayoutParams() {
		return m_layoutParam;
	}

	public boolean isFillArea() {
		return m_isFillArea;
	}

	/**
	 * Posts the end-time stop; onCompletion, notifyKiosk and the restart and stop paths cancel it.
	 */
	private void delayStopVideo(long time) {
		Log.i(LOG_TAG, "delayStopVideo duration:"+time);
		mDelayStopVideoHandler.postDelayed(mDelayStopVideoRunnable, time);
	}

	public int getSectionIndex() {
		return m_section_index;
	}

	public void notifySlaveResponse(){
		m_slave_responsed = true;
	}
	
	/**
	 * Under the section monitor, it cancels the video callbacks, stops any music or playing video,
	 * and releases the semaphore. It resets the model to index 0 and sets m_isNotify, so a slave
	 * skips its end-of-list wait. The closing notify wakes a waiting picture or PDF.
	 */
	public void restartThread() {
		synchronized (m_sync_section_object) {
			m_video_handler.removeCallbacks(m_video_runnable);
			m_last_frame_handler.removeCallbacks(m_last_frame_runnable);
			m_show_image_handler.removeCallbacks(m_show_image_runnable);
			mDelayStopVideoHandler.removeCallbacks(mDelayStopVideoRunnable);
			
			Log.i(LOG_TAG, "default fragment restartThread m_section_index:" + m_section_index);
			boolean stop_video = false;
			if (m_semVideoPlayback != null) {
				Log.i(LOG_TAG, "default fragment release semaphore ");
				if (m_bgMusicPlayer != null && m_is_playing_music) {
					m_bgMusicPlayer.release();
					m_bgMusicPlayer = null;
					m_is_playing_music = false;
					m_semVideoPlayback.release();
				}
				if (m_videoView != null && m_videoView.isPlaying()) {
					new Message().what = MSG_STOP_VIDEO;
					m_handler.sendMessage(Message.obtain(m_handler, MSG_STOP_VIDEO, null));
					m_model.resetIndex();
					m_isNotify = true;
					m_semVideoPlayback.release();
					Log.i(LOG_TAG, "release video 3");
					
					stop_video = true;
				}
			}
			if(!stop_video){
				m_model.resetIndex();
			}
			m_isNotify = true;
			m_sync_section_object.notify();
		}
	}
	
	/**
	 * A pause request is ignored in full screen, so a page-level pause cannot freeze the section
	 * the user is viewing.
	 */
	public void setPause(boolean isPause){
		if(mIsFullScreen && isPause){
			return;
		}
		mIsPause = isPause;
		// Only resuming notifies; pausing takes effect at the top of the next loop pass.
		if(!mIsPause){
			synchronized (m_pause_object) {
				m_pause_object.notify();
			}
		}
	}
	
	/**
	 * Hiding a single-item section is ignored, so it keeps playing. Otherwise it sets the stop
	 * flag, cancels every pending callback, releases pause and kiosk waits, closes the PDF, stops
	 * media and wakes the thread so it can see the flag. Bitmaps are recycled only on a full stop,
	 * not on a hide.
	 */
	public void stopThread(boolean isHide) {
		Log.i(LOG_TAG, "defaultlayout stopThread " + m_section_index + " isHide:"+isHide+" mIsKioskMode:"+mIsKioskMode);
		if (isHide && m_model.getTotalCount() == 1) {
			return;
		}
		m_stopThread = true;
		mGotoPageHandler.removeCallbacks(mGotoPageRunnable);
		mResetPdfFirstPageHandler.removeCallbacks(mResetPdfFirstPageRunnable);
		mShowPdfHandler.removeCallbacks(mShowPdfRunnable);
		mHideControlBarHandler.removeCallbacks(mHideControlBarRunnable);
		mNotifyKioskHandler.removeCallbacks(mNotifyKioskRunnable);
		// Resumes a paused thread so it reaches its stop check and does not wait forever.
		setPause(false);
		mIsKioskWait5Second = false;
		synchronized (m_kiosk_object) {
			m_kiosk_object.notify();
		}
		mKioskHandler.removeCallbacks(mKioskRunnable);
		synchronized (m_sync_section_object) {
			mDelayStopVideoHandler.removeCallbacks(mDelayStopVideoRunnable);
			m_video_handler.removeCallbacks(m_video_runnable);
			m_last_frame_handler.removeCallbacks(m_last_frame_runnable);
			m_show_image_handler.removeCallbacks(m_show_image_runnable);
			closePdf();
			if (m_semVideoPlayback != null) {
				Log.i(LOG_TAG, "default fragment release semaphore ");
				if (m_bgMusicPlayer != null && m_is_playing_music) { 
					m_bgMusicPlayer.stop();
					m_bgMusicPlayer.release();
					m_is_playing_music = false;
					m_semVideoPlayback.release();
				}
				m_bgMusicPlayer = null;
				if (m_videoView != null && m_videoView.isPlaying()) {
					new Message().what = MSG_STOP_VIDEO;
					m_handler.sendMessage(Message.obtain(m_handler, MSG_STOP_VIDEO, null));
					m_semVideoPlayback.release();
					Log.i(LOG_TAG, "release video 4");
				}
			}
			m_model.resetIndex();
			m_sync_section_object.notify();
		
			m_is_getting_screenshot = false;
			if(!isHide){
				recycleBmps();
			}
		}
	}

	/**
	 * A fling on the PDF view becomes an arrow click, which keeps the click's throttling; it is
	 * ignored for a single item.
	 */
	@Override
	public void OnFling(boolean next) {
		if(m_model.getTotalCount() > 1){
			if(next){
				mImageRight.performClick();
			}else{
				mImageLeft.performClick();
			}
		}
	}

	/**
	 * Runs the same thread object's run() again on a new thread from index 0. A single-item
	 * section keeps its thread and is not restarted.
	 */
	public void restart() {
		if (m_model.getTotalCount() == 1) {
			return;
		}
		
		m_stopThread = false;
		m_model.resetIndex();
		new Thread(m_playbackThread).start();
	}

	/**
	 * In full screen without autoplay the item is held: no release happens, so the thread stays on
	 * it until the user moves. Otherwise the thread is released, a finished mp3 player is freed,
	 * and background music is resumed or kept stopped depending on whether the next item is video
	 * or mp3.
	 */
	private void handleComplete(boolean isVideo){
		if(mIsFullScreen && !mAutoPlayInFullScreen){
			return;
		}
		m_semVideoPlayback.release();
		Log.i(LOG_TAG, "release video 1");
		Log.v(LOG_TAG, "onCompletion mHasAudioSource:"+mHasAudioSource+" mIsAudioSource:"+mIsAudioSource);
		if(!isVideo){
			if(m_bgMusicPlayer != null){
				m_bgMusicPlayer.release();
				m_is_playing_music = false;
			}
		}
		if (mHasAudioSource) {
			if (mIsAudioSource) {
				m_Activity.setPlayingVideo(false);
				boolean bNextItemVideo = m_model.isNextItemVideoMp3();
				Log.v(LOG_TAG, "onCompletion bNextItemVideo:" + bNextItemVideo + " mMuteVideo:"+mMuteVideo);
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
			Log.v(LOG_TAG, "onCompletion bNextItemVideo:" + bNextItemVideo + " mMuteVideo:"+mMuteVideo);
			if (bNextItemVideo) {
				m_Activity.notifyStopPlayVideoNoBackgroundMusic();
			} else {
				if(isVideo){
					if(!mMuteVideo){
						m_Activity.notifyStopPlayVideo();
					}
				}
			}
		}
	}
}
