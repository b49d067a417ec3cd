/*
 * Loads the slideshow index.xml from a folder into an ordered list of play items and hands them
 * out in a repeating cycle. init parses only when index.xml exists. It tells the activity to stop
 * the bulletin when parsing throws or yields no usable item. Parsing keeps only enabled items
 * whose src resolves inside the folder, then deletes folder files that neither index.xml nor any
 * item names. getNextItem and isEmpty rely on the item count recorded near the end of parsing.
 */
package com.obnebex.novods.overlaymessage;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BulletinPlaylist 
{
	private static final String LOG_TAG = "BulletinPlaylist";
	
	private Vector<PlayItem_OM> m_playlist_oms;
	/**
	 * Recorded only after the XML has been read without error; until then it stays 0, so isEmpty
	 * and getNextItem treat the list as empty.
	 */
	private int m_totalPlayItems;
	/**
	 * Index of the item getNextItem returns next; wraps back to 0.
	 */
	private int m_currIdx;
	
	private String m_slide_path;
	
	// Content type names used in the XML
	private static final String CONTENT_NAME_VIDEO = "video";
	private static final String CONTENT_NAME_PICTURE = "picture";
	
	// Set content type
	public static final int CONTENT_TYPE_UNKNOWN = 0;
	/**
	 * Values stored in PlayItem_OM.contentType; any other type attribute gives
	 * CONTENT_TYPE_UNKNOWN, which the playback loop neither shows nor plays.
	 */
	public static final int CONTENT_TYPE_PICTURE = 1;
	public static final int CONTENT_TYPE_VIDEO = 2;
	private OverlayMessageActivity m_activity = null;	
	
	BulletinPlaylist(OverlayMessageActivity activity)
	{
		m_activity = activity;
        m_playlist_oms = new Vector<PlayItem_OM>();
        m_currIdx = 0;
    }
	
	public void init(String slide_path)
	{
		//Check if there is a file "index.xml" under this path
		String filename = slide_path + "index.xml";
		File fin = new File(filename);
		// With no index.xml, m_slide_path stays null and the list stays empty.
		if (fin.exists())
		{
			m_slide_path = slide_path;
			if (!parseIndexFile())
			{
				m_activity.stop_play_bulletin();
			}
		}
	}
	
 	public String getSlidePath() 
  	{
		return m_slide_path;
	}

	private boolean parseIndexFile()
	{
		m_playlist_oms.clear();
		m_currIdx = 0;
		
		ArrayList<String> filenames = new ArrayList<String>();
		// Names to keep during cleanup; index.xml is listed so it is never deleted.
		filenames.add("index.xml");		//Index XML "index.xml"
    	
    	//Get a DOM node from the I/O stream in xml file
    	Element e = null;
    	
    	File indexFile = new File(m_slide_path + "index.xml");
    	Log.i(LOG_TAG, "################### parseIndexFile" + indexFile.getAbsolutePath());
    	
        InputStream itemStream =  null;	
		try 
	    {
			itemStream = new FileInputStream(indexFile);
			
			// Parser uses DOM based API to traverse the XML tree
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document dom = db.parse(itemStream);
			// Expects a NovoDS_OverlayMessage_Slideshow root with a User_Defined child; if either
			// is absent, the null element throws and the parse returns false.
			Element rootNode = (Element)dom.getElementsByTagName("NovoDS_OverlayMessage_Slideshow").item(0);
			Element childNode = (Element)rootNode.getElementsByTagName("User_Defined").item(0);
			
			//Get all 'item' element node
			NodeList itemNodes = childNode.getElementsByTagName("item");
			for (int i = 0; i < itemNodes.getLength(); i++)
			{
				e = (Element)itemNodes.item(i);

				//Extract params for this 'item' element node.
				long fs = Long.parseLong(e.getAttribute("fileSize"));
				// fileSize and duration must be numeric; a missing or bad value throws
				// NumberFormatException and fails the whole parse.
				int dur = Integer.parseInt(e.getAttribute("duration"));
				String src = e.getAttribute("src");
				String enabled = e.getAttribute("enabled");
				
				// Only the exact lower-case text true enables an item.
				boolean isEnabled = enabled.equals("true");
				
				// Added before the enabled and path checks, so files of disabled or rejected items
				// also survive cleanup.
				filenames.add(src);
				
				//picture or video
				int ctype = CONTENT_TYPE_UNKNOWN;
				String type = e.getAttribute("type");
				if (type.equalsIgnoreCase(CONTENT_NAME_PICTURE))
				{
					ctype = CONTENT_TYPE_PICTURE;
				}
				else if (type.equalsIgnoreCase(CONTENT_NAME_VIDEO))
				{
					ctype = CONTENT_TYPE_VIDEO;
				}
				
                //Add to the play list
				PlayItem_OM newItem = new PlayItem_OM();
				newItem.fileSize = fs;
				newItem.contentType = ctype;
				newItem.filename = src;
				newItem.duration = dur;
	       		
				// Rejects src values that resolve outside the slideshow folder.
				if (isEnabled && isInsideSlidePath(src))
					m_playlist_oms.add(newItem);
			}
			

	    } 
	    catch (Exception ex) 
	    {
	    	ex.printStackTrace();
	    	return false;
		}
	    finally
	    {
	    	try 
	    	{
	    		if (itemStream != null)
	    		{
	    			itemStream.close();
	    		}
		    } 
		    catch (IOException e1) 
		    {
			    e1.printStackTrace();
			    return false;
		    }
	    }
		
		m_totalPlayItems = m_playlist_oms.size();
		if (m_totalPlayItems == 0)
			return false;
	
		
		// cleanup the unused files under slideshow
		File fileFolder = new File(m_slide_path);
		File[] listOfFiles = fileFolder.listFiles();
		for (int i = 0; i < listOfFiles.length; i++)
		{
			// Compares bare file names with src values, so a file is kept only when some item's
			// src equals its name exactly.
			if (!filenames.contains(listOfFiles[i].getName()))
			{
				String localFilePath = m_slide_path + listOfFiles[i].getName();
				
				try 
				{
					File deleteFile = new File(localFilePath);
		    		if (deleteFile.delete())
		    		{
		    			Log.d("*** CleanUp Unuse files ***", "Delete File: " + localFilePath);
		    	 	}
			    } 
				catch (Exception ex) 
			    {
				    ex.printStackTrace();	            		
			    }
			}
		}
			
		
		return true;
	}
	
	private boolean isInsideSlidePath(String src)
	{
		try
		{
			// Canonical paths resolve .. and links, and the trailing separator stops a sibling
			// folder such as slides2 from matching a base of slides. For example, src ../x.mp4
			// resolves into the parent folder and returns false.
			String base = new File(m_slide_path).getCanonicalPath() + File.separator;
			String target = new File(m_slide_path + src).getCanonicalPath();
			return target.startsWith(base);
		}
		catch (IOException ex)
		{
			return false;
		}
	}
	
	public PlayItem_OM getNextItem()
	{
		if  (m_totalPlayItems == 0)
			return null;
		
		PlayItem_OM newItem = null;
		try
		{	
			newItem	= m_playlist_oms.get(m_currIdx);

			m_currIdx++;
			// Cycles round: with 3 items the indices run 0, 1, 2, 0.
			if (m_currIdx >= m_totalPlayItems)
				m_currIdx = 0;
		}
		catch (ArrayIndexOutOfBoundsException aioobe)
		{
			aioobe.printStackTrace();
		}
		
		return newItem;
	}
	
	public boolean isEmpty() 
	{
		return (m_totalPlayItems == 0);
	}
}
