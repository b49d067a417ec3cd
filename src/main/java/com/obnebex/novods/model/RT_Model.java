/*
 * Holds a whole playback schedule: the pages, an ordered timeline of TimelineItems that name pages
 * by ID, a looping flag, orientation, playlist name and an optional bottom page. getTimelineItem
 * resolves an item's page only when it is fetched, by matching IDs against the pages, so pages
 * should be added before items are fetched.
 */
package com.obnebex.novods.model;

import android.view.Surface;

import java.util.ArrayList;

public class RT_Model {
	private ArrayList<Page> m_pages = null;
	private ArrayList<TimelineItem> m_timeline = null;
	private boolean m_looping = false;
	private int m_orientation = Surface.ROTATION_0;
	private String m_playlist = null;
    private Page m_bottom_page = null;

	public RT_Model() {
		m_pages = new ArrayList<Page>();
		m_timeline = new ArrayList<TimelineItem>();
	}

	public ArrayList<Page> Pages() {
		return m_pages;
	}

	public ArrayList<TimelineItem> Timeline() {
		return m_timeline;
	}
	
	/**
	 * Any index at or past the end falls back to item 0, so index 5 of a 3-item timeline returns
	 * the first item. A negative index or an empty timeline throws IndexOutOfBoundsException. The
	 * resolved page is written back into the shared item.
	 */
	public TimelineItem getTimelineItem(int index) {
		if (index < m_timeline.size()) {
            TimelineItem item = m_timeline.get(index);
            item.page = getPageByID(item.pageID);
            return item;
        }
        else {
            TimelineItem item = m_timeline.get(0);
            item.page = getPageByID(item.pageID);
            return item;
        }

	}
	
	public String Playlist() {
		return m_playlist;
	}
	
	public void setPlaylist(String playlist) {
		m_playlist = playlist;
	}
	
	public int Timeline_Items_Size() {
		return m_timeline.size();
	}

	public boolean TimelineLooping() {
		return m_looping;
	}
	
	public void setTimelineLooping(boolean looping) {
		m_looping = looping;
	}

	public int Orientation() {
		return m_orientation;
	}
	
	public void setOrientation(int orientation) {
		m_orientation = orientation;
	}	

	public void addPage(Page page) {
		m_pages.add(page);
	}

	public void addTimelineItem(TimelineItem item) {
		m_timeline.add(item);
	}

	private Page getPageByID(String id) {
		for (int i = 0; i < m_pages.size(); i++) {
			Page item = m_pages.get(i);
			if (item.ID().equals(id)) {
				return item;
			}
		}
		return null;
	}

    public void setBottomPage(Page bottom_page) {
        m_bottom_page = bottom_page;
    }

    public Page getBottomPage() {
        return m_bottom_page;
    }

}
