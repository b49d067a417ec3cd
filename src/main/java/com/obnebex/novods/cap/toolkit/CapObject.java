package com.obnebex.novods.cap.toolkit;

import java.util.ArrayList;

/**
 * One alert as the overlay shows it: an info block with the sent time of its alert.
 */
public class CapObject {

	public String event;
	public String expires;
	public ArrayList<Area> area;
	public String description;
	public String instruction;
	public String senderName;
	public String web;
	public String severity;
	public String sent;
}
