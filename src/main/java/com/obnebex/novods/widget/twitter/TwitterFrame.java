package com.obnebex.novods.widget.twitter;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Holds the tweet record that TwitterAdapter lists. (The Twitter section itself is
 * widget/TwitterListView.)
 */
public class TwitterFrame {

	/** One tweet: author, time, text, media image URLs and the loaded first media image. */
	public static class TwitterRow {
		public String name;
		public String screen_name;
		public String profile_image_url;
		public String created_at;
		public String text;
		public ArrayList<String> mediaList = new ArrayList<String>();
		public Bitmap mediaBmp;
	}
}
