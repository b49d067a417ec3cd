/* Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi 1.2.2, never on Maven): the player runs inside the YouTube app, which this device lacks; the player type and its listeners (no player is ever made). */
package com.google.android.youtube.player;

public interface YouTubePlayer {
	void release();

	void setPlayerStyle(PlayerStyle style);

	void setShowFullscreenButton(boolean show);

	void setPlaybackEventListener(PlaybackEventListener listener);

	void setPlaylistEventListener(PlaylistEventListener listener);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	void loadPlaylist(String playlistId, int startIndex, int timeMillis);

	void loadVideo(String videoId);

	boolean hasNext();

	void next();

	enum PlayerStyle {
		DEFAULT, MINIMAL, CHROMELESS
	}

	enum ErrorReason {
		INTERNAL_ERROR, UNEXPECTED_SERVICE_DISCONNECTION, UNKNOWN
	}

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
	}

	interface PlayerStateChangeListener {
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	interface PlaylistEventListener {
		void onPrevious();

		void onNext();

		void onPlaylistEnded();
	}

	interface PlaybackEventListener {
		void onPlaying();

		void onPaused();

		void onStopped();

		void onBuffering(boolean isBuffering);

		void onSeekTo(int newPositionMillis);
	}
}
