package com.obnebex.novods.widget.facebook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookFragment;
import com.facebook.widget.LoginButton;
import com.obnebex.novods.MainActivity;
import com.obnebex.novods.MyAbsoluteLayout;
import com.obnebex.novods.MyVideoView;
import com.obnebex.novods.PageActivity;
import com.obnebex.novods.R;
import com.obnebex.novods.model.ToDoDB;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides setSession and onSessionStateChange from FacebookFragment so that every session change
 * refetches the user and redraws the login label; the rest of the work is driven by this class's
 * own threads and handlers.
 */
public class FbFragment extends FacebookFragment {
	private Bitmap m_leave_bmp;
	/**
	 * Filled with the user id and the token in getUserIcon; the JSON reply is read there as
	 * picture.data.url.
	 */
	private static final String PROFILEPIC_URL_FORMAT = "https://graph.facebook.com/%s?fields=picture&access_token=%s";
	private static final long FACEBOOK_QUERY_LIMITATION_TIME = 15 * 60 * 1000;
	private static final String HEIGHT_PARAM = "height";
	private static final String WIDTH_PARAM = "width";

	/**
	 * What-codes for the Handler built in the constructor. Worker threads send them, and callback
	 * handles each one on the Handler's thread.
	 */
	public static final int MSG_FB_GOT_VIDEO_IN_TURN = 10;
	public static final int MSG_FB_GOT_IMAGE_IN_TURN = 9;
	public static final int MSG_FB_GOT_TEXT = 7;
	public static final int MSG_FB_GET_LIKES_FAIL = 8;
	public static final int MSG_FB_UPDATE_DATA = 6;
	public static final int MSG_FB_EMPTY = 5;
	public static final int MSG_FB_STOP_VIDEO = 4;
	public static final int MSG_FB_GOT_VIDEO = 3;
	public static final int MSG_FB_GOT_IMAGE = 2;
	/**
	 * Sent only by getData, once per load, to pick the grid or the one-by-one display.
	 */
	private static final int MSG_FB_SHOW_ONE = 1;
	private static final int MSG_FB_SHOW_GRID = 0;
	public static final int MSG_GOT_USER_ICON = 13;
	public static final int MSG_INTERNET_FAIL = 12;
	public static final int MSG_FB_HIDE_MASK = 11;

	static final int UNSPECIFIED_DIMENSION = 0;
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String PICTURE = "picture";
	private static final String FIELDS = "fields";
	private static final String MIGRATION_PARAM = "migration_overrides";
	private static final String MIGRATION_VALUE = "{october_2012:true}";
	private static final String LOG_TAG = "FbFragment";
	/**
	 * 3,600,000 ms; how long likes stay off after a 403 from getLikesJson.
	 */
	final int ONE_HOUR = 60 * 60 * 1000;
	/**
	 * Joins the three field names with commas; sent as the fields parameter of the me request in
	 * fetchUserInfo.
	 */
	private static final String REQUEST_FIELDS = TextUtils.join(",",
			new String[] { ID, NAME, PICTURE });

	View m_fb_layout;
	/**
	 * When false, playFb and the play helpers pass over video entries, and getVideoSrc does not
	 * look up a playable source for video attachments.
	 */
	private boolean mEnableVideo = false;
	/**
	 * Pixel size of the widget, from the arguments; onCreateView replaces the width with
	 * m_layoutParam.width when a layout param was set first.
	 */
	private int m_width;
	private int m_height;
	
	private Drawable userProfilePic;
	private LoginButton.LoginButtonProperties loginButtonProperties = new LoginButton.LoginButtonProperties();
	CircleImageView m_author_icon;
	private String userProfilePicID;
	private Cursor myCursor_account;
	private ToDoDB myToDoDB;
	private TextView connectedStateLabel;
	private LoginButton loginButton;
	private FrameLayout m_media_layout;
	private Bitmap m_author_bmp;
	private GraphUser user;
	private String m_playing_article_id;
	private Session userInfoSession;
	/**
	 * The entries getData built last. Entries of one post are consecutive and share its id: a
	 * "text" entry first when the post has a message, then its media. checkTextHasMedia and the
	 * play helpers rely on that order. getData swaps in a new list instead of changing this one.
	 */
	private ArrayList<FbObject> m_fb_list;
	private GridView m_gridView;
	/**
	 * Guard for updateSizeOfTextAndMedia, so that the media resize runs once per message even if
	 * the layout listener fires again.
	 */
	private boolean m_get_message_height;
	/**
	 * Measured height of m_message_text after layout; the single-line height below is derived from
	 * it.
	 */
	private int m_message_text_height;
	private ImageView m_imageView;
	private int m_media_height;
	private ImageView m_leave_img;
	private LinearLayout m_body_layout;
	/**
	 * Length that the author bar and all text sizes scale from. The author bar is a tenth of it
	 * and text a thirtieth, e.g. 600 gives a 60 px bar and 20 px text.
	 */
	private int m_base_length;
	/**
	 * y counts scroll steps made by scroll_runnable. onScrollY copies y whenever the grid reports
	 * a scroll, and idle_runnable compares it with currentY to find when scrolling has stopped.
	 */
	protected int y = 0;
	int onScrollY = 0;
	private int max_y = 0;
	/**
	 * Picks step and delay in scroll_runnable: "High" moves 3 px per tick and the others 1 px;
	 * "Low" waits 20 ms, "High" and "Medium" 1 ms. It stays "Medium" in this class.
	 */
	private String m_speed = "Medium";
	private ScrollView m_login_view;
	/**
	 * All three handlers are made when the fragment is constructed, so they post to that thread's
	 * Looper.
	 */
	Handler scrollHandler = new Handler();
	Handler idleHandler = new Handler();
	Handler updateHandler = new Handler();
	/**
	 * currentY is the onScrollY seen at idle_runnable's last tick, and sameCount is the number of
	 * ticks on which it had not moved; resetToTop sets both back to 0.
	 */
	protected int currentY = 0;
	protected int sameCount = 0;
	/**
	 * 60,000 ms between refreshes, scheduled from MSG_FB_SHOW_GRID and MSG_FB_SHOW_ONE.
	 */
	private int m_updateFrequency = 60 * 1000;
	private PageActivity mActivity;
	private Semaphore m_semVideoPlayback;
	/**
	 * Monitor the playback thread waits on. The video listeners, MSG_FB_UPDATE_DATA,
	 * MSG_FB_STOP_VIDEO and stopThread call notify on it to end a wait early.
	 */
	Object m_sync_obj = new Object();
	/**
	 * Milliseconds a photo or text entry stays up, read from the arguments. An absent key gives 0,
	 * and wait(0) then waits until a notify.
	 */
	private long m_photo_duration = 3000;
	private Handler handler;
	private TextView m_message_text;
	private RelativeLayout m_like_layout;
	private TextView m_like_count;
	private TextView m_message_media_text;
	private Bitmap m_bmp;
	/**
	 * Set by stopThread to end playFb's loop and the play helpers. While it is set, callback drops
	 * every message except MSG_FB_STOP_VIDEO.
	 */
	private boolean m_stopThread;
	/**
	 * True while playFb's loop runs; MSG_FB_SHOW_ONE starts a new playback thread only when it is
	 * false.
	 */
	private boolean m_isPlaying;
	/**
	 * "grid" or "one", from the arguments. Any other value makes getData post nothing after a
	 * non-empty load.
	 */
	private String m_display_format;
	/**
	 * Set when a probe or download fails, and cleared by a 200 reply or by fresh data. While it is
	 * set, the MSG_FB_GOT_* cases ignore content and playFb does not post text entries.
	 */
	private boolean m_internet_fail;
	/**
	 * True while getData's thread works; update_runnable skips its tick while it is set.
	 */
	private boolean m_is_getting_data;
	private MyVideoView m_videoView;
	private int m_section_index;
	private TextView m_media_count;
	private TextView m_text_internet_fail;
	private LinearLayout m_one_layout;
	/**
	 * "Scrolling Up" picks the float_in animations; any other value picks the float_in_down ones.
	 */
	private String m_transition_effect = "Scrolling Up";
	private MyAbsoluteLayout.LayoutParams m_layoutParam;
	private Animation m_leave_animation;
	/**
	 * Index into m_fb_list of the entry playFb is on. The callback sets -1 to ask playback to
	 * start again from the first entry, and playFb turns -1 into 0 before reading.
	 */
	private int m_playing_index;
	private TextView m_author_name;
	private FrameLayout m_author_layout;
	private int m_username_start_x;
	private int m_author_layout_height;
	private Animation animation;
	private int m_text_duration = 10000;
	private View m_transparentBlackView;
	private View m_transparentBlackView_like;
	private View m_transparentBlackView_author;
	private ProgressBar m_progressBar;
	/**
	 * "on the surface" shows a post's message above its media through playMedia; "in turn" shows
	 * the media full size with the message laid over the first one through playMediaInTurn.
	 */
	private String m_display_content = "on the surface";
	
	private Session.StatusCallback sessionStatusCallback;
	private String m_account;
	/**
	 * Most entries a load keeps, and the limit sent with the feed request; from the arguments.
	 */
	int m_show_count = 25;
	
	/**
	 * Becomes true when the first entry animation ends; from then on each entry leaves through a
	 * snapshot.
	 */
	private boolean m_animation_started;
	/**
	 * Cleared by a 403 from getLikesJson and set again an hour later; while it is false, getLikes
	 * leaves likes as they are.
	 */
	private boolean m_can_get_likes = true;

	private int m_message_text_single_line_height;
	/**
	 * Access token used for every Graph request. It is read from SharedPreferences in onCreateView
	 * and replaced by the session's token in fetchUserInfo.
	 */
	private String m_token;
	/**
	 * mHasAudioSource is true when the activity names any audio source, and mIsAudioSource when it
	 * names this section. Together they decide whether videos mute themselves or pause the
	 * background music.
	 */
	private boolean mIsAudioSource;
	private boolean mHasAudioSource;

	public FbFragment() {
		// Field initializers, callback among them, run before this body, so the Handler gets a
		// non-null callback. With no Looper given, it uses the Looper of the thread that builds
		// the fragment.
		handler = new Handler(callback);
	}

	/**
	 * Reads every setting from the arguments, sizes the author bar, message, media area and like
	 * bar from m_base_length, m_width and m_height, and wires the video listeners. It then either
	 * logs out or starts a login with the stored token.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		m_fb_layout = inflater.inflate(R.layout.com_facebook_usersettingsfragment, container, false);
		mInstance = this;
		// getArguments must not return null, and "display_format" and "display_content" must be
		// set, since both are later compared with equals without a null check.
		Bundle m_bundle = getArguments();
		boolean m_need_logout = m_bundle.getBoolean("need_logout");
		m_display_format = m_bundle.getString("display_format");
		m_display_content = m_bundle.getString("display_content");
		Log.i(LOG_TAG, "FB m_display_content:"+m_display_content);
		m_account= m_bundle.getString("account");
		m_transition_effect = m_bundle.getString("transition_effect");
		m_base_length = m_bundle.getInt("base_length");
		m_width = m_bundle.getInt("width");
		m_height = m_bundle.getInt("height");
		
		m_show_count = m_bundle.getInt("show_count");
		
		boolean isShowAuthor = m_bundle.getBoolean("isShowAuthor");
		boolean isShowLikes = m_bundle.getBoolean("isShowLikes");
		mEnableVideo = m_bundle.getBoolean("isEnableVideo");
		m_photo_duration = m_bundle.getInt("photo_duration");
		m_text_duration = m_bundle.getInt("text_duration");
		m_section_index = m_bundle.getInt("section_index", -1);
		Log.i(LOG_TAG, "FB m_text_duration:" + m_text_duration);
		Log.i(LOG_TAG, "m_updateFrequency:" + m_updateFrequency);
		Log.i(LOG_TAG, "need_logout:" + m_need_logout);
		Log.i(LOG_TAG, "m_display_format:" + m_display_format);
		// The hosting activity must be a PageActivity; the cast throws otherwise.
		mActivity = (PageActivity) this.getActivity();
		mIsAudioSource = false;
		String audioSource = mActivity.getAudioSource();
		mHasAudioSource = false;
		if(audioSource != null && audioSource.length()>0){
			mHasAudioSource = true;
		}
		Log.i(LOG_TAG, "fb section id:"+m_section_index + " hasAudioSource:" + mHasAudioSource);
		if(mHasAudioSource){
			// The audio source is a section index as text, so section 2 owns the audio when the
			// activity returns "2".
			if((m_section_index+"").equals(audioSource)){
				mIsAudioSource = true;
			}
		}
		// One helper serves the caches for posts, attachments, videos, likes and accounts.
		myToDoDB = new ToDoDB(mActivity);
		
		myCursor_account = myToDoDB.select_account();
		
		// setLayoutParam must have been called before this for its width to be used.
		if(m_layoutParam != null){
			m_fb_layout.setLayoutParams(m_layoutParam);
			m_width = m_layoutParam.width;
		}
		m_login_view = (ScrollView) m_fb_layout.findViewById(R.id.login_view);
		m_text_internet_fail = (TextView) m_fb_layout.findViewById(R.id.text_internet_fail);
		m_gridView = (GridView) m_fb_layout.findViewById(R.id.gridView);
		m_gridView.setVerticalScrollBarEnabled(false);
		m_gridView.setHorizontalScrollBarEnabled(false);
		m_progressBar = (ProgressBar) m_fb_layout.findViewById(R.id.progressBar);
		loginButton = (LoginButton) m_fb_layout.findViewById(R.id.com_facebook_usersettingsfragment_login_button);
		m_one_layout = (LinearLayout) m_fb_layout.findViewById(R.id.one_layout);
		
		FrameLayout.LayoutParams m_one_layout_param = new FrameLayout.LayoutParams(m_width, m_height);
		m_one_layout.setLayoutParams(m_one_layout_param);
		m_body_layout = (LinearLayout) m_fb_layout.findViewById(R.id.body_layout);
		m_leave_img = (ImageView) m_fb_layout.findViewById(R.id.leave_img);
		
		Log.i(LOG_TAG, "m_base_length:"+m_base_length);
		m_author_layout = (FrameLayout) m_fb_layout.findViewById(R.id.fb_author_layout);
		m_author_layout_height = (int) (m_base_length*0.1);
		m_author_name = (TextView) m_fb_layout.findViewById(R.id.author_name);
		float m_author_text_size = (int) (m_base_length*0.1/3);
		m_author_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_author_text_size);
		
		m_author_icon = (CircleImageView) m_fb_layout.findViewById(R.id.author_icon);
		// With m_base_length 600: icon 48 px, left margin 30, right margin 15, top and bottom
		// margins 48 / 5 = 9, so m_username_start_x is 48 + 15 + 30 = 93 and the author bar is 48
		// + 9 + 9 = 66 px high.
		int m_author_icon_size = (int) (m_base_length*0.1*0.8);
		LinearLayout.LayoutParams m_author_param = new LinearLayout.LayoutParams(m_author_icon_size, m_author_icon_size);
		m_author_param.leftMargin = (int) (m_base_length*0.1*1/2);
		m_author_param.rightMargin = (int) (m_base_length*0.1*1/4);
		m_author_param.topMargin = (int) (m_author_param.height/5);
		m_author_param.bottomMargin = (int) (m_author_param.height/5);
		m_author_icon.setLayoutParams(m_author_param);
		// Inset where the author name begins. Message text is inset by it on both sides, so it
		// lines up under the name.
		m_username_start_x = m_author_param.width+m_author_param.rightMargin+m_author_param.leftMargin;
		Log.i(LOG_TAG, "m_author_icon size:"+(m_base_length*0.1));
		LinearLayout.LayoutParams m_author_layout_param = new LinearLayout.LayoutParams(m_width, m_author_param.height+m_author_param.topMargin+m_author_param.bottomMargin);
		m_author_layout_param.gravity = Gravity.CENTER_VERTICAL;
		m_author_layout.setLayoutParams(m_author_layout_param);
		if(!isShowAuthor){
			m_author_layout.setVisibility(View.INVISIBLE);
		}
		m_message_text = (TextView) m_fb_layout.findViewById(R.id.message);
		float m_message_text_size = (int) (m_base_length*0.1/3);
		m_message_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_message_text_size);

		m_message_media_text = (TextView) m_fb_layout.findViewById(R.id.message_media);
		m_message_media_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_message_text_size);
		FrameLayout.LayoutParams m_message_param = (FrameLayout.LayoutParams) m_message_media_text.getLayoutParams();
		m_message_param.rightMargin = m_username_start_x;
		m_message_param.leftMargin = m_username_start_x;
		m_message_media_text.setLayoutParams(m_message_param);
		
		Log.i(LOG_TAG, "fb widget m_username_start_x:"+m_username_start_x);
		m_media_layout = (FrameLayout) m_fb_layout.findViewById(R.id.media_layout);
		m_imageView = (ImageView)m_fb_layout.findViewById(R.id.imageView);
		m_imageView .setScaleType(ImageView.ScaleType.FIT_CENTER);
		m_videoView = (MyVideoView) m_fb_layout.findViewById(R.id.videoView);
		m_videoView.setOnErrorListener( new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.i(LOG_TAG, "video error:"+what+" i1:"+extra);
				m_internet_fail = true;
				showInternetFail();
				return true;
			}
		});
		// Each black view is drawn at 75% opacity; they darken the media behind overlaid text in
		// "in turn" mode.
		m_transparentBlackView = (View) m_fb_layout.findViewById(R.id.transparentBlackView);
		m_transparentBlackView.setBackgroundColor(getResources().getColor(R.color.black));
		m_transparentBlackView.setAlpha(0.75f);
		
		m_transparentBlackView_like = (View) m_fb_layout.findViewById(R.id.transparentBlackView_like);
		m_transparentBlackView_like.setBackgroundColor(getResources().getColor(R.color.black));
		m_transparentBlackView_like.setAlpha(0.75f);
		
		m_transparentBlackView_author = (View) m_fb_layout.findViewById(R.id.transparentBlackView_author);
		m_transparentBlackView_author.setBackgroundColor(getResources().getColor(R.color.black));
		m_transparentBlackView_author.setAlpha(0.75f);
		
		
		// On the surface the message sits outside the media, so the masks start hidden.
		if(m_display_content.equals("on the surface")){
			m_transparentBlackView.setVisibility(View.GONE);
			m_transparentBlackView_like.setVisibility(View.GONE);
			m_transparentBlackView_author.setVisibility(View.GONE);
		}
		m_semVideoPlayback = new Semaphore(0);
		// A finished video snapshots the body for the next leave animation, hands sound back to
		// the background music when this section owns it, and wakes the playback thread from its
		// untimed wait.
		m_videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.e(LOG_TAG, "FB m_videoView onCompletion");
				getLeaveAnimationBmp();
				if(mHasAudioSource){
					if(mIsAudioSource){
						mActivity.setPlayingVideo(false);
						mActivity.playBackgroundMusic();
					}
				}
				synchronized (m_sync_obj) {
					m_sync_obj.notify();
				}
			}
		});
		// Wakes the playback thread so a failed video does not hold its untimed wait. Returning
		// true tells MediaPlayer that the error is handled, so the completion listener is not
		// called as well.
		m_videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(LOG_TAG, "FB m_videoView onError what:" + what + " , extra:" + extra);
				synchronized (m_sync_obj) {
					m_sync_obj.notify();
				}
				return true;
			}
		});
		// Playback starts only once the video is prepared. If this section owns the audio, the
		// background music is stopped so the video's sound plays; if another section owns it, the
		// video is muted.
		m_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				Log.i(LOG_TAG, "FB onPrepared");
				if(mHasAudioSource){
					Log.i(LOG_TAG, "fb isAudioSource:"+mIsAudioSource);
					if(mIsAudioSource){
						mActivity.forceStopBackgroundMusic();
					}else{
						mp.setVolume(0, 0);
					}
				}
				m_videoView.start();
			}
		});
		
		m_like_count = (TextView) m_fb_layout.findViewById(R.id.like_count);
		m_media_count = (TextView) m_fb_layout.findViewById(R.id.media_count);

		float m_like_text_size = (int) (m_base_length*0.1/3);
		m_like_count.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_like_text_size);
		m_media_count.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_like_text_size);
		
		if(!isShowLikes){
			m_like_count.setVisibility(View.INVISIBLE);
		}
		m_like_layout = (RelativeLayout) m_fb_layout.findViewById(R.id.like_layout);
		// The like bar is as tall as the author icon, 48 px in the example above.
		LinearLayout.LayoutParams m_like_layout_param = new LinearLayout.LayoutParams(m_width, m_author_param.height);
		m_like_layout.setLayoutParams(m_like_layout_param);
		
		RelativeLayout.LayoutParams m_like_count_param = (RelativeLayout.LayoutParams) m_like_count.getLayoutParams();
		m_like_count_param.leftMargin = m_author_param.leftMargin;
		m_like_count.setLayoutParams(m_like_count_param);
		
		RelativeLayout.LayoutParams m_media_count_param = (RelativeLayout.LayoutParams) m_media_count.getLayoutParams();
		m_media_count_param.rightMargin = m_author_param.leftMargin;
		m_media_count.setLayoutParams(m_media_count_param);
		
		Log.i(LOG_TAG, "fb widget m_height:"+m_height
				+" author_layout_param.height:"+m_author_layout_param.height
				+" author_param.topMargin:"+m_author_param.topMargin
				+" author_param.bottomMargin:"+m_author_param.bottomMargin
				+" like_param.height:"+m_like_layout_param.height
				+" like_param.topMargin:"+m_like_layout_param.topMargin
				+" like_param.bottomMargin:"+m_like_layout_param.bottomMargin);
		
		// Media gets what the author and like bars leave; with m_height 600 and the example bars
		// that is 600 - 66 - 48 = 486 px.
		m_media_height = m_height-m_author_layout_param.height-m_like_layout_param.height;
		Log.i(LOG_TAG, "fb widget m_media_height:"+m_media_height);
		LinearLayout.LayoutParams m_media_layout_param = new LinearLayout.LayoutParams(m_width, m_media_height);
		m_media_layout.setLayoutParams(m_media_layout_param);
		FrameLayout.LayoutParams m_media_param = new FrameLayout.LayoutParams(m_width, m_media_height);
		m_media_param.gravity = Gravity.CENTER_HORIZONTAL;
		m_imageView.setLayoutParams(m_media_param);
		m_videoView.setLayoutParams(m_media_param);
		
		// The login button reads permissions, audience and behavior from loginButtonProperties,
		// which the setters below change.
		loginButton.setProperties(loginButtonProperties);

		loginButton.setFragment(this);

		// "" when no token was stored yet.
		m_token = getToken();
		Log.i(LOG_TAG, "fb onCreateView has token:"+(m_token != null && m_token.length()>0));
		Session m_session = getSession();
		Log.i(LOG_TAG, "fb session:"+m_session);
		
		// Passes this fragment's session to the button only when it is not already the active one.
		if(m_session != null && !m_session.equals(Session.getActiveSession())){
			Log.i(LOG_TAG, "fb session set");
			loginButton.setSession(m_session);
		}
		connectedStateLabel = (TextView) m_fb_layout.findViewById(R.id.com_facebook_usersettingsfragment_profile_name);

		if (m_fb_layout.getBackground() == null) {
			m_fb_layout.setBackgroundColor(getResources().getColor(
					R.color.com_facebook_blue));
		} else {
			m_fb_layout.getBackground().setDither(true);
		}

		// need_logout signs out a logged-in user. Otherwise clickLogin is called for a user not
		// marked as logged in, but only when a token was stored before.
		if(m_need_logout){
			boolean isFbLogin = MainActivity.instance().getFbLogin();
			Log.i(LOG_TAG, "fb isFbLogin:"+isFbLogin);
			if(isFbLogin){
				loginButton.logout();
			}
		}else{
			boolean isFbLogin = MainActivity.instance().getFbLogin();
			Log.i(LOG_TAG, "fb oncreateview isFbLogin:"+isFbLogin);
			if(!isFbLogin){
				if(m_token != null && m_token.length()>0){
					loginButton.clickLogin();
				}
			}
		}
		return m_fb_layout;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, with its threads, lists and flags, across configuration changes of
		// the activity.
		setRetainInstance(true);
	}
	
	/**
	 * Each resume asks for user info again; fetchUserInfo itself skips the request when the
	 * session has not changed.
	 */
	@Override
	public void onResume() {
		super.onResume();

		fetchUserInfo();
		updateUI();
	}

	/**
	 * loginButton is null until onCreateView has run, so the button is updated only after that.
	 */
	@Override
	public void setSession(Session session) {
		super.setSession(session);

		if (loginButton != null) {
			loginButton.setSession(session);
		}

		fetchUserInfo();
		updateUI();
	}

	public void setDefaultAudience(SessionDefaultAudience defaultAudience) {
		loginButtonProperties.setDefaultAudience(defaultAudience);
	}

	public SessionDefaultAudience getDefaultAudience() {
		return loginButtonProperties.getDefaultAudience();
	}
	
	/**
	 * Logs each requested permission, then hands the list and the current session to
	 * loginButtonProperties.
	 */
	public void setReadPermissions(List<String> permissions) {
		if(permissions != null && permissions.size()>0){
			Iterator<String> it = permissions.iterator();
			while(it.hasNext()){
				String permission = it.next();
				Log.i(LOG_TAG, "setReadPermissions permission:"+permission);
			}
		}
		loginButtonProperties.setReadPermissions(permissions, getSession());
	}

	public void setPublishPermissions(List<String> permissions) {
		loginButtonProperties.setPublishPermissions(permissions, getSession());
	}
	
	public void clearPermissions() {
		loginButtonProperties.clearPermissions();
	}

	public void setLoginBehavior(SessionLoginBehavior loginBehavior) {
		loginButtonProperties.setLoginBehavior(loginBehavior);
	}

	public SessionLoginBehavior getLoginBehavior() {
		return loginButtonProperties.getLoginBehavior();
	}

	public void setOnErrorListener(LoginButton.OnErrorListener onErrorListener) {
		loginButtonProperties.setOnErrorListener(onErrorListener);
	}

	public LoginButton.OnErrorListener getOnErrorListener() {
		return loginButtonProperties.getOnErrorListener();
	}

	public void setSessionStatusCallback(Session.StatusCallback callback) {
		sessionStatusCallback = callback;
	}

	public Session.StatusCallback getSessionStatusCallback() {
		return sessionStatusCallback;
	}
	
	/**
	 * Runs for every session state change: refetch, redraw, then the optional outside callback
	 * with the same state and exception.
	 */
	@Override
	protected void onSessionStateChange(SessionState state, Exception exception) {
		fetchUserInfo();
		updateUI();

		// Call the session status callback if there is one
		if (sessionStatusCallback != null) {
			sessionStatusCallback.call(getSession(), state, exception);
		}
	}

	List<String> getPermissions() {
		return loginButtonProperties.getPermissions();
	}

	/**
	 * Requests the user_posts read permission, then, for an open session not seen before, asks for
	 * the user's id, name and picture. The reply stores the user and the token, marks the app as
	 * logged in and starts the first getData. A closed or absent session clears user.
	 */
	private void fetchUserInfo() {
		List<String> permissions = new ArrayList<String>();
		permissions.add("user_posts");
		setReadPermissions(permissions);
		
		final Session currentSession = getSession();

		if (currentSession != null && currentSession.isOpened()) {
			// userInfoSession remembers the session already asked about, so repeated resumes on
			// one session send one request.
			if (currentSession != userInfoSession) {
				Request request = Request.newMeRequest(currentSession,
						new Request.GraphUserCallback() {
							@Override
							public void onCompleted(GraphUser graphUser,
									Response response) {
								// A reply for a session that has since been replaced is ignored,
								// apart from the error check below.
								if (currentSession == getSession()) {
									user = graphUser;
									
									m_token = currentSession.getAccessToken();
									updateUI();
									m_progressBar.setVisibility(View.VISIBLE);
									Log.i(LOG_TAG, "fetchUserInfo has token:"+(m_token != null && m_token.length()>0));
									if(user != null){
										saveUserId(user);
									}
									saveToken(m_token);
									
									// set login status
									MainActivity.instance().setFbLogin(true);
									getData(m_token, false);
								}
								if (response.getError() != null) {
									loginButton.handleError(response.getError()
											.getException());
								}
							}
						});

				Bundle parameters = new Bundle();
				parameters.putString(FIELDS, REQUEST_FIELDS);
				request.setParameters(parameters);
				Request.executeBatchAsync(request);
				// Set right after the request is queued, before its reply arrives.
				userInfoSession = currentSession;
			}
		} else {
			user = null;
		}
	}

	/**
	 * The "novods" preferences hold fb_user_id and fb_token; commit writes them synchronously.
	 */
	private void saveUserId(GraphUser paramGraphUser) {
       SharedPreferences sp = mActivity.getSharedPreferences("novods",
               Context.MODE_PRIVATE);
       SharedPreferences.Editor editor = sp.edit();
       editor.putString("fb_user_id", paramGraphUser.getId());
       editor.commit();
	}

	/**
	 * Returns "" when no id was saved; getData then asks for "me".
	 */
	public String getUserId(){
		SharedPreferences sp = mActivity.getSharedPreferences("novods",
	            Context.MODE_PRIVATE);
		String user_id = sp.getString("fb_user_id", "");
		return user_id;
	}
	
	public String getToken(){
		SharedPreferences sp = mActivity.getSharedPreferences("novods",
	            Context.MODE_PRIVATE);
		String token = sp.getString("fb_token", "");
		return token;
	}
	
	/**
	 * Stores the token that the next onCreateView reads to log in again without the user.
	 */
	private void saveToken(String paramToken) {
		
       SharedPreferences sp = mActivity.getSharedPreferences("novods",
               Context.MODE_PRIVATE);
       SharedPreferences.Editor editor = sp.edit();
       editor.putString("fb_token", paramToken);
       editor.commit();
	}

	/**
	 * Starts a thread that loads the posts for the current user and posts the result:
	 * MSG_FB_UPDATE_DATA first when the list changed, then MSG_FB_SHOW_GRID with the pictured
	 * entries or MSG_FB_SHOW_ONE, or MSG_FB_EMPTY when nothing has ever been loaded. isFromUpdate
	 * is only logged.
	 */
	private void getData(final String token, final boolean isFromUpdate) {

		Log.i(LOG_TAG, "0621 getData isFromUpdate:"+isFromUpdate);
		m_is_getting_data = true;
		new Thread(){
			public void run() {
				// Reachability probe: only a 200 reply clears m_internet_fail, while an exception
				// here is printed and leaves the flag as it was.
				try {
					String fb_url = "https://www.facebook.com/";
					Log.i(LOG_TAG, "check fb url:"+fb_url);
					HttpsURLConnection conn = (HttpsURLConnection) new URL(fb_url).openConnection();
					conn.setRequestMethod("GET");
					conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:221.0) Gecko/20100101 Firefox/31.0");
					
					int responseCode = conn.getResponseCode();
					Log.i(LOG_TAG, "check fb responseCode:"+responseCode);
					if(responseCode == 200){
						m_internet_fail = false;
					}
				} catch (ProtocolException e) {
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				m_is_getting_data = true;
				// The user id comes from the fetched GraphUser, else from the preferences, else
				// "me".
				String user_id = "";
				if(user != null){
					user_id = user.getId();
				}else{
					user_id = getUserId();
					if(user_id.equals("")){
						user_id = "me";
					}
				}
				Log.i(LOG_TAG, "getData user_id: "+user_id);
				ArrayList<FbObject> temp_list = new ArrayList<FbObject>();
				
				Cursor cursor = myToDoDB.query_post_data(user_id);
				int count = cursor.getCount();
				Log.i(LOG_TAG, "getData query_post_data count: "+count);
				// No cached row: fetch the feed, store it and parse it. A null reply leaves
				// temp_list empty.
				if(count == 0){
					String json = getPostJson(user_id, token);
					if(json != null && json.length()>0){
						myToDoDB.insert_post_data(user_id, token, json);
						try {
							temp_list = parsePostDataJson(json, token, temp_list);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}else{
					// Only the first cached row is used. Within 900,000 ms of its time, the cached
					// JSON is parsed again; older rows are fetched again with the id in the row's
					// first column and overwritten.
					if(cursor.moveToNext()){
						String data_id = cursor.getString(0);
						String data_token = cursor.getString(1);
						String data_json = cursor.getString(2);
						long data_time = cursor.getLong(3);
						long diff_time = System.currentTimeMillis() - data_time;
						Log.i(LOG_TAG, "getData from db diff_time:"+diff_time);
						if(diff_time < FACEBOOK_QUERY_LIMITATION_TIME){
							Log.i(LOG_TAG, "getData in 15 min");
							try {
								temp_list = parsePostDataJson(data_json.toString(), token, temp_list);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else{
							Log.i(LOG_TAG, "getData exceeds 15 min");
							String json = getPostJson(data_id, token);
							if(json != null && json.length()>0){
								myToDoDB.update_post_data(user_id, token, json);
								try {
									temp_list = parsePostDataJson(json, token, temp_list);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				cursor.close();
				// Fresh data is a list that differs from m_fb_list: another length, or an entry
				// with another post, type or picture. The same posts read again (as from the cache
				// within FACEBOOK_QUERY_LIMITATION_TIME) are not, and playback goes on where it is.
				boolean fresh = temp_list.size()>0 && (m_fb_list == null || temp_list.size() != m_fb_list.size());
				// Runs only when both lists have the same size, so m_fb_list is non-null and every
				// get(i) is in range; it stops at the first difference.
				for(int i=0;!fresh && i<temp_list.size();i++){
					FbObject new_obj = temp_list.get(i);
					FbObject old_obj = m_fb_list.get(i);
					fresh = !TextUtils.equals(new_obj.id, old_obj.id) || !TextUtils.equals(new_obj.type, old_obj.type)
							|| !TextUtils.equals(new_obj.source, old_obj.source);
				}
				// Posted before the new list is built, for fresh data only. The handler stops any
				// playing video and sends the playback thread back to -1. The one-second sleep
				// gives that time to happen before m_fb_list is swapped.
				Message msg = new Message();
				msg.what = MSG_FB_UPDATE_DATA;
				if(fresh){
					handler.sendMessage(msg);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.i(LOG_TAG, "getData temp_list size:"+temp_list.size());
				if(temp_list.size()>0){
					// An empty load keeps the previous list, so a failed refresh goes on showing
					// the old posts.
					m_fb_list = new ArrayList<FbObject>(temp_list);
				}
				if(m_fb_list != null && m_fb_list.size()>0){
					
					Log.i(LOG_TAG, "getData m_display_format:"+m_display_format);
					// The grid shows only entries with a picture URL, so text entries are left
					// out.
					if(m_display_format.equals("grid")){
						ArrayList<FbObject> grid_list = new ArrayList<FbObject>();
						for(FbObject obj : m_fb_list){
							if(obj.source != null && obj.source.length()>0){
								grid_list.add(obj);
							}
						}
						Log.i(LOG_TAG, "getData grid_list size:"+grid_list.size());
						Message what = new Message();
						what.what = MSG_FB_SHOW_GRID;
						what.obj = grid_list;
						handler.sendMessage(what);
					}else if(m_display_format.equals("one")){
						Message what = new Message();
						what.what = MSG_FB_SHOW_ONE;
						// arg1 tells a running playback thread whether to restart from the first
						// entry.
						what.arg1 = fresh ? 1 : 0;
						handler.sendMessage(what);
					}
				}else{
					Message msg_empty = new Message();
					msg_empty.what = MSG_FB_EMPTY;
					handler.sendMessage(msg_empty);
				}
				// Cleared only after the result is posted, so update_runnable cannot start a
				// second load meanwhile.
				m_is_getting_data = false;
			}
		}.start();
	}

	/**
	 * GETs the feed of article_id with message, picture, type, source and status type, at most
	 * m_show_count posts. Returns the whole body as one string, or null on a non-200 reply, an
	 * empty body or an exception; a read failure also posts MSG_INTERNET_FAIL.
	 */
	private String getPostJson(String article_id, String token) {
		String media_url = "https://graph.facebook.com/v5.0/"
				+ article_id + "/feed?access_token="
				+ token + "&fields=message,full_picture,type,source,status_type&limit=" + m_show_count;
		Log.i(LOG_TAG, "getData media_url id:"+article_id);
		String json = null;
		try {
			HttpsURLConnection conn = (HttpsURLConnection) new URL(media_url).openConnection();
			conn.setRequestMethod("GET");
			conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:221.0) Gecko/20100101 Firefox/31.0");
			
			int responseCode = conn.getResponseCode();
			Log.i(LOG_TAG, "getData responseCode:"+responseCode);
			if(responseCode == 200){
				m_internet_fail = false;
				InputStream inputStream = conn.getInputStream();
				StringBuffer serverString = new StringBuffer();
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new InputStreamReader(inputStream));
					String line = "";
					while((line=reader.readLine())!=null){
						serverString.append(line);
					}
					Log.i(LOG_TAG, "getData fb json:"+serverString);
					if (serverString != null && serverString.length()>0) {
						json = serverString.toString();
					}
				} catch (IOException e) {
					e.printStackTrace();
					showInternetFail();
				}finally{
					if(reader!=null)
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}else if (responseCode == 403) {
                Log.e(LOG_TAG, "Application request limit reached");
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (ProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return json;
	}

	/**
	 * Appends entries to temp_list in place and returns it. Each post that is not a shared story
	 * gives, in the "one" format, a "text" entry for its message, then its media: one video entry
	 * with full_picture as its thumbnail, or the attachments read by getMediaInArticle for photo
	 * and status posts. Because the caller's list is changed in place, entries added before a
	 * JSONException stay there.
	 */
	private ArrayList<FbObject> parsePostDataJson(String data_json, String token, ArrayList<FbObject> temp_list) throws JSONException {
		JSONObject item = new JSONObject(data_json);
		JSONArray data_array = item.getJSONArray("data");
		Log.i(LOG_TAG, "getData fb data siz:"+data_array.length());
		for(int i=0;i<data_array.length();i++){
			JSONObject obj = data_array.getJSONObject(i);
			String type = obj.getString("type");
			String post_id = obj.getString("id");
			String status_type = obj.getString("status_type");
			
			if(status_type.equals("shared_story")){
				continue;
			}
			String message = "";
			if(obj.has("message")){
				message = obj.getString("message");
				Log.i(LOG_TAG, "getData fb message:"+message);
			}
			String source = "";
			if(obj.has("source")){
				source = obj.getString("source");
				Log.i(LOG_TAG, "getData fb source:"+source);
			}
			FbObject _obj = new FbObject();
			_obj.id = post_id;
			_obj.type = type;
			_obj.message = message;
			// In the grid format no text entries are made, so only media come through.
			if(m_display_format.equals("one")){
				if(message.length()>0 && temp_list.size() < m_show_count){
					_obj.type = "text";
					temp_list.add(_obj);
				}
			}

			// The cap is checked after the text entry and before the media; e.g. with m_show_count
			// 25 and 24 entries, a post's text fills slot 25 and the parse returns without its
			// media.
			if(temp_list.size()>=m_show_count){
				return temp_list;
			}
			
			// Video posts without a source add nothing beyond their text entry.
			if(type.equals("video")){
				if(source.length()>0){
					String full_picture = obj.getString("full_picture");
					FbObject _obj2 = new FbObject();
					_obj2.id = post_id;
					_obj2.type = type;
					_obj2.source = full_picture;
					_obj2.video_source = source;
					_obj2.media_count = 1;
					_obj2.media_index = 1;
					temp_list.add(_obj2);
				}
			}else if(type.equals("photo") || type.equals("status")){
				temp_list = getMediaInArticle(token, post_id, temp_list);
			}
			
			Log.i(LOG_TAG, "getData #####################");
		}
		return temp_list;
	}

	/**
	 * Same 15-minute cache pattern as getData, keyed by post id in the media table: no row fetches
	 * and inserts, a fresh row is parsed, an old one is fetched again and updated. A null or empty
	 * fetch adds nothing.
	 */
	private ArrayList<FbObject> getMediaInArticle(String token, String id, ArrayList<FbObject> temp_list) {
		Cursor cursor = myToDoDB.query_media(id);
		int count = cursor.getCount();
		Log.i(LOG_TAG, "getMediaInArticle cursor.getCount:"+count);
		if(count == 0 ){
			String json = getMediaJson(id, token);
			if(json != null && json.length()>0){
				myToDoDB.insert_media(id, token, json);
				try {
					temp_list = parseMediaJson(id, token, json, temp_list);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else 
		{
			if(cursor.moveToNext()){
				String media_id = cursor.getString(0);
				String media_token = cursor.getString(1);
				String media_json = cursor.getString(2);
				long media_time = cursor.getLong(3);
				long diff_time = System.currentTimeMillis() - media_time;
				Log.i(LOG_TAG, "getMediaInArticle from db diff_time:"+diff_time);
				if(diff_time<FACEBOOK_QUERY_LIMITATION_TIME){
					Log.i(LOG_TAG, "getMediaInArticle in 15min");
					if(media_json != null && media_json.length()>0){
						try {
							temp_list = parseMediaJson(id, token, media_json, temp_list);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					Log.i(LOG_TAG, "getMediaInArticle exceed 15min");
					String json = getMediaJson(id, token);
					if(json != null && json.length()>0){
						myToDoDB.update_media(id, token, json);
						try {
							temp_list = parseMediaJson(id, token, json, temp_list);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		cursor.close();
		return temp_list;
	}
	
	/**
	 * GETs the attachments of one post; any exception gives null.
	 */
	private String getMediaJson(String id, String token) {
		String media_url = "https://graph.facebook.com/v5.0/"
				+ id + "?access_token="
				+ token + "&fields=attachments";
		Log.i(LOG_TAG, "getMediaInArticle media id:"+id);
		String json = null;
		try {
			HttpsURLConnection conn = (HttpsURLConnection) new URL(media_url).openConnection();
			conn.setRequestMethod("GET");
			conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:221.0) Gecko/20100101 Firefox/31.0");
			
			int responseCode = conn.getResponseCode();
			Log.i(LOG_TAG, "getMediaInArticle responseCode:"+responseCode);
			if(responseCode == 200){
				m_internet_fail = false;
				InputStream inputStream = conn.getInputStream();
				StringBuffer serverString = new StringBuffer();
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new InputStreamReader(inputStream));
					String line = "";
					while((line=reader.readLine())!=null){
						serverString.append(line);
					}
					if (serverString != null && serverString.length()>0) {
						json = serverString.toString();
					}
				} catch (IOException e) {
					e.printStackTrace();
					showInternetFail();
				}finally{
					if(reader!=null)
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}
		} catch (Exception e){
			Log.i(LOG_TAG, "getMediaInArticle exception:"+e.toString());
		}
		
		
		return json;
	}

	/**
	 * Adds one entry per picture attachment until m_show_count is reached: each subattachment of
	 * an album, numbered k+1 of the album size, or a single photo attachment, numbered j+1 of the
	 * attachment count. Other attachment types are skipped. E.g. a 4-item album with 2 slots left
	 * adds items labelled 1/4 and 2/4, then stops.
	 */
	private ArrayList<FbObject> parseMediaJson(String id, String token, String json,
			ArrayList<FbObject> temp_list) throws JSONException {
		JSONObject item = new JSONObject(json);
		ArrayList<FbObject> temp_list_media = temp_list;
		if(item.has("attachments")){
			JSONObject media = item.getJSONObject("attachments");
			JSONArray data = media.getJSONArray("data");
			for(int j=0;j<data.length();j++){
				JSONObject media_obj = data.getJSONObject(j);
				String status_type = media_obj.getString("type");
				if(status_type.equals("album")){
					JSONArray sub_attachments_array = media_obj.getJSONObject("subattachments").getJSONArray("data");
					for(int k=0;k<sub_attachments_array.length();k++){
						JSONObject sub_attachments_obj = sub_attachments_array.getJSONObject(k);
						String sub_type = sub_attachments_obj.getString("type");
						JSONObject sub_target = sub_attachments_obj.getJSONObject("target");
						String thumb_nail = sub_attachments_obj.getJSONObject("media").getJSONObject("image").getString("src");
						// This break ends only the album's loop; a later photo attachment is still
						// checked against the cap.
						if(temp_list_media.size()<m_show_count){
							temp_list_media = getVideoSrc(temp_list_media, sub_type, sub_target, thumb_nail, token, id, (k+1), sub_attachments_array.length());
						}else{
							break;
						}
					}
				} else if(status_type.equals("photo")){
					String t_source = media_obj.getString("type");
					JSONObject m_media = media_obj.getJSONObject("media");
					JSONObject t_target = media_obj.getJSONObject("target");
					String thumb_nail = m_media.getJSONObject("image").getString("src");
					if(temp_list_media.size()<m_show_count){
						temp_list_media = getVideoSrc(temp_list_media, t_source, t_target, thumb_nail, token, id, (j+1), data.length());
					}else{
						break;
					}
				}
			}
		}
		return temp_list_media;
	}

	/**
	 * Builds one entry with the attachment type, the post id and the thumbnail URL, plus, for a
	 * type containing "video" while video is enabled, a playable source from getVideoSource. A
	 * target without an id throws JSONException, and then no entry is added.
	 */
	private ArrayList<FbObject> getVideoSrc(
			ArrayList<FbObject> temp_list_media, String status_type, JSONObject sub_target,
			String thumb_nail, String token, String id, int media_index, int media_count) {
		FbObject fbObj = new FbObject();
		try {
			fbObj.id = id;
			fbObj.type = status_type;
			Log.i(LOG_TAG, "getMediaInArticle type :"+status_type);
			fbObj.source = thumb_nail;
			if(status_type.contains("video")){
				String video_id = sub_target.getString("id");
				Log.i(LOG_TAG, "getVideoSrc  video_id :"+video_id+" mEnableVideo:"+mEnableVideo);
				if(mEnableVideo){
					fbObj = getVideoSource(token, fbObj, video_id);
				}
			}
			Log.i(LOG_TAG, "getVideoSrc source :"+fbObj.source);
			Log.i(LOG_TAG, "getVideoSrc fb video_source:"+fbObj.video_source);
			fbObj.media_index = media_index;
			fbObj.media_count = media_count;
			temp_list_media.add(fbObj);
		} catch (JSONException e) {
			Log.i(LOG_TAG, "getVideoSrc exception");
			e.printStackTrace();
		}
		return temp_list_media;
	}

	/**
	 * Looks up a video's playable URL in the video table with the 15-minute rule; on a miss or an
	 * old row it fetches again and stores only a non-empty result. video_source stays null when
	 * nothing was found.
	 */
	private FbObject getVideoSource(String token, FbObject fbObj, String video_id) {
		Cursor cursor = myToDoDB.query_video(video_id);
		int count = cursor.getCount();
		Log.i(LOG_TAG, "getVideoSource count:"+count);
		if(count == 0){
			fbObj.video_source = getVideoSourceJson(video_id,token);
			Log.i(LOG_TAG, "getVideoSource video_source:"+fbObj.video_source);
			if(fbObj.video_source != null && fbObj.video_source.length()>0){
				myToDoDB.insert_video(video_id, token, fbObj.video_source);
			}
		}else{
			if(cursor.moveToNext()){
				String video_id2 = cursor.getString(0);
				String token2 = cursor.getString(1);
				String video_source = cursor.getString(2);
				long v_time = cursor.getLong(3);
				long diff_time = System.currentTimeMillis() - v_time;
				Log.i(LOG_TAG, "getVideoSource from db diff_time:"+diff_time);
				if(diff_time<FACEBOOK_QUERY_LIMITATION_TIME){
					Log.i(LOG_TAG, "getVideoSource in 15min");
					fbObj.video_source = video_source;
				}else{
					Log.i(LOG_TAG, "getVideoSource exceed 15min");
					fbObj.video_source = getVideoSourceJson(video_id,token);
					if(fbObj.video_source != null && fbObj.video_source.length()>0){
						myToDoDB.update_video(video_id, token, fbObj.video_source);
					}
				}
			}
		}
		cursor.close();
		return fbObj;
	}

	/**
	 * GETs the video's source field; returns null on a non-200 reply, an absent field or any
	 * exception.
	 */
	private String getVideoSourceJson(String video_id, String token) {
		String video_source = null;
		String media_url = "https://graph.facebook.com/v5.0/"+video_id+"?access_token="+token+"&fields=source";
		Log.i(LOG_TAG, "getVideoSourceJson video_id:"+video_id);
		try {
			HttpsURLConnection conn = (HttpsURLConnection) new URL(media_url).openConnection();
			conn.setRequestMethod("GET");
			conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:221.0) Gecko/20100101 Firefox/31.0");
			
			int responseCode = conn.getResponseCode();
			Log.i(LOG_TAG, "getVideoSource responseCode:"+responseCode);
			if(responseCode == 200){
				m_internet_fail = false;
				InputStream inputStream = conn.getInputStream();
				StringBuffer serverString = new StringBuffer();
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new InputStreamReader(inputStream));
					String line = "";
					while((line=reader.readLine())!=null){
						serverString.append(line);
					}
					Log.i(LOG_TAG, "getVideoSource fb json:"+serverString);
					if (serverString != null && serverString.length()>0) {
						JSONObject item = new JSONObject(serverString.toString());
						video_source = item.getString("source");
					}
				} catch (IOException e) {
					e.printStackTrace();
					showInternetFail();
				}finally{
					if(reader!=null)
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}
		} catch (Exception e){
			Log.i(LOG_TAG, "getVideoSource exception:"+e.toString());
		}
		
		return video_source;
	}

	/**
	 * Adds the user's uploaded photos: id, created time as a Date and one rendition from images,
	 * index 1 for "one", 3 for "grid", else 0. A photo with fewer renditions throws JSONException,
	 * which the outer catch takes, ending the loop with the entries added so far.
	 */
	private ArrayList<FbObject> getPhotos(final String token, ArrayList<FbObject> temp_list) {
		
		String media_url = "https://graph.facebook.com/v5.0/me/photos/uploaded?access_token="+token
				+"&fields=id,images,created_time&limit=" + m_show_count;
		Log.i(LOG_TAG, "getPhotos limit:"+m_show_count);
		try {
			HttpsURLConnection conn = (HttpsURLConnection) new URL(media_url).openConnection();
			conn.setRequestMethod("GET");
			conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:221.0) Gecko/20100101 Firefox/31.0");
			
			int responseCode = conn.getResponseCode();
			Log.i(LOG_TAG, "getPhotos responseCode:"+responseCode);
			if(responseCode == 200){
				m_internet_fail = false;
				InputStream inputStream = conn.getInputStream();
				StringBuffer serverString = new StringBuffer();
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new InputStreamReader(inputStream));
					String line = "";
					while((line=reader.readLine())!=null){
						serverString.append(line);
					}
					System.out.print("fb json:"+serverString);
					if (serverString != null && serverString.length()>0) {
						JSONObject item = new JSONObject(serverString.toString());
						JSONArray data = item.getJSONArray("data");
						Log.i(LOG_TAG, "fb image data siz:"+data.length());
						for(int i=0;i<data.length();i++){
							
							JSONObject data_json = data.getJSONObject(i);

							FbObject fbObj = new FbObject();
							String pic_id = data_json.getString("id");
							String created_time = data_json.getString("created_time");
							fbObj.id = pic_id;
							fbObj.created_time = created_time;
							fbObj.date = convertStringToDate(created_time);
							fbObj.type = "image";
							Log.i(LOG_TAG, "fb image id:"+pic_id);
							Log.i(LOG_TAG, "fb image created_time:"+created_time);
							Log.i(LOG_TAG, "fb image date:"+fbObj.date);
							JSONArray images = data_json.getJSONArray("images");
							if(images.length()>0){
								JSONObject form = images.getJSONObject(0);
								if(m_display_format.equals("one")){
									form = images.getJSONObject(1);
								}else if(m_display_format.equals("grid")){
									form = images.getJSONObject(3);
								}
								int width = form.getInt("width");
								int height = form.getInt("height");
								String source = form.getString("source");
								fbObj.width = width;
								fbObj.height = height;
								fbObj.source = source;
								Log.i(LOG_TAG, "fb image width:"+width);
								Log.i(LOG_TAG, "fb image height:"+height);
								Log.i(LOG_TAG, "fb image source:"+source);
								temp_list.add(fbObj);
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					showInternetFail();
				}finally{
					if(reader!=null)
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}
		} catch (Exception e){
			Log.i(LOG_TAG, "getPhotos exception:"+e.toString());
		}
		return temp_list;
	}

	/**
	 * Parses a time with a numeric zone offset; returns null when the text does not match the
	 * pattern.
	 */
	private Date convertStringToDate(String created_time) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Date date =null;
		try
		{
			date = simpleDateFormat.parse(created_time);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return date;
	}
	/**
	 * Adds the user's uploaded videos, each completed by getVideoSource(FbObject, String);
	 * updated_time fills both created_time and date. A failure ends the loop with the entries
	 * added so far.
	 */
	private ArrayList<FbObject> getVideos(String token, ArrayList<FbObject> temp_list) {
		String media_url = "https://graph.facebook.com/v5.0/me/videos/uploaded?access_token="+token
				+"&limit="+m_show_count;
		Log.i(LOG_TAG, "getVideos limit:"+m_show_count);
		try {
			HttpsURLConnection conn = (HttpsURLConnection) new URL(media_url).openConnection();
			conn.setRequestMethod("GET");
			conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:221.0) Gecko/20100101 Firefox/31.0");
			
			int responseCode = conn.getResponseCode();
			Log.i(LOG_TAG, "getVideos responseCode:"+responseCode);
			if(responseCode == 200){
				m_internet_fail = false;
				InputStream inputStream = conn.getInputStream();
				StringBuffer serverString = new StringBuffer();
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new InputStreamReader(inputStream));
					String line = "";
					while((line=reader.readLine())!=null){
						serverString.append(line);
					}
					System.out.print("fb video json:"+serverString);
					if (serverString != null && serverString.length()>0) {
						JSONObject item = new JSONObject(serverString.toString());
						JSONArray data = item.getJSONArray("data");
						Log.i(LOG_TAG, "fb video data siz:"+data.length());
						for(int i=0;i<data.length();i++){
							
							JSONObject data_json = data.getJSONObject(i);

							FbObject fbObj = new FbObject();
							String video_id = data_json.getString("id");
							String uploaded_time = data_json.getString("updated_time");
							fbObj.id = video_id;
							fbObj.created_time = uploaded_time;
							fbObj.date = convertStringToDate(uploaded_time);
							fbObj = getVideoSource(fbObj, token);
							Log.i(LOG_TAG, "fb video id:"+video_id);
							Log.i(LOG_TAG, "fb video created_time:"+uploaded_time);
							Log.i(LOG_TAG, "fb video date:"+fbObj.date);
							temp_list.add(fbObj);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					showInternetFail();
				}finally{
					if(reader!=null)
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}
		} catch (Exception e){
			Log.i(LOG_TAG, "getVideos exception:"+e.toString());
		}
		
		return temp_list;
	}

	/**
	 * Takes width, height and URI of the first thumbnail and the playable source, and sets type
	 * "video"; width and height arrive as strings and are parsed. An object without thumbnails
	 * throws before source is read, leaving obj without a video source.
	 */
	private FbObject getVideoSource(FbObject obj, String token) {
		String media_url = "https://graph.facebook.com/v5.0/"+obj.id
				+"?access_token="+token
				+"&fields=thumbnails,source";
		Log.i(LOG_TAG, "getVideoSource video id:"+obj.id);
		try {
			HttpsURLConnection conn = (HttpsURLConnection) new URL(media_url).openConnection();
			conn.setRequestMethod("GET");
			conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:221.0) Gecko/20100101 Firefox/31.0");
			
			int responseCode = conn.getResponseCode();
			Log.i(LOG_TAG, "getVideos responseCode:"+responseCode);
			if(responseCode == 200){
				m_internet_fail = false;
				InputStream inputStream = conn.getInputStream();
				StringBuffer serverString = new StringBuffer();
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new InputStreamReader(inputStream));
					String line = "";
					while((line=reader.readLine())!=null){
						serverString.append(line);
					}
					System.out.print("fb video json:"+serverString);
					if (serverString != null && serverString.length()>0) {
						JSONObject item = new JSONObject(serverString.toString());
						
						JSONArray data = item.getJSONObject("thumbnails").getJSONArray("data");
						if(data != null && data.length()>0){
							JSONObject data_json = data.getJSONObject(0);
							int width = Integer.parseInt(data_json.getString("width"));
							int height = Integer.parseInt(data_json.getString("height"));
							String source = data_json.getString("uri");
							obj.width = width;
							obj.height = height;
							obj.source = source;
							Log.i(LOG_TAG, "fb video width:"+width);
							Log.i(LOG_TAG, "fb video height:"+height);
							Log.i(LOG_TAG, "fb video screenshot uri:"+source);
						}
						obj.video_source = item.getString("source");
						obj.type = "video";
						Log.i(LOG_TAG, "fb video source:"+obj.video_source);
					}
				} catch (IOException e) {
					e.printStackTrace();
					showInternetFail();
				}finally{
					if(reader!=null)
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}
		} catch (Exception e){
			Log.i(LOG_TAG, "getVideos exception:"+e.toString());
		}
		
		return obj;
	}


	/**
	 * Removes any queued refresh first so only one stays, then runs it in 5 s.
	 */
	private void retry() {
		updateHandler.removeCallbacks(update_runnable);
		updateHandler.postDelayed(update_runnable, 5000);
	}

	/**
	 * Puts text and media back to their base sizes: the text is m_width less the inset on each
	 * side, e.g. 600 - 2 * 93 = 414 px wide, and the media is m_width by m_media_height.
	 */
	private void resetMessageTextAndMediaLayout() {
		LinearLayout.LayoutParams m_text_param = new LinearLayout.LayoutParams(m_width-m_username_start_x-m_username_start_x, ViewGroup.LayoutParams.WRAP_CONTENT);
		m_text_param.leftMargin = m_username_start_x;
		m_message_text.setLayoutParams(m_text_param);
		
		LinearLayout.LayoutParams m_media_layout_param = new LinearLayout.LayoutParams(m_width, m_media_height);
		m_media_layout.setLayoutParams(m_media_layout_param);
		FrameLayout.LayoutParams m_media_param = new FrameLayout.LayoutParams(m_width, m_media_height);
		m_media_param.gravity = Gravity.CENTER_HORIZONTAL;
		m_imageView.setLayoutParams(m_media_param);
		m_videoView.setLayoutParams(m_media_param);
	}

	/**
	 * Fills the likes string. The "index/count" label, e.g. 2/5, shows only when both numbers are
	 * positive and is cleared otherwise.
	 */
	private void setLikeCount(FbObject obj) {
		String like_text = obj.likes+"";
		String likes_text = getResources().getString(R.string.likes,like_text);
		m_like_count.setText(likes_text);
		if(obj.media_index>0 && obj.media_count>0){
			String m_text = obj.media_index+"/"+obj.media_count;
			m_media_count.setText(m_text);
		}else{
			m_media_count.setText("");
		}
	}

	/**
	 * Plays the leave animation of the previous snapshot once the first entry animation has ended,
	 * then slides the body in. When the slide ends, a new snapshot is taken for the next change.
	 */
	private void startUpDownAnimation() {
		Log.i(LOG_TAG, "startUpDownAnimation m_animation_started:"+m_animation_started);
		if(m_animation_started){
			leaveAnimation();
		}
		if(m_transition_effect.equals("Scrolling Up")){
			animation = AnimationUtils.loadAnimation(mActivity, R.animator.float_in);
			m_body_layout.startAnimation(animation);
		}else{
			animation = AnimationUtils.loadAnimation(mActivity, R.animator.float_in_down);
			m_body_layout.startAnimation(animation);
		}
		// Setting the listener just after startAnimation still catches the end, since the
		// animation only advances when the view is next drawn on this thread.
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				Log.i(LOG_TAG, "startUpDownAnimation onAnimationEnd");
				m_animation_started = true;
				getLeaveAnimationBmp();
			}
		});
	}

	/**
	 * Puts the last snapshot over the body, animates it out in the chosen direction, then hides
	 * it, while the slide-in started right after runs underneath.
	 */
	private void leaveAnimation() {
		Log.i(LOG_TAG, "leaveAnimation bmp:"+m_leave_bmp);
		
		if(m_leave_bmp != null){
			m_leave_img.setImageBitmap(m_leave_bmp);
			m_leave_img.setVisibility(View.VISIBLE);
			if(m_transition_effect.equals("Scrolling Up")){
				m_leave_animation = AnimationUtils.loadAnimation(mActivity, R.animator.float_in_leave);
				m_leave_img.startAnimation(m_leave_animation);
			}else{
				m_leave_animation = AnimationUtils.loadAnimation(mActivity, R.animator.float_in_down_leave);
				m_leave_img.startAnimation(m_leave_animation);
			}
		}
		m_leave_animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				m_leave_img.setVisibility(View.GONE);
			}
		});
	}
	
	// Snapshot of the current body, used by the next leave animation.
	private Bitmap getLeaveAnimationBmp() {
		// No snapshot is taken before the first entry animation ends. The body is re-measured at
		// the exact width and its current height, then drawn into m_leave_bmp, which belongs to
		// this instance.
		if(!m_animation_started)
			return null;
		
		int body_height = m_body_layout.getHeight();
		Log.i(LOG_TAG, "getLeaveAnimationBmp height:"+body_height);
		
		// A new ARGB_8888 bitmap each time, at 4 bytes a pixel: 600 by 486 is 1,166,400 bytes. The
		// field's previous reference is replaced.
		m_leave_bmp = Bitmap.createBitmap(m_width, body_height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(m_leave_bmp);
		m_body_layout.measure(View.MeasureSpec.makeMeasureSpec(m_width, View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(body_height, View.MeasureSpec.EXACTLY));
		m_body_layout.layout(0, 0, m_width, body_height);
		m_body_layout.draw(canvas);
        
		return m_leave_bmp;
	}

	/**
	 * Fits the media in one of two ways. Without margin, the picture is scaled to the media box's
	 * longer side and centered. With margin, which callers use for posts with a visible message,
	 * the box height is shared between text and media, and the image and video fill the box.
	 */
	private void updateSizeOfMedia(int bmp_width, int bmp_height, boolean hasMargin) {
		Log.i(LOG_TAG, "updateSizeOfMedia bmp_width:"+bmp_width+" bmp_height:"+bmp_height+ " m_width:"+m_width+" m_height:"+m_height);
		
		int media_width = m_media_layout.getLayoutParams().width;
		int media_height = m_media_layout.getLayoutParams().height;
		Log.i(LOG_TAG, "updateSizeOfMedia media_width:"+media_width+" media_height:"+media_height);
		if((bmp_width>0 && bmp_height>0)){
			double scale_width = 0;
			double scale_height = 0;
			
			if(!hasMargin){
				// E.g. box 600 by 486 and bitmap 1200 by 800: height 486, width 486 / 800 * 1200 =
				// 729. For a taller box, 400 by 500 with an 800 by 600 bitmap, width 400 and
				// height 300.
				if(media_width>media_height){
					scale_height = media_height;
					scale_width = ((double)scale_height/bmp_height)*bmp_width;
				}else{
					scale_width = media_width;
					scale_height = ((double)scale_width/bmp_width)*bmp_height;
				}
			} else {
				if(hasMargin){
					if(m_message_text.getVisibility() == View.VISIBLE){
						LinearLayout.LayoutParams m_msg_param = (LinearLayout.LayoutParams) m_message_text.getLayoutParams();
						LinearLayout.LayoutParams m_author_param = (LinearLayout.LayoutParams) m_author_layout.getLayoutParams();
						int author_layout_height = m_author_param.height+m_author_param.topMargin+m_author_param.bottomMargin;
						LinearLayout.LayoutParams m_like_param = (LinearLayout.LayoutParams) m_like_layout.getLayoutParams();
						int like_layout_height = m_like_param.height+m_like_param.bottomMargin+m_like_param.topMargin;
						Log.i(LOG_TAG, "updateSizeOfMedia author_layout_height:"+author_layout_height+" m_message_text_height:"+m_message_text_height+" like_layout_height:"+like_layout_height);
						// Author bar plus message above half of m_height: media gets half of what
						// the bars leave, e.g. (600 - 66 - 48) / 2 = 243 px, and the text gets the
						// same height.
						if(author_layout_height+m_message_text_height > m_height/2 ){
							Log.i(LOG_TAG, "updateSizeOfMedia message height exceed half like_layout_height:"+like_layout_height);
							// can't exceed half
							media_height = (m_height - author_layout_height - like_layout_height)/2;
							
							// set max line
							Log.i(LOG_TAG, "updateSizeOfMedia m_message_text_single_line_height:"+m_message_text_single_line_height);
							// Clips the message to whole lines, e.g. 243 / 24 = 10 lines of 24 px.
							if(m_message_text_single_line_height>0){
								int max_line = (int) (media_height/m_message_text_single_line_height);
								Log.i(LOG_TAG, "updateSizeOfMedia max_line:"+max_line);
								if(max_line>0){
									m_message_text.setMaxLines(max_line);
								}
								
							}
							
							LinearLayout.LayoutParams m_text_param = new LinearLayout.LayoutParams(m_width-m_username_start_x-m_username_start_x, media_height);
							m_text_param.leftMargin = m_username_start_x;
							m_message_text.setLayoutParams(m_text_param);
							
							LinearLayout.LayoutParams m_media_param = (LinearLayout.LayoutParams) m_media_layout.getLayoutParams();
							m_media_param.width = m_width;
							m_media_param.height = media_height;
							m_media_layout.setLayoutParams(m_media_param);
							
							if(bmp_width>0 && bmp_height>0){
								FrameLayout.LayoutParams m_media_param_frame = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
								m_media_param_frame.gravity = Gravity.CENTER_HORIZONTAL;
								m_imageView.setLayoutParams(m_media_param_frame);
								m_videoView.setLayoutParams(m_media_param_frame);
							}
							
						}else{
							Log.i(LOG_TAG, "updateSizeOfMedia text does not exceed half media_height:"+media_height);
							// Otherwise the media takes the rest, e.g. 600 - 66 - 72 - 48 = 414 px
							// with a 72 px message.
							media_height = m_height - author_layout_height - m_message_text_height - like_layout_height;
							LinearLayout.LayoutParams m_media_param = (LinearLayout.LayoutParams) m_media_layout.getLayoutParams();
							m_media_param.width = m_width;
							m_media_param.height = media_height;
							m_media_layout.setLayoutParams(m_media_param);
							
							if(bmp_width>0 && bmp_height>0){
								FrameLayout.LayoutParams m_media_param_frame = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
								m_media_param_frame.gravity = Gravity.CENTER_HORIZONTAL;
								m_imageView.setLayoutParams(m_media_param_frame);
								m_videoView.setLayoutParams(m_media_param_frame);
							}
						}
					}
				}
			}
			
			Log.i(LOG_TAG, "updateSizeOfMedia 1 scale_width:"+scale_width+" scale_height:"+scale_height);
			Log.i(LOG_TAG, "updateSizeOfMedia scale_width:"+scale_width+" scale_height:"+scale_height);
			// Only the no-margin branch sets a scale, so this block runs for it alone.
			if(scale_width>0 && scale_height>0){
				// Negative when the scaled width is larger: (600 - 729) / 2 gives -64, which
				// centers the image and lets the frame crop its sides.
				int margin_left = ((int)(media_width-scale_width))/2;
				Log.i(LOG_TAG, "updateSizeOfMedia margin_left:"+margin_left);
				FrameLayout.LayoutParams m_param = new FrameLayout.LayoutParams((int)(scale_width), (int)(scale_height));
				m_param.leftMargin = margin_left;
				m_imageView.setLayoutParams(m_param);
				m_videoView.setLayoutParams(m_param);
				m_transparentBlackView.setLayoutParams(m_param);
			}
		}
	}

	/**
	 * The message height is known only after layout. The listener removes itself after its first
	 * layout pass. m_get_message_height makes the media resize run just once
	 * per message.
	 */
	private void updateSizeOfTextAndMedia(String message, final Bitmap bmp) {
		if(message != null && message.length()>0){
			m_message_text.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams m_text_param = new LinearLayout.LayoutParams(m_width-m_username_start_x-m_username_start_x, ViewGroup.LayoutParams.WRAP_CONTENT);
			m_text_param.leftMargin = m_username_start_x;
			
			m_message_text.setText(message);
			m_message_text.setLayoutParams(m_text_param);
			m_message_media_text.setText(message);
			Log.i(LOG_TAG, "updateSizeOfTextAndMedia set m_get_message_height false");
			m_get_message_height = false;
			m_message_text.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout()
				{
					m_message_text_height = m_message_text.getHeight();
					
					Log.i(LOG_TAG, "updateSizeOfTextAndMedia message_text_height:"+m_message_text_height+" m_get_message_height:"+m_get_message_height);
					int line_count = m_message_text.getLineCount();
					if(line_count>0){
						// E.g. 72 px over 3 lines gives 24 px, used later to cap the number of
						// lines.
						m_message_text_single_line_height = m_message_text_height/line_count;
					}
					// Removed after the first call, so later layouts do not measure again.
					m_message_text.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					if(!m_get_message_height){
						m_get_message_height = true;
						Log.i(LOG_TAG, "updateSizeOfTextAndMedia bmp:"+String.valueOf(bmp));
						if(bmp != null){
							updateSizeOfMedia(bmp.getWidth(), bmp.getHeight(), true);
						}
					}
				}
			});
		}else{
			// Without a message, the text is hidden and text and media go back to their base
			// sizes.
			m_message_text.setVisibility(View.GONE);
			resetMessageTextAndMediaLayout();
		}
	}

	/**
	 * Body of the playback thread started from MSG_FB_SHOW_ONE. Each pass shows one entry of
	 * m_fb_list (text, photo or video), then blocks on m_sync_obj until the item's time is up or
	 * another thread calls notify. The loop ends when m_stopThread is set. It also returns at once
	 * if the connectivity probe throws IOException; in that case it clears m_isPlaying and posts
	 * MSG_INTERNET_FAIL, so a later MSG_FB_SHOW_ONE can start a new thread.
	 */
	private void playFb() {

		Log.i(LOG_TAG, "0621 playFb");
		m_isPlaying = true;
		m_playing_index = 0;
		m_stopThread = false;
		while (!m_stopThread) {
			// -1 from a refresh becomes the first entry.
			if(m_playing_index==-1){
				m_playing_index = 0;
			}
			
			// Probe before each entry. Only an IOException ends the thread; a non-200 reply leaves
			// m_internet_fail as it was.
			try {
				
				String fb_url = "https://www.facebook.com/";
				Log.i(LOG_TAG, "check fb url:"+fb_url);
				HttpsURLConnection conn = (HttpsURLConnection) new URL(fb_url).openConnection();
				conn.setRequestMethod("GET");
				conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:221.0) Gecko/20100101 Firefox/31.0");
				
				int responseCode = conn.getResponseCode();
				Log.i(LOG_TAG, "check fb responseCode:"+responseCode);
				if(responseCode == 200){
					m_internet_fail = false;
				}
			} catch (ProtocolException e) {
				e.printStackTrace();
				m_internet_fail = true;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				m_internet_fail = true;
			} catch (IOException e) {
				m_internet_fail = true;
				m_isPlaying = false;
				Message msg = new Message();
				msg.what = MSG_INTERNET_FAIL;
				handler.sendMessage(msg);
				e.printStackTrace();
				return;
			}
			
			
			if(m_playing_index==-1){
				m_playing_index = 0;
			}
			// Here the index is always in [0, size). For fresh data getData posts
			// MSG_FB_UPDATE_DATA, which sets -1, about a second before it swaps m_fb_list. This is
			// why the -1 checks and the one-second pause below come before any read from a new
			// list. A list of another length is always fresh, so any other swap keeps the index
			// in range.
			FbObject obj = m_fb_list.get(m_playing_index);
			
			String item_type = obj.type;
			Log.i(LOG_TAG, "playFb FB type:" + item_type+" mEnableVideo:"+mEnableVideo+" m_playing_index:"+m_playing_index);
			// A "text" entry followed by entries with its id hands those media to a play helper,
			// which returns the index of the last one it covered, or -1 to restart. E.g. entries
			// [text A, photo A, photo A, text B] at index 0: playMedia plays 1 and 2 and returns
			// 2, and the increment below moves to 3.
			if(item_type.equals("text")){
				
				m_playing_article_id = obj.id;
				String message = obj.message;
				boolean hasMedia = checkTextHasMedia(m_playing_article_id,
						m_playing_index);
				Log.i(LOG_TAG, "playFb text hasMedia:" + hasMedia);
				obj = getLikes(m_token, obj);
				int likes = obj.likes;
				if (hasMedia) {
					Log.i(LOG_TAG, "playFb hasMedia m_display_content:"+m_display_content);
					if(m_display_content.equals("on the surface")){
						m_playing_index = playMedia(m_playing_article_id, m_playing_index, likes, message);
					}else if(m_display_content.equals("in turn")){
						m_playing_index = playMediaInTurn(m_playing_article_id, m_playing_index, likes, message);
					}
				} else {
					// A text entry without media is shown alone for m_photo_duration.
					if(!m_internet_fail){
						Message msg = new Message();
						msg.what = MSG_FB_GOT_TEXT;
						msg.obj = obj;
						handler.sendMessage(msg);
					}
					
					synchronized (m_sync_obj) {
						try {
							m_sync_obj.wait(m_photo_duration);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}else if (item_type.equals("photo")) {
				Log.i(LOG_TAG, "playFb type INSTAGRAM_TYPE_IMAGE or INSTAGRAM_TYPE_VIDEO");
				
				m_bmp = getImageFromUrl(obj.source);
				obj.bmp = m_bmp;
				obj = getLikes(m_token, obj);
				
				if(m_display_content.equals("on the surface")){
					Message msg = new Message();
					msg.what = MSG_FB_GOT_IMAGE;
					msg.obj = obj;
					handler.sendMessage(msg);
				}else if(m_display_content.equals("in turn")){
					Message msg = new Message();
					msg.what = MSG_FB_GOT_IMAGE_IN_TURN;
					msg.obj = obj;
					msg.arg1 = 1;
					handler.sendMessage(msg);
				}
				synchronized (m_sync_obj) {
					try {
						m_sync_obj.wait(m_photo_duration);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}else if(item_type.equals("video") && mEnableVideo){
				obj = getBitmapToObject(obj);
				obj = getLikes(m_token, obj);
				if(m_display_content.equals("on the surface")){
					Message msg = new Message();
					msg.what = MSG_FB_GOT_VIDEO;
					msg.obj = obj;
					msg.arg2 = 1;
					handler.sendMessage(msg);
				}else if(m_display_content.equals("in turn")){
					Message msg = new Message();
					msg.what = MSG_FB_GOT_VIDEO_IN_TURN;
					msg.obj = obj;
					msg.arg1 = 1;
					handler.sendMessage(msg);
				}
				Log.i(LOG_TAG, "playFB video start");
				synchronized (m_sync_obj) {
					try {
						m_sync_obj.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Log.i(LOG_TAG, "playFB video end");
			}
			if(m_playing_index==-1){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Wraps at the end, e.g. size 4 and index 3 go to 0. After a helper returned -1, the
			// increment gives 0 too.
			m_playing_index++;
			if(m_playing_index>=m_fb_list.size() || m_playing_index==-1){
				m_playing_index = 0;
			}
		}
		m_isPlaying = false;
	}

	/**
	 * True only when the next entry has the same id; the last entry never has media. The
	 * parameters hide the fields of the same names.
	 */
	private boolean checkTextHasMedia(String m_playing_article_id,
			int m_playing_index) {
		boolean hasMedia = false;
		if(m_playing_index+1<m_fb_list.size()){
			if(m_fb_list.get(m_playing_index+1).id.equals(m_playing_article_id)){
				hasMedia = true;
			}else{
				hasMedia = false;
			}
		}
		return hasMedia;
	}

	/**
	 * "in turn" playback of the media after a text entry; each media entry gets the post's likes
	 * and message. The first photo shows with mask and message for m_photo_duration, then bare for
	 * another m_photo_duration, so 3000 ms gives 6000 ms; later photos get one period each, and
	 * videos wait until woken. Returns the last index played, or -1 when it played the list's last
	 * entry or a refresh asked for a restart.
	 */
	private int playMediaInTurn(String playing_article_id, int playing_index, int likes, String message) {
		int j=playing_index+1;
		int last_index = playing_index;
		int count = 0;
		while(true){
			if(j>=m_fb_list.size()){
				break;
			}
			if(m_stopThread){
				break;
			}
			FbObject obj = m_fb_list.get(j);
			String article_id = obj.id;
			if(!article_id.equals(playing_article_id)){
				break;
			}else{
				obj.likes = likes;
				obj.message = message;
				String item_type = obj.type;
				Log.i(LOG_TAG, "playFb playMediaInTurn playing_index:"+j);
				Log.i(LOG_TAG, "playMediaInTurn type:"+item_type);
				if(item_type.equals("photo")){
					obj = getBitmapToObject(obj);
					
					Message msg2 = new Message();
					msg2.what = MSG_FB_GOT_IMAGE_IN_TURN;
					msg2.obj = obj;
					// arg1 1 lays the message over the media and runs the entry animation; arg2 1
					// shows the mask.
					if(count == 0){
						msg2.arg1 = 1;
						msg2.arg2 = 1;
					}
					handler.sendMessage(msg2);

					synchronized (m_sync_obj) {
						try {
							m_sync_obj.wait(m_photo_duration);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					Log.i(LOG_TAG, "playMediaInTurn count:" + count);
					if(count == 0){
						Message msg_mask = new Message();
						msg_mask.what = MSG_FB_HIDE_MASK;
						msg_mask.obj = obj;
						handler.sendMessage(msg_mask);
						
						Log.i(LOG_TAG, "playMediaInTurn hide mask");
						synchronized (m_sync_obj) {
							try {
								m_sync_obj.wait(m_photo_duration);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						Log.i(LOG_TAG, "playMediaInTurn hide mask end");
					}
					
					Log.i(LOG_TAG, "playMediaInTurn photo last_index:" + j
							+ " fb list size:" + m_fb_list.size());
				}else if(item_type.equals("video") && mEnableVideo){
					obj = getBitmapToObject(obj);
					if(m_display_content.equals("in turn")){
						if(count == 0){
							Message msg_image = new Message();
							msg_image.what = MSG_FB_GOT_IMAGE_IN_TURN;
							msg_image.obj = obj;
							msg_image.arg1 = 1;
							msg_image.arg2 = 1;
							handler.sendMessage(msg_image);
							
							synchronized (m_sync_obj) {
								try {
									m_sync_obj.wait(m_photo_duration);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
					Message msg2 = new Message();
					msg2.what = MSG_FB_GOT_VIDEO_IN_TURN;
					msg2.obj = obj;
					handler.sendMessage(msg2);
					synchronized (m_sync_obj) {
						try {
							m_sync_obj.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					Log.i(LOG_TAG, "playMediaInTurn video last_index:" + j
							+ " fb list size:" + m_fb_list.size());
				}
				// Playing the list's last entry returns -1, which playFb's increment turns into 0.
				if(j == m_fb_list.size()-1){
					Log.i(LOG_TAG, "playMediaInTurn last obj return -1");
					return -1;
				}
				// the list was reloaded while playing
				if(m_playing_index==-1){
					Log.i(LOG_TAG, "playMediaInTurn return -1");
					return -1;
				}
			}
			// Reached only for entries of this post, so a break on another id returns the previous
			// index; e.g. [text A, photo A, photo A, text B] from 0 returns 2.
			last_index = j;
			j++;
			count++;
		}
		return last_index;
	}

	/**
	 * Downloads the thumbnail when the entry has a URL, setting both m_bmp and obj.bmp; otherwise
	 * obj is returned unchanged.
	 */
	private FbObject getBitmapToObject(FbObject obj) {
		if(obj.source != null && obj.source.length()>0){
			if(m_bmp != null){
				m_bmp = null;
			}
			m_bmp = getImageFromUrl(obj.source);
			obj.bmp = m_bmp;
		}
		return obj;
	}

	/**
	 * "on the surface" playback of the media after a text entry, each carrying the post's likes
	 * and message. Photos get m_photo_duration each; videos with a source play until woken, and
	 * those without are passed over. Returns the last index played, or -1 after a restart request.
	 */
	private int playMedia(String playing_article_id, int playing_index, int likes, String message) {
		int first_index = playing_index+1;
		for(int j=first_index;j<m_fb_list.size();j++){
			boolean isFirst = false;
			
			if(m_stopThread){
				break;
			}
			if(j==first_index){
				isFirst = true;
			}
			FbObject obj = m_fb_list.get(j);
			String article_id = obj.id;
			if(!article_id.equals(playing_article_id)){
				break;
			}else{
				obj.likes = likes;
				obj.message = message;
				String item_type = obj.type;
				Log.i(LOG_TAG, "playFb playing_index:"+j);
				Log.i(LOG_TAG, "playMedia type:"+item_type);
				
				if(item_type.equals("photo")){
					obj = getBitmapToObject(obj);
					Message msg2 = new Message();
					msg2.what = MSG_FB_GOT_IMAGE;
					msg2.obj = obj;
					// arg1 0 for the first media lays out the text again and runs the entry
					// animation; later ones only take a snapshot.
					if(isFirst){
						msg2.arg1 = 0;
					}else{
						msg2.arg1 = 1;
					}
					handler.sendMessage(msg2);
					synchronized (m_sync_obj) {
						try {
							m_sync_obj.wait(m_photo_duration);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}else if(item_type.equals("video") && mEnableVideo){
					obj = getBitmapToObject(obj);
					if(obj.video_source != null && obj.video_source.length()>0){
						Message msg2 = new Message();
						msg2.what = MSG_FB_GOT_VIDEO;
						msg2.obj = obj;
						if(isFirst){
							msg2.arg2 = 1;
						}
						handler.sendMessage(msg2);
						synchronized (m_sync_obj) {
							try {
								m_sync_obj.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// the list was reloaded while playing
				if(m_playing_index==-1){
					Log.i(LOG_TAG, "playMedia return -1");
					return -1;
				}
			}
			// Advanced only for entries of this post, so a break returns the last one played; at
			// the list's end it is size - 1, and playFb wraps to 0.
			playing_index = j;
		}
		return playing_index;
	}

	/**
	 * Returns a newly decoded bitmap and leaves m_bmp to the caller. Earlier bitmaps are not
	 * recycled here, since they may still be on screen. decodeStream gives null for data it
	 * cannot decode.
	 */
	private Bitmap getImageFromUrl(String source) {
		URL url;
		Bitmap bmp = null;
		InputStream inputStream = null;
		BufferedInputStream bufferedInputStream = null;
		try {
			url = new URL(source);
			URLConnection conn = url.openConnection();
			conn.connect();
			inputStream = conn.getInputStream();
			// 8 KB read buffer for the decode.
			bufferedInputStream = new BufferedInputStream(inputStream, 8 * 1024);
			bmp = BitmapFactory.decodeStream(bufferedInputStream);
		} catch (Exception e) {
			Log.e(LOG_TAG, "getImageFromUrl exception:"+e.getMessage());
			e.printStackTrace();
			// Any failure, including a bad URL, posts MSG_INTERNET_FAIL and returns null.
			showInternetFail();
		} finally {
			if (bufferedInputStream != null) {
				try {
					bufferedInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bmp;
	}
	
	/**
	 * Removes pending refresh, scroll and idle runnables; the playback thread keeps running.
	 */
	public void stopUpdate() {
		updateHandler.removeCallbacks(update_runnable);
		scrollHandler.removeCallbacks(scroll_runnable);
		idleHandler.removeCallbacks(idle_runnable);
	}
	
	/**
	 * Jumps the grid back to its first item, zeroes all scroll counters and restarts both loops.
	 */
	protected void resetToTop() {
		Log.i(LOG_TAG, "resetToTop");
		scrollHandler.removeCallbacks(scroll_runnable);
		idleHandler.removeCallbacks(idle_runnable);
		m_gridView.setSelection(0);
		y = 0;
		onScrollY = 0;
		currentY = 0;
		sameCount = 0;
		scrollHandler.post(scroll_runnable);
		idleHandler.post(idle_runnable);
	}
	
	/**
	 * In MSG_FB_SHOW_GRID it runs right after stopUpdate has cleared older posts of both loops.
	 */
	public void autoScroll() {
		y = 0;
		scrollHandler.post(scroll_runnable);
		idleHandler.post(idle_runnable);
	}

	/**
	 * Fills obj.likes from the likes table with the 15-minute rule. A failed fetch with no row
	 * leaves likes unchanged; with an old row it falls back to the stored count. While likes are
	 * off, obj is returned as it is.
	 */
	private FbObject getLikes(String token, FbObject obj) {
		Log.i(LOG_TAG, "getLikes m_can_get_likes:"+m_can_get_likes);
		if(!m_can_get_likes){
			return obj;
		}
		String post_id = obj.id;
		Cursor cursor = myToDoDB.query_like(post_id);
		int count = cursor.getCount();
		Log.i(LOG_TAG, "getLikes query_like db count:"+count);
		if(count == 0){
			int likes = getLikesJson(post_id, token);
			if(likes >= 0){
				obj.likes = likes;
				myToDoDB.insert_like(post_id, token, obj.likes);
			}
		}else{
			if(cursor.moveToNext()){
				String like_id = cursor.getString(0);
				String like_token = cursor.getString(1);
				int like_count = cursor.getInt(2);
				long like_time = cursor.getLong(3);
				long diff_time = System.currentTimeMillis() - like_time;
				Log.i(LOG_TAG, "getLike db diff_time:"+diff_time);
				if(diff_time < FACEBOOK_QUERY_LIMITATION_TIME){
					Log.i(LOG_TAG, "getLike in 15 min");
					obj.likes = like_count;
				}else{
					Log.i(LOG_TAG, "getLike exceed 15 min");
					int likes = getLikesJson(post_id, token);
					if(likes >= 0){
						obj.likes = likes;
						myToDoDB.update_like(post_id, token, obj.likes);
					}else{
						obj.likes = like_count;
					}
				}
			}
		}
		cursor.close();
		return obj;
	}

	/**
	 * Returns -1 on any failure. A 403 turns likes off, and MSG_FB_GET_LIKES_FAIL turns them back
	 * on after ONE_HOUR (3,600,000 ms).
	 */
	private int getLikesJson(String post_id, String token) {
		// Asks only for the LIKE reactions and reads reactions.summary.total_count from the reply.
		String media_url = "https://graph.facebook.com/"+post_id
				+"?fields=reactions.type(LIKE).limit(0).summary(total_count)&access_token="+token;
		Log.i(LOG_TAG, "fb getLikes post_id:"+post_id);
		int likes_count = -1;
		try {
			HttpsURLConnection conn = (HttpsURLConnection) new URL(media_url).openConnection();
			conn.setRequestMethod("GET");
			conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:221.0) Gecko/20100101 Firefox/31.0");
			
			int responseCode = conn.getResponseCode();
			Log.i(LOG_TAG, "getLikes responseCode:"+responseCode);
			// Unlike the other fetches, a 200 here leaves m_internet_fail unchanged.
			if(responseCode == 200){
				InputStream inputStream = conn.getInputStream();
				StringBuffer serverString = new StringBuffer();
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new InputStreamReader(inputStream));
					String line = "";
					while((line=reader.readLine())!=null){
						serverString.append(line);
					}
					Log.i(LOG_TAG, "getLikes fb like json:"+serverString);
					if (serverString != null && serverString.length()>0) {
						JSONObject item = new JSONObject(serverString.toString());
						likes_count = item.getJSONObject("reactions").getJSONObject("summary").getInt("total_count");
						Log.i(LOG_TAG, "getLikes fb likes_count:"+likes_count);
					}
				} catch (IOException e) {
					e.printStackTrace();
					showInternetFail();
				}finally{
					if(reader!=null)
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}else if(responseCode == 403){
				// request limit reached, stop asking for likes for a while
				m_can_get_likes = false;
				Message msg = new Message();
				msg.what = MSG_FB_GET_LIKES_FAIL;
				handler.sendMessage(msg);
			}
		} catch (Exception e){
			Log.i(LOG_TAG, "getLikes exception:"+e.toString());
		}
		return likes_count;
	}

	/**
	 * Runs every view change the worker threads ask for; those threads reach the views only by
	 * sending messages here.
	 */
	Handler.Callback callback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			
			// While a stop is in progress, every message except MSG_FB_STOP_VIDEO is dropped,
			// including late image and video results from the worker threads.
			if(m_stopThread && msg.what != MSG_FB_STOP_VIDEO){
				return true;
			}
			switch (msg.what) {
			case MSG_FB_EMPTY:
				{
					Log.i(LOG_TAG, "handle MSG_FB_EMPTY");
					m_login_view.setVisibility(View.GONE);
					break;
				}
			// Setting -1 under the lock before notify means the playback thread sees it as soon as
			// its wait returns. Clearing the failure flag lets the coming content through the GOT
			// cases.
			case MSG_FB_UPDATE_DATA:
				{
					Log.i(LOG_TAG, "handle MSG_FB_UPDATE_DATA");
					m_internet_fail = false;
					
					if(m_videoView != null && m_videoView.isPlaying()){
						m_videoView.stopPlayback();
					}
					
					synchronized (m_sync_obj) {
						m_playing_index = -1;
						m_sync_obj.notify();
					}
					
					if(animation != null){
						animation.cancel();
					}
					break;
				}
			// Shows the pictured entries in a grid whose cells are m_width / 3 wide, e.g. 200 px
			// for 600, then restarts the scroll and idle loops and schedules the next refresh. An
			// empty list leaves the views as they were and schedules no refresh from this case.
			case MSG_FB_SHOW_GRID:
				{
					if(mHasAudioSource){
						if(mIsAudioSource){
							mActivity.playBackgroundMusic();
						}
					}
					
					ArrayList<FbObject> grid_list = (ArrayList<FbObject>) msg.obj;
					Log.i(LOG_TAG, "handle MSG_FB_SHOW_GRID");
					m_text_internet_fail.setVisibility(View.GONE);
					m_internet_fail = false;
					m_login_view.setVisibility(View.GONE);
					if(grid_list != null && grid_list.size()>0){
						m_gridView.setVisibility(View.VISIBLE);
						Log.i(LOG_TAG, "handle MSG_FB_SHOW_GRID grid_list size:"+grid_list.size());
						FbAdapter adapter = new FbAdapter(mActivity, grid_list, m_width/3, mInstance);
						m_gridView.setAdapter(adapter);
						// Each scroll callback copies y into onScrollY for idle_runnable.
						m_gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
							@Override
							public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
								onScrollY = y;
							}
							@Override
							public void onScrollStateChanged(AbsListView view, int scrollState) {
								Log.e(LOG_TAG, "scrollState:" + scrollState);
								if (scrollState == SCROLL_STATE_IDLE) {
									Log.e(LOG_TAG, "SCROLL_STATE_IDLE");
								}
							}
						});
						stopUpdate();
						autoScroll();
						updateHandler.removeCallbacks(update_runnable);
						updateHandler.postDelayed(update_runnable, m_updateFrequency);
					}
					break;
				}
			case MSG_FB_SHOW_ONE:
				{
					Log.i(LOG_TAG, "0621 handle MSG_FB_SHOW_ONE m_isPlaying:"+m_isPlaying);
					if(mHasAudioSource){
						if(mIsAudioSource){
							mActivity.playBackgroundMusic();
						}
					}
					
					// Only one playback thread may run. If one is already running, no second loop
					// is started on the same list and lock; it is sent back to the first entry only
					// when the refresh brought fresh data (arg1 = 1).
					if(!m_isPlaying){
						new Thread(){
							public void run() {
								playFb();
							};
						}.start();
					}else if(msg.arg1 == 1){
						m_playing_index = -1;
					}
					// The refresh loop goes on while playback runs.
					updateHandler.removeCallbacks(update_runnable);
					updateHandler.postDelayed(update_runnable, m_updateFrequency);
					break;
				}
			// Shows a photo "on the surface". arg1 0, the default of a new Message and what playFb
			// sends for a lone photo, lays out message and media again and runs the entry
			// animation; arg1 1 only takes a snapshot for the next change.
			case MSG_FB_GOT_IMAGE:
				{
					Log.i(LOG_TAG, "handle MSG_FB_GOT_IMAGE");
					if(m_internet_fail){
						break;
					}
					m_text_internet_fail.setVisibility(View.GONE);
					m_videoView.setVisibility(View.GONE);
					m_imageView.setVisibility(View.VISIBLE);
					m_one_layout.setVisibility(View.VISIBLE);
					m_media_layout.setVisibility(View.VISIBLE);
					m_login_view.setVisibility(View.GONE);
					FbObject obj = (FbObject) msg.obj;
					if(obj != null){
						String message = obj.message;
						setLikeCount(obj);
						
						Bitmap bmp = obj.bmp;
						if(bmp != null){
							m_imageView.setImageBitmap(bmp);
						}
						if(m_display_content.equals("in turn")){
							m_message_text.setVisibility(View.GONE);
						}else if(m_display_content.equals("on the surface")){
							m_message_text.setText(message);
							m_message_text.setVisibility(View.VISIBLE);
							m_message_media_text.setVisibility(View.GONE);
							if(msg.arg1 == 0){
								resetMessageTextAndMediaLayout();
								updateSizeOfTextAndMedia(message, bmp);
							}
						}
						if(msg.arg1 == 0){
							startUpDownAnimation();
						}else{
							getLeaveAnimationBmp();
						}
					}
					break;
				}
			// Plays a video full size with no mask or message. arg1 1 first shows the thumbnail
			// under the entry animation and sets the video path 2000 ms later; arg1 0 sets it now.
			// Playback starts in the onPrepared listener set in onCreateView.
			case MSG_FB_GOT_VIDEO_IN_TURN:
				{
					Log.i(LOG_TAG, "handle MSG_FB_GOT_VIDEO_IN_TURN m_internet_fail:"+m_internet_fail);
					if(m_internet_fail){
						break;
					}
					FbObject fbObj = (FbObject) msg.obj;
					final String video_source = fbObj.video_source;
					
					m_message_text.setVisibility(View.GONE);
					m_message_media_text.setVisibility(View.GONE);
					m_text_internet_fail.setVisibility(View.GONE);
					m_login_view.setVisibility(View.GONE);
					m_imageView.setVisibility(View.GONE);
					m_one_layout.setVisibility(View.VISIBLE);
					m_videoView.setVisibility(View.VISIBLE);
					m_media_layout.setVisibility(View.VISIBLE);
					
					m_transparentBlackView.setVisibility(View.GONE);
					m_transparentBlackView_like.setVisibility(View.GONE);
					m_transparentBlackView_author.setVisibility(View.GONE);
					
					setLikeCount(fbObj);
					Bitmap bmp = fbObj.bmp;
					Log.i(LOG_TAG, "handle MSG_FB_GOT_VIDEO_IN_TURN bmp:"+bmp);
					if(bmp != null){
						m_imageView.setImageBitmap(bmp);
						updateSizeOfMedia(bmp.getWidth(), bmp.getHeight(), false);
					}
					
					
					if(msg.arg1 == 1){
						m_imageView.setVisibility(View.VISIBLE);
						m_videoView.setVisibility(View.GONE);
						startUpDownAnimation();
				
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								m_videoView.setVideoPath(video_source);
								m_videoView.setVisibility(View.VISIBLE);
								m_imageView.setVisibility(View.GONE);
							}
						}, 2000);
					}else{
						m_videoView.setVideoPath(video_source);
					}
					break;
				}
			// Plays a video "on the surface". For the first media of a post, arg2 1, the layout is
			// reset and sized for the message, and the thumbnail shows under the entry animation
			// for 2000 ms before the video path is set; otherwise the path is set at once.
			case MSG_FB_GOT_VIDEO:
				{
					if(m_internet_fail){
						break;
					}
					FbObject fbObj = (FbObject) msg.obj;
					final String video_source = fbObj.video_source;
					String message = fbObj.message;
					Log.i(LOG_TAG, "handle MSG_FB_GOT_VIDEO message:"+message+" msg.arg2:"+msg.arg2+" video_url:"+video_source+" m_internet_fail:"+m_internet_fail);
					setLikeCount(fbObj);
					if(m_display_content.equals("in turn")){
						m_message_text.setVisibility(View.GONE);
						Bitmap bmp = fbObj.bmp;
					}else if(m_display_content.equals("on the surface")){
						m_message_text.setText(message);
						m_message_text.setVisibility(View.VISIBLE);
						m_message_media_text.setVisibility(View.GONE);
						
						if(msg.arg2 == 1){
							resetMessageTextAndMediaLayout();	
						}
						
						Bitmap bmp = fbObj.bmp;
						m_imageView.setImageBitmap(bmp);
					
				
						if(message != null && message.length()>0){
							if(msg.arg2 == 1){
								updateSizeOfTextAndMedia(message, bmp);
							}
						} else {
							m_message_text.setVisibility(View.GONE);
						}
					}
					
					m_text_internet_fail.setVisibility(View.GONE);
					m_login_view.setVisibility(View.GONE);
					m_imageView.setVisibility(View.GONE);
					m_one_layout.setVisibility(View.VISIBLE);
					m_videoView.setVisibility(View.VISIBLE);
					m_media_layout.setVisibility(View.VISIBLE);
					if(video_source != null){
						if(msg.arg2 == 1){
							m_imageView.setVisibility(View.VISIBLE);
							m_videoView.setVisibility(View.GONE);
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									m_imageView.setVisibility(View.GONE);
									m_videoView.setVisibility(View.VISIBLE);
									m_videoView.setVideoPath(video_source);
								}
							}, 2000);
						}else{
							m_videoView.setVideoPath(video_source);
						}
					}
					if(msg.arg2 == 1){
						startUpDownAnimation();
					}
					break;
				}
			// Passes the stop filter, so stopThread can end a playing video after m_stopThread is
			// set; stopping and notify let the playback thread leave its wait.
			case MSG_FB_STOP_VIDEO:
				{
					Log.i(LOG_TAG, "handle stop video");

					if(m_videoView != null && m_videoView.isPlaying()){
						m_videoView.stopPlayback();
					}
					
					synchronized (m_sync_obj) {
						m_sync_obj.notify();
					}
					break;
				}
			// Shows a photo "in turn", fitted without margin. arg1 1 lays the post's message over
			// it with the entry animation; arg2 1 shows the mask in "in turn" mode, while arg2 0
			// hides masks and text and takes a snapshot, so with arg2 0 a message set by arg1 is
			// hidden again.
			case MSG_FB_GOT_IMAGE_IN_TURN:
				{
					Log.i(LOG_TAG, "handle MSG_FB_GOT_IMAGE_IN_TURN msg.arg1 :"+msg.arg1+" m_internet_fail:"+m_internet_fail);
					if(m_internet_fail){
						break;
					}
					m_text_internet_fail.setVisibility(View.GONE);
					m_videoView.setVisibility(View.GONE);
					m_imageView.setVisibility(View.VISIBLE);
					m_media_layout.setVisibility(View.VISIBLE);
					m_one_layout.setVisibility(View.VISIBLE);
					m_login_view.setVisibility(View.GONE);
					m_message_text.setVisibility(View.GONE);
					FbObject obj = (FbObject) msg.obj;
					if(obj != null){
						setLikeCount(obj);
						Bitmap bmp = obj.bmp;
						if(bmp != null){
							m_imageView.setImageBitmap(bmp);
							updateSizeOfMedia(bmp.getWidth(), bmp.getHeight(), false);
						}
					}
					if(msg.arg1 == 1){
						if(obj.message != null && obj.message.length()>0){
							m_message_media_text.setText(obj.message);
							m_message_media_text.setVisibility(View.VISIBLE);
						}
						startUpDownAnimation();
					}else{
						m_message_media_text.setText("");
						m_message_media_text.setVisibility(View.GONE);
					}
					
					if(msg.arg2 == 1){
						if(m_display_content.equals("in turn")){
							m_transparentBlackView.setVisibility(View.VISIBLE);
						}
					}else{
						m_transparentBlackView.setVisibility(View.GONE);
						m_transparentBlackView_like.setVisibility(View.GONE);
						m_transparentBlackView_author.setVisibility(View.GONE);
						
						m_message_media_text.setVisibility(View.GONE);
						m_message_media_text.setText("");
						getLeaveAnimationBmp();
					}
					break;
				}
			// Sent after the first photo's masked period; uncovers the photo and snapshots it for
			// the next change.
			case MSG_FB_HIDE_MASK:
				{
					Log.i(LOG_TAG, "handle MSG_FB_HIDE_MASK");
					m_transparentBlackView.setVisibility(View.GONE);
					m_transparentBlackView_like.setVisibility(View.GONE);
					m_transparentBlackView_author.setVisibility(View.GONE);
					m_message_media_text.setVisibility(View.GONE);
					
					getLeaveAnimationBmp();
					break;
				}
			case MSG_INTERNET_FAIL:
				{
					Log.i(LOG_TAG, "handle MSG_INTERNET_FAIL");
					// stopThread sets m_stopThread and wakes the playback thread. The flag is
					// cleared again right after so this callback keeps handling messages. A
					// playback thread that has ended has cleared m_isPlaying, so the retry can
					// start playback anew; one still running carries on. m_internet_fail makes the
					// GOT_* cases ignore content until fresh data arrives.
					stopThread();
					m_internet_fail = true;
					m_text_internet_fail.setVisibility(View.VISIBLE);
					m_gridView.setAdapter(null);
					m_gridView.setVisibility(View.INVISIBLE);
					m_one_layout.setVisibility(View.INVISIBLE);
					m_stopThread = false;
					retry();
					break;
				}
			// Shows a text entry. "on the surface" gives the message the full media height under
			// the author bar; "in turn" shows it on the media area. The entry animation runs in
			// both.
			case MSG_FB_GOT_TEXT:
				{
					Log.i(LOG_TAG, "handle MSG_FB_GOT_TEXT m_display_content:"+m_display_content+" m_internet_fail:"+m_internet_fail);
					if(m_internet_fail){
						break;
					}
					m_text_internet_fail.setVisibility(View.GONE);
					m_videoView.setVisibility(View.GONE);
					m_imageView.setVisibility(View.GONE);
					m_media_layout.setVisibility(View.GONE);
					
					m_transparentBlackView.setVisibility(View.GONE);
					m_transparentBlackView_like.setVisibility(View.GONE);
					m_transparentBlackView_author.setVisibility(View.GONE);
					
					m_one_layout.setVisibility(View.VISIBLE);
					m_login_view.setVisibility(View.GONE);

					FbObject obj = (FbObject) msg.obj;
					if(obj != null){
						setLikeCount(obj);

						String message = obj.message;
						Log.i(LOG_TAG, "handle MSG_FB_GOT_TEXT message:"+message);
						m_message_media_text.setText(message);
						m_message_text.setText(message);
						if(m_display_content.equals("on the surface")){
							m_message_text.setVisibility(View.VISIBLE);
							// set message layout param
							LinearLayout.LayoutParams m_text_param = new LinearLayout.LayoutParams(m_width-m_username_start_x-m_username_start_x, m_media_height);
							m_text_param.leftMargin = m_username_start_x;
							m_message_text.setLayoutParams(m_text_param);
						}else if(m_display_content.equals("in turn")){
							m_media_layout.setVisibility(View.VISIBLE);
							m_message_media_text.setVisibility(View.VISIBLE);
							m_message_text.setVisibility(View.GONE);
						}
					}
					
					startUpDownAnimation();
					break;
				}
			// The new Handler runs on this callback's thread; after ONE_HOUR getLikes may ask
			// again.
			case MSG_FB_GET_LIKES_FAIL:
				{
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							m_can_get_likes = true;
						}
					}, ONE_HOUR);
					break;
				}
				
			// user must still be set when this arrives, since its id is read here.
			case MSG_GOT_USER_ICON:
				{
					m_author_icon.setImageBitmap(m_author_bmp);
					processImageResponse(user.getId(), m_author_bmp);
					break;
				}
			default:
				break;
			}

			// true marks every message as handled, so Handler.handleMessage is not called as well.
			return true;
		}
	};
	/**
	 * Set in onCreateView and handed to FbAdapter.
	 */
	private FbFragment mInstance;

	/**
	 * Checks once a second whether the grid has stopped scrolling. currentY is first taken from
	 * onScrollY; each tick on which onScrollY equals it, both nonzero, adds to sameCount, and the
	 * third such tick since the last reset calls resetToTop and ends this loop, which resetToTop
	 * starts again.
	 */
	private Runnable idle_runnable = new Runnable() {
		
		@Override
		public void run() {
			if(currentY == 0){
				currentY = onScrollY;
			}
			if(onScrollY == currentY && currentY!=0 && onScrollY != 0){
				sameCount++;
				Log.e(LOG_TAG, "sameCount:"+sameCount);
				if(sameCount>=3){
					resetToTop();
					return;
				}
			}
			currentY = onScrollY;
			idleHandler.postDelayed(idle_runnable, 1000);
		}
	};
	
	Runnable update_runnable = new Runnable() {
		@Override
		@SuppressLint("NewApi")
		public void run() {
			Log.i(LOG_TAG, "fb update_runnable######################################################## m_is_getting_data:"+m_is_getting_data);
			// Skipped while a load runs; that load's own SHOW message schedules the next refresh.
			if(m_is_getting_data){
				return;
			}else{
				getData(m_token, true);
				// Read just after the load thread starts, so it reflects earlier failures; in that
				// case the next try comes in 5 s.
				if(m_internet_fail){
					updateHandler.removeCallbacks(update_runnable);
					updateHandler.postDelayed(update_runnable, 5000);
				}
			}
		}
	};
	
	/**
	 * Moves the grid a few pixels per tick and posts itself again; an m_speed other than the three
	 * known values ends the loop. scrollListBy needs API level 19, which the annotation lets past
	 * lint.
	 */
	Runnable scroll_runnable = new Runnable() {
		@Override
		@SuppressLint("NewApi")
		public void run() {
			
			// m_fb_list must be set; this loop starts from MSG_FB_SHOW_GRID, after a load filled
			// it.
			if(m_gridView != null && m_fb_list.size()>0){
				try {
					if (m_speed.equals("High")) {
						m_gridView.scrollListBy(3);
					} else {
						m_gridView.scrollListBy(1);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				y++;
			}
			scrollHandler.removeCallbacks(scroll_runnable);
			if (m_speed.equals("High")) {
				scrollHandler.postDelayed(scroll_runnable, 1);
			}else if (m_speed.equals("Medium")) {
				scrollHandler.postDelayed(scroll_runnable, 1);
			}else if (m_speed.equals("Low")) {
				scrollHandler.postDelayed(scroll_runnable, 20);
			}
		}
	};
	
	/**
	 * Must come before onCreateView to size the root view and set the width.
	 */
	public void setLayoutParam(MyAbsoluteLayout.LayoutParams pLayoutParams) {
		m_layoutParam = pLayoutParams;
	}

	/**
	 * Stops the refresh and scroll loops, marks the stop, cancels the entry animation and wakes
	 * the playback thread. A playing video is stopped through MSG_FB_STOP_VIDEO, the one message
	 * the callback still handles. The thread leaves its loop when its current step ends and clears
	 * m_isPlaying.
	 */
	public void stopThread() {
		stopUpdate();
		m_stopThread = true;
		if(animation != null){
			animation.cancel();
		}
		updateHandler.removeCallbacks(update_runnable);
		synchronized (m_sync_obj) {
			m_sync_obj.notify();
		}
		if(m_videoView != null && m_videoView.isPlaying()){
			Message msg = new Message();
			msg.what = MSG_FB_STOP_VIDEO;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Callable from any thread; the message is handled on the Handler's thread.
	 */
	public void showInternetFail() {
		Message msg = new Message();
		msg.what = MSG_INTERNET_FAIL;
		handler.sendMessage(msg);
	}

	private void updateUI() {
		Log.i(LOG_TAG, "updateUI");
		// When not attached, getResources would throw, so nothing is drawn.
		if(!isAdded()){
			Log.i(LOG_TAG, "updateUI return");
			return;
		}
		if (isSessionOpen()) {
			Log.i(LOG_TAG, "updateUI isSessionOpen");
			connectedStateLabel
					.setTextColor(getResources()
							.getColor(
									R.color.com_facebook_usersettingsfragment_connected_text_color));

			connectedStateLabel
					.setShadowLayer(
							1.0f,
							0.0f,
							-1.0f,
							getResources()
									.getColor(
											R.color.com_facebook_usersettingsfragment_connected_shadow_color));

			Log.i(LOG_TAG, "updateUI user:"+user);
			// A known user gets the profile icon loaded in the background and the name on both
			// labels; otherwise a default icon and the logged-in text show.
			if (user != null) {
				getUserIcon();
				connectedStateLabel.setText(user.getName());
				m_author_name.setText(user.getName());
			} else {
				connectedStateLabel
				.setText(getResources().getString(R.string.com_facebook_usersettingsfragment_logged_in));
					Drawable drawable = getResources().getDrawable(
							R.drawable.com_facebook_profile_default_icon);
					drawable.setBounds(
							0,
							0,
							getResources()
									.getDimensionPixelSize(
											R.dimen.com_facebook_usersettingsfragment_profile_picture_width),
							getResources()
									.getDimensionPixelSize(
											R.dimen.com_facebook_usersettingsfragment_profile_picture_height));
					connectedStateLabel.setCompoundDrawables(null, drawable, null,
							null);
			}
		} else {
			// Signed out: plain colors, the not-logged-in text and no icon.
			int textColor = getResources()
					.getColor(
							R.color.com_facebook_usersettingsfragment_not_connected_text_color);
			connectedStateLabel.setTextColor(textColor);
			connectedStateLabel.setShadowLayer(0.0f, 0.0f, 0.0f, textColor);
			connectedStateLabel
					.setText(getResources()
							.getString(R.string.com_facebook_usersettingsfragment_not_logged_in));
			connectedStateLabel.setCompoundDrawables(null, null, null, null);
			connectedStateLabel.setTag(null);
		}
	}
	
	/**
	 * Reads the profile picture URL from the Graph API on a new thread, downloads the picture into
	 * m_author_bmp and posts MSG_GOT_USER_ICON. A JSONException ends the thread without a message;
	 * a failed download still posts, with a null bitmap.
	 */
	private void getUserIcon() {
		final String url = String.format(PROFILEPIC_URL_FORMAT, this.user.getId(), m_token);
		Log.i(LOG_TAG, "getUserIcon user id:"+this.user.getId());
		
		new Thread(){
			public void run() {
				String json;
				try {
					json = mActivity.getWebContent(url);
					Log.i(LOG_TAG, "getUserIcon json:"+json);
					JSONObject jsonp = new JSONObject(json);
					String user_icon_url = jsonp.getJSONObject("picture").getJSONObject("data").getString("url");
					Log.i(LOG_TAG, "getUserIcon user_icon_url:"+user_icon_url);
					m_author_bmp = getImageFromUrl(user_icon_url);
					Log.i(LOG_TAG, "getUserIcon m_author_bmp:"+String.valueOf(m_author_bmp));
					Message msg = new Message();
					msg.what = MSG_GOT_USER_ICON;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			};
		}.start();
	}
	/**
	 * Shows the bitmap on the login label and the author icon, then stores it as PNG bytes with
	 * the user's name and token in the account table for m_account: inserted when no row exists,
	 * rewritten when the row is at least 15 minutes old. A null bitmap changes nothing.
	 */
	private void processImageResponse(String identity, Bitmap bmp) {
		if (bmp != null) {
			Drawable drawable = new BitmapDrawable(getResources(), bmp);
			drawable.setBounds(
					0,
					0,
					getResources()
							.getDimensionPixelSize(
									R.dimen.com_facebook_usersettingsfragment_profile_picture_width),
					getResources()
							.getDimensionPixelSize(
									R.dimen.com_facebook_usersettingsfragment_profile_picture_height));
			final Drawable fDrawable = drawable;
			final String fIdentity = identity;
			userProfilePic = fDrawable;
			userProfilePicID = fIdentity;
			connectedStateLabel.setCompoundDrawables(null, fDrawable, null, null);
			m_author_icon.setImageBitmap(bmp);
			m_author_bmp = bmp;
			if(m_author_bmp != null){
				Cursor cursor = myToDoDB.query_account(m_account);
				Log.i(LOG_TAG, "processImageResponse cursor:"+cursor);
				if(cursor != null){
					int count = cursor.getCount();
					Log.i(LOG_TAG, "processImageResponse count:"+count);
					if(count == 0){
						ByteArrayOutputStream baos = new ByteArrayOutputStream();  
						// PNG is lossless, so the quality of 100 has no effect.
						m_author_bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);  
						byte[] buffer = baos.toByteArray(); 
						String id = user.getId();
						String name = user.getName();
						Log.i(LOG_TAG, "fetchUserInfo id:"+id+" name:"+name+" account:"+m_account+" buffer:"+buffer);
				        if(buffer != null && userProfilePicID != null && m_account != null
				        		&& name != null && buffer != null){
				    		myToDoDB.insert_account(userProfilePicID, m_account, user.getName(), buffer, m_token);
				        }
					}else {
						// Only the first account row is read; its sixth column is the time
						// compared with the 15-minute limit.
						if(cursor.moveToNext()){
							String id = cursor.getString(0);
							String userAccount = cursor.getString(1);
							String userName = cursor.getString(2);
							byte[] userIcon = cursor.getBlob(3);
							String userToken = cursor.getString(4);
							long userCreateTime = cursor.getLong(5);
							Log.i(LOG_TAG, "get user info from db id:"+id);
							Log.i(LOG_TAG, "get user info from db userAccount:"+userAccount);
							Log.i(LOG_TAG, "get user info from db userName:"+userName);
							Log.i(LOG_TAG, "get user info from db userIcon:"+userIcon);
							Log.i(LOG_TAG, "get user info from db has userToken:"+(userToken != null && userToken.length()>0));
							Log.i(LOG_TAG, "get user info from db userCreateTime:"+userCreateTime);

							long diff_time = System.currentTimeMillis() - userCreateTime;
							Log.i(LOG_TAG, "get user info from db diff_time:"+diff_time);
							if(diff_time >= FACEBOOK_QUERY_LIMITATION_TIME){
								Log.i(LOG_TAG, "get user info exceed 15 min");
								ByteArrayOutputStream baos = new ByteArrayOutputStream();  
								m_author_bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);  
								byte[] buffer = baos.toByteArray(); 
								String name = user.getName();
						        if(buffer != null && userProfilePicID != null && m_account != null
						        		&& name != null && buffer != null){
						        	myToDoDB.update_account(userProfilePicID, m_account, name, buffer, m_token);
						        }
							}
						}
					}
				}
			}
		}
	}
}
