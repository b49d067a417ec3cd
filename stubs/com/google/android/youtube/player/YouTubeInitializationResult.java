/* Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi 1.2.2, never on Maven): the player runs inside the YouTube app, which this device lacks; why an initialization failed. */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	SUCCESS, SERVICE_MISSING
}
