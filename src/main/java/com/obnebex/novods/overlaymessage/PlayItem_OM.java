/*
 * Plain mutable holder for one play item's file, size, type and duration.
 */
package com.obnebex.novods.overlaymessage;

public class PlayItem_OM {

    public long     fileSize = -1;
    public int contentType = 0;
    public int     duration = 0;
    public String filename = null;
}
