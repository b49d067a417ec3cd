/* Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi 1.2.2, never on Maven): the player runs inside the YouTube app, which this device lacks; the thumbnail loader type (none is ever made). */
package com.google.android.youtube.player;

public interface YouTubeThumbnailLoader {
	void release();
}
