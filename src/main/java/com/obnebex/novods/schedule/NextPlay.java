/*
 * Plain holder of a time, playlist, boot flag and alarm index.
 */
package com.obnebex.novods.schedule;

public class NextPlay {
	public long msTime = 0; 
	public String time = null;
	public String playlist = null;
	public boolean isBootPlay = false;
	public int AlarmIndex;
}
