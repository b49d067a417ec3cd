/*
 * A WebView for a layout slot that shows a URL, inline HTML or an extracted offline package,
 * reloads it on a timer and can scroll its content automatically. Handlers created on the
 * constructing thread drive all timing: m_handler runs the periodic reload, scrollHandler and
 * mAutoScrollHandler step and restart the scrolling, and retryHandler reloads after a
 * name-resolution error. untar and unzip send their result to m_unzip_handler, which loads the
 * package's index page or shows a failure text inside m_html. reset() cancels the reload, retry,
 * memory-check and scroll callbacks and then destroys the view.
 */
package com.obnebex.novods.widget;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.obnebex.novoUtils.Zip;
import com.obnebex.novods.MainActivity;
import com.obnebex.novods.MyAbsoluteLayout;
import com.obnebex.novods.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;

public class DefaultWebView extends WebView {
	/**
	 * Message codes that untar and unzip send to m_unzip_handler.
	 */
	private static final int UNZIP_SUCESS = 1;
	private static final int UNZIP_FAIL = 2;
	/**
	 * Expected to be "High", "Medium" or "Low". scroll_runnable calls equals on it outside its try
	 * block, so it must be set before scrolling starts.
	 */
	private String m_speed;
	/**
	 * When true, MyWebChromeClient cancels every JavaScript alert, confirm and prompt.
	 */
	private boolean m_block_pop_ups = false;

	/**
	 * 31536000 seconds is 365 days. setFrequency maps this value to a 90 minute reload instead.
	 */
	private static final int NEVER_REFRESH = 31536000; // in seconds
	/**
	 * Reload period in milliseconds. It stays 0 until setFrequency converts its seconds argument.
	 */
	private int m_frequency = 0;
	private MyAbsoluteLayout.LayoutParams m_layoutParam;
	private DefaultWebView m_webView;
	private Handler m_handler, m_memory_handler;
	private Context m_context;
	private String m_html;

	private static final String LOG_TAG = "DefaultWebView";

	/**
	 * Counts one-pixel scroll steps since the last restart. It is compared with the scaled content
	 * height, not with the real scroll position.
	 */
	int y;
	int onScrollY = 0;

	/**
	 * Unlike reaching the end of the content, this restarts stepping at once, with no 2 second
	 * pause.
	 */
	protected void resetToTop() {
		Log.i(LOG_TAG, "resetToTop");
		scrollHandler.removeCallbacks(scroll_runnable);
		m_webView.scrollTo(0, 0);
		y = 0;
		onScrollY = 0;
		currentY = 0;
		sameCount = 0;
		scrollHandler.post(scroll_runnable);
	}

	/**
	 * Periodic reload. A non-empty m_url wins over m_html. Each run re-posts itself m_frequency ms
	 * later, so it repeats until its callbacks are removed.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			m_webView.freeMemory();
			Log.i(LOG_TAG, "reload webview");
			m_webView.clearCache(true);
			// full url reload
			if (m_url != null && m_url.length() > 0) {
				m_webView.loadUrl(m_url);
			}
			// full html reload
			else if (m_html != null && m_html.length() > 0) {
				// loadData replaces the page and its scroll position, so the old scroll chain is
				// stopped and autoscroll restarts 2 s later.
				scrollHandler.removeCallbacks(scroll_runnable);
				m_webView.loadData(m_html, "text/html", "UTF-8");
				mAutoScrollHandler.postDelayed(autoscroll_runnable, 2000);
			}
			// Removing before posting leaves exactly one pending reload, even if other methods
			// posted this runnable too.
			m_handler.removeCallbacks(runnable);
			m_handler.postDelayed(runnable, m_frequency);
		}
	};
	
	/**
	 * Reads the system memory info and re-posts itself every 10 seconds. setFrequency starts it
	 * and reset stops it.
	 */
	Runnable free_memory_runnable = new Runnable() {

		@Override
		public void run() {
			ActivityManager am = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			m_memory_handler.removeCallbacks(free_memory_runnable);
			m_memory_handler.postDelayed(free_memory_runnable, 10000);
			
		}
	};

	private boolean m_isClearCache = false;

	/**
	 * Black cover the size of the slot. It is added only when showAfterLoadFinished is set, so
	 * half-loaded pages stay hidden.
	 */
	private final View m_blackView;

	private final boolean m_showAfterLoadFinished;

	public MyAbsoluteLayout.LayoutParams getLayoutParam() {
		return m_layoutParam;
	}

	public DefaultWebView(Context context,
			MyAbsoluteLayout.LayoutParams layoutParam,
			boolean showAfterLoadFinished, boolean block_pop_ups) {
		super(context);
		m_block_pop_ups = block_pop_ups;
		m_layoutParam = layoutParam;
		m_showAfterLoadFinished = showAfterLoadFinished;
		m_blackView = new View(context);
		m_blackView.setLayoutParams(m_layoutParam);
		m_blackView.setBackgroundColor(getResources()
				.getColor(R.color.black));

		m_context = context;
		m_webView = this;
			

		if (showAfterLoadFinished) {
			// The cover becomes a child of the WebView itself and uses the same layout params.
			m_webView.addView(m_blackView);

		}
		m_handler = new Handler();
		m_memory_handler = new Handler();
		m_web_chrome_client = new MyWebChromeClient();
		setWebChromeClient(m_web_chrome_client);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// Hides the cover 500 ms after each finished page. Setting GONE has no visible
				// effect when the cover was never added.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						m_blackView.setVisibility(View.GONE);
					}
				}, 500);
			}

			@Override
			public void onReceivedError(final WebView view,
					final int errorCode, final String description,
					final String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.i(LOG_TAG, "onReceivedError description:" + description);

				// Writes the error log on a separate thread, and only when both description and
				// URL are non-null.
				new Thread() {
					public void run() {
						if (description != null && failingUrl != null) {
							MainActivity.instance().saveLog("LOG_ERROR", "",
									MainActivity.s_currentPlayList, "Webview error:"
											+ description + " url:" + failingUrl,
									"ERROR");
						}
					}
				}.start();
			

				// Each DNS failure schedules one reload of m_url 5 s later. Removing first keeps a
				// single pending retry, and every new failure schedules another.
				if (description != null
						&& description.contains("ERR_NAME_NOT_RESOLVED")) {
					retryHandler.removeCallbacks(retryRunnable);
					retryHandler.postDelayed(retryRunnable, 5000);
				}
			}
		});

	}

	/**
	 * An empty string means there is no URL, so runnable falls back to m_html.
	 */
	private String m_url = "";
	private MyWebChromeClient m_web_chrome_client;

	public void setUrl(String url) {
		m_url = url;
	}

	/**
	 * Cancels the pending reload. The file URL is stored in m_url, so later reloads and retries
	 * load the same file.
	 */
	public void loadYoutubeHtml(File file) {
		m_handler.removeCallbacks(runnable);
		try {
			m_url = "file://" + file.getAbsolutePath();
			// load as online browse
			loadUrl("file://" + file.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateUrl(String url) {
		Log.i("DefaultWebView", "updateUrl url:" + url);
		if (!url.toLowerCase().startsWith("http")) {
			m_url = "http://" + url;
		} else {
			m_url = url;
		}
		Log.i("DefaultWebView", "updateUrl load url:" + m_url);
		
				m_webView.clearCache(true);
				m_webView.loadUrl(m_url);

		
		// Restarts the reload timer so it counts from this load.
		m_handler.removeCallbacks(runnable);
		m_handler.postDelayed(runnable, m_frequency);
	}

	public void setHtml(String html) {
		m_html = html;
	}
	
	/**
	 * Scrolling begins 2 s later. Repeated calls collapse to one chain because scroll_runnable
	 * removes pending steps before re-posting.
	 */
	public void setScrollSpeed(String speed){
		m_speed = speed;
		mAutoScrollHandler.postDelayed(autoscroll_runnable, 2000);
	}

	Handler scrollHandler = new Handler();
	protected int currentY = 0;
	protected int sameCount = 0;
	
	Handler idleHandler = new Handler();
	
	Handler mAutoScrollHandler = new Handler();
	/**
	 * Resets only the step counter. The scroll position is left where it is.
	 */
	public void autoScroll(){
		y = 0;
		scrollHandler.post(scroll_runnable);
	}
	
	Handler retryHandler = new Handler();
	Runnable retryRunnable = new Runnable() {
		@Override
		public void run() {
			m_webView.loadUrl(m_url);
		}
	};

	/**
	 * Restarts scrolling after the 2 second pauses scheduled elsewhere.
	 */
	Runnable autoscroll_runnable = new Runnable() {
        @Override
        public void run() {
        	autoScroll();
        }

        
    };
	
    /**
     * Moves one pixel per tick. With content 1000 px high at scale 1.5, it ends after 1500 steps,
     * jumps back to the top, and resumes after a 2 second pause.
     */
    @SuppressLint("NewApi")
	Runnable scroll_runnable = new Runnable() {
        @Override
        public void run() {
            if (m_webView != null) {
                try {
                	// Both branches move one pixel, so speed comes only from the re-post delay
                	// below.
                	if (m_speed.equals("High"))
                		m_webView.scrollBy(0, 1);
                	else
                		m_webView.scrollBy(0, 1);
                 } catch (NullPointerException e) {
                     e.printStackTrace();
                }

                y++;
            } 
            // reached the end of the content: go back to the top and restart later
            if (y >= m_webView.getContentHeight() * m_webView.getScale()){
            	scrollHandler.removeCallbacks(scroll_runnable);
            	m_webView.scrollTo(0, 0);
            	y = 0;
            	onScrollY = 0;
            	currentY = 0;
            	sameCount = 0;
            	
            	mAutoScrollHandler.postDelayed(autoscroll_runnable, 2000);
            	return;
            	
            }
              
           
            // Keeps a single pending step, so repeated starts don't stack into parallel chains.
            scrollHandler.removeCallbacks(scroll_runnable);
            
        	// High ticks every 5 ms, Medium every 10 ms and Low every 20 ms. Any other value posts
        	// nothing, so scrolling stops until it is restarted.
        	if (m_speed.equals("High"))
        		scrollHandler.postDelayed(scroll_runnable, 5);
        	else if (m_speed.equals("Medium"))
        		scrollHandler.postDelayed(scroll_runnable, 10);
        	else if (m_speed.equals("Low"))
        		scrollHandler.postDelayed(scroll_runnable, 20);

        }

        
    };
    
	/**
	 * Swaps the WebView out of its parent for a full-screen custom view, such as video, and puts
	 * it back afterwards. It also cancels JavaScript dialogs when pop-ups are blocked.
	 */
	private class MyWebChromeClient extends WebChromeClient implements MediaPlayer.OnPreparedListener, 
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
 	   private View myView = null;
	    private CustomViewCallback myCallback = null;
	  
	    @Override
	    public void onShowCustomView(final View view, CustomViewCallback callback) {
	        Log.i(LOG_TAG, "onShowCustomView");
	        
	        // A second show request while one view is already shown only dismisses the current
	        // view. The new view is not displayed.
	        if (myCallback != null) {
	            myCallback.onCustomViewHidden();
	            myCallback = null;
	            return;
	        }
	        
	      //full screen by replace webview with video view
	        ViewGroup parent = (ViewGroup) m_webView.getParent();
	        parent.removeView(m_webView);
	        parent.addView(view);
	        
	        // Places the custom view over the same rectangle, turning the absolute layout's x and
	        // y into margins.
	        FrameLayout.LayoutParams layoutParams= new FrameLayout.LayoutParams(m_layoutParam.width, m_layoutParam.height);
			layoutParams.topMargin = m_layoutParam.y;                               
			layoutParams.leftMargin = m_layoutParam.x;
			view.setLayoutParams(layoutParams);
	        myView = view;
	        myCallback = callback;
	    }
	    
	    @Override
	    public void onHideCustomView() {
	    	Log.i(LOG_TAG, "onHideCustomView");

	        // Dismisses the callback and re-inserts the WebView only if a custom view is being
	        // shown.
	        if (myView != null) {
	            if (myCallback != null) {
	                myCallback.onCustomViewHidden();
	                myCallback = null;
	            }
	            
	            ViewGroup parent = (ViewGroup) myView.getParent();
		        if (parent != null) {
			        parent.removeView(myView);
			        parent.addView(m_webView);
		        }

		        myView = null;
	        }
	    }
	    
		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.i(LOG_TAG, "##############################onPrepared");

		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			 onHideCustomView();

		}
		
		/**
		 * Reloads the page. Returning false lets MediaPlayer go on to its completion listener,
		 * which hides the custom view.
		 */
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.i(LOG_TAG, "##############################onError what:" + what + " extra:" + extra);
			m_webView.reload();
			return false;
			
		}
		
        /**
         * cancel() closes the dialog as if the user dismissed it, and returning true tells the
         * WebView it was handled.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) 
        {
       	 	Log.i(LOG_TAG, "java script onJsAlert:"+ m_block_pop_ups);
        	if (m_block_pop_ups) {
                result.cancel();
                return true;
                
       	 	} else {
       	 		return super.onJsAlert(view, url, message, result);

       	 	}
        }
        
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) 
        {
       	 	Log.i(LOG_TAG, "java script onJsConfirm:"+ m_block_pop_ups);
        	if (m_block_pop_ups) {
                result.cancel();
                return true;
                
       	 	} else {
       	 		return super.onJsConfirm(view, url, message, result);

       	 	}
        }
        
        @Override
        public boolean onJsPrompt(WebView view, String url, String message,  String defaultValue, final JsPromptResult result) 
        {
       	 	Log.i(LOG_TAG, "java script onJsPrompt:"+ m_block_pop_ups);
        	if (m_block_pop_ups) {
                result.cancel();
                return true;
                
       	 	} else {
       	 		return super.onJsPrompt(view, url, message, defaultValue, result);

       	 	}
        }
    }

	
	/**
	 * Loading about:blank first clears the current page before the cache is dropped. Only m_url is
	 * reloaded here; m_html is not.
	 */
	public void reloadOnLowMemory() {
		Log.i(LOG_TAG, "reloadOnLowMemory");
		m_handler.removeCallbacks(runnable);
		m_handler.postDelayed(runnable, m_frequency);
		m_webView.loadUrl("about:blank");
		m_webView.clearCache(true);
		m_webView.loadUrl(m_url);

	}

	/**
	 * Timers are removed first so none fire after destroy. The view is detached from its parent
	 * before it is destroyed.
	 */
	public void reset() {
		retryHandler.removeCallbacks(retryRunnable);
		m_memory_handler.removeCallbacks(free_memory_runnable);
		m_handler.removeCallbacks(runnable);
		m_webView.loadUrl("about:blank");
		mAutoScrollHandler.removeCallbacks(autoscroll_runnable);
		scrollHandler.removeCallbacks(scroll_runnable);
		m_web_chrome_client.onCloseWindow(m_webView);
		if (m_webView != null) {
			ViewParent p = m_webView.getParent();
			if(p != null) {
				final ViewGroup parent = (ViewGroup) p;
				parent.removeView(m_webView);
			}

			
			m_webView.stopLoading();
			m_webView.clearHistory();
			m_webView.clearCache(true);
			m_webView.removeAllViews();
			m_webView.destroy();
			m_webView.destroyDrawingCache();

		}
			
				
	}

	/**
	 * Seconds become milliseconds, so 30 gives 30000. Any chain already pending merges into this
	 * one on its first run, because runnable removes its callbacks before re-posting.
	 */
	public void setFrequency(int second) {
		Log.i(LOG_TAG, "setFrequency second:" + second);
		if (second != NEVER_REFRESH) {
			m_frequency = second * 1000;
			Log.i(LOG_TAG, "webview m_frequency:" + m_frequency);
			m_handler.postDelayed(runnable, m_frequency);
		} else {
			// 60000 * 90 = 1 hr 30 mins
			m_frequency = 60000 * 90;
			Log.i(LOG_TAG, "webview m_frequency:" + m_frequency);
			m_handler.postDelayed(runnable, m_frequency);
		}
		// check the memory info every 10 secs
		m_memory_handler.postDelayed(free_memory_runnable, 10 * 1000);
	}

	/**
	 * extracts the tar archive into the given folder and reports the result
	 * to m_unzip_handler
	 */
	public boolean untar(String in, File out) {
		// Directory entries are skipped, and their folders are created from each file's parent.
		// The input archive is deleted only on success.
		Log.i(LOG_TAG, "untar in:" + in);
		boolean ret = false;

		Log.i(LOG_TAG, "untar 1");
		TarArchiveInputStream tarIn = null;
		try {
			tarIn = new TarArchiveInputStream(
					new FileInputStream(in));
			TarArchiveEntry tarEntry = null;
			Log.i(LOG_TAG, "untar 2");

			Log.i(LOG_TAG, "untar 3");
			while ((tarEntry = tarIn.getNextTarEntry()) != null) {
				Log.i(LOG_TAG, "untar 4");
				if (!tarEntry.isDirectory()) {
					Log.i(LOG_TAG, "untar 5");
					File destPath = new File(out, tarEntry.getName());
					// skip entries that would be written outside the target folder
					if (!destPath.getCanonicalPath().startsWith(out.getCanonicalPath() + File.separator)) {
						continue;
					}
					Log.i(LOG_TAG, "untar 6");

					// Not null here, because the path check above keeps destPath inside out.
					File destPathFolder = destPath.getParentFile();
					Log.i(LOG_TAG, "untar 7");
					if (!destPathFolder.exists()) {
						Log.i(LOG_TAG, "untar 8");
						destPathFolder.mkdirs();
					}
					Log.i(LOG_TAG, "untar 9");
					FileOutputStream destOut = new FileOutputStream(destPath);
					try {
						// The tar stream ends at the current entry's boundary, so copy reads only
						// this entry's bytes.
						IOUtils.copy(tarIn, destOut);
					} finally {
						destOut.close();
					}
					Log.i(LOG_TAG, "untar 10");

				}
			}
			// Still counts as success when entries were skipped by the path check.
			ret = true;
		} catch (IOException e) {
			ret = false;
		} finally {
			if (tarIn != null) {
				try {
					tarIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The message is handled on the thread that constructed this view, so loading happens
		// there even if untar ran on another thread.
		if (ret) {
			File file = new File(in);
			if (file != null && file.exists()) {
				file.delete();
			}
			Message m = new Message();
			m.what = UNZIP_SUCESS;
			m.obj = out.getAbsolutePath();
			m_unzip_handler.sendMessage(m);
		} else {
			Message m = new Message();
			m.what = UNZIP_FAIL;
			m_unzip_handler.sendMessage(m);
		}
		return ret;
	}
	
	/**
	 * Reads the archive from in + ".zip" and extracts into the folder in. For example, "/d/pkg"
	 * reads "/d/pkg.zip" into "/d/pkg/". Only an exception deletes the partly extracted folder.
	 */
	public boolean unzip(String in) {
		try {
			boolean ret = false;
		
			Message m;
			ret = Zip.unzip(in + ".zip", in + "/");
			if (ret) {
				m = new Message();
				m.what = UNZIP_SUCESS;
				m.obj = in;
				m_unzip_handler.sendMessage(m);				
			} else {
				m = new Message();
				m.what = UNZIP_FAIL;
				m_unzip_handler.sendMessage(m);
				return false;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "#################################unzip exception:"+e.getMessage());
			e.printStackTrace();
			File folder = new File(in);
			if (folder.exists()) {
				MainActivity.instance().deleteRecursive(folder);
			}
			Message m = new Message();
			m.what = UNZIP_FAIL;
			m_unzip_handler.sendMessage(m);
			return false;
		}
		return true;

	}

	/**
	 * Bound to the constructing thread's looper when the field is initialised.
	 */
	Handler m_unzip_handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UNZIP_SUCESS: {
				String path = (String) msg.obj;
				Log.i(LOG_TAG, "UNZIP_SUCESS path:" + path);
				loadOffline(path);
				break;
			}

			case UNZIP_FAIL: {
				// Replaces the extracting notice in m_html with the failure text and shows the
				// page again. Nothing is shown if m_html is null, and the page is unchanged if it
				// lacks the notice.
				String old_str = getResources().getString(
						R.string.Extracting_offline_content_package);
				String extract_failed = getResources().getString(
						R.string.failed_to_unzip);
				if (m_html != null) {
					m_html = m_html.replace(old_str, extract_failed);
					loadDataWithBaseURL("", m_html, "text/html", "UTF-8", "");
				}
				break;
			}
			default:
				break;
			}

		}
		

	};

	/**
	 * Prefers index.html over index.htm, and loads nothing if neither exists. It sets m_url, so
	 * periodic reloads and retries reopen the local file.
	 */
	public void loadOffline(String path) {
		File indexFile = new File(path + "/index.html");
		Log.i(LOG_TAG, "loadOffline indexFile:" + indexFile.getAbsolutePath());
		boolean bFileFound = false;
		if (indexFile.exists()) {
			bFileFound = true;
		} else {
			indexFile = new File(path + "/index.htm");
			if (indexFile.exists()) {
				bFileFound = true;
			}
		}
		if (bFileFound) {
			try {
				m_url = "file://" + indexFile.getAbsolutePath();
				// load as online browse
				loadUrl("file://" + indexFile.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
