/*
 * Plays YouTube content inside a PageActivity layout, either as a playlist ID or as a sequence of
 * single video IDs. The fragment is a process-wide singleton, and newInstance stores layout
 * parameters, the start index and the activity in static fields read later. onCreate starts the
 * player and thumbnail initialization and arms a 20 s watchdog. The player's state callbacks set
 * m_is_running, and the watchdog reads it to stop the page when nothing began loading. Mode,
 * playlist and video IDs must be set before initialization succeeds, because
 * onInitializationSuccess loads from them.
 */
package com.obnebex.novods.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.obnebex.novods.MainActivity;
import com.obnebex.novods.MyAbsoluteLayout;
import com.obnebex.novods.PageActivity;

import java.util.ArrayList;

public class YoutubeFragment extends YouTubePlayerFragment implements YouTubePlayer.OnInitializedListener, YouTubeThumbnailView.OnInitializedListener {
    private static final String LOG_TAG = "YoutubeFragment";
    /**
     * These fields are static, so every newInstance call overwrites them for the single shared
     * instance, including one that is already showing.
     */
    private static PageActivity mActivity;
    private static YoutubeFragment m_instance = null;
    public YouTubePlayer player = null;
    public String m_youtube_list;
    public boolean m_is_youtube_list;
    private static MyAbsoluteLayout.LayoutParams m_layout_param;
    private static int m_youtube_list_index;
    private boolean m_is_destroy = false;
    private ArrayList<String> m_videoIds;
    private String m_youtube_id;
    private int m_youtube_id_index;
    /**
     * Cleared by newInstance and set by onLoading, onAdStarted or onVideoStarted. The watchdog
     * reads it once, 20 s after onCreate.
     */
    private static boolean m_is_running;

    Handler m_check_running_handler = new Handler();
    /**
     * The check runs once and is not posted again. If playback never began, it logs an error on a
     * background thread and asks PageActivity to stop the current playlist. Otherwise it only
     * increments PageActivity.m_youtube_play_times.
     */
    Runnable m_check_running_runnable = new Runnable() {
        @Override
        public void run() {
            if (!m_is_running) {
                new Thread() {
                    public void run() {
                        MainActivity.instance().saveLog("LOG_ERROR", "", mActivity.getCurrentPlaylist(), "YouTube shows black screen at " + PageActivity.m_youtube_play_times, "ERROR");
                    }
                }.start();
                PageActivity.instance().handleStopAction(false, PageActivity.instance().getCurrentPlaylist(), false, false);
            } else {
                PageActivity.m_youtube_play_times++;
            }
        }
    };

    public static YoutubeFragment newInstance(MyAbsoluteLayout.LayoutParams layoutParams, int youtube_list_index, PageActivity activity) {
        Log.i(LOG_TAG, "YoutubeFragment newInstance");
        m_is_running = false;
        m_layout_param = layoutParams;
        m_youtube_list_index = youtube_list_index;
        mActivity = activity;
        // An existing instance is returned as it is, so only the static fields change. For
        // example, a second call with a new index updates m_youtube_list_index, but the fragment's
        // own player state is kept.
        if (m_instance != null) {
            return m_instance;
        } else {
            m_instance = new YoutubeFragment();
            return m_instance;
        }
    }

    private YouTubeThumbnailLoader thumbnailLoader;
    private YouTubeThumbnailView thumbnailView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "YoutubeFragment onCreate");
        m_is_destroy = false;
        m_youtube_id_index = 0;
        thumbnailView = new YouTubeThumbnailView(mActivity);
        thumbnailView.initialize("YOUR_YOUTUBE_API_KEY", this);
        initialize("YOUR_YOUTUBE_API_KEY", this);
        // Armed at creation, so the 20 s window covers player initialization as well as loading.
        m_check_running_handler.postDelayed(m_check_running_runnable, 20 * 1000);
    }

    public void onDestroy() {
        Log.i(LOG_TAG, "YoutubeFragment onDestroy");
        m_is_destroy = true;
        // The watchdog is cancelled first, so it cannot call into a page that is being torn down.
        m_check_running_handler.removeCallbacks(m_check_running_runnable);
        if (thumbnailLoader != null) {
            thumbnailLoader.release();
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    public void setVideoList(String video_list) {
        Log.i(LOG_TAG, "YoutubeFragment setVideoList:" + video_list + " player:" + player);
        // A null argument keeps the previous playlist ID instead of clearing it.
        if (video_list != null) {
            m_youtube_list = video_list;
        }
    }

    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youtube_player, boolean wasRestored) {
        Log.i(LOG_TAG, "YoutubeFragment onInitializationSuccess restored:" + wasRestored + " m_is_youtube_list:" + m_is_youtube_list + " m_is_destroy:" + m_is_destroy);
        player = youtube_player;
        // Nothing is set up for a restored player or after onDestroy. The m_is_destroy check
        // covers an initialization that finishes after the fragment was destroyed.
        if (!wasRestored && !m_is_destroy) {
            mActivity.forceStopBackgroundMusic();
            // The view is raised above sibling views and resized to the stored layout parameters,
            // so that it covers the area given to newInstance or setPropertie.
            m_instance.getView().bringToFront();
            m_instance.getView().setLayoutParams(m_layout_param);
            youtube_player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
            youtube_player.setShowFullscreenButton(false);
            youtube_player.setPlaybackEventListener(new MyPlaybackEventListener());
            youtube_player.setPlaylistEventListener(new MyPlaylistEventListener());
            youtube_player.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
                @Override
                public void onLoading() {
                    Log.i(LOG_TAG, "m_youtube_player onLoading");
                    m_is_running = true;
                }

                @Override
                public void onLoaded(String s) {
                    Log.i(LOG_TAG, "m_youtube_player onLoaded");
                }

                @Override
                public void onAdStarted() {
                    Log.i(LOG_TAG, "m_youtube_player onAdStarted");
                    m_is_running = true;
                }

                @Override
                public void onVideoStarted() {
                    Log.i(LOG_TAG, "m_youtube_player onVideoStarted");
                    m_is_running = true;
                }

                @Override
                public void onVideoEnded() {
                    Log.i(LOG_TAG, "m_youtube_player onVideoEnded");
                    // In single-video mode the next ID is loaded here. Playlist endings are
                    // handled by MyPlaylistEventListener.
                    if (!m_is_youtube_list) {
                        loadYoutube(true);
                    }
                }

                @Override
                public void onError(YouTubePlayer.ErrorReason errorReason) {
                    Log.i(LOG_TAG, "m_youtube_player onError:" + errorReason.toString());
                    final String error_reason = errorReason.toString();
                    // The log is written off the UI thread. For a single video it names the last
                    // ID sent by loadYoutube, and for a list it names the playlist ID.
                    new Thread() {
                        public void run() {
                            if (!m_is_youtube_list) {
                                MainActivity.instance().saveLog("LOG_ERROR", "", mActivity.getCurrentPlaylist(), "Play Youtube video_id:" + m_youtube_id + " " + error_reason, "ERROR");
                            } else {
                                MainActivity.instance().saveLog("LOG_ERROR", "", mActivity.getCurrentPlaylist(), "Play Youtube playlist_id:" + m_youtube_list + " " + error_reason, "ERROR");
                            }
                        }
                    }.start();
                    // Only these two reasons stop the page, and the watchdog is removed first so
                    // the stop is not triggered twice. Other errors are only logged.
                    if (error_reason.equals("INTERNAL_ERROR") || error_reason.equals("UNEXPECTED_SERVICE_DISCONNECTION")) {
                        m_check_running_handler.removeCallbacks(m_check_running_runnable);
                        PageActivity.instance().handleStopAction(false, PageActivity.instance().getCurrentPlaylist(), false, false);
                    }
                }
            });
            if (m_is_youtube_list) {
                Log.i(LOG_TAG, "m_youtube_list_index:" + m_youtube_list_index);
                youtube_player.loadPlaylist(m_youtube_list, m_youtube_list_index, 0);
            } else {
                loadYoutube(false);
            }
        }
    }

    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        Log.i(LOG_TAG, "YoutubeFragment onInitializationFailure");
        player = null;
    }

    public void setIsYoutubeList(boolean is_youtube_list) {
        Log.i(LOG_TAG, "YoutubeFragment setIsYoutubeList is_youtube_list:" + is_youtube_list);
        m_is_youtube_list = is_youtube_list;
    }

    /**
     * A null or empty argument still replaces m_videoIds with an empty list, so loadYoutube then
     * reloads m_youtube_id.
     */
    public void setVideoIds(ArrayList<String> videoIds) {
        Log.i(LOG_TAG, "YoutubeFragment setVideoIds videoIds:" + videoIds + " videoIds size" + (videoIds == null ? 0 : videoIds.size()));
        m_videoIds = new ArrayList<String>();
        if (videoIds != null && videoIds.size() > 0) {
            for (int i = 0; i < 1000000; i++) {
                for (String item : videoIds) {
                    m_videoIds.add(item);
                }
            }
        }
    }

    public void setPropertie(MyAbsoluteLayout.LayoutParams layoutParams) {
        m_layout_param = layoutParams;
    }

    /**
     * Single-video mode goes round the IDs in order. For example, with 3 IDs and the index at 2,
     * it plays the third ID, the index becomes 3, and since 3 >= 3 it wraps to 0. Playlist mode
     * with is_end false loads from the stored index, and with is_end true it plays the next item
     * or starts again at 0.
     */
    public void loadYoutube(boolean is_end) {
        Log.i(LOG_TAG, "loadYoutube:" + m_is_youtube_list);
        if (!m_is_youtube_list) {
            // m_videoIds is only created by setVideoIds, so that call must come before the first
            // load in single-video mode.
            if (m_videoIds.size() > 0) {
                Log.i(LOG_TAG, "loadYoutube m_youtube_id_index:" + m_youtube_id_index);
                m_youtube_id = m_videoIds.get(m_youtube_id_index);
                player.loadVideo(m_youtube_id);
                m_youtube_id_index++;
                if (m_youtube_id_index >= m_videoIds.size()) {
                    m_youtube_id_index = 0;
                }
            } else {
                player.loadVideo(m_youtube_id);
            }
        } else {
            Log.i(LOG_TAG, "loadYoutube :" + m_youtube_list + " isEnd:" + is_end + " m_youtube_list_index:" + m_youtube_list_index);
            if (!is_end) {
                player.loadPlaylist(m_youtube_list, m_youtube_list_index, 0);
            } else {
                if (player.hasNext()) {
                    Log.i(LOG_TAG, "loadYoutube has next");
                    player.next();
                } else {
                    Log.i(LOG_TAG, "loadYoutube start from 0");
                    player.loadPlaylist(m_youtube_list, 0, 0);
                }
            }
        }
    }

    @Override
    public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoader) {
        Log.i(LOG_TAG, "onInitializationSuccess YouTubeThumbnailView");
        thumbnailLoader = youTubeThumbnailLoader;
    }

    @Override
    public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {
        Log.i(LOG_TAG, "onInitializationFailure YouTubeThumbnailView");
    }

    /**
     * The player is released and initialization starts again, so onInitializationSuccess runs
     * again and reloads from the current mode and lists.
     */
    public void reload() {
        player.release();
        initialize("YOUR_YOUTUBE_API_KEY", this);
    }

    private final class MyPlaylistEventListener implements YouTubePlayer.PlaylistEventListener {
        @Override
        public void onPrevious() {
        }

        @Override
        public void onNext() {
        }

        /**
         * Wraps a finished playlist around through loadYoutube(true), which restarts at index 0
         * when there is no next item.
         */
        @Override
        public void onPlaylistEnded() {
            Log.i(LOG_TAG, "YoutubeFragment onPlaylistEnded");
            if (m_is_youtube_list) {
                loadYoutube(true);
            }
        }
    }

    private final class MyPlaybackEventListener implements YouTubePlayer.PlaybackEventListener {

        /**
         * Both strings are only assigned inside this listener. Apart from onStopped, which also
         * logs, the callbacks just record the state.
         */
        String playbackState = "NOT_PLAYING";
        String bufferingState = "";

        @Override
        public void onPlaying() {
            playbackState = "PLAYING";
        }

        @Override
        public void onBuffering(boolean isBuffering) {
            bufferingState = isBuffering ? "(BUFFERING)" : "";
        }

        @Override
        public void onStopped() {
            playbackState = "STOPPED";
            Log.i(LOG_TAG, "####################youtube video onStopped");
        }

        @Override
        public void onPaused() {
            playbackState = "PAUSED";
        }

        @Override
        public void onSeekTo(int newPositionMillis) {
        }
    }
}
