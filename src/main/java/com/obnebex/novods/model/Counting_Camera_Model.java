package com.obnebex.novods.model;

import com.obnebex.novods.widget.counting_camera.CameraSetting;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Settings of a people-counting camera section (CountingCamera, HikvisionCamera), read from the
 * attributes of its Content element, which are named after the fields below; each camera is a
 * child element CameraSetting with attributes url, account, password and ruleName.
 */
public class Counting_Camera_Model extends Model {
	/** "default_value", "reset_time_with_default_value" or "query_camera_start_time". */
	public String calculateMethod = "default_value";
	public int defaultValue = 0;
	/** Time of day "HH:mm:ss" at which the count goes back to defaultValue. */
	public String resetTime = "";
	/** Time of day "HH:mm:ss" from which the camera's own count is queried. */
	public String startTimeOfQueryCamera = "";
	public int maxCount = 0;
	public String maximumCapacity = "";
	public String textOfCanEnter = "";
	public String textOfCanNotEnter = "";
	public String textOfFull = "";
	public String font = "Roboto-Regular.ttf";
	public String textColor = "#ffffff";
	public String backgroundColor = "";
	public String backgroundImage = "";
	public ArrayList<CameraSetting> cameraSettingArrayList = new ArrayList<>();
	private boolean m_isCustomFont = false;
	private long m_customFont_ttfSize;

	public ArrayList<FileInfo> parseXML(Element xmlElement) {
		calculateMethod = attribute(xmlElement, "calculateMethod", calculateMethod);
		if (xmlElement.hasAttribute("defaultValue"))
			defaultValue = Integer.parseInt(xmlElement.getAttribute("defaultValue"));
		resetTime = attribute(xmlElement, "resetTime", resetTime);
		startTimeOfQueryCamera = attribute(xmlElement, "startTimeOfQueryCamera", startTimeOfQueryCamera);
		if (xmlElement.hasAttribute("maxCount"))
			maxCount = Integer.parseInt(xmlElement.getAttribute("maxCount"));
		maximumCapacity = attribute(xmlElement, "maximumCapacity", maximumCapacity);
		textOfCanEnter = attribute(xmlElement, "textOfCanEnter", textOfCanEnter);
		textOfCanNotEnter = attribute(xmlElement, "textOfCanNotEnter", textOfCanNotEnter);
		textOfFull = attribute(xmlElement, "textOfFull", textOfFull);
		textColor = attribute(xmlElement, "textColor", textColor);
		backgroundColor = attribute(xmlElement, "backgroundColor", backgroundColor);
		backgroundImage = attribute(xmlElement, "backgroundImage", backgroundImage);
		// customFont is read after font, so it wins when both are present.
		if (xmlElement.hasAttribute("font")) {
			m_isCustomFont = false;
			font = xmlElement.getAttribute("font") + ".ttf";
		}
		if (xmlElement.hasAttribute("customFont")) {
			m_isCustomFont = true;
			font = xmlElement.getAttribute("customFont") + ".ttf";
		}
		if (xmlElement.hasAttribute("customFont_ttfSize"))
			m_customFont_ttfSize = Long.parseLong(xmlElement.getAttribute("customFont_ttfSize"));

		cameraSettingArrayList = new ArrayList<>();
		NodeList cameras = xmlElement.getElementsByTagName("CameraSetting");
		for (int i = 0; i < cameras.getLength(); i++) {
			Element camera = (Element) cameras.item(i);
			CameraSetting setting = new CameraSetting();
			setting.url = camera.getAttribute("url");
			setting.account = camera.getAttribute("account");
			setting.password = camera.getAttribute("password");
			setting.ruleName = camera.getAttribute("ruleName");
			cameraSettingArrayList.add(setting);
		}
		return parseAttachmentFiles(xmlElement);
	}

	/** The custom font file name, or null when the font is a built-in one. */
	public String getFontFileName() {
		return m_isCustomFont ? font : null;
	}

	/** 0 when customFont_ttfSize was not given. */
	public long getCustomFontFileSize() {
		return m_customFont_ttfSize;
	}

	private static String attribute(Element e, String name, String value) {
		return e.hasAttribute(name) ? e.getAttribute(name) : value;
	}
}
