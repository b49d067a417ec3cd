/*
 * Reads an XML document whose root is Custom and turns its HomeScreen child into a
 * CustomHomeObject. parse creates a fresh result object, puts a namespace-unaware pull parser on
 * the root, and closes the stream afterwards even when parsing fails. readCustom walks the root's
 * children, hands HomeScreen elements to readHomeScreen and passes every other element to skip.
 * The type attribute of HomeScreen selects which result field receives the element's text. The m_
 * fields persist between calls, and m_custom_home_obj is the object being filled.
 */
package com.obnebex.novoUtils;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CustomHomeParser {
	private static final String LOG_TAG = "CustomHomeParser";
	private static final String ns = null;
	private String m_type = null;
	private String m_url;
	private String m_image_file_name;
	private String m_html_zip_file;
	
	private CustomHomeObject m_custom_home_obj = null;
	
	public CustomHomeObject parse(InputStream in) throws XmlPullParserException, IOException {
			m_custom_home_obj = new CustomHomeObject();
        try {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // nextTag moves past the prolog to the root start tag, which readCustom then requires
            // to be Custom; otherwise it throws XmlPullParserException.
            parser.nextTag();
            readCustom(parser);
        } finally {
            in.close();
        }//end try
        return m_custom_home_obj;
    }//end parse
	
	private void readCustom(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "Custom");
		// The loop ends at the Custom end tag, and text and other non-start events are passed
		// over. With several HomeScreen elements, later ones overwrite the fields they set.
		while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }//end if
            String name = parser.getName();
            if(name.equals("HomeScreen")) {
            	readHomeScreen(parser);
            } else {
                skip(parser);
            }//end if
        }//end while
	}//end readCustom
	
	private void readHomeScreen(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "HomeScreen");
		if (parser.getName().equals("HomeScreen")) {
			// A HomeScreen without a type attribute leaves m_type null, and the equals call below
			// then throws NullPointerException.
			m_type = parser.getAttributeValue(null, "type");
			m_custom_home_obj.type = m_type;
            if( m_type.equals("url") ) {
            	m_url = readText(parser);
            	
            	if(!m_url.toLowerCase().startsWith("http")) {
            		m_custom_home_obj.url = "http://" + m_url;
            	} else {
            		m_custom_home_obj.url = m_url;
            	}//end if
            }else if( m_type.equals("image") ){
            	m_image_file_name = readText(parser);
            	m_custom_home_obj.image_file_name = m_image_file_name;
            }else if( m_type.equals("file") ){
            	m_html_zip_file= readText(parser);
            	m_custom_home_obj.html_zip_file_name = m_html_zip_file;
            }else{
            	skip(parser);
            }//end if
            // m_url is logged for every type, so it may show a value from an earlier element or
            // call.
            Log.i(LOG_TAG, "m_type:" + m_type);
            Log.i(LOG_TAG, "m_url:" + m_url);
        }
	}//end void readHomeScreen
	
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // Text is taken only when it directly follows the start tag, and nextTag then moves to the
        // end tag. For an empty element, next already lands on the end tag and "" is returned;
        // either way, readCustom's loop resumes from that end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }//end readText
	
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Depth counts open elements from the current start tag: for <a><b/></a> it goes 1, 2, 1,
        // 0 and stops on a's end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }//end switch
        }//end while
    }//end skip
}//end class CustomHomeParser
