package com.obnebex.novoUtils;

/**
 * One live-update channel of a playlist (a section with a Live_Update_ID) as the REST API lists
 * it.
 */
public class ChannelText {
	public String channel_id;
	/** The channel's content: text, URL, account, video ids, or "country;city" / "lat;lon" for weather. */
	public String text;
	/** 1 static, 2 horizontal scrolling, 3 vertical scrolling, 4 QR code. */
	public int text_type;
	/** A YouTube channel holding a playlist URL. */
	public boolean isPlaylist;
	/** Weather: 0 by country and city, 1 by coordinates. */
	public int weather_query_type;
}
