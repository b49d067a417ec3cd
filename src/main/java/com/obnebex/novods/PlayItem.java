package com.obnebex.novods;

/**
 * One MediaItem of a media section, built by Image_Video_Model.parseXML. Times are in seconds.
 */
public class PlayItem {
	public String contentType = null;	// "video", "pdf", "mp3" or "picture"
	public String filename = null;
	public String note = null;
	public int duration = 0;
	public float video_duration = 0;
	public String videoStartTime = null;	// "h:m:s"
	public String videoEndTime = null;
	public int video_start_time = 0;
	public int video_end_time = 0;

	public PlayItem() {
	}
}
