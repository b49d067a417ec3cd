/*
 * Plays one screen section's playlist of pictures, videos, mp3 files and PDF documents in turn. A
 * background thread started in onCreateView takes each item from the model and posts a message to
 * m_updateHandler, so the main thread swaps between the image, video, music icon and PDF views.
 * The thread then blocks: on m_semVideoPlayback until a video or mp3 ends, fails or is cut off, or
 * on m_sync_section_object for a picture's or a PDF page's duration. restartThread and stopThread
 * end those waits and reset the model index, and stopThread also sets m_isLeaveThread so the loop
 * and the handler wind down. Picture bitmaps are decoded ahead on worker threads and handed over
 * in displayPhoto, while recycleBmps frees them.
 */
package com.obnebex.novods;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnebex.novods.model.Image_Video_Model;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.reader.PDFGLLayoutView;
import com.radaee.util.PDFFileStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Semaphore;

public class DefaultViewTypeBottomFragment extends Fragment
{
    protected static final String LOG_TAG = "DefaultBottomFragment";
    /**
     * Message codes handled by m_updateHandler. The playback thread, the player listeners,
     * displayPhoto, restartThread and stopThread send them, so every view change runs on the
     * handler's thread.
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
     * 1920 * 1080 * 3 / 2 = 3,110,400 bytes; getVideoScreenShot rejects the frame file unless its
     * length equals this exactly.
     */
    private static final int YUV_FILE_SIZE = 1920 * 1080 * 3 / 2;

    private TextView m_noteTextView;
    private FrameLayout m_noteFrameLayout;

    /**
     * End-time text from the playlist for the current video. m_last_frame_runnable strips its
     * colons, keeps the stripped form in this field and adds it to the still-image name. The
     * thread resets it to an empty string for each video item.
     */
    private String mVideoEndTime;
    /**
     * The three values are milliseconds. Start and end are the playlist's seconds times 1000.
     * Duration comes from the playlist, or from the player in onPrepared when
     * m_pc_has_video_duration is false, and is then narrowed to the span that actually plays.
     */
    private int m_video_start_time;
    private int m_video_end_time;
    private int m_video_duration;

    /**
     * True when the current playlist item gives its own video_duration; onPrepared then keeps that
     * value instead of taking the player's.
     */
    private boolean m_pc_has_video_duration = false;

    /**
     * Read by the playback thread near the top of each loop pass. Only setPause(false) wakes the
     * wait on m_pause_object.
     */
    private boolean mIsPause;
    /**
     * Set when MSG_PLAY_PDF opens a document. closePdf touches the view, stream and document only
     * while this is true, and clears it afterwards.
     */
    private boolean mIsPdfOpen;

    private TextView m_errorMsg;
    private boolean m_is_playing_music;
    private ImageView m_imageMusic;
    /**
     * Both handlers run on the thread that created the fragment. onPrepared posts the last-frame
     * and show-image runnables on them, and restartThread and stopThread remove those posts.
     */
    Handler m_last_frame_handler = new Handler();
    Handler m_show_image_handler = new Handler();
    private boolean m_detect_picture_orientation = false;
    private MediaPlayer m_player;
    private Bitmap m_last_frame_bmp;

    /**
     * One document and one file stream are reused for every PDF item. MSG_PLAY_PDF closes the
     * document before reopening the stream on the new path, and closePdf closes both.
     */
    Document m_doc = new Document();
    PDFFileStream stream = new PDFFileStream();

    private Bitmap m_screenshotBitmap = null;
    private boolean m_isFillArea = false;
    /**
     * Created with zero permits in onCreateView. The playback thread acquires one permit per video
     * or mp3 item. Completion, the player error listener, a failed mp3 start, restartThread and
     * stopThread each give one back.
     */
    private Semaphore m_semVideoPlayback = null;
    private boolean m_currentShowVideo = false;
    /**
     * Full path of the current video. The playback thread sets it, and MSG_PLAY_VIDEO, the
     * last-frame runnable, the screenshot and the missing-file check read it.
     */
    private String m_currentVideoClip = null;
    private MyVideoView m_videoView = null;
    CompletionListener m_pbCompletion = null;
    private Thread m_playbackThread = null;
    /**
     * Loop condition of the playback thread; the loop ends through its breaks on m_isLeaveThread,
     * an empty model, a missing file or the end of a single item.
     */
    private boolean RUN_THREAD = true;
  
    /**
     * Copied from the model in onCreateView. It chooses the video volume when no audio source is
     * set and whether background music resumes around a video.
     */
    private boolean mMuteVideo;

    /**
     * Set by the playback thread for each item: only a picture with a non-empty note turns it on.
     * showNote reads it when the handler shows the item.
     */
    private boolean m_showNote = false;
    private String m_currentNote = null;

    /**
     * Position and size given by setProperties. Its width and height also bound picture decoding,
     * so it must be set before any picture is decoded.
     */
    private MyAbsoluteLayout.LayoutParams m_layoutParam = null;
    
    private Image_Video_Model m_model = null;

    protected String m_playing_video_name = null;
    private int m_section_index;
    private ImageView.ScaleType m_scale_type;
    private MediaPlayer m_bgMusicPlayer;
    /**
     * mNextBmp is the prefetched next picture and m_rotate_bmp its rotated copy, both filled by
     * getNextBitmap. displayPhoto moves one of them into m_newBitmap, which MSG_UPDATE_IMAGE
     * attaches to the image view.
     */
    private Bitmap m_rotate_bmp;
    private boolean mNeedRotate;
    private Bitmap mNextBmp;
    private Bitmap m_newBitmap;
    /**
     * The playback thread waits on this lock for a picture's or a PDF page's duration and at the
     * end of the list. restartThread and stopThread notify it to cut the wait short.
     */
    private final Object m_sync_section_object = new Object();
    /**
     * Lock for the pause wait; the thread re-checks mIsPause while holding it, so a notify sent
     * before the wait starts is not needed.
     */
    private final Object m_pause_object = new Object();
    private ImageView m_imageView;
    /**
     * Guards getVideoScreenShot against a second call while one capture is running; onCreateView
     * and stopThread clear it.
     */
    private boolean m_is_getting_screenshot;
    /**
     * Built in code in onCreateView rather than inflated, and hidden until a PDF item plays.
     */
    private PDFGLLayoutView m_view;
    /**
     * mHasAudioSource is true when the page names any audio source. mIsAudioSource is true only
     * when that name is "background_page". Together they choose whether this section's sound plays
     * and whether it reports playback to the activity.
     */
    private boolean mHasAudioSource;
    private boolean mIsAudioSource;

    /**
     * Does all view work for the playback thread and the player listeners. Each case chooses which
     * of the image, video, music icon and PDF views is visible, sets m_currentShowVideo and, for
     * media items, frees old bitmaps and starts the next prefetch.
     */
    @SuppressLint("HandlerLeak")
    private Handler m_updateHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
        	// Once the thread is told to leave, queued messages other than the video stop are
        	// dropped so no view changes after stop.
        	if(m_isLeaveThread && msg.what != MSG_STOP_VIDEO)
        	{
        		return;
        	}
        
        	switch (msg.what) 
        	{
            case MSG_UPDATE_IMAGE:
            {
                m_view.setVisibility(View.GONE);
            	m_imageView.setVisibility(View.VISIBLE);
            	m_videoView.setVisibility(View.GONE);
            	m_imageMusic.setVisibility(View.GONE);
            	
            	// Show Note
                showNote();
            	
                // m_newBitmap was prepared by displayPhoto before this message was sent.
                m_imageView.setImageBitmap(m_newBitmap);

                m_currentShowVideo = false;

                // The prefetch starts only after the current bitmap is attached, so mNextBmp can
                // be refilled while m_newBitmap stays on screen.
                getNextBitmap();
            	
            }
            break;
            case MSG_PLAY_PDF:
            {
                m_imageView.setVisibility(View.INVISIBLE);
                m_videoView.setVisibility(View.INVISIBLE);
                m_imageMusic.setVisibility(View.GONE);
            	
            	// Show Note
                showNote();
            	
                new Handler().postDelayed(new Runnable() 
                {
                    public void run() {
                    	m_imageView.setVisibility(View.INVISIBLE);
                    }
                }, 500);

                m_currentShowVideo = false;

                // Full path sent by the playback thread after it checked that the file exists and
                // is not empty.
                String path = (String) msg.obj;
                Log.i(LOG_TAG, "play pdf path:" + path);

                // open a pdf document
                Global.Init(m_Activity);
                // Closing the shared document before reopening the stream releases the previous
                // PDF before the next one loads.
                m_doc.Close();
                stream.open(path);
                m_doc.OpenStream(stream, null);
                // open document to view
                m_view.PDFOpen(m_doc, null);
                m_view.PDFSetView(2);
                m_view.setVisibility(View.VISIBLE);

                // goto first page
                m_view.PDFGotoPage(0);

                // From here the page timing runs in the playback thread, which sends
                // MSG_PDF_SET_PAGE for each page and MSG_CLOSE_PDF at the end.
                mIsPdfOpen = true;
                // Frees the picture bitmaps on a worker thread; getNextBitmap joins that thread
                // before decoding, so the prefetch waits for the freeing to finish.
                recycleBmps();
                getNextBitmap();
            	
            }
            break;
            case MSG_CLOSE_PDF:
            {
                closePdf();
            }
            break;
            case MSG_PDF_SET_PAGE:
            {
            	int pageNum = msg.arg1;
            	m_view.PDFGotoPage(pageNum);
            }
            break;
            case MSG_PLAY_MP3:
            {
            	// Show Note
                Log.i(LOG_TAG, "handle MSG_PLAY_MP3");
                showNote();
                m_view.setVisibility(View.GONE);
                // The activity is told that playback started only when this section has sound:
                // either no audio source is set, or this section is the audio source.
                if (mHasAudioSource) 
                {
                	if(mIsAudioSource)
                	{
                		m_Activity.notifyPlayVideo();
                	}
                }
                else
                {
                	m_Activity.notifyPlayVideo();
                }

                m_currentShowVideo = false;
                // Restores the configured scale type, which m_show_image_runnable may have changed
                // to FIT_CENTER.
                m_imageView.setScaleType(m_scale_type);
                m_imageView.setVisibility(View.GONE);
                m_imageMusic.setVisibility(View.VISIBLE);
                m_videoView.setVisibility(View.INVISIBLE);
                String currentPath = (String) msg.obj;
                // playMp3 gives the permit back itself when the file cannot start, so the waiting
                // thread moves on.
                playMp3(currentPath);
                // The playing flag follows the same rule as the notify above.
                if (!mHasAudioSource) 
                {
                	m_Activity.setPlayingVideo(true);
                } 
                else 
                {
                    if (mIsAudioSource) 
                    {
                    	m_Activity.setPlayingVideo(true);
                    }
                }
            	recycleBmps();
                getNextBitmap();
            }
            break;
            case MSG_PLAY_VIDEO:
            {
            	m_view.setVisibility(View.GONE);
                // With an audio source only the source section notifies. Without one, a muted
                // video does not notify, so background music can go on.
                if (mHasAudioSource) 
                {
                	if(mIsAudioSource)
                	{
                		m_Activity.notifyPlayVideo();
                	}
                }
                else
                {
                    if (!mMuteVideo) 
                    {
                    	m_Activity.notifyPlayVideo();
                    }
                }

            	// Show Note
            	showNote();

                try 
                {					
                    Log.i(LOG_TAG, "setPlayingVideo to m_currentVideoClip:" + m_currentVideoClip);
                    File f = new File(m_currentVideoClip);
                    Log.v("CCC", "exists:" + f.exists());
                    // The thread already checked the file before sending this message; the check
                    // is repeated before the view gets its URI.
                    if (f.exists()) 
                    {
                        Log.v("CCC", "m_videoView.setVideoURI");
                    	// The name is kept for MSG_VIDEO_ERROR, which the error listener sends
                    	// with it.
                    	m_video_name = f.getName();
                        Log.v("CCC", "preload_video_name:" + m_video_name);
                        m_videoView.setVideoURI(Uri.fromFile(f));
                    }
                } 
                catch (Exception ex) 
                {
                    if (ex != null) 
                    {
                        ex.printStackTrace();
                    }
                }

                m_imageView.setVisibility(View.GONE);
                m_imageMusic.setVisibility(View.GONE);
                m_videoView.setVisibility(View.VISIBLE);

                // Called for every video, including muted ones; resumeVideoView restarts the music
                // for a muted video.
                m_Activity.forceStopBackgroundMusic();

                Log.i(LOG_TAG, "###0923 start video:" + System.currentTimeMillis());
                if (!mHasAudioSource) 
                {
                	m_Activity.setPlayingVideo(true);
                } 
                else 
                {
                    if (mIsAudioSource) 
                    {
                    	m_Activity.setPlayingVideo(true);
                    }
                }

                // getVideoScreenShot only captures while this is true.
                m_currentShowVideo = true;
                m_playing_video_name = m_video_name;

            	recycleBmps();
                getNextBitmap();
            }
            break;
            case MSG_STOP_VIDEO:
            {
                stopVideo();
            }
            break;
            case MSG_FILE_NOT_EXISTED:
            {
                // When the missing picture or video lies under MainActivity.SDCARD1, the whole
                // page is stopped through the activity instead of showing a message.
                if ((m_pic_path != null && m_pic_path.contains(MainActivity.SDCARD1)) ||
                    (m_currentVideoClip != null && m_currentVideoClip.contains(MainActivity.SDCARD1)))
                {
            		m_Activity.handleStopAction(true, "", false, false);
            		return;
                }
                else
                {
                    String fullPath = (String)msg.obj;
                    // The message is formatted with the file name the thread put in msg.obj.
                    String fullPathNotExist = getResources().getString(R.string.file_not_exist, fullPath);

                    // The log entry is written on its own thread so saveLog does not hold up the
                    // handler thread.
                    new Thread()
                    {
                        @Override
                    public void run()
                    {
                    	MainActivity.instance().saveLog("LOG_ERROR", "", 
                    			m_Activity.getCurrentPlaylist(), fullPathNotExist, "ERROR");
                    }
                    }.start();

                    // The toast is shown again on each one-second tick of a five-second timer and
                    // at the finish, keeping the message up longer than one short toast.
                    final Toast toast = Toast.makeText(m_Activity, fullPathNotExist, Toast.LENGTH_SHORT);
                    CountDownTimer toasCountDown;
                    final long time = 5000;
                    final long date = 1000;
                    toasCountDown = new CountDownTimer(time, date)
                    {
                        @Override
                        public void onTick(long millisUntilFinished)
                        {
                            toast.show();
                        }
                        @Override
                        public void onFinish()
                        {
                             toast.show();
                        }
                    };
                    toasCountDown.start();
                }
            }
            break;
            case MSG_VIDEO_ERROR:
            {

                    String file_name = (String)msg.obj;
                    // The name is the one stored in m_video_name when the video was handed to the
                    // view.
                    String fileCannotPlay = getResources().getString(R.string.can_not_play, file_name);
                    Toast.makeText(m_Activity, fileCannotPlay, Toast.LENGTH_SHORT).show();

            }
            break;
            case MSG_SHOW_ERROR_MSG:
            {
                Log.i(LOG_TAG, "handle MSG_SHOW_ERROR_MSG");
            	// Sent by the thread when a single video item has an unusable start and end range,
            	// just before the thread ends.
            	m_errorMsg.setVisibility(View.VISIBLE);
            }
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * Set on the video view in onCreateView. A natural end drops the pending end-time stop so it
     * cannot fire on the next clip, then runs handleComplete as a forced end.
     */
    class CompletionListener implements MediaPlayer.OnCompletionListener
    {
        @Override
        public void onCompletion(MediaPlayer mp) 
        {
            mDelayStopVideoHandler.removeCallbacks(mDelayStopVideoRunnable);
            handleComplete(true);
        }
    }    
    /**
     * Only recycled in the playback thread's exception handler.
     */
    protected Bitmap m_nextBmp = null;
    /**
     * Set in onCreateView from getActivity; the playback thread and the handler use it for paths,
     * audio state and playback notices.
     */
    private PageActivity m_Activity = null;
    private String m_video_name = null;
    /**
     * Set by restartThread. When true, a slave at the end of the list skips its one-second wait;
     * the thread clears it after each full pass.
     */
    private volatile boolean m_isNotify;
    /**
     * Time of the last recycle in displayPhoto's decode path; displayPhoto returns at once if
     * called again within 1000 ms of it.
     */
    private long m_recycle_time;
    /**
     * Last thread started by recycleBmps; getNextBitmap joins it before decoding.
     */
    private Thread m_recycleThread;
    
    /**
     * Volatile because stopThread writes it from another thread while the playback thread and the
     * handler read it.
     */
    private volatile boolean m_isLeaveThread = false;
    /**
     * Path of the current picture, used by MSG_FILE_NOT_EXISTED to pick between stopping the page
     * and showing a message.
     */
    private String m_pic_path;

	/**
	 * Cleared by the playback thread before it syncs slaves and set by notifySlaveResponse.
	 */
	protected boolean m_slave_responsed = false;

    /**
     * Stops a video at its playlist end time. onPrepared posts the runnable after the computed
     * span; if the video still plays, it is stopped and handleComplete gives the thread its
     * permit.
     */
    Handler mDelayStopVideoHandler = new Handler();
    Runnable mDelayStopVideoRunnable = new Runnable() 
    {
        public void run() 
        {
        	if (m_videoView != null)
        	{
        		if (m_videoView.isPlaying()) 
        		{
        			m_videoView.stopPlayback();
        			handleComplete(true);
        		}
        	}
        }
    };
    

    /**
     * Looks for a still image next to the video, named after the clip, plus the end time without
     * colons when one is set. It decodes the image at reduced size into the hidden image view,
     * which m_show_image_runnable later shows. Example: clip intro.mp4 with end time 00:30 gives
     * intro_0030.png in the same folder.
     */
    Runnable m_last_frame_runnable = new Runnable() 
    {
        @Override
        public void run()
        {
            m_imageView.setVisibility(View.GONE);
            Log.i(LOG_TAG, "m_last_frame_runnable m_currentVideoClip: " + m_currentVideoClip);
            if (null != m_last_frame_bmp) 
            {
                m_last_frame_bmp.recycle();
                m_last_frame_bmp = null;
            }

            File file = new File(m_currentVideoClip);
            if (file.exists()) 
            {
            	String file_name = file.getName();
                // The name is cut at the first dot, so clip.v2.mp4 gives clip.png.
                String video_last_frame_name = file_name.substring(0, file_name.indexOf("."));
                video_last_frame_name = video_last_frame_name + ".png";
                Log.i(LOG_TAG, "video_last_frame_name:" + video_last_frame_name);

                if (mVideoEndTime != null && mVideoEndTime.length() > 0)
                {
                	mVideoEndTime = mVideoEndTime.replace(":", "");
                	String temp = video_last_frame_name.replace(".png", "");
                	video_last_frame_name = temp + "_" + mVideoEndTime + ".png";
                }

                String video_last_frame_path = file.getParent() + "/" + video_last_frame_name;
                Log.i(LOG_TAG, "video_last_frame_path:" + video_last_frame_path);
                File image_file = new File(video_last_frame_path);
            	if (image_file != null && image_file.exists() && image_file.length() > 0)
            	{                
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A 2 MB scratch buffer for the decoder.
                options.inTempStorage = new byte[2048 * 1024];
                // Read the image bounds only
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(video_last_frame_path, options);

                // With no side limit and a cap of 2,097,152 pixels, the sample size is the
                // smallest that brings the image under that count. A 3000 by 2000 image gives
                // ceil(sqrt(6,000,000 / 2,097,152)) = 2, which the power-of-two rounding keeps at
                // 2.
                options.inSampleSize = computeSampleSize(
                        options, -1, 2048 * 1024);
                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;

                if (null != m_last_frame_bmp) 
                {
                    m_last_frame_bmp.recycle();
                    m_last_frame_bmp = null;
                }
                m_last_frame_bmp = BitmapFactory.decodeFile(video_last_frame_path, options);
            	}
                if (m_last_frame_bmp != null) 
                {
                    m_imageView.setImageBitmap(m_last_frame_bmp);
                }
            }
            Log.i(LOG_TAG, "m_last_frame_bmp:" + m_last_frame_bmp);
        }
    };
    
    /**
     * Posted by onPrepared for the played span, so the still image loaded by m_last_frame_runnable
     * appears when the clip's span is over. Nothing is shown when no image was found.
     */
    Runnable m_show_image_runnable = new Runnable() 
    {
        @Override
        public void run()
        {
            Log.i(LOG_TAG, "m_show_image_runnable m_last_frame_bmp:" + m_last_frame_bmp);
            if (m_last_frame_bmp != null) {
                m_imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                m_imageView.setVisibility(View.VISIBLE);
                Log.i(LOG_TAG, "m_show_image_runnable");
            }
        }
    };
    
	/**
	 * Shared by getNextBitmap and displayPhoto, which each replace it with new options before
	 * decoding.
	 */
	BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
    /**
     * Shared scratch buffer handed to the decoder as inTempStorage for picture decoding.
     */
    byte[] imageBytes = new byte[16384]; // 16 K to store the images

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.i(LOG_TAG, "onCreate m_section_index:" + m_section_index);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() 
	{
		Log.i(LOG_TAG, "onDestroy m_section_index:" + m_section_index);
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() 
	{
		Log.i(LOG_TAG, "onDestroyView m_section_index:" + m_section_index);
		super.onDestroyView();
	}

    @Override
    public void onDetach() 
    {
    	Log.i(LOG_TAG, "onDetach m_section_index:" + m_section_index);
    	super.onDetach();;
    }
    
    /**
     * Creates a new player for each mp3 item and sets its volume before starting. It is muted when
     * another section is the audio source, and muted when the page has HDMI with HDMI audio on.
     * Otherwise it plays at full volume unless the overlay shows; with HDMI present, audio off and
     * the overlay showing, the volume is left at the player's default. On any failure to start,
     * the player is released and one permit is given back.
     */
    private void playMp3(String path)
    {
    	m_bgMusicPlayer = new MediaPlayer();
    	boolean started = false;
		
        Log.i(LOG_TAG, "playMp3 mHasAudioSource:" + mHasAudioSource);
        if (mHasAudioSource) 
        {
            Log.i(LOG_TAG, "playMp3 section id:" + m_section_index + " isAudioSource:" + mIsAudioSource);
            if (!mIsAudioSource) 
            {
            	m_bgMusicPlayer.setVolume(0, 0);
            }
        } 
        else
        {
        	boolean hasHdmi = m_Activity.getCurrentPageContainHDMI();
        	boolean mHasBottomHdmi = m_Activity.getCurrentBottomPageContainHDMI();
        	boolean mHdmiAudioOn = m_Activity.isHdmiAudioOn();
            Log.i(LOG_TAG, "playMp3 mHdmiAudioOn:" + mHdmiAudioOn + 
                    " m_has_hdmi_widget:" + hasHdmi +
                    " m_has_hdmi_bottom_widget:" + mHasBottomHdmi);
                if (hasHdmi || mHasBottomHdmi) 
                {
                    if (mHdmiAudioOn) 
                    {
                    	m_bgMusicPlayer.setVolume(0, 0);
                    } 
                    else
                    {
                    	if (!MainActivity.instance().isOverlayShow())
                    	{
                    		m_bgMusicPlayer.setVolume(1, 1);
                    	}
                    }
                } 
                else 
                {
                    Log.i(LOG_TAG, "playBackgroundMusic isOverlayShow:" + MainActivity.instance().isOverlayShow());
                    
                    if (MainActivity.instance().isOverlayShow())
                	{
                    	m_bgMusicPlayer.setVolume(0, 0);
                	}
                	else
                	{
                		m_bgMusicPlayer.setVolume(1, 1);
                	}
                }
        }

        try
        {
            // A null or empty path leaves started false, so the player is released and the thread
            // is freed.
            if (path != null && path.length() > 0)
            {
            	m_bgMusicPlayer.setDataSource(path);
            	m_bgMusicPlayer.prepare();
            	m_bgMusicPlayer.start();
            	m_is_playing_music = true;
            	started = true;
                Log.v(LOG_TAG, "playMp3 music start");
            }
        } 
        catch (Exception e1) 
        {
            e1.printStackTrace();
        }
    	
    	// Without this release the playback thread would stay blocked on the acquire for this
    	// item.
    	if (!started)
    	{
    		m_bgMusicPlayer.release();
    		m_bgMusicPlayer = null;
    		m_semVideoPlayback.release();
    		return;
    	}
    	m_bgMusicPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
    	{
    	    @Override
    		public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    		{
                Log.e(LOG_TAG, "playMp3 onError what:" + what);
                Log.e(LOG_TAG, "playMp3 onError extra:" + extra);
    			// Not handled here, so the completion listener runs and releases the permit.
    			return false;
    		}
    	});
    	
    	// Returning true marks the info event as handled; it is only logged.
    	m_bgMusicPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener()
    	{
    	    @Override
    		public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra)
    		{
                Log.e(LOG_TAG, "playMp3 onInfo what:" + what);
                Log.e(LOG_TAG, "playMp3 onInfo extra:" + extra);
    			return true;
    		}
    	});
    	
    	// A natural end calls handleComplete(false), which also releases this player.
    	m_bgMusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    	{
    		public void onCompletion(MediaPlayer mediaPlayer)
    		{
                handleComplete(false);
    		}
    	});
    }  

    /**
     * Closes the view, stream and document only while a PDF is open. The flag is cleared either
     * way, so a second call does nothing.
     */
    private void closePdf()
    {
        Log.i(LOG_TAG, "closePdf mIsPdfOpen:" + mIsPdfOpen);
        if (mIsPdfOpen)
        {
            if (null != m_view)
            {
                m_view.PDFClose();
            }
            if (null != stream)
            {
                stream.close();
            }
            if (m_doc != null)
            {
                m_doc.Close();
            }
        }
        mIsPdfOpen = false;
    }

	public boolean currentShowVideo()
	{
		return m_currentShowVideo;
	}

	/**
	 * Returns a bitmap of the current video frame read from the raw frame file /cache/test.yuv. It
	 * returns null when a capture is already running, no video is showing, or the file length
	 * differs from YUV_FILE_SIZE. The previous screenshot is recycled first, so a caller must stop
	 * using it before calling again. The caller is held for 500 ms before the read.
	 */
	public Bitmap getVideoScreenShot()
	{
		Log.i(LOG_TAG, "getVideoScreenShot m_is_getting_screenshot:" + m_is_getting_screenshot);
		if (m_is_getting_screenshot == false)
		{
			m_is_getting_screenshot  = true;
			if (m_screenshotBitmap != null)
			{
				m_screenshotBitmap.recycle();
				m_screenshotBitmap = null;
			}

			Log.i(LOG_TAG, "m_videoView:" + m_videoView);
			Log.i(LOG_TAG, "m_currentShowVideo:" + m_currentShowVideo);
			// m_currentShowVideo is set by MSG_PLAY_VIDEO and cleared when a picture, PDF or mp3
			// is shown.
			if (null == m_currentVideoClip || null == m_videoView || (null != m_videoView && !m_currentShowVideo))
			{
				Log.i(LOG_TAG, "video is not playing");
				m_is_getting_screenshot = false;
				return null;
			} 
			else 
			{
				Log.i(LOG_TAG, "bottom m_videoView playing:" + m_videoView.isPlaying());
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				
				File  myFile = new File("/cache/test.yuv");
		        int fileSize = (int) myFile.length();
		        Log.d("Rex", "file size is " + fileSize);
		        // A missing file has length 0 and lands here as well.
		        if (fileSize != YUV_FILE_SIZE)
		        {
		        	Log.i(LOG_TAG, "YUV_FILE_SIZE is wrong");
		        	m_is_getting_screenshot = false;
		        	return null;
		        }

		        byte[] fileData = new byte[fileSize];
		        try {
					BufferedInputStream bis = new BufferedInputStream( new FileInputStream(myFile ) );

					bis.read( fileData, 0, fileData.length );
					bis.close();            
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		        // The frame is wrapped as a 1920 by 1080 YuvImage, compressed to JPEG at quality
		        // 50 and decoded back into a Bitmap, since YuvImage only converts through
		        // compressToJpeg.
		        YuvImage localYuvImage = new YuvImage(fileData, 17, 1920, 1080, null);
		        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
		        localYuvImage.compressToJpeg(new Rect(0, 0, 1920, 1080), 50, localByteArrayOutputStream);
		        byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
		        m_screenshotBitmap = BitmapFactory.decodeByteArray(arrayOfByte, 0, arrayOfByte.length);
				m_is_getting_screenshot = false;
				return m_screenshotBitmap;
			}
		}
		return null;
	}
	
    public boolean isFillArea()
    {
    	return m_isFillArea;
    }
    
    /**
     * Restarts only a visible video that is not playing. A muted video lets background music come
     * back, while a video with sound stops it.
     */
    public void resumeVideoView() 
	{		
		if (m_videoView != null)
		{
	    	if (m_videoView.getVisibility() == View.VISIBLE && !m_videoView.isPlaying())
	    	{
	    		m_videoView.start();
	    		if (mMuteVideo)
	    		{
	    			m_Activity.restartBackgroundMusic();
	    		}
	    		else
	    		{
	    	    	// force stop background music 
	    			m_Activity.forceStopBackgroundMusic();
	    		}
	    	}
		}
	}
	
	/**
	 * Pauses only a visible video that is playing; resumeVideoView undoes it.
	 */
	public void pauseVideoView() 
	{
		if (m_videoView != null)
		{
	    	if (m_videoView.getVisibility() == View.VISIBLE && m_videoView.isPlaying())
	    	{
	    		m_videoView.pause();
	    	}
		}
	}
	
	public boolean isPlayingVideo()
	{
		if (m_videoView != null)
		{	
			return m_videoView.isPlaying();
		} 
		else 
		{
			return false;
		}
	}

    /**
     * Only the change to false wakes the thread; setting true takes effect when the loop next
     * checks mIsPause.
     */
    public void setPause(boolean value)
    {
    	mIsPause = value;
        if (!mIsPause)
        {
        	synchronized (m_pause_object) 
			{
        		m_pause_object.notify();
			}
        }
    }

	/**
	 * Acts on the last prepared video player and the current mp3 player, whichever exist.
	 */
	public void resumeVoice()
	{
		if (m_player != null)
		{
			m_player.setVolume(1, 1);
		}
		if (m_bgMusicPlayer != null)
		{
			m_bgMusicPlayer.setVolume(1, 1);
		}
	}

	public void muteVoice()
	{
		if (m_player != null)
		{
			m_player.setVolume(0, 0);
		}
		if (m_bgMusicPlayer != null)
		{
			m_bgMusicPlayer.setVolume(0, 0);
		}
	}
	
    /**
     * Same rule as onCreateView: any non-empty value means a source exists, and only
     * "background_page" makes this section the source. Null or empty clears both flags.
     */
    public void setAudioSource(String value)
    {
        mIsAudioSource = false;
        mHasAudioSource = false;
        String audioSource = value;
        if (null != audioSource && audioSource.length() > 0) 
        {
            mHasAudioSource = true;
        }
        Log.i(LOG_TAG, "setAudioSource section id:" + m_section_index + " hasAudioSource:" + mHasAudioSource);

        if (mHasAudioSource)
        {
            if (audioSource.equals("background_page")) 
            {
                mIsAudioSource = true;
            }
        }
    }

    /**
     * Runs when a video or mp3 ends or is cut off. isForce is true for video completion and the
     * end-time stop, and false for mp3 completion, which also frees the mp3 player. If this
     * section owns the sound, the activity is told playback stopped, and background music is
     * started only when the next item is not a video or mp3. Without an audio source,
     * notifyStopPlayVideo is called only after a forced, unmuted end when the next item is not a
     * video or mp3.
     */
    private void handleComplete(boolean isForce) 
    {
    	// Released before the activity calls, so the playback thread may already be posting the
    	// next item while these run.
    	m_semVideoPlayback.release();
        Log.i(LOG_TAG, "release video 1");
        
        Log.v(LOG_TAG, "onCompletion mHasAudioSource:" + mHasAudioSource +
                " mIsAudioSource:" + mIsAudioSource);

        // A forced end leaves the mp3 player alone; restartThread and stopThread release it
        // themselves.
        if (!isForce && m_bgMusicPlayer != null)
        {
        	m_bgMusicPlayer.release();
        	m_bgMusicPlayer = null;
        	m_is_playing_music = false;
		}

        if (mHasAudioSource) 
        {
            if (mIsAudioSource) 
            {
            	m_Activity.setPlayingVideo(false);
                boolean bNextItemVideo = m_model.isNextItemVideoMp3();
                Log.v(LOG_TAG, "onCompletion bNextItemVideo:" + bNextItemVideo +
                        " mMuteVideo:" + mMuteVideo);
                if (bNextItemVideo)
                {
                	m_Activity.notifyStopPlayVideoNoBackgroundMusic();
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
            Log.v(LOG_TAG, "onCompletion bNextItemVideo:" + bNextItemVideo +
                    " mMuteVideo:" + mMuteVideo);
            if (bNextItemVideo)
            {
            	m_Activity.notifyStopPlayVideoNoBackgroundMusic();
            } 
            else 
            {
                if (isForce) 
                {
                    if (!mMuteVideo) 
                    {
                    	m_Activity.notifyStopPlayVideo();
                    }
                }
            }
        }
        
        
	}   
    
    
	public MyAbsoluteLayout.LayoutParams getLayoutParams() 
	{
		return m_layoutParam;
	}
	
	public Image_Video_Model getModel()
	{
		return m_model;
	}
	
	/**
	 * Must be called before the view is created: onCreateView reads the model's scale type, mute
	 * and fill flags, and picture decoding uses the layout width and height. The model's index is
	 * reset to the first item.
	 */
	public void setProperties(MyAbsoluteLayout.LayoutParams param, Image_Video_Model model, int section_index)
	{
		m_layoutParam = param;
		m_model = model;
		m_section_index = section_index;
		m_model.resetIndex();
	}
	
	public int getSectionIndex()
	{
		return this.m_section_index;
	}
	
	/**
	 * Pauses only the mp3 player; the video view is handled by pauseVideoView.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		Log.i(LOG_TAG, "onPause");
		if (m_bgMusicPlayer != null && m_is_playing_music)
		{
			m_bgMusicPlayer.pause();
			m_is_playing_music = false;
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		Log.i(LOG_TAG, "onResume");
		if (m_bgMusicPlayer != null && !m_is_playing_music)
		{
			// onResume restarts the mp3 from its beginning rather than from where onPause stopped
			// it.
			m_bgMusicPlayer.seekTo(0);
			m_bgMusicPlayer.start();
			m_is_playing_music = true;
		}
	}
	
	/**
	 * Builds the view, wires the video listeners and starts the playback thread, so each call
	 * starts a new thread that begins at the model's first item.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		Log.i(LOG_TAG, "onCreateView m_section_index:" + m_section_index);
		m_Activity = (PageActivity) getActivity();
        mIsAudioSource = false;
        String audioSource = m_Activity.getAudioSource();
        Log.i(LOG_TAG, "onCreateView audioSource:" + audioSource);
        mHasAudioSource = false;
        // Null or empty means no audio source; then each section sets its own volume from its mute
        // setting.
        if (audioSource != null && audioSource.length() > 0) 
        {
            mHasAudioSource = true;
        }
        Log.i(LOG_TAG, "onCreateView defaultviewtypefragment section id:" + m_section_index + " hasAudioSource:" + mHasAudioSource);
        if (mHasAudioSource) 
        {
            if (audioSource.equals("background_page"))
            {
                mIsAudioSource = true;
            }
        }
        Log.i(LOG_TAG, "onCreateView mIsAudioSource:" + mIsAudioSource);
        
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.default_view_type, container, false);
        if (m_layoutParam != null) 
        {
        	view.setLayoutParams(m_layoutParam);
        }

        m_imageView = (ImageView) view.findViewById(R.id.imageView);
        m_imageMusic = (ImageView) view.findViewById(R.id.imageMusic);
        m_videoView = (MyVideoView) view.findViewById(R.id.videoView);
        m_errorMsg = (TextView) view.findViewById(R.id.errorMsg);
        m_noteTextView = (TextView) view.findViewById(R.id.noteTextView);
        m_noteFrameLayout = (FrameLayout) view.findViewById(R.id.noteFrameLayout);
        
        // Added after the inflated children, so in the FrameLayout it draws above them; it stays
        // gone until a PDF item plays.
        m_view = new PDFGLLayoutView(m_Activity);
        m_view.setVisibility(View.GONE);
        view.addView(m_view);

        // Names not matched by getScaleTypeByString give CENTER_CROP.
        m_scale_type = getScaleTypeByString(m_model.scaleType);
        m_imageView.setScaleType(m_scale_type);

        // Zero permits, so the thread's first acquire blocks until a release.
        m_semVideoPlayback = new Semaphore(0);
        m_pbCompletion =  new CompletionListener();
        m_videoView.setOnCompletionListener(m_pbCompletion);
        m_videoView.setMediaController(null);
        m_detect_picture_orientation = m_model.Detect_Picture_Orientation;

        mMuteVideo = m_model.MuteVideo;
        
        // Any value containing "true" turns fill mode on.
        m_isFillArea = m_model.isVideoFillArea.contains("true");
		m_videoView.isFillArea(m_isFillArea);

	    // Returning false leaves info events to the default handling; they are only logged.
	    m_videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() 
        {
	    	public boolean onInfo(MediaPlayer mp, int what, int extra)
	    	{
                Log.i(LOG_TAG, "OnInfoListener what:" + what);
                Log.i(LOG_TAG, "OnInfoListener extra:" + extra);
	            return false;
	        }
	    });

	    m_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
        {
	    	public void onPrepared(MediaPlayer mp)
	    	{
                // Kept so muteVoice and resumeVoice can change this player's volume later.
                m_player = mp;
                // When the playlist gives no duration, the player's duration applies.
                if (!m_pc_has_video_duration) 
                {
                    m_video_duration = mp.getDuration();
                    if (m_video_end_time > m_video_duration) 
                    {
                        m_video_end_time = m_video_duration;
                    }
                }
                
                Log.i(LOG_TAG, "onPrepared duration: " + m_video_duration);
                // Seeks only when the start lies inside the clip; a start past the end plays from
                // 0.
                if (m_video_start_time > 0 && m_video_start_time < m_video_duration) 
                {
                    m_videoView.seekTo(m_video_start_time);
                }
                Log.i(LOG_TAG, "onPrepared m_video_start_time: " + m_video_start_time + " m_video_end_time:" + m_video_end_time);
                // Example on a 60 s clip: start 10 s and end 40 s seek to 10000 and give a span of
                // 30000 ms. Start 10 s with no end gives 60000 - 10000 = 50000. End 40 s with no
                // start gives 40000.
                if (m_video_end_time > 0 && m_video_start_time > 0 && m_video_end_time > m_video_start_time)
                {
                    m_video_duration = m_video_end_time - m_video_start_time;
                } 
                else if (m_video_start_time > 0 && m_video_end_time == 0)
                {
                    m_video_duration = m_video_duration - m_video_start_time;
                } 
                else if (m_video_end_time > 0) 
                {
                    m_video_duration = m_video_end_time;
                }
                // The end-time stop is posted only when a range is set; otherwise the video's own
                // completion ends the item.
                if (m_video_end_time > 0 || m_video_start_time > 0) 
                {
                    delayStopVideo(m_video_duration);
                }
                
                // On the model named by MODEL_NT_C2000 with more than one item, the still image is
                // loaded 50 ms after start and shown once the played span is over.
                if (MainActivity.MODEL_NAME.equals(MainActivity.MODEL_NT_C2000) && m_model.getTotalCount() > 1) 
                {
                    if (m_video_duration > 0) 
                    {
                        m_show_image_handler.removeCallbacks(m_show_image_runnable);
                        m_show_image_handler.postDelayed(m_show_image_runnable, m_video_duration);
                    }
                    
                    m_last_frame_handler.postDelayed(m_last_frame_runnable, 50);
                }
	    		

                Log.i(LOG_TAG, "defaultviewtypefragment section id:" + m_section_index + " hasAudioSource:" + mHasAudioSource);
                // With an audio source only the source section keeps its sound; without one the
                // mute setting decides.
                if (mHasAudioSource) 
                {
                    String section_id= "" + m_section_index;
                    Log.i(LOG_TAG, "defaultviewtypefragment section id:" + m_section_index + " isAudioSource:" + mIsAudioSource);
                    if (!mIsAudioSource) 
                    {
                    	mp.setVolume(0, 0);
                    }
                } 
                else 
                {
                    Log.i(LOG_TAG, "m_videoView mMuteVideo:" + mMuteVideo);
                    if (mMuteVideo) 
                    {
                    	mp.setVolume(0, 0);
                    } 
                    else 
                    {
                    	mp.setVolume(1, 1);
                    }
                }
                
                // A single item loops, so its end comes only from the end-time stop, restartThread
                // or stopThread.
                if (m_model.getTotalCount() == 1)
                {
                	mp.setLooping(true);
                }
                m_videoView.start();
	    	}
        });

		// error_handler
        m_videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() 
        {
        	// Returning true marks the error as handled. The permit lets the thread move to the
        	// next item while the handler shows a message with the file name.
        	public boolean onError(MediaPlayer mp, int arg1, int arg2) 
        	{
                Log.i(LOG_TAG, "#########################onError");
                Message message = new Message();
                message.what = MSG_VIDEO_ERROR;
                message.obj = m_video_name;
                m_updateHandler.sendMessage(message);
                m_semVideoPlayback.release();
                return true;
            }

        });
        
        // Walks the playlist. Each pass takes one item from the model, asks the handler to show it
        // and blocks for that item's length. missingCount counts missing files over passes that
        // end in continue, and is cleared only after a pass that reaches the end of the loop body.
        m_playbackThread = new Thread()
        {
            boolean isVideoPlayed = false;
            int missingCount = 0;

            @Override
            public void run() 
            {
                Log.i(LOG_TAG, "start fragment thread m_section_index:" + m_section_index);
                // Cleared at start so a stop from an earlier run does not end this thread at once.
                m_isLeaveThread = false;
                m_model.resetIndex();
                MultipleDevicesSync sync = MultipleDevicesSync.instance();
                while (RUN_THREAD) 
                {
                    // The leave check comes before the next item is fetched. The stop message is
                    // the one kind the handler still accepts after leaving.
                    if (m_isLeaveThread) 
                    {
                        Log.i(LOG_TAG, "m_isLeaveThread======true");
                        m_model.resetIndex();
                        Message message = new Message();
                        message.what = MSG_STOP_VIDEO;
                        m_updateHandler.sendMessage(Message.obtain(m_updateHandler, MSG_STOP_VIDEO, null));
                        break;
                    }
                    
                    // check pause state
                    if (mIsPause) 
                    {
                    	// setPause(false) and stopThread notify this lock. The pause flag is checked
                    	// again under the lock, so one notify resumes the loop.
                    	synchronized (m_pause_object) 
    			        {
                        	try {
								if (mIsPause)
								{
									m_pause_object.wait();
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
    			        }
                    }

                    // An empty model ends the thread for good.
                    if (m_model.getTotalCount() == 0) 
                    {
                        break;
                    }
                    
                    // Index before getNextItem, used below for the sync at the first item and the
                    // wait after the last one.
                    int index = m_model.getIndex();
                    
                    Log.i(LOG_TAG, m_section_index + " m_playbackThread index:" + index);
                    
                    try 
                    {
                        Log.i(LOG_TAG, "m_playbackThread m_Activity.isFirstLoad():" + m_Activity.isFirstLoad());
                        // On each return to the first item after the first load, the master device
                        // asks the slaves to sync this section.
                        if (!m_Activity.isFirstLoad() && index == 0) 
                        {
                            if (sync.isMaster())
                            {
                                m_slave_responsed = false;
                                m_Activity.syncToSlave(m_section_index);
                                int count = 0;
                                Log.i(LOG_TAG, "m_slave_responsed count:" + count);
                            } 
                        }

                        PlayItem playItem = m_model.getNextItem();
                        if (playItem == null) 
                        {
                        	// A null item waits a second and the loop tries again.
                        	Thread.sleep(1000);
                        }
                        else if (playItem.contentType.equals("mp3"))
                        {
                        	m_showNote = false;
                            String currentPlaylistPath = m_Activity.getCurrentPlaylistFullPath() + "/" + playItem.filename;
                            Message message = new Message();
                            message.what = MSG_PLAY_MP3;
                            message.obj = currentPlaylistPath;
                            m_updateHandler.sendMessage(message);

                            // Blocks until the mp3 ends, fails to start or is stopped.
                            m_semVideoPlayback.acquire();
                        }
                        else if (playItem.contentType.equals("video"))
                        {
                            // Times are reset for each video so values from the previous item are
                            // not reused.
                            mVideoEndTime = "";
                            m_video_start_time = 0;
                            m_video_end_time = 0;
                            m_showNote = false;
                            m_currentVideoClip = m_Activity.getCurrentPlaylistFullPath() + "/" + playItem.filename;
                            Log.v(LOG_TAG, "handle video m_currentVideoClip:" + m_currentVideoClip);
                            File file = new File(m_currentVideoClip);
                            // Example: with three items all missing, the first two passes count 1
                            // and 2 and continue, and the third gives 3, which breaks and ends the
                            // thread.
                            if (!file.exists() || file.length() <= 0) 
                            {
                                Message message = new Message();
                                message.what = MSG_FILE_NOT_EXISTED;
                                message.obj = file.getName();
                                m_updateHandler.sendMessage(message);
                                
                                
                                // With more items the thread skips to the next one until every
                                // item in a row is missing. A lone item that cannot play ends the
                                // thread instead of retrying the same missing file forever.
                                if(m_model.getTotalCount() > 1 && ++missingCount < m_model.getTotalCount())
                        		{
                        			continue;
                        		}
                        		else
                        		{
                        			break;
                        		}
                            }

                            m_showNote = false;
                            // Playlist durations are in seconds and are stored here as
                            // milliseconds.
                            if (playItem.video_duration > 0) 
                            {
                                m_pc_has_video_duration = true;
                                m_video_duration = (int) (playItem.video_duration * 1000);
                            } 
                            else
                            {
                                m_pc_has_video_duration = false;
                                m_video_duration = 0;
                            }
                            if (playItem.video_start_time > 0) 
                            {
                                m_video_start_time = playItem.video_start_time * 1000;
                                // A start at or past the playlist duration skips the item when
                                // others exist; a lone item shows the error text and ends the
                                // thread.
                                if (m_video_duration > 0 && m_video_start_time >= m_video_duration) 
                                {
                                    Log.e(LOG_TAG, "m_video_start_time >= m_video_duration, play next item. ");
                                    if(m_model.getTotalCount() > 1)
                            		{
                            			continue;
                            		}
                            		else
                            		{
                            		    Message message = new Message();
                                        message.what = MSG_SHOW_ERROR_MSG;
                            			m_updateHandler.sendMessage(message);
                            			break;
                            		}
                                }
                            }
                            if (playItem.video_end_time > 0) 
                            {
                                m_video_end_time = playItem.video_end_time * 1000;
                                mVideoEndTime = playItem.videoEndTime;
                                // A duration from the playlist clamps the end time, so an end of 90 s
                                // on a 60 s clip becomes 60000 ms.
                                if (m_pc_has_video_duration && m_video_end_time > m_video_duration) 
                                {
                                    m_video_end_time = m_video_duration;
                                }
                            }


                            // Example: start 30 s and end 20 s give 20000 - 30000 < 0, so the item
                            // is skipped or, when alone, reported and the thread ends.
                            if ((m_video_end_time > 0 && m_video_start_time > 0 && (m_video_end_time - m_video_start_time <= 0))) 
                            {
                                if(m_model.getTotalCount() > 1)
                        		{
                        			continue;
                        		}
                        		else
                        		{
                        		    Message message = new Message();
                                    message.what = MSG_SHOW_ERROR_MSG;
                        			m_updateHandler.sendMessage(message);
                        			break;
                        		}
                            }
                                
                            
                            if (index == 0 && !isVideoPlayed) 
                            {
                                if (!m_Activity.getCurrentPageContainHDMI())
                                {
                                    m_Activity.getCurrentBottomPageContainHDMI();
                                }
                            }

                            Message message = new Message();
                            message.what = MSG_PLAY_VIDEO;
                            m_updateHandler.sendMessage(message);
                            
                            // Blocks until completion, the end-time stop, a player error,
                            // restartThread or stopThread gives a permit back.
                            m_semVideoPlayback.acquire();

                            Log.i(LOG_TAG, "after acquire m_model.getTotalCount():" + m_model.getTotalCount());
                            
                            // A stopThread that freed this wait also ends the loop here.
                            if (m_isLeaveThread) 
                            {
                                break;
                            }
                        }
                        else if (playItem.contentType.equals("picture"))
                        {
                            Log.i(LOG_TAG, "CONTENT_NAME_PICTURE playItem.note:" + playItem.note);
                            if (playItem.note.equals("")) 
                            {
                                m_showNote = false;
                            } 
                            else 
                            {
                                m_showNote = true;
                                m_currentNote = playItem.note;
                            }

                            String currentPlaylistPath = m_Activity.getCurrentPlaylistFullPath() + "/" + playItem.filename;
                            // Recorded before the existence check so MSG_FILE_NOT_EXISTED can test
                            // where the missing picture lies.
                            m_pic_path = currentPlaylistPath;
                            File file = new File(currentPlaylistPath);
                            if (null == file || !file.exists() || file.length() <= 0) 
                            {
                                Message message = new Message();
                                message.what = MSG_FILE_NOT_EXISTED;
                                message.obj = file.getName();
                                m_updateHandler.sendMessage(message);
                                
                                
                                
                                if(m_model.getTotalCount() > 1 && ++missingCount < m_model.getTotalCount())
                        		{
                        			continue;
                        		}
                        		else
                        		{
                        			break;
                        		}
                            }
                            
                            // displayPhoto posts MSG_UPDATE_IMAGE; the thread then holds the
                            // picture for its duration.
                            displayPhoto(playItem.filename, playItem.duration * 1000);
                            Log.e(LOG_TAG, "$$$playItem.filename:" + playItem.filename);
                            Log.e(LOG_TAG, "$$$playItem.duration:" + playItem.duration);
                            synchronized (m_sync_section_object) 
		                	{
                                // Waits the picture's duration in milliseconds and is woken early
                                // by restartThread or stopThread. A duration of 0 gives wait(0),
                                // which waits until notified.
                                m_sync_section_object.wait(playItem.duration * 1000);
		                	}
                            
                            // With one item the thread ends after showing it, and the picture
                            // stays on screen.
                            if (m_model.getTotalCount() <= 1 || m_isLeaveThread) 
                            {
                            	break;
                            }
                        }
                        else if (playItem.contentType.equals("pdf")) 
                        {
                            m_showNote = false;

                            String currentPlaylistPath = m_Activity.getCurrentPlaylistFullPath() + "/" + playItem.filename;
                            File file = new File(currentPlaylistPath);
                            // prepare file access
                            if (null == file || !file.exists() || file.length() <= 0) 
                            {
                                Message message = new Message();
                                message.what = MSG_FILE_NOT_EXISTED;
                                message.obj = file.getName();
                                m_updateHandler.sendMessage(message);
                                
                                if(m_model.getTotalCount() > 1 && ++missingCount < m_model.getTotalCount())
                        		{
                        			continue;
                        		}
                        		else
                        		{
                        			break;
                        		}
                            }

                            Message message = new Message();
                            message.what = MSG_PLAY_PDF;
                            message.obj = currentPlaylistPath;
                            m_updateHandler.sendMessage(message);

                            // Each page stays up for the item's duration; a value of 0 makes each
                            // wait last until a notify.
                            int delay_time = playItem.duration * 1000;
                            
                            int pageNum = 0;
                            int totalPages = 0;
                            // Example with a three-page PDF among several items: after each wait
                            // pageNum becomes 1 and then 2, and both pages are shown; at 3 the
                            // document is closed and the loop ends. A single-item playlist goes
                            // back to page 0 and keeps cycling.
                            while (true) 
                            {
	                        	synchronized (m_sync_section_object) 
			                	{
			                		m_sync_section_object.wait(delay_time);
			                	}
	                            // A stop during a page wait closes the PDF through the handler
	                            // before the thread leaves.
	                            if (m_isLeaveThread) 
	                            {

	                                Message msg = new Message();
	                                msg.what = MSG_CLOSE_PDF;
	                                m_updateHandler.sendMessage(msg);
	                                break;
	                            } 
	                            
                            	pageNum++;
                            	
                                // The page count is read from the shared document opened by the
                                // handler for this item.
                                totalPages = m_doc.GetPageCount();;
                                Log.i(LOG_TAG, "pageNumber:" + pageNum + " totalPage:" + totalPages);
                            	if (pageNum < totalPages)
                            	{
                                    Message msg = new Message();
                                    msg.what = MSG_PDF_SET_PAGE;
                                    msg.arg1 = pageNum;
                                    m_updateHandler.sendMessage(msg);
                            	}
                                else if (m_model.getTotalCount() == 1)
                                {
                                    Message msg = new Message();
                                    msg.what = MSG_PDF_SET_PAGE;
                                    msg.arg1 = 0;
                                    m_updateHandler.sendMessage(msg);
                                    // single item: show the pages again from the first one
                                    pageNum = 0;
                                }
                            	else
                            	{
                                    Message msg = new Message();
                                    msg.what = MSG_CLOSE_PDF;
                                    m_updateHandler.sendMessage(msg);
                            		break;
                            	}
                            }

                            Log.e(LOG_TAG, "$$$playItem.filename:" + playItem.filename);
                            Log.e(LOG_TAG, "$$$playItem.duration:" + playItem.duration);

                            // A single PDF item ends the thread only through the leave flag, since
                            // its page loop otherwise cycles forever.
                            if (m_model.getTotalCount() <= 1 || m_isLeaveThread) 
                            {
                            	break;
                            }
                        }
                    } 
                    catch (Exception e) 
                    {
                        // Any exception, including an interrupted wait, frees the prefetched and
                        // shown bitmaps; the loop then goes on to the end-of-pass step.
                        e.printStackTrace();
                        if (null != m_nextBmp) {
                            m_nextBmp.recycle();
                            m_nextBmp = null;
                        }
                        if (null != m_newBitmap) {
                            m_newBitmap.recycle();
                            m_newBitmap = null;
                        }
                    }
                    
                    // all reset to first
                    if (index == m_model.getTotalCount() - 1)
                    {
                		// After the last item, a slave in a group that starts from the master
                		// waits up to one second for restartThread's notify unless it already
                		// came; the master pauses 500 ms.
                		if (!sync.isMaster()) 
                		{
                    		if (sync.groupName().length() > 0 && sync.startFromMaster() && m_isNotify != true)
                    		{
		                	Log.i(LOG_TAG, "slave first go to end, wait master notify section_index:" + m_section_index);
                    			synchronized (m_sync_section_object) 
			                	{
			                		 try {
										m_sync_section_object.wait(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
			                	}
                    		}
						}
                		else
                		{
                    		try {
    							Thread.sleep(500);
    						} catch (InterruptedException e) {
    							e.printStackTrace();
    						}
                		}
                    }
                    // Cleared each pass so only a restart that came during this pass skips the
                    // slave wait.
                    m_isNotify = false;
                    missingCount = 0;
                }
                Log.i(LOG_TAG, "###################################leave thread");
            }

        };

        m_playbackThread.start();

        m_is_getting_screenshot = false;

        return view;
    }
	
	/**
	 * duration is the played span in milliseconds computed in onPrepared.
	 */
	private void delayStopVideo(long duration) 
	{
		Log.i(LOG_TAG, "delayStopVideo duration:" + duration);
        mDelayStopVideoHandler.postDelayed(mDelayStopVideoRunnable, duration);
    }
	
	/**
	 * Only a playing video is stopped; a paused one is left as it is.
	 */
	protected void stopVideo() 
	{
		Log.i(LOG_TAG, "stopVideo m_videoView:" + m_videoView);
		if (m_videoView != null)
		{
			Log.i(LOG_TAG, "stopVideo m_videoView.isPlaying():" + m_videoView.isPlaying());
			if (m_videoView.isPlaying()) 
			{
	            Log.i(LOG_TAG, "stopVideo");
				m_videoView.stopPlayback();
			}
		}
	}
	
    /**
     * Frees the next, shown and rotated bitmaps on a new thread and keeps that thread in
     * m_recycleThread, so getNextBitmap can join it before decoding.
     */
    public void recycleBmps()
    {
    	m_recycleThread = new Thread()
    	{
    		public void run()
    		{
                if (null != mNextBmp) 
                {
                	mNextBmp.recycle();
                	mNextBmp = null;
                }
                if (null != m_newBitmap) 
                {
                	m_newBitmap.recycle();
                	m_newBitmap = null;
                }
                
                if (null != m_rotate_bmp) 
                {
                	m_rotate_bmp.recycle();
                	m_rotate_bmp = null;
                }
    		}
    	};
    	m_recycleThread.start();

    }
    
    
    /**
     * Decodes the picture after the current one on a new thread into mNextBmp, sized to the
     * section's layout. When orientation detection is on and the EXIF tag asks for it, it also
     * makes a rotated copy in m_rotate_bmp. Non-picture items leave the bitmaps alone, and
     * displayPhoto consumes the result.
     */
    public void getNextBitmap()
    {
        new Thread()
        {
            public void run() 
            {
            	// Joining the last recycle thread keeps this decode from racing with the freeing
            	// of the bitmaps it replaces.
            	Thread recycleThread = m_recycleThread;
            	if (recycleThread != null)
            	{
            		try
            		{
            			recycleThread.join();
            		}
            		catch (InterruptedException e)
            		{
            			e.printStackTrace();
            		}
            	}
            	// getNextPlayingItem looks at the coming item; the playback thread still gets it
            	// from getNextItem.
            	PlayItem playItem = m_model.getNextPlayingItem();
            	Log.i(LOG_TAG, "getNextBitmap playItem name:" + playItem.filename);
            	
                if (playItem.contentType.equals("picture"))
                {
                    String currentPlaylistPath = m_Activity.getCurrentPlaylistFullPath() + "/" + playItem.filename;
                    
            		decodeOpts = new BitmapFactory.Options();
            		decodeOpts.inJustDecodeBounds = true;
            		decodeOpts.inTempStorage = imageBytes;
            		// The first pass only fills outWidth and outHeight; the old next-bitmap is
            		// offered for reuse on the real decode.
            		decodeOpts.inBitmap = mNextBmp;
            		BitmapFactory.decodeFile(currentPlaylistPath, decodeOpts);
            		// The sample size is chosen against the section's size from setProperties.
            		decodeOpts.inSampleSize = calculateInSampleSize(decodeOpts, m_layoutParam.width, m_layoutParam.height);

            		decodeOpts.inJustDecodeBounds = false;
                    mNextBmp = BitmapFactory.decodeFile(currentPlaylistPath, decodeOpts);
                    // Shared with displayPhoto, which uses m_rotate_bmp only while this is true.
                    mNeedRotate = false;
                    if (m_detect_picture_orientation)
                    {
                        int degree = getBitmapDegree(currentPlaylistPath);
                        Log.i(LOG_TAG, "displayPhoto degree:" + degree);
                        if (degree != 0) 
                        {
                            mNeedRotate = true;
                            Matrix matrix = new Matrix(); 
                            matrix.postRotate(degree);
                            Log.i(LOG_TAG, "start rotate bmp 0");
                            // The rotated copy is a new bitmap; mNextBmp still holds the unrotated
                            // one.
                            m_rotate_bmp = Bitmap.createBitmap(mNextBmp, 0, 0, mNextBmp.getWidth(), mNextBmp.getHeight(), matrix, true);
                            Log.i(LOG_TAG, "start rotate bmp 1");
                        } 
                    }
                }
            }
        }.start();
    }
    
    /**
     * Maps the EXIF orientation tag to 90, 180 or 270; any other value, a missing tag or a read
     * error gives 0.
     */
    private int getBitmapDegree(String path) 
    {
        int degree = 0;
        try 
        {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) 
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                {
                    degree = 90;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180:
                {
                    degree = 180;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270:
                {
                    degree = 270;
                    break;
                }
            }
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        
        return degree;
    }
    
    /**
     * Puts the bitmap for the current picture in m_newBitmap and posts MSG_UPDATE_IMAGE with the
     * duration in arg1. It prefers the rotated prefetch, then the plain prefetch, and decodes the
     * file itself only when neither exists. Synchronized, so two calls do not swap bitmaps at the
     * same time.
     */
    private synchronized void displayPhoto(String file_name, int duration)
    {
    	// Example: a recycle in the decode path at 5000 ms elapsed and a call at 5600 ms give 600
    	// < 1000, so nothing is posted and the screen keeps its current picture for this item.
    	if (SystemClock.elapsedRealtime() - m_recycle_time < 1000)
    	{
    		return;
    	}
        // Both prefetch results come from getNextBitmap, which decoded the coming item into them.
        if (mNeedRotate && m_rotate_bmp != null)
        {
        	if (m_newBitmap != null)
            {
            	m_newBitmap.recycle();
            	m_newBitmap = null;
            }
        	m_newBitmap = m_rotate_bmp;
        } 
        else if(mNextBmp != null)
        {
        	if (m_newBitmap != null)
            {
            	m_newBitmap.recycle();
            	m_newBitmap = null;
            }
            
        	m_newBitmap = mNextBmp;
        	// Cleared so the shown bitmap is not offered again as inBitmap or recycled by
        	// recycleBmps through this field.
        	mNextBmp = null;
        }   	
        else
        {
	        String currentPlaylistPath = m_Activity.getCurrentPlaylistFullPath() + "/" + file_name;
	        m_pic_path = currentPlaylistPath;
	    	Log.v(LOG_TAG, "displayPhoto fullPath:" + currentPlaylistPath);

            if (m_newBitmap != null)
            {
    	        // The recycle time is recorded only on this decode path, which is the only place
    	        // the one-second guard above looks at.
    	        m_recycle_time = SystemClock.elapsedRealtime();
                m_newBitmap.recycle();
                m_newBitmap = null;
            }
            if (m_rotate_bmp != null)
            {
            	m_rotate_bmp.recycle();
            	m_rotate_bmp = null;
            }

	        File file = new File(currentPlaylistPath);
	        if (null != file && file.exists() && file.length() > 0)
	        {
		    	// The options' reuse bitmap is recycled and dropped before fresh options are made.
		    	if (decodeOpts != null)
		    	{
		    		if (decodeOpts.inBitmap != null)
		    		{
		    			decodeOpts.inBitmap.recycle();
		    			decodeOpts.inBitmap = null;
		    		}
		    		decodeOpts = null;
		    	}

		    	decodeOpts = new BitmapFactory.Options();
		    	decodeOpts.inJustDecodeBounds = true;
		    	decodeOpts.inTempStorage = imageBytes;
		    	decodeOpts.inBitmap = m_newBitmap;
		    	BitmapFactory.decodeFile(currentPlaylistPath, decodeOpts);
		    	// The bounds pass filled outWidth and outHeight, which this reads against the
		    	// section size.
		    	decodeOpts.inSampleSize = calculateInSampleSize(decodeOpts, m_layoutParam.width, m_layoutParam.height);


		    	decodeOpts.inJustDecodeBounds = false;
		        m_newBitmap = BitmapFactory.decodeFile(currentPlaylistPath, decodeOpts);

		        mNeedRotate = false;
		        // The rotated copy replaces m_newBitmap; the unrotated decode is not kept.
		        if (m_detect_picture_orientation) 
		        {
		            int degree = getBitmapDegree(currentPlaylistPath);
	                Log.i(LOG_TAG, "displayPhoto degree:" + degree);
		            if (degree != 0) 
		            {
		                mNeedRotate = true;
		                Matrix matrix = new Matrix(); 
		                matrix.postRotate(degree);
		                m_newBitmap = Bitmap.createBitmap(m_newBitmap, 0, 0, m_newBitmap.getWidth(), m_newBitmap.getHeight(), matrix, true);
		            } 
		        }
		        
		        // On the device model matched here the bitmap is scaled to fit the section while
		        // keeping its aspect ratio, by width when it is wider than the area and by height
		        // otherwise. Example: 4000 by 2000 into 1920 by 1080 gives 2.0 > 1.78, scale 0.48
		        // and 1920 by 960.
		        if(Build.MODEL.contains("C2100"))
		        {
		        	if((float)m_newBitmap.getWidth()/(float)m_newBitmap.getHeight() > (float)m_layoutParam.width/(float)m_layoutParam.height)
		        	{
		        		float scale = (float)m_layoutParam.width/(float)m_newBitmap.getWidth();
		        		m_newBitmap = Bitmap.createScaledBitmap(m_newBitmap, (int)(m_newBitmap.getWidth() * scale), (int)(m_newBitmap.getHeight() * scale), false);
		        	}
		        	else
		        	{
		        		float scale = (float)m_layoutParam.height/(float)m_newBitmap.getHeight();
		        		m_newBitmap = Bitmap.createScaledBitmap(m_newBitmap, (int)(m_newBitmap.getWidth() * scale), (int)(m_newBitmap.getHeight() * scale), false);
		        	}
		        }
	        }
        }
        // Sent even when the file was missing or the decode failed; the handler then shows
        // whatever m_newBitmap holds.
        Message msg = new Message();
        msg.what = MSG_UPDATE_IMAGE;
        msg.arg1 = duration;
        m_updateHandler.sendMessage(msg);
    }
    
	public int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		// Example: 4000 by 3000 into 1920 by 1080 gives halves 2000 and 1500. At 1 both halves
		// still reach the box, so the size doubles to 2. At 2, 1000 < 1920 stops the loop, giving
		// 2 and a 2000 by 1500 decode. An image already within the box returns 1.
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth)
		{

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth)
			{
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}
    
    /**
     * The note frame is made invisible rather than gone, so the layout keeps its space.
     */
    private void showNote() 
    {
    	Log.i(LOG_TAG, "showNote m_showNote:" + m_showNote + " m_currentNote:" + m_currentNote);
        if (m_showNote) 
        {
        	m_noteFrameLayout.setVisibility(View.VISIBLE);
        	m_noteTextView.setText(m_currentNote);
        } 
        else 
        {
        	m_noteFrameLayout.setVisibility(View.INVISIBLE);
        }
    }
    
	/**
	 * Unknown names and null fall back to CENTER_CROP; equals is called on the literal, so a null
	 * type is accepted.
	 */
	private ImageView.ScaleType getScaleTypeByString(String type)
	{
		if ("CENTER".equals(type))
		{
			return ImageView.ScaleType.CENTER;
		} 
		else if ("CENTER_CROP".equals(type))
		{
			return ImageView.ScaleType.CENTER_CROP;
		} 
		else if ("CENTER_INSIDE".equals(type))
		{
			return ImageView.ScaleType.CENTER_INSIDE;
		} 
		else if ("FIT_CENTER".equals(type))
		{
			return ImageView.ScaleType.FIT_CENTER;
		} 
		else if ("FIT_END".equals(type))
		{
			return ImageView.ScaleType.FIT_END;
		} 
		else if ("FIT_START".equals(type))
		{
			return ImageView.ScaleType.FIT_START;
		} 
		else if ("FIT_XY".equals(type))
		{
			return ImageView.ScaleType.FIT_XY;
		}
		
		return ImageView.ScaleType.CENTER_CROP;
	}
	
    /**
     * Rounds the initial size up to a power of two when it is at most 8, and up to a multiple of 8
     * above that. Example: 3 becomes 4, 8 stays 8, 9 becomes 16 and 17 becomes 24.
     */
    private int computeSampleSize(BitmapFactory.Options options, int candidateW, int candidateH)
    {
        int initialSize = computeInitialSampleSize(options, candidateW, candidateH);
        int roundedSize;
        if (initialSize <= 8)
        {
            roundedSize = 1;
            while (roundedSize < initialSize)
            {
                roundedSize <<= 1;
            }
        } 
        else 
        {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }
    
    /**
     * -1 means no limit for either argument. lowerBound is the smallest factor that brings the
     * pixel count under maxNumOfPixels. upperBound is the largest factor that keeps both sides at
     * least minSideLength, or 128 without a side limit.
     */
    private int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        // Example: 3000 by 2000 with a cap of 2,097,152 gives ceil(1.69) = 2.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

        if (upperBound < lowerBound)
        {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        // With only the pixel cap set, as in m_last_frame_runnable, lowerBound is the result.
        if ((maxNumOfPixels == -1) && (minSideLength == -1))
        {
            return 1;
        } 
        else if (minSideLength == -1) 
        {
            return lowerBound;
        } 
        else 
        {
            return upperBound;
        }
    }
    
	/**
	 * Held under the section lock so the notify below wakes a thread waiting on a picture, a PDF
	 * page or the end-of-list wait. The semaphore is released only when a video or an mp3 is
	 * actually playing.
	 */
	public void restartThread()
	{
		synchronized (m_sync_section_object) 
		{
			// The pending end-time stop, still-image load and still-image show are dropped so none
			// of them acts on the next item.
			m_last_frame_handler.removeCallbacks(m_last_frame_runnable);
			m_show_image_handler.removeCallbacks(m_show_image_runnable);
			mDelayStopVideoHandler.removeCallbacks(mDelayStopVideoRunnable);
			Log.i(LOG_TAG, "default fragment restartThread m_section_index:" + m_section_index);
			boolean isPlayingVideo = false;
			if (m_semVideoPlayback != null)
			{
				Log.i(LOG_TAG, "default fragment release semaphore ");
				// The mp3 player is stopped and released here, and its permit is given back at
				// once.
				if (m_bgMusicPlayer != null)
				{
					m_bgMusicPlayer.stop();
					m_bgMusicPlayer.release();
					m_bgMusicPlayer = null;
					m_is_playing_music = false;
					m_semVideoPlayback.release();
				}
				if (m_videoView != null)
				{
					// A playing video is stopped through the handler; the index is reset so the
					// list starts over at the first item.
					if (m_videoView.isPlaying())
					{
						Message message = new Message();
						message.what = MSG_STOP_VIDEO;
						m_updateHandler.sendMessage(Message.obtain(m_updateHandler,
								MSG_STOP_VIDEO, null));
						m_model.resetIndex();
						isPlayingVideo = true;
				        m_isNotify = true;
						m_semVideoPlayback.release();
				        Log.i(LOG_TAG, "release video 3");
					}
				}
			}
			
			// Without a playing video the index is reset here instead, so every restart goes back
			// to the first item.
			if (!isPlayingVideo)
			{
				m_model.resetIndex();
			}
			// Tells the thread a restart came, so a slave skips its end-of-list wait on this pass.
			m_isNotify = true;
			m_sync_section_object.notify(); 
		}
	}

	/**
	 * Ends the playback thread. The leave flag is set first so the handler drops every message but
	 * the video stop, and a paused thread is woken. Under the section lock the timers are
	 * cancelled, any PDF closed, the permit given back for an mp3 or a playing video, the index
	 * reset, a timed wait woken and the bitmaps freed.
	 */
	public void stopThread()
	{
		m_isLeaveThread = true;
        // Wakes a thread waiting in the pause block so it can reach the leave flag.
        setPause(false);
		synchronized (m_sync_section_object) 
		{
			// Cancelled under the same lock the thread waits on, so no timer posted for the
			// current item fires after the stop.
			mDelayStopVideoHandler.removeCallbacks(mDelayStopVideoRunnable);
			m_last_frame_handler.removeCallbacks(m_last_frame_runnable);
			m_show_image_handler.removeCallbacks(m_show_image_runnable);
			Log.i(LOG_TAG, "default fragment stopThread ");

			// Closed directly as well as through MSG_CLOSE_PDF, since the handler may already be
			// dropping messages.
			closePdf();

			if (m_semVideoPlayback != null)
			{
				Log.i(LOG_TAG, "default fragment release semaphore ");
				// A paused mp3 is released too, and its permit lets the blocked thread leave.
				if (m_bgMusicPlayer != null)
				{
					m_bgMusicPlayer.stop();
					m_bgMusicPlayer.release();
					m_is_playing_music = false;
					m_semVideoPlayback.release();
				}
				// Cleared even when no player existed, so onResume does not restart an old player.
				m_bgMusicPlayer = null;
				
				if (m_videoView != null)
				{
					if (m_videoView.isPlaying())
					{
						Message message = new Message();
						message.what = MSG_STOP_VIDEO;
						m_updateHandler.sendMessage(Message.obtain(m_updateHandler,
								MSG_STOP_VIDEO, null));
						m_semVideoPlayback.release();
				        Log.i(LOG_TAG, "release video 4");
					}
				}
			}

			
			
			// The next run of the thread starts from the first item.
			m_model.resetIndex();
        
			// Wakes a thread waiting on a picture, a PDF page or the end-of-list wait so it sees
			// the leave flag.
			m_sync_section_object.notify();

			// The bitmaps are freed on a worker thread after the views stop changing.
			recycleBmps();
			
			m_is_getting_screenshot = false;
		}
	}

	/**
	 * Sets the flag that the playback thread clears before each sync to the slaves.
	 */
	public void notifySlaveResponse() 
	{
        m_slave_responsed = true;
	}
}
