/*
 * Reads the attributes of a text region's XML element into public fields and returns the files it
 * needs. For Rich Text, only arg1, Text and the transparency flag are read. Every other showType
 * reads colours, direction, font, speed and background image, plus the RSS or channel settings
 * chosen by contentType. Live update settings are read for all show types, and the attachment list
 * from Model finishes the call. Section calls getFontFileName and getCustomFontFileSize after
 * parseXML to decide whether a font file must also be fetched.
 */
package com.obnebex.novods.model;

import android.util.Log;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class Text_Model extends Model {
    private final String LOG_TAG = "Text_Model";
    public  static final  String ST_RICH_TEXT = "Rich Text";
    public  static final  String ST_STATIC = "Static";
    public  static final  String ST_H_SCROLLING_G1 = "Horizontal Scrolling";
    public  static final  String ST_H_SCROLLING_G2 = "Horizontal Scrolling 2";
    public  static final  String ST_V_SCROLLING = "Vertical Scrolling";
    public  static final  String ST_V_SCROLLING_STEP = "Vertical Scrolling (Step)";
    public  static final  String ST_QR_CODE = "QR Code";

    public  static final  String CONTENT_TYPE_TEXT = "Text";
    public  static final  String CONTENT_TYPE_RSS = "RSS";
    public  static final  String CONTENT_TYPE_CHANNEL = "Channel";


    public static final int LIVE_UPDATE_DISABLE = 0;
    public static final int LIVE_UPDATE_FTP = 1;
    public static final int LIVE_UPDATE_SAMBA = 2;

    public static final int LIVE_UPDATE_DROPBOX = 3;
    public static final int LIVE_UPDATE_ONEDRIVE = 4;
    public static final int LIVE_UPDATE_GOOGLEDRIVE = 5;
    public static final int LIVE_UPDATE_URL = 6;

    public String Live_Update_ID = null;
    public boolean forceBackgroundTransparent = false;

    public  String arg1 = null;
    public  String Text = null;
    public  String showType = null;
    public  String textColor = "#ffffff";
    public  String backgroundColor = "#000000";
    public  String backgroundImage = null;
    /**
     * Default built-in font; parseXML replaces it with the given name plus .ttf whenever a font or
     * customFont attribute exists.
     */
    public  String font = "Roboto-Regular.ttf";
    public  int fontSize = 32;
    public  double speedRatio = 0;
    public  String contentType = CONTENT_TYPE_TEXT;

    //RSS
    public  final  static  String DISPLAY_TYPE_RSS = "RSS";
    public  final  static  String DISPLAY_TYPE_MRSS = "MRSS";

    public  String displayType = DISPLAY_TYPE_RSS;

    public  String rssURL = "";
    public  int rssFrequency = 1;
    public  int rssDisplayCount = 3;
    public  int duration = 10;

    //Channel
    public  String channelText = "";
    public  int channelID = 1;

    public String direction = "";

    /**
     * Stays zero unless customFont_ttfSize is present, so a custom font without that attribute is
     * reported with size 0.
     */
    private long m_customFont_ttfSize;

    private String speed;
    private boolean m_isCustomFont= false;

    public int Live_Update_type = LIVE_UPDATE_DISABLE;
    public String Live_Update_path = "";
    public int Live_Update_port = 21;
    public String Live_Update_userName = "";
    public String Live_Update_password = "";
    public int Live_Update_Frequency = 15;

    public int Live_Update_Access_Way = 0;

    /**
     * Returns the .ttf file name only when the last parse took it from customFont; built-in fonts
     * return null, so no file is requested.
     */
    public String getFontFileName(){
        if(m_isCustomFont) {
            return font;
        }else{
            return null;
        }
    }

    public long getCustomFontFileSize(){
        return m_customFont_ttfSize;
    }

    public Text_Model() {
    }

    public ArrayList<FileInfo> parseXML(Element node) {
        // getAttribute returns an empty string for an absent attribute, so a missing showType
        // takes the non-rich branch rather than failing.
        showType = node.getAttribute("showType");

        if(showType.equals(ST_RICH_TEXT)){

            arg1 = node.getAttribute("arg1");
            Text = node.getAttribute("Text");

            if(node.hasAttribute("forceBackgroundTransparent")){
                forceBackgroundTransparent = node.getAttribute("forceBackgroundTransparent").equals("true");
            }
        }
        else {
            arg1 = node.getAttribute("arg1");
            Text = node.getAttribute("Text");
            textColor = node.getAttribute("textColor");
            backgroundColor = node.getAttribute("backgroundColor");
            direction = node.getAttribute("direction");

            // fontSize has no fallback here: an absent or non-numeric value throws
            // NumberFormatException.
            fontSize = Integer.parseInt(node.getAttribute("fontSize"));

            if(node.hasAttribute("font")) {
                // Parsing the same object again keeps earlier field values wherever the new
                // element lacks an attribute, and that includes the custom-font flag.
                m_isCustomFont = false;
                font = node.getAttribute("font");
                font = font + ".ttf";
            }

            // This is checked after font, so customFont wins when both exist. For example,
            // font="Roboto" and customFont="Logo" leave font as Logo.ttf and mark it custom.
            if(node.hasAttribute("customFont")) {
                m_isCustomFont = true;
                font = node.getAttribute("customFont");
                font = font + ".ttf";
            }

            if(node.hasAttribute("customFont_ttfSize")) {
                m_customFont_ttfSize = Long.parseLong(node.getAttribute("customFont_ttfSize"));
            }

            speed = node.getAttribute("speed");
            // Unknown or empty speed names map to 0.4, the same as Medium.
            speedRatio = getSpeedRatioFromString(speed);

            backgroundImage = node.getAttribute("backgroundImage");

            if(node.hasAttribute("Live_Update_ID")){
                Live_Update_ID = node.getAttribute("Live_Update_ID");
            }

            // This is read without a default, so an absent contentType becomes an empty string and
            // neither the RSS block nor the Channel block runs.
            contentType = node.getAttribute("contentType");


            if(contentType.equals(CONTENT_TYPE_RSS)){
                rssURL = node.getAttribute("rssURL");
                rssFrequency = Integer.parseInt(node.getAttribute("rssFrequency"));
                rssDisplayCount = Integer.parseInt(node.getAttribute("rssDisplayCount"));

                if(node.hasAttribute("displayType")) {
                    displayType = node.getAttribute("displayType");
                }

                // Only duration is guarded: a bad value is logged and the default of 10 is kept,
                // while a bad rssFrequency or rssDisplayCount throws.
                if(node.hasAttribute("duration")) {
                    try{
                        duration = Integer.parseInt(node.getAttribute("duration"));
                    }catch (NumberFormatException e){
                        Log.e(LOG_TAG, "convert duration NumberFormatException");
                    }
                }

            }

            if(contentType.equals(CONTENT_TYPE_CHANNEL)){
                channelText = node.getAttribute("channelText");
                channelID = Integer.parseInt(node.getAttribute("channelID"));
            }
        }

        // These optional fields keep their defaults, such as port 21 and frequency 15, when
        // absent. Path, user name and password are trimmed of surrounding whitespace, and the
        // numeric fields throw NumberFormatException on malformed text.
        if(node.hasAttribute("Live_Update_type")) {
            Live_Update_type = Integer.parseInt(node.getAttribute("Live_Update_type"));
        }

        if(node.hasAttribute("Live_Update_path")) {
            Live_Update_path = node.getAttribute("Live_Update_path").trim();
        }

        if(node.hasAttribute("Live_Update_port")) {
            Live_Update_port = Integer.parseInt(node.getAttribute("Live_Update_port"));
        }

        if(node.hasAttribute("Live_Update_userName")) {
            Live_Update_userName = node.getAttribute("Live_Update_userName").trim();
        }

        if(node.hasAttribute("Live_Update_password")) {
            Live_Update_password = node.getAttribute("Live_Update_password").trim();
        }

        if(node.hasAttribute("Live_Update_Frequency")) {
            Live_Update_Frequency = Integer.parseInt(node.getAttribute("Live_Update_Frequency"));
        }

        if(node.hasAttribute("Live_Update_Access_Way")) {
            Live_Update_Access_Way = Integer.parseInt(node.getAttribute("Live_Update_Access_Way"));
        }


        // Returns a fresh list on each call, which Section may then extend with the custom font
        // entry.
        return parseAttachmentFiles(node);
    }


    /**
     * Maps named speed levels in steps of 0.1, from Very Slow at 0.1 to Ultra Fast at 0.9. Low and
     * High are aliases for 0.1 and 0.7, and any other string, including null, falls through to
     * 0.4.
     */
    private double getSpeedRatioFromString(String speedString) {
        if("Very Slow".equals(speedString)) {
            return 0.1;
        }
        else if("Slower".equals(speedString)) {
            return 0.2;
        }
        else if("Slow".equals(speedString)) {
            return 0.3;
        }
        else if("Medium".equals(speedString)) {
            return 0.4;
        }
        else if("Fast".equals(speedString)) {
            return 0.5;
        }
        else if("Faster".equals(speedString)) {
            return 0.6;
        }
        else if("Very Fast".equals(speedString)) {
            return 0.7;
        }
        else if("Super Fast".equals(speedString)) {
            return 0.8;
        }
        else if("Ultra Fast".equals(speedString)) {
            return 0.9;
        }
        else if("Low".equals(speedString)) {
            return 0.1;
        }
        else if("High".equals(speedString)) {
            return 0.7;
        }
        return 0.4;
    }


}
