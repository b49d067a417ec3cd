package com.obnebex.novods.cap.toolkit;

import org.w3c.dom.Element;

import java.util.ArrayList;

/**
 * One info block of a CAP alert. Fields absent from the XML stay null.
 */
public class Info {

	public String event;
	public String urgency;
	public String severity;
	public String certainty;
	public String effective;
	public String expires;
	public String senderName;
	public String headline;
	public String description;
	public String instruction;
	public String web;
	public ArrayList<Area> area = new ArrayList<Area>();

	Info(Element element) {
		for (Element e : CapDocument.children(element)) {
			String n = CapDocument.name(e);
			String t = CapDocument.text(e);
			if (n.equals("event"))
				event = t;
			else if (n.equals("urgency"))
				urgency = t;
			else if (n.equals("severity"))
				severity = t;
			else if (n.equals("certainty"))
				certainty = t;
			else if (n.equals("effective"))
				effective = t;
			else if (n.equals("expires"))
				expires = t;
			else if (n.equals("senderName"))
				senderName = t;
			else if (n.equals("headline"))
				headline = t;
			else if (n.equals("description"))
				description = t;
			else if (n.equals("instruction"))
				instruction = t;
			else if (n.equals("web"))
				web = t;
			else if (n.equals("area"))
				area.add(new Area(e));
		}
	}
}
