/* Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi 1.2.2, never on Maven): the player runs inside the YouTube app, which this device lacks; initialize() reports SERVICE_MISSING. */
package com.google.android.youtube.player;

import android.content.Context;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {
	public YouTubeThumbnailView(Context context) {
		super(context);
	}

	public void initialize(String developerKey, OnInitializedListener listener) {
		listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
	}

	public interface OnInitializedListener {
		void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

		void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult error);
	}
}
