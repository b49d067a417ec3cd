/*
 * Describes one rectangular region of a page and routes its XML to the content model that matches
 * ContentType. The constructor creates every model up front, so parseXML can be called as soon as
 * ContentType is set. Each branch returns the list of files the region needs, with a custom font
 * file appended where the model reports one. Only the model chosen by ContentType receives data;
 * the others keep their defaults.
 */
package com.obnebex.novods.model;

import android.util.Log;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class Section {
	private static final String LOG_TAG = "Section";
	
	public static final String MEDIA_TYPE = "Media";
	public static final String TEXT_TYPE = "Text";
	public static final String CONTENT_CHANNEL_TYPE = "Content Channel";
    public static final String WEB_TYPE = "Web Page";
	public static final String MISC_TYPE = "Misc";
	public static final String MISC_2_TYPE = "Misc 2";
	
	public static final String COUNTING_CAMERA_TYPE = "CountingCamera";
    public static final String HIKVISION_CAMERA_TYPE = "HikvisionCamera";

    public static final String YOUTUBE_TYPE = "Youtube";

	public int Index = 0;
	public int X = 0;
	public int Y = 0;
	public int Width = 0;
	public int Height = 0;
	/**
	 * Must be set to one of the type constants before parseXML. Matching is exact and
	 * case-sensitive, and null or unknown values fall through to the empty-list branch.
	 */
	public String ContentType = null;

	public Image_Video_Model media_model = null;
	public Text_Model text_model = null;
	public WebBrowser_Model webBrowser_model = null;
	public ContentChannelModel content_channel_model = null;
	public Misc_Model misc_model = null;
	public Misc_2_Model misc_2_model = null;
	public Counting_Camera_Model counting_camera_model = null;

	public int realHeight = 0;
	public int realWidth = 0;

	public Section() {
		media_model = new Image_Video_Model();
		text_model = new Text_Model();
		webBrowser_model = new WebBrowser_Model();
		misc_model = new Misc_Model();
		misc_2_model = new Misc_2_Model();
		content_channel_model = new ContentChannelModel();
		counting_camera_model = new Counting_Camera_Model();
	}

	public ArrayList<FileInfo> parseXML(Element node) {
		if (MEDIA_TYPE.equals(ContentType)) {
			return media_model.parseXML(node);
		}
		else if (TEXT_TYPE.equals(ContentType)) {
			ArrayList<FileInfo> files = text_model.parseXML(node);

			String fontName = text_model.getFontFileName();
			long fontSize = text_model.getCustomFontFileSize();
			Log.i(LOG_TAG, "TEXT_TYPE customFont:" + fontName);

			// The font file is listed only when the model reports a custom font; a built-in font
			// gives null and adds nothing. For example, customFont="Logo" with
			// customFont_ttfSize="40000" adds Logo.ttf of 40000 bytes.
			if ((fontName != null) && (fontName.length() > 0)) {
				FileInfo item = new FileInfo();
				item.Name = fontName;
				item.Size = fontSize;

				files.add(item);
			}

			return files;
        }
        else if (WEB_TYPE.equals(ContentType)) {
            return webBrowser_model.parseXML(node);
		}
		else if (MISC_TYPE.equals(ContentType)) {
			ArrayList<FileInfo> files = misc_model.parseXML(node);

			String fontName = misc_model.getFontFileName();
			long fontSize = misc_model.getCustomFontFileSize();

			if ((fontName != null) && (fontName.length() > 0)) {
				FileInfo item = new FileInfo();
				item.Name = fontName;
				item.Size = fontSize;

				files.add(item);
			}

			return files;
		}
		else if (MISC_2_TYPE.equals(ContentType)) {
			ArrayList<FileInfo> files = misc_2_model.parseXML(node);

			String fontName = misc_2_model.getFontFileName();
			long fontSize = misc_2_model.getCustomFontFileSize();

			if ((fontName != null) && (fontName.length() > 0)) {
				FileInfo item = new FileInfo();
				item.Name = fontName;
				item.Size = fontSize;

				files.add(item);
			}

			return files;
		}
		else if (COUNTING_CAMERA_TYPE.equals(ContentType) || HIKVISION_CAMERA_TYPE.equals(ContentType)){
			ArrayList<FileInfo> files = counting_camera_model.parseXML(node);

			String fontName = counting_camera_model.getFontFileName();
			long fontSize = counting_camera_model.getCustomFontFileSize();

			if ((fontName != null) && (fontName.length() > 0)) {
				FileInfo item = new FileInfo();
				item.Name = fontName;
				item.Size = fontSize;

				files.add(item);
			}

			return files;
		}
        else if (YOUTUBE_TYPE.equals(ContentType)) {
            // Youtube regions reuse the web browser model for parsing.
            return webBrowser_model.parseXML(node);
        }
		else if(CONTENT_CHANNEL_TYPE.equals(ContentType)){
			// The content channel model's parse result is discarded, so such regions never report
			// files to fetch.
			content_channel_model.parseXML(node);
			return new ArrayList<FileInfo>();
		}
		else {
			return new ArrayList<FileInfo>();
		}
	}
}
