/*
 * Holds one parsed MediaItem's source, note, durations and file size.
 */
package com.obnebex.novods.model;

public class Media_Item {
    public String src = null;
    public String note = null;
    public int duration = 0;
    public long fileSize = 0;
    public float video_duration = 0.0f;
}
