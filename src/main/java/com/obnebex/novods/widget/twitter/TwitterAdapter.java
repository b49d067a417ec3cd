/*
 * Shows tweet rows in an Android list, each row inflated from twitter_cell and styled with the
 * colors, font file and text size passed to the constructor. The constructor picks a download mode
 * from the type string. "Twitter_Account" fetches one profile image, taken from the first row, and
 * shows it on every row. "Twitter_Hashtag" fetches one image per row into an array indexed by
 * position. Each background download that succeeds posts GOT_IMAGE to a Handler, which calls
 * notifyDataSetChanged, so getView runs again and picks up the new bitmaps; media photos are
 * fetched lazily from getView and freed by recycleBmp.
 */
package com.obnebex.novods.widget.twitter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnebex.novods.MyAbsoluteLayout;
import com.obnebex.novods.PageActivity;
import com.obnebex.novods.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class TwitterAdapter extends BaseAdapter 
{
	/**
	 * Rows are read by getView and, at the same time, by the download threads, which also write
	 * mediaBmp back into the rows.
	 */
	private ArrayList<TwitterFrame.TwitterRow> mTwitterList;	
	final String LOG_TAG = "TwitterAdapter";
	private final String mBackgroundColor;
	private final String mTextColor;
	private final int mFontSize;
	private final String mFontFileName;
	private PageActivity mActivity;
	private final float mDensity;
	private LayoutInflater m_layout_inflator;
	private TwitterAdapter m_adapter;
	private Bitmap mBmpProfile;
	/**
	 * Widget size; its shorter side sets the icon and header text sizes, and its width caps the
	 * width of the photo.
	 */
	MyAbsoluteLayout.LayoutParams mLayoutParam;
	private String mType;
	/**
	 * Created with no Looper argument, so it is bound to the thread that builds the adapter, and
	 * notifyDataSetChanged runs there rather than on a download thread.
	 */
	private Handler mHander;
	final int GOT_IMAGE = 1;
	/**
	 * Only allocated for the "Twitter_Hashtag" type; slot i holds the icon for row i, or null
	 * until that download succeeds.
	 */
	private Bitmap[] mBmpProfileIconArray;

	private final class ViewHolder
	{
		TextView text_name;
		TextView text_screen_name_date;
		ImageView img_twitter_logo;
		ImageView img_user;
		TextView text_content;
		LinearLayout layout_images;
		RelativeLayout frame_title;
		ImageView img_photo;
	}
	
	public TwitterAdapter(PageActivity activity, ArrayList<TwitterFrame.TwitterRow> twitterRecord_array, MyAbsoluteLayout.LayoutParams twitter_param, String twitter_type, int text_size, String font_file_name, String text_color, String bg_color)
	{	
		mHander =new Handler(new Handler.Callback(){
			@Override
			public boolean handleMessage(Message msg) {
		
				if(msg.what==GOT_IMAGE){
					m_adapter.notifyDataSetChanged();
				}
				
				// Returning false lets the Handler go on to its own handleMessage after this
				// callback.
				return false;
			}
			
		});	
		m_adapter = this;
		mLayoutParam = twitter_param;
		
		mActivity = activity;
		mDensity = mActivity.getDensity();
		mTwitterList = twitterRecord_array;
		m_layout_inflator = activity.getLayoutInflater();
		mType = twitter_type;
		this.mFontSize = text_size;
		this.mFontFileName = font_file_name;
		mTextColor = text_color;
		mBackgroundColor = bg_color;
		
		if(mType.equals("Twitter_Account"))
		{
			new Thread(){
				
				public void run()
				{
					if(mTwitterList!=null && mTwitterList.size()>0)
					{
						String profile_image_url = mTwitterList.get(0).profile_image_url;
						mBmpProfile = getImageFromUrl(profile_image_url);
						
						if(mBmpProfile!=null)
						{
							Message msg = new Message();
							msg.what = GOT_IMAGE;
							mHander.sendMessage(msg);
						}			
					}
			    }
						
			}.start();
		}else if(mType.equals("Twitter_Hashtag")){
			
			// Sized to the list at construction time, while getView indexes it by position, so
			// this assumes the list keeps the same length afterwards.
			mBmpProfileIconArray = new Bitmap[twitterRecord_array.size()];
			
			new Thread(){
				
				public void run()
				{
					if(mTwitterList!=null && mTwitterList.size()>0)
					{
						for(int i=0;i<mTwitterList.size();i++){
							
							TwitterFrame.TwitterRow record = mTwitterList.get(i);					
							String profile_image_url = record.profile_image_url;
							
							// A failed download leaves the slot null; each success sends its own
							// message, so the list refreshes once per icon that arrives.
							mBmpProfileIconArray[i] = getImageFromUrl(profile_image_url);
							
							if(mBmpProfileIconArray[i]!=null)
							{
								Message msg = new Message();
								msg.what = GOT_IMAGE;
								mHander.sendMessage(msg);
							}
						}
					}
			    }
						
			}.start();
		}
	}
	
	public int getCount() 
	{
		return mTwitterList.size();
	}

	public Object getItem(int position) 
	{
		return mTwitterList.get(position);
	}

	/**
	 * Looks in the system fonts folder first and then in the current playlist folder; if the file
	 * is in neither, the TextView keeps its typeface.
	 */
	public void setFoneFileName(TextView text_view){
	
		final File sys_font_file = new File("/system/fonts/" + mFontFileName);
		final File font_file = new File(mActivity.getCurrentPlaylistFullPath() + "/" + mFontFileName);
		
		if(sys_font_file.exists()){
			Log.i(LOG_TAG,"set font type:" + mFontFileName);
			
			text_view.setTypeface(Typeface.createFromFile(sys_font_file));
			
		}else if(font_file.exists()){
			
			Log.i(LOG_TAG,"set custom font type:" + mFontFileName);
			
			text_view.setTypeface(Typeface.createFromFile(font_file));
		}
		
	}
	
	public long getItemId(int position) 
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		
		Log.i(LOG_TAG,"twitter convertView:"+convertView);		
		
		ViewHolder holder;
		View twitter_view = null;
		
		// Fonts and the content color are applied only when a cell is inflated, and the holder is
		// kept in the view tag so that recycled cells skip the findViewById calls.
		if(convertView==null)
		{
			holder = new ViewHolder();
			
			twitter_view = m_layout_inflator.inflate(R.layout.twitter_cell, null);
			
			holder.img_user = (ImageView) twitter_view.findViewById(R.id.img_user);
			holder.text_name = (TextView) twitter_view.findViewById(R.id.text_name);

			holder.text_screen_name_date = (TextView) twitter_view.findViewById(R.id.text_screen_name_date);
			holder.img_twitter_logo = (ImageView) twitter_view.findViewById(R.id.img_twitter_logo);
			holder.frame_title = (RelativeLayout) twitter_view.findViewById(R.id.frame_title);
			holder.layout_images = (LinearLayout) twitter_view.findViewById(R.id.layout_images);	
			
			holder.text_content = (TextView) twitter_view.findViewById(R.id.text_content);
			holder.img_photo = (ImageView) twitter_view.findViewById(R.id.img_photo);	
			
			holder.text_content.setTextColor(Color.parseColor(mTextColor));
			
			setFoneFileName(holder.text_name);
			setFoneFileName(holder.text_screen_name_date);
			setFoneFileName(holder.text_content);
			
			twitter_view.setTag(holder);
			
		}else{
			
			twitter_view = convertView;
			holder = (ViewHolder)twitter_view.getTag();
		}
		
		twitter_view.setBackgroundColor(Color.parseColor(mBackgroundColor));
		
		// The font size is divided by density to turn a pixel count into the scaled unit that
		// setTextSize(float) expects, e.g. 30 / 1.5 = 20.
		holder.text_content.setTextSize(mFontSize/mDensity);
		
		holder.text_name.setTextColor(Color.parseColor(mTextColor));
		holder.text_screen_name_date.setTextColor(Color.parseColor(mTextColor));
		
		int icon_radius;
		
		// The icon size is one twentieth of the shorter side: for 1920x1080 it is 54, giving logo
		// margins of 13 and a user image of 64 (54 * 1.2 = 64.8, truncated).
		if(mLayoutParam.width>mLayoutParam.height)
		{
			icon_radius = mLayoutParam.height/20;
		}else{
			icon_radius = mLayoutParam.width/20;
		}
		
		RelativeLayout.LayoutParams twitter_logo_param = (RelativeLayout.LayoutParams) holder.img_twitter_logo.getLayoutParams();
		
		twitter_logo_param.height = icon_radius;
		twitter_logo_param.width = icon_radius;
		
		int twitter_logo_margins = icon_radius/4;
		
		twitter_logo_param.rightMargin = (int) (twitter_logo_margins);
		twitter_logo_param.topMargin = twitter_logo_margins;
		twitter_logo_param.bottomMargin = twitter_logo_margins;
		
		holder.img_twitter_logo.setLayoutParams(twitter_logo_param);
		
		holder.text_name.setTextSize(icon_radius/mDensity);
		holder.text_screen_name_date.setTextSize(icon_radius/mDensity);	
		
		
		ViewGroup.LayoutParams param = holder.img_user.getLayoutParams();
		param.width = param.height = (int) (icon_radius * 1.2);
        
        holder.img_user.setLayoutParams(param);
		
		// If the bitmap has not arrived yet, img_user keeps whatever image the reused view already
		// held.
		if(mType.equals("Twitter_Account")){
			
			if(mBmpProfile!=null){
			
				holder.img_user.setImageBitmap(mBmpProfile);
			}
		}else if(mType.equals("Twitter_Hashtag")){
					
			if(mBmpProfileIconArray[position]!=null){
					
				holder.img_user.setImageBitmap(mBmpProfileIconArray[position]);
			}
		}
		
		TwitterFrame.TwitterRow record = mTwitterList.get(position);
		
		String name = record.name;
		String screen_name = record.screen_name;
		String created_at = record.created_at;
		String content = record.text;
		
		holder.text_name.setText(name);
		// Header reads "@screen_name · created_at".
		holder.text_screen_name_date.setText("@"+screen_name+" "+"\u00b7"+" "+created_at);
		if(content!=null){
			
			holder.text_content.setText(content);
		}
		
		// Only the photo state is decided here; the text fields were already set above.
		if(record.mediaList!=null && record.mediaList.size()>0)
		{
			if(record.mediaBmp!=null){
				
				Log.i(LOG_TAG,"record.mediaBmp width:"+record.mediaBmp.getWidth());
				Log.i(LOG_TAG, "record.mediaBmp twitter width:"+mLayoutParam.width);
				
				int image_width = mLayoutParam.width;
				int image_height = 0;
				
				// Scale the photo down to the widget width, keeping its aspect ratio
				if(record.mediaBmp.getWidth()>mLayoutParam.width)
				{
					float image_scale = (float)mLayoutParam.width/(float)record.mediaBmp.getWidth();
					image_height = (int) ((float)record.mediaBmp.getHeight() * image_scale);
				}else{
					image_width = record.mediaBmp.getWidth();
					image_height = record.mediaBmp.getHeight();
				}
					
				Log.i(LOG_TAG, "record.mediaBmp image_width:"+image_width);
				Log.i(LOG_TAG, "record.mediaBmp image_height:"+image_height);
			
				// If the scaled height truncates to 0, the existing layout params stay in place.
				if(image_width>0 && image_height>0){
					LinearLayout.LayoutParams image_param = new LinearLayout.LayoutParams(image_width, image_height);
					holder.img_photo.setLayoutParams(image_param);
				}
				
				holder.img_photo.setImageBitmap(record.mediaBmp);
				holder.img_photo.setVisibility(View.VISIBLE);
				
			}else{
			
				holder.img_photo.setVisibility(View.GONE);
					
				// Each bind that finds no bitmap yet starts a new download for the row; the photo
				// appears after the GOT_IMAGE refresh.
				getMediaBmpList(record);
			}
		}else{
		
			holder.img_photo.setVisibility(View.GONE);
		}
		return twitter_view;
	}
	
	/**
	 * Returns true at the first char whose code is 128 or higher; an empty string gives false.
	 */
	private boolean isContainUnicode(String text){
		
		boolean bContainUnicode = false;
		
		for(int i=0;i<text.length();i++){
		
			if(!isAscii(text.charAt(i))){
				bContainUnicode = true;
				break;
			}
		}
		
		return bContainUnicode;
		
	}
	
	public boolean isAscii(char c) {
		if (c < 128) {
			return true;
		} else {
			return false;
		}
	}	
	
	// Loads only the first media image of the record in the background
	private void getMediaBmpList(final TwitterFrame.TwitterRow record)
	{
		new Thread(){
			
			public void run()
			{
				// The break means only the first URL is fetched; the rest of mediaList is ignored.
				for(String media_img_url:record.mediaList){
					
					record.mediaBmp = getImageFromUrl(media_img_url);
					break;
				}
				
				if(record.mediaBmp!=null){
					Message msg = new Message();
					msg.what = GOT_IMAGE;
					mHander.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * Decodes the image at full size first; on OutOfMemoryError it closes the stream, raises
	 * inSampleSize by one and opens the URL again. After the attempt at 32 fails, it gives up and
	 * returns null.
	 */
	private Bitmap getImageFromUrl(String image_url)
	{
		Bitmap mBmp=null;
		
		InputStream stream = null;
		try {
			
			BitmapFactory.Options option = null;
			
			boolean bContinue = true;
			
			try{
				for(option = new BitmapFactory.Options(),
						option.inBitmap = null, 
						option.inSampleSize = 1; 
						bContinue ;
						option.inSampleSize++
						)
				{						
					
						try{
							if(option.inSampleSize<=32)
							{
								stream = new URL(image_url).openStream();					
							}else{
								bContinue = false;
								break;
							}
							// A decode that returns normally ends the loop, even if the bitmap is
							// null.
							mBmp =  BitmapFactory.decodeStream(stream, null, option);
								
							bContinue = false;
																		
						}catch(OutOfMemoryError e){
							// retry with a larger sample size
							if(stream!=null)
								stream.close();
							stream = null;
						}
					
					
				}	
				
				
			}catch(Exception e){

				// Any other exception, such as a bad URL or a network error, ends every retry and
				// leaves the result null.
				Log.e(LOG_TAG, "getImageFromUrl exception:"+e.getMessage());
				e.printStackTrace();

			}
			finally{
			
				// Closes the stream of the last attempt, which the successful decode left open.
				if(stream!=null)
					stream.close();
			
			}
			
		}catch(IOException e){
			
			e.printStackTrace();
		}
		
		
		
		return mBmp;
	}
	
	/**
	 * Frees only the media photos; the profile icons are left alone. Setting each field to null
	 * means a later getView for that row starts a new download instead of drawing a recycled
	 * bitmap.
	 */
	public void recycleBmp()
	{
		Log.i(LOG_TAG, "recycleBmp");
		
		if(mTwitterList!=null && mTwitterList.size()>0)
		{
			for(TwitterFrame.TwitterRow record:mTwitterList){
				
				if(record.mediaBmp!=null){
					
					record.mediaBmp.recycle();
					record.mediaBmp = null;
				}
			}
			
		}
	}
	
}
