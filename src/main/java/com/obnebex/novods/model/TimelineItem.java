/*
 * Pairs a page ID with a duration; RT_Model fills in page from the ID.
 */
package com.obnebex.novods.model;

public class TimelineItem {
	public Page page = null;
	public String pageID = null;
	public int duration = 0;
}
