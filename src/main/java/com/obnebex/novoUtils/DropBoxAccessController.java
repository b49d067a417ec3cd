/*
 * Keeps one shared Dropbox session for the app. It restores an access token from private
 * preferences or from the OAuth2 flow, builds a DbxClientV2 from it, and reports the outcome to
 * registered Handlers as MSG_DBX_UPDATE_AUTH_STATUS messages whose Bundle carries result and
 * reason ints. A started auth flow is finished only by a later call to updateDropBoxAuthInfo or
 * updateDropBoxAuthInfoWithAccount, which then reads the token the flow left behind. The
 * mNeedToUpdateAuth flag tells that later call apart from the first one. The api methods make
 * blocking network requests and log failures, returning null, false or empty values instead of
 * throwing.
 */
package com.obnebex.novoUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;
import com.obnebex.novods.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DropBoxAccessController {

    private final String TAG = DropBoxAccessController.class.getSimpleName();

    private final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    /* Preference keys */
    public static final String DROP_BOX_KEY_PREFERENCE_NAME = "drop_box_data";
    public static final String DROP_BOX_KEY_ACCESS_TOKEN = "access_token";
    public static final String DROP_BOX_KEY_USER_ID = "user_id";
    /**
     * Email of the last confirmed account. It is written by the background check in
     * generateDbxClient and compared with typed input in updateDropBoxAuthInfoWithAccount.
     */
    public static final String DROP_BOX_KEY_ACCOUNT = "account";

    /**
     * Every callback message uses this what value. Its Bundle holds MSG_KEY_RESULT (RESULT_SUCCESS
     * or RESULT_FAIL) and MSG_KEY_REASON (one of the REASON_ codes below).
     */
    public static final int MSG_DBX_UPDATE_AUTH_STATUS = 0;

    public static final String MSG_KEY_RESULT = "result";
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAIL = 0;

    public static final String MSG_KEY_REASON = "reason";
    public static final int REASON_NONE = 100;
    public static final int REASON_ACCOUNT_MISMATCH = 101;
    public static final int REASON_USER_CANCEL_LOG_IN = 102;

    private static DropBoxAccessController mDropBoxAccessController;

    private Context mContext;
    private String mUserId;
    private String mAccessToken;
    private DbxClientV2 mDBxClient;
    /**
     * Set to true just before the OAuth2 flow starts. A later updateDropBoxAuthInfo that still
     * finds no token reads this as a cancelled login. It is cleared on success, on cancel and on
     * account mismatch.
     */
    private boolean mNeedToUpdateAuth = false;

    /**
     * Handlers to notify of auth results. Duplicates are kept, so a Handler added twice gets two
     * messages per result.
     */
    private ArrayList<Handler> mClientsCallbackList = new ArrayList<>();

    /**
     * Account typed by the user. When it is non-empty, the email fetched after login must equal it
     * exactly under String.equals, or the session is discarded.
     */
    private String mUserInputAccount;

    /**
     * Lazy singleton: only the Context passed on the first call is kept, and every later caller
     * gets that same instance and context.
     */
    public static DropBoxAccessController getInstance(Context context) {
        if (mDropBoxAccessController == null) {
            mDropBoxAccessController = new DropBoxAccessController(context);
        }
        return mDropBoxAccessController;
    }

    private DropBoxAccessController(Context context) {
        this.mContext = context;
    }

    public void addCallback(Handler updatedFromAuth) {
        if (updatedFromAuth != null) {
            mClientsCallbackList.add(updatedFromAuth);
        }
    }

    /**
     * Removes one occurrence of the Handler; a Handler that was never added is ignored.
     */
    public void removeCallback(Handler updatedFromAuth) {
        if (mClientsCallbackList.contains(updatedFromAuth)) {
            mClientsCallbackList.remove(updatedFromAuth);
        }
    }

    /**
     * Builds a fresh message for each registered Handler, so each receives it on its own Looper
     * thread. With no Handlers the result is dropped.
     */
    public void notifyAuthResult(int success, int reason) {
        Log.i(TAG, "notifyAuthResult() mClientsCallbackList.size() = "+mClientsCallbackList.size()+", success = "+success);
        for (Handler client : mClientsCallbackList) {
            Message msg = client.obtainMessage();
            msg.what = MSG_DBX_UPDATE_AUTH_STATUS;
            Bundle data = new Bundle();
            data.putInt(MSG_KEY_RESULT, success);
            data.putInt(MSG_KEY_REASON, reason);
            msg.setData(data);
            client.sendMessage(msg);
        }
    }

    /**
     * Opens the OAuth2 login screen. The token is not returned here; a later updateDropBoxAuthInfo
     * picks it up through Auth.getOAuth2Token.
     */
    private void startAuthDropBox() {
        Log.i(TAG, "startAuthDropBox()");
        Auth.startOAuth2Authentication(mContext, APP_KEY);
    }

    /**
     * Decision order: an existing client reports success at once; otherwise a stored token builds
     * a client; otherwise a token from a finished flow is saved and builds a client. Otherwise the
     * first call starts the flow, and the next call (flag already set) reports
     * REASON_USER_CANCEL_LOG_IN. Example: the first call finds no token, sets the flag and opens
     * login; the user backs out, so the next call still gets null and sends RESULT_FAIL.
     */
    public void updateDropBoxAuthInfo() {
        Log.i(TAG, "updateDropBoxAuthInfo()");
        SharedPreferences prefs = mContext.getSharedPreferences(DROP_BOX_KEY_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (mDBxClient == null) {
            mAccessToken = prefs.getString(DROP_BOX_KEY_ACCESS_TOKEN ,null);
            if (mAccessToken == null) {
                // No stored token, get the token from the Auth flow
                mAccessToken = Auth.getOAuth2Token();
                // The token and uid are persisted so that later launches take the
                // stored-preference branch instead of the auth flow.
                if (mAccessToken != null) {
                    saveLog("LOG_EVENT", "DbxController | updateDropBoxAuthInfo() get Token from Auth", "Success");
                    prefs.edit().putString(DROP_BOX_KEY_ACCESS_TOKEN, mAccessToken).apply();
                    mUserId = Auth.getUid();
                    if (mUserId != null) {
                        saveLog("LOG_EVENT", "DbxController | updateDropBoxAuthInfo() get mUserId from Auth, mUserId = "+mUserId, "Success");
                        prefs.edit().putString(DROP_BOX_KEY_USER_ID, mUserId).apply();
                    }
                    generateDbxClient();
                }
                else {
                    if (!isNeedToUpdateAuth()) {
                        // When dropbox is unavailable, need to start DropBox auth flow
                        saveLog("LOG_EVENT", "DbxController | updateDropBoxAuthInfo() Prefs & Auth -> mAccessToken is null, startAuthDropBox()", "Event");
                        setNeedToUpdateAuth(true);
                        startAuthDropBox();
                    }
                    else {
                        // Auth cancelled
                        saveLog("LOG_EVENT", "DbxController | updateDropBoxAuthInfo() user cancel login dropbox.", "Event");
                        setNeedToUpdateAuth(false);
                        notifyAuthResult(RESULT_FAIL, REASON_USER_CANCEL_LOG_IN);
                    }
                }
            }
            else {
                // If prefs info available
                saveLog("LOG_EVENT", "DbxController | updateDropBoxAuthInfo() mAccessToken from Preference", "Success");
                // The stored user id may be null; generateDbxClient uses it as the client
                // identifier.
                mUserId = prefs.getString(DROP_BOX_KEY_USER_ID, null);
                generateDbxClient();
            }

        }
        else {
            setNeedToUpdateAuth(false);
            notifyAuthResult(RESULT_SUCCESS, REASON_NONE);
        }
    }

    /**
     * Only a non-empty typed account that differs from the stored one forces a fresh login, wiping
     * stored auth and starting the flow at once. Example: stored a@x and typed b@x leads to a
     * clean and re-auth. Typed a@x, nothing stored, or empty input all fall to
     * updateDropBoxAuthInfo. The typed value is kept for the email check in generateDbxClient,
     * even when it is null or empty.
     */
    public void updateDropBoxAuthInfoWithAccount(String account) {
        mUserInputAccount = account;
        Log.i(TAG, "updateDropBoxAuthInfoWithAccount()");
        SharedPreferences prefs = mContext.getSharedPreferences(DROP_BOX_KEY_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (this.mUserInputAccount != null && !this.mUserInputAccount.isEmpty()) {
            String storedAccount = prefs.getString(DROP_BOX_KEY_ACCOUNT, null);
            if (storedAccount != null) {
                if (!storedAccount.equals(mUserInputAccount)) {
                    saveLog("LOG_EVENT", "DbxController | updateDropBoxAuthInfo() user input account, and it's different from the preference we stored. Clean & restart the Auth flow.", "Event");
                    cleanCurrentAuth();
                    setNeedToUpdateAuth(true);
                    startAuthDropBox();
                }
                else {
                    updateDropBoxAuthInfo();
                }
            }
            else {
                updateDropBoxAuthInfo();
            }
        }
        else {
            updateDropBoxAuthInfo();
        }
    }

    /**
     * Builds the client with mUserId as the config's client identifier and an OkHttp transport,
     * then reports success. The account email check runs on a new thread because it is a blocking
     * network request.
     */
    private void generateDbxClient() {
        // Create config with user agent
        DbxRequestConfig config = DbxRequestConfig.newBuilder(mUserId)
                .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                .build();

        mDBxClient = new DbxClientV2(config, mAccessToken);
        setNeedToUpdateAuth(false);
        saveLog("LOG_EVENT", "DbxController | generateDbxClient()", "Success");
        // Success is sent before the email is checked. A mismatch later sends a second message,
        // RESULT_FAIL with REASON_ACCOUNT_MISMATCH, after the session has been wiped.
        notifyAuthResult(RESULT_SUCCESS, REASON_NONE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String email = apiGetAccountEmail();
                Log.v(TAG, "DbxController | perform account check. dbx email= " + email + ", storeAccount = " + mUserInputAccount);
                // With a typed account, the fetched email must match it. Without one, whatever
                // email the session has is stored as the account. A failed email request yields
                // null: with a typed account that counts as a mismatch, otherwise null is written.
                if (mUserInputAccount != null && !mUserInputAccount.isEmpty()) {
                    if (mUserInputAccount == null || !mUserInputAccount.equals(email)) {
                        // dropbox account mismatch
                        cleanCurrentAuth();
                        setNeedToUpdateAuth(false);
                        notifyAuthResult(RESULT_FAIL, REASON_ACCOUNT_MISMATCH);
                    }
                    else {
                        SharedPreferences prefs = mContext.getSharedPreferences(DROP_BOX_KEY_PREFERENCE_NAME, Context.MODE_PRIVATE);
                        prefs.edit().putString(DROP_BOX_KEY_ACCOUNT, email).apply();
                    }
                }
                else {
                    // This is for authenticated without typing the account
                    SharedPreferences prefs = mContext.getSharedPreferences(DROP_BOX_KEY_PREFERENCE_NAME, Context.MODE_PRIVATE);
                    prefs.edit().putString(DROP_BOX_KEY_ACCOUNT, email).apply();
                }
            }
        }).start();
    }

    /**
     * Checks only that a token is stored, not that a client exists or that the token still works.
     */
    public boolean isAvailable() {
        SharedPreferences prefs = mContext.getSharedPreferences(DROP_BOX_KEY_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String accessToken = prefs.getString(DROP_BOX_KEY_ACCESS_TOKEN ,null);
        return accessToken != null;
    }

    /**
     * Blocking network request. Returns null when there is no client or the request fails.
     */
    public String apiGetAccountDisplayName() {
        FullAccount account;
        String accountName = null;
        if (mDBxClient != null) {
            try {
                account = this.mDBxClient.users().getCurrentAccount();
                accountName = account.getName().getDisplayName();
                Log.i(TAG, "dropbox display account= " + accountName);
            } catch (DbxException e) {
                saveLog("LOG_ERROR", "DbxController | apiGetAccountDisplayName (mDBxClient) exception:" + e.getMessage(), "Error");
            }
        }
        else {
            saveLog("LOG_ERROR", "DbxController | apiGetAccountDisplayName (mDBxClient null)", "Error");
        }
        return accountName;
    }

    public String apiGetAccountEmail() {
        FullAccount account = null;
        String accountEmail = null;
        if (mDBxClient != null) {
            try {
                account = this.mDBxClient.users().getCurrentAccount();
                accountEmail = account.getEmail();
                Log.i(TAG, "dropbox email= " + accountEmail);
            } catch (DbxException e) {
                saveLog("LOG_ERROR", "DbxController | apiGetAccountEmail (mDBxClient) exception:" + e.getMessage(), "Error");
            }
        }
        else {
            saveLog("LOG_ERROR", "DbxController | apiGetAccountEmail (mDBxClient null)", "Error");
        }
        return accountEmail;
    }

    /**
     * Streams the remote file into downloadLocalFile, overwriting it, and returns true only when
     * the copy completed. The nested finally blocks release both the output file and the
     * downloader even when the copy throws.
     */
    public boolean apiGetFile(String metadataPath, File downloadLocalFile) {
        if (mDBxClient != null) {
            DbxDownloader<FileMetadata> metadata;
            try {
                metadata = mDBxClient.files().download(metadataPath);
                try {
                    FileOutputStream outputStream = new FileOutputStream(downloadLocalFile);
                    try {
                        metadata.download(outputStream);
                    } finally {
                        outputStream.close();
                    }
                } finally {
                    metadata.close();
                }
                return true;
            } catch (DbxException e) {
                saveLog("LOG_ERROR", "DbxController | apiGetFile exception:" + e.getMessage(), "Error");
            } catch (IOException e) {
                saveLog("LOG_ERROR", "DbxController | apiGetFile file reading exception:" + e.getMessage(), "Error");
            }
        }
        else {
            saveLog("LOG_ERROR", "DbxController | apiGetFile (mDBxClient null)", "Error");
        }
        return false;
    }

    /**
     * Returns null when there is no client or the request fails, including for a missing path.
     */
    public Metadata apiGetMetadata(String path) {
        Log.i(TAG, "dropbox apiGetMetadata path = " + path);
        if (mDBxClient != null) {
            try {
                return mDBxClient.files().getMetadata(path);
            } catch (DbxException e) {
                saveLog("LOG_ERROR", "DbxController | apiGetFile exception:" + e.getMessage(), "Error");
            }
        }
        else {
            saveLog("LOG_ERROR", "DbxController | apiGetMetadata (mDBxClient null)", "Error");
        }
        return null;
    }

    /**
     * Returns the entries of one folder level, not recursively, following the cursor until
     * getHasMore is false. On any error, entries gathered so far are dropped and an empty list is
     * returned.
     */
    public List<Metadata> apiGetFileMetadataList(String path) {
        List<Metadata> entries = new ArrayList<>();
        if (mDBxClient != null) {
            try {
                // The API names the root folder as an empty path, so "/" is mapped to "".
                ListFolderResult result =  mDBxClient.files().listFolder(path.equals("/") ? "" : path);
                List<Metadata> allEntries = new ArrayList<>(result.getEntries());
                while (result.getHasMore()) {
                    result = mDBxClient.files().listFolderContinue(result.getCursor());
                    allEntries.addAll(result.getEntries());
                }
                entries = allEntries;
            } catch (DbxException e) {
                saveLog("LOG_ERROR", "DbxController | dropbox apiGetFileMetadataList() error. message= " + e.getMessage(), "Error");
            }
        }
        else {
            saveLog("LOG_ERROR", "DbxController |apiGetFileMetadataList (mDBxClient null)", "Error");
        }
        return entries;
    }

    /**
     * Returns the file's text with line breaks removed, because readLine strips terminators and
     * lines are appended directly; "a\nb" gives "ab". Folders, missing paths and errors all yield
     * an empty string. The reader uses the platform default charset.
     */
    public String apiGetTextFileContent(String path) {
        StringBuilder content = new StringBuilder();
        if (mDBxClient != null) {
            try {
                Metadata metadata = mDBxClient.files().getMetadata(path);
                // Metadata is fetched first so that a folder path returns empty text instead of
                // being downloaded.
                if (metadata != null && isFile(metadata)) {
                    DbxDownloader<FileMetadata> downloader = mDBxClient.files().download(path);
                    try {
                        InputStream inputStream = downloader.getInputStream();
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                        BufferedReader br = new BufferedReader(inputStreamReader);
                        try {
                            String line;
                            while ((line = br.readLine()) != null) {
                                content.append(line);
                            }
                        } finally {
                            br.close();
                        }
                    } finally {
                        downloader.close();
                    }

                    Log.i(TAG, "dropbox getTextFile content: " + content);
                }
            } catch (DbxException e) {
                saveLog("LOG_ERROR", "DbxController | apiGetTextFileContent exception:" + e.getMessage(), "Error");
            } catch (IOException e) {
                saveLog("LOG_ERROR", "DbxController | apiGetTextFileContent file reading exception:" + e.getMessage(), "Error");
            }
        }
        else {
            saveLog("LOG_ERROR", "DbxController | apiGetTextFileContent (mDBxClient null)", "Error");
        }
        return content.toString();
    }

    /**
     * Metadata subtypes other than FileMetadata and FolderMetadata count as neither a file nor a
     * folder.
     */
    public boolean isFile(Metadata metadata) {
        return metadata instanceof FileMetadata;
    }

    public boolean isFolder(Metadata metadata) {
        return metadata instanceof  FolderMetadata;
    }

    /**
     * Clears the stored token, user id and account and drops the client, so the next
     * updateDropBoxAuthInfo falls through to the auth flow. Writing null with putString removes
     * the key, which makes isAvailable return false.
     */
    public void cleanCurrentAuth() {
        SharedPreferences prefs = mContext.getSharedPreferences(DROP_BOX_KEY_PREFERENCE_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(DROP_BOX_KEY_ACCESS_TOKEN, null).apply();
        prefs.edit().putString(DROP_BOX_KEY_USER_ID, null).apply();
        prefs.edit().putString(DROP_BOX_KEY_ACCOUNT, null).apply();

        mAccessToken = null;
        mUserId = null;
        mDBxClient = null;
    }

    public String prefGetStoredAccount() {
        SharedPreferences prefs = mContext.getSharedPreferences(DROP_BOX_KEY_PREFERENCE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(DROP_BOX_KEY_ACCOUNT, null);
    }

    private void setNeedToUpdateAuth(boolean need) {
        mNeedToUpdateAuth = need;
    }

    public boolean isNeedToUpdateAuth() {
        return mNeedToUpdateAuth;
    }

    /**
     * Logs to logcat at error level for LOG_ERROR and info level otherwise, then forwards to
     * MainActivity's log. Each call starts its own thread, so entries may arrive out of order.
     */
    private void saveLog(final String logType, final String logMsg, final String logSuccessFail) {
        new Thread(){
            @Override
            public void run() {
                if (logType.equals("LOG_ERROR")) {
                    Log.e(TAG, logMsg);
                }
                else {
                    Log.i(TAG, logMsg);
                }
                MainActivity.instance().saveLog(logType, "", MainActivity.getCurrentPlayList(), logMsg, logSuccessFail);
            }
        }.start();
    }
}
