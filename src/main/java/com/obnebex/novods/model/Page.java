/*
 * Holds one page of a layout: its ID, background music and image, colour, audio source,
 * orientation and grid position, all fixed at construction, plus a growing list of Sections.
 * Callers build the page, then call AddSection for each region and fill in each returned Section's
 * content afterwards. getSections returns the live list, so changes made through it alter the
 * page.
 */
package com.obnebex.novods.model;

import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;

public class Page {
	final String LOG_TAG = "Page";

	private String m_id = null;
	private String m_description = null;
	private String m_backgroundMusic = null;
	/**
	 * Unlike the other strings this starts empty rather than null, but the constructor overwrites
	 * it with whatever is passed, null included.
	 */
	private String m_backgroundMusicUrl = "";
	private String m_backgroundImage = null;
	private int m_backgroundColor = 0;
	private String m_audio_source = null;
	private int m_orientation = Surface.ROTATION_0;
	private int m_row = 0;
	private int m_column = 0;

	private ArrayList<Section> m_sections = null;

	public Page(String id, String description, String backgroundMusic, String backgroundImage, int row, int column, int orientation, String audio_source,
			String backgroundMusicUrl, int backgroundColor) {
		m_id = id;
		m_description = description;
		m_backgroundMusic = backgroundMusic;
		m_backgroundMusicUrl = backgroundMusicUrl;
		m_backgroundImage = backgroundImage;
		m_backgroundColor = backgroundColor;

		m_audio_source = audio_source;
		Log.i(LOG_TAG, "Page id:" + id + " m_audio_source:" + m_audio_source);

		m_orientation = orientation;
		m_row = row;
		m_column = column;

		m_sections = new ArrayList<>();
	}

	public String getAudioSource() {
		return m_audio_source;
	}

	/**
	 * Creates, registers and returns the section so the caller can go on to parse its content with
	 * Section.parseXML. Sections keep insertion order, and index is stored as given with no check
	 * for duplicates.
	 */
	public Section AddSection(int x, int y, int width, int height, String contentType, int index) {
		Section section = new Section();
		section.Index = index;
		section.X = x;
		section.Y = y;
		section.Width = width;
		section.Height = height;
		section.ContentType = contentType;

		m_sections.add(section);

		return section;
	}

	public String ID() {
		return m_id;
	}

	public String Description() {
		return m_description;
	}

	public String BackgroundMusic() {
		return m_backgroundMusic;
	}

    public String getBackgroundMusicUrl() {
        return m_backgroundMusicUrl;
    }

	public String BackgroundImage() {
		return m_backgroundImage;
	}

	public int BackgroundColor() {
		return m_backgroundColor;
	}

	public int Orientation() {
		return m_orientation;
	}

	public int getRow() {
		return m_row;
	}

	public int getColumn() {
		return m_column;
	}

	public ArrayList<Section> getSections() {
		return m_sections;
	}
}
