/* Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi 1.2.2, never on Maven): the player runs inside the YouTube app, which this device lacks; initialize() reports SERVICE_MISSING. */
package com.google.android.youtube.player;

import android.app.Fragment;
import android.util.Log;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
	private static final String LOG_TAG = "YouTubePlayerFragment";

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		Log.w(LOG_TAG, "The YouTube service is not on this device");
		listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
	}
}
