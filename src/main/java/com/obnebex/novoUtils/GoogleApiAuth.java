/*
 * Manages a Google OAuth2 account credential for one Activity, which must be a PageActivity
 * because of the casts. The constructor picks the account name from its argument or the activity's
 * preferences, checks Google Play Services, and opens the account picker if no name is selected.
 * Each request code is mRequestBaseId plus a fixed offset, and the activity must forward its
 * results to onActivityResult. That method saves the chosen account, then starts remote media or
 * re-prompts.
 */
package com.obnebex.novoUtils;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.obnebex.novods.MainActivity;
import com.obnebex.novods.PageActivity;
import com.obnebex.novods.R;

import java.util.Arrays;

public class GoogleApiAuth {
    public static final String TAG = "GoogleApiAuth";
    /**
     * Offsets added to mRequestBaseId; the sums must not collide with other request codes the
     * activity uses.
     */
    public static final int REQUEST_ACCOUNT_PICKER = 0;
    public static final int REQUEST_AUTHORIZATION = 1;
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 2;

    private Activity mActivity;
    private int mRequestBaseId;
    // Accessing the logged in Google account
    private GoogleAccountCredential mCredential;

    /**
     * Preference key under which the chosen account name is read and saved.
     */
    private String mPrefAccountName;


    public GoogleApiAuth(Activity activity, int requestBaseId, String prefAccountName, String accountName, String googleScopes[]) {
        mActivity = activity;
        mRequestBaseId = requestBaseId;
        mPrefAccountName = prefAccountName;

        // An empty or null accountName falls back to the saved preference, which may itself be
        // null.
        mCredential = GoogleAccountCredential.usingOAuth2(mActivity, Arrays.asList(googleScopes))
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccountName((accountName == null || accountName.isEmpty())
                      ? mActivity.getPreferences(Context.MODE_PRIVATE).getString(mPrefAccountName, null)
                      : accountName);

        if(!isGooglePlayServicesAvailable()) {
            Log.e(TAG, "Google Play Services required: after installing, close and relaunch this app.");
        }
        else {
            // The picker opens only when Play Services are usable and still no account is
            // selected.
            if(mCredential.getSelectedAccountName() == null)
                chooseAccount();
        }
    }

    /**
     * A user-resolvable error shows a dialog and returns false; any other non-SUCCESS status
     * returns false with no dialog.
     */
    private boolean isGooglePlayServicesAvailable() {
        int statusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity);
        Log.e(TAG, "[isGooglePlayServicesAvailable] statusCode = " + statusCode);
        if(GoogleApiAvailability.getInstance().isUserResolvableError(statusCode)) {
            // This sort of error can be resolved - for example, by installing Google Play Services
            showGooglePlayServicesAvailabilityErrorDialog(statusCode);
            return false;
        }

        return (statusCode == ConnectionResult.SUCCESS);
    }

    public void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {

        Log.i(TAG, "[showGooglePlayServicesAvailabilityErrorDialog] connectionStatusCode = " + connectionStatusCode);

        // The dialog's outcome comes back with requestCode mRequestBaseId + 2.
        GoogleApiAvailability.getInstance().showErrorDialogFragment(mActivity, connectionStatusCode, mRequestBaseId +  REQUEST_GOOGLE_PLAY_SERVICES);
    }

    //Starts an activity in Google Play Services so a user can pick an account.
    private void chooseAccount() {
        Log.i(TAG, "[chooseAccount]");
        ((PageActivity)mActivity).hideHdmi();
        // The HDMI output is hidden before the picker opens and shown again only on cancel; the
        // result arrives as mRequestBaseId + 0.
        mActivity.startActivityForResult(mCredential.newChooseAccountIntent(), mRequestBaseId + REQUEST_ACCOUNT_PICKER);
    }

    public GoogleAccountCredential getCredential() {
        return mCredential;
    }

    public int getRequestBaseId() {
        return mRequestBaseId;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "[onActivityResult] requestCode = " + requestCode + ", resultCode = " + resultCode);
        if (requestCode == mRequestBaseId + REQUEST_GOOGLE_PLAY_SERVICES) {
            if (resultCode != Activity.RESULT_OK) {
                // Re-checking after a failed resolution can show the dialog again, repeating until
                // the user resolves it or the status becomes unresolvable.
                isGooglePlayServicesAvailable();
            }
        } else if (requestCode == mRequestBaseId + REQUEST_ACCOUNT_PICKER) {
            if ((resultCode == Activity.RESULT_OK) && (data != null) && (data.getExtras() != null)) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                Log.i(TAG, "[onActivityResult] accountName = " + accountName);
                if (accountName != null) {
                    mCredential.setSelectedAccountName(accountName);
                    SharedPreferences settings =
                            mActivity.getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // Persisting the name lets the next construction skip the picker; apply()
                    // writes asynchronously.
                    editor.putString(mPrefAccountName, accountName);
                    editor.apply();

                        // Posts the current playlist to MainActivity's handler and starts remote
                        // media, the same steps taken after a successful authorization.
                        Message msg = Message.obtain();
                        msg.what = 0x1b;
                        msg.obj = MainActivity.getCurrentPlayList();
                        msg.arg1 = 11;
                        MainActivity.instance().getMainHandle().sendMessage(msg);

                        MainActivity.instance().startRemoteMedia();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                String sourceName = "";
                // Only base id 2005 gets a service name; other ids leave it empty in both the
                // toast and the log.
                if(mRequestBaseId == 2005) {
                    sourceName = "Google Drive";
                }
                Toast.makeText(mActivity,
                        mActivity.getResources().getString(R.string.account_is_not_set_up_yet, sourceName), Toast.LENGTH_SHORT).show();
                ((PageActivity)mActivity).showHdmi();
                final String serviceName = sourceName;
                // The error log is written on a separate thread, not on the thread handling the
                // result.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        MainActivity.instance().saveLog(
                                "LOG_ERROR", "", MainActivity.getCurrentPlayList(), serviceName + " account is not set up yet.", "ERROR");
                    }
                };

                t.start();


            }
        } else if (requestCode == mRequestBaseId + REQUEST_AUTHORIZATION) {
            Log.i(TAG, "[onActivityResult] resultCode = " + resultCode);
            if ((resultCode == Activity.RESULT_OK)) {

                    Message msg = Message.obtain();
                    msg.what = 0x1b;
                    msg.obj = MainActivity.getCurrentPlayList();
                    msg.arg1 = 11;
                    MainActivity.instance().getMainHandle().sendMessage(msg);

                    MainActivity.instance().startRemoteMedia();

            } else {
                // Any authorization result other than RESULT_OK sends the user back to the account
                // picker.
                chooseAccount();
            }
        }
    }
}
