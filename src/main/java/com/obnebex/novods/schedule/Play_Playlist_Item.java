package com.obnebex.novods.schedule;

/**
 * Plain data holder for one playlist. exist starts false.
 */
public class Play_Playlist_Item {
	public String Playlist;
	public boolean    exist = false;	// true if this playlist is exist. 
	public long Real_Duration;  	 
	public long Duration;    
}
