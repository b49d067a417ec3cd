/*
 * Runs a NanoHTTPD server for a small open API, gated on every request by the enableOpenServer
 * setting. serve turns the lowercased URI and the method into a command code with getHandlerCMD,
 * then dispatches it to the snapshot or CORS handler. Every response that gets past the setting
 * check carries CORS headers that echo the request's origin.
 */
package com.obnebex.novods.restfulserver;

import android.graphics.Bitmap;
import android.util.Log;

import com.obnebex.novoUtils.SettingsMgmt;
import com.obnebex.novods.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Locale;

import org.json.JSONObject;

public class OpenServer extends NanoHTTPD {
	
	private static final String LOG_TAG = "OpenServer";

	MainActivity m_activity = MainActivity.instance();
	
	SettingsMgmt m_settingMgt = SettingsMgmt.getInstance();

	private static final String JSON_MIMETYPE = "application/json";
	private static final String JPEG_MIMETYPE = "image/jpeg";
	private static final String PLAIN_MIMETYPE = "text/plain";
	
	/**
	 * These command codes are internal to this class. NOCMD falls through to the default 400
	 * response.
	 */
	private static final int NOCMD = 0;
	private static final int DEVICE_SNAPSHOT = 4;
	private static final int CORS_REQUEST = 995;
	
	public OpenServer(int port){
		super(port);
	}
	
	@Override
	public Response serve(IHTTPSession session) {
		
		int command = NOCMD;
		Response res = null;
		Method method = null;
		String uri = session.getUri().toLowerCase(Locale.ENGLISH);
		method = session.getMethod();
		
		Log.d(LOG_TAG, "Handler OpenServer");
		
		// A disabled server returns here, so this 400 carries none of the CORS headers added
		// below.
		if (!this.allowRequest())
		{
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage(" open api disable"));
		}
				
		// Set before dispatch so that any unmatched path or method ends as 400 "Unimplemented
		// function".
		res = newFixedLengthResponse(Response.Status.BAD_REQUEST, JSON_MIMETYPE, errorMessage("Unimplemented function"));
		
		try {
			
			command = getHandlerCMD(uri, method, session);
		
			switch (command){
			case DEVICE_SNAPSHOT:
				res = handleSnapshot(session);
				break;
			case CORS_REQUEST:
				res = handleCorsRequest(session);
				break;
		
			default:
				break;
			}
		}
		catch (Exception e)
		{
			// Any exception from routing or a handler, such as a failed snapshot, becomes a 403
			// with a JSON message.
			res = newFixedLengthResponse(Response.Status.FORBIDDEN, JSON_MIMETYPE, errorMessage("function error"));
		}
		
		res.addHeader("Access-Control-Allow-Origin", session.getHeaders().get("origin"));
		res.addHeader("Access-Control-Allow-Headers", "auth,description,token,Origin,Access-Control-Allow-Origin,Content-Type, Accept");
		res.addHeader("Access-Control-Allow-Methods", "GET,POST,PUT,DELETE,OPTIONS");
		res.addHeader("Access-Control-Allow-Credentials", "true");
		return res;

	}
	
	/**
	 * OPTIONS on any path is treated as a CORS preflight. For GET, the path
	 * /novods_open/v1/device/snapshot splits into ["", "novods_open", "v1", "device", "snapshot"].
	 * The empty first element comes from the leading slash. Extra trailing segments still match,
	 * and because serve lowercases the URI, the match ignores case.
	 */
	public int getHandlerCMD(String uri, Method method, IHTTPSession session) throws Exception
	{
		int command = NOCMD;
		
		String[] urls = uri.split("/");

		if (Method.OPTIONS.equals(method)) {
			return CORS_REQUEST;
		}
		
		if (Method.GET.equals(method)) {
			if (urls.length>2 && urls[1].equals("novods_open") && urls[2].equals("v1")){
				if (urls.length>4 && urls[3].equals("device") && urls[4].equals("snapshot")){
					command = DEVICE_SNAPSHOT;
				}
			}
		}
		
		return command;
	}

	public Response handleSnapshot(IHTTPSession session) throws Exception{
		
		Response res = null;
		
		Log.d(LOG_TAG, "Handler Open Snapshot");
		
		Bitmap bitmap = m_activity.getSnapshotForRestful();
		ByteArrayOutputStream baos = null;
		baos = new ByteArrayOutputStream();
		// The whole JPEG at quality 80 is buffered in memory, so its exact size can be sent as a
		// fixed content length.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		res = newFixedLengthResponse(Response.Status.OK, JPEG_MIMETYPE, bais, baos.size());
		
		return res;
	}
	

	public Response handleCorsRequest(IHTTPSession session) throws Exception{
		
		Response res = null;

		res = newFixedLengthResponse(Response.Status.OK, PLAIN_MIMETYPE, "CORS REQUEST");
		
		return res;
	}
	
	public boolean allowRequest(){
		
		// Only the value 1 enables the API; every other value rejects requests.
		if (m_settingMgt.enableOpenServer() == 1)
			return true;
		else
			return false;
	}
	
	/**
	 * Wraps msg as {"message": msg}.
	 */
	public static String errorMessage(String msg)
	{
		JSONObject errInfo = null;
		try {
			errInfo = new JSONObject();
			errInfo.put("message", msg);
		} catch (Exception e){}
		return errInfo.toString();
	}
}
