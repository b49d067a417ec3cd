/*
 * Runs an embedded NanoHTTPD server that lets a remote client query and control the player over
 * HTTP. Every request enters serve. serve refuses most calls while the REST switch in MainActivity
 * is off, parses PUT and POST bodies, and asks getHandlerCMD to turn the lower-cased path and the
 * method into an integer code. It then dispatches that code to one handle method. Routes under
 * /novods/v1 need a token issued by handleGetToken and kept in the shared tokenList, which
 * checkHeader consults on each call. Handlers read settings through SettingsMgmt and MainActivity,
 * and they change playback or overlays by posting Android Messages to MainActivity's handlers.
 */
package com.obnebex.novods.restfulserver;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.obnebex.novoUtils.ChannelText;
import com.obnebex.novoUtils.DsFileUtility;
import com.obnebex.novoUtils.QueryTimeZone;
import com.obnebex.novoUtils.SettingsMgmt;
import com.obnebex.novoUtils.Zip;
import com.obnebex.novods.MainActivity;
import com.obnebex.novods.R;
import com.obnebex.novods.overlaymessage.BulletinPlayback;
import com.obnebex.novods.overlaymessage.OverlayMessageActivity;
import com.obnebex.novods.restfulserver.NanoHTTPD.Response.Status;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * NanoHTTPD's default runner serves each connection on its own thread, so serve and the handlers
 * can run at the same time for different clients. This is why tokenList is a synchronized list,
 * and why state changes are handed to MainActivity handlers as Messages.
 */
public class RestfulServer extends NanoHTTPD {
	private static final String LOG_TAG = "RestfulServer";
    /**
     * Content types for replies. Every error reply built with errorMessage is sent as
     * JSON_MIMETYPE, while several success replies are an empty PLAIN_MIMETYPE body.
     */
    private static final String JPEG_MIMETYPE = "image/jpeg";
    private static final String PLAIN_MIMETYPE = "text/plain";
    private static final String STREAM_MIMETYPE = "application/octet-stream";
    private static final String JSON_MIMETYPE = "application/json";
    private static final String XML_MIMETYPE = "application/xml";
	
 
   private static final String LOCALUPGRADE_PATH = "/cache/upgrade";
    
    /**
     * Function codes returned by getHandlerCMD and switched on in serve. NOCMD means no route
     * matched, which leaves the 'Unimplemented function' reply in place. CORS_REQUEST is set far
     * apart from the other codes.
     */
    private static final int NOCMD = 0;
    private static final int CORS_REQUEST = 995;
    private static final int GET_TOKEN = 1;
    private static final int REVOKE_TOKEN = 2;
    private static final int DEVICE_STATUS = 3;
    private static final int DEVICE_SNAPSHOT = 4;
    private static final int PLAYLIST_UPLOAD = 5;
    private static final int PLAYLIST_ACTION = 6;
    private static final int DEVICE_PLAYLIST = 7;
    private static final int WEB_MAIN = 9;
    private static final int WEB_FILE = 10;
    private static final int DEVICE_LOG_LIST = 12;
    private static final int DEVICE_LOG_DOWNLOAD = 13;
    private static final int DEVICE_POWERUP = 14;
    private static final int DEVICE_POWERDOWN = 15;
    private static final int DEVICE_ORIENTATION_SET = 16;
    private static final int DEVICE_ORIENTATION_GET = 17;   
    private static final int DEVICE_SET_LANGUAGE = 18;
    private static final int DEVICE_GET_LANGUAGE = 19;  
    private static final int DEVICE_SET_DISPLAY = 20;
    private static final int DEVICE_GET_DISPLAY = 21;   
    private static final int DEVICE_GET_HDMICEC = 22;
    private static final int DEVICE_SET_HDMICEC = 23;    
    private static final int FIRMWARE_UPGRADE = 24;
    private static final int DEVICE_APPVERSION = 25;
    private static final int DEVICE_ALL = 26;    
    private static final int DEVICE_GET_SCALING = 27;
    private static final int DEVICE_SET_PASSWORD = 28;  
    private static final int DEVICE_GET_TIMEZONE = 29;
    private static final int DEVICE_GET_ALL_TIMEZONE = 30;
    private static final int DEVICE_SET_TIMEZONE = 31;
    private static final int DEVICE_GET_DATETIME = 32;
    private static final int DEVICE_SET_DATETIME = 33;
    
    private static final int DEVICE_REBOOT = 34;
    private static final int NETWORK_INFORMATION = 35;
    
    private static final int AUTOPLAY_AUTOSTARTPLAYLIST = 36;
    private static final int AUTOPLAY_MICROSDCARDBOOTAUTOPLAY = 37;
    private static final int AUTOPLAY_MICROSDCARDINSERTAUTOPLAY = 38;
    private static final int AUTOPLAY_INFORMATION = 39;
    private static final int AUTOPLAY_HIDEDEMO = 40;
    /**
     * The TOKEN_ codes share the function-code numbering, so getHandlerCMD can return
     * checkHeader's result directly as the function code. serve turns TOKEN_ERROR, TOKEN_OVERDUE
     * and TOKEN_REQUIRE into error replies. TOKEN_ACCEPT only signals a pass and is never handed
     * to the switch.
     */
    private static final int TOKEN_OVERDUE = 41;
    private static final int TOKEN_REQUIRE = 42;
    private static final int TOKEN_ERROR = 43;
    private static final int TOKEN_ACCEPT = 44;
    private static final int DEVICE_GET_DISPLAYSUPPORT = 45;
    private static final int DEVICE_GET_POWERSTATE = 46;
    
    private static final int OVERLAYMESSAGE_SET_SHOW = 47;
    private static final int OVERLAYMESSAGE_SET_HIDE = 48;
    private static final int OVERLAYMESSAGE_ALL = 49;
    private static final int OVERLAYMESSAGE_STATE = 50;
    
    
    private static final int LOCALUPGRADE_BUILDNUMBER =                                 51;
	private static final int LOCALUPGRADE_UPLOAD_NOMD5 = 52; 
	private static final int LOCALUPGRADE_UPLOAD_MD5 = 53; 
	private static final int LOCALUPGRADE_CALLNOVOUPGRADE = 59; 
	private static final int LOCALUPGRADE_QUERY_NOVOUPGRADE = 61;
	
	private static final int DEVICE_TYPE = 62;
	private static final int DEVICE_GET_NAME = 63;
	private static final int DEVICE_SET_NAME = 64;
	
	private static final int PLAYLIST_CHANNEL_QUERY = 55; 
	private static final int PLAYLIST_CHANNEL_UPDATE = 56;
	private static final int PLAYLIST_TEMPLATE_QUERY = 57; 
	
	private static final int OPENAPI_GET_STATE = 65;
	private static final int OPENAPI_SET_STATE = 66;
    private static final int ROTATE_SCREEN = 33;
   
   
    private String model = "novods";

   
    private static final int DIMENSION_33S = 1;    
    private static final int DIMENSION_33R = 2;
    private static final int DIMENSION_50S = 3;    
    private static final int DIMENSION_50R = 4;    
    private static final int DIMENSION_66S = 5;    
    private static final int DIMENSION_66R = 6;    
    private static final int DIMENSION_75S = 7;    
    private static final int DIMENSION_75R = 8;    
    private static final int DIMENSION_85S = 9;    
    private static final int DIMENSION_85R = 10;
    private static final int DIMENSION_FULLSCREEN = 11;
    
    /**
     * Both collaborators are singletons fetched once, when the server object is built.
     * MainActivity.instance() must therefore already return the live activity before the server is
     * constructed, or every handler that uses m_activity will fail.
     */
    MainActivity m_activity = MainActivity.instance();
    SettingsMgmt m_settingMgt = SettingsMgmt.getInstance();
    
    /**
     * Issued access tokens. Collections.synchronizedList locks single calls such as add and
     * remove. Any loop over the list must also hold the list's own lock, as checkHeader and
     * handleRevokeToken do, or a concurrent change could be seen half done.
     */
    public List<Token> tokenList = Collections.synchronizedList( new ArrayList<Token>() );


	/**
	 * Stores the port for NanoHTTPD; the socket is only bound when start is called on the server.
	 */
	public RestfulServer(int port) {
		super(port);
	}
	@Override
	public Response serve(IHTTPSession session) {
		// Lower-casing makes path matching case-insensitive, so /NOVODS/V1/DEVICE/STATUS routes
		// like /novods/v1/device/status. Query parameter values and header values are not changed,
		// so checks on them stay case-sensitive.
		String uri    = session.getUri().toLowerCase(Locale.ENGLISH);
		Method method = session.getMethod();
		
		
		// While the REST service is off, only OPTIONS preflights and GET /novods/v1/gettoken pass
		// this gate; everything else gets 400 'Restful disable'. handleGetToken repeats the check,
		// so a token request made while the service is off still ends with that same message.
		boolean isEnabled = m_activity.getIsRestfulEnabled();
		if(!isEnabled && !Method.OPTIONS.equals(method)  )
		{
			// Splitting keeps an empty first element: '/novods/v1/gettoken' gives ['', 'novods',
			// 'v1', 'gettoken']. This is why names are read from index 1 on, and why the length
			// must exceed 3 before index 3 is read.
			String[] uriPath = uri.split("/" );
			if( Method.GET.equals(method) && uriPath.length > 3 && uriPath[1].equals("novods") && uriPath[2].equals("v1") && uriPath[3].equals("gettoken") )
			{
				//allow get token.
			}
			else
			{
				return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage("Restful disable") );
			}
		}
		
		
		
		// For PUT and POST, NanoHTTPD's parseBody writes each uploaded multipart file to a
		// temporary file and puts its path in parms under the form field name. Url-encoded fields
		// are merged into the session parameters. A body that cannot be parsed ends the request
		// with 400 'body error' before any routing happens.
		HashMap<String, String> parms = new HashMap<String, String>();
		if(Method.PUT.equals(method) || Method.POST.equals(method)){
		    try {
		        session.parseBody(parms);
		    } catch (Exception e) {
		    	return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage("body error") );
		    }
		}
		
		// Default reply. It is kept when no route matches, or when a matched case assigns nothing
		// to r.
		Response r = newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage("Unimplemented function") );
		try
		{
			int funcNo = NOCMD;
			try
			{
				// getHandlerCMD reads path segments without checking the length in many branches.
				// With an accepted token, '/novods/v1/device' has no index 4 and throws;
				// '/api/localupgrade' with no fourth segment throws as well. In both cases funcNo
				// stays NOCMD.
				funcNo = getHandlerCMD(uri, method, session);
			}
			catch( ArrayIndexOutOfBoundsException e )
			{
				// A path with too few segments names no function.
			}
			// Each case replaces r with its handler's reply; the handlers that need uploaded files
			// receive parms. Token failure codes coming from getHandlerCMD are answered here
			// directly, without calling any handler.
			switch ( funcNo ) {
			case NOCMD:
				break;
			case CORS_REQUEST:
				r = handleCorsRequest( session );
				break;
			case GET_TOKEN:
				r = handleGetToken( session );
				break;
			case REVOKE_TOKEN:
				r = handleRevokeToken( session );
				break;
			case DEVICE_POWERUP:
				r = handleDevicePowerUp( session );
				break;
			case DEVICE_SET_PASSWORD:
				r = handleDeviceSetPassword(session);
				break;
			case DEVICE_POWERDOWN:
				r = handleDevicePowerDown( session );
				break;
			case DEVICE_STATUS:
				r = handleDeviceStatus(session);
				break;
			case DEVICE_GET_SCALING:
				break;
			case DEVICE_SNAPSHOT:
				r = handleSnapshot(session);
				break;
			case PLAYLIST_UPLOAD:
				r = handlePlaylistUpload(session, parms);
				break;
			case PLAYLIST_ACTION:
				r = handlePlaylistAction(session);
				break;
			case DEVICE_PLAYLIST:
				r = handleDevicePlaylist(session);
				break;
				
			case DEVICE_GET_DATETIME:
				r = handleDeviceGetDateTime(session);
				break;
			case DEVICE_SET_DATETIME:
				r = handleDeviceSetDateTime(session);
				break;
				
			case DEVICE_GET_TIMEZONE:
				r = handleDeviceGetTimeZone(session);
				break;
				
			case DEVICE_GET_ALL_TIMEZONE:
				r = handleDeviceGetAllTimeZone(session);
				break;
				
			case DEVICE_SET_TIMEZONE:
				r = handleDeviceSetTimeZone(session);
				break;
				
			case DEVICE_REBOOT:
				r = handleDeviceReboot(session);
				break;
				
			case NETWORK_INFORMATION:
				r = handleNetworkInformation(session);
				break;
				
			case AUTOPLAY_INFORMATION:
				r = handleAutoPlayInformation(session);
				break;
				
			case AUTOPLAY_AUTOSTARTPLAYLIST:
				r = handleSetAutoStartPlaylist(session);
				break;
				
			case AUTOPLAY_HIDEDEMO:
				r = handleSetHidePlayDemo(session);
				break;
				
			case AUTOPLAY_MICROSDCARDBOOTAUTOPLAY:
				r = handleSetAutoSDCardBootStart(session);
				break;
				
			case AUTOPLAY_MICROSDCARDINSERTAUTOPLAY:
				r = handleSetAutoSDCardInsertStart(session);
				break;
				
			case DEVICE_LOG_DOWNLOAD:
				r = handleDeviceLogDownload( session );
				break;
			case DEVICE_LOG_LIST:
				r = handleDeviceLogList( session );
				break;
			
			case DEVICE_SET_LANGUAGE:
				r = handleSetDeviceLanguage( session );
				break;
				
			case DEVICE_GET_LANGUAGE:
				r = handleGetDeviceLanguage( session );
				break;
				
			case DEVICE_SET_DISPLAY:
				r = handleSetDeviceDisplayResolution( session );
				break;
				
			case DEVICE_GET_DISPLAY:
				r = handleGetDeviceDisplayResolution( session );
				break;

			case DEVICE_GET_DISPLAYSUPPORT:
				r = handleGetDeviceSupportDisplayResoltion( session );
				break;
				
			case DEVICE_GET_POWERSTATE:
				r = handleGetDevicePowerState(session);
				break;
				
			case DEVICE_GET_HDMICEC:
				r = handleGetDeviceHDMI( session );
				break;
				
			case DEVICE_SET_HDMICEC:
				r = handleSetDeviceHDMI( session );
				break;
				
			case DEVICE_APPVERSION:
				r = handleGetDeviceAppVersion( session );
				break;
				
			case DEVICE_ALL:
				r = handleGetDeviceAll( session );
				break;
				
			case FIRMWARE_UPGRADE:
				r = handleFirmwareUpgrade( session );
				break;
				
			case DEVICE_ORIENTATION_GET:
				r = handleGetDeviceOrientation( session );
				break;
				
			case DEVICE_ORIENTATION_SET:
				r = handleSetDeviceOrientation( session );
				break;
				
				
			case TOKEN_ERROR:
				r = newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "token error" ) );
				break;
				
			case TOKEN_OVERDUE:
				r = newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "token overdue" ) );
				break;
				
			case TOKEN_REQUIRE:
				r = newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "token require" ) );
				break;
			
			case OVERLAYMESSAGE_SET_SHOW:
				r = handleOverlayMessageShow( session );
				break;
			case OVERLAYMESSAGE_SET_HIDE:
				r = handleOverlayMessageHide( session );
				break;
			case OVERLAYMESSAGE_ALL:
				r = handleOverlayMessageAll( session );
				break;
			case OVERLAYMESSAGE_STATE:
				r = handleOverlayMessageState( session );
				break;
			
			case LOCALUPGRADE_BUILDNUMBER:
				r = handleLocalUpgradeBuildNumber( session );
				break;
			case LOCALUPGRADE_UPLOAD_NOMD5:
				r = handleNoMD5LocalUpgradeUpload(session, parms);
				break;
			case LOCALUPGRADE_UPLOAD_MD5:
				r = handleMD5LocalUpgradeUpload(session, parms);
				break;
			case LOCALUPGRADE_CALLNOVOUPGRADE:
				r = handleCallLocalUpgrade(session);
				break;
			case LOCALUPGRADE_QUERY_NOVOUPGRADE:
				r = handleQueryNovoUpgrade(session);
				break;
			
			case DEVICE_TYPE:
				r = handleQueryDeviceType(session);
				break;
			case DEVICE_GET_NAME:
				r = handleGetDeviceName(session);
				break;
			case DEVICE_SET_NAME:
				r = handleSetDeviceName(session);
				break;
				
			case PLAYLIST_CHANNEL_QUERY:
				r = handleChannelQuery( session );
				break;
			case PLAYLIST_CHANNEL_UPDATE:
				r = handleChannelUpdate( session, parms );
				break;
			case PLAYLIST_TEMPLATE_QUERY:
				r = handleTemplateQuery( session );
				break;
				
			case OPENAPI_GET_STATE:
				r = handleOpenServerGetState( session );
				break;
			case OPENAPI_SET_STATE:
				r = handleOpenServerSetState( session );
				break;
			}
		}
		catch( Exception e )
		{
			// Every exception escaping a handler ends up in this 403 reply, and the cause is not
			// reported to the client. Examples are a JSON error, a missing file, or a number that
			// fails to parse.
			r = newFixedLengthResponse( Status.FORBIDDEN, JSON_MIMETYPE, errorMessage( "function error" ) );
		}

		
		// Echoes the caller's Origin header, allows credentials, and allows the custom auth,
		// description and token headers, so pages loaded from another origin can call the API. The
		// preflight reply from handleCorsRequest gets these same headers.
		r.addHeader( "Access-Control-Allow-Origin", session.getHeaders().get("origin") );
		r.addHeader( "Access-Control-Allow-Headers", "auth,description,token,Origin,Access-Control-Allow-Origin,Content-Type, Accept" );
		r.addHeader( "Access-Control-Allow-Methods", "GET,POST,PUT,DELETE,OPTIONS" );
		r.addHeader( "Access-Control-Allow-Credentials", "true" );
		
		return r;
	}
	
	/**
	 * Maps method plus path segments to a function code. OPTIONS maps to CORS_REQUEST. GET and
	 * POST look under /api/localupgrade and /novods/v1, and PUT, DELETE and any other method
	 * return NOCMD. Unknown segments also give NOCMD. When a branch reads a segment the path
	 * lacks, this throws ArrayIndexOutOfBoundsException, which serve catches.
	 */
	public int getHandlerCMD( String uri, Method method, IHTTPSession session ) throws Exception
	{
		int funcNo = NOCMD;
		String[] uriPath = uri.split("/" );
		
		
		if( Method.OPTIONS.equals( method ) )
		{
			funcNo = CORS_REQUEST;
		}
		else if( Method.GET.equals(method) )
		{
			
			// Index 3 is read here with no length check, so a GET with fewer than four segments,
			// such as '/api/localupgrade', throws. These local-upgrade routes need no token.
			if( uriPath[1].equals("api") && uriPath[2].equals("localupgrade") )
			{
				if( uriPath[3].equals("buildnumber") )
					funcNo = LOCALUPGRADE_BUILDNUMBER;
				else if( uriPath[3].equals("novoupgrade") )
					funcNo = LOCALUPGRADE_QUERY_NOVOUPGRADE;
			}
			
			// The 'api' and 'novods' prefixes cannot both match, so at most one of the two blocks
			// sets funcNo. gettoken is the only GET route under /novods/v1 that skips the token
			// check.
			if( uriPath[1].equals("novods") && uriPath[2].equals("v1") && uriPath.length > 3 )
			{
				if( uriPath[3].equals( "gettoken" ) )
					funcNo = GET_TOKEN;
				else
				{
					//check access token.
					int acceptCode = checkHeader(session);
					if( acceptCode != TOKEN_ACCEPT )
						funcNo = acceptCode;
					else if( uriPath[3].equals( "device" ) )
					{
						// uriPath[4] names the action, and later segments are ignored, so
						// /novods/v1/device/status/x still maps to DEVICE_STATUS. The log routes
						// are the exception: they also read a sixth segment.
						if( uriPath[4].equals( "name" ) )
							funcNo = DEVICE_GET_NAME;
						else if( uriPath[4].equals( "status" ) )
							funcNo = DEVICE_STATUS;
						else if( uriPath[4].equals( "snapshot" ) )
							funcNo = DEVICE_SNAPSHOT;
						else if( uriPath[4].equals( "playlist" ) )
							funcNo = DEVICE_PLAYLIST;
						else if( uriPath[4].equals( "orientation" ) )
							funcNo = DEVICE_ORIENTATION_GET;
						else if( uriPath[4].equals( "log" ) )
						{
							// The log routes need two names after device, as in
							// /novods/v1/device/log/list or /novods/v1/device/log/file.
							if( uriPath[5].equals( "list" ) )
								funcNo = DEVICE_LOG_LIST;
							else if( uriPath[5].equals( "file" ) )
								funcNo = DEVICE_LOG_DOWNLOAD;
						}
						else if( uriPath[4].equals( "language" ) )
							funcNo = DEVICE_GET_LANGUAGE;
						else if( uriPath[4].equals( "display" ) )
							funcNo = DEVICE_GET_DISPLAY;
						else if( uriPath[4].equals( "supportdisplay" ) )
							funcNo = DEVICE_GET_DISPLAYSUPPORT;
						else if( uriPath[4].equals( "hdmi" ))
							funcNo = DEVICE_GET_HDMICEC;
						else if( uriPath[4].equals( "appversion" ))
							funcNo = DEVICE_APPVERSION;
						else if( uriPath[4].equals( "type" ))
							funcNo = DEVICE_TYPE;
						else if( uriPath[4].equals( "all" ))
							funcNo = DEVICE_ALL;
						else if( uriPath[4].equals( "datetime" ))
							funcNo = DEVICE_GET_DATETIME;
						else if( uriPath[4].equals( "timezone" ))
							funcNo = DEVICE_GET_TIMEZONE;
						else if( uriPath[4].equals( "alltimezone" ))
							funcNo = DEVICE_GET_ALL_TIMEZONE;
						else if( uriPath[4].equals( "power" ))
							funcNo = DEVICE_GET_POWERSTATE;
					}
					else if( uriPath[3].equals( "network" ) )
					{
						if( uriPath[4].equals( "information" ) )
							funcNo = NETWORK_INFORMATION;
					}
					else if( uriPath[3].equals( "autoplay" ) )
					{
						if( uriPath[4].equals( "information" ) )
							funcNo = AUTOPLAY_INFORMATION;
					}
					else if( uriPath[3].equals( "overlaymessage" ) )
					{
						if( uriPath[4].equals( "all" ) )
							funcNo = OVERLAYMESSAGE_ALL;
						else if( uriPath[4].equals( "state" ) )
							funcNo = OVERLAYMESSAGE_STATE;
					}
					else if( uriPath[3].equals("playlist" ))
					{
						if( uriPath[4].equals( "channelquery" ) )
							funcNo = PLAYLIST_CHANNEL_QUERY;
						else if( uriPath[4].equals( "template" ) )
							funcNo = PLAYLIST_TEMPLATE_QUERY;
					}
					else if( uriPath[3].equals("openapi" ))
					{
						if( uriPath[4].equals( "state" ) )
							funcNo = OPENAPI_GET_STATE;
					}
				}
			}
		}
		else if( Method.POST.equals(method) )
		{
			
			// POST local-upgrade routes, also without a token. 'upload' needs a fifth segment
			// naming conf or imgs, and 'callupgrade' needs no more segments.
			if( uriPath[1].equals("api") && uriPath[2].equals("localupgrade") )
			{
				if( uriPath[3].equals("upload") && uriPath[4].equals("conf") )
					funcNo = LOCALUPGRADE_UPLOAD_NOMD5;
				else if( uriPath[3].equals("upload") && uriPath[4].equals("imgs") )
					funcNo = LOCALUPGRADE_UPLOAD_MD5;
				else if( uriPath[3].equals("callupgrade") )
					funcNo = LOCALUPGRADE_CALLNOVOUPGRADE;
			}
			
			
			if( uriPath[1].equals("novods") && uriPath[2].equals("v1") && uriPath.length > 3 )
			{
				// revoketoken is checked before the token test. It proves the caller with the auth
				// header inside handleRevokeToken, the same way gettoken does, instead of with a
				// token.
				if( uriPath[3].equals("revoketoken") )
					funcNo = REVOKE_TOKEN;
				else
				{
					//check access token.
					int acceptCode = checkHeader(session);
					if( acceptCode != TOKEN_ACCEPT )
						funcNo = acceptCode;
					else if( uriPath[3].equals("playlist") )
					{
						if( uriPath[4].equals( "upload" ) )
							funcNo = PLAYLIST_UPLOAD;
						else if( uriPath[4].equals( "action" ) )
							funcNo = PLAYLIST_ACTION;
						else if( uriPath[4].equals( "channelupdate" ) )
							funcNo = PLAYLIST_CHANNEL_UPDATE;
					}
					else if( uriPath[3].equals("device" ))
					{
						if( uriPath[4].equals( "powerup" ) )
							funcNo = DEVICE_POWERUP;
						else if( uriPath[4].equals( "powerdown" ) )
							funcNo = DEVICE_POWERDOWN;
						else if( uriPath[4].equals( "orientation" ) )
							funcNo = DEVICE_ORIENTATION_SET;
						else if( uriPath[4].equals( "language" ) )
							funcNo = DEVICE_SET_LANGUAGE;
						else if( uriPath[4].equals( "display" ) )
							funcNo = DEVICE_SET_DISPLAY;
						else if( uriPath[4].equals( "hdmi" ))
							funcNo = DEVICE_SET_HDMICEC;
						else if( uriPath[4].equals( "password" ) )
							funcNo = DEVICE_SET_PASSWORD;
						else if( uriPath[4].equals( "datetime" ) )
							funcNo = DEVICE_SET_DATETIME;
						else if( uriPath[4].equals( "timezone" ) )
							funcNo = DEVICE_SET_TIMEZONE;
						else if( uriPath[4].equals( "reboot" ) )
							funcNo = DEVICE_REBOOT;
						else if( uriPath[4].equals( "name" ) )
							funcNo = DEVICE_SET_NAME;
					}
					else if( uriPath[3].equals("firmware" ))
					{
						if( uriPath[4].equals( "upgrade" ) )
							funcNo = FIRMWARE_UPGRADE;
					}
					else if( uriPath[3].equals( "autoplay" ) )
					{
						if( uriPath[4].equals( "autoplaylist" ) )
							funcNo = AUTOPLAY_AUTOSTARTPLAYLIST;
						else if( uriPath[4].equals( "autosdboot" ) )
							funcNo = AUTOPLAY_MICROSDCARDBOOTAUTOPLAY;
						else if( uriPath[4].equals( "autosdinsert" ) )
							funcNo = AUTOPLAY_MICROSDCARDINSERTAUTOPLAY;
						else if( uriPath[4].equals( "hidedemo" ) )
							funcNo = AUTOPLAY_HIDEDEMO;
					}
					else if( uriPath[3].equals( "overlaymessage" ) )
					{
						if( uriPath[4].equals( "show" ) )
							funcNo = OVERLAYMESSAGE_SET_SHOW;
						else if( uriPath[4].equals( "hide" ) )
							funcNo = OVERLAYMESSAGE_SET_HIDE;
					}
					else if( uriPath[3].equals("openapi" ))
					{
						if( uriPath[4].equals( "state" ) )
							funcNo = OPENAPI_SET_STATE;
					}
				}
			}
		}
		else if( Method.PUT.equals(method) )
		{
			//not implement.
		}
		else if( Method.DELETE.equals( method ) )
		{
			//not implement.
		}
		else
		{
			//not support.
		}
				
		return funcNo;
	}
	
	/**
	 * Reports 'playing' with the current playlist name when MainActivity.Playing is set, else
	 * 'idle', for example {"state":"playing","playlist":"lobby"}. On the MODEL_ND_K1000 build, a
	 * true getRvaProjectStatus() takes priority and gives 'busy', whatever Playing says.
	 */
	public Response handleDeviceStatus( IHTTPSession session ) throws Exception 
	{
		JSONObject status = new JSONObject( );
		String state = "idle";
		
		if ( MainActivity.MODEL_NAME.equals( MainActivity.MODEL_ND_K1000 ) )
		{
			if( m_activity.getRvaProjectStatus() )
			{
				state = "busy";
				status.put( "state", state );
			}
			else
			{
				if( m_activity.Playing )
				{
					String playFile = MainActivity.getCurrentPlayList();
					status.put( "state", "playing" );
					status.put( "playlist", playFile );
				}
				else
				{
					status.put( "state", "idle" );
				}	
			}
		}
		else
		{
			if( m_activity.Playing )
			{
				String playFile = MainActivity.getCurrentPlayList();
				status.put( "state", "playing" );
				status.put( "playlist", playFile );
			}
			else
			{
				status.put( "state", "idle" );
			}	
		}
		

		return newFixedLengthResponse( Status.OK, JSON_MIMETYPE, status.toString( ) );
	}	
	
	/**
	 * Replies {"playlists":[...]} holding only the last path segment of each entry from
	 * getAllPlaylists, so 'a/b/lobby' is listed as 'lobby'. No playlists give an empty array.
	 */
	public Response handleDevicePlaylist( IHTTPSession session ) throws Exception 
	{
		List<String> fileList = m_activity.getAllPlaylists();
		List<String> playlist = new ArrayList<String>();
		for( int i = 0 ; i < fileList.size() ; i++ )
		{
			String[] fileNames = fileList.get(i).split("/");
			playlist.add( fileNames[fileNames.length - 1] );
		}
		
		JSONObject status = new JSONObject();
		status.put( "playlists", JSONObject.wrap( playlist ) );
		return newFixedLengthResponse( Status.OK, JSON_MIMETYPE, status.toString( ) );
	}	
	
	/**
	 * Takes the current screen bitmap from MainActivity and encodes it as JPEG at quality 80 into
	 * memory. It returns the bytes with an exact Content-Length taken from the buffer size. A null
	 * bitmap throws, which ends as the 403 reply.
	 */
	public Response handleSnapshot( IHTTPSession session ) throws Exception 
	{
		Log.d( LOG_TAG, "Handler Snapshot" );
		Bitmap bmp = m_activity.getSnapshotForRestful();
		ByteArrayOutputStream os = new ByteArrayOutputStream( );
		bmp.compress( Bitmap.CompressFormat.JPEG, 80, os );
		ByteArrayInputStream fs = new  ByteArrayInputStream( os.toByteArray( ) );
        return newFixedLengthResponse( Status.OK, JPEG_MIMETYPE, fs, os.size( ) );
	}	
	
	/**
	 * Installs an uploaded playlist archive. The 'playlist' parameter gives the name, and the
	 * uploaded file in the field of the same name gives the temporary path. The name's extension
	 * is stripped, any folder with that name under DataCachePath is deleted, and the archive is
	 * unzipped into a freshly made folder. Success is an empty 200.
	 */
	public Response handlePlaylistUpload( IHTTPSession session, Map<String, String> files ) throws Exception 
	{
		// Needs both the name parameter and a non-empty files map; otherwise the reply is 400
		// 'playlist require'.
		if( session.getParameters().get("playlist") != null && files.size() > 0 )
		{
	  		String playlistname = session.getParameters().get("playlist").get(0);
			String playlistpath = files.get("playlist");
			
	  		File source 		= new File( playlistpath );
	  		// Removes only the last extension: 'lobby.zip' becomes 'lobby' and 'a.b.zip' becomes
	  		// 'a.b'. A name with no dot is kept whole.
	  		playlistname 		= playlistname.replaceFirst("[.][^.]+$", "");
	  		String playlistFolder 	= MainActivity.DataCachePath + playlistname + "/";
	  		File folder			= new File( playlistFolder );
	  		// Refuses names that resolve outside DataCachePath, such as '../x', and does so before
	  		// anything is deleted.
	  		if( !isInsideFolder( new File( MainActivity.DataCachePath ), folder ) )
	  			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "playlist error" ) );
	  		// The whole folder is replaced rather than merged, so files from an older copy of the
	  		// same playlist do not remain next to the new ones.
	  		if( folder.exists() )
	  			DsFileUtility.deleteDir( folder );
	  		folder.mkdirs();
	  		
			Zip.upZipFile( source, playlistFolder );
			return newFixedLengthResponse( Status.OK, PLAIN_MIMETYPE, "" );
		}
		else
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "playlist require" ) );
	}	
	
	public Response handleEmergency( IHTTPSession session ) throws Exception 
	{
		Log.d( LOG_TAG, "Handler Emergency" );
	  	if( session.getParameters().get("action") != null )
		{
	  		String action = session.getParameters().get("action").get(0);
			if( action.equals("show") )
			{
				Message overlayMessage = new Message( );
				overlayMessage.what = 1;
				m_activity.m_overlayHandler_OM.sendMessage( overlayMessage );
				return newFixedLengthResponse( Status.OK, PLAIN_MIMETYPE, "" );
			}
			else if( action.equals("hide") )
			{
				
			}
		}
		return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Error" ) );
	}	
	
	/**
	 * Shows one of eight stored overlay messages. It validates item (one digit 1 to 8), dimension
	 * (1 to 11) and duration (-1, or 1 to 86399), then posts size and duration to the main handler
	 * through setupOverlayMessageParameters. Next it picks the content kind by which marker file
	 * exists in the item's folder and posts a show message to the overlay handler. An absent
	 * parameter gives '<name> require' and a bad value gives '<name> error'.
	 */
	public Response handleOverlayMessageShow( IHTTPSession session ) throws Exception 
	{
		Log.d( LOG_TAG, "Handle Overlay Message show" );
		if( session.getParameters().get( "item" ) == null )
			//return error;
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "item require" ) );
		String navItem = session.getParameters().get("item").get(0).toString();
		// matches needs the whole string to be a single character from 1 to 8, so '10', '0' and '
		// 3' are all rejected.
		if( !navItem.matches( "[1-8]" ) )
			//return error;
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "item error" ) );
		
		if( session.getParameters().get( "dimension" ) == null )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "dimension require" ) );
		int dimension = 0;
		try
		{
			dimension = Integer.parseInt( session.getParameters().get( "dimension" ).get(0) );
			// setupOverlayMessageParameters has a size case only for 1 to 11. Text that is not a
			// number is caught below with the same 'dimension error' message.
			if( dimension < 1 || dimension > 11 )
				return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "dimension error" ) );
		}
		catch( Exception e)
		{
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "dimension error" ) );
		}
		
		if( session.getParameters().get( "duration" ) == null )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "duration require" ) );
		int duration = 0;
		try
		{
			duration = Integer.parseInt( session.getParameters().get( "duration" ).get(0) );
			// Zero is rejected on its own, and -1 is the only negative value that passes.
			if( duration < -1 || duration > 86399 || duration == 0 )
				return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "duration error" ) );
		}
		catch( Exception e)
		{
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "duration error" ) );
		}
		
		// -1 means show without a time limit
		if( duration == -1 )
			duration = 307584000;
		// Size and duration are posted before the item folder is looked up. The folder name is
		// built from navItem, so item 3 means '@_overlaymessage3_@' under the overlay root.
		setupOverlayMessageParameters( dimension, duration );
		String overlayFolder = Environment.getExternalStorageDirectory( ) + "/NovoDS/@_overlaymessage_@" +  "/@_overlaymessage" + navItem + "_@";
		
		File omFolder = new File( overlayFolder );
		if( !omFolder.exists( ) )
		{
			//return error
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "overlaymessage error" ) );
		}
		
		File filewebpage = new File( overlayFolder + "/@_om_@.wp" );
		// Order of precedence: a '.wp' file wins, then '.ndsom', and otherwise the folder is
		// treated as a slideshow. handleOverlayMessageAll reports types in the same order.
		if( filewebpage.exists( ) )
		{
	    	// The file's lines are joined by getContentString and sent as msg.obj. If the read
	    	// fails, the obj is null.
	    	String uri = getContentString( filewebpage.getAbsolutePath( ) );
			Message msg = new Message( );
			msg.obj = uri;
			msg.what = 4;
			m_activity.m_overlayHandler_OM.sendMessage( msg );
			//return done.
			return newFixedLengthResponse( Status.OK, PLAIN_MIMETYPE, "" );
		}
		
		File filerichtext = new File( overlayFolder + "/@_om_@.ndsom" );
		if( filerichtext.exists( ) )
		{
			String text = getContentString( filerichtext.getAbsolutePath( ) );
			Message msg = new Message( );
			msg.obj = text;
			msg.what = 5;
			m_activity.m_overlayHandler_OM.sendMessage( msg );
			//return done.
			return newFixedLengthResponse( Status.OK, PLAIN_MIMETYPE, "" );
		}
		
		//slideshow
		OverlayMessageActivity.OM_SLIDESHOW_DIR_NAME = "@_overlaymessage_@" + "/@_overlaymessage" + navItem + "_@";   
		// These are static fields shared by every request, so the most recent slideshow request
		// decides which folder they point to.
		BulletinPlayback.OM_SLIDESHOW_FILES_PATH = overlayFolder + "/";
		Message omDefaultMessage = new Message( );
		omDefaultMessage.what = 1;
		omDefaultMessage.obj = session.getHeaders( ).get( "remote-addr" ); // the sender serves the slideshow by FTP
		m_activity.m_overlayHandler_OM.sendMessage( omDefaultMessage );
		//return done.
		return newFixedLengthResponse( Status.OK, PLAIN_MIMETYPE, "" );
	}	

	/**
	 * Posts a fixed message code to the main handler and replies 200 at once, whether or not an
	 * overlay is showing.
	 */
	public Response handleOverlayMessageHide( IHTTPSession session ) throws Exception 
	{
		Log.d( LOG_TAG, "Handle Overlay Message hide" );
		Message msg = new Message( );
		msg.what = 23;
		m_activity.getMainHandle( ).sendMessage( msg );
		return newFixedLengthResponse( Status.OK, PLAIN_MIMETYPE, "" );
	}	
	
	public Response handleOverlayMessageAll(IHTTPSession session) throws Exception 
	{
		Log.d( LOG_TAG, "Handle Overlay Message all" );
		String dir = Environment.getExternalStorageDirectory( ) + "/NovoDS/@_overlaymessage_@";
		File folder = new File( dir );
		
		if( folder.exists( ) )
		{
			File[] listOfFiles = folder.listFiles();
			JSONArray list = new JSONArray( );
			for( int i = 0; i < listOfFiles.length; i++ ) 
			{
				if( listOfFiles[i].getName( ).startsWith( "@_overlaymessage" ) )
				{
					JSONObject object = new JSONObject( );
					if( new File( dir + "/" + listOfFiles[i].getName( ) + "/@_om_@.wp" ).exists( ) )
						object.put( "type", "WebPage" );
					else if( new File( dir + "/" + listOfFiles[i].getName( ) + "/@_om_@.ndsom" ).exists( ) )
						object.put( "type", "RichText" );
					else
						object.put( "type", "SlideShow" );
					
					object.put( "item", listOfFiles[i].getName().substring( 16, 17 ) );
					
					// list.put sits inside this try, so an item whose description.txt cannot be
					// read is left out of the reply entirely, not sent without a description.
					try 
					{
						File descriptionFile = new File( dir + "/" + listOfFiles[i].getName( ) + "/description.txt" );
						StringBuilder text = new StringBuilder();
					    BufferedReader br = new BufferedReader( new InputStreamReader( new FileInputStream( descriptionFile ) ) );
					    String line;
					    while( ( line = br.readLine() ) != null ) 
					    {
					        // Lines are rejoined with '\n' between them and no trailing newline.
					        if( text.length() > 0 )
					            text.append("\n");
					        text.append(line);
					    }
					    object.put( "description", text.toString() );
					    list.put( object );
				        br.close();
				    }
					catch ( Exception e ) 
					{
						e.printStackTrace( );
				    }
				}
			}
			
			JSONObject overlaymessages = new JSONObject();
			overlaymessages.put( "overlaymessages", JSONObject.wrap( list ) );
			return newFixedLengthResponse( Status.OK, JSON_MIMETYPE, overlaymessages.toString( ) );
		}
		else
		{
			JSONObject overlaymessages = new JSONObject();
			overlaymessages.put( "overlaymessages", "" );
			return newFixedLengthResponse( Status.OK, JSON_MIMETYPE, overlaymessages.toString( ) );
		}
	}	
	
	/**
	 * Reports 'on' or 'off' from MainActivity.isOverlayShow().
	 */
	public Response handleOverlayMessageState(IHTTPSession session) throws Exception 
	{
		JSONObject object = new JSONObject( );
		if( m_activity.isOverlayShow( ) )
			object.put( "state", "on" );
		else
			object.put( "state", "off" );
		return newFixedLengthResponse( Status.OK, JSON_MIMETYPE, object.toString( ) );
	}	
	
	
	/**
	 * Starts or stops playback from the 'action' parameter. 'play' needs playlist_name; the
	 * playlist must exist and getRvaProjectStatus() must be false, and then a play message is
	 * posted. 'stop' posts a stop message and, on MODEL_ND_K1000, also calls broadcastStopToRVA.
	 * Any other action gives 'action error'.
	 */
	public Response handlePlaylistAction( IHTTPSession session ) throws Exception 
	{
	  	if( session.getParameters().get("action") != null )
			if( session.getParameters().get("action").get(0).equals("play") )
			{
				if( session.getParameters().get("playlist_name") != null )
				{
					String playlistName = session.getParameters().get("playlist_name").get(0);
					// The test ignores case, but only the last extension is cut: 'Lobby.ZIP'
					// becomes 'Lobby', and 'lobby' is used as is.
					if (playlistName.toLowerCase().indexOf(".zip") != -1) {
						playlistName = playlistName.replaceFirst("[.][^.]+$", "");
					}
					
					if( !m_activity.PlaylistExists( playlistName )){
						return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Fail to play " + playlistName ) );
					}
					else if( m_activity.getRvaProjectStatus() )
					{
						return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "system is busy" ) );	
					}
					else
					{
						JSONObject status 	= new JSONObject( );
						Message playListMsg = new Message( );
						playListMsg.what 	= 27;
						playListMsg.obj 	= playlistName;
						playListMsg.arg1 	= 11;
						// sendMessage only queues the message for the handler, so the reply says
						// 'playing' as soon as the request is queued, not once playback has
						// actually begun.
						m_activity.getMainHandle( ).sendMessage( playListMsg );
						status.put( "state", "playing" );
						status.put( "playlist", playlistName );
						return newFixedLengthResponse( Status.OK, JSON_MIMETYPE, status.toString( ) );
					}
					
						
				}
				else
				{
					return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "playlist_name require" ) );
				}
			}
			else if( session.getParameters().get("action").get(0).equals("stop") )
			{
				Log.i(LOG_TAG, "STOP");
				
				Message stopMsg = new Message();
				stopMsg.what 	= 25;
				m_activity.getMainHandle( ).sendMessage( stopMsg );
				
				
				JSONObject status 	= new JSONObject( );
				status.put( "state", "idle" );
				if ( MainActivity.MODEL_NAME.equals( MainActivity.MODEL_ND_K1000 ) )
				{
					m_activity.broadcastStopToRVA();
				}
				return newFixedLengthResponse( Status.OK, JSON_MIMETYPE, status.toString( ) );
			}
			else
				return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "action error" ) );
		else
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "action require" ) );
	}	
	
	
	/**
	 * One issued access token: a random UUID string and the time it was created.
	 */
	static class Token
	{
		public Token( String id )
		{
			this.id = id;
			time = new Date( );
		}
		
		public String id;
		public Date time;
	}
	
	
	
	/**
	 * Issues a token when the 'auth' header matches the device credential and a 'description'
	 * header is present. Tablets of MODEL_NT_C2000 or MODEL_ND_K1000, and every non-tablet build,
	 * check auth with isApiServicePasswordMatch; a tablet of MODEL_MOBILE compares auth with the
	 * settings PIN. Each success adds a new entry to tokenList, so repeated calls leave several
	 * valid tokens.
	 */
	public Response handleGetToken( IHTTPSession session ) throws Exception
	{
		if( !m_activity.getIsRestfulEnabled() ){
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Restful disable" ) );
		}
		
		Map<String, String> headers = session.getHeaders( );
		String authorization 	= headers.get( "auth" );
		String description 		= headers.get( "description" );
		
		if( authorization == null )
		{
			//return error - auth require
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "auth require" ) );
		}
		if( description == null )
		{
			//return error - description require
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "description require" ) );
		}
		
		// Stays null unless one branch accepts the credential. A tablet whose model matches none
		// of the three names therefore always gets 'auth password error'.
		String accessToken = null;
		if( MainActivity.IS_RUN_ON_TABLET )
		{
			if ( MainActivity.MODEL_NAME.equals( MainActivity.MODEL_NT_C2000 ) 
					|| MainActivity.MODEL_NAME.equals( MainActivity.MODEL_ND_K1000 ) )
			{
				if( m_settingMgt.isApiServicePasswordMatch( authorization ) )
				{
					accessToken = UUID.randomUUID().toString( );
					tokenList.add( new Token( accessToken ) );
				}
			}
			else if( MainActivity.MODEL_NAME.equals( MainActivity.MODEL_MOBILE ) )
			{
				String PIN = m_settingMgt.get_settings_pin( );  
				if( authorization.equals( PIN ) )
				{
					accessToken = UUID.randomUUID().toString( );
					tokenList.add( new Token( accessToken ) );
				}
			}
		}
		else
		{
			if( m_settingMgt.isApiServicePasswordMatch( authorization ) )
			{
				accessToken = UUID.randomUUID().toString( );
				tokenList.add( new Token( accessToken ) );
			}
		}
		
		if( accessToken != null )
		{
			JSONObject token = new JSONObject( );	
			token.put( "token", accessToken );
			return newFixedLengthResponse( Status.OK, JSON_MIMETYPE, token.toString( ) );
		}
		else
		{
	    	return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "auth password error" ) );
		} 
	}
	
	/**
	 * Removes the token named in the 'token' parameter after the 'auth' header passes the same
	 * per-model credential check used by handleGetToken. A wrong credential gives 400. A right one
	 * gives 200 with result 'success' when the token was found and removed, or 'fail' when it was
	 * not in the list.
	 */
	public Response handleRevokeToken( IHTTPSession session ) throws Exception 
	{
		Map<String, String> headers = session.getHeaders( );
		String authorization 		= headers.get( "auth" );
		
		
		if( session.getParameters( ).get("token") != null )
		{
	  		String revokedToken = session.getParameters().get("token").get(0);
	  		
	  		if( authorization == null || revokedToken == null )
			{
	  	    	return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "auth require" ) );
			}
			else
			{
				boolean isAccept = false;
				if( MainActivity.IS_RUN_ON_TABLET )
				{
					if ( MainActivity.MODEL_NAME.equals( MainActivity.MODEL_NT_C2000 ) 
							|| MainActivity.MODEL_NAME.equals( MainActivity.MODEL_ND_K1000 ) )
					{
						isAccept = m_settingMgt.isApiServicePasswordMatch( authorization );
					}
					else if( MainActivity.MODEL_NAME.equals( MainActivity.MODEL_MOBILE ) )
					{
						isAccept = authorization.equals( m_settingMgt.get_settings_pin( ) );
					}
				}
				else
				{
					isAccept = m_settingMgt.isApiServicePasswordMatch( authorization );
				}
				
				if( isAccept )
				{
					boolean isRevoked = false;
					// The loop holds the list lock, as Collections.synchronizedList requires for
					// iteration. A concurrent checkHeader or revoke, which take the same lock,
					// cannot see the list while an entry is being removed.
					synchronized( tokenList )
					{
						for( int i = 0; i < tokenList.size( ); i++ )
						{
							if( tokenList.get( i ).id.equals( revokedToken ) )
							{
								tokenList.remove( i );
								isRevoked = true;
								break;
							}
						}
					}
					
					JSONObject result = new JSONObject( );
					if( isRevoked )
						result.put( "result", "success" );
					else
						result.put( "result", "fail" );
					return newFixedLengthResponse( Status.OK, JSON_MIMETYPE, result.toString( ) );
				}
				else
				{
			    	return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "auth password error" ) );
				}
			}
		}
		else 
		{
	    	//return error - token require
	    	return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "token require" ) );
		}
	}
	
	/**
	 * Lists the log files under NovoDS_Log as dates. Each name is split on '_' and rebuilt as
	 * third-first-second, so 'a_b_c_NovoDS.log' is listed as 'c-a-b'; handleDeviceLogDownload
	 * reverses this. A missing folder yields an empty list. A name with fewer than three '_' parts
	 * throws, which makes the whole request the 403 reply. Order follows listFiles, which Java
	 * does not define.
	 */
	public Response handleDeviceLogList( IHTTPSession session ) throws Exception
	{	
		JSONObject status 		= null;
		String logFolderPath 	= Environment.getExternalStorageDirectory( ).toString( ) + "/NovoDS_Log";
		File logFolder 			= new File( logFolderPath );
		File[] listOfFiles 		= logFolder.listFiles();
		if( listOfFiles == null )
			listOfFiles = new File[0];
		List<String> dateList 	= new ArrayList<String>( );

		status = new JSONObject( );
		for ( int i = 0; i < listOfFiles.length; i++ ) 
		{
			String[] temp 		= listOfFiles[i].getName( ).split( "_" );
			String logDate 		= temp[2] + "-" + temp[0] + "-" + temp[1];
			dateList.add( logDate );
		}
		
		status.put( "logs", JSONObject.wrap( dateList ) );
		
		return newFixedLengthResponse( Status.OK, JSON_MIMETYPE, status.toString( ) );
	}	
	
	/**
	 * Streams one log file as plain text. The 'date' value is split on '-' and rebuilt as
	 * second_third_first plus '_NovoDS.log', so 'c-a-b' asks for 'a_b_c_NovoDS.log', the name
	 * handleDeviceLogList showed as 'c-a-b'. A date with fewer than two '-' throws and becomes the
	 * 403 reply.
	 */
	public Response handleDeviceLogDownload( IHTTPSession session ) throws Exception
	{	
		String logFolderPath 	= Environment.getExternalStorageDirectory( ).toString( ) + "/NovoDS_Log";
		
		String logFileName = null;
		if( session.getParameters( ).get("date") != null )
		{
			String requestedDate 	= session.getParameters( ).get( "date" ).get( 0 ).toString( );
	    	String[] temp 			= requestedDate.split( "-" );
	    	Log.d( LOG_TAG, "Log file = " + temp[1] + "_" + temp[2] + "_" + temp[0] + "_NovoDS.log" );
	    	logFileName = temp[1] + "_" + temp[2] + "_" + temp[0] + "_NovoDS.log";
		}
		else
		{
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "date require" ) );
		}
		
	    File requestFile 	= null;
	    File logFolder 		= new File( logFolderPath );
		File[] listOfFiles 	= logFolder.listFiles();
		
		// An empty log folder, like a name with no exact match below, gives 400 'log file
		// missing'.
		if( listOfFiles.length == 0 )
		{
	    	return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "log file missing" ) );
		}
		
		if( logFileName != null )
		{
			for ( int i = 0; i < listOfFiles.length; i++ ) 
			{
				Log.d( LOG_TAG, "file name = " + listOfFiles[i].getName( ) );
				if( logFileName.equals( listOfFiles[i].getName( ) ) ) 
				{
					requestFile = listOfFiles[i];
					break;
				}
			}
			
			if( requestFile == null )
			{
		    	return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "log file missing" ) );
			}
		}
		else
		{
			//Latest file.
			requestFile = listOfFiles[listOfFiles.length - 1 ];
		}
		
		// The open stream and the file length are handed to NanoHTTPD, which reads the stream
		// while it sends the reply, using the length as Content-Length.
		FileInputStream fis = new FileInputStream( requestFile );
	    return newFixedLengthResponse( Status.OK, PLAIN_MIMETYPE, fis, requestFile.length( ) );
	}
	
	/**
	 * Replies only with 400 'Unsupported function', the same reply several other device routes
	 * below give.
	 */
	public Response handleDevicePowerUp( IHTTPSession session ) throws Exception
	{
		return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
	}
	
	public Response handleDevicePowerDown( IHTTPSession session ) throws Exception
	{
		return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
	}
	
	public Response handleGetDevicePowerState( IHTTPSession session )
	{
		return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
	}
	
	public Response handleSetDeviceOrientation( IHTTPSession session ) throws Exception
	{
		return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
	}
	
	public Response handleGetDeviceOrientation( IHTTPSession session ) throws Exception
	{
		return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
	}
	
	public Response handleFirmwareUpgrade( IHTTPSession session )
	{
		return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
	}
	
	public Response handleGetDeviceSupportDisplayResoltion( IHTTPSession session ) throws Exception
	{
		return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
	}
	
	public Response handleGetDeviceDisplayResolution( IHTTPSession session ) throws Exception
	{
		return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
	}
	
	public Response handleSetDeviceDisplayResolution( IHTTPSession session ) throws Exception
	{
		return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
	}
	
	public Response handleSetDeviceLanguage( IHTTPSession session ) throws Exception
	{
		return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
	}
	
	/**
	 * Returns the toString of the current language option for each option listed. Any other option
	 * leaves currentLanguage null, and org.json's put removes a key whose value is null, so the
	 * reply is then {}.
	 */
	public Response handleGetDeviceLanguage( IHTTPSession session ) throws Exception
	{
		String currentLanguage = null;
		
		SettingsMgmt.LANGUAGE_OPTION langOpt = m_settingMgt.language_getCurrent();

		   	
	    if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.ENGLISH))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.ENGLISH.toString();

	    }
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.CHINESE_TRADITIONAL))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.CHINESE_TRADITIONAL.toString();
	    }
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.CHINESE_SIMPLIFIED))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.CHINESE_SIMPLIFIED.toString();
	    }
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.JAPANESE))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.JAPANESE.toString();
	    }
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.FRENCH))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.FRENCH.toString();
	    }
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.GERMAN))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.GERMAN.toString();
	    }
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.SPANISH))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.SPANISH.toString();
	    }	    
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.RUSSIAN))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.RUSSIAN.toString();
	    }
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.POLISH))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.POLISH.toString();
	    }			    
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.ITALIAN))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.ITALIAN.toString();
	    }			    
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.SWEDISH))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.SWEDISH.toString();
	    }			    
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.DANISH))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.DANISH.toString();
	    }			    
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.DUTCH))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.DUTCH.toString();
	    }
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.KOREAN))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.KOREAN.toString();
	    }			    
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.TURKISH))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.TURKISH.toString();
	    }	   
	    
		JSONObject language = new JSONObject( );
		language.put( "language", currentLanguage );
		return newFixedLengthResponse( Status.OK, JSON_MIMETYPE, language.toString( ) );
	}
	
	public Response handleGetDeviceHDMI( IHTTPSession session ) throws Exception
	{
		return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
	}
	
	public Response handleSetDeviceHDMI( IHTTPSession session ) throws Exception
	{
		return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
	}
	
	/**
	 * Combines the device name, the same language mapping as handleGetDeviceLanguage, the app
	 * version and the open-API switch into one object. The switch is 'on' only when
	 * enableOpenServer() returns 1. An unlisted language leaves the 'language' key out.
	 */
	public Response handleGetDeviceAll( IHTTPSession session ) throws Exception
	{
		String currentLanguage = null;
		JSONObject all = new JSONObject( );	
		
		SettingsMgmt.LANGUAGE_OPTION langOpt = m_settingMgt.language_getCurrent();

	    if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.ENGLISH))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.ENGLISH.toString();

	    }
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.CHINESE_TRADITIONAL))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.CHINESE_TRADITIONAL.toString();
	    }
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.CHINESE_SIMPLIFIED))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.CHINESE_SIMPLIFIED.toString();
	    }
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.JAPANESE))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.JAPANESE.toString();
	    }
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.FRENCH))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.FRENCH.toString();
	    }
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.GERMAN))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.GERMAN.toString();
	    }
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.SPANISH))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.SPANISH.toString();
	    }	    
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.RUSSIAN))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.RUSSIAN.toString();
	    }
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.POLISH))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.POLISH.toString();
	    }			    
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.ITALIAN))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.ITALIAN.toString();
	    }			    
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.SWEDISH))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.SWEDISH.toString();
	    }			    
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.DANISH))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.DANISH.toString();
	    }			    
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.DUTCH))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.DUTCH.toString();
	    }
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.KOREAN))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.KOREAN.toString();
	    }			    
	    else if (langOpt.equals(SettingsMgmt.LANGUAGE_OPTION.TURKISH))
	    {
	    	currentLanguage = SettingsMgmt.LANGUAGE_OPTION.TURKISH.toString();
	    }	   
	    
	    all.put( "name", m_activity.getDeviceName() );
		all.put( "language", currentLanguage );
		all.put( "appVersion", m_activity.softwareVersion() );
		if( m_settingMgt.enableOpenServer() == 1 )
			all.put( "openapi", "on" );
		else
			all.put( "openapi", "off" );
		return newFixedLengthResponse( Status.OK, JSON_MIMETYPE, all.toString( ) );
	}
	
	/**
	 * Sends Build.DISPLAY, the platform's build display string, next to the app's own version.
	 */
	public Response handleGetDeviceAppVersion( IHTTPSession session ) throws Exception
	{
		JSONObject appVersion = new JSONObject( );
		appVersion.put( "appVersion",  m_activity.softwareVersion( ) );
		appVersion.put( "buildNumber", Build.DISPLAY );
		return newFixedLengthResponse( Status.OK, JSON_MIMETYPE, appVersion.toString( ) );
	}
	
	/**
	 * Reply to an OPTIONS preflight. What the browser needs is the CORS headers that serve adds to
	 * this reply.
	 */
	public Response handleCorsRequest( IHTTPSession session ) throws Exception
	{
		return newFixedLengthResponse( Status.OK, PLAIN_MIMETYPE, "CORS REQUEST" );
	}
	
	/**
	 * Changes the settings PIN. Non-tablet builds, and tablets of MODEL_NT_C2000 or
	 * MODEL_ND_K1000, get 'Unsupported function'; other tablet models go on. Three checks then run
	 * in order: the new password must pass checkPassword, the old one must equal the stored PIN,
	 * and the confirmation must match. Only then does settings_pin_save store it. On MODEL_MOBILE
	 * this PIN is also the credential handleGetToken checks.
	 */
	public Response handleDeviceSetPassword( IHTTPSession session ) throws Exception
	{
		if( MainActivity.IS_RUN_ON_TABLET )
		{
			if ( MainActivity.MODEL_NAME.equals( MainActivity.MODEL_NT_C2000 ) 
					|| MainActivity.MODEL_NAME.equals( MainActivity.MODEL_ND_K1000 ) )
			{
				return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
			}
		}
		else
		{
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
		}
				
		if( session.getParameters().get( "old_password" ) == null )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "old_password require" ) );
		if( session.getParameters().get( "new_password" ) == null )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "new_password require" ) );
		if( session.getParameters().get( "confirm_password" ) == null )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "confirm_password require" ) );
		
		String old_password 	= session.getParameters().get( "old_password" ).get( 0 );
		String new_password 	= session.getParameters().get( "new_password" ).get( 0 );
		String confirm_password = session.getParameters().get( "confirm_password" ).get( 0 );
		
		if( !checkPassword( new_password ) )
		{
			//return error - password format
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "password format error" ) );
		}
		
		if( !m_settingMgt.get_settings_pin( ).equals( old_password ) )
		{
			//return error - password error
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "password error" ) );
		}
		
		if( !new_password.equals( confirm_password ) )
		{
			//return error - confirm password error
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "confirm password error" ) );
		}
		
		m_settingMgt.settings_pin_save( new_password );
		return newFixedLengthResponse( Status.OK, PLAIN_MIMETYPE, "" );
	}

	/**
	 * Returns the device clock as 'yyyy-MM-dd HH:mm' in the default time zone, plus whether
	 * AUTO_TIME is 1. getInt without a default throws SettingNotFoundException when the setting is
	 * absent, and serve turns that into the 403 reply.
	 */
	public Response handleDeviceGetDateTime( IHTTPSession session ) throws Exception 
	{
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm" );
		String currentDateTime = sdf.format( Calendar.getInstance().getTime( ) );
		//Check Auto option
		JSONObject device = new JSONObject( );
		if( Settings.Global.getInt( m_activity.getContentResolver( ), Settings.Global.AUTO_TIME ) == 1 )
		{
			device.put("auto", true);
			device.put("datetime", currentDateTime );
		}
		else
		{
			device.put("auto", false);
			device.put("datetime", currentDateTime );
		}
		return newFixedLengthResponse( Status.OK, PLAIN_MIMETYPE, device.toString( ) );
	}
	
	public Response handleDeviceSetDateTime( IHTTPSession session ) throws Exception 
	{
		return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
	}
	
	/**
	 * Lists every zone from QueryTimeZone as display text plus value, in the order the helper
	 * returns them.
	 */
	public Response handleDeviceGetAllTimeZone( IHTTPSession session ) throws Exception
	{
		QueryTimeZone query = new QueryTimeZone();  
		List<QueryTimeZone.Zone> timezones = query.getAvaliableTimeZone();
		JSONArray tmzList = new JSONArray( );
		for( int i = 0; i < timezones.size( ); i++ )
		{
			JSONObject zone = new JSONObject( );
			zone.put( "display",  timezones.get( i ).display );
			zone.put( "value",  timezones.get( i ).value );
			tmzList.put( zone );
			
		}
		JSONObject tmzs = new JSONObject( );
		tmzs.put( "timezones",  JSONObject.wrap( tmzList ) );
		
		return newFixedLengthResponse( Status.OK, JSON_MIMETYPE, tmzs.toString( ) );
	}
	
	/**
	 * Looks for the default zone's ID among the QueryTimeZone values and returns the matching
	 * zone's display text. When no value matches, the reply is an empty object.
	 */
	public Response handleDeviceGetTimeZone( IHTTPSession session ) throws Exception
	{		
		TimeZone defaultTimeZone = TimeZone.getDefault( );
		QueryTimeZone query = new QueryTimeZone();  
		List<QueryTimeZone.Zone> timezones = query.getAvaliableTimeZone();
		JSONObject tid = new JSONObject( );
		
		for( int i = 0; i < timezones.size( ); i++ )
		{
			QueryTimeZone.Zone zone = timezones.get( i );
			if( zone.value.equals( defaultTimeZone.getID( ) ) )
			{
				tid.put( "timezone",  zone.display );
				break;
			}
		}
		
		return newFixedLengthResponse( Status.OK, JSON_MIMETYPE, tid.toString( ) );
	}
	
	public Response handleDeviceSetTimeZone( IHTTPSession session ) throws Exception
	{
		return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
	}
	
	public Response handleDeviceReboot( IHTTPSession session ) throws Exception
	{
		return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
	}
	
	/**
	 * Gathers Wi-Fi mode, SSID, Wi-Fi and LAN addresses, and MAC. A null SSID is taken to mean
	 * Wi-Fi is off, and placeholder values are filled in. Otherwise the mode is HotSpot when the
	 * hotspot setting is on, else client mode.
	 */
	public Response handleNetworkInformation( IHTTPSession session ) throws Exception
	{
		
		String SSID 	= "";
		String wifiMode = "";
		String mac 		= "";
		String lanIp	= "";
		String wifiIp	= "";
		
		SSID = m_activity.getSSID( );
		mac = m_activity.getLanMac( );
		lanIp = m_activity.getLanAddress( );
		
		// An empty LAN MAC falls back to the address from MainActivity.getMacAddr().
		if( mac .equals( "" ) )
			mac = MainActivity.getMacAddr( );
		
		if( SSID == null )
		{
			wifiMode 	= "WiFi Off";
			SSID 		= "----";
			wifiIp		= "0.0.0.0";
		}
		else if( m_settingMgt.wifi_isHotspotEnabled( ) )
		{
			wifiMode = "HotSpot";
			wifiIp = m_activity.getWifiIpAddress( );
		}
		else
		{
			wifiMode = "WiFi Client mode";
			wifiIp = m_activity.getWifiIpAddress( );
		}

		JSONObject network = new JSONObject( );	
	    network.put( "Wifi-Mode", wifiMode);
	    network.put( "SSID", SSID );
	    network.put( "Wifi-IP", wifiIp );
	    network.put( "Lan-IP", lanIp );
	    network.put( "MAC", mac );
	    return newFixedLengthResponse( Status.OK, JSON_MIMETYPE, network.toString( ) );
	}
	
	/**
	 * Reports the boot autoplay settings as strings: Enable, DelayBootStart in seconds, and
	 * AutoStartPlaylist. MODEL_ND_K1000 is refused. Only tablets of MODEL_MOBILE add the two
	 * microSD flags.
	 */
	public Response handleAutoPlayInformation( IHTTPSession session ) throws Exception
	{
		if( MainActivity.MODEL_NAME.equals( MainActivity.MODEL_ND_K1000 ) ){
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
		}
				
		JSONObject autoPlay = new JSONObject( );
		String Enable 		= "false";
		String DelayBootStart	= "";
		String AutoStartPlaylist  = "";
		
		
		if( m_activity.enableBootPlay( ) )
			Enable = "true";
		
		DelayBootStart = String.valueOf( m_activity.getBootPlaySeconds( ) );
		
		
		AutoStartPlaylist = m_activity.bootPlayPlaylist( false ).toString();
		
		String LastPlayed	= m_activity.getResources().getString(R.string.last_played);
		
		MainActivity.instance( ).isEnablePlayDemo();
		
		// The last-played label is accepted both in its fixed English form and as the localized
		// resource string, and it is then sent unchanged. Any other value is checked against the
		// existing playlists: an unknown one becomes '[Not Selected]', and a path is cut to its
		// file name.
		if( AutoStartPlaylist.equals( "[Last Played]" ) || AutoStartPlaylist.equals( "[" + LastPlayed + "]" ) )
		{
			//show last played.
		}
		else
		{
			if( !m_activity.PlaylistExists( AutoStartPlaylist ) )
			{
				//show Not Selected
				AutoStartPlaylist = "[Not Selected]";
			}
			else if( AutoStartPlaylist.contains( "/" ) )
			{
				File f = new File( AutoStartPlaylist );
				AutoStartPlaylist = f.getName( );
			}
			
		}
		
		
		autoPlay.put( "Enable", 				Enable );
		autoPlay.put( "DelayBootStart", 		DelayBootStart );
		autoPlay.put( "AutoStartPlaylist", 		AutoStartPlaylist );
		
		if ( MainActivity.IS_RUN_ON_TABLET ) {
			if ( MainActivity.MODEL_NAME.equals( MainActivity.MODEL_MOBILE ) ) {
				String miniSDAutoPlay 	= m_activity.enableBootPlayMiniSD( ) + "";
				String miniSDPlugPlay 	= m_activity.enableMiniSDPlugPlay( ) + "";
				autoPlay.put( "microSDBootUp", miniSDAutoPlay );
				autoPlay.put( "microSDInsertion", 		miniSDPlugPlay );
			}
		}
	    return newFixedLengthResponse( Status.OK, JSON_MIMETYPE, autoPlay.toString( ) );
	}
	/**
	 * Turns boot autoplay on with a playlist and a delay, or turns it off. With enable=true, both
	 * playlist and delay are required. The playlist may be the last-played or not-selected label,
	 * in English or in the current language, and it is stored in its English form; otherwise it
	 * must be an existing playlist name. Delay text that is not a number throws and becomes the
	 * 403 reply. After saving, the reply waits 1.5 seconds.
	 */
	public Response handleSetAutoStartPlaylist( IHTTPSession session ) throws Exception
	{
		if( MainActivity.MODEL_NAME.equals( MainActivity.MODEL_ND_K1000 ) ){
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
		}
			
		
		if( session.getParameters( ).get( "enable" ) == null )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "enable require" ) );
		
		if( session.getParameters( ).get( "enable" ).get(0).equals("true") )
		{
			if( session.getParameters( ).get( "playlist" ) == null )
				return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "playlist require" ) );
			
			if( session.getParameters( ).get( "delay" ) == null )
				return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "delay require" ) );
			
			String playlist = session.getParameters( ).get("playlist").get(0).toString( );
			
			String LastPlayed	= m_activity.getResources().getString(R.string.last_played);
			String NotSelected	= m_activity.getString( R.string.not_selected );
			
			
			boolean isValid = true;
			if( playlist.equals( "[Last Played]" ) || playlist.equals( "[" + LastPlayed + "]" ) )
			{
				playlist = "[Last Played]";
			}
			else if( playlist.equals( "[Not Selected]" ) || playlist.equals( "[" + NotSelected + "]" ) )
			{
				playlist = "[Not Selected]";
			}
			else if( !m_activity.PlaylistExists( playlist ) )
			{
				isValid = false;
			}
			
			if( !isValid )
				return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "playlist error" ) );
			
			int delay = Integer.parseInt( session.getParameters( ).get("delay").get(0) );
			
			// Only these six delays are accepted; a value such as 45 gives 400 'delay error'.
			if( delay != 15 && delay != 30 && delay != 60 && delay != 120 && delay != 300 && delay != 600 )
				return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "delay error" ) );
			
			m_activity.setEnableBootPlay( true );
			m_activity.setBootPlaySeconds( delay );
			m_activity.setBootPlayPlaylist( playlist );
			// savePlaySettings runs after all three setters, so the saved state includes the new
			// flag, delay and playlist together.
			m_settingMgt.savePlaySettings( );
			
			Thread.sleep( 1500 );
			return newFixedLengthResponse( Status.OK, PLAIN_MIMETYPE, "" );
		}
		else if( session.getParameters( ).get( "enable" ).get(0).equals("false") )
		{
			m_activity.setEnableBootPlay( false );
			m_settingMgt.savePlaySettings( );
			Thread.sleep( 1500 );
			return newFixedLengthResponse( Status.OK, PLAIN_MIMETYPE, "" );
		}
		else
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "enable error" ) );
	}
	
	/**
	 * Toggles the MiniSD boot-play setting. Only tablets of MODEL_MOBILE act on it; MODEL_ND_K1000
	 * and every other build get 'Unsupported function'. enable must be exactly 'true' or 'false',
	 * and the reply waits 1.5 seconds after saving.
	 */
	public Response handleSetAutoSDCardBootStart( IHTTPSession session ) throws Exception
	{
		if( MainActivity.MODEL_NAME.equals( MainActivity.MODEL_ND_K1000 ) ){
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
		}
			
		
		if ( MainActivity.IS_RUN_ON_TABLET ) 
		{
			if ( MainActivity.MODEL_NAME.equals( MainActivity.MODEL_MOBILE ) )
			{
				if( session.getParameters( ).get( "enable" ) == null )
					return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "enable require" ) );
				
				if( session.getParameters( ).get( "enable" ).get(0).equals("true") )
				{
					m_activity.setEnableBootPlayMiniSD( true );
					m_settingMgt.savePlaySettings( );
					Thread.sleep( 1500 );
					return newFixedLengthResponse( Status.OK, PLAIN_MIMETYPE, "" );
				}
				else if( session.getParameters( ).get( "enable" ).get(0).equals("false") )
				{
					m_activity.setEnableBootPlayMiniSD( false );
					m_settingMgt.savePlaySettings( );
					Thread.sleep( 1500 );
					return newFixedLengthResponse( Status.OK, PLAIN_MIMETYPE, "" );
				}
				else
					return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "enable error" ) );
			}
		}
		
		return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
	}
	
	
	/**
	 * Same rules as handleSetAutoSDCardBootStart, applied to the MiniSD plug-play setting instead.
	 */
	public Response handleSetAutoSDCardInsertStart( IHTTPSession session ) throws Exception
	{
		if( MainActivity.MODEL_NAME.equals( MainActivity.MODEL_ND_K1000 ) ){
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
		}
		
		
		if ( MainActivity.IS_RUN_ON_TABLET ) {
			if ( MainActivity.MODEL_NAME.equals( MainActivity.MODEL_MOBILE ) ) {
				if( session.getParameters( ).get( "enable" ) == null )
					return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "enable require" ) );
				
				if( session.getParameters( ).get( "enable" ).get(0).equals("true") )
				{
					m_activity.setEnableMiniSDPlugPlay( true );
					m_settingMgt.savePlaySettings( );
					Thread.sleep( 1500 );
					return newFixedLengthResponse( Status.OK, PLAIN_MIMETYPE, "" );
				}
				else if( session.getParameters( ).get( "enable" ).get(0).equals("false") )
				{
					m_activity.setEnableMiniSDPlugPlay( false );
					m_settingMgt.savePlaySettings( );
					Thread.sleep( 1500 );
					return newFixedLengthResponse( Status.OK, PLAIN_MIMETYPE, "" );
				}
				else
					return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "enable error" ) );
			}
		}
		
		return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
	}
	
	public Response handleSetHidePlayDemo( IHTTPSession session ) throws Exception
	{
		return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupported function" ) );
	}
	
	public Response handleGetDeviceName( IHTTPSession session ) throws Exception
	{
		JSONObject name = new JSONObject( );
		name.put( "name", m_activity.getDeviceName() );
		
		return newFixedLengthResponse( Status.OK, JSON_MIMETYPE, name.toString( ) );
	}
	
	
	/**
	 * Stores the name exactly as sent, but the trimmed length must be 1 to 20. '  ab  ' passes and
	 * is saved with its spaces, while a name of only spaces gives 'name empty error'.
	 */
	public Response handleSetDeviceName( IHTTPSession session ) throws Exception
	{
		if( session.getParameters( ).get( "name" ) == null )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "name require" ) );
		
		String deviceName = session.getParameters( ).get( "name" ).get(0);
		if( deviceName.trim().length() == 0 )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "name empty error" ) );
		if( deviceName.trim().length() > 20 )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "name limit error" ) );
		
		m_activity.updateDeviceName( deviceName );
		
		return newFixedLengthResponse( Status.OK, PLAIN_MIMETYPE, "" );
	}
	
	
	
	
	
	/**
	 * Builds the {"message": text} body used by every error reply in this class.
	 */
	public static String errorMessage( String message )
	{ 
		JSONObject status = null;
		try
		{
			status = new JSONObject( );
			status.put( "message",  message );
		}
		catch( Exception e  )
		{
		}
	    return status.toString( );
	}
	
	/**
	 * Looks up the 'token' request header in tokenList. It returns TOKEN_REQUIRE when the header
	 * is absent, TOKEN_ACCEPT on an exact, case-sensitive match, and TOKEN_ERROR otherwise.
	 * NanoHTTPD lower-cases header names, so the header name itself may be sent in any case.
	 */
	public int checkHeader(IHTTPSession session) {
		
		Map<String, String> headers = session.getHeaders();
		String accessToken = headers.get("token");
		
		if (accessToken == null) {
			return TOKEN_REQUIRE;
		}
		synchronized (tokenList) {
			for (int i = 0; i < tokenList.size(); i++) {
				if (tokenList.get(i).id.equals(accessToken))
					return TOKEN_ACCEPT;
			}
		}
		return TOKEN_ERROR;
	}
	
	/**
	 * Accepts a password only if it has at least 8 characters and at least one ASCII capital, one
	 * ASCII lowercase letter and one digit. 'Abcdefg1' passes, while 'abcdefg1' fails for lack of
	 * a capital. Letters outside A-Z and a-z do not count toward either case.
	 */
	protected boolean checkPassword( String password )
	{
		if( password.length( ) < 8 )
			return false;
		
		boolean capital = false;
		for( int i = 0; i < password.length( ); i++ )
		{
			char temp = password.charAt( i );
			if( temp >= 'A' && temp <= 'Z' )
			{
				capital = true;
				break;
			}
		}
		if( !capital )
			return false;
		
		boolean lowercase = false;
		for( int i = 0; i < password.length( ); i++ )
		{
			char temp = password.charAt( i );
			if( temp >= 'a' && temp <= 'z' )
			{
				lowercase = true;
				break;
			}
		}
		if( !lowercase )
			return false;
		
		boolean number = false;
		for( int i = 0; i < password.length( ); i++ )
		{
			char temp = password.charAt( i );
			if( temp >= '0' && temp <= '9' )
			{
				number = true;
				break;
			}
		}
		if( !number )
			return false;
		
		return true;
	}
	
	/**
	 * Reads a UTF-8 file and returns its lines joined with no separator, so a file with 'ab' and
	 * 'cd' on two lines gives 'abcd'. Any failure is printed and yields null.
	 */
	public String getContentString( String fileURI )
	{
		BufferedReader reader = null;
		try 
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileURI), "UTF8"));
	        String contentString = "";
	        String line = "";
	        StringBuilder stringBuilder = new StringBuilder(contentString);
	        while( ( line = reader.readLine( ) ) != null ) 
	        	stringBuilder.append( line );
	        
    		reader.close( );
    		contentString = stringBuilder.toString( );

    		return contentString;
		}
		catch( Exception e )
	      {
	    	  e.printStackTrace();
	      }
		
		return null;
	}
	
	/**
	 * Turns a dimension code into a shape and a scale and posts them, with the duration, to the
	 * main handler in one Bundle. The first parameter receives the dimension from
	 * handleOverlayMessageShow. Odd codes 1 to 9 give 'Square' and even codes 2 to 10 give
	 * 'Rectangle', paired with scales 0.33, 0.5, 0.66, 0.75 and 0.85, so 4 gives Rectangle at 0.5.
	 * Code 11 gives Rectangle at 1. Any other code sends the duration alone.
	 */
	public void setupOverlayMessageParameters( int navItem, int duration )
	{
		Message msg = new Message( );
		msg.what = 62;
		Bundle extras = new Bundle( );
		
		switch( navItem )
		{
		case 1:
			extras.putString("dimension1", "Square");
			extras.putFloat("dimension2", Float.parseFloat("0.33"));
			break;
		case 2:
			extras.putString("dimension1", "Rectangle");
			extras.putFloat("dimension2", Float.parseFloat("0.33"));
			break;
		case 3:
			extras.putString("dimension1", "Square");
			extras.putFloat("dimension2", Float.parseFloat("0.5"));
			break;
		case 4:
			extras.putString("dimension1", "Rectangle");
			extras.putFloat("dimension2", Float.parseFloat("0.5"));
			break;
		case 5:
			extras.putString("dimension1", "Square");
			extras.putFloat("dimension2", Float.parseFloat("0.66"));
			break;
		case 6:
			extras.putString("dimension1", "Rectangle");
			extras.putFloat("dimension2", Float.parseFloat("0.66"));
			break;
		case 7:
			extras.putString("dimension1", "Square");
			extras.putFloat("dimension2", Float.parseFloat("0.75"));
			break;
		case 8:
			extras.putString("dimension1", "Rectangle");
			extras.putFloat("dimension2", Float.parseFloat("0.75"));
			break;
		case 9:
			extras.putString("dimension1", "Square");
			extras.putFloat("dimension2", Float.parseFloat("0.85"));
			break;
		case 10:
			extras.putString("dimension1", "Rectangle");
			extras.putFloat("dimension2", Float.parseFloat("0.85"));
			break;
		case 11:
			extras.putString("dimension1", "Rectangle");
			extras.putFloat("dimension2", Float.parseFloat("1"));
			break;
		}
		extras.putInt("duration", duration);
		msg.setData( extras );
		m_activity.getMainHandle( ).sendMessage( msg );
	}
	
	
	public boolean checkLocalupgrade( String uri )
	{
		boolean isCorrect = false;
		try
		{
			String[] uriPath = uri.split( "/" );
			
			if( uriPath[1].equals("api") && uriPath[2].equals("localupgrade") )
				isCorrect = true;
		}
		catch( Exception e )
		{
			
		}
		
		return isCorrect;
	}
	
	/**
	 * Each local-upgrade handler answers 400, with a message chosen only by IS_RUN_ON_TABLET.
	 */
	public Response handleLocalUpgradeBuildNumber( IHTTPSession session ) throws Exception
	{
		if( MainActivity.IS_RUN_ON_TABLET )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupport tablet" ) );
		else
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Not support DSTouch" ) );
		
	}
	
	public Response handleMD5LocalUpgradeUpload( IHTTPSession session, Map<String, String> files ) throws Exception
	{
		if( MainActivity.IS_RUN_ON_TABLET )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupport tablet" ) );
		else
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Not support DSTouch" ) );
	}
	
	public Response handleNoMD5LocalUpgradeUpload( IHTTPSession session, Map<String, String> files ) throws Exception
	{
		if( MainActivity.IS_RUN_ON_TABLET )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupport tablet" ) );
		else
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Not support DSTouch" ) );
	}
	
	public Response handleCallLocalUpgrade( IHTTPSession session ) throws Exception
	{
		if( MainActivity.IS_RUN_ON_TABLET )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupport tablet" ) );
		else
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Not support DSTouch" ) );
	}
	
	
	
	public Response handleQueryNovoUpgrade( IHTTPSession session ) throws Exception
	{
		if( MainActivity.IS_RUN_ON_TABLET )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Unsupport tablet" ) );
		else
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "Not support DSTouch" ) );
	}
	
	
	
	
	
	/**
	 * While something is playing, streams index.xml from the named playlist folder as XML.
	 * isInsideFolder checks the path against the storage root folder, so a name like '../x' is
	 * refused. A missing file throws and becomes the 403 reply.
	 */
	public Response handleTemplateQuery( IHTTPSession session ) throws Exception
	{
		if( session.getParameters( ).get( "playlist" ) == null )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "playlist require" ) );
		
		// Template query, channel query and channel update all require running playback; otherwise
		// they reply 400 'playing require'.
		if( !m_activity.Playing )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "playing require" ) );
		
		String playlist = session.getParameters( ).get( "playlist" ).get(0);
		String index = Environment.getExternalStorageDirectory() + "/NovoDS/"  + playlist + "/" + "index.xml";
		File file = new File( index );
		if( !isInsideFolder( new File( Environment.getExternalStorageDirectory() + "/NovoDS/" ), file ) )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "playlist error" ) );
		FileInputStream fis = new FileInputStream( file );
	    return newFixedLengthResponse( Status.OK, XML_MIMETYPE, fis, file.length( ) );
	}
	
	/**
	 * Builds a content_list of the playlist's editable channels, grouped by kind in a fixed order:
	 * text, webpage, rss, twitter, youtube, ipstreaming, weather. Each entry carries channel_id
	 * and type. Text adds its display property, youtube adds isPlaylist with either one link or a
	 * list of video urls, and weather splits its stored text into place fields.
	 */
	public Response handleChannelQuery( IHTTPSession session ) throws Exception
	{
		Log.d( LOG_TAG, "Receive channelQuery Request" );
		if( session.getParameters( ).get( "playlist" ) == null )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "playlist require" ) );
		
		
		if( !m_activity.Playing )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "playing require" ) );
		
		String playlist = session.getParameters( ).get( "playlist" ).get(0);
		
		JSONArray channelList = new JSONArray( );
		
		ArrayList<ChannelText> textList = m_activity.getAllChannelText( playlist );
		for( int i = 0; i < textList.size( ); i++ )
		{
			JSONObject textChannel = new JSONObject( );
			ChannelText channel = textList.get( i );
			textChannel.put( "channel_id", channel.channel_id );
			textChannel.put( "content", channel.text );
			textChannel.put( "type", "text" );
			textChannel.put( "property", getTextProperty( channel.text_type ) );
			channelList.put( textChannel );
		}
		
		ArrayList<ChannelText> webList = m_activity.getAllChannelWeb( playlist );
		for( int i = 0; i < webList.size( ); i++ )
		{
			JSONObject webChannel = new JSONObject( );
			ChannelText channel = webList.get( i );
			webChannel.put( "channel_id", channel.channel_id );
			webChannel.put( "content", channel.text );
			webChannel.put( "type", "webpage" );
			channelList.put( webChannel );
		}
		
		ArrayList<ChannelText> rssList = m_activity.getAllChannelRss( playlist );
		for( int i = 0; i < rssList.size( ); i++ )
		{
			JSONObject rssChannel = new JSONObject( );
			ChannelText channel = rssList.get( i );
			rssChannel.put( "channel_id", channel.channel_id );
			rssChannel.put( "content", channel.text );
			rssChannel.put( "type", "rss" );
			channelList.put( rssChannel );
		}
		
		ArrayList<ChannelText> twitterList = m_activity.getAllChannelTwitter( playlist );
		for( int i = 0; i < twitterList.size( ); i++ )
		{
			JSONObject twitterChannel = new JSONObject( );
			ChannelText channel = twitterList.get( i );
			twitterChannel.put( "channel_id", channel.channel_id );
			twitterChannel.put( "content", channel.text );
			twitterChannel.put( "type", "twitter" );
			channelList.put( twitterChannel );
		}
		
		ArrayList<ChannelText> youtubeList = m_activity.getAllChannelYoutube( playlist );
		for( int i = 0; i < youtubeList.size( ); i++ )
		{
			JSONObject youtubeChannel = new JSONObject( );
			ChannelText channel = youtubeList.get( i );
			youtubeChannel.put( "channel_id", channel.channel_id );
			if( channel.isPlaylist )
			{
				youtubeChannel.put( "isPlaylist", "yes" );
				youtubeChannel.put( "content", channel.text );
			}
			else
			{
				youtubeChannel.put( "isPlaylist", "no" );
				JSONArray videoList = new JSONArray( );
				// Video lists are stored as one string joined by '_;_', the format
				// handleChannelUpdate writes, so 'u1_;_u2' becomes [{"url":"u1"},{"url":"u2"}].
				String[] videoArray = channel.text.split( "_;_" );
				for( int v = 0 ; v < videoArray.length ; v++ )
				{
					JSONObject video = new JSONObject( );
					video.put( "url", videoArray[v] );
					videoList.put( video );
				}
				youtubeChannel.put( "content", JSONObject.wrap( videoList ) );
			}
			youtubeChannel.put( "type", "youtube" );
			channelList.put( youtubeChannel );
		}
		
		ArrayList<ChannelText> ipstreamingList = m_activity.getAllChannelIpStreaming( playlist );
		for( int i = 0; i < ipstreamingList.size( ); i++ )
		{
			JSONObject ipstreamingChannel = new JSONObject( );
			ChannelText channel = ipstreamingList.get( i );
			ipstreamingChannel.put( "channel_id", channel.channel_id );
			ipstreamingChannel.put( "content", channel.text );
			ipstreamingChannel.put( "type", "ipstreaming" );
			channelList.put( ipstreamingChannel );
		}
		
		ArrayList<ChannelText> weatherList = m_activity.getAllChannelWeather( playlist );
		for( int i = 0; i < weatherList.size( ); i++ )
		{
			JSONObject weatherChannel = new JSONObject( );
			ChannelText channel = weatherList.get( i );
			weatherChannel.put( "channel_id", channel.channel_id );
			weatherChannel.put( "type", "weather" );
			// City text is 'country;city' or 'country;state;city', and more than three parts leave
			// the place fields out. String.split drops trailing empty parts, so 'x;' gives only
			// the country.
			if( channel.weather_query_type == 0 )
			{
				weatherChannel.put( "weather_type", "city" );
				String[] cityArray = channel.text.split( ";" );
		
				if( cityArray.length == 0 )
				{
					weatherChannel.put( "country", "" );
					weatherChannel.put( "city", "" );
				}
				else if( cityArray.length == 1 )
				{
					weatherChannel.put( "country", cityArray[0] );
					weatherChannel.put( "city", "" );
				}
				else if( cityArray.length == 2 )
				{
					weatherChannel.put( "country", cityArray[0] );
					weatherChannel.put( "city", cityArray[1] );
				}
				else if( cityArray.length == 3 )
				{
					weatherChannel.put( "country", cityArray[0] );
					weatherChannel.put( "state", cityArray[1] );
					weatherChannel.put( "city", cityArray[2] );
				}
			}
			else if( channel.weather_query_type == 1 )
			{
				// Location text is 'latitude;longitude', and any other part count sends both
				// fields as empty strings. A weather_query_type other than 0 or 1 adds no place
				// fields at all.
				weatherChannel.put( "weather_type", "location" );	
				String[] locationArray = channel.text.split( ";" );
				if( locationArray.length != 2 )
				{
					weatherChannel.put( "latitude", "" );
					weatherChannel.put( "longitude", "" );
				}
				else
				{
					weatherChannel.put( "latitude", locationArray[0] );
					weatherChannel.put( "longitude", locationArray[1] );
				}
			}
			channelList.put( weatherChannel );
		}
		
		JSONObject status = new JSONObject( );
		status.put( "content_list", JSONObject.wrap( channelList ) );
		return newFixedLengthResponse( Status.OK, JSON_MIMETYPE, status.toString( ) );
	}
	
	/**
	 * Replaces one channel's content in the playing playlist. It checks that playback is running,
	 * that the playlist exists, that channel_id belongs to a channel of the given content_type,
	 * and that content is present (weather uses its own fields instead). It then calls
	 * updateChannelContent with a fixed code per type. The reply is 200 with update 'success' or
	 * 'fail', taken from that call.
	 */
	public Response handleChannelUpdate( IHTTPSession session, Map<String, String> files ) throws Exception
	{
		Log.d( LOG_TAG, "Receive channelTextUpdate Request" );
		if( session.getParameters( ).get( "playlist" ) == null )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "playlist require" ) );
		
		
		if( !m_activity.Playing )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "playing require" ) );
		
		String playlist = session.getParameters( ).get( "playlist" ).get(0);
		
		if( !m_activity.PlaylistExists( playlist ) )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "playlist error" ) );
		
		
		if( session.getParameters( ).get( "channel_id" ) == null )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "channel_id require" ) );
		String channelID = session.getParameters( ).get( "channel_id" ).get(0);
		
		if( session.getParameters( ).get( "content_type" ) == null )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "content_type require" ) );
		String type = session.getParameters( ).get( "content_type" ).get(0);
		
		// An unknown content_type fails here with 'channel_id error', since
		// isPlaylistChannelTypeCorrect has no channel list for it.
		if( !isPlaylistChannelTypeCorrect( channelID, playlist, type ) )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "channel_id error" ) );
		
		if( session.getParameters( ).get( "content" ) == null && !type.equals( "weather" ) )
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "content require" ) );
		
		boolean isUpdate = false;
		
		if( type.equals( "text" ) )
		{
			String text = session.getParameters().get( "content" ).get( 0 );
			// Passing the channel's current text_type from getTextType keeps its display style
			// when only the text changes.
			isUpdate = m_activity.updateChannelContent( playlist, channelID, 1, text, getTextType( playlist, channelID ), null, null, 0, 0 );
		}
		else if( type.equals( "webpage" ) )
		{
			String webpage = session.getParameters().get( "content" ).get( 0 );
			isUpdate = m_activity.updateChannelContent( playlist, channelID, 1, webpage, 5, null, null, 0, 0 );
		}
		else if( type.equals( "rss" ) )
		{
			String rss = session.getParameters( ).get( "content" ).get( 0 );
			isUpdate = m_activity.updateChannelContent( playlist, channelID, 1, rss, 6, null, null, 0, 0 );
		}
		else if( type.equals( "twitter" ) )
		{
			String twitter = session.getParameters().get( "content" ).get( 0 );
			isUpdate = m_activity.updateChannelContent( playlist, channelID, 1, twitter, 9, null, null, 0, 0 );
		}
		else if( type.equals( "youtube" ) )
		{
			if( session.getParameters( ).get( "isPlaylist" ) == null )
				return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "isPlaylist require" ) );
			
			String isPlaylist = session.getParameters( ).get( "isPlaylist" ).get(0);
			if( isPlaylist.equals( "yes" ) )
			{
				String youtube = session.getParameters().get( "content" ).get( 0 );
				isUpdate = m_activity.updateChannelContent( playlist, channelID, 1, youtube, 8, null, null, 0, 0 );
			}
			else if( isPlaylist.equals( "no" ) )
			{
				// Every 'content' value is used, so ['u1','u2'] joins to 'u1_;_u2', the format
				// handleChannelQuery splits back into a list.
				List<String> videoList = session.getParameters().get( "content" );
				String video = "";
				for( int v = 0; v < videoList.size(); v++ )
					if( v == videoList.size() - 1 )
						video += videoList.get(v);
					else
						video += videoList.get(v) + "_;_";
				isUpdate = m_activity.updateChannelContent( playlist, channelID, 1, video, 8, null, null, 0, 1 );
			}
			else
				return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "isPlaylist error" ) );
		}
		else if( type.equals( "ipstreaming" ) )
		{
			String ip = session.getParameters().get( "content" ).get( 0 );
			isUpdate = m_activity.updateChannelContent( playlist, channelID, 1, ip, 7, null, null, 0, 0 );
		}
		else if( type.equals( "weather" ) )
		{
			if( session.getParameters( ).get( "weather_type" ) == null )
				return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "weather_type require" ) );
			String weather = session.getParameters().get( "weather_type" ).get( 0 );
			if( weather.equals( "city" ) )
			{
				if( session.getParameters( ).get( "country" ) == null )
					return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "country require" ) );
				if( session.getParameters( ).get( "city" ) == null )
					return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "city require" ) );
				String country = session.getParameters().get( "country" ).get( 0 );
				String city = session.getParameters().get( "city" ).get( 0 );
				// Stored as 'country;city', one of the forms handleChannelQuery parses back into
				// fields.
				String value = country + ";" + city;
				isUpdate = m_activity.updateChannelContent( playlist, channelID, 1, value, 10, null, null, 0, 0 );
			}
			else if( weather.equals( "location" ) )
			{
				if( session.getParameters( ).get( "latitude" ) == null )
					return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "latitude require" ) );
				if( session.getParameters( ).get( "longitude" ) == null )
					return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "longitude require" ) );
				String latitude = session.getParameters().get( "latitude" ).get( 0 );
				String longitude = session.getParameters().get( "longitude" ).get( 0 );
				String value = latitude + ";" + longitude;
				isUpdate = m_activity.updateChannelContent( playlist, channelID, 1, value, 10, null, null, 0, 1 );
			}
			else
				return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "weather_type error" ) );
			
		}
		else
			return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "content_type error" ) );
		
		
		JSONObject result = new JSONObject( );
		if( isUpdate )
			result.put( "update",  "success" );
		else
			result.put( "update",  "fail" );
		return newFixedLengthResponse( Status.OK, JSON_MIMETYPE, result.toString( ) );
	}
	
	/**
	 * Reports 'tablet' or 'touch' from IS_RUN_ON_TABLET.
	 */
	public Response handleQueryDeviceType( IHTTPSession session ) throws Exception
	{
		JSONObject result = new JSONObject( );
		if( MainActivity.IS_RUN_ON_TABLET )
			result.put( "type", "tablet" );
		else
			result.put( "type", "touch" );
		
		return newFixedLengthResponse( Status.OK, JSON_MIMETYPE, result.toString( ) );
	}
	
	/**
	 * Returns true when channelID names a channel of the given kind in the playlist. An unknown
	 * type leaves channels null, and the resulting exception, like any other here, is swallowed
	 * and gives false.
	 */
	private boolean isPlaylistChannelTypeCorrect( String channelID, String playlistName, String type )
	{
		boolean isCorrect = false;
		
		try
		{
			ArrayList<ChannelText> channels = null;
			switch( type )
			{
			case "text":
				channels = m_activity.getAllChannelText( playlistName );
				break;
			case "webpage":
				channels = m_activity.getAllChannelWeb( playlistName );
				break;
			case "rss":
				channels = m_activity.getAllChannelRss( playlistName );
				break;
			case "twitter":
				channels = m_activity.getAllChannelTwitter( playlistName );
				break;
			case "youtube":
				channels = m_activity.getAllChannelYoutube( playlistName );
				break;
			case "ipstreaming":
				channels = m_activity.getAllChannelIpStreaming( playlistName );
				break;
			case "weather":
				channels = m_activity.getAllChannelWeather( playlistName );
				break;
				
			}

			for( int i = 0; i < channels.size( ); i++ )
			{
				ChannelText channel = channels.get( i );
				if( channel.channel_id.equals( channelID ) )
				{
					isCorrect = true;
					break;
				}
			}
		}
		catch( Exception e )
		{
			
		}

		return isCorrect;
	}
	
	/**
	 * Compares canonical paths, which resolve '..' and symbolic links. A separator is added to the
	 * base first so that a sibling with a longer name does not pass: with base '/d/cache',
	 * '/d/cache/x' passes but '/d/cache2/x' fails. The base folder itself does not count as
	 * inside.
	 */
	private static boolean isInsideFolder( File base, File target ) throws IOException
	{
		String basePath = base.getCanonicalPath( );
		if( !basePath.endsWith( File.separator ) )
			basePath = basePath + File.separator;
		return target.getCanonicalPath( ).startsWith( basePath );
	}
	
	/**
	 * Returns the text_type of the matching text channel, or 1 when no channel matches.
	 */
	private int getTextType( String playlist, String channelID ) {
		int textType = 1;
		
		ArrayList<ChannelText> channelList = m_activity.getAllChannelText( playlist );
		for( int i = 0; i < channelList.size( ); i++ )
		{
			ChannelText channel = channelList.get( i );
			String code = channel.channel_id;
			if( code.equals( channelID ) )
			{
				textType = channel.text_type;
				break;
			}
		}
		
		return textType;
	}
	
	/**
	 * Replies 'on' when enableOpenServer() returns 1, else 'off'.
	 */
	public Response handleOpenServerGetState(IHTTPSession session) throws Exception 
	{
		JSONObject status = new JSONObject( );
		if( m_settingMgt.enableOpenServer() == 1 )
			status.put( "openapi", "on" );
		else
			status.put( "openapi", "off" );
		return newFixedLengthResponse( Status.OK, PLAIN_MIMETYPE, status.toString( ) );
	}	

	/**
	 * Sets the open-API switch: 'on' stores 1 and 'off' stores 0, and any other value gives 400
	 * 'state error'. The value is compared case-sensitively, because only the path was
	 * lower-cased.
	 */
	public Response handleOpenServerSetState(IHTTPSession session) throws Exception 
	{
		if( session.getParameters( ).get( "state" ) != null )
		{
			String state = session.getParameters().get( "state" ).get( 0 );
		   
			if( state.equals("on") )
			{
				m_settingMgt.setOpenServer( 1 );
				return newFixedLengthResponse( Status.OK, PLAIN_MIMETYPE, "" );
			}
			else if( state.equals("off") )
			{
				m_settingMgt.setOpenServer( 0 );
				return newFixedLengthResponse( Status.OK, PLAIN_MIMETYPE, "" );
			}
			else
				return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "state error" ) );
		}
		else 
		{
	    	return newFixedLengthResponse( Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage( "state require" ) );
		}
	}
	
	/**
	 * Gives the property name shown for a text channel in channel query replies. An unknown code
	 * gives an empty string, which is still sent as the property.
	 */
	private String getTextProperty(int textType) {
		String textStyle = "";
		switch (textType) {
		case 1:
			textStyle = "static";
			break;
		case 2:
			textStyle = "horizontal";
			break;
		case 3:
			textStyle = "vertical";
			break;
		case 4:
			textStyle = "qrcode";
			break;
		}
		return textStyle;		
	}
}
