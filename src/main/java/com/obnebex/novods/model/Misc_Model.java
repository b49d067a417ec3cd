/*
 * Fills a configuration object for one display widget from the attributes of one XML DOM element.
 * The widget can be a clock (including a countdown clock), a Twitter feed, an RTSP stream, a
 * camera, an HDMI input or a weather panel. parseXML reads widgetType and runs at most one
 * matching branch. Font and colour settings are loaded only in the Clock, Twitter and Weather
 * branches, so the other widgets keep the initial font and colours. Fields absent from the element
 * keep the initial values declared here, but a few attributes are parsed without a presence check,
 * so a missing one throws. getFontFileName and getCustomFontFileSize report what the font loader
 * stored, and the returned list comes from the inherited parseAttachmentFiles.
 */
package com.obnebex.novods.model;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class Misc_Model extends Model {
	/**
	 * These are compared with widgetType in parseXML. CountDown has no branch of its own, because
	 * countdown settings are read under Clock when Clock_Type is "countdown".
	 */
	public final static String MISC_TYPE_NONE = "None";
	public final static String MISC_TYPE_CLOCK = "Clock";
	public final static String MISC_TYPE_TWITTER = "Twitter";
	public final static String MISC_TYPE_RTSP = "RTSP";
	public final static String MISC_TYPE_CAMERA = "Camera";
	public final static String MISC_TYPE_HDMI = "Hdmi";
	public final static String MISC_TYPE_WEATHER = "Weather";	
	public final static String MISC_TYPE_COUNT_DOWN_CLOCK = "CountDown";
	
	/**
	 * Values for Clock_Type. A missing or unknown Clock_Type matches none of them, and the clock
	 * branch then loads only the timezone, display name, font and colours.
	 */
	public final static String CLOCK_TYPE_DIGITAL_COUNT_DOWN = "countdown";
	public final static String CLOCK_TYPE_DIGITAL = "digital";
	public final static String CLOCK_TYPE_ANALOG = "analog";
	
	/**
	 * Values for Clock_Alignment_Horizontal and Clock_Alignment_Vertical. Parsed attributes are
	 * stored as given, with no range check.
	 */
	public final static int HORIZONTAL_LEFT = 0;
	public final static int HORIZONTAL_CENTER = 1;
	public final static int HORIZONTAL_RIGHT = 2;

	public final static int VERTICAL_TOP = 0;
	public final static int VERTICAL_CENTER = 1;
	public final static int VERTICAL_BOTTOM = 2;
	
	/**
	 * Day counts for Weather_Forecast_Day. The attribute is stored without checking that it is one
	 * of these.
	 */
	public final static int WEATHER_FIVE_DAY = 5;
	public final static int WEATHER_THREE_DAY = 3;
	public final static int WEATHER_ONE_DAY = 1;
 	
	public final static String WEATHER_THEME_LIGHT = "Light";
	public final static String WEATHER_THEME_DARK = "Dark";
	public final static String WEATHER_THEME_CUSTOMIZE = "Customize";

	public final static String WEATHER_UOT_F = "Fahrenheit";
	public final static String WEATHER_UOT_C = "Celsius";

	/**
	 * Values for Weather_Type. Any value other than GeographicCoordinates, including an empty one,
	 * takes the country and city path.
	 */
	public final static String WEATHER_TYPE_GEO = "GeographicCoordinates";
	public final static String WEATHER_TYPE_LOCATION = "Location";
	public final static String WEATHER_THEME_TYPE_CLASSIC = "Classic";
	public final static String WEATHER_THEME_TYPE_CONTEMPORARY = "Contemporary";
	
	public String widgetType = MISC_TYPE_NONE;
	public String textColor = "#ffffff";
	public String backgroundColor = "#000000";
	public String font = "Roboto-Regular.ttf";
	public int fontSize= 28;
	/**
	 * Every Clock parse replaces this with the Clock_Type attribute, or with the empty string when
	 * it is absent.
	 */
	public String Clock_Type = CLOCK_TYPE_ANALOG ;
	public int Clock_Format=0 ;
	public int Clock_Show_Type=0 ;
	public String Clock_Date_Format = "yyyy.MM.dd EEEE" ;
	/**
	 * Null means no Clock_Timezone attribute has been seen.
	 */
	public String Clock_Timezone = null;
	
	/**
	 * Read only for analog clocks. Otherwise it keeps 255.
	 */
	public int alpha= 255;
	public String Twitter_Account = "";
	public int Twitter_UpdateFrequency =1;
	/**
	 * Stays 0 unless Twitter_ShowItems is non-empty numeric text.
	 */
	public int Twitter_ShowItems = 0;
	public String Twitter_Display_Widget = "Listview";
	public String Twitter_Theme = "dark";
	public int Twitter_Text_Scaling= 100;
	public boolean  Twitter_Transparent = false ;
	
	public String RTSP_URL = "";
	
	/**
	 * Kept as text rather than a boolean. Both the Camera and the Hdmi branch write it.
	 */
	public String Camera_isFillArea="true";
	public String isHdmiAudioOn="true";
	public boolean isHdmiAlwaysOnTop = false;
	public boolean isHdmiHighResolution = false;
	
	public String Weather_Type = WEATHER_TYPE_GEO;
	/**
	 * Used only when Weather_Type is GeographicCoordinates, in which case the parsed attributes
	 * replace it.
	 */
	public double Weather_Latitude = 25.074192;
	public double Weather_Longitude = 121.577811;
	public String Weather_Country = "";
	public String Weather_City = "";	
	public String Weather_Units_of_Temperature=WEATHER_UOT_C;
	public String Weather_backgroundImage = "";
	public String Weather_theme = WEATHER_THEME_CUSTOMIZE;
	public int Weather_main_area_style=0;
	public int Weather_UpdateFrequency = 15;
	
	public String Twitter_Speed = "Medium";
	
	private boolean 	m_isCustomFont 		= false;	
    private long    	m_customFont_ttfSize   ;	

    /**
     * Stays null unless an RTSP, Twitter or Weather element carries Live_Update_ID.
     */
    public String Live_Update_ID = null;

    public int Clock_Alignment_Horizontal = HORIZONTAL_CENTER;
    public int Clock_Alignment_Vertical = VERTICAL_CENTER;
    
    public int Weather_Forecast_Day = WEATHER_FIVE_DAY;
    
    /**
     * Set to true only by the Hdmi branch of parseXML.
     */
    public boolean m_has_hdmi = false;
    
    public String Twitter_DisplayType = "Twitter_Account";
    public String Twitter_Hashtag = "";
    
    //CountDown
    public long Countdown_EndTime ;
    /**
     * Used when the element has no Countdown_EndingText.
     */
    public String Countdown_EndingText = "Time's up";
    public boolean Countdown_ShowSeconds= true;
    public String Countdown_Label = "" ;
    
    public String Analog_Clock_Style = "white";
    
    public String display_name = "";
    
    public String theme_type = Misc_Model.WEATHER_THEME_TYPE_CLASSIC ;
    public String theme_style = "Square";
    
	public ArrayList<FileInfo> parseXML(Element xmlElement) {
    
    	
    	// A missing widgetType becomes the empty string, which matches no branch, so only the
    	// attachment list is parsed.
    	widgetType = xmlElement.getAttribute("widgetType");
    	if (widgetType.equals(MISC_TYPE_NONE) ) {
    		
    	}
    	
    	if ( widgetType.equals(MISC_TYPE_CLOCK)) {    	
    		
    		Clock_Type = xmlElement.getAttribute("Clock_Type");
    		if (xmlElement.hasAttribute("Clock_Timezone"))
    			Clock_Timezone = xmlElement.getAttribute("Clock_Timezone");
    		if (xmlElement.hasAttribute("display_name"))
    			display_name = xmlElement.getAttribute("display_name");
    		
    		// Runs for every clock type before the Clock_Type branches, so font, size and colours
    		// are set even for analog clocks.
    		load_fontSize_textColor_bgColor(xmlElement);
    	    
    		if ( Clock_Type.equals(CLOCK_TYPE_DIGITAL)) {
        		// A digital clock element without Clock_Format keeps the default of 0.
        		if (xmlElement.hasAttribute("Clock_Format"))
        			Clock_Format = Integer.parseInt(xmlElement.getAttribute("Clock_Format")) ;
        		if (xmlElement.hasAttribute("Clock_Date_Format"))
        			Clock_Date_Format = xmlElement.getAttribute("Clock_Date_Format") ;
        		if (xmlElement.hasAttribute("Clock_Show_Type"))
        			Clock_Show_Type = Integer.parseInt(xmlElement.getAttribute("Clock_Show_Type")) ;
        			        		        		
	        		if (xmlElement.hasAttribute("Clock_Alignment_Horizontal"))
	        			Clock_Alignment_Horizontal = Integer.parseInt(xmlElement.getAttribute("Clock_Alignment_Horizontal")) ; 
	        		if (xmlElement.hasAttribute("Clock_Alignment_Vertical"))
		    			Clock_Alignment_Vertical = Integer.parseInt(xmlElement.getAttribute("Clock_Alignment_Vertical")) ; 
	        		
    		} else if (Clock_Type.equals(CLOCK_TYPE_DIGITAL_COUNT_DOWN)) {
    			
        		// Reads the same attributes as the earlier call in this branch, so the stored font
        		// state comes out the same.
        		load_fontSize_textColor_bgColor(xmlElement);
        		if (xmlElement.hasAttribute("Clock_Alignment_Horizontal")) {
        			Clock_Alignment_Horizontal = Integer.parseInt(xmlElement.getAttribute("Clock_Alignment_Horizontal")) ;
        		}
        		
        		if (xmlElement.hasAttribute("Clock_Alignment_Vertical")) {
	    			Clock_Alignment_Vertical = Integer.parseInt(xmlElement.getAttribute("Clock_Alignment_Vertical")) ; 
	    		}
        		
        		// Stored as a raw long. Without the attribute it stays 0.
        		if (xmlElement.hasAttribute("Countdown_EndTime"))
        			Countdown_EndTime = Long.parseLong(xmlElement.getAttribute("Countdown_EndTime")) ;

        		if (xmlElement.hasAttribute("Countdown_EndingText"))
        			Countdown_EndingText = xmlElement.getAttribute("Countdown_EndingText") ;

        		if (xmlElement.hasAttribute("Countdown_ShowSeconds"))
        			Countdown_ShowSeconds = Boolean.parseBoolean( xmlElement.getAttribute("Countdown_ShowSeconds") ) ;

        		if (xmlElement.hasAttribute("Countdown_Label"))
        			Countdown_Label = xmlElement.getAttribute("Countdown_Label") ;
        		
    		} else if ( Clock_Type.equals(CLOCK_TYPE_ANALOG)) {
    			
    			if ( xmlElement.hasAttribute("Analog_Clock_Style")) {
    				Analog_Clock_Style = xmlElement.getAttribute("Analog_Clock_Style");
    			}
    			    			
    			// Parsed as given. Non-numeric text makes Integer.parseInt throw
    			// NumberFormatException.
    			if (xmlElement.hasAttribute("alpha"))
    				alpha = Integer.parseInt( xmlElement.getAttribute("alpha") );
        		
        		
    		}
    	}
    	
    	if ( widgetType.equals(MISC_TYPE_RTSP)) {
    		RTSP_URL = xmlElement.getAttribute("RTSP_URL");
    		if (xmlElement.hasAttribute("Live_Update_ID")) {
    			Live_Update_ID = xmlElement.getAttribute("Live_Update_ID") ;
    		}
    		    		
    	}
    	
      	if (widgetType.equals(MISC_TYPE_TWITTER)  ) {
    		Twitter_Account = xmlElement.getAttribute("Twitter_Account");
    		// Read without a presence check. A missing attribute gives the empty string, so
    		// parseInt throws NumberFormatException and parseXML stops before the remaining
    		// Twitter fields are set.
    		Twitter_UpdateFrequency = Integer.parseInt( xmlElement.getAttribute("Twitter_UpdateFrequency"));
    		if (xmlElement.hasAttribute("Live_Update_ID")) {
    			Live_Update_ID = xmlElement.getAttribute("Live_Update_ID") ;
    		}
    		// a missing attribute comes back as an empty string
    		String ts = xmlElement.getAttribute("Twitter_ShowItems");
    		if ( ts != null && !ts.isEmpty()) 
    			Twitter_ShowItems = Integer.parseInt(ts);
    		

    		if (xmlElement.hasAttribute("Twitter_Display_Widget"))
    			Twitter_Display_Widget = xmlElement.getAttribute("Twitter_Display_Widget") ;    		

    		if (xmlElement.hasAttribute("Twitter_Theme"))
    			Twitter_Theme = xmlElement.getAttribute("Twitter_Theme") ;    		

    		if (xmlElement.hasAttribute("Twitter_Text_Scaling"))
    			Twitter_Text_Scaling = Integer.parseInt( xmlElement.getAttribute("Twitter_Text_Scaling") );    		

    		if (xmlElement.hasAttribute("Twitter_Transparent"))
    			Twitter_Transparent =  Boolean.parseBoolean( xmlElement.getAttribute("Twitter_Transparent") );
    		
    		String speed = xmlElement.getAttribute("Twitter_Speed");    		
    		// An empty or missing Twitter_Speed keeps "Medium".
    		if ( speed != null && !speed.isEmpty())
    			Twitter_Speed = speed;
    		
    		
    		// Only "Twitter_Account" and "Twitter_Hashtag" select a field to read. Any other
    		// display type is stored without reading either, and Twitter_Account keeps the value
    		// read above.
    		if (xmlElement.hasAttribute("Twitter_DisplayType")) {
    			Twitter_DisplayType = xmlElement.getAttribute("Twitter_DisplayType");
    			
    			if ( Twitter_DisplayType.equals("Twitter_Account")) {
	    			Twitter_Account = xmlElement.getAttribute("Twitter_Account");
    			}else if ( Twitter_DisplayType.equals("Twitter_Hashtag")) {
    				Twitter_Hashtag = xmlElement.getAttribute("Twitter_Hashtag");
    			}
    		}
    		

    		load_fontSize_textColor_bgColor(xmlElement);
    		
    	}

       	// Only Camera_isFillArea is read for a camera, and only when present.
       	if (widgetType.equals(MISC_TYPE_CAMERA)  ) {
       		if(xmlElement.hasAttribute("Camera_isFillArea"))
       		   Camera_isFillArea = xmlElement.getAttribute("Camera_isFillArea");
       	}

    	// Shares Camera_isFillArea with the Camera branch and adds the audio, always-on-top and
    	// resolution settings.
    	if (widgetType.equals(MISC_TYPE_HDMI)) {
    		m_has_hdmi = true;
       		if(xmlElement.hasAttribute("Camera_isFillArea"))
       		  Camera_isFillArea = xmlElement.getAttribute("Camera_isFillArea");
       		
       		if(xmlElement.hasAttribute("isHdmiAudioOn"))
     		  isHdmiAudioOn = xmlElement.getAttribute("isHdmiAudioOn");
       		
       		if(xmlElement.hasAttribute("isHdmiAlwaysOnTop"))
         		isHdmiAlwaysOnTop =  Boolean.parseBoolean( xmlElement.getAttribute("isHdmiAlwaysOnTop") );
       		
       		if(xmlElement.hasAttribute("isHdmiHighResolution"))
         		isHdmiHighResolution =  Boolean.parseBoolean( xmlElement.getAttribute("isHdmiHighResolution") );
    	}
    	
    	if ( widgetType.equals(MISC_TYPE_WEATHER)) {
    		
    		// A missing Weather_Type becomes the empty string and so takes the country and city
    		// path below.
    		Weather_Type = xmlElement.getAttribute("Weather_Type");

    		
    		
    		load_fontSize_textColor_bgColor(xmlElement);
    		
    		if ( Weather_Type.equals(WEATHER_TYPE_GEO)  ) {
	    		// Both coordinates are required in geographic mode. A missing one gives the empty
	    		// string, and Double.parseDouble then throws NumberFormatException.
	    		Weather_Latitude = Double.parseDouble(xmlElement.getAttribute("Weather_Latitude"));
	    		Weather_Longitude = Double.parseDouble(xmlElement.getAttribute("Weather_Longitude"));   	
    		} else {
    			Weather_Country = xmlElement.getAttribute("Weather_Country");
    			Weather_City = xmlElement.getAttribute("Weather_City");
    		}

    		// Stored as given: 7 is kept even though only 5, 3 and 1 have constants.
    		if (xmlElement.hasAttribute("Weather_Forecast_Day")) {
    			Weather_Forecast_Day = Integer.parseInt( xmlElement.getAttribute("Weather_Forecast_Day") );
    		}    		
    		
    		if (xmlElement.hasAttribute("Live_Update_ID")) {
    			Live_Update_ID = xmlElement.getAttribute("Live_Update_ID") ;
    		}
    		
    		if ( xmlElement.hasAttribute("Weather_Units_of_Temperature"))
    			Weather_Units_of_Temperature = xmlElement.getAttribute("Weather_Units_of_Temperature");

    		if ( xmlElement.hasAttribute("Weather_backgroundImage"))
    			Weather_backgroundImage = xmlElement.getAttribute("Weather_backgroundImage");
    		
    		if (xmlElement.hasAttribute("Weather_theme")) 
    			Weather_theme = xmlElement.getAttribute("Weather_theme");
    		
    		if (xmlElement.hasAttribute("Weather_main_area_style")) 
    			Weather_main_area_style =  Integer.parseInt(  xmlElement.getAttribute("Weather_main_area_style") );
    		
    		if (xmlElement.hasAttribute("Weather_UpdateFrequency")) 
    			Weather_UpdateFrequency =  Integer.parseInt(  xmlElement.getAttribute("Weather_UpdateFrequency") );
    		
    		if (xmlElement.hasAttribute("theme_type")) 
    			theme_type = xmlElement.getAttribute("theme_type");

    		if (xmlElement.hasAttribute("theme_style")) 
    			theme_style = xmlElement.getAttribute("theme_style");
    	}    	

    	// Runs for every widget type, None included, after all fields are set.
    	return parseAttachmentFiles(xmlElement);
    	
	}
	
	
	/**
	 * Returns the .ttf file name only when a customFont was applied. Built-in fonts and widgets
	 * that never loaded fonts give null.
	 */
	public String getFontFileName() {
		if (m_isCustomFont == true)  {
			return font;
		} else 
			return null;
	}
	
    /**
     * Attributes are applied in order, so if an element has both font and customFont the custom
     * one wins: font="A" with customFont="B" leaves "B.ttf" and the custom flag true. Each other
     * setting changes only when its attribute is present.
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

    	// Read whether or not customFont is present, so a size can be stored while the custom flag
    	// is false.
    	if (xmlElement.hasAttribute("customFont_ttfSize")) {
    		m_customFont_ttfSize = Long.parseLong( xmlElement.getAttribute("customFont_ttfSize") );
    	}

    	if (xmlElement.hasAttribute("fontSize")) {
    		fontSize= Integer.parseInt( xmlElement.getAttribute("fontSize") );
    	}    	
    	    	
    	if (xmlElement.hasAttribute("textColor"))
    		textColor = xmlElement.getAttribute("textColor");
    	
    	
    	if (xmlElement.hasAttribute("backgroundColor"))
    		backgroundColor = xmlElement.getAttribute("backgroundColor");    
    }    

    /**
     * Returns 0 when no customFont_ttfSize was parsed, including for widget types that never call
     * the font loader.
     */
    public long getCustomFontFileSize() {
    	return m_customFont_ttfSize;
    }
}
