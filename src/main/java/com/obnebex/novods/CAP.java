/*
 * Loads alert display settings from a local XML settings file, fetches an Atom or RSS feed from
 * the configured server and turns the linked CAP documents into CapObject entries for MainActivity
 * to show. start restores the last feed body from SharedPreferences and calls parse when enabled.
 * check then fetches the feed, skips the work when an update returns the same body as last time,
 * and calls getCap for each item link. In first-load mode (isUpdate false) objects go straight
 * into m_cap_list and are pushed as they arrive; in update mode they collect in m_cap_clone_list,
 * which then replaces m_cap_list. m_is_enabled is re-tested inside the loops, so disabling stops a
 * fetch midway.
 */
package com.obnebex.novods;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.einmalfel.earl.EarlParser;
import com.einmalfel.earl.Feed;
import com.einmalfel.earl.Item;
import com.obnebex.novoUtils.CustomHostnameVerifier;
import com.obnebex.novoUtils.ISO8601Utils;
import com.obnebex.novods.cap.toolkit.CapDocument;
import com.obnebex.novods.cap.toolkit.CapObject;
import com.obnebex.novods.cap.toolkit.Info;
import com.obnebex.novods.overlaymessage.BulletinPlayback;
import com.obnebex.novods.rss.FeedParser;
import com.obnebex.novods.rss.FeedParserFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CAP{
    private static final String LOG_TAG = "CAP";
    /**
     * The list handed to MainActivity.updateCap; in update mode it is replaced by copies of the
     * staging list rather than edited in place.
     */
    private ArrayList<CapObject> m_cap_list = new ArrayList<>();
    private static CAP instance = null;

    public static CAP getInstance() {
        if(instance == null) {
            instance = new CAP();
        }
        return instance;
    }

    /**
     * parse overwrites all of these from attributes of the CAP_SETTINGS element. There, a missing
     * boolean attribute reads as false rather than the default shown here.
     */
    private boolean m_is_enabled = false; //xml whether enabled
    private String m_server_url = ""; //xml
    private int m_display_duration = 60; //s second //xml
    private int m_auto_scrolling_interval = 30; //xml
    private int m_auto_refresh_period = 1; //min minute //xml
    private boolean m_show_instructions = true; //xml
    private boolean m_show_area_affected = true; //xml
    private boolean m_show_expiration_time = true; //xml
    private boolean m_show_sender = true; //xml
    private boolean m_show_description = true; //xml
    private boolean m_show_webLink_qrCode = true; //xml
    private boolean m_show_sent = true; //xml

    /**
     * The last feed body fetched, persisted under the same key in the "setting" preferences so
     * that an unchanged feed is still recognized after a restart.
     */
    private String m_last_rssContent;

    /**
     * Staging list for update mode. check clones m_cap_list into it and clears it once a feed type
     * is recognized, so it then fills only from the new feed.
     */
    private ArrayList<CapObject> m_cap_clone_list = new ArrayList<>();

    public void set_isEnabled(boolean set) {
        m_is_enabled = set;
    }

    public boolean isEnabled() {
        return m_is_enabled;
    }

    public String server_url(){
        return m_server_url;
    }

    public int display_duration() {
        return m_display_duration;
    }

    public int auto_scrolling_interval() {
        return m_auto_scrolling_interval;
    }

    public boolean show_instructions() {
        return m_show_instructions;
    }

    public boolean show_area_affected() { return m_show_area_affected; }

    public boolean show_expiration_time() {
        return m_show_expiration_time;
    }

    public boolean show_sender() {
        return m_show_sender;
    }

    public boolean show_description() {
        return m_show_description;
    }

    public boolean show_webLink_qrCode() {
        return m_show_webLink_qrCode;
    }

    public boolean show_sent() {
        return m_show_sent;
    }

    /**
     * Needs MainActivity.instance() to be available, since the preferences and parse's final
     * CAP_changed call both go through it. The stored enabled flag only decides whether parse
     * runs; parse then resets the flag from the file.
     */
    public void start(){
        SharedPreferences settings = MainActivity.instance().getSharedPreferences("setting", Context.MODE_PRIVATE);
        m_last_rssContent = settings.getString("m_last_rssContent", "");
        m_is_enabled = settings.getBoolean("isEnableCap", false);
        Log.i(LOG_TAG, "cap start:" + m_is_enabled);
        if(m_is_enabled) {
            parse();
        }

    }

    /**
     * Clearing the remembered body makes the next update reprocess the feed even if the server
     * returns the same content; the saved preference is not touched.
     */
    public void cleanRssContent(){
        m_last_rssContent = "";
    }

    /**
     * Action values other than 0, 1 and 2 are ignored.
     */
    public void remoteCommand(int action, String serialNumber) {
        switch(action) {
            case 0: //GET_NEW_FILE
                MainActivity.instance().download_CAP_setting_file(serialNumber);
                break;
            case 1: //STOP_CAP
                disable();
                break;
            case 2: //HIDE_CAP
                MainActivity.instance().CAP_hide_Window();
                break;
        }
    }

    /**
     * Clears the flag in memory first, which also stops a running check or getCap loop at its next
     * test. It then rewrites isEnabled="false" into the settings file so a later parse keeps
     * alerts off. CAP_changed is called whenever the file exists, even if the rewrite failed.
     */
    private void disable(){
        this.m_is_enabled = false;

        File file = new File(BulletinPlayback.OM_SLIDESHOW_FILES_PATH + "@_om_@.cap");
        if(file.exists()){
            try {
                DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = dBuilder.parse(file.getAbsoluteFile());

                // If there is no CAP_SETTINGS element, item(0) is null, the cast call throws, and
                // the exception is caught, so the file stays unchanged.
                Node node = doc.getElementsByTagName("CAP_SETTINGS").item(0);

                ((Element) node).setAttribute("isEnabled","false");

                // An identity transform serializes the modified DOM back over the same file.
                Transformer tmf = TransformerFactory.newInstance().newTransformer();
                DOMSource source = new DOMSource(doc);
                StreamResult result = new StreamResult(file);
                tmf.transform(source, result);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            MainActivity.instance().CAP_changed();
        }
    }

    public int get_auto_refresh_period(){
        return m_auto_refresh_period;
    }

    /**
     * Reads every display setting from the CAP_SETTINGS attributes. A missing file, a missing
     * element or a non-numeric duration, interval or period leaves m_is_enabled false. Fields
     * assigned before such a failure keep their new values, and CAP_changed is notified in every
     * case.
     */
    public void parse(){

        Log.i(LOG_TAG, "cap parse");
        File file = new File(BulletinPlayback.OM_SLIDESHOW_FILES_PATH + "@_om_@" + ".cap");

        if(file.exists()){

            InputStream mStream = null;

            try{

                mStream = new FileInputStream(file);
                DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = dBuilder.parse(mStream);

                Node node = doc.getElementsByTagName("CAP_SETTINGS").item(0);

                String isEnabled = ((Element) node).getAttribute("isEnabled");
                Log.i(LOG_TAG, "isEnabled:" + isEnabled);
                if(isEnabled.equals("true")){
                    m_is_enabled =  true;
                }else{
                    m_is_enabled =  false;
                }

                m_server_url = ((Element) node).getAttribute("server");
                // An absent attribute gives "", which makes Integer.parseInt throw
                // NumberFormatException into the catch.
                m_display_duration = Integer.parseInt(((Element) node).getAttribute("displayDuration"));
                m_auto_scrolling_interval = Integer.parseInt(((Element) node).getAttribute("autoScrollingInterval"));
                m_auto_refresh_period = Integer.parseInt(((Element) node).getAttribute("autoRefreshPeriod"));
                Log.i(LOG_TAG, "m_auto_refresh_period:" + m_auto_refresh_period);

                String instructions = ((Element) node).getAttribute("instructions");
                // Each boolean option is true only for the exact text "true"; "True", "1" or an
                // absent attribute give false.
                m_show_instructions = instructions.equals("true");

                String areaAffected = ((Element) node).getAttribute("areaAffected");
                m_show_area_affected = areaAffected.equals("true");

                String expirationTime = ((Element) node).getAttribute("expirationTime");
                m_show_expiration_time = expirationTime.equals("true");
                Log.i(LOG_TAG, "m_show_expiration_time:" + m_show_expiration_time);

                String sender = ((Element) node).getAttribute("sender");
                m_show_sender = sender.equals("true");

                String description = ((Element) node).getAttribute("description");
                m_show_description = description.equals("true");

                String webLink_qrCode = ((Element) node).getAttribute("webLink_qrCode");
                m_show_webLink_qrCode = webLink_qrCode.equals("true");

                // The timestamp attribute controls m_show_sent, whether the sent time is
                // displayed.
                String timestamp = ((Element) node).getAttribute("timestamp");
                m_show_sent = timestamp.equals("true");

            }catch(Exception e){
                e.printStackTrace();
                m_is_enabled = false;
            }
            finally{
                if(mStream != null) {
                    try {
                        mStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        m_is_enabled = false;
                    }
                }
            }
        }else{
            m_is_enabled = false;
        }
        MainActivity.instance().CAP_changed();
    }

    /**
     * With isUpdate false, it starts from an empty m_cap_list and shows alerts as each one is
     * parsed. With isUpdate true, it keeps the current list until the new one is built. The clear
     * or clone happens before the enabled and URL tests, so a disabled first-load call still
     * empties the list. hideLoadingCap is reached after a full pass or a caught exception, but not
     * after the early returns.
     */
    public void check(boolean isUpdate){
        if(!isUpdate){
            m_cap_list.clear();
        }else{
            m_cap_clone_list = (ArrayList<CapObject>)m_cap_list.clone();
        }

        if(!m_is_enabled){ //if disabled, then return
            return;
        }
        if(m_server_url.equals("")){
            return;
        }
        Log.i(LOG_TAG, "cap check isUpdate:" + isUpdate);
        try {
            Log.i(LOG_TAG, "cap check rssContent start");
            String rssContent = getWebContent(m_server_url);
            Log.i(LOG_TAG, "cap check rssContent:" + rssContent);
            // Only updates compare against the last body, so first loads always reprocess; an
            // empty body is never treated as unchanged.
            if(rssContent != null && m_last_rssContent != null && rssContent.equals(m_last_rssContent) && rssContent.length() > 0 && isUpdate){
                Log.i(LOG_TAG, "#############################same rss, do nothing");
                return;
            }

            if(rssContent != null) {

                // Saved before parsing, so a body that later fails to parse is still remembered,
                // and the next update skips it if the server sends it again.
                m_last_rssContent = rssContent;
                saveCapRssContent();

                InputStream stream = new ByteArrayInputStream(rssContent.getBytes(StandardCharsets.UTF_8));

                // The feed type is chosen by substring, not by parsing. A body containing "<feed"
                // goes to the Atom parser; otherwise "<rss" selects the RSS parser; any other body
                // adds nothing.
                boolean isAtom = rssContent.contains("<feed");


                if (isAtom) {
                    Feed feed = EarlParser.parseOrThrow(stream, 0);

                    Log.i(LOG_TAG, "cap check Atom feed: " + feed.getTitle());

                    m_cap_clone_list.clear();
                    for (Item item : feed.getItems()) {

                        String title = item.getTitle();
                        String link = item.getLink();

                        Log.i(LOG_TAG, "cap check Atom Item title: " + (title != null ? title : "N/A") + " link:" + link);

                        if (link != null && link.length() > 0) {
                            getCap(link, isUpdate);
                        }
                    }
                } else {

                    boolean isRss2 = rssContent.contains("<rss");
                    if (isRss2) {
                        FeedParser parser = FeedParserFactory.newParser();

                        com.obnebex.novods.rss.Feed feed = parser.parse(stream);

                        List<com.obnebex.novods.rss.Item> items = feed.getItemList();

                        m_cap_clone_list.clear();
                        Log.i(LOG_TAG, "cap items.size():" + items.size());
                        for (int i = 0; i < items.size(); i++) {

                            if (!m_is_enabled) { //if disabled, then return
                                return;
                            }

                            com.obnebex.novods.rss.Item item = items.get(i);
                            String link = item.getLink();
                            Log.i(LOG_TAG, "cap link:" + link);

                            if (!link.equals("")) {
                                getCap(link, isUpdate);
                            }
                        }
                    }
                }


                // Publishes the staged list; if neither parser ran, the clone made at the start is
                // restored as it was. MainActivity is not notified when an update ends with no
                // alerts.
                if(isUpdate) {
                    m_cap_list = (ArrayList<CapObject>)m_cap_clone_list.clone();
                }
                if(isUpdate && m_cap_list.size() > 0) {
                    MainActivity.instance().updateCap(m_cap_list, true);
                }

            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        MainActivity.instance().hideLoadingCap();
    }

    /**
     * Fetches one linked document and turns each info block that has not expired into a CapObject.
     * Content without the lowercase text "cap" is dropped unparsed. An empty or missing expires
     * value means no expiry; otherwise it is parsed as ISO 8601 and the block is kept only while
     * the current time is before it. Exceptions are caught here, so one bad link does not stop the
     * remaining items.
     */
    private void getCap(String link, boolean isUpdate){
        String content = getWebContent(link);
        if(content == null || content.indexOf("cap") == -1){
            return;
        }

        try {

            CapDocument capDoc = new CapDocument(content);

            if(capDoc.IsValid())
            {
                for(int i=0;i<capDoc.info.size();i++) {

                    if(!m_is_enabled){ //if disabled, then return
                        return;
                    }

                    Info capInfo = capDoc.info.get(i);
                    Date expires = (capInfo.expires == null || capInfo.expires.length() == 0) ? null : ISO8601Utils.parse(capInfo.expires,new ParsePosition(0));
                    Log.i("*** CAP Expires ***", String.valueOf(expires));

                    if(expires == null || System.currentTimeMillis() < expires.getTime()) {

                        CapObject capObj = new CapObject();

                        capObj.event = capInfo.event;
                        capObj.expires = capInfo.expires;
                        capObj.area = capInfo.area;
                        capObj.description = capInfo.description;
                        capObj.instruction = capInfo.instruction;
                        capObj.senderName = capInfo.senderName;
                        if(capInfo.web == null) {
                            // Falls back to the feed item link when the block has no web value;
                            // web is also the duplicate key below.
                            capObj.web = link;
                        }else{
                            capObj.web = capInfo.web;
                        }
                        capObj.severity = capInfo.severity;
                        capObj.sent = capDoc.sent;
                        Log.i(LOG_TAG, "cap web:" + capObj.web + " isUpdate:" + isUpdate);

                        if(!isUpdate) {

                            // In first-load mode, alerts are deduplicated by web, and an empty or
                            // null web is never a duplicate. Example: a document with two info
                            // blocks and no web values gives both the item link, so only the first
                            // is added.
                            boolean exist = false;
                            if (m_cap_list != null && m_cap_list.size() > 0) {
                                for (int j = 0; j < m_cap_list.size(); j++) {
                                    if (m_cap_list.get(j).web != null && capObj.web != null && capObj.web.length() > 0) {
                                        if (capObj.web.equals(m_cap_list.get(j).web)) {
                                            exist = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (!exist) {
                                Log.i(LOG_TAG, "add cap:" + capObj.web);
                                m_cap_list.add(capObj);
                            }
                        }else{
                            // Update mode adds every unexpired block with no duplicate test.
                            m_cap_clone_list.add(capObj);
                        }

                        if(!isUpdate) {
                            Log.i(LOG_TAG, "check m_cap_list.size():" + m_cap_list.size());
                            if (m_cap_list.size() > 0) {
                                // Called after every unexpired block, even one skipped as a
                                // duplicate, with the same growing list each time.
                                MainActivity.instance().updateCap(m_cap_list, false);
                            }
                        }else{
                            // Keeps m_cap_list in step with the staging list while blocks arrive;
                            // check copies it once more when the feed is done.
                            m_cap_list = (ArrayList<CapObject>)m_cap_clone_list.clone();
                        }
                    }
                }
            }

        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * commit blocks until the value is written; this runs once for each feed body that is about to
     * be parsed.
     */
    private void saveCapRssContent(){
        SharedPreferences settings = MainActivity.instance().getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("m_last_rssContent", m_last_rssContent);
        editor.commit();
    }

    public String getWebContent(String u){
        try {
            if (u.startsWith("https")) {
                URL url = new URL(u);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                try {
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(10000);

                    urlConnection.setRequestMethod("GET");
                    urlConnection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:221.0) Gecko/20100101 Firefox/31.0");

                    CustomHostnameVerifier verifier = new CustomHostnameVerifier();
                    urlConnection.setHostnameVerifier(verifier);

                    int responseCode = urlConnection.getResponseCode();
                    Log.i(LOG_TAG, "########################responseCode:" + responseCode);
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        InputStream inputStream = urlConnection.getInputStream();
                        BufferedReader bufferedReader = new BufferedReader(
                                new InputStreamReader(inputStream, Charset.forName("UTF-8")));
                        StringBuilder result = new StringBuilder();
                        try {
                            String line;
                            while ((line = bufferedReader.readLine()) != null) {
                                result.append(line + " \n");
                            }
                        } finally {
                            bufferedReader.close();
                        }

                        String res = result.toString();
                        if (res != null && res.length() > 0) {
                            return res;
                        }
                    }
                } finally {
                    urlConnection.disconnect();
                }
            }else if (u.startsWith("http://")){

                HttpURLConnection conn = null;
                try {
                    URL httpURL = new URL(u);
                    conn = (HttpURLConnection) httpURL.openConnection();
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(10000);

                    conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/46.0.2490.71 Safari/537.36");

                    conn.setInstanceFollowRedirects(true);
                    Log.i(LOG_TAG, "########################responseCode2:" + conn.getResponseCode());
                    int responseCode = conn.getResponseCode();
                    if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // 取得回應的串流
                        InputStream in = conn.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        StringBuffer sb = new StringBuffer();
                        String str;
                        while ((str = reader.readLine()) != null) {
                            sb.append(str);
                        }
                        reader.close();
                        in.close();
                        return sb.toString();

                    }else if(responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                            responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                            responseCode == HttpURLConnection.HTTP_SEE_OTHER){
                        // This branch is reached only for redirects HttpURLConnection did not
                        // follow itself, such as a move from http to https. The Location URL is
                        // fetched by a recursive getWebContent call, which picks the branch that
                        // matches its scheme.
                        String newUrl = conn.getHeaderField("Location");
                        Log.i(LOG_TAG,"newUrl:" + newUrl);
                        String cookies = conn.getHeaderField("Set-Cookie");
                        conn = (HttpURLConnection) new URL(newUrl)
                                .openConnection();
                        conn.setRequestProperty("Cookie", cookies);
                        String html = getWebContent(newUrl);

                        return html;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                finally {
                    if(conn != null){
                        conn.disconnect();
                    }
                }
            }

        }catch (IOException ioe) {
            Log.e(LOG_TAG, "getWebContent IOException :" + ioe.getMessage());
        }catch (Exception ex){
            Log.e(LOG_TAG, "getWebContent Exception :" + ex.getMessage());
        }

        return null;
    }

    /**
     * Runs check in update mode, keeping the shown list until the new one is built and skipping an
     * unchanged feed.
     */
    public void updateRss(){
        check(true);
    }
}
