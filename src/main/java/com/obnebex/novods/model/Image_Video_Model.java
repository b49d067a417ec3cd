/*
 * Turns one XML element into slideshow settings, a list of Media_Item records and a parallel
 * playlist of PlayItem entries, and returns the names and sizes of every file the element refers
 * to. A single cursor, m_currIdx, walks the playlist in a circle: getNextItem returns the entry at
 * the cursor and then advances it, and the other methods peek at that position, step it back or
 * search forward for picture entries. parseXML must run before any navigation call, because
 * several of those methods index the playlist directly and throw on an empty one. Each entry's
 * content type comes from a substring test on its file extension.
 */
package com.obnebex.novods.model;

import android.annotation.SuppressLint;
import android.util.Log;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.PlayItem;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Image_Video_Model extends Model {
    private static final String LOG_TAG = "Image_Video_Model";
    public static final String CONTENT_NAME_VIDEO = "video";
    public static final String CONTENT_NAME_PICTURE = "picture";
    public static final String CONTENT_NAME_PDF = "pdf";
    public static final String CONTENT_NAME_MP3 = "mp3";

    public static String SHOW_TYPE_DEFAULT = "Default";
    public static String SHOW_TYPE_FLY_IN = "Fly In";
    public static String SHOW_TYPE_FADE_IN = "Fade In";
    public static String SHOW_TYPE_FLY_OUT = "Fly Out";
    public static String SHOW_TYPE_CARD_FLIP = "Card Flip";
    public static String SHOW_TYPE_ZOOM = "Zoom In";
    public static String SHOW_TYPE_KenBurnsEffect = "Ken Burns Effect";
    public static String SHOW_TYPE_ROTATE = "Rotate";
    public static String SHOW_TYPE_FLOAT_IN = "Float In";

    public int duration;
    public String isVideoFillArea;
    public String showType;
    public String scaleType;
    /**
     * These defaults stay in place when parseXML finds no matching attribute.
     */
    public boolean showArrow = true;
    public boolean isKioskMode = false;
    public boolean autoPlayInFullScreen = false;


    public static final int LIVE_UPDATE_DISABLE = 0;
    public static final int LIVE_UPDATE_FTP = 1;
    public static final int LIVE_UPDATE_USB = 1;
    public static final int LIVE_UPDATE_MICRO_SD = 2;
    public static final int LIVE_UPDATE_SAMBA = 2;
    public static final int LIVE_UPDATE_DROPBOX = 3;
    public static final int LIVE_UPDATE_ONEDRIVE = 4;
    public static final int LIVE_UPDATE_GOOGLEDRIVE = 5;


    public int Live_Update_type = 0;  //0: disable, 1: USB, 2: Samba, 3: Dropbox, 4: OneDrive, 5: Google Drive
    public int Live_Update_type_storage = 0;
    public String Live_Update_path = "";

    public int Live_Update_port = 21;
    public String Live_Update_userName = "";
    public String Live_Update_password = "";
    public int Live_Update_Frequency = 15;
    public int Live_Update_Access_Way = 0;
    public boolean Live_Update_Show_Status = true;
    public boolean Detect_Picture_Orientation = false;
    public int FloatIn_Direction = 0;

    public boolean MuteVideo = false;

    /**
     * media_Items and m_playlist are filled in the same loop, so index n in one matches index n in
     * the other.
     */
    public ArrayList<Media_Item> media_Items;
    private ArrayList<PlayItem> m_playlist;

    /**
     * Index of the entry the next getNextItem call will return; while the playlist is non-empty it
     * stays between 0 and m_totalPlayItems - 1.
     */
    private int m_currIdx;
    /**
     * Set only at the end of parseXML; the cursor methods wrap against this count rather than the
     * live list size.
     */
    private int m_totalPlayItems;


    public Image_Video_Model() {
        media_Items = new ArrayList<>();
        m_playlist = new ArrayList<>();
        m_currIdx = 0;
    }

    public void resetIndex() {
        m_currIdx = 0;
    }

    /**
     * Steps back one entry without wrapping, so a cursor already at 0 stays at 0.
     */
    public void resetLastIndex() {
        if (m_currIdx > 0)
            m_currIdx--;
    }

    /**
     * Attributes read without a presence check (duration here, duration and fileSize on each
     * MediaItem) come back as an empty string when absent, and parseInt then throws
     * NumberFormatException, which ends the parse.
     */
    public ArrayList<FileInfo> parseXML(Element eElement) {
        ArrayList<FileInfo> tmpFileNameList = new ArrayList<>();


        // Boolean.parseBoolean gives true only for "true" in any letter case; any other present
        // value sets the flag to false.
        if (eElement.hasAttribute("MuteVideo")) {
            String strMuteVideo = eElement.getAttribute("MuteVideo");
            this.MuteVideo = Boolean.parseBoolean(strMuteVideo);
        }

        this.isVideoFillArea = eElement
                .getAttribute("isVideoFillArea");
        this.showType = eElement.getAttribute("showType");
        this.scaleType = eElement.getAttribute("scaleType");
        this.duration = Integer.parseInt(eElement.getAttribute("duration"));

        if (eElement.hasAttribute("showArrow")) {
            String strShowArrow = eElement.getAttribute("showArrow");
            this.showArrow = Boolean.parseBoolean(strShowArrow);
        }
        if (eElement.hasAttribute("isKioskMode")) {
            String strIsKioskMode = eElement.getAttribute("isKioskMode");
            this.isKioskMode = Boolean.parseBoolean(strIsKioskMode);
        }
        if (eElement.hasAttribute("autoPlayInFullScreen")) {
            String strAutoPlayInFullScreen = eElement.getAttribute("autoPlayInFullScreen");
            this.autoPlayInFullScreen = Boolean.parseBoolean(strAutoPlayInFullScreen);
        }

        // The two type fields are reset to 0 on every call, while the other live-update fields
        // keep their earlier values when their attribute is absent.
        this.Live_Update_type = 0;
        if (eElement.hasAttribute("Live_Update_type"))
            this.Live_Update_type = Integer.parseInt(eElement.getAttribute("Live_Update_type"));

        this.Live_Update_type_storage = 0;
        if (eElement.hasAttribute("Live_Update_type_storage"))
            this.Live_Update_type_storage = Integer.parseInt(eElement.getAttribute("Live_Update_type_storage"));

        if (eElement.hasAttribute("Live_Update_path"))
            this.Live_Update_path = eElement.getAttribute("Live_Update_path").trim();
        if (eElement.hasAttribute("Live_Update_port"))
            this.Live_Update_port = Integer.parseInt(eElement.getAttribute("Live_Update_port"));
        if (eElement.hasAttribute("Live_Update_userName"))
            this.Live_Update_userName = eElement.getAttribute("Live_Update_userName").trim();
        if (eElement.hasAttribute("Live_Update_password"))
            this.Live_Update_password = eElement.getAttribute("Live_Update_password").trim();
        if (eElement.hasAttribute("Live_Update_Frequency")) {
            String strLiveUpdateFrequency = eElement.getAttribute("Live_Update_Frequency");
            this.Live_Update_Frequency = Integer.parseInt(strLiveUpdateFrequency);
        }
        if (eElement.hasAttribute("Live_Update_Access_Way")) {
            String strLiveUpdateAccessWay = eElement.getAttribute("Live_Update_Access_Way");
            this.Live_Update_Access_Way = Integer.parseInt(strLiveUpdateAccessWay);
        }
        if (eElement.hasAttribute("Live_Update_Show_Status")) {
            String strLiveUpdateShowStatus = eElement.getAttribute("Live_Update_Show_Status");
            this.Live_Update_Show_Status = Boolean.parseBoolean(strLiveUpdateShowStatus);
        }

        if (eElement.hasAttribute("Detect_Picture_Orientation")) {
            String strDetect_Picture_Orientation = eElement.getAttribute("Detect_Picture_Orientation");
            this.Detect_Picture_Orientation = Boolean.parseBoolean(strDetect_Picture_Orientation);
        }
        if (eElement.hasAttribute("FloatIn_Direction")) {
            String strFloatIn_Direction = eElement.getAttribute("FloatIn_Direction");
            this.FloatIn_Direction = Integer.parseInt(strFloatIn_Direction);
        }

        // This runs after the optional attribute is read, so the default of 15 is passed on when
        // the element has no Live_Update_Frequency.
        MainActivity.instance().setAutoUpdateFrequency(this.Live_Update_Frequency);

        // Attachment files come first in the returned list, ahead of the media files added in the
        // loop.
        tmpFileNameList.addAll(parseAttachmentFiles(eElement));

        // Go to all items in the video/image model
        NodeList nMedias = eElement.getElementsByTagName("MediaItem");
        // getElementsByTagName matches MediaItem elements at any depth below eElement, not only
        // direct children.
        int sz = nMedias.getLength();
        for (int i = 0; i < sz; i++) {
            Element eMedia = (Element) nMedias.item(i);
            Media_Item m = new Media_Item();
            m.src = eMedia.getAttribute("src");
            m.note = eMedia.getAttribute("note");
            m.duration = Integer.parseInt(eMedia.getAttribute("duration"));

            m.fileSize = Long.parseLong(eMedia.getAttribute("fileSize"));

            if (eMedia.hasAttribute("videoDuration"))
                m.video_duration = Float.parseFloat(eMedia.getAttribute("videoDuration"));

            // Neither list is cleared first, so calling parseXML twice appends a second copy of
            // the items.
            this.media_Items.add(m);

            FileInfo tmpFI = new FileInfo();
            tmpFI.Name = m.src;
            tmpFI.Size = m.fileSize;
            tmpFileNameList.add(tmpFI);

            //------------------------------------------------
            PlayItem mi = new PlayItem();
            // Video is tested first, then pdf, then mp3, and anything else counts as a picture;
            // for example "song.MP3" fails the video and pdf tests and becomes mp3.
            if (isVideo(m.src)) {
                mi.contentType = CONTENT_NAME_VIDEO;
            } else if (isPdf(m.src)) {
                mi.contentType = CONTENT_NAME_PDF;
            } else if (isMp3(m.src)) {
                mi.contentType = CONTENT_NAME_MP3;
            } else {
                mi.contentType = CONTENT_NAME_PICTURE;
            }

            mi.filename = m.src;
            mi.note = m.note;
            mi.duration = m.duration;

            if (eMedia.hasAttribute("videoDuration"))
                mi.video_duration = m.video_duration;

            if (eMedia.hasAttribute("videoStartTime")) {
                String videoStartTime = eMedia.getAttribute("videoStartTime");
                // An empty start time leaves the PlayItem's start fields at their initial values,
                // the same as an absent attribute.
                if (videoStartTime.length() > 0) {
                    mi.videoStartTime = videoStartTime;
                    mi.video_start_time = convertTimeToLong(mi.videoStartTime);
                }
            }

            if (eMedia.hasAttribute("videoEndTime")) {
                String videoEndTime = eMedia.getAttribute("videoEndTime");
                if (videoEndTime.length() > 0) {
                    mi.videoEndTime = videoEndTime;
                    mi.video_end_time = convertTimeToLong(mi.videoEndTime);
                }
            }

            m_playlist.add(mi);
        }

        m_totalPlayItems = m_playlist.size();

        return tmpFileNameList;
    }

    /**
     * Converts "H:M:S" to seconds, e.g. "01:02:03" gives 3600 + 120 + 3 = 3723; any input without
     * exactly three colon-separated parts, or with a non-numeric part, gives 0.
     */
    private int convertTimeToLong(String strTime) {
        int lResult = 0;

        if (strTime != null && strTime.length() > 0) {
            String[] arTime = strTime.split(":");

            if (arTime != null && arTime.length == 3) {
                String sHour, sMinute, sSecond;

                sHour = arTime[0];
                sMinute = arTime[1];
                sSecond = arTime[2];

                try {
                    int hour = Integer.parseInt(sHour);
                    int minute = Integer.parseInt(sMinute);
                    int second = Integer.parseInt(sSecond);
                    lResult = (hour * 3600) + (minute * 60) + second;
                } catch (NumberFormatException ne) {
                    lResult = 0;
                }
            }
        }

        return lResult;
    }

    public int getTotalCount() {
        return m_totalPlayItems;
    }


    /**
     * Counts only picture entries; video, pdf and mp3 entries are not included.
     */
    public int getImageCount() {
        int lImageCount = 0;
        for (PlayItem v : m_playlist)
            if (v.contentType.equals(CONTENT_NAME_PICTURE)) {
                lImageCount++;
            }

        return lImageCount;
    }


    /**
     * Collects only entries whose content type is picture, exactly like getImageItems.
     */
    public ArrayList<PlayItem> getImageMp3Items() {
        ArrayList<PlayItem> list = new ArrayList<>();
        for (PlayItem v : m_playlist)
            if (v.contentType.equals(CONTENT_NAME_PICTURE)) {
                list.add(v);
            }

        return list;
    }

    /**
     * Returns the playlist object itself, so a caller's changes alter the playlist but leave
     * m_totalPlayItems unchanged.
     */
    public ArrayList<PlayItem> getAllItems() {
        return m_playlist;
    }

    /**
     * An out-of-range index returns null instead of throwing.
     */
    public PlayItem getItem(int nIndex) {
        if (nIndex < m_playlist.size() && nIndex >= 0) {
            return m_playlist.get(nIndex);
        }

        return null;
    }

    /**
     * With 3 entries and the cursor at 2, this returns entry 2 and wraps the cursor to 0.
     */
    public PlayItem getNextItem() {
        PlayItem mi = null;

        Log.v(LOG_TAG, "getNextItem m_totalPlayItems:" + m_totalPlayItems);

        if (m_totalPlayItems == 0)
            return null;

        Log.v(LOG_TAG, "getNextItem m_currIdx:" + m_currIdx);

        mi = m_playlist.get(m_currIdx);
        m_currIdx++;
        if (m_currIdx >= m_totalPlayItems) {
            m_currIdx = 0;
        }

        return mi;
    }

    /* Get the next image model name */
    public String getNextPictureName() {
        // Scans forward from the cursor, wrapping past the end, for the first picture without
        // moving the cursor; if a full circle finds none, it returns the file name of the entry at
        // the cursor. An empty playlist throws here.
        PlayItem mi;
        int idx = m_currIdx;
        mi = m_playlist.get(idx);

        while (true) {
            if (!mi.contentType.equals(CONTENT_NAME_PICTURE)) {
                idx++;
                if (idx >= m_totalPlayItems)
                    idx = 0;

                mi = m_playlist.get(idx);

                if (idx == m_currIdx)
                    break;
            } else {
                break;
            }
        }


        return mi.filename;
    }

    /**
     * True when the cursor has wrapped to 0 on a playlist of two or more, which happens right
     * after getNextItem returns the last entry and also before the first call.
     */
    public boolean isLastItem() {
        return m_playlist.size() > 1 && m_currIdx == 0;
    }

    public int getIndex() {
        return m_currIdx;
    }

    public PlayItem getCurrentItem() {
        return m_playlist.get(m_currIdx);
    }

    /**
     * The cursor already points one past the entry on screen, so going back one entry means
     * stepping back two. With 5 entries: cursor 0 (showing 4) becomes 3, cursor 1 (showing 0)
     * becomes 4, and cursor 3 becomes 1; a single entry clamps to 0.
     */
    public void setPreviousItem() {
        Log.i(LOG_TAG, "setPreviousItem m_currIdx:" + m_currIdx);
        if (m_currIdx == 0) {
            m_currIdx = getTotalCount() - 2;
            if (m_currIdx < 0)
                m_currIdx = 0;
            Log.i(LOG_TAG, "setPreviousItem last m_currIdx:" + m_currIdx);
        } else if (m_currIdx == 1) {
            m_currIdx = getTotalCount() - 1;
            if (m_currIdx < 0)
                m_currIdx = 0;
            Log.i(LOG_TAG, "setPreviousItem last 1 m_currIdx:" + m_currIdx);
        } else {
            m_currIdx -= 2;
            if (m_currIdx < 0)
                m_currIdx = 0;
            Log.i(LOG_TAG, "setPreviousItem last 2 m_currIdx:" + m_currIdx);
        }
    }

    /**
     * Finds the first entry whose file name equals currImageItem, or uses index 0 if there is
     * none, then searches from the following index for a picture. The search wraps and stops when
     * it reaches the cursor position, so it can return a non-picture entry; when the name is not
     * found the search starts at 1.
     */
    public PlayItem getNextImageItem(String currImageItem) {
        PlayItem mi;

        if (m_totalPlayItems == 0)
            return null;

        int i = 0;
        for (i = 0; i < m_playlist.size(); i++) {
            if (currImageItem.equals(m_playlist.get(i).filename))
                break;
        }
        // Not found: start searching from the beginning of the playlist
        if (i >= m_playlist.size())
            i = 0;

        int idx = ++i;
        if (idx >= m_totalPlayItems)
            idx = 0;
        mi = m_playlist.get(idx);

        while (true) {
            if (!mi.contentType.equals(CONTENT_NAME_PICTURE)) {
                idx++;
                if (idx >= m_playlist.size())
                    idx = 0;

                mi = m_playlist.get(idx);

                if (idx == m_currIdx)
                    break;
            } else {
                break;
            }
        }


        return mi;
    }

    /**
     * Checks at most m_totalPlayItems entries starting at 0. With 3 entries and no pictures, the
     * counter goes 3, 2, 1, 0 and null is returned after all three have been checked.
     */
    public PlayItem getFirstImageItem() {
        PlayItem mi;

        if (m_totalPlayItems == 0)
            return null;

        int i = m_totalPlayItems;
        mi = m_playlist.get(0);

        int idx = 0;

        while (true) {
            if (!mi.contentType.equals(CONTENT_NAME_PICTURE)) {
                if (--i <= 0)
                    return null;
                idx++;
                if (idx >= m_playlist.size())
                    idx = 0;

                mi = m_playlist.get(idx);
            } else {
                break;
            }
        }

        return mi;
    }

    @SuppressLint("DefaultLocale")
    private boolean isVideo(String p_fileName) {
        // The extension is everything after the last dot; when there is no dot, lastIndexOf
        // returns -1, so the whole name is tested, and "mymp4file" counts as a video.
        String extension = p_fileName.substring(p_fileName.lastIndexOf(".") + 1, p_fileName.length());
        extension = extension.toLowerCase();

        if (extension.contains("mp4") || extension.contains("3gp") || extension.contains("wmv") || extension.contains("avi") || extension.contains("mov"))
            return true;


        return false;
    }

    private boolean isPdf(String p_fileName) {
        String extension = p_fileName.substring(p_fileName.lastIndexOf(".") + 1, p_fileName.length());
        extension = extension.toLowerCase();

        if (extension.contains("pdf"))
            return true;


        return false;
    }

    private boolean isMp3(String p_fileName) {
        String extension = p_fileName.substring(p_fileName.lastIndexOf(".") + 1, p_fileName.length());
        extension = extension.toLowerCase();

        if (extension.contains("mp3"))
            return true;


        return false;
    }

    /**
     * Looks at the entry getNextItem will return next without advancing, and reports whether it is
     * a video or an mp3.
     */
    public boolean isNextItemVideoMp3() {
        PlayItem mi = null;
        Log.v(LOG_TAG, "isNextItemVideo ");
        mi = m_playlist.get(m_currIdx);
        Log.v(LOG_TAG, "isNextItemVideo filename:" + mi.filename);
        return mi.contentType.equals(CONTENT_NAME_VIDEO) || mi.contentType.equals(CONTENT_NAME_MP3);

    }

    /**
     * Unlike resetLastIndex, this wraps from 0 to the last entry.
     */
    public void minusIndex() {
        if (m_currIdx > 0) {
            m_currIdx--;
        } else {
            m_currIdx = m_totalPlayItems - 1;
        }
    }

    /**
     * Returns the entry at the cursor without advancing it, the same one getCurrentItem returns.
     */
    public PlayItem getNextPlayingItem() {
        PlayItem item;
        int idx = m_currIdx;
        item = m_playlist.get(idx);

        return item;
    }

    /**
     * Returns the entry one past the cursor, wrapping to 0 after the last one.
     */
    public PlayItem getNextTwoPlayingItem() {
        PlayItem item;
        int idx = m_currIdx;
        idx++;
        if (idx >= m_playlist.size())
            idx = 0;

        item = m_playlist.get(idx);

        return item;
    }

    /**
     * Builds a new list on each call, holding only the picture entries in playlist order.
     */
    public ArrayList<PlayItem> getImageItems() {
        ArrayList<PlayItem> list = new ArrayList<>();
        for (PlayItem v : m_playlist)
            if (v.contentType.equals(CONTENT_NAME_PICTURE)) {
                list.add(v);
            }

        return list;
    }

}
