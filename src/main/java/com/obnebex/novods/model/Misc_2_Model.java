/*
 * Fills a configuration object for a calendar, Instagram or Facebook widget from the attributes of
 * one XML DOM element. parseXML first loads font, size and colour settings for every element, then
 * uses the widgetType attribute to pick at most one of three branches. Fields the element leaves
 * out keep the initial values declared here. The font helper records whether a custom font was
 * named, and getFontFileName and getCustomFontFileSize report that, so they reflect the element
 * only after parseXML has run. The returned list comes from the inherited parseAttachmentFiles for
 * the same element.
 */
package com.obnebex.novods.model;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class Misc_2_Model extends Model {
	/**
	 * These are compared with the widgetType attribute in parseXML. Only Calendar, Instagram and
	 * Facebook have branches, so None or any other string sets no widget-specific fields.
	 */
	public final static String MISC_2_TYPE_NONE = "None";
	public final static String MISC_2_TYPE_CALENDAR = "Calendar";
	public final static String MISC_TYPE_INSTAGRAM = "Instagram";
	public final static String MISC_TYPE_FB = "Facebook";
	
	
	/**
	 * Every parse overwrites this with the raw widgetType attribute. It becomes the empty string
	 * when the attribute is absent, and that matches no branch.
	 */
	public String widgetType = MISC_2_TYPE_NONE;
	public String textColor = "#ffffff";
	public String backgroundColor = "#000000";
	/**
	 * Holds the file name with the .ttf suffix, because the loader appends ".ttf" to the attribute
	 * value: "Lato" becomes "Lato.ttf".
	 */
	public String font = "Roboto-Regular.ttf";
	public int fontSize= 28;
	
	//Calendar
	public int Calendar_Type=0;
	public String GoogleCalendar_Account = "";
	public String Calendar_iCal_Address = "";
	/**
	 * GoogleCalendar_DisplayCount replaces this as given, with no range check, unlike the
	 * Instagram and Facebook item counts.
	 */
	public int GoogleCalendar_DisplayCount = 3;
	public String GoogleCalendar_Header_TextColor = "#FFFFFF";
	public String GoogleCalendar_Header_BackgroundColor = "#5F8272";
	public String GoogleCalendar_Header_BackgroundImage = "";
	public String GoogleCalendar_Item_TextColor = "#4F565E";
	public String GoogleCalendar_Item_BackgroundColor = "#F6F7F9";
	public String GoogleCalendar_Item_BackgroundImage = "";
	public boolean GoogleCalendar_Item_Show_Location = true;
	public boolean GoogleCalendar_Item_Show_Description =true;
	/**
	 * True only when the last font attribute applied was customFont. While it is false,
	 * getFontFileName returns null.
	 */
	private boolean 	m_isCustomFont 		= false;	
    /**
     * Stays 0 unless the element carries customFont_ttfSize.
     */
    private long    	m_customFont_ttfSize   ;	

	/**
	 * Both the Instagram and the Facebook display format are compared against these. Only "one"
	 * unlocks the per-item options.
	 */
	public final String INSTAGRAM_FORMAT_GRID = "grid";
	public final String INSTAGRAM_FORMAT_ONE = "one";
	

	public final static String INSTAGRAM_TRASITION_UP = "Scrolling Up" ;
	public final static String INSTAGRAM_TRASITION_DOWN = "Scrolling Down" ;
	
	/**
	 * Null until an Instagram element is parsed. After that it holds the attribute value, or the
	 * empty string if the attribute is missing.
	 */
	public String  Instagram_Account ;
	public String  Facebook_Account ;
	public String Instagram_Display_Format = INSTAGRAM_FORMAT_GRID;
	/**
	 * The initial 1 survives only when the attribute is absent, since any parsed value is raised
	 * to at least 15.
	 */
	public int Instagram_UpdateFrequency = 1;
	public int Instagram_ShowItems = 25;
	public boolean Instagram_Show_Author = true;
	public boolean Instagram_Show_Likes = true;
	public boolean Instagram_EnableVideo = false;
	public int Instagram_Duration = 3;
	public String Instagram_Transition_Effect =INSTAGRAM_TRASITION_UP;
	public boolean Instagram_Authentication =  true;
	
	/**
	 * These are values for Facebook_Display_Content. parseXML copies that attribute without
	 * checking it against them.
	 */
	public final static String FB_IN_TURN = "in turn" ;
	public final static String FB_ON_THE_SURFACE = "on the surface" ;
	
	public String Facebook_Display_Format = INSTAGRAM_FORMAT_GRID;
	public int Facebook_UpdateFrequency = 1;
	public int Facebook_ShowItems = 25;
	public boolean Facebook_Show_Author = true;
	public boolean Facebook_Show_Likes = true;
	public boolean Facebook_EnableVideo = false;
	public int Facebook_Duration = 3;
	public int Facebook_Duration_Text = 10;
	public String Facebook_Transition_Effect =INSTAGRAM_TRASITION_UP;
	public String Facebook_Display_Content =FB_ON_THE_SURFACE;	
	
	public ArrayList<FileInfo> parseXML(Element xmlElement) {
    	
    	load_fontSize_textColor_bgColor(xmlElement);
    	widgetType = xmlElement.getAttribute("widgetType");
    	if (widgetType.equals(MISC_2_TYPE_NONE) ) {
    		
    	}
    	
    	
    	//Instagram
    	if ( widgetType.equals(MISC_TYPE_INSTAGRAM)) {    	
    		
    		// getAttribute returns the empty string for a missing attribute. An element without
    		// Instagram_Display_Format therefore gets "" here, which fails the "one" test below
    		// and leaves the per-item options at their initial values.
    		Instagram_Account =  xmlElement.getAttribute("Instagram_Account");
    		Instagram_Display_Format = xmlElement.getAttribute("Instagram_Display_Format");

    		if (xmlElement.hasAttribute("Instagram_UpdateFrequency")) {
    			Instagram_UpdateFrequency = Integer.parseInt( xmlElement.getAttribute("Instagram_UpdateFrequency"));
    			// Values below 15 are raised to 15, so 5 becomes 15 and 30 stays 30. Non-numeric
    			// text makes parseInt throw NumberFormatException, which ends parseXML.
    			if (Instagram_UpdateFrequency <15) Instagram_UpdateFrequency =15;
    		}

    		if (xmlElement.hasAttribute("Instagram_ShowItems")) {
    			Instagram_ShowItems = Integer.parseInt( xmlElement.getAttribute("Instagram_ShowItems") );
    			// 0 maps to 25 and anything above 50 is capped, so 80 becomes 50. Every other
    			// number is kept as given.
    			if ( Instagram_ShowItems ==0)
    				Instagram_ShowItems = 25;//default count is 25
    			else 
    				if ( Instagram_ShowItems >50)
    					Instagram_ShowItems = 50;//max count is 50
    		}
    		
			// Boolean.parseBoolean gives true only for "true" in any letter case. Any other
			// present value, such as "yes", sets false.
			if (  xmlElement.hasAttribute("Instagram_Authentication"))
				Instagram_Authentication = Boolean.parseBoolean( xmlElement.getAttribute("Instagram_Authentication") ); 

    		// Author, likes, video, duration and transition are read only in single-item format.
    		// In grid format, or with an empty format, they keep their initial values even when
    		// the element supplies them.
    		if ( Instagram_Display_Format.equals(INSTAGRAM_FORMAT_ONE) ) {
	    		if (  xmlElement.hasAttribute("Instagram_Show_Author"))
	    			Instagram_Show_Author = Boolean.parseBoolean( xmlElement.getAttribute("Instagram_Show_Author") );
	    		if (  xmlElement.hasAttribute("Instagram_Show_Likes"))
	    			Instagram_Show_Likes= Boolean.parseBoolean( xmlElement.getAttribute("Instagram_Show_Likes") );
	    		if (  xmlElement.hasAttribute("Instagram_EnableVideo"))
	    			Instagram_EnableVideo = Boolean.parseBoolean( xmlElement.getAttribute("Instagram_EnableVideo") );

	    		
	    		if (  xmlElement.hasAttribute("Instagram_Duration"))
	    			Instagram_Duration = Integer.parseInt( xmlElement.getAttribute("Instagram_Duration"));
	  
	    		if (  xmlElement.hasAttribute("Instagram_Transition_Effect"))
		    			Instagram_Transition_Effect = xmlElement.getAttribute("Instagram_Transition_Effect");
	    		
    		}    		
    	   		
    	}

    	//Facebook
    	if ( widgetType.equals( MISC_TYPE_FB)) {    	
    		
    		// Follows the Instagram branch with the same defaults and limits, and adds
    		// Facebook_Display_Content and Facebook_Duration_Text.
    		Facebook_Account =  xmlElement.getAttribute("Facebook_Account");
    		Facebook_Display_Format = xmlElement.getAttribute("Facebook_Display_Format");

    		if (xmlElement.hasAttribute("Facebook_UpdateFrequency")) {
    			Facebook_UpdateFrequency = Integer.parseInt( xmlElement.getAttribute("Facebook_UpdateFrequency"));
    			if (Facebook_UpdateFrequency <15) Facebook_UpdateFrequency =15;
    		}

    		if (xmlElement.hasAttribute("Facebook_Display_Content")) {
    			Facebook_Display_Content =  xmlElement.getAttribute("Facebook_Display_Content");    			
    		}
    		
    		if (xmlElement.hasAttribute("Facebook_ShowItems")) {
    			Facebook_ShowItems = Integer.parseInt( xmlElement.getAttribute("Facebook_ShowItems") );
    			if ( Facebook_ShowItems ==0)
    				Facebook_ShowItems = 25;//default count is 25
    			else 
    				if ( Facebook_ShowItems >50)
    					Facebook_ShowItems = 50;//max count is 50
    		}
    		
    		// The check uses the Instagram constant "one", so Facebook elements share the
    		// Instagram format strings.
    		if ( Facebook_Display_Format.equals(INSTAGRAM_FORMAT_ONE) ) {
	    		if (  xmlElement.hasAttribute("Facebook_Show_Author"))
	    			Facebook_Show_Author = Boolean.parseBoolean( xmlElement.getAttribute("Facebook_Show_Author") );
	    		if (  xmlElement.hasAttribute("Facebook_Show_Likes"))
	    			Facebook_Show_Likes= Boolean.parseBoolean( xmlElement.getAttribute("Facebook_Show_Likes") );
	    		if (  xmlElement.hasAttribute("Facebook_EnableVideo"))
	    			Facebook_EnableVideo = Boolean.parseBoolean( xmlElement.getAttribute("Facebook_EnableVideo") );
	    		
	    		if (  xmlElement.hasAttribute("Facebook_Duration"))
	    			Facebook_Duration = Integer.parseInt( xmlElement.getAttribute("Facebook_Duration"));
	    		
	    		// Separate from Facebook_Duration. Like the other per-item options, it is read
	    		// only in single-item format.
	    		if (  xmlElement.hasAttribute("Facebook_Duration_Text"))
	    			Facebook_Duration_Text = Integer.parseInt( xmlElement.getAttribute("Facebook_Duration_Text"));
	  
	    		if (  xmlElement.hasAttribute("Facebook_Transition_Effect"))
		    			Facebook_Transition_Effect = xmlElement.getAttribute("Facebook_Transition_Effect");
    		}    		
    	   		
    	}
    	

    	if ( widgetType.equals(MISC_2_TYPE_CALENDAR)) {
    		
    		
			// A missing Calendar_Type keeps 0. Non-numeric text makes parseInt throw.
			if (  xmlElement.hasAttribute("Calendar_Type")) {
				Calendar_Type = Integer.parseInt( xmlElement.getAttribute("Calendar_Type")); 
			}
    		

			// Both addresses are read without a presence check and trimmed. A missing attribute
			// yields the empty string, and surrounding whitespace is dropped.
			GoogleCalendar_Account =  xmlElement.getAttribute("GoogleCalendar_Account").trim();			
			Calendar_iCal_Address =  xmlElement.getAttribute("iCal_Address").trim();			

    		if (  xmlElement.hasAttribute("GoogleCalendar_DisplayCount"))
    			GoogleCalendar_DisplayCount = Integer.parseInt( xmlElement.getAttribute("GoogleCalendar_DisplayCount"));
    		
    		if (  xmlElement.hasAttribute("GoogleCalendar_Header_TextColor"))
    			GoogleCalendar_Header_TextColor =  xmlElement.getAttribute("GoogleCalendar_Header_TextColor");
    		
    		if (  xmlElement.hasAttribute("GoogleCalendar_Header_BackgroundColor"))
    			GoogleCalendar_Header_BackgroundColor =  xmlElement.getAttribute("GoogleCalendar_Header_BackgroundColor");  
    		
    		if (  xmlElement.hasAttribute("GoogleCalendar_Header_BackgroundImage"))
    			GoogleCalendar_Header_BackgroundImage =  xmlElement.getAttribute("GoogleCalendar_Header_BackgroundImage");
    		
    		if (  xmlElement.hasAttribute("GoogleCalendar_Item_TextColor"))
    			GoogleCalendar_Item_TextColor =  xmlElement.getAttribute("GoogleCalendar_Item_TextColor");
    		
    		if (  xmlElement.hasAttribute("GoogleCalendar_Item_BackgroundColor"))
    			GoogleCalendar_Item_BackgroundColor =  xmlElement.getAttribute("GoogleCalendar_Item_BackgroundColor");
    		
    		if (  xmlElement.hasAttribute("GoogleCalendar_Item_BackgroundImage"))
    			GoogleCalendar_Item_BackgroundImage =  xmlElement.getAttribute("GoogleCalendar_Item_BackgroundImage");    		
  			    		 
  			// Unlike the hasAttribute checks above, these two flags are recomputed on every
  			// calendar parse. Only the exact lowercase "true" gives true, so a missing attribute
  			// or "True" turns off a flag whose initial value is true.
  			GoogleCalendar_Item_Show_Location = xmlElement.getAttribute("GoogleCalendar_Item_Show_Location").equals("true") ;

	    	GoogleCalendar_Item_Show_Description = xmlElement.getAttribute("GoogleCalendar_Item_Show_Description").equals("true") ;

    	}
    	
    	// Runs for every widget type, None included, after all fields are set.
    	return parseAttachmentFiles(xmlElement);
    	
	}
	
	/**
	 * Returns the .ttf file name only when the element named a customFont. Built-in fonts give
	 * null even though font holds their name.
	 */
	public String getFontFileName() {
		if (m_isCustomFont == true)  {
			return font;
		} else 
			return null;
	}
	
    /**
     * Attributes are applied in order, so if an element has both font and customFont the custom
     * one wins: font="A" with customFont="B" leaves font as "B.ttf" and the custom flag true. Each
     * other setting changes only when its attribute is present.
     */
    private void load_fontSize_textColor_bgColor(Element xmlElement) {
    	if (xmlElement.hasAttribute("font")) {
    		m_isCustomFont 		= false;
    		font = xmlElement.getAttribute("font") ;
    		font = font +".ttf" ;
    	}	
    	    	
    	if (xmlElement.hasAttribute("customFont")) {
    		m_isCustomFont 		= true;
    		font = xmlElement.getAttribute("customFont") ;
    		font = font +".ttf" ;
    	}    	

    	// Read whether or not customFont is present, so a size can be stored while no custom font
    	// is set.
    	if (xmlElement.hasAttribute("customFont_ttfSize")) {
    		m_customFont_ttfSize = Long.parseLong( xmlElement.getAttribute("customFont_ttfSize") );
    	}
    	
    	if (xmlElement.hasAttribute("fontSize"))
    		fontSize= Integer.parseInt( xmlElement.getAttribute("fontSize") );
    	
    	
    	if (xmlElement.hasAttribute("textColor"))
    		textColor = xmlElement.getAttribute("textColor");
    	
    	
    	if (xmlElement.hasAttribute("backgroundColor"))
    		backgroundColor = xmlElement.getAttribute("backgroundColor");    
    }    

    /**
     * Returns 0 when no customFont_ttfSize was parsed.
     */
    public long getCustomFontFileSize() {
    	return m_customFont_ttfSize;
    }
	
	
}
