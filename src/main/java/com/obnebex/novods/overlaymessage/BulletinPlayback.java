/*
 * Runs a background loop that walks the slideshow playlist and asks the activity's handler to show
 * each ready file. A picture stays up for its duration in seconds while the loop thread sleeps. A
 * video is handed off, and the thread then blocks on a shared lock object until the VideoView's
 * completion listener notifies it. init builds the playlist from the shared slideshow folder and
 * then starts the loop. stop ends the loop by setting a flag, interrupting the thread and
 * notifying the lock.
 */
package com.obnebex.novods.overlaymessage;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

public class BulletinPlayback 
{
	private BulletinPlaylist m_playlist = null;

	private final static boolean DEBUG_MODE = false;
	/**
	 * Absolute slideshow folder ending in a separator, so item file names can be appended
	 * directly; set once by the static block.
	 */
	public static String OM_SLIDESHOW_FILES_PATH;

	/**
	 * Lock the loop thread waits on while a video plays; notified by the completion listener and
	 * by stop.
	 */
	private final Object m_playback_object = new Object();

	private VideoView		m_videoView 		= null;
	private MediaController m_mediaController 	= null;
	private Thread m_threadPlayback = null;
	private Handler m_msgHandler = null;

	private OverlayMessageActivity  m_activity = null;

	/**
	 * Runs at class load, so the folder exists before any playlist looks for index.xml in it.
	 */
	static 
	{
	    String path = Environment.getExternalStorageDirectory() + "/";
	    OM_SLIDESHOW_FILES_PATH = path + "NovoDS/" + OverlayMessageActivity.OM_SLIDESHOW_DIR_NAME +"/";
	    
	    File f = new File(OM_SLIDESHOW_FILES_PATH);
	    if (!f.exists())
	    {
			f.mkdirs();
	    }
	}
	
	/**
	 * Volatile so the loop thread sees the write from stop without locking; checked once per
	 * playlist item.
	 */
	protected volatile boolean m_stopThread = false;

	public	void			init(Activity activity, ImageView imageView, VideoView videoView, Handler msgHandler)
	{
		// The activity must be an OverlayMessageActivity or this cast throws ClassCastException.
		m_activity = (OverlayMessageActivity) activity;

		m_videoView = videoView;
		m_msgHandler = msgHandler;

		// The playlist is loaded before start runs, because start launches nothing for an empty
		// playlist.
		m_playlist = new BulletinPlaylist(m_activity);
		m_playlist.init(OM_SLIDESHOW_FILES_PATH);

		//Setup a listener to notify the playback the complete playing the video
		m_videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		{
			@Override
			public void onCompletion(MediaPlayer mp) 
			{
				synchronized (m_playback_object)
				{
					m_playback_object.notify();
				}
			}
		});

		start();
	}

	private void playVideoClip(String clipName)
	{
		// The handler receives the full file path in obj; what 2 marks a video and 3 a picture.
		Message message = new Message();
		message.what = 2;	//Play video
		message.obj = OM_SLIDESHOW_FILES_PATH + clipName;
		m_msgHandler.sendMessage(message);
	}

	private void displayPhoto(String fileName)
	{
		Message message = new Message();
		message.what = 3;	//Display image
		message.obj = OM_SLIDESHOW_FILES_PATH + fileName;
		m_msgHandler.sendMessage(message);
	}

	public void start()
	{
		// Guarded so only one loop thread exists at a time; the thread clears m_threadPlayback in
		// its finally block, which lets a later start launch a new one.
		if (m_threadPlayback == null && !m_playlist.isEmpty())
		{
			m_stopThread = false;
			m_threadPlayback = new Thread() 
			{
				@Override
				public void run() 
				{
					try 
		            {
			            while (!m_stopThread) 
			            {
			            	PlayItem_OM pl = m_playlist.getNextItem();
			            	
			            	if (pl != null)
			            	{
			            		String full_filename = OM_SLIDESHOW_FILES_PATH + pl.filename;
			            		File f = new File(full_filename);
			            		
			            		// An item whose file is missing, or whose length differs from the
			            		// fileSize in the index (for example a partial download), is
			            		// skipped, and the loop moves straight to the next item.
			            		if (f.exists() && f.length() == pl.fileSize)
			            		{
					            	Log.i("***** BulletinPlayback *****",  pl.filename);
					            	
					            	if (pl.contentType == BulletinPlaylist.CONTENT_TYPE_VIDEO)
					            	{
					            		playVideoClip(pl.filename);
					            		
					            		//Wait here while the video is playing...
					            		synchronized (m_playback_object)
									    {
									        // Blocks until onCompletion or stop notifies this
									        // lock.
									        m_playback_object.wait();
									    }
									}
					                else if (pl.contentType == BulletinPlaylist.CONTENT_TYPE_PICTURE)
					                {
									     displayPhoto(pl.filename);
									    // Duration is in seconds, so 5 gives a 5000 ms sleep; the
									    // interrupt from stop cuts the sleep short.
									    Thread.sleep(pl.duration * 1000);
									}
				            	}
					        }
					    } // while (!m_stopThread)

					} 
					catch (InterruptedException e) 
					{
						// An interrupt from stop lands here during sleep or wait and ends the
						// loop.
						e.printStackTrace();
					}
					finally 
					{
						m_threadPlayback = null;
					}
				} // run()
			};
			m_threadPlayback.start();
		}
	}
	
	public void stop() 
	{
		if (m_threadPlayback != null)
		{
			// The flag, the interrupt and the notify together end the loop whether it is between
			// items, sleeping on a picture or waiting on a video.
			m_stopThread = true;
			m_threadPlayback.interrupt();
			
			synchronized (m_playback_object)
			{
				m_playback_object.notify();
			}
		}
	}
}
