/*
 * Walks an XML index with a pull parser, descending NovoDS, Pages, Page, Section, Content,
 * AttachmentFiles and logging element names plus the Section and Content attributes. Each read
 * method first requires its own start tag, then loops over child start tags. It hands known
 * children to the next level down and passes all others to skip, and it returns on reaching its
 * matching end tag. parse closes the input stream whether or not parsing succeeds.
 */
package com.obnebex.novoUtils;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SambaIndexParser {
	 /**
	  * A null namespace is used in every require call; because parse turns namespace processing
	  * off, elements are matched by name alone.
	  */
	 private static final String ns = null;
	 
	 SambaIndexParser m_samba_index_obj = null;
	 
	 final String LOG_TAG = "SambaIndexParser";
	 
	 public SambaIndexParser parse(InputStream inputStream) throws XmlPullParserException, IOException {
	    	 m_samba_index_obj = new SambaIndexParser();
	    	
	    	 try {
		            XmlPullParser parser = Xml.newPullParser();
		            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		            // A null encoding lets the parser detect the encoding from the document.
		            parser.setInput(inputStream, null);
		            // Moves to the root start tag past any prolog, so readNovoDS's require sees
		            // NovoDS or throws XmlPullParserException.
		            parser.nextTag();
		            readNovoDS(parser);
		        } finally {
		        	// The stream is closed even when parsing throws, and the exception still
		        	// reaches the caller.
		        	inputStream.close();
		        }
	    	 
	            return m_samba_index_obj;
	        
    }
	 
	 private void readNovoDS(XmlPullParser parser) throws XmlPullParserException, IOException {
	     Log.i(LOG_TAG, "readNovoDS");
		 parser.require(XmlPullParser.START_TAG, ns, "NovoDS");
	     // Each next() advances one event, and text or other non-start events are passed over. The
	     // loop ends on the first END_TAG at this level, because skip and the child readers each
	     // consume their element through its own end tag.
	     while (parser.next() != XmlPullParser.END_TAG) {
	         if (parser.getEventType() != XmlPullParser.START_TAG) {
	             continue;
	         }
	         String name = parser.getName();
	         Log.i(LOG_TAG, "readNovoDS name:"+name);
	         if (name.equals("Pages")) {
	        	 readPages(parser);
	         } else {
	             skip(parser);
	         }
	     }  
	 }
	 
	 private void readPages(XmlPullParser parser) throws XmlPullParserException, IOException {
	     Log.i(LOG_TAG, "readPages");
		 parser.require(XmlPullParser.START_TAG, ns, "Pages");
	     while (parser.next() != XmlPullParser.END_TAG) {
	         if (parser.getEventType() != XmlPullParser.START_TAG) {
	             continue;
	         }
	         String name = parser.getName();
	         Log.i(LOG_TAG, "readPages name:"+name);
	         if (name.equals("Page")) {
	        	 readPage(parser);
	         } else {
	             skip(parser);
	         }
	     }  
	 }
		
	 private void readPage(XmlPullParser parser) throws XmlPullParserException, IOException {

		 Log.i(LOG_TAG, "readPage");
		 parser.require(XmlPullParser.START_TAG, ns, "Page");
	     while (parser.next() != XmlPullParser.END_TAG) {
	         if (parser.getEventType() != XmlPullParser.START_TAG) {
	             continue;
	         }
	         String name = parser.getName();
	         Log.i(LOG_TAG, "readPage name:"+name);
	         if (name.equals("Section")) {
	        	 readSection(parser);
	         } else {
	             skip(parser);
	         }
	     }  
	 }

	 private void readSection(XmlPullParser parser) throws XmlPullParserException, IOException {	
	     parser.require(XmlPullParser.START_TAG, ns, "Section");
	     // After the require check, name is always "Section".
	     String name = parser.getName();
        // getAttributeValue returns null for a missing attribute, and that null is logged as
        // "null".
        String index = parser.getAttributeValue(null, "Index");
        String contentType = parser.getAttributeValue(null, "ContentType");
        
        Log.i(LOG_TAG, "readSection name:"+name);
        Log.i(LOG_TAG, "readSection Index:"+index);
        Log.i(LOG_TAG, "readSection ContentType:"+contentType);
        
	     while (parser.next() != XmlPullParser.END_TAG) {
	         if (parser.getEventType() != XmlPullParser.START_TAG) {
	             continue;
	         }
	         if (parser.getName().equals("Content")) {
	        	 readContent(parser);
	         } else {
	             skip(parser);
	         }
	     }
	 }

	 private void readContent(XmlPullParser parser) throws XmlPullParserException, IOException {	
	     Log.i(LOG_TAG, "readContent");
	     parser.require(XmlPullParser.START_TAG, ns, "Content");
        String showType = parser.getAttributeValue(null, "showType");
        String url = parser.getAttributeValue(null, "URL");
        
        Log.i(LOG_TAG, "readContent showType:"+showType);
        Log.i(LOG_TAG, "readContent URL:"+url);
        
	     while (parser.next() != XmlPullParser.END_TAG) {
	         if (parser.getEventType() != XmlPullParser.START_TAG) {
	             continue;
	         }
	         String name = parser.getName();
	         Log.i(LOG_TAG, "readContent name:"+name);
	         if (name.equals("AttachmentFiles")) {
	        	 readAttachmentFiles(parser);
	         } else {
	             skip(parser);
	         }
	     }
	 }

	 private void readAttachmentFiles(XmlPullParser parser) throws XmlPullParserException, IOException {
	     Log.i(LOG_TAG, "readAttachmentFiles");
	     parser.require(XmlPullParser.START_TAG, ns, "AttachmentFiles");
	     while (parser.next() != XmlPullParser.END_TAG) {
	         if (parser.getEventType() != XmlPullParser.START_TAG) {
	             continue;
	         }
	         String name = parser.getName();
	         Log.i(LOG_TAG, "readAttachmentFiles name:"+name);
	         // Attachment entries are only logged and skipped, whatever their name.
	         skip(parser);
	     }  
	 }

	 // Skips the current element together with all of its children
	 private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
	     // skip must be entered on a start tag; being anywhere else throws IllegalStateException.
	     if (parser.getEventType() != XmlPullParser.START_TAG) {
	         throw new IllegalStateException();
	     }
	     // Depth counts open elements. For <a><b/></a> entered at <a>, <b> raises it to 2, </b>
	     // drops it to 1 and </a> to 0, leaving the parser on </a> for the caller's loop.
	     int depth = 1;
	     while (depth != 0) {
	         switch (parser.next()) {
	         case XmlPullParser.END_TAG:
	             depth--;
	             break;
	         case XmlPullParser.START_TAG:
	             depth++;
	             break;
	         }
	     }
	 }
}
