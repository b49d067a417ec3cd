/*
 * Public, mutable fields describing one media item. FbAdapter reads source as the image URL and
 * type to pick the video badge.
 */
package com.obnebex.novods.widget.facebook;

import android.graphics.Bitmap;

import java.util.Date;

public class FbObject {
	public String id;
	public String video_source; 
	public String source; 
	public String created_time;
	public String type;
	public String message;
	public Date date;
	public Bitmap bmp;
	public int likes;
	public int width;
	public int height;
	public int media_index;
	public int media_count;
}
