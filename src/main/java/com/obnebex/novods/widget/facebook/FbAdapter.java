/*
 * Feeds a grid view with square cells for a list of FbObject items, loading each item's image from
 * its source URL on a background thread. The constructor sizes the m_bmp array to the list, so
 * slot i always belongs to list position i. After each image decodes, a message to a main-looper
 * Handler calls notifyDataSetChanged, so getView redraws cells from m_bmp. A failed download calls
 * back to the owning FbFragment.
 */
package com.obnebex.novods.widget.facebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obnebex.novods.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class FbAdapter extends BaseAdapter {

	private static final String LOG_TAG = "FbAdapter";
	private final FbFragment mFbFragment;
	private final FbAdapter m_adapter;
	private final LayoutInflater m_layout_inflator;
	private final ArrayList<FbObject> m_fb_list;
	private Bitmap[] m_bmp;
	private final int m_width;
	private final Drawable m_instagram_carousel_icon;
	private final Drawable m_instagram_video_icon;
	private static final int GOT_IMAGE = 1;
	/**
	 * Runs on the main thread, so the refresh can touch the view that the background loader
	 * cannot.
	 */
	Handler m_handler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case GOT_IMAGE:
					Log.i(LOG_TAG, "GOT_IMAGE");
					m_adapter.notifyDataSetChanged();
					break;
			}	
		}		
	};
	public FbAdapter(Activity mainFrag, ArrayList<FbObject> fb_list, int width, FbFragment fbFragment){
		mFbFragment = fbFragment;
		m_width = width;
		m_adapter = this;
		m_fb_list = fb_list;
		m_bmp = new Bitmap[m_fb_list.size()];
		m_layout_inflator = mainFrag.getLayoutInflater();
		m_instagram_carousel_icon = mainFrag.getResources().getDrawable(R.drawable.instagram_carousel_icon);
		m_instagram_video_icon = mainFrag.getResources().getDrawable(R.drawable.instagram_video_icon);

		Log.i(LOG_TAG, "fb m_fb_list size:"+m_fb_list.size());
		//fb load all image
		if(m_fb_list!=null&&m_fb_list.size()>0)
		new Thread() {
			public void run() {

				Looper.prepare();
				// Images load one at a time in list order, and each success triggers one refresh,
				// so cells fill in progressively.
				for(int i=0; i<m_fb_list.size(); i++) {
					Bitmap bmp = getImageFromUrl(m_fb_list.get(i).source);
					Log.i(LOG_TAG, "fb getImageFromUrl bmp:"+bmp+" url:"+m_fb_list.get(i).source);
					// A null bitmap leaves its slot empty, and that cell keeps the layout's
					// default image.
					if(bmp!=null) {
						m_bmp[i] = bmp;
						Message msg = new Message();
						msg.what = GOT_IMAGE;
						m_handler.sendMessage(msg);
					}
				}
			}
		}.start();
	}
	
	/**
	 * Returns the decoded bitmap, or null when the URL, the connection or the decode fails. On an
	 * exception it also calls showInternetFail once for that URL. Both streams are closed in the
	 * finally block whether or not decoding worked.
	 */
	private Bitmap getImageFromUrl(String urlStr)
	{
		URL imgUrl = null;
		InputStream imgIn = null;
		BufferedInputStream bis = null;
		Bitmap bitmap = null;

		try
		{
			imgUrl = new URL(urlStr);
			URLConnection urlc = imgUrl.openConnection();
			urlc.connect();
			imgIn = urlc.getInputStream();
			bis = new BufferedInputStream(imgIn,1024);
			bitmap = BitmapFactory.decodeStream(bis);
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, "getImageFromUrl exception:" + urlStr);
			e.printStackTrace();
			mFbFragment.showInternetFail();
		}
		finally {
			if (bis != null)
			{
				try {
					bis.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if(imgIn!=null) {
				try {
					imgIn.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	@Override
	public int getCount() {
		return m_fb_list.size();
	}

	@Override
	public Object getItem(int position) {
		return m_fb_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so callers cannot tell items apart by id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = m_layout_inflator.inflate(R.layout.fb_grid_cell, null);

		ImageView image = (ImageView) convertView.findViewById(R.id.fb_cell_img);
		ImageView type = (ImageView) convertView.findViewById(R.id.fb_cell_type);
		convertView.setLayoutParams(new AbsListView.LayoutParams(m_width, m_width));
		// The type badge is 0.7 of a fifth of the cell width; for a width of 300, 300/5 = 60 and
		// 0.7 × 60 = 42 px square, set at the right.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (0.7 * (int)(m_width / 5)), (int) (0.7 * (int)(m_width / 5)));
		params.gravity = Gravity.RIGHT;
		type.setLayoutParams(params);
		type.setVisibility(View.INVISIBLE);
		// Only the exact type "video" shows the badge; a null type would throw here.
		if (m_fb_list.get(position).type.equals("video")){
			type.setImageResource(R.drawable.instagram_video_icon);
			type.setVisibility(View.VISIBLE);
		}else {
			type.setVisibility(View.INVISIBLE);
		}
		// The image is sized and cropped only once its bitmap has arrived.
		if(m_bmp[position]!=null) {
			FrameLayout.LayoutParams image_layoutParams = new FrameLayout.LayoutParams(m_width, m_width);
			image.setLayoutParams(image_layoutParams);
			image.setImageBitmap(m_bmp[position]);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		return convertView;
	}
}
