/*
 * Reads the attributes of one XML element into the public fields that configure a web page
 * display, leaving each field's default in place when its attribute is absent. parseXML sets
 * showType before reading URL, because that value decides whether URL passes through unescapeXML.
 * It also flags YouTube playlist links found in param and keeps the default autoRefresh when the
 * attribute holds -1. It finishes by returning what parseAttachmentFiles yields for the same
 * element. unescapeXML is a static helper that expands character references and the five
 * predefined XML entities.
 */
package com.obnebex.novods.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class WebBrowser_Model extends Model
{

    public static final String WEB_SHOW_TYPE_OFFLINE = "Offline";
    public static final String WEB_SHOW_TYPE_ONLINE = "Online";

    public String URL = null;
    public String showType = WEB_SHOW_TYPE_ONLINE;
    public int autoRefresh = 31536000;
    public int displayMode = 0;
    public String param = null;
    /**
     * Set only when param is present. It is true only for a param that matches one of the YouTube
     * prefixes and also contains "list=".
     */
    public boolean m_is_youtube_list = false;

    public boolean isDesktopView = false;

    public String Live_Update_ID = null;
    public boolean Enable_Control_Panel = false;
    public boolean showAfterLoadFinished = true;
    public boolean block_pop_ups = false;
    public boolean showBack = false;
    public String backPosition = "Right-Top";
    public boolean isKioskMode = false;

    /**
     * Attributes for displayMode and autoRefresh go through Integer.parseInt, so a non-numeric
     * value throws NumberFormatException. Boolean attributes become true only for "true", in any
     * letter case; any other text gives false.
     */
    public ArrayList<FileInfo> parseXML(Element objectElement)
    {
        if(objectElement.hasAttribute("displayMode"))
            this.displayMode = Integer.parseInt(objectElement.getAttribute("displayMode"));

        if(objectElement.hasAttribute("isKioskMode"))
            this.isKioskMode = Boolean.parseBoolean(objectElement.getAttribute("isKioskMode"));

        if(objectElement.hasAttribute("isDesktopView"))
            this.isDesktopView = Boolean.parseBoolean(objectElement.getAttribute("isDesktopView"));

        if(objectElement.hasAttribute("showAfterLoadFinished"))
            this.showAfterLoadFinished = Boolean.parseBoolean(objectElement.getAttribute("showAfterLoadFinished"));

        if(objectElement.hasAttribute("block_pop_ups"))
            this.block_pop_ups = Boolean.parseBoolean(objectElement.getAttribute("block_pop_ups"));

        if(objectElement.hasAttribute("showType"))
            this.showType = objectElement.getAttribute("showType");

        if(objectElement.hasAttribute("Live_Update_ID"))
            this.Live_Update_ID = objectElement.getAttribute("Live_Update_ID");

        if(objectElement.hasAttribute("param"))
        {
            this.param = objectElement.getAttribute("param");

            if((this.param.contains("https://www.youtube.com/watch?v=")) ||
               (this.param.contains("https://youtu.be/")) ||
               (this.param.contains("https://www.youtube.com/playlist?list=")))
            {
                if(this.param.contains("list="))
                    this.m_is_youtube_list = true;
                else
                    this.m_is_youtube_list = false;
            }
            else
            {
                this.m_is_youtube_list = false;
            }
        }

        if(objectElement.hasAttribute("Enable_Control_Panel"))
            this.Enable_Control_Panel = Boolean.parseBoolean(objectElement.getAttribute("Enable_Control_Panel"));

        if(objectElement.hasAttribute("showBack"))
            this.showBack = Boolean.parseBoolean(objectElement.getAttribute("showBack"));

        if(objectElement.hasAttribute("backPosition"))
            this.backPosition = objectElement.getAttribute("backPosition");

        // Must run after showType is read. An Online URL such as "a&amp;b" is stored as "a&b",
        // while an Offline URL keeps its text exactly as written.
        if(this.showType.equals(WEB_SHOW_TYPE_ONLINE))
            this.URL = unescapeXML(objectElement.getAttribute("URL"));
        else
            this.URL = objectElement.getAttribute("URL");

        if(objectElement.hasAttribute("autoRefresh"))
        {
            int value = Integer.parseInt(objectElement.getAttribute("autoRefresh"));
            // -1 means the default is kept. For example, "-1" leaves 31536000, while "60" stores
            // 60.
            if(value != -1)
                this.autoRefresh = value;
        }

        // Every field above is already set before the attachment files are parsed.
        return this.parseAttachmentFiles(objectElement);
    }

    /**
     * Replaces decimal and hexadecimal character references and the five predefined entities. For example,
     * "a&lt;b&#65;" becomes "a<bA". A null argument throws at xml.length().
     */
    public static String unescapeXML(final String xml) {
        // [^;&]+ runs to the next semicolon, so "a & b;" matches with " b" as the name. Since no
        // entity has that name, the text is written back unchanged.
        Pattern xmlEntityRegex = Pattern.compile("&(#?)([^;&]+);");
        //Unfortunately, Matcher requires a StringBuffer instead of a StringBuilder
        StringBuffer unescapedOutput = new StringBuffer(xml.length());

        Matcher m = xmlEntityRegex.matcher(xml);
        Map<String, String> predefinedEntities = null;
        String entity;
        String hashmark;
        String ent;
        int code;
        while (m.find()) {
            ent = m.group(2);
            hashmark = m.group(1);
            // group(1) holds either "#" or nothing, so this branch handles numeric references
            // only.
            if ((hashmark != null) && (hashmark.length() > 0)) {
                // Decimal numbers and hex references such as "&#x41;" are accepted here. Values
                // above 0xFFFF are truncated by the char cast.
                code = ent.startsWith("x") ? Integer.parseInt(ent.substring(1), 16) : Integer.parseInt(ent);
                entity = Character.toString((char) code);
            } else {
                // The map is built lazily, at most once per call and only when a named entity
                // appears.
                if (predefinedEntities == null) {
                    predefinedEntities = buildBuiltinXMLEntityMap();
                }
                entity = predefinedEntities.get(ent);
                // An unknown name such as "&nbsp;" is rebuilt and written back unchanged.
                if (entity == null) {
                    entity = "&" + ent + ';';
                }
            }
            // quoteReplacement is needed because appendReplacement treats "$" and "\" as group
            // syntax. Without it, "&#36;" (which yields "$") would throw.
            m.appendReplacement(unescapedOutput, Matcher.quoteReplacement(entity));
        }
        // Copies the text after the last match, or the whole input when nothing matched.
        m.appendTail(unescapedOutput);

        return unescapedOutput.toString();
    }

    private static Map<String, String> buildBuiltinXMLEntityMap() {
        Map<String, String> entities = new HashMap<String, String>(10);
        entities.put("lt", "<");
        entities.put("gt", ">");
        entities.put("amp", "&");
        entities.put("apos", "'");
        entities.put("quot", "\"");
        return entities;
    }
}
