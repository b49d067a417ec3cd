package com.obnebex.novods;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obnebex.novods.model.Image_Video_Model;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * avaliable as both the background page and list regions
 */
public class RtspFrame extends FrameLayout {

    /**
     * The activity must be a PageActivity, since the constructor casts the context to it.
     */
    private static final String LOG_TAG = "RtspFrame";
    PageActivity m_Activity;
    private MediaPlayer m_player;

    private MyAbsoluteLayout.LayoutParams m_layoutParam = null;
    private Image_Video_Model m_model = null;

    Context mContext = null;
    private MyVideoView m_videoView = null;
    private Bitmap m_screenshotBitmap = null;
    private final int m_section_index;
    private boolean mHasAudioSource; // an audio source is configured for the page
    private boolean mIsAudioSource; // current section is the audio source;
    private boolean m_is_getting_screenshot;
    private boolean m_source_disconnected;
    private String m_url = "";
    private int m_last_video_position;

    Handler m_handler = new Handler();
    // restarts the stream every 10 seconds if it is no longer playing
    Runnable m_detect_connection_runnable = new Runnable() {
        @Override
        public void run() {

            // This check reschedules itself only while a video view exists. If setVideo has not
            // run by the first check, polling stops and is not posted again.
            if (m_videoView != null) {
                int position = m_videoView.getCurrentPosition();
                Log.i(LOG_TAG, "rtsp m_videoView playing: " + m_videoView.isPlaying());
                Log.i(LOG_TAG, "rtsp m_videoView position: " + position);

                if (m_videoView != null && m_videoView.isPlaying() == false) {
                    // m_url is set only with a non-empty URL, by startVideo or updateUrl, so
                    // before either this call returns without doing anything.
                    startVideo(m_url);
                }

                m_last_video_position = position;
                m_handler.postDelayed(m_detect_connection_runnable, 10000);
            }
        }
    };

    private RtspFrame instance;
    private TextView m_server_unreachable;

    /**
     * A section owns the page audio when its index as decimal text equals the audio source id,
     * e.g. section 3 matches "3". A background frame matches only "background_page".
     */
    public RtspFrame(Context context, boolean background, int section_index) {
        super(context);
        mContext = context;
        m_Activity = (PageActivity) context;

        m_section_index = section_index;
        // stopVideo clears this flag again.
        m_Activity.setPlayingVideo(true);

        mIsAudioSource = false;
        String audio_source_id = m_Activity.getAudioSource();
        mHasAudioSource = false;

        if (audio_source_id != null && audio_source_id.length() > 0)
            mHasAudioSource = true;

        Log.i(LOG_TAG, "defaultviewtypefragment section id:" + m_section_index +
                " hasAudioSource:" + mHasAudioSource);

        if (mHasAudioSource) {
            if (background == false) {
                if (("" + m_section_index).equals(audio_source_id))
                    mIsAudioSource = true;
            } else {
                if (audio_source_id.equals("background_page"))
                    mIsAudioSource = true;
            }
        }
        instance = this;

        m_server_unreachable = new TextView(context);
        m_server_unreachable.setGravity(Gravity.CENTER);
        m_server_unreachable.setText(getResources().getString(R.string.server_unrechable));
        m_server_unreachable.setTextSize(20f);
        // This stays hidden until the player reports an error, and onPrepared hides it again.
        m_server_unreachable.setVisibility(View.GONE);
        // The first connection check runs 10 s after construction.
        m_handler.postDelayed(m_detect_connection_runnable, 10000);
    }

    /**
     * getLayoutParams returns these stored params rather than the view's own, and returns null
     * until this is called.
     */
    public void setProperties(MyAbsoluteLayout.LayoutParams params, Image_Video_Model model) {
        m_layoutParam = params;
        m_model = model;
    }

    /**
     * This creates and adds a new video view on every call. The listeners are attached before
     * startVideo so that prepared and error callbacks are in place when playback begins.
     */
    public void setVideo(String rtsp_url) {
        m_videoView = new MyVideoView(mContext);


        LayoutParams fl_param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        fl_param.gravity = Gravity.CENTER;
        m_videoView.setLayoutParams(fl_param);

        m_videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Log.i(LOG_TAG, "rtsp onInfo what:" + what);
                Log.i(LOG_TAG, "rtsp onInfo extra:" + extra);
                return false;
            }
        });

        m_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                m_player = mp;

                // When an audio source is configured, only that section keeps sound and notifies
                // the activity. Without one, the volume follows the HDMI setting only if the
                // current or bottom page contains HDMI. Otherwise the player's default volume is
                // left as it is.
                if (mHasAudioSource) {
                    Log.i(LOG_TAG, "defaultviewtypefragment section id:" + m_section_index +
                            " isAudioSource:" + mIsAudioSource);
                    if (mIsAudioSource == false) {
                        mp.setVolume(0f, 0f);
                    } else {
                        m_Activity.notifyPlayVideo();
                    }
                } else {
                    boolean has_hdmi = m_Activity.getCurrentPageContainHDMI();
                    boolean bottom_has_hdmi = m_Activity.getCurrentBottomPageContainHDMI();
                    if (has_hdmi || bottom_has_hdmi) {
                        boolean is_mute = m_Activity.isHdmiAudioOn();
                        // A true result from isHdmiAudioOn mutes this stream.
                        if (is_mute)
                            mp.setVolume(0f, 0f);
                        else
                            mp.setVolume(1f, 1f);
                    }
                }

                // Looping keeps the stream from reaching completion, so the 10 s check sees it as
                // playing.
                mp.setLooping(true);
                m_server_unreachable.setVisibility(View.GONE);
            }
        });

        m_videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(LOG_TAG, "#################################### rtsp has error");
                m_server_unreachable.setVisibility(View.VISIBLE);
                // Returning true tells MediaPlayer the error was handled, so the completion
                // listener is not called.
                return true;
            }
        });
        addView(m_videoView);
        // The error text is added after the video so it draws on top of it.
        addView(m_server_unreachable);

        startVideo(rtsp_url);
    }

    /**
     * A null or empty URL is ignored and leaves m_url unchanged. Exceptions are logged and not
     * rethrown.
     */
    private void startVideo(String rtsp_url) {
        Log.i(LOG_TAG, "start play video url:" + rtsp_url);
        if (rtsp_url == null)
            return;
        if (rtsp_url.length() <= 0)
            return;
        try {
            m_url = rtsp_url;
            Log.i(LOG_TAG, "start play video");
            m_videoView.setVideoURI(Uri.parse(rtsp_url));
            m_videoView.requestFocus();
            m_videoView.start();
            Log.i(LOG_TAG, "start play video ok");
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public boolean isPlayingVideo() {
        boolean playing = false;
        if (m_videoView != null && m_videoView.isPlaying())
            playing = true;
        return playing;
    }

    @Override
    public MyAbsoluteLayout.LayoutParams getLayoutParams() {
        return m_layoutParam;
    }

    /**
     * NV21 at 1920x1080 is a 2,073,600-byte Y plane plus an interleaved VU plane of half that
     * size, 1,036,800 bytes, for 3,110,400 bytes in total.
     */
    static private final int YUV_FILE_SIZE = 1920 * 1080 * 3 / 2;//3110400

    /**
     * This returns null while another call is in progress, when the video is not playing, or when
     * the frame file has the wrong size. Each call recycles the previously returned bitmap, so
     * callers must stop using it before calling again.
     */
    public Bitmap getVideoScreenShot() {
        if (m_is_getting_screenshot == false) {
            m_is_getting_screenshot = true;
        } else
            return null;

        try {
            if (m_screenshotBitmap != null) {
                m_screenshotBitmap.recycle();
                m_screenshotBitmap = null;
            }

            if (m_videoView.isPlaying() == false) {
                m_is_getting_screenshot = false;
                return null;
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            final File file = new File("/cache/test.yuv");
            final int FILESIZE = (int) file.length();
            Log.d("Milo", "file size is " + FILESIZE);
            // Only a complete 1920x1080 NV21 frame is accepted.
            if (FILESIZE != YUV_FILE_SIZE) {
                Log.i(LOG_TAG, "YUV_FILE_SIZE is wrong");
                m_is_getting_screenshot = false;
                return null;
            }
            final byte[] buf_YUV = new byte[FILESIZE];

            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(file));
                bis.read(buf_YUV, 0, buf_YUV.length);
                bis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            ByteArrayOutputStream OutputStream = new ByteArrayOutputStream();
            YuvImage image = new YuvImage(buf_YUV, ImageFormat.NV21, 1920, 1080, null);

            // The frame becomes a Bitmap through a JPEG round trip at quality 50.
            image.compressToJpeg(new Rect(0, 0, 1920, 1080), 50, OutputStream);

            byte[] data = OutputStream.toByteArray();
            m_screenshotBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            Log.i(LOG_TAG, "get frame bmp done");
            Log.i(LOG_TAG, "get frame m_screenshotBitmap:" + m_screenshotBitmap);

            m_is_getting_screenshot = false;
            return m_screenshotBitmap;

        } catch (Exception e) {
            Log.e(LOG_TAG, "error get frame");
            e.printStackTrace();
            m_is_getting_screenshot = false;
        }
        return null;
    }

    /**
     * The seek happens only when the video is playing. The activity flag and the connection check
     * are always cleared.
     */
    public void stopVideo() {
        if (m_videoView != null && m_videoView.isPlaying()) {
            m_videoView.seekTo(0);
            m_videoView.stopPlayback();
        }
        m_Activity.setPlayingVideo(false);
        m_handler.removeCallbacks(m_detect_connection_runnable);
    }

    /**
     * The URL is switched at once only while the video is playing; otherwise a non-empty URL is
     * stored in m_url and the connection check starts it.
     */
    public void updateUrl(String url) {
        if (m_videoView != null && m_videoView.isPlaying()) {
            m_videoView.stopPlayback();
            startVideo(url);
        } else if (url != null && url.length() > 0) {
            m_url = url;
        }
    }

    /**
     * m_player is assigned in onPrepared, so this has no effect before the first prepare.
     */
    public void resumeVoice() {
        if (m_player != null) {
            m_player.setVolume(1f, 1f);
        }
    }

    public void muteVoice() {
        if (m_player != null) {
            m_player.setVolume(0f, 0f);
        }
    }

    /**
     * Unlike the constructor, only "background_page" makes this frame the source, whatever its
     * section index. Volume is applied at the next onPrepared.
     */
    public void setAudioSource(String id_str) {
        mIsAudioSource = false;
        mHasAudioSource = false;
        if (id_str != null && id_str.length() > 0) {
            mHasAudioSource = true;
        }

        Log.i(LOG_TAG, "setAudioSource section id:" + m_section_index
                + " hasAudioSource:" + mHasAudioSource);

        if (mHasAudioSource) {
            if (id_str.equals("background_page"))
                mIsAudioSource = true;
        }
    }
}
