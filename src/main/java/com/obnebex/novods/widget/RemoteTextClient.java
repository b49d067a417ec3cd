/*
 * Periodically fetches one text file from FTP, Samba, Dropbox, OneDrive, Google Drive or HTTP, as
 * chosen by a section's live-update settings, and shows it in a target view. A Handler on the
 * constructing thread posts a runnable that starts a background AsyncTask once per refresh period.
 * The task downloads the file to local storage, decodes it by trying several charsets in turn, and
 * deletes it. It returns the text only when it differs from what is shown, or returns a formatted
 * error message when a step fails. onPostExecute then pushes the result into a TextView, marquee
 * surface, WebView, or a FrameLayout drawn as a QR code, with mIsProcessing, mIsDestroy and
 * mDownloadResult shared between the UI thread and the background work.
 */
package com.obnebex.novods.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.core.v2.files.Metadata;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.zxing.BarcodeFormat;
import com.obnebex.novoUtils.DropBoxAccessController;
import com.obnebex.novods.MainActivity;
import com.obnebex.novods.MyFtpClient;
import com.obnebex.novods.PageActivity;
import com.obnebex.novods.R;
import com.obnebex.novods.model.Section;
import com.obnebex.novods.textui.MarqueeTextSurfaceView;
import com.obnebex.qrcodegen.QRCodeEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class RemoteTextClient {

	public static final String TAG = "RemoteTextClient";
	private Context mContext;

	/**
	 * Selects the source in downloadTextItems: 1 FTP, 2 Samba, 3 Dropbox, 4 OneDrive, 5 Google
	 * Drive, 6 HTTP; any other value downloads nothing, so the read of the local file fails and no
	 * text is returned.
	 */
	private int mType;
	private String mPath;
	private int mPort;
	private String mUserName;
	private String mPassword;
	/**
	 * For Dropbox and Google Drive, 1 downloads mPath directly as a public link over HTTP instead
	 * of going through the signed-in account API.
	 */
	private int mAccessWay;
	private int mSectionIndex;
	private int mRefreshPeriod;	// (unit: min.)
	private ArrayList<Bitmap> mQrCodeBmpList;

	private Handler mRefreshHandler = new Handler();
	private View mTargetView;
	private String mTargetText;
	private RefreshTask mRefreshTask;
	/**
	 * Set in onPreExecute and cleared in onPostExecute, both on the UI thread, so the runnable
	 * never starts a second download while one is still running.
	 */
	private boolean mIsProcessing = false;
	private boolean mIsDestroy;

	/**
	 * The local copy is named remote name plus "_" plus section index, so two sections reading
	 * files with the same name do not overwrite each other.
	 */
	private static final String PATH_DOWNLOAD = Environment.getExternalStorageDirectory() + File.separator + "NovoDS" + File.separator + "RemoteText";

	/**
	 * The Handler field is created here on the calling thread, which needs a Looper; start() posts
	 * the first refresh at once, so construction begins downloading immediately.
	 */
	public RemoteTextClient(Context context, Section section, View targetView) {
		mContext = context;
		mTargetView = targetView;
		mType = section.text_model.Live_Update_type;
		mPath = section.text_model.Live_Update_path;
		mPort = section.text_model.Live_Update_port;
		mUserName = section.text_model.Live_Update_userName;
		mPassword = section.text_model.Live_Update_password;
		mAccessWay = section.text_model.Live_Update_Access_Way;
		mRefreshPeriod = section.text_model.Live_Update_Frequency;
		mSectionIndex = section.Index;
		start();
	}

	/**
	 * The flag is set first so a task already in the background or a runnable already queued
	 * returns early; the view is dropped so setTargetText becomes a no-op.
	 */
	public void destroy() {
		mIsDestroy = true;
		mTargetView = null;
		if(mRefreshTask != null) {
			mRefreshTask.cancel(true);
		}
		Log.i(TAG, "RemoteText destroy mRefreshRunnable");
		mRefreshHandler.removeCallbacks(mRefreshRunnable);
		stop();
		Log.i(TAG, "RemoteText destroy mRefreshRunnable done");
	}

	public void start() {
		mRefreshHandler.post(mRefreshRunnable);
	}

	/**
	 * Removes every pending callback and message, so refreshing halts until start() posts the
	 * runnable again, which refreshes immediately.
	 */
	public void stop() {
		mRefreshHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * The list is shared with the caller; setTargetText swaps the displayed QR bitmap in it and
	 * recycles the old one.
	 */
	public void setQrCodeBmpList(ArrayList<Bitmap> qrCodeBmpList) {
		mQrCodeBmpList = qrCodeBmpList;
	}

	/**
	 * Written on the background thread and read in setTargetText: false after any failure, so the
	 * error message is shown as a title instead of a QR code; true only when new text was decoded.
	 */
	private boolean mDownloadResult;

	Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG, "RemoteText run mRefreshRunnable");
			if(mIsDestroy) {
				return;
			}
			// A refresh that finds the previous task still running is skipped, but the next one is
			// still scheduled below.
			if(mTargetView != null && !mIsProcessing) {
				mRefreshTask = new RefreshTask();
				mRefreshTask.executeOnExecutor(Executors.newCachedThreadPool());
			}
			// Minutes to milliseconds, e.g. a period of 5 gives 5 * 60 * 1000 = 300000 ms; a
			// period of 0 reposts with no delay.
			mRefreshHandler.postDelayed(this, mRefreshPeriod * 60 * 1000);
		}
	};

	private class RefreshTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			mIsProcessing = true;
		}

		@Override
		protected String doInBackground(Void... params) {
			// The task can start just before destroy() runs, so the flag is checked again on the
			// worker thread.
			if(mIsDestroy) {
				return null;
			}
			return downloadTextItems();
		}

		@Override
		protected void onPostExecute(String text) {
			if(mIsDestroy) {
				return;
			}
			// Null means the text is unchanged or could not be read, so the view keeps its current
			// content.
			if(text != null) {
				setTargetText(text);
			}
			mIsProcessing = false;
		}
	}

	private void setTargetText(String text) {
		if(mTargetView == null) {
			return;
		}
		
		mTargetText = text;
		if(mTargetView instanceof TextView) {
			((TextView)mTargetView).setText(mTargetText);
		}
		else if(mTargetView instanceof MarqueeTextSurfaceView) {
			((MarqueeTextSurfaceView)mTargetView).setRssText(mTargetText);
		}
		else if(mTargetView instanceof WebView) {
			((WebView)mTargetView).loadUrl("about:blank");
			((WebView)mTargetView).loadData(mTargetText, "text/html; charset=utf-8", "utf-8");
		}
		else if(mTargetView instanceof FrameLayout) {
			// The layout is expected to hold an ImageView at child 0 and a TextView at child 1;
			// any other shape throws and is caught below.
			FrameLayout view = (FrameLayout)mTargetView;
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			// The QR side is the smaller layout dimension, e.g. 300 wide by 200 high gives 200.
			int size = lp.height > lp.width ? lp.width : lp.height;
			QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(mTargetText, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), size, false);

			try{
				ImageView img = (ImageView)view.getChildAt(0);
				TextView txtTitle = (TextView)view.getChildAt(1);

				// A missing drawable or one that is not a BitmapDrawable throws here, before
				// anything changes, and the catch leaves the view as it was.
				Bitmap oldBmp = ((BitmapDrawable)img.getDrawable()).getBitmap();
				// On success the text is encoded as a QR image; on failure the text is an error
				// message, shown in the title with an empty image.
				if(mDownloadResult) {
					Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
					img.setImageBitmap(bitmap);
					txtTitle.setText("");

					if(mQrCodeBmpList != null) {
						// Keeps the shared list in step with what is displayed: the old bitmap is
						// removed and the new one added.
						mQrCodeBmpList.remove(oldBmp);
						if(bitmap != null) {
							mQrCodeBmpList.add(bitmap);
						}
					}
				}
				else {
					img.setImageBitmap(null);
					txtTitle.setText(mTargetText);

					if(mQrCodeBmpList != null) {
						mQrCodeBmpList.remove(oldBmp);
					}
				}
				// Recycled only after it is detached from the ImageView and removed from the list.
				if(oldBmp != null) {
					oldBmp.recycle();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the worker thread; splits mPath into host, folder and file name, downloads by mType,
	 * then decodes the local copy and returns new text, an error message, or null.
	 */
	private String downloadTextItems() {
		Log.i(TAG, "[downloadTextItems]");

		if(mPath.isEmpty()) {
			Log.e(TAG, "[downloadTextItems] mPath is empty!");
			return null;
		}
		// Turns a Windows-style path such as "\\host\share\a.txt" into "//host/share/a.txt"; the
		// field itself is rewritten, so later runs see the normalized form.
		mPath = mPath.replaceAll("\\\\", "/");

		String ip = "";
		String path = "";
		String name = "";

		try {
			int ipStart = mPath.indexOf("//");
			if(ipStart != -1) {
				ipStart += 2;
			}
			else {
				ipStart = 0;
			}
			int ipEnd = mPath.indexOf("/", ipStart + 1);
			// Cloud paths carry no host, so ip is empty and path runs from the start, e.g.
			// "/docs/a.txt" gives path "/docs/" and name "a.txt".
			if(mType == 3 || mType == 4 || mType == 5) {
				ipStart = ipEnd = 0;
			}
			ip = mPath.substring(ipStart, ipEnd);
			path = mPath;
			path = path.substring(ipEnd, path.lastIndexOf("/") + 1);
			name = mPath.substring(mPath.lastIndexOf("/") + 1);
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		if(path.isEmpty()) {
			Log.e(TAG, "[downloadTextItems] path is empty!");
			return null;
		}

		File downloadDir = new File(PATH_DOWNLOAD);
		File downloadFile = new File(downloadDir, name + "_" + mSectionIndex);
		downloadDir.mkdirs();

		Log.i(TAG, "[downloadTextItems] ip = " + ip + ", path = " + path + ", name = " + name);

		switch(mType) {
		// Every failure path in these cases clears mDownloadResult and returns a localized
		// message, which then becomes the displayed text.
		case 1:		{	// FTP
			MyFtpClient ftpClient = new MyFtpClient();
			Log.i(TAG, "ftpConnect 7");
			if(!ftpClient.ftpConnect(ip, mUserName, mPassword, mPort)) {
				mDownloadResult = false;
				final String ip_ = ip;
				// The server log is written on its own thread, so this method returns its message
				// without waiting for it.
				Thread logThread = new Thread(){
					public void run() {
						MainActivity.instance().saveLog("LOG_ERROR", "", "", "Failed to connect to ftp server " + ip_, "ERROR");
					}
				};
				logThread.start();
				return String.format(mContext.getResources().getString(R.string.Failed_to_connect_to_server_3), "FTP", "IP: " + ip, "Path: " + path);
			}

			ftpClient.ftpChangeDirectory(path);
			Log.i(TAG, "[downloadTextItems] downloading file... , " + name);
			if(!ftpClient.ftpDownload(name, downloadFile.getAbsolutePath(), false, -1L, "", false, "")) {
				final String download_file_name = name;
				Thread logThread = new Thread(){
					public void run() {
						MainActivity.instance().saveLog("LOG_ERROR", "", "", "Download Remote Text file " + download_file_name, "ERROR");
					}
				};
				logThread.start();
				mDownloadResult = false;
				return String.format(mContext.getResources().getString(R.string.Failed_to_download), name);
			}
		}	break;

		case 2:		{	// Samba
			String baseUrl = ip + path;
			if(!baseUrl.startsWith("smb://")) {
				baseUrl = "smb://" + baseUrl;
			}
			if(!baseUrl.endsWith("/")) {
				baseUrl = baseUrl + "/";
			}
			NtlmPasswordAuthentication auth;
			SmbFile baseDir;
			SmbFile file;
			try {
				// An empty user name passes null domain, user and password; otherwise an empty
				// domain with the given user and password.
				auth = new NtlmPasswordAuthentication(mUserName.isEmpty() ? null : "",
						mUserName.isEmpty() ? null : mUserName, mUserName.isEmpty() ? null : mPassword);
				baseDir = new SmbFile(baseUrl, auth);
				file = new SmbFile(baseDir, name);
			}
			catch (Exception e) {
				mDownloadResult = false;
				e.printStackTrace();
				final String ip_ = ip;
				Thread logThread = new Thread(){
					public void run() {
						MainActivity.instance().saveLog("LOG_ERROR", "", "", "Failed to connect to Samba server " + ip_, "ERROR");
					}
				};
				logThread.start();
				return String.format(mContext.getResources().getString(R.string.Failed_to_connect_to_server_3), "Samba", "IP: " + ip, "Path: " + path);
			}

			Log.i(TAG, "[downloadTextItems] downloading file... , " + name);
			try {
				FileUtils.copyInputStreamToFile(file.getInputStream(), downloadFile);
			}
			catch (Exception e) {
				mDownloadResult = false;
				e.printStackTrace();
				return String.format(mContext.getResources().getString(R.string.Failed_to_download), file.getPath());
			}
		}	break;

		case 3:		{	// DropBox
			if(mAccessWay == 1) {
				try {
					// Swaps the link's last character for "1", e.g. a link ending "?dl=0" becomes
					// "?dl=1".
					URL url = new URL(mPath.substring(0, mPath.length() - 1) + "1");
					Log.i(TAG, "[downloadTextItems] downloading file... , " + url);
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					int responseCode = urlConnection.getResponseCode();
					if(responseCode == HttpURLConnection.HTTP_OK) {
						InputStream is = urlConnection.getInputStream();
						FileUtils.copyInputStreamToFile(is, downloadFile);
						is.close();
					}
					else {
						throw new IOException("Response Code = " + responseCode);
					}
				}
				catch (Exception e) {
					mDownloadResult = false;
					e.printStackTrace();
					return String.format(mContext.getResources().getString(R.string.Failed_to_download), mPath);
				}
				break;
			}

			// A null metadata lookup is treated as a connection failure, and the message names the
			// account email.
			DropBoxAccessController mDBApi = DropBoxAccessController.getInstance(mContext.getApplicationContext());
			final String account = mDBApi.apiGetAccountEmail();

			Metadata metadata = mDBApi.apiGetMetadata(path + name);
			if(metadata == null) {	// error handling
				mDownloadResult = false;
				Thread logThread = new Thread(){
					public void run() {
						MainActivity.instance().saveLog("LOG_ERROR", "", "", "Failed to connect to Dropbox", "ERROR");
					}
				};
				logThread.start();
				return String.format(mContext.getResources().getString(R.string.Failed_to_connect_to_server_3), "Dropbox", "Path: " + path, "Account: " + account);
			}

			Log.i(TAG, "[downloadTextItems] downloading file... , " + metadata.getPathDisplay());
			if(!mDBApi.apiGetFile(path + name, downloadFile)) {
				mDownloadResult = false;
				return String.format(mContext.getResources().getString(R.string.Failed_to_download), metadata.getPathDisplay());
			}
		}	break;

		case 4:		{ 	// OneDrive
			try {
				// While sign-in is still running the download is skipped; the previous run deleted
				// the local copy, so the read below fails and nothing changes this round.
				if(MainActivity.instance().mIsOneDriveAuthProcessing) {
					break;
				}
				File file = new File(path, name);
				InputStream data = MainActivity.instance().mOneDriveClient.getDrive().getRoot().getItemWithPath(file.getAbsolutePath()).getContent().buildRequest().get();
				FileUtils.copyInputStreamToFile(data, downloadFile);
				data.close();
			}
			catch (Exception e) {
				mDownloadResult = false;
				e.printStackTrace();
				return String.format(mContext.getResources().getString(R.string.Failed_to_download), mPath);
			}
		}	break;

		case 5:		{	// GoogleDrive
			if(mAccessWay == 1) {
				try {
					// https://docs.google.com/uc?id=[FILE_ID]&export=download
					int startIndex, endIndex;
					// For "uc?id=ABC&export=download", the id runs from after "id=" to "&", giving
					// "ABC"; without "id=", indexOf returns -1 so startIndex is 2, and the id is
					// read between "file/d/" and the next "/" instead, or to the end.
					startIndex = mPath.indexOf("id=") + 3;
					endIndex = mPath.indexOf("&", startIndex);
					if(startIndex == 2) {	// no "id=" parameter, try the "file/d/" form
						startIndex = mPath.indexOf("file/d/") + 7;
						endIndex = mPath.indexOf("/", startIndex);
					}

					URL url = new URL("https://docs.google.com/uc?id=[FILE_ID]&export=download".replace("[FILE_ID]", mPath.substring(startIndex, endIndex == -1 ? mPath.length() : endIndex)));
					Log.i(TAG, "[downloadTextItems] downloading file... , " + url);
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					int responseCode = urlConnection.getResponseCode();
					if(responseCode == HttpURLConnection.HTTP_OK) {
						InputStream is = urlConnection.getInputStream();
						FileUtils.copyInputStreamToFile(is, downloadFile);
						is.close();
					}
					else {
						throw new IOException("Response Code = " + responseCode);
					}
				}
				catch (Exception e) {
					mDownloadResult = false;
					e.printStackTrace();
					return String.format(mContext.getResources().getString(R.string.Failed_to_download), mPath);
				}
				break;
			}

			try {
				Drive mService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), 
						((PageActivity)mContext).mGoogleDriveAuth.getCredential()).setApplicationName("NovoDS").build();

				// "/a/b/" splits into "", "a", "b"; the loop resolves "a" under the root, then "b"
				// under "a", and the file is looked up in the last folder, or the root when path
				// is "/".
				String pathArray[] = path.split("/");
				com.google.api.services.drive.model.File dir = null;
				for(int i = 1; i < pathArray.length; i++) {
					dir = getFile(mService, dir == null ? "" : dir.getId(), pathArray[i], true);
				}
				com.google.api.services.drive.model.File file = getFile(mService, dir == null ? "" : dir.getId(), name, false);
				FileOutputStream fos = new FileOutputStream(downloadFile);
				try {
					mService.files().get(file.getId()).executeMediaAndDownloadTo(fos);
				}
				finally {
					fos.close();
				}
			}
			catch (Exception e) {
				// The context is cast to PageActivity; a Play Services error shows its dialog, and
				// a recoverable auth error starts the consent screen with request code base id +
				// 1.
				if(((PageActivity)mContext).mGoogleDriveAuth != null) {
					if(e instanceof GooglePlayServicesAvailabilityIOException) {
						((PageActivity)mContext).mGoogleDriveAuth.showGooglePlayServicesAvailabilityErrorDialog(
								((GooglePlayServicesAvailabilityIOException) e).getConnectionStatusCode());
					}
					else if(e instanceof UserRecoverableAuthIOException) {
						try {
							((Activity)mContext).startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(),
									((PageActivity)mContext).mGoogleDriveAuth.getRequestBaseId() + 1);
						}
						catch (Exception ee) {
							ee.printStackTrace();
						}
					}
				}
				mDownloadResult = false;
				e.printStackTrace();
				return String.format(mContext.getResources().getString(R.string.Failed_to_download), mPath);
			}

		}	break;

		// The whole mPath is the URL; any status other than 200 is turned into an IOException and
		// reported as a failed download.
		case 6:		{   // Http
			try {
				Log.i(TAG, "[downloadTextItems] downloading file... , " + mPath);
				URL url = new URL(mPath);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				int responseCode = urlConnection.getResponseCode();
				if(responseCode == HttpURLConnection.HTTP_OK) {
					InputStream is = urlConnection.getInputStream();
					FileUtils.copyInputStreamToFile(is, downloadFile);
					is.close();
				}
				else {
					throw new IOException("Response Code = " + responseCode);
				}
			}
			catch (Exception e) {
				mDownloadResult = false;
				e.printStackTrace();
				return String.format(mContext.getResources().getString(R.string.Failed_to_download), mPath);
			}
		}	break;
		}

		// The file is read fully into memory and decoded as US-ASCII, then Big5, GBK, UTF-8 and
		// UTF-16 in that order; a result is kept only if encoding and decoding it again reproduces
		// the same string. Undecodable bytes become U+FFFD, which US-ASCII re-encodes as "?", so
		// non-ASCII input fails the first check.
		String remoteText = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			FileInputStream fis = new FileInputStream(downloadFile);
			try {
				IOUtils.copy(fis, baos);
			}
			finally {
				fis.close();
			}
			InputStreamReader inputStreamReader = new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()), "US-ASCII");
			remoteText = IOUtils.toString(inputStreamReader);
			if(!remoteText.equals(new String(remoteText.getBytes("US-ASCII"), "US-ASCII"))) {
				remoteText = null;
			}
			if(remoteText == null) {	// Try Chinese Big5 Format
				inputStreamReader = new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()), "Big5");
				String text = IOUtils.toString(inputStreamReader);
				// Big5 text is accepted only if it also round-trips through GBK, and the GBK step
				// below applies the same pair of checks.
				if(text.equals(new String(text.getBytes("Big5"), "Big5")) && text.equals(new String(text.getBytes("GBK"), "GBK"))) {
					remoteText = text;
				}
			}
			if(remoteText == null) {	// Try Chinese GBK Format
				inputStreamReader = new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()), "GBK");
				String text = IOUtils.toString(inputStreamReader);
				if(text.equals(new String(text.getBytes("GBK"), "GBK")) && text.equals(new String(text.getBytes("Big5"), "Big5"))) {
					remoteText = text;
				}
			}
			if(remoteText == null) {	// Try UTF-8 Format
				inputStreamReader = new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()), "UTF-8");
				String text = IOUtils.toString(inputStreamReader);
				if(text.equals(new String(text.getBytes("UTF-8"), "UTF-8"))) {
					remoteText = text;
				}
			}
			if(remoteText == null) {	// Try UTF-16 Format
				inputStreamReader = new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()), "UTF-16");
				String text = IOUtils.toString(inputStreamReader);
				if(text.equals(new String(text.getBytes("UTF-16"), "UTF-16"))) {
					remoteText = text;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Deleted every run so a skipped download can never reuse a stale copy.
		downloadFile.delete();

		// Unchanged text returns null, so the view is not reloaded and the QR bitmap is not
		// rebuilt.
		if(remoteText != null && mTargetText != null && mTargetText.equals(remoteText)) {
			remoteText = null;
		}

		if(remoteText != null) {
			mDownloadResult = true;
		}

		return remoteText;
	}

	/**
	 * Lists children of parent (an empty parent means the root) that match the name and are
	 * folders or non-folders as asked, e.g. the name O'Brien is queried as 'O\'Brien'. Returns the
	 * first match from the first page; an empty result throws IndexOutOfBoundsException.
	 */
	public static com.google.api.services.drive.model.File getFile(Drive mService,
			String parent, String name, boolean isFolder) throws IOException {
		parent = parent.isEmpty() ? "'root'" : "'" + parent + "'";
		String mimeType = isFolder ? "mimeType='application/vnd.google-apps.folder'" : "mimeType!='application/vnd.google-apps.folder'";
		// escape the name for the Drive query syntax
		name = "'" + name.replace("\\", "\\\\").replace("'", "\\'") + "'";

		com.google.api.services.drive.model.File file = null;
		FileList result = mService.files().list()
				.setQ("trashed = false and " +
						parent  + " in parents and " +
						"name = " + name +
						" and " +
						mimeType)	// file only or folder only
						.setSpaces("drive")
						.setFields("nextPageToken, files(id, name)").execute();
		file = result.getFiles().get(0);

		return file;
	}

	/**
	 * Collects the id, name and size of every non-folder child of parent (an empty parent means
	 * the root), following nextPageToken page by page until the service returns none.
	 */
	public static List<com.google.api.services.drive.model.File> getFileList(Drive mService,
			String parent) throws IOException {
		parent = parent.isEmpty() ? "'root'" : "'" + parent + "'";

		List<com.google.api.services.drive.model.File> fileList = new ArrayList<com.google.api.services.drive.model.File>();

		FileList result = null;
		String pageToken = null;
		do {
			result = mService.files().list()
					.setQ("trashed = false and " +
							parent  + " in parents" +
							" and " +
							"mimeType!='application/vnd.google-apps.folder'")	// file only
							.setSpaces("drive")
							.setFields("nextPageToken, files(id, name, size)")
							.setPageToken(pageToken).execute();
			fileList.addAll(result.getFiles());
			pageToken = result.getNextPageToken();
		} while(pageToken != null);

		return fileList;
	}

}
