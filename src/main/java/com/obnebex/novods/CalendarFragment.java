/*
 * Shows the calendar events that remain in the current day, taken from one of three sources picked
 * by mMode: a Google Calendar account, a Microsoft Graph account signed in through MSAL, or an
 * iCalendar feed downloaded over HTTP. The host sets the mode, the account name or feed address,
 * the layout params and the colours before the fragment is shown. The lifecycle callbacks then
 * check the account and sign-in and call refreshResults, which runs MakeRequestTask at once and
 * again every quarter hour. The task fetches in the background, turns every source into Google
 * Event objects and sorts them by start time. On the main thread it puts the earliest timed event
 * in the header and the rest in a list that EventListAdapter shows a few rows at a time, rotating
 * every eight seconds. Fetch errors reach onCancelled, which chooses a sign-in retry or a toast
 * according to the mode.
 */
package com.obnebex.novods;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import biweekly.Biweekly;
import biweekly.ICalendar;
import biweekly.component.VEvent;
import biweekly.property.ExceptionDates;
import biweekly.property.RecurrenceId;
import biweekly.property.RecurrenceRule;
import biweekly.property.Uid;
import biweekly.util.ByDay;
import biweekly.util.Frequency;
import biweekly.util.ICalDate;
import biweekly.util.Recurrence;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.calendar.CalendarScopes;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;
import com.microsoft.graph.connect.AuthenticationManager;
import com.microsoft.graph.connect.GraphServiceClientManager;
import com.microsoft.graph.connect.MSALAuthenticationCallback;
import com.microsoft.graph.extensions.ICalendarCollectionPage;
import com.microsoft.graph.extensions.IEventCollectionPage;
import com.microsoft.graph.extensions.IEventCollectionRequestBuilder;
import com.microsoft.graph.extensions.IGraphServiceClient;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.Logger;
import com.microsoft.identity.client.MsalClientException;
import com.microsoft.identity.client.MsalException;
import com.microsoft.identity.client.MsalServiceException;
import com.microsoft.identity.client.MsalUiRequiredException;
import com.microsoft.identity.client.User;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class CalendarFragment extends Fragment {
    public static final String TAG = "CalendarFragment";
    private static final String LOG_TAG = "CalendarFragment";

    /**
     * Built in onCreate from mAccountName and shared with every MakeRequestTask, so the Google
     * service and the account picker use the same credential and the same selected account.
     */
    private GoogleAccountCredential mCredential;
    /**
     * After onPostExecute this holds at most one event, the one shown in the header; it is empty
     * only when the fetch returned nothing at all.
     */
    private List<Event> mEventLatestList = new ArrayList();
    /**
     * Every fetched event that is not in the header, with timed events first and all-day ones
     * after them; EventListAdapter pages through it starting at mStartIndex.
     */
    private List<Event> mEventRemainList = new ArrayList();
    /**
     * Offset into mEventRemainList of the first visible list row; makeNextStartIndex advances it,
     * and it wraps modulo the list size.
     */
    private int mStartIndex = 0;
    /**
     * Created on the thread that constructs the fragment and drives the eight-second list
     * rotation; onPostExecute clears its queue before posting a new loop, so at most one loop
     * runs.
     */
    private Handler mRefreshListHandler = new Handler();
    /**
     * Selects the event source; it defaults to 0, which is MODE_GOOGLE, until setMode is called.
     */
    private int mMode;

    /**
     * Repeats the fetch every quarter hour; refreshResults replaces it and onDestroyView cancels
     * it.
     */
    private Timer mUpdateEventTimer = new Timer();
    private int mHeaderColor;
    private int mHeaderFontColor;
    private int mListItemColor;
    private int mListItemFontColor;
    private String mAccountName;
    /**
     * Feed URL for MODE_ICAL; onResume and getDataFromApi read it without a null check, so
     * setICalAddress must come first in that mode.
     */
    private String mICalAddress;
    private Drawable mHeaderDrawable;
    private Drawable mListItemDrawable;
    private static final String ALL_DAY = "ALL DAY";
    /**
     * Size of the whole widget, supplied by setProperties; both layout-scaling methods read its
     * width and height, so it has to be set before any fetch finishes.
     */
    private MyAbsoluteLayout.LayoutParams mLayoutParams;
    /**
     * Read-only calendar access is the only scope the Google credential requests.
     */
    private static final String[] SCOPES = {CalendarScopes.CALENDAR_READONLY};
    /**
     * Design width in dp that all hard-coded sizes below assume; the real width divided by this is
     * one of the two scaling ratios.
     */
    private static final float LAYOUT_WIDTH = 360.0f;
    /**
     * Header and row heights in dp; the BIG pair is used when location and description are both
     * visible, the SMALL pair otherwise, and they set the design height that gives the vertical
     * ratio.
     */
    private static final float LAYOUT_HEADER_HEIGHT_BIG = 168.0f;
    private static final float LAYOUT_LIST_ITEM_HEIGHT_BIG = 114.0f;
    private static final float LAYOUT_HEADER_HEIGHT_SMALL = 139.33333f;
    private static final float LAYOUT_LIST_ITEM_HEIGHT_SMALL = 80.0f;
    /**
     * Static, so one value is shared by every instance; onCreateView reads it to give the
     * empty-state text a colour that contrasts with the page.
     */
    private static int sPageBackgroundColor;

    /**
     * MSAL user from the last successful sign-in, kept so a 401 in onCancelled can retry a silent
     * token request for the same user.
     */
    private User mUser;

    /**
     * Values accepted by setMode; every switch on mMode branches on these three.
     */
    public static final int MODE_GOOGLE = 0;
    public static final int MODE_OUTLOOK = 1;
    public static final int MODE_ICAL = 2;
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    private static final int REQUEST_AUTHORIZATION = 1001;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;

    private PageActivity m_Activity;
    /**
     * Set when the account picker returns OK; the next onResume reads it once and clears it,
     * sending a message to the main activity instead of refreshing.
     */
    private boolean mFinishAuthFirstTime = false;

    /**
     * Passed to the MSAL logger before any Outlook sign-in call.
     */
    private boolean mEnablePiiLogging = true;
    /**
     * Root view inflated in onCreateView, kept so getBitmap can render the widget.
     */
    View root;

    /**
     * Shared-preference keys in the activity's private preferences; the Outlook key holds the
     * lowercased id of the last user who signed in successfully.
     */
    public static final String PREF_ACCOUNT_NAME = "accountName";
    public static final String PREF_ACCOUNT_NAME_OUTLOOK = "accountNameOutlook";

    public static CalendarFragment newInstance() {
        Log.i(LOG_TAG, "[newInstance]");
        CalendarFragment fragment = new CalendarFragment();
        return fragment;
    }

    /**
     * Converts dp to pixels with the system display density and truncates toward zero: 12 dp at
     * density 2.75 gives 33.0, so 33 px; at density 1.5, 11 dp gives 16.5, so 16 px.
     */
    public static int dpToPixel(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Set before the view is created, because onCreateView reads the value only once to choose the
     * empty-state text colour.
     */
    public static void setPageBackgroundColor(int color) {
        sPageBackgroundColor = color;
    }

    public CalendarFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        Log.i(LOG_TAG, "[onAttach]");
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "[onCreate]");
        super.onCreate(savedInstanceState);

        getArguments();

        // Uses mAccountName as it is at this moment, so setAccountName must be called before the
        // fragment is created for the Google credential to start with that account; a backoff
        // policy is attached to its token requests.
        mCredential = GoogleAccountCredential
                .usingOAuth2(getActivity(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccountName(mAccountName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(LOG_TAG, "[onCreateView]");
        // The cast requires the host activity to be a PageActivity.
        m_Activity = (PageActivity) getActivity();

        root = inflater.inflate(R.layout.fragment_calendar, container, false);
        // The size comes from the host; without it the inflated layout's own params stay in place.
        if (mLayoutParams != null) {
            root.setLayoutParams(mLayoutParams);
        }

        // The header stays hidden until onPostExecute has an event to show in it.
        root.findViewById(R.id.fragment_calendar_header_image).setVisibility(View.GONE);
        root.findViewById(R.id.fragment_calendar_header).setVisibility(View.GONE);
        ((ListView) root.findViewById(R.id.fragment_calendar_list)).setAdapter(new EventListAdapter());

        // Sends the login button to chooseAccount, which opens the picker for Google or an
        // interactive sign-in for Outlook and does nothing for iCal.
        root.findViewById(R.id.fragment_calendar_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseAccount();
            }
        });

        ((TextView) root.findViewById(R.id.fragment_calendar_infomation)).setTextColor(sPageBackgroundColor == Color.WHITE ? Color.BLACK : Color.WHITE);
        return root;
    }

    /**
     * Renders the current root view to a bitmap through a PageActivity helper; root is null before
     * onCreateView.
     */
    public Bitmap getBitmap() {
        return PageActivity.loadBitmapFromView(root);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Reapplies header colours and drawable that the setters only stored because no view
        // existed yet, then in Outlook mode decides between a silent sign-in and the login button.
        Log.i(LOG_TAG, "[onActivityCreated]");
        ((ImageView) getView().findViewById(R.id.fragment_calendar_header_image)).setBackgroundColor(mHeaderColor);
        ((ImageView) getView().findViewById(R.id.fragment_calendar_header_image)).setImageDrawable(mHeaderDrawable);
        // A font colour of 0 means none was set, so the layout's own text colours are kept.
        if (mHeaderFontColor != 0) {
            ((TextView) getView().findViewById(R.id.fragment_calendar_header_time_slot_1_text)).setTextColor(mHeaderFontColor);
            ((TextView) getView().findViewById(R.id.fragment_calendar_header_time_slot_2_text)).setTextColor(mHeaderFontColor);
            ((TextView) getView().findViewById(R.id.fragment_calendar_header_summary_text)).setTextColor(mHeaderFontColor);
            ((TextView) getView().findViewById(R.id.fragment_calendar_header_description_text)).setTextColor(mHeaderFontColor);
            ((TextView) getView().findViewById(R.id.fragment_calendar_header_location_text)).setTextColor(mHeaderFontColor);
        }

        if (mMode == MODE_OUTLOOK) {
            // The account must be non-empty and contain "@"; otherwise a toast names it and no
            // sign-in is tried. A null name throws here.
            if (mAccountName.isEmpty() || !mAccountName.contains("@")) {
                makeToast(getResources().getString(R.string.The_account_is_illegal, mAccountName), Toast.LENGTH_LONG);
            } else {
                // PII logging is switched on in the MSAL logger before the client is used.
                Logger.getInstance().setEnablePII(mEnablePiiLogging);
                try {
                    // The authentication manager needs the activity context before getInstance can
                    // return a usable public client.
                    AuthenticationManager.setContext(getActivity());
                    List<User> users = AuthenticationManager.getInstance().getPublicClient().getUsers();
                    // The id of the last user who signed in, stored by mAuthCallback.onSuccess; if
                    // it differs from mAccountName, the cached users belong to another account.
                    String prefAccountName = getActivity().getPreferences(Context.MODE_PRIVATE).getString(PREF_ACCOUNT_NAME_OUTLOOK, null);
                    Log.i(LOG_TAG, "[onActivityCreated] users = " + users + ", mAccountName = " + mAccountName + ", prefAccountName = " + prefAccountName);

                    // Shows the login button when there is no cached user or the configured
                    // account is not the one that last signed in, so the user must sign in
                    // interactively.
                    if (users == null || users.size() <= 0 || !mAccountName.equals(prefAccountName)) {
                        getView().findViewById(R.id.fragment_calendar_login).setVisibility(View.VISIBLE);
                    } else {
                        User user = null;

                        // Looks for the cached user whose lowercased displayable id equals
                        // mAccountName; setAccountName lowercases too, so case differences do not
                        // block the match.
                        for (User u: users) {
                            if (mAccountName.equals(u.getDisplayableId().toLowerCase())) {
                                user = u;
                                break;
                            }
                        }
                        if (user != null) {
                            // Requests a token without any UI for the matched user; mAuthCallback
                            // stores the result and calls refreshResults on success.
                            AuthenticationManager.getInstance().callAcquireTokenSilent(user, true, mAuthCallback);
                        } else {
                            getView().findViewById(R.id.fragment_calendar_login).setVisibility(View.VISIBLE);
                        }
                    }
                } catch (MsalClientException exception) {
                    // MsalClientException is caught before the general Exception so client-side
                    // MSAL failures get their own message.
                    makeToast(getResources().getString(R.string.An_error_occurred_while_authenticating), Toast.LENGTH_SHORT);
                    Log.e(LOG_TAG, "MSAL Exception Generated while getting users.");
                    exception.printStackTrace();
                } catch (Exception exception) {
                    makeToast(getResources().getString(R.string.Error_conneting_to_server), Toast.LENGTH_SHORT);
                    Log.e(LOG_TAG, "Error connecting to Microsoft Graph.");
                    exception.printStackTrace();
                }
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        Log.i(LOG_TAG, "[onStart]");
        super.onStart();
    }

    @Override
    public void onResume() {
        // Outlook mode is missing from the switch because onActivityCreated starts its sign-in;
        // Google and iCal start their fetch from here each time the fragment resumes.
        Log.i(LOG_TAG, "[onResume]");
        super.onResume();
        switch (mMode) {
        case MODE_GOOGLE:
            // Same account-name check as the Outlook path: a non-empty name containing "@" is
            // required before anything is fetched.
            if (mAccountName.isEmpty() || !mAccountName.contains("@")) {
                makeToast(getResources().getString(R.string.The_account_is_illegal, mAccountName), Toast.LENGTH_LONG);
                return;
            }
            // Stops here if Play services are unavailable; the check has already shown a dialog or
            // message when the user can resolve the problem.
            if (!isGooglePlayServicesAvailable()) {
                Log.e(LOG_TAG, "Google Play Services required: after installing, close and relaunch this app.");
                return;
            }
            // With no selected account on the credential the login button is shown, so the user
            // can start the picker through chooseAccount.
            if (mCredential.getSelectedAccountName() == null) {
                getView().findViewById(R.id.fragment_calendar_login).setVisibility(View.VISIBLE);
            } else {
                // onActivityResult runs before onResume, so a picker that just returned OK is seen
                // here; the flag is cleared so later resumes refresh normally.
                if (mFinishAuthFirstTime) {
                    Log.i(LOG_TAG, "messsage PLAY_LOCAL 3");
                    Message message = Message.obtain();
                    message.what = 27;
                    message.obj = MainActivity.getCurrentPlayList();
                    message.arg1 = 11;
                    message.arg2 = 27;
                    MainActivity.instance().getMainHandle().sendMessage(message);
                    mFinishAuthFirstTime = false;
                } else {
                    refreshResults();
                }
            }
            break;
        case MODE_ICAL:
            // An empty address gives a toast and no fetch; a null address throws here, so
            // setICalAddress must be called first in this mode.
            if (mICalAddress.isEmpty()) {
                makeToast(getResources().getString(R.string.The_address_is_illegal, mICalAddress), Toast.LENGTH_LONG);
            } else {
                refreshResults();
            }
            break;
        }
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "[onPause]");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(LOG_TAG, "[onStop]");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.i(LOG_TAG, "[onDestroyView]");

        // Stops the periodic fetch; a task already queued in a MakeRequestTask can still finish
        // after this.
        mUpdateEventTimer.cancel();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "[onDestroy]");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Log.i(LOG_TAG, "[onDetach]");
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handled per mode: Google request codes drive the account picker and
        // authorization retries, and Outlook results go to MSAL so an interactive sign-in can
        // finish.
        Log.i(LOG_TAG, "[onActivityResult] requestCode = " + requestCode + ", resultCode = " + resultCode + " mMode:" + mMode);

        switch (mMode) {
        case MODE_GOOGLE:
            switch(requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                // Play services did not report OK, so the check runs again and shows its dialog or
                // message if the problem remains.
                if (resultCode != Activity.RESULT_OK) {
                    isGooglePlayServicesAvailable();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                // The picker returns the chosen account name as an intent extra under the
                // AccountManager key.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        mCredential.setSelectedAccountName(accountName);
                        // The chosen name is saved to the activity's private preferences under
                        // PREF_ACCOUNT_NAME as well as put on the credential.
                        SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                        editor.putString(PREF_ACCOUNT_NAME, accountName);
                        editor.apply();
                    }
                    // Set even when no name came back, as long as the result was OK with extras;
                    // onResume then consumes it.
                    mFinishAuthFirstTime = true;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    makeToast(getResources().getString(R.string.account_not_set), Toast.LENGTH_SHORT);
                }
                break;
            case REQUEST_AUTHORIZATION:
                // Any result other than cancel or OK restarts the account choice.
                if (resultCode != Activity.RESULT_CANCELED && resultCode != Activity.RESULT_OK) {
                    chooseAccount();
                }
                break;
            }
            break;
        case MODE_OUTLOOK:
            // Passes the result to the MSAL public client so a pending interactive sign-in
            // completes and calls its callback.
            if (AuthenticationManager.getInstance().getPublicClient() != null) {
                AuthenticationManager.getInstance().getPublicClient().handleInteractiveRequestRedirect(requestCode, resultCode, data);
            }
            break;
        case MODE_ICAL:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the widget size used by onCreateView and by both layout-scaling methods; it is never
     * applied to a view that already exists.
     */
    public void setProperties(MyAbsoluteLayout.LayoutParams params) {
        mLayoutParams = params;
    }

    public MyAbsoluteLayout.LayoutParams getLayoutParam() {
        return mLayoutParams;
    }

    /**
     * Must be called before the lifecycle callbacks that switch on mMode, that is before the
     * fragment is attached.
     */
    public void setMode(int mode) {
        Log.i(LOG_TAG, "[setMode] mode = " + mode);
        mMode = mode;
    }

    /**
     * Lowercases the name so it matches the lowercased MSAL ids in onActivityCreated; a null name
     * throws here.
     */
    public void setAccountName(String name) {
        name = name.toLowerCase();
        Log.i(LOG_TAG, "[setAccountName] name = " + name);
        mAccountName = name;
    }

    public void setICalAddress(String address) {
        Log.i(LOG_TAG, "[setICalAddress] address = " + address);
        mICalAddress = address;
    }

    /**
     * Always stores the drawable for onActivityCreated, and applies it at once only when a view
     * exists and the drawable is not null.
     */
    public void setHeaderDrawable(Drawable drawable) {
        mHeaderDrawable = drawable;
        if (getView() == null || drawable == null) {
            return;
        }

        ((ImageView) getView().findViewById(R.id.fragment_calendar_header_image)).setImageDrawable(drawable);
    }

    /**
     * A colour of 0 is stored but not applied to a live view; onActivityCreated applies whatever
     * value is stored.
     */
    public void setHeaderColor(int color) {
        mHeaderColor = color;
        if (getView()==null || color == 0) {
            return;
        }

        ((ImageView) getView().findViewById(R.id.fragment_calendar_header_image)).setBackgroundColor(color);
    }

    /**
     * Stores the colour and, when a view exists and the colour is not 0, applies it to all five
     * header texts; 0 keeps the layout's own colours.
     */
    public void setHeaderFontColor(int color) {
        mHeaderFontColor = color;
        if (getView() == null || color == 0) {
            return;
        }

        ((TextView) getView().findViewById(R.id.fragment_calendar_header_time_slot_1_text)).setTextColor(color);
        ((TextView) getView().findViewById(R.id.fragment_calendar_header_time_slot_2_text)).setTextColor(color);
        ((TextView) getView().findViewById(R.id.fragment_calendar_header_summary_text)).setTextColor(color);
        ((TextView) getView().findViewById(R.id.fragment_calendar_header_description_text)).setTextColor(color);
        ((TextView) getView().findViewById(R.id.fragment_calendar_header_location_text)).setTextColor(color);
    }

    /**
     * These three list settings are only stored; EventListAdapter.getView reads them on every row
     * bind, so changes show at the next redraw.
     */
    public void setListItemDrawable(Drawable drawable) {
        mListItemDrawable = drawable;
    }

    public void setListItemColor(int color) {
        mListItemColor = color;
    }

    public void setListItemFontColor(int color) {
        mListItemFontColor = color;
    }

    /**
     * Visibility flags read by the header, by every row and by both layout methods; turning either
     * one off also switches the design to the SMALL heights.
     */
    private boolean mLocationVisible = true;
    private boolean mDescriptionVisible = true;

    public void setLocationVisible(boolean visible) {
        mLocationVisible = visible;
    }

    public void setDescriptionVisible(boolean visible) {
        mDescriptionVisible = visible;
    }

    /**
     * Number of rows shown under the header whenever any event exists; it is also the step by
     * which the list rotation advances.
     */
    private int mListItemCount = 2;

    public void setListItemCount(int count) {
        mListItemCount = count;
    }

    /**
     * Shared by the silent sign-in in onActivityCreated, the interactive one in chooseAccount and
     * the 401 retry in onCancelled, so every successful Outlook sign-in ends in refreshResults.
     */
    private MSALAuthenticationCallback mAuthCallback = new MSALAuthenticationCallback() {
        @Override
        public void onSuccess(AuthenticationResult authenticationResult) {
            // Kept for the silent retry that onCancelled makes after a 401 from Graph.
            mUser = authenticationResult.getUser();
            if (getActivity() != null) {
                SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                // Saving the lowercased id lets the next onActivityCreated match it against
                // mAccountName and sign in silently without showing the login button.
                editor.putString(PREF_ACCOUNT_NAME_OUTLOOK, authenticationResult.getUser().getDisplayableId().toLowerCase());
                editor.apply();

                refreshResults();
            }
        }

        @Override
        public void onError(MsalException exception) {
            // Failures are split by MSAL exception type: client errors give a toast, service
            // errors give a message or a toast, and UI-required errors fall back to interactive
            // sign-in.
            if (exception instanceof MsalClientException) {
                makeToast(getResources().getString(R.string.Error_conneting_to_server), Toast.LENGTH_SHORT);
                Log.e(LOG_TAG, "This means errors happened in the sdk itself, could be network, Json parse, etc.");
                exception.printStackTrace();
            } else if (exception instanceof MsalServiceException) {
                // Built the same way as the message in
                // showGooglePlayServicesAvailabilityErrorDialog, but attached only in the branch
                // below.
                TextView textView = new TextView(getView().getContext());
                textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(12.0f);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

                // For this service error code a centred text is added to the root layout and the
                // login button is hidden, because retrying sign-in cannot succeed; other service
                // errors only show a toast.
                if ("chrome_not_installed".equals(exception.getErrorCode()) ) {
                    textView.setText(getString(R.string.It_wont_run_without_the_Chrome_browser));
                    ((ViewGroup) getView().findViewById(R.id.fragment_calendar_root)).addView(textView, layoutParams);
                    getView().findViewById(R.id.fragment_calendar_login).setVisibility(View.INVISIBLE);
                } else {
                    makeToast(getResources().getString(R.string.An_error_occurred_while_authenticating), Toast.LENGTH_SHORT);
                }
                Log.e(LOG_TAG, "This means something is wrong when the sdk is communication to the service, mostly likely it's the client configuration.");
                exception.printStackTrace();
            } else if (exception instanceof MsalUiRequiredException) {
                // The silent request needs user interaction, so an interactive sign-in starts with
                // this same callback, and its success again leads to refreshResults.
                AuthenticationManager.getInstance().callAcquireToken(getActivity(), this);
            }
        }

        // Errors that are not MSAL exceptions show the login button again so the user can retry.
        @Override
        public void onError(Exception exception) {
            makeToast(getResources().getString(R.string.An_error_occurred_while_authenticating), Toast.LENGTH_SHORT);
            getView().findViewById(R.id.fragment_calendar_login).setVisibility(View.VISIBLE);
            exception.printStackTrace();
        }

        @Override
        public void onCancel() {
            makeToast(getResources().getString(R.string.The_account_is_not_set_up_yet), Toast.LENGTH_SHORT);
        }
    };

    /**
     * Hides the login button and, when a network is connected, fetches at once and schedules a
     * repeating fetch; offline it only shows a toast and leaves any existing timer running.
     */
    public void refreshResults() {
        getView().findViewById(R.id.fragment_calendar_login).setVisibility(View.GONE);

        if (isDeviceOnline()) {
            // Builds the task with the shared credential; it reads mMode itself to choose the
            // source.
            new MakeRequestTask(mCredential).execute(new Void[0]);

            Calendar date = Calendar.getInstance();

            // Align the periodic refresh to the end of the current quarter hour
            int minute = 0;
            // Picks the last minute of the current quarter: at 10:07 the first repeat runs at
            // 10:14:59.999, at 10:40 at 10:44:59.999.
            if (date.get(Calendar.MINUTE) <= 14) {
                minute = 14;
            } else if (date.get(Calendar.MINUTE) <= 29) {
                minute = 29;
            } else if (date.get(Calendar.MINUTE) <= 44) {
                minute = 44;
            } else {
                minute = 59;
            }

            date.set(Calendar.MINUTE, minute);
            date.set(Calendar.SECOND, 59);
            date.set(Calendar.MILLISECOND, 999);

            // A cancelled Timer cannot schedule new tasks, so a fresh one replaces it; cancelling
            // first keeps only one periodic fetch running after repeated refreshes.
            mUpdateEventTimer.cancel();
            mUpdateEventTimer = new Timer();
            // 900000 ms is 15 minutes, so repeats keep landing on the end of each quarter hour.
            mUpdateEventTimer.schedule(new UpdateTimerTask(), date.getTime(),900000);
        } else {
            makeToast(getResources().getString(R.string.no_network),Toast.LENGTH_LONG);
        }
    }

    /**
     * Runs on the Timer's own thread and starts a new fetch on each tick; the task's onPreExecute
     * therefore posts its view changes to the main looper.
     */
    public class UpdateTimerTask extends TimerTask {

        @Override
        public void run() {
            new MakeRequestTask(mCredential).execute(new Void[0]);
        }
    }

    /**
     * Returns true only for SUCCESS; a user-resolvable error also shows a dialog or message, and
     * any other failure returns false without showing anything.
     */
    private boolean isGooglePlayServicesAvailable() {
        int connectionStatusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
        if (GoogleApiAvailability.getInstance().isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        } else if (connectionStatusCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    /**
     * Opens the Google account picker, whose result arrives in onActivityResult under
     * REQUEST_ACCOUNT_PICKER, or starts an interactive MSAL sign-in that reports to mAuthCallback;
     * iCal needs no account.
     */
    private void chooseAccount() {
        Log.i(LOG_TAG, "[chooseAccount]");

        switch(mMode) {
        case MODE_GOOGLE:
            startActivityForResult(mCredential.newChooseAccountIntent(),REQUEST_ACCOUNT_PICKER);
            break;
        case MODE_OUTLOOK:
            AuthenticationManager.getInstance().callAcquireToken(getActivity(), mAuthCallback);
            break;
        case MODE_ICAL:
            break;
        }
    }

    /**
     * Counts the device as online only if an active network exists and reports itself connected.
     */
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The text view is built up front but attached only for status codes 1 and 9; every other code
     * goes to the library's error dialog.
     */
    private void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {
        TextView textView = new TextView(getView().getContext());
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(12.0f);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        // For these two codes a centred message is added to the root layout and the login button
        // is hidden.
        switch(connectionStatusCode) {
        case 1:
        case 9:
            textView.setText(getString(R.string.It_wont_run_without_the_Google_Play_Service));
            ((ViewGroup) getView().findViewById(R.id.fragment_calendar_root)).addView(textView, layoutParams);
            getView().findViewById(R.id.fragment_calendar_login).setVisibility(View.INVISIBLE);
            break;
        default:
            // The dialog's outcome returns through onActivityResult with
            // REQUEST_GOOGLE_PLAY_SERVICES, where a non-OK result triggers the check again.
            GoogleApiAvailability.getInstance().showErrorDialogFragment(getActivity(), connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
            break;
        }
    }

    /**
     * Advances the rotation by one page and wraps: with 5 remaining events and 2 rows the index
     * goes 0, 2, 4, 1, 3. It is only called when the list is larger than mListItemCount, so the
     * divisor is not zero.
     */
    private int makeNextStartIndex() {
        mStartIndex = (mStartIndex + mListItemCount) % mEventRemainList.size();
        return mStartIndex;
    }

    /**
     * Saves the message through MainActivity's log on a separate thread, then shows the toast on
     * the calling thread with the current activity as context.
     */
    private void makeToast(final String msg, final int duration) {

        Thread thread = new Thread() {
            public void run() {
                MainActivity.instance().saveLog("LOG_ERROR", "", MainActivity.getCurrentPlayList(), msg, "ERROR");
            }
        };
        thread.start();

        Toast.makeText(getActivity(), msg, duration).show();
    }

    /**
     * Fetches the events of the current day for mMode on a background thread and publishes the
     * result to the fragment's lists and views; a failure is kept in mLastError and reported in
     * onCancelled.
     */
    private class MakeRequestTask extends AsyncTask<Void, Void, List<Event>> {
        private com.google.api.services.calendar.Calendar mService;
        private IGraphServiceClient mGraphServiceClient; // Microsoft Graph Client
        /**
         * Set by doInBackground before it cancels the task; onCancelled uses it to choose between
         * a retry and a message.
         */
        private Exception mLastError;

        /**
         * Builds both clients each time, whatever the mode; the Google service uses the given
         * credential and the Graph client comes from the shared manager.
         */
        private MakeRequestTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new com.google.api.services.calendar.Calendar.Builder(transport, jsonFactory, credential).setApplicationName("NovoDs").build();
            mGraphServiceClient = GraphServiceClientManager.getInstance().getGraphServiceClient();

            Log.i(LOG_TAG, "[MakeRequestTask] mService: " + mService + ", mGraphServiceClient: " + mGraphServiceClient);
        }

        /**
         * Converts the current page of Graph events into Google Event objects with start, end,
         * subject, body preview and location name; the caller loops over the remaining pages.
         */
        private List<Event> transformOutlookEvent(IEventCollectionPage paginatedEvents) throws ParseException {
            List<Event> gEventsList = new ArrayList<>();
            // Parses Graph's dateTime text as UTC with millisecond precision.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Log.i(LOG_TAG, "[transformOutlookEvent] page.getCurrentPage().size() = " + paginatedEvents.getCurrentPage().size());
            for (int i = 0; i < paginatedEvents.getCurrentPage().size(); i++) {
                com.microsoft.graph.extensions.Event eOutlook = paginatedEvents.getCurrentPage().get(i);

                Event eGoogle = new Event();
                DateTime datetime;
                EventDateTime startTime = new EventDateTime();
                EventDateTime endTime = new EventDateTime();

                Log.i(LOG_TAG, "[transformOutlookEvent] eOutlook.start = " + eOutlook.start.dateTime + ", eOutlook.end" + eOutlook.end.dateTime);
                // An all-day event keeps empty start and end objects with no dateTime, which the
                // sort, onPostExecute and formatTimeSlot all treat as all-day.
                if (!eOutlook.isAllDay) {
                    Date start = simpleDateFormat.parse(eOutlook.start.dateTime);
                    datetime = new DateTime(start);
                    startTime.setDateTime(datetime);

                    Date end = simpleDateFormat.parse(eOutlook.end.dateTime);
                    datetime = new DateTime(end);
                    endTime.setDateTime(datetime);
                }
                eGoogle.setStart(startTime);
                eGoogle.setEnd(endTime);
                eGoogle.setSummary(eOutlook.subject);
                eGoogle.setDescription(eOutlook.bodyPreview);
                eGoogle.setLocation(eOutlook.location.displayName);

                gEventsList.add(eGoogle);
            }
            return gEventsList;
        }

        /**
         * Keeps the events of the first calendar in the feed that take place between now and the
         * end of today, moving recurring events onto today's date when their rule falls on today,
         * and returns them as Google Event objects.
         */
        private List<Event> transformICalEvent(List<ICalendar> icals) {
            // Despite its name, this holds 23:59:59.999 of the current day, the end of the window;
            // today below holds the current instant.
            Calendar tommorrow = Calendar.getInstance();
            tommorrow.set(Calendar.HOUR_OF_DAY, 23);
            tommorrow.set(Calendar.MINUTE, 59);
            tommorrow.set(Calendar.SECOND, 59);
            tommorrow.set(Calendar.MILLISECOND, 999);

            List<Event> result = new ArrayList<>();
            // Only the first calendar in the parsed feed is read; an empty feed throws here, which
            // doInBackground catches so that onCancelled shows the iCal error toast.
            ICalendar ical = icals.get(0);
            Date today = new Date(System.currentTimeMillis());
            Date afterDate = new Date(tommorrow.getTimeInMillis());

            // UIDs of accepted events that carry a RECURRENCE-ID, so that a later event with the
            // same UID is skipped by the check in the rule branch.
            Set<Uid> recurrenceUids = new HashSet<>();
            for (VEvent e : ical.getEvents()) {
                ICalDate startTime = e.getDateStart().getValue();
                ICalDate endTime = e.getDateEnd().getValue();
                List<ExceptionDates> exceptionDates = e.getExceptionDates();
                RecurrenceRule rule = e.getRecurrenceRule();
                RecurrenceId id = e.getRecurrenceId();
                Uid uid = e.getUid();

                // A duration of at least 24 hours counts as all-day: a one-day date-only event
                // spans exactly 86400000 ms and qualifies, while a one-hour meeting spans 3600000
                // ms and does not.
                boolean isAllDay = (endTime.getTime() - startTime.getTime()) >= 86400000L;

                {
                    // Skips the event when any of its exception dates falls on today's year, month
                    // and day, before any rule is looked at.
                    boolean isExceptionDate = false;
                    if (exceptionDates != null && exceptionDates.size() > 0) {
                        for (ExceptionDates exceptionDate: exceptionDates) {
                          for (ICalDate date : exceptionDate.getValues()) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            int year = calendar.get(Calendar.YEAR);
                            int month = calendar.get(Calendar.MONTH);
                            int day = calendar.get(Calendar.DAY_OF_MONTH);

                            if (year == Calendar.getInstance().get(Calendar.YEAR) &&
                                    month == Calendar.getInstance().get(Calendar.MONTH) &&
                                    day == Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
                                isExceptionDate = true;
                                break;
                            }
                          }
                        }
                    }

                    if (isExceptionDate) {
                        continue;
                    }
                }

                // Only events with a recurrence rule go through this branch; single events go
                // straight to the window check further down.
                if (rule != null) {
                    Recurrence value = rule.getValue();
                    Frequency frequency = value.getFrequency();
                    ICalDate untillTime = value.getUntil();
                    int interval = value.getInterval() != null ? value.getInterval() : 1;
                    // A missing INTERVAL counts as 1 and a missing COUNT as unlimited, so the
                    // occurrence checks below pass on interval alone.
                    int count = value.getCount() != null ? value.getCount() : Integer.MAX_VALUE;

                    // A series that starts after the end of today has no occurrence in the window.
                    if (startTime.after(afterDate)) {
                        continue;
                    }
                    // A series whose UNTIL lies before now is over; for all-day events UNTIL is
                    // first moved later by a fixed offset before the comparison.
                    if (untillTime != null) {
                        if (isAllDay) {
                            untillTime.setTime(untillTime.getTime() + 84960000L);
                        }
                        if (untillTime.before(today)) {
                            continue;
                        }
                    }
                    // An event with this UID was already accepted as a RECURRENCE-ID instance, so
                    // this later event with the same UID is not added again.
                    if (recurrenceUids.contains(uid)) {
                        continue;
                    }

                    if (frequency != null) {
                        switch (frequency) {
                            // Each case below checks whether today is an occurrence; if it is, the
                            // start and end move onto today's date and keep their times of day.
                            case DAILY: {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(startTime);
                                // Whole days from the start to the end of today, truncated: a
                                // start at 09:00 three days ago gives 3 days and about 15 hours,
                                // so days = 3.
                                long days = TimeUnit.MILLISECONDS.toDays(tommorrow.getTimeInMillis() - calendar.getTimeInMillis());

                                // With interval 3 and days = 3, 3 % 3 == 0 and this is occurrence
                                // 3/3+1 = 2, which is kept only when COUNT is at least 2; an
                                // occurrence that is not today skips the event.
                                if (days % interval != 0 || days / interval + 1 > count) {
                                    continue;
                                }
                                // Moves the start onto today's date, keeping its time of day; the
                                // end also moves to today, or to tomorrow for all-day events so
                                // they still cover a full day.
                                calendar.set(Calendar.getInstance().get(Calendar.YEAR),
                                        Calendar.getInstance().get(Calendar.MONTH),
                                        Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                                startTime = new ICalDate(calendar.getTime());
                                calendar = Calendar.getInstance();
                                calendar.setTime(endTime);
                                calendar.set(Calendar.getInstance().get(Calendar.YEAR),
                                        Calendar.getInstance().get(Calendar.MONTH),
                                        Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + (isAllDay ? 1 : 0));
                                endTime = new ICalDate(calendar.getTime());

                                break;
                            }
                            // Days listed in BYDAY are mapped to Calendar constants; with no BYDAY
                            // the set stays empty, nothing is shifted, and the original dates face
                            // the window check below.
                            case WEEKLY: {
                                // Day of the week of today, compared against the BYDAY set.
                                int weekOfDay = tommorrow.get(Calendar.DAY_OF_WEEK);
                                Set<Integer> weekOfDays = new HashSet<>();

                                if (value.getByDay() != null) {
                                    for (ByDay day : value.getByDay()) {
                                        switch (day.getDay()) {
                                            case SUNDAY: {
                                                weekOfDays.add(Calendar.SUNDAY);
                                                break;
                                            }
                                            case MONDAY: {
                                                weekOfDays.add(Calendar.MONDAY);
                                                break;
                                            }
                                            case TUESDAY: {
                                                weekOfDays.add(Calendar.TUESDAY);
                                                break;
                                            }
                                            case WEDNESDAY: {
                                                weekOfDays.add(Calendar.WEDNESDAY);
                                                break;
                                            }
                                            case THURSDAY: {
                                                weekOfDays.add(Calendar.THURSDAY);
                                                break;
                                            }
                                            case FRIDAY: {
                                                weekOfDays.add(Calendar.FRIDAY);
                                                break;
                                            }
                                            case SATURDAY: {
                                                weekOfDays.add(Calendar.SATURDAY);
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (weekOfDays.contains(weekOfDay)) {
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(startTime);

                                    // Whole weeks between the start's week and this week, as
                                    // counted by getWeeksBetween; interval and count are then
                                    // checked as in the daily case, with weeks in place of days.
                                    int weeks = getWeeksBetween(calendar.getTime(), tommorrow.getTime());
                                    if (weeks % interval != 0 || weeks / interval + 1 > count) {
                                        continue;
                                    }
                                    calendar.set(Calendar.getInstance().get(Calendar.YEAR),
                                            Calendar.getInstance().get(Calendar.MONTH),
                                            Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                                    startTime = new ICalDate(calendar.getTime());
                                    calendar = Calendar.getInstance();
                                    calendar.setTime(endTime);
                                    calendar.set(Calendar.getInstance().get(Calendar.YEAR),
                                            Calendar.getInstance().get(Calendar.MONTH),
                                            Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + (isAllDay ? 1 : 0));
                                    endTime = new ICalDate(calendar.getTime());
                                }

                                break;
                            }
                            case MONTHLY: {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(startTime);

                                int weekOfDay = -1;
                                int week = -1;
                                boolean isRecurrence = false;
                                if (value.getByDay() != null && value.getByDay().size() > 0) {
                                    week = tommorrow.get(Calendar.DAY_OF_WEEK_IN_MONTH);
                                    weekOfDay = tommorrow.get(Calendar.DAY_OF_WEEK);
                                    isRecurrence =
                                            week == calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH) ? true : false;
                                    for (ByDay day : value.getByDay()) {
                                        switch (day.getDay()) {
                                            case SUNDAY: {
                                                week = Calendar.SUNDAY;
                                                break;
                                            }
                                            case MONDAY: {
                                                week = Calendar.MONDAY;
                                                break;
                                            }
                                            case TUESDAY: {
                                                week = Calendar.TUESDAY;
                                                break;
                                            }
                                            case WEDNESDAY: {
                                                week = Calendar.WEDNESDAY;
                                                break;
                                            }
                                            case THURSDAY: {
                                                week = Calendar.THURSDAY;
                                                break;
                                            }
                                            case FRIDAY: {
                                                week = Calendar.FRIDAY;
                                                break;
                                            }
                                            case SATURDAY: {
                                                week = Calendar.SATURDAY;
                                                break;
                                            }
                                        }
                                    }
                                } else if (value.getByMonthDay() != null && value.getByMonthDay().size() > 0) {
                                    week = tommorrow.get(Calendar.DAY_OF_MONTH);
                                    isRecurrence = true;
                                    for (Integer dayOfMonth : value.getByMonthDay()) {
                                        weekOfDay = dayOfMonth;
                                    }
                                }
                                // With BYMONTHDAY, week holds today's day of the month and
                                // weekOfDay the last listed day, so the event is moved only when
                                // those are equal.
                                if (isRecurrence && week == weekOfDay) {
                                    // Counts months as year*12 + month: a start 14 months before
                                    // today with interval 2 passes 14 % 2 == 0 as occurrence
                                    // 14/2+1 = 8, and is kept only when COUNT is at least 8.
                                    int month = tommorrow.get(Calendar.MONTH) + tommorrow.get(Calendar.YEAR) * 12;
                                    month -= (calendar.get(Calendar.MONTH) + calendar.get(Calendar.YEAR) * 12);

                                    if (month % interval != 0 || month / interval + 1 > count) {
                                        continue;
                                    } else {
                                        calendar.set(Calendar.getInstance().get(Calendar.YEAR),
                                                Calendar.getInstance().get(Calendar.MONTH),
                                                Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                                        startTime = new ICalDate(calendar.getTime());
                                        calendar = Calendar.getInstance();
                                        calendar.setTime(endTime);
                                        calendar.set(Calendar.getInstance().get(Calendar.YEAR),
                                                Calendar.getInstance().get(Calendar.MONTH),
                                                Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + (isAllDay ? 1 : 0));
                                        endTime = new ICalDate(calendar.getTime());
                                    }
                                }

                                break;
                            }
                            case YEARLY: {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(startTime);
                                int toDay = tommorrow.get(Calendar.DAY_OF_MONTH);
                                int toMonth = tommorrow.get(Calendar.MONTH);
                                int day = calendar.get(Calendar.DAY_OF_MONTH);
                                int month = calendar.get(Calendar.MONTH);
                                // Today must have the start's month and day of the month;
                                // otherwise the dates stay unchanged and the window check below
                                // usually drops the event.
                                if (toMonth != month || toDay != day) {
                                } else {
                                    // Years elapsed since the start, checked against interval and
                                    // count in the same way as the other frequencies.
                                    int year = tommorrow.get(Calendar.YEAR) - calendar.get(Calendar.YEAR);
                                    if (year % interval != 0 || year / interval + 1 > count) {
                                        continue;
                                    } else {
                                        calendar.set(Calendar.getInstance().get(Calendar.YEAR),
                                                Calendar.getInstance().get(Calendar.MONTH),
                                                Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                                        startTime = new ICalDate(calendar.getTime());
                                        calendar = Calendar.getInstance();
                                        calendar.setTime(endTime);
                                        calendar.set(Calendar.getInstance().get(Calendar.YEAR),
                                                Calendar.getInstance().get(Calendar.MONTH),
                                                Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + (isAllDay ? 1 : 0));
                                        endTime = new ICalDate(calendar.getTime());
                                    }
                                }

                                break;
                            }
                        }
                    }
                }

                // Final window test for every event: drop it if it starts after the end of today
                // or has already ended before now.
                if (startTime.after(afterDate) || endTime.before(today)) {
                    continue;
                }
                // Only events with a RECURRENCE-ID record their UID, which makes a later event
                // with the same UID be skipped by the rule branch.
                if (id != null) {
                    recurrenceUids.add(uid);
                }

                EventDateTime startDateTime = new EventDateTime();
                EventDateTime endDateTime = new EventDateTime();
                // All-day events get empty start and end objects so that downstream code
                // recognises them by the missing dateTime.
                if (!isAllDay) {
                    startDateTime.setDateTime(new DateTime(startTime));
                    endDateTime.setDateTime(new DateTime(endTime));
                }

                Event event = new Event();
                event.setStart(startDateTime);
                event.setEnd(endDateTime);
                // Summary, location and description are copied only when present, so a missing
                // property stays null on the event.
                if (e.getSummary() != null) {
                    event.setSummary(e.getSummary().getValue());
                }
                if (e.getLocation() != null) {
                    event.setLocation(e.getLocation().getValue());
                }
                if (e.getDescription() != null) {
                    event.setDescription(e.getDescription().getValue());
                }

                result.add(event);
            }

            return result;
        }

        /**
         * Snaps both dates to the start of their week with resetTime and counts how many one-week
         * steps take a up to b: a Wednesday and the Monday two weeks later, with Sunday as the
         * first day of the week, give 2. It returns 0 when a is not before b.
         */
        public int getWeeksBetween(Date a, Date b) {
            a = resetTime(a);
            b = resetTime(b);

            Calendar cal = new GregorianCalendar();
            cal.setTime(a);
            int weeks = 0;
            while (cal.getTime().before(b)) {
                // add another week
                cal.add(Calendar.WEEK_OF_YEAR, 1);
                weeks++;
            }
            return weeks;
        }

        /**
         * Returns midnight on the first day of the week that contains d, using the default
         * locale's first day of the week.
         */
        public Date resetTime(Date d) {
            Calendar cal = new GregorianCalendar();
            cal.setTime(d);
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();
        }

        /**
         * Fetches events from now until 23:59:59.999 today for the current mode; it returns null
         * for an unknown mode, and any I/O, parse or HTTP error propagates to doInBackground.
         */
        private List<Event> getDataFromApi() throws IOException, ParseException {
            Log.i(LOG_TAG, "[getDataFromApi]");

            Calendar tommorrow = Calendar.getInstance();
            tommorrow.set(Calendar.HOUR_OF_DAY, 23);
            tommorrow.set(Calendar.MINUTE, 59);
            tommorrow.set(Calendar.SECOND, 59);
            tommorrow.set(Calendar.MILLISECOND, 999);
            List<Event> resultList = new ArrayList();

            switch (mMode) {
            // Queries every calendar in the account's list and merges the results; a failure on
            // any one calendar aborts the whole fetch.
            case MODE_GOOGLE: {
                CalendarList mCalendarlist = mService.calendarList().list().execute();
                List<CalendarListEntry> calist = mCalendarlist.getItems();
                Log.i(LOG_TAG, "[getDataFromApi] calendarlist.size() = " + calist.size());

                for (CalendarListEntry entry: calist) {
                    Log.i(LOG_TAG, "[getDataFromApi] entry.getSummary() = " + entry.getSummary());
                    // Asks for up to 100 events per calendar between now and the end of today,
                    // with recurring events expanded into single instances ordered by start time.
                    Events mEvent = mService.events().list(entry.getId())
                            .setMaxResults(100)
                            .setTimeMin(new DateTime(System.currentTimeMillis()))
                            .setTimeMax(new DateTime(tommorrow.getTimeInMillis()))
                            .setOrderBy("startTime")
                            .setSingleEvents(true)
                            .execute();
                    List<Event> eventslist = mEvent.getItems();
                    resultList.addAll(eventslist);
                }
                return resultList;
            }
            case MODE_OUTLOOK: {
                // Get the microsoft calendars
                List<com.microsoft.graph.extensions.Calendar> oCalendarlist = new ArrayList<>();
                // Collects every calendar of the signed-in user, following next-page links until
                // none are left.
                ICalendarCollectionPage calendarPage = mGraphServiceClient.getMe().getCalendars()
                        .buildRequest().get();

                for (com.microsoft.graph.extensions.Calendar cal: calendarPage.getCurrentPage()) {
                    Log.i(LOG_TAG, "[getDataFromApi] cal.name = " + cal.name);
                    oCalendarlist.add(cal);
                }

                while (calendarPage.getNextPage() != null) {
                    calendarPage = calendarPage.getNextPage().buildRequest().get();
                    for (com.microsoft.graph.extensions.Calendar cal: calendarPage.getCurrentPage()) {
                        Log.i(LOG_TAG, "[getDataFromApi] cal.name = " + cal.name);
                        oCalendarlist.add(cal);
                    }
                }

                Log.i(LOG_TAG, "[getDataFromApi] oCalendarlist.size() = " + oCalendarlist.size());
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The calendar view needs both window ends as query options; they are formatted in
                // UTC to match the parser in transformOutlookEvent.
                List<Option> events = new ArrayList<>();
                events.add(new QueryOption("startDateTime",
                        simpleDateFormat.format(new Date(System.currentTimeMillis()))));
                events.add(new QueryOption("endDateTime",
                        simpleDateFormat.format(new Date(tommorrow.getTimeInMillis()))));
                // Reads each calendar's view for the window page by page; the same options go on
                // every page request so that each page keeps the same window.
                for (com.microsoft.graph.extensions.Calendar c : oCalendarlist) {
                    IEventCollectionPage paginatedEvents = mGraphServiceClient.getMe().getCalendars(c.id)
                            .getCalendarView().buildRequest(events).get();
                    resultList.addAll(transformOutlookEvent(paginatedEvents));

                    while (paginatedEvents.getNextPage() != null) {
                        IEventCollectionRequestBuilder nextPage = paginatedEvents.getNextPage();
                        paginatedEvents = nextPage.buildRequest(events).get();
                        resultList.addAll(transformOutlookEvent(paginatedEvents));
                    }
                }

                return resultList;
            }
            case MODE_ICAL: {
                Log.i(LOG_TAG, "[getDataFromApi] mICalAddress = " + mICalAddress);
                // A plain HTTP GET of the feed; the connection is closed in the finally block
                // whatever happens.
                URL url = new URL(mICalAddress);
                HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
                try {
                    int responseCode = httpURLConnection.getResponseCode();
                    // Any status other than 200 becomes an IOException, which ends in the iCal
                    // failure toast in onCancelled.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        throw new IOException("Response Code = " +responseCode);
                    }

                    InputStream inputStream = httpURLConnection.getInputStream();
                    List<ICalendar> icals;
                    // The stream is closed even if parsing fails, before the parsed calendars are
                    // converted.
                    try {
                        icals = Biweekly.parse(inputStream).all();
                    } finally {
                        inputStream.close();
                    }

                    return transformICalEvent(icals);
                } finally {
                    httpURLConnection.disconnect();
                }
            }
            }
            // Reached only when mMode matches no case; doInBackground then returns null and
            // onPostExecute leaves the lists as they were.
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The spinner appears only when nothing is on screen yet, so periodic refreshes do not
            // hide events that are already shown.
            if (mEventLatestList.size() <= 0 && mEventRemainList.size() <= 0) {
                // This runs on the thread that called execute, which is the Timer's thread for
                // periodic fetches, so the view changes are posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) {
                            return;
                        }
                        getView().findViewById(R.id.fragment_calendar_progress).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.fragment_calendar_infomation).setVisibility(View.GONE);
                    }
                });
            }
        }

        /**
         * Returns the events sorted by start time, or null after storing the exception and
         * cancelling, which makes onCancelled run instead of onPostExecute.
         */
        protected List<Event> doInBackground(Void... args) {
            try {
                Log.i(LOG_TAG, "[doInBackground] getDataFromApi");
                List<Event> eventList = getDataFromApi();
                if (eventList != null) {
                    // Orders timed events by start in milliseconds and puts every event without a
                    // start dateTime (all-day) after them, so the first timed event is the
                    // earliest one.
                    Collections.sort(eventList, new Comparator<Event>() {
                        @Override
                        public int compare(Event lhs, Event rhs) {
                            if (lhs.getStart().getDateTime() == null && rhs.getStart().getDateTime() == null) {
                                return 0;
                            }
                            if (rhs.getStart().getDateTime() == null) {
                                return -1;
                            }
                            if (lhs.getStart().getDateTime() == null) {
                                return 1;
                            }
                            if (lhs.getStart().getDateTime().getValue() < rhs.getStart().getDateTime().getValue()) {
                                return -1;
                            }
                            if (lhs.getStart().getDateTime().getValue() > rhs.getStart().getDateTime().getValue()) {
                                return 1;
                            }
                            return 0;
                        }
                    });
                }
                return eventList;
            } catch (Exception e) {
                Log.i(LOG_TAG, "[doInBackground] Exception.");
                e.printStackTrace();
                mLastError = e;
                cancel(true);
                return null;
            }
        }

        protected void onPostExecute(List<Event> output) {
            Log.i(LOG_TAG, "onPostExecute");
            // The spinner is hidden in every case, including a null result.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (getView() == null) {
                        return;
                    }
                    getView().findViewById(R.id.fragment_calendar_progress).setVisibility(View.GONE);
                }
            });

            // A null result leaves the previous lists and views untouched.
            if (output == null) {
                return;
            }

            mEventLatestList.clear();
            mEventRemainList.clear();
            // Splits events by whether they have a start dateTime: timed ones go to the latest
            // list and all-day ones to the remaining list, both in sorted order.
            for (Event event: output) {
                if (event.getStart().getDateTime() != null) {
                    mEventLatestList.add(event);
                } else {
                    mEventRemainList.add(event);
                }
            }

            // With no timed events, the first all-day event moves to the header. Otherwise every
            // timed event after the first moves to the front of the remaining list: [09:00, 10:00,
            // all-day] becomes header 09:00 and list [10:00, all-day].
            if (mEventLatestList.size() == 0 && mEventRemainList.size() > 0) {
                mEventLatestList.add(mEventRemainList.remove(0));
            } else {
                if (mEventLatestList.size() > 1) {
                    List<Event> all = mEventLatestList.subList(1, mEventLatestList.size());
                    mEventRemainList.addAll(0, all);
                    // Clearing the sublist view removes those events from mEventLatestList; the
                    // copy into the remaining list has to come first.
                    all.clear();
                }
            }

            if (getView() != null) {
                getView().findViewById(R.id.fragment_calendar_header_image).setVisibility(mEventLatestList.size() > 0 ? View.VISIBLE : View.GONE);
                getView().findViewById(R.id.fragment_calendar_header).setVisibility(mEventLatestList.size() > 0 ? View.VISIBLE : View.GONE);
                // The empty-state text shows only when the fetch returned no events at all.
                getView().findViewById(R.id.fragment_calendar_infomation).setVisibility(output.size() == 0 ? View.VISIBLE : View.GONE);

                if (mEventLatestList.size() > 0) {
                    Event event = mEventLatestList.get(0);
                    // formatTimeSlot returns "start ~ end" or ALL_DAY; an all-day header hides the
                    // second slot and shows ALL_DAY in the first.
                    String[] aryTime = formatTimeSlot(event).split(" ~ ");

                    ((View) getView().findViewById(R.id.fragment_calendar_header_time_slot_2_text)).setVisibility(aryTime[0].equals(ALL_DAY) ? View.GONE : View.VISIBLE);
                    ((TextView) getView().findViewById(R.id.fragment_calendar_header_time_slot_1_text)).setText(aryTime[0]);
                    ((TextView) getView().findViewById(R.id.fragment_calendar_header_time_slot_2_text)).setText(aryTime.length > 1 ? aryTime[1] : "");
                    ((TextView) getView().findViewById(R.id.fragment_calendar_header_summary_text)).setText(event.getSummary());
                    ((TextView) getView().findViewById(R.id.fragment_calendar_header_description_text)).setText(event.getDescription());
                    ((TextView) getView().findViewById(R.id.fragment_calendar_header_location_text)).setText(event.getLocation());
                    getView().findViewById(R.id.fragment_calendar_header_description).setVisibility(mDescriptionVisible ? View.VISIBLE : View.GONE);
                    getView().findViewById(R.id.fragment_calendar_header_location).setVisibility(mLocationVisible ? View.VISIBLE : View.GONE);
                }

                // When every remaining event fits in the rows, rotation stops, so the index goes
                // back to 0 and the rows show the list from its first event.
                if (mEventRemainList.size() <= mListItemCount) {
                    mStartIndex = 0;
                }
                ((EventListAdapter)((ListView)getView().findViewById(R.id.fragment_calendar_list)).getAdapter()).notifyDataSetChanged();

                // Scales the header for mListItemCount rows, or for none when there are no events,
                // matching the count that EventListAdapter reports.
                adjustHeaderLayout(mLayoutParams, mEventLatestList.size() == 0 && mEventRemainList.size() == 0 ? 0 : mListItemCount);
            }

            // Removes any rotation loop left from the previous fetch, so only one loop runs at a
            // time.
            mRefreshListHandler.removeCallbacksAndMessages(null);
            // Rotation starts only when there are more remaining events than rows; each tick
            // redraws the rows, advances the start index and posts itself again after 8000 ms.
            if (mEventRemainList.size() > mListItemCount) {
                mRefreshListHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on each tick so the loop ends once a later fetch has
                        // shrunk the list or the view is gone.
                        if (mEventRemainList.size() > mListItemCount && getView() != null) {
                            ((EventListAdapter) ((ListView) getView().findViewById(R.id.fragment_calendar_list)).getAdapter()).notifyDataSetChanged();
                            makeNextStartIndex();
                            mRefreshListHandler.postDelayed(this, 8000);
                        }
                    }
                }, 8000);
            }

            // After the events are shown, the page activity is told to start its video playback if
            // it reports having one.
            if (PageActivity.instance() != null && PageActivity.instance().getHasYoutube()) {
                PageActivity.instance().playYouTube();
            }
        }

        /**
         * Runs after doInBackground failed or the task was cancelled; it hides the spinner and
         * reports mLastError in a way that depends on the mode.
         */
        protected void onCancelled() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (getView() == null) {
                        return;
                    }
                    getView().findViewById(R.id.fragment_calendar_progress).setVisibility(View.GONE);
                }
            });

            // A null mLastError means the task was cancelled without an error, so there is only a
            // log line.
            if (mLastError != null) {
                switch(mMode) {
                case MODE_GOOGLE:
                    // A Play services problem reuses the same message or dialog path as the check
                    // in onResume.
                    if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                        showGooglePlayServicesAvailabilityErrorDialog(((GooglePlayServicesAvailabilityIOException)mLastError).getConnectionStatusCode());
                    } else if (mLastError instanceof UserRecoverableAuthIOException) {
                        try {
                            // Starts the consent screen the library supplies; its outcome returns
                            // to onActivityResult under REQUEST_AUTHORIZATION.
                            startActivityForResult(((UserRecoverableAuthIOException)mLastError).getIntent(),
                                    REQUEST_AUTHORIZATION);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (mLastError instanceof UnknownHostException) {
                        if (getActivity() == null) {
                            return;
                        }
                        makeToast(getResources().getString(R.string.fail_google_calendar), Toast.LENGTH_SHORT);
                    } else {
                        makeToast(getResources().getString(R.string.Failed_to_read_data_from_the_server), Toast.LENGTH_LONG);
                        Log.e(LOG_TAG, "[onCancelled] The following error occurred:\n" + mLastError.getMessage());
                    }
                    break;
                case MODE_OUTLOOK:
                    // A 401 from Graph gets a silent token request for the stored mUser; if it
                    // succeeds, mAuthCallback calls refreshResults and the fetch runs again.
                    if (mLastError instanceof GraphServiceException
                            && ((GraphServiceException) mLastError).getMessage().contains("401 : Unauthorized")) {
                        AuthenticationManager.getInstance().callAcquireTokenSilent(mUser, true, mAuthCallback);
                    } else {
                        makeToast(getResources().getString(R.string.Failed_to_read_data_from_the_server), Toast.LENGTH_LONG);
                        Log.e(LOG_TAG, "[onCancelled] The following error occurred:\n" + mLastError.getMessage());
                    }
                    break;
                // Any iCal failure, including a non-200 response or a parse error, shows a toast
                // naming the feed address; this path skips makeToast's log entry.
                case MODE_ICAL:
                    Toast.makeText(getActivity(), getResources().getString(R.string.Calendar_iCal_failed_to_connect, mICalAddress), Toast.LENGTH_LONG).show();
                    break;
                }
            } else {
                Log.e(LOG_TAG, "[onCancelled] Request cancelled.");
            }
        }
    }

    /**
     * Produces "hh:mm a ~ hh:mm a" for timed events, for example "09:00 AM ~ 10:30 AM", ALL_DAY
     * when there is no start dateTime, and "0 ~ 0" when parsing fails; callers split the text on "
     * ~ ".
     */
    private String formatTimeSlot(Event event) {
        String timeSlot;

        if (event.getStart().getDateTime() != null) {
            // The pattern has no zone, so only the leading date-and-time text of the DateTime
            // string is parsed, in the default time zone, and the wall-clock time written there is
            // what gets displayed.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
            String strStart = event.getStart().getDateTime().toString();
            String strEnd = event.getEnd().getDateTime().toString();
            Log.i(LOG_TAG, "[formatTimeSlot] strStart = " + strStart + ", strEnd = " + strEnd + ", Locale.getDefault() = " + Locale.getDefault());

            try {
                Date datestart = simpleDateFormat.parse(strStart);
                Date dateend = simpleDateFormat.parse(strEnd);
                SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                timeSlot = simpleDateFormatTime.format(datestart) + " ~ " + simpleDateFormatTime.format(dateend);
            } catch (Exception exception) {
                exception.printStackTrace();
                // Keeps the " ~ " separator so callers still get two parts after splitting.
                timeSlot = "0 ~ 0";
            }
        } else {
            timeSlot = ALL_DAY;
        }

        return timeSlot;
    }

    /**
     * Shows a fixed number of rows over the rotating remaining list; rows beyond the list's length
     * are drawn blank.
     */
    private class EventListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reports mListItemCount rows whenever any event exists, even if the remaining list is
            // shorter, and none when both lists are empty.
            return mEventLatestList.size() == 0 && mEventRemainList.size() == 0 ? 0 : mListItemCount;
        }

        @Override
        public Event getItem(int index) {
            // Indexes past the list's size give null, which getView draws as a blank row.
            if (index >= mEventRemainList.size()) {
                return null;
            }
            // Applies the rotation offset with wrap-around: with 5 events, start index 4 and 2
            // rows, rows 0 and 1 show events 4 and 0.
            return mEventRemainList.get((mStartIndex + index) % mEventRemainList.size());
        }

        @Override
        public long getItemId(int i) {
            // Rows are never identified by id, so every row returns 0.
            return 0;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            Event event = getItem(index);
            // A blank row gets no time text; ALL_DAY as the first part marks an all-day event.
            String[] aryTime = event == null ? null: formatTimeSlot(event).split(" ~ ");
            boolean isAllDay = aryTime != null && aryTime[0].equals(ALL_DAY);

            // Recycled row views are reused, so every field below is set on each bind, including
            // the blank-row case.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.fragment_calendar_list_item, parent, false);
            }
            // List colours and drawable are read on every bind, so setter changes take effect at
            // the next redraw.
            view.setBackgroundColor(mListItemColor);
            ((ImageView) view.findViewById(R.id.item_time_image)).setImageDrawable(mListItemDrawable);
            ((ImageView) view.findViewById(R.id.item_time_image)).setBackgroundColor(mListItemColor);

            {
                TextView slot1 = ((TextView) view.findViewById(R.id.item_time_slot_1_text));
                TextView slot2 = ((TextView) view.findViewById(R.id.item_time_slot_2_text));
                TextView summary = ((TextView) view.findViewById(R.id.item_summary_text));
                TextView description = ((TextView) view.findViewById(R.id.item_description_text));
                TextView location = ((TextView) view.findViewById(R.id.item_location_text));

                // A font colour of 0 keeps the layout's text colours, as in the header.
                if (mListItemFontColor != 0) {
                    slot1.setTextColor(mListItemFontColor);
                    slot2.setTextColor(mListItemFontColor);
                    summary.setTextColor(mListItemFontColor);
                    description.setTextColor(mListItemFontColor);
                    location.setTextColor(mListItemFontColor);
                }

                // All-day rows hide the second time slot and its separator, because there is no
                // end time to show.
                slot2.setVisibility(isAllDay ? View.GONE : View.VISIBLE);
                slot1.setText(event == null ? "" : aryTime[0]);
                slot2.setText(event == null || aryTime.length <= 1 ? "" : aryTime[1]);
                summary.setText(event == null ? "" : event.getSummary());
                description.setText(event == null ? "" : event.getDescription());
                location.setText(event == null ? "" : event.getLocation());
            }

            view.findViewById(R.id.item_location).setVisibility(mLocationVisible ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.item_description).setVisibility(mDescriptionVisible ? View.VISIBLE : View.GONE);

            // Blank rows also hide their separators and icons so only the background shows.
            view.findViewById(R.id.item_time_slot_separator).setVisibility(event == null || isAllDay ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.item_separator).setVisibility(event == null ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.item_summary_image).setVisibility(event == null ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.item_location_image).setVisibility(event == null ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.item_description_image).setVisibility(event == null ? View.GONE : View.VISIBLE);

            // Resizes the row for the current row count on each bind, using the same ratio as the
            // header.
            adjustListItemLayout(mLayoutParams, getCount(), (ViewGroup) view);

            return view;
        }
    }

    /**
     * Scales every header size from the design values by one ratio, so the header and rows fill
     * the widget's params without overflowing either axis; itemCount is the number of rows the
     * ratio must make room for.
     */
    private void adjustHeaderLayout(ViewGroup.LayoutParams params, int itemCount) {
        float headerHeight;
        float listItemHeight;

        // Hiding location or description switches to the smaller heights, which raises the ratio
        // and enlarges the rest.
        if (mLocationVisible && mDescriptionVisible) {
            headerHeight = LAYOUT_HEADER_HEIGHT_BIG;
            listItemHeight = LAYOUT_LIST_ITEM_HEIGHT_BIG;
        } else {
            headerHeight = LAYOUT_HEADER_HEIGHT_SMALL;
            listItemHeight = LAYOUT_LIST_ITEM_HEIGHT_SMALL;
        }

        // Design height: with both fields visible and 2 rows, 168 + 2 * 114 = 396 dp.
        float dpTotalHeight = headerHeight + itemCount * listItemHeight;
        // Converts the params from pixels to dp and divides by the design size: 720 x 1200 px at
        // density 2 is 360 x 600 dp, giving a width ratio of 1.0 and a height ratio of 600/396,
        // about 1.52.
        float ratioWidth = params.width / Resources.getSystem().getDisplayMetrics().density / LAYOUT_WIDTH;
        float ratioHeight = params.height / Resources.getSystem().getDisplayMetrics().density / dpTotalHeight;

        // The smaller ratio wins so both dimensions fit; in the example it is 1.0.
        float ratio = ratioWidth < ratioHeight ? ratioWidth : ratioHeight;
        // Floors the ratio at 0.3; a negative size such as a match-parent constant also gives a
        // negative ratio and ends up at this floor.
        ratio = ratio < 0.3 ? 0.3f : ratio;

        // At ratio 1.0 and density 2 the header padding is 12 dp, that is 24 px.
        float dpRootPadding = ratio * 12.0f;
        int pxRootPadding = dpToPixel(dpRootPadding);
        getView().findViewById(R.id.fragment_calendar_header).setPadding(pxRootPadding, pxRootPadding, pxRootPadding, pxRootPadding);

        {
            getView().findViewById(R.id.fragment_calendar_header_time_slot).getLayoutParams().width = dpToPixel(ratio * 100.0f);

            View img = getView().findViewById(R.id.fragment_calendar_header_time_slot_image);
            img.getLayoutParams().width = dpToPixel(ratio * 47.0f);
            img.getLayoutParams().height = dpToPixel(ratio * 47.0f);

            ((TextView) getView().findViewById(R.id.fragment_calendar_header_time_slot_1_text)).setTextSize(ratio * 15.0f);
            ((TextView) getView().findViewById(R.id.fragment_calendar_header_time_slot_2_text)).setTextSize(ratio * 15.0f);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) ((TextView) getView().findViewById(R.id.fragment_calendar_header_time_slot_1_text)).getLayoutParams();
            layoutParams.topMargin = dpToPixel(ratio * 12);
        }

        {
            View separator = getView().findViewById(R.id.fragment_calendar_header_separator);
            separator.getLayoutParams().width = dpToPixel(ratio * 2.0f);
            int dp = dpToPixel(ratio * 12.0f);
            separator.setPadding(0, dp, 0, dp);
        }

        {
            View detail = getView().findViewById(R.id.fragment_calendar_header_detail);
            detail.setMinimumHeight(dpToPixel(ratio * 116.0f));
            ((ViewGroup.MarginLayoutParams) detail.getLayoutParams()).leftMargin = dpToPixel(ratio * 14.0f);
        }

        {
            getView().findViewById(R.id.fragment_calendar_header_summary_image).getLayoutParams().width = dpToPixel(ratio * 23.0f);
            getView().findViewById(R.id.fragment_calendar_header_location_image).getLayoutParams().width = dpToPixel(ratio * 23.0f);
            getView().findViewById(R.id.fragment_calendar_header_description_image).getLayoutParams().width = dpToPixel(ratio * 23.0f);

            TextView summary = ((TextView) getView().findViewById(R.id.fragment_calendar_header_summary_text));
            TextView location = ((TextView) getView().findViewById(R.id.fragment_calendar_header_location_text));
            TextView description = ((TextView) getView().findViewById(R.id.fragment_calendar_header_description_text));

            summary.setTextSize(ratio * 20.0f);
            location.setTextSize(ratio * 13.0f);
            description.setTextSize(ratio * 11.0f);

            summary.setMinHeight(dpToPixel(ratio * 48.0f));
            summary.setMinimumHeight(dpToPixel(ratio * 48.0f));
            location.setMinHeight(dpToPixel(ratio * 48.0f));
            location.setMinimumHeight(dpToPixel(ratio * 48.0f));
            description.setMinHeight(dpToPixel(ratio * 48.0f));
            description.setMinimumHeight(dpToPixel(ratio * 48.0f));

            {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) summary.getLayoutParams();
                layoutParams.leftMargin = dpToPixel(ratio * 30.0f);
            }
            {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) location.getLayoutParams();
                layoutParams.leftMargin = dpToPixel(ratio * 30.0f);
            }
            {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) description.getLayoutParams();
                layoutParams.leftMargin = dpToPixel(ratio * 30.0f);
            }
        }
    }

    /**
     * Recomputes the same ratio as adjustHeaderLayout from the same params and row count, then
     * applies the row's design sizes to the given row view.
     */
    private void adjustListItemLayout(ViewGroup.LayoutParams params, int itemCount, ViewGroup view) {
        float headerHeight;
        float listItemHeight;

        if (mLocationVisible && mDescriptionVisible) {
            headerHeight = LAYOUT_HEADER_HEIGHT_BIG;
            listItemHeight = LAYOUT_LIST_ITEM_HEIGHT_BIG;
        } else {
            headerHeight = LAYOUT_HEADER_HEIGHT_SMALL;
            listItemHeight = LAYOUT_LIST_ITEM_HEIGHT_SMALL;
        }

        // Must match the header's computation; any difference would scale the rows and the header
        // by different ratios.
        float dpTotalHeight = headerHeight + itemCount * listItemHeight;
        float ratioWidth = params.width / Resources.getSystem().getDisplayMetrics().density / LAYOUT_WIDTH;
        float ratioHeight = params.height / Resources.getSystem().getDisplayMetrics().density / dpTotalHeight;
        float ratio = ratioWidth < ratioHeight ? ratioWidth : ratioHeight;
        ratio = ratio < 0.3 ? 0.3f : ratio;

        {
            View frame = view.findViewById(R.id.item_time);
            int px = dpToPixel(ratio * 12.0f);
            frame.setPadding(px, dpToPixel(ratio * 6.0f), px, dpToPixel(ratio * 6.0f));

            view.findViewById(R.id.item_time_slot).getLayoutParams().width = dpToPixel(ratio * 100.0f);

            ((TextView) view.findViewById(R.id.item_time_slot_1_text)).setTextSize(ratio * 14.0f);
            ((TextView) view.findViewById(R.id.item_time_slot_2_text)).setTextSize(ratio * 14.0f);

            View separator = view.findViewById(R.id.item_time_slot_separator);
            separator.getLayoutParams().width = dpToPixel(ratio * 2.0f);
            separator.getLayoutParams().height = dpToPixel(ratio * 11.0f);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) separator.getLayoutParams();
            layoutParams.topMargin = dpToPixel(ratio * 3.0f);
            layoutParams.bottomMargin = dpToPixel(ratio * 3.0f);
        }

        {
            View separator = view.findViewById(R.id.item_separator);
            separator.getLayoutParams().width = dpToPixel(ratio * 2.0f);
            // The divider between time and details spans 88 dp with both fields visible, 56 dp
            // otherwise, before scaling.
            separator.getLayoutParams().height = dpToPixel(ratio * (mLocationVisible && mDescriptionVisible ? 88.0f : 56.0f));

            ((ViewGroup.MarginLayoutParams) separator.getLayoutParams()).topMargin = dpToPixel(ratio * 6.0f);
            ((ViewGroup.MarginLayoutParams) separator.getLayoutParams()).bottomMargin = dpToPixel(ratio * 6.0f);
        }

        ((ViewGroup.MarginLayoutParams) view.findViewById(R.id.item_detail).getLayoutParams()).leftMargin = dpToPixel(ratio * 14.0f);
        // Each detail line is 34 dp tall before scaling, so three lines plus the 6 dp margins fill
        // the divider's 88 dp height.
        view.findViewById(R.id.item_summary).getLayoutParams().height = dpToPixel(ratio * 34.0f);
        view.findViewById(R.id.item_location).getLayoutParams().height = dpToPixel(ratio * 34.0f);
        view.findViewById(R.id.item_description).getLayoutParams().height = dpToPixel(ratio * 34.0f);

        view.findViewById(R.id.item_summary_image).getLayoutParams().width = dpToPixel(ratio * 23.0f);
        view.findViewById(R.id.item_location_image).getLayoutParams().width = dpToPixel(ratio * 23.0f);
        view.findViewById(R.id.item_description_image).getLayoutParams().width = dpToPixel(ratio * 23.0f);

        {
            TextView summary = (TextView) view.findViewById(R.id.item_summary_text);
            TextView location = (TextView) view.findViewById(R.id.item_location_text);
            TextView description = (TextView) view.findViewById(R.id.item_description_text);

            summary.setTextSize(ratio * 13.0f);
            location.setTextSize(ratio * 13.0f);
            description.setTextSize(ratio * 13.0f);

            {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) summary.getLayoutParams();
                layoutParams.leftMargin = dpToPixel(ratio * 30.0f);
            }
            {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) location.getLayoutParams();
                layoutParams.leftMargin = dpToPixel(ratio * 30.0f);
            }
            {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) description.getLayoutParams();
                layoutParams.leftMargin = dpToPixel(ratio * 30.0f);
            }
        }
    }
}
