package com.obnebex.novods.model;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * A "Content Channel" section: the channel it shows, read from the attributes of its Content
 * element. It needs no files.
 */
public class ContentChannelModel extends Model {
	public String channelText = "";
	public int channelID = 1;

	public ArrayList<FileInfo> parseXML(Element xmlElement) {
		if (xmlElement.hasAttribute("channelText"))
			channelText = xmlElement.getAttribute("channelText");
		if (xmlElement.hasAttribute("channelID"))
			channelID = Integer.parseInt(xmlElement.getAttribute("channelID"));
		return new ArrayList<FileInfo>();
	}
}
