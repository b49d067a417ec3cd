/*
 * Wraps a Crosswalk web view that shows either an online page with timed reloads or an offline
 * HTML package extracted from a tar or zip archive. init must run first, because it creates the
 * handlers and registers the clients that the other methods use. The refresh runnable reposts
 * itself on m_handler every m_frequency ms until updateUrl, loadYoutubeHtml, reloadOnLowMemory or
 * reset removes it. Archive extraction reports its result to m_unzip_handler, which loads the
 * extracted index page or swaps a failure text into the stored HTML. m_url is shared state that
 * each later reload reads.
 */
package com.obnebex.novods.widget;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;

import com.obnebex.novoUtils.Zip;
import com.obnebex.novods.MainActivity;
import com.obnebex.novods.MyAbsoluteLayout;
import com.obnebex.novods.PageActivity;
import com.obnebex.novods.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class CustomWebView extends XWalkView {
	/**
	 * The number of seconds in a 365-day year; setFrequency treats this value as "never" and
	 * replaces it with a 90-minute reload.
	 */
	private static final int NEVER_REFRESH = 365 * 24 * 3600;
	private Handler m_handler;
	private int m_frequency = 0;
	private static final String LOG_TAG = "CustomWebView";
	private MyAbsoluteLayout.LayoutParams m_layoutParam;
	private boolean m_isClearCache = false;
	private String m_html;
	private String m_url = "";
	private View m_blackView;
	private CustomWebView m_webView;
	private PageActivity m_context;
	private boolean m_showAfterLoadFinished;

	Handler m_show_webview_handler = new Handler();
	/**
	 * Hides the black cover and shows the page; onLoadFinished posts it so the page appears 500 ms
	 * after loading ends.
	 */
	Runnable m_show_webvoew_runnable = new Runnable() {
		@Override
		public void run() {
			m_blackView.setVisibility(View.GONE);
			m_webView.setVisibility(View.VISIBLE);
		}
	};

	private Handler m_memory_handler;
	/**
	 * Only logs memory figures, shifting by 10 to turn bytes into KB; it runs once, 10 s after
	 * setFrequency.
	 */
	Runnable free_memory_runnable = new Runnable() {

		@Override
		public void run() {
			ActivityManager am = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			Log.i(LOG_TAG, "free_memory_runnable 系统剩余内存:" + (mi.availMem >> 10) + "k");
			Log.i(LOG_TAG, "free_memory_runnable 系统是否处于低内存运行：" + mi.lowMemory);
			Log.i(LOG_TAG, "free_memory_runnable 当系统剩余内存低于" + (mi.threshold >> 10) + "k时就看成低内存运行");
		}
	};

	/**
	 * Clears the cache, reloads m_url, then reposts itself, which gives a fixed-period reload;
	 * removing it first leaves at most one pending copy from this path.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			Log.i(LOG_TAG, "reload webview");
			m_webView.clearCache(true);
			m_webView.load(m_url, null);
			m_handler.removeCallbacks(this);
			m_handler.postDelayed(this, m_frequency);
		}
	};

	public MyAbsoluteLayout.LayoutParams getLayoutParam() {
		return m_layoutParam;
	}

	private class MyUIClient extends XWalkUIClient {
		public MyUIClient(XWalkView view) {
			super(view);
		}

		/**
		 * Hands back this same view, so requests to open a new window load in place.
		 */
		@Override
		public boolean onCreateWindowRequested(XWalkView view, InitiateBy initiator,
				ValueCallback<XWalkView> callback) {
			Log.i(LOG_TAG, "XWalkResourceClient onCreateWindowRequested");
			callback.onReceiveValue(m_webView);
			return true;
		}
	}

	public CustomWebView(Context context) {
		super(context);
	}

	public void updateUrl(String url) {
		Log.i(LOG_TAG, "updateUrl url:" + url);
		if (!url.toLowerCase().startsWith("http")) {
			m_url = "http://" + url;
		} else {
			m_url = url;
		}
		Log.i(LOG_TAG, "updateUrl load url:" + m_url);
		m_webView.clearCache(true);
		m_webView.load(m_url, null);
		// 先停止刷新
		Log.i(LOG_TAG, "0814 removeCallbacks 1");
		m_handler.removeCallbacks(runnable);
		// 在重新开始
		m_handler.postDelayed(runnable, m_frequency);
	}

	public void setHtml(String html) {
		m_html = html;
	}

	/**
	 * The context must be a PageActivity because of the cast below. The black view covers the page
	 * only when showAfterLoadFinished is true; otherwise it is created but stays gone.
	 */
	public void init(Context context, MyAbsoluteLayout.LayoutParams layoutParam, boolean showAfterLoadFinished) {
		m_layoutParam = layoutParam;
		m_showAfterLoadFinished = showAfterLoadFinished;
		m_blackView = new View(context);
		m_blackView.setLayoutParams(layoutParam);
		m_blackView.setBackgroundColor(getResources().getColor(R.color.black));
		if (!showAfterLoadFinished) {
			m_blackView.setVisibility(View.GONE);
		}
		m_context = (PageActivity) context;
		m_webView = this;
		if (showAfterLoadFinished) {
			m_webView.addView(m_blackView);
		}

		m_handler = new Handler();
		m_memory_handler = new Handler();
		m_webView.setUIClient(new MyUIClient(m_webView));
		m_webView.setResourceClient(new XWalkResourceClient(m_webView) {
			public int m_progress_change_count = 0;
			public boolean m_load_finished = false;

			@Override
			public void onLoadStarted(XWalkView view, String url) {
				Log.i(LOG_TAG, "XWalkResourceClient onLoadStarted");
				super.onLoadStarted(view, url);
			}

			@Override
			public void onLoadFinished(XWalkView view, String url) {
				Log.i(LOG_TAG, "XWalkResourceClient onLoadFinished url:" + url + " m_showAfterLoadFinished:"
						+ m_showAfterLoadFinished);
				// With the cover on, the first finished load with a non-empty URL shows the cover
				// and schedules the reveal. Once the reveal has hidden the cover, later loads only
				// log.
				m_load_finished = true;
				// main thread to set webview visiable
				if (m_showAfterLoadFinished) {
					if (m_url != null) {
						if (url != null && url.length() > 0) {
							if (m_blackView.getVisibility() == View.GONE) {
								Log.i(LOG_TAG, "XWalkResourceClient onLoadFinished m_blackView is gone");
							} else {
								m_blackView.setVisibility(View.VISIBLE);
								m_webView.setVisibility(View.VISIBLE);
								Log.i(LOG_TAG, "XWalkResourceClient onLoadFinished delay to show:" + url);
								m_show_webview_handler.removeCallbacks(m_show_webvoew_runnable);
								m_show_webview_handler.postDelayed(m_show_webvoew_runnable, 500);
							}
						} else {
							// An empty URL in the finish event resets the progress counter and
							// leaves the cover as it is.
							m_progress_change_count = 0;
						}
					}
				} else {
					// Without the cover option, each finished load simply makes the page visible.
					m_blackView.setVisibility(View.GONE);
					m_webView.setVisibility(View.VISIBLE);
				}

				super.onLoadFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
				Log.i(LOG_TAG, "XWalkResourceClient shouldOverrideUrlLoading url:" + url);
				return super.shouldOverrideUrlLoading(view, url);
			}

		});
	}

	public void setUrl(String url) {
		m_url = url;
	}

	/**
	 * Stops the periodic refresh without restarting it, and stores the file URL in m_url so that a
	 * later reload shows this file.
	 */
	public void loadYoutubeHtml(File file) {
		// 先停止刷新
		Log.i(LOG_TAG, "0814 removeCallbacks 2");
		m_handler.removeCallbacks(runnable);
		try {
			m_url = "file://" + file.getAbsolutePath();
			load("file://" + file.getAbsolutePath(), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restarts the refresh timer and then reloads at once, so the next timed reload comes a full
	 * period after this one.
	 */
	public void reloadOnLowMemory() {
		Log.i(LOG_TAG, "reloadOnLowMemory");
		// 先停止刷新
		m_handler.removeCallbacks(runnable);
		// 在重新开始
		m_handler.postDelayed(runnable, m_frequency);
		m_webView.clearCache(true);
		m_webView.load(m_url, null);
	}

	/**
	 * Removes all three pending callbacks before destroying the view, so none of them runs against
	 * a destroyed view.
	 */
	public void reset() {
		m_show_webview_handler.removeCallbacks(m_show_webvoew_runnable);
		m_memory_handler.removeCallbacks(free_memory_runnable);
		m_handler.removeCallbacks(runnable);
		m_webView.destroyDrawingCache();
		m_webView.onDestroy();
	}

	/**
	 * Converts seconds to milliseconds, e.g. 30 gives 30000; NEVER_REFRESH gives 5,400,000 ms,
	 * which is 90 minutes.
	 */
	public void setFrequency(int second) {
		Log.i(LOG_TAG, "setFrequency second:" + second);
		if (second != NEVER_REFRESH) {
			m_frequency = second * 1000;
			Log.i(LOG_TAG, "0814 webview m_frequency:" + m_frequency);
			m_handler.postDelayed(runnable, m_frequency);
		} else {
			m_frequency = 90 * 60 * 1000;
			Log.i(LOG_TAG, "webview m_frequency:" + m_frequency);
			m_handler.postDelayed(runnable, m_frequency);
		}

		// 延迟10秒检查内存使用情况
		m_memory_handler.postDelayed(free_memory_runnable, 10000);
	}

	/**
	 * Message codes for extraction results. The handler below is created without a Looper, so it
	 * runs on the thread that created this view.
	 */
	private static final int UNZIP_SUCESS = 1;
	private static final int UNZIP_FAIL = 2;
	// 解压结果的消息
	Handler m_unzip_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UNZIP_SUCESS:
				String offlinePath = (String) msg.obj;
				loadOffline(offlinePath);
				break;

			case UNZIP_FAIL:
				// 将正在解压的提示替换为解压失败
				String text = getResources().getString(R.string.Extracting_offline_content_package);
				String toastText = getResources().getString(R.string.failed_to_unzip);
				// The failure text appears only when setHtml supplied a page containing the
				// "extracting" string; otherwise nothing is shown.
				if (m_html != null) {
					m_html = m_html.replace(text, toastText);
					load(null, m_html);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Extracts each file entry of the tar into pathFile and skips directory entries, creating
	 * parent folders as needed. Any IOException makes the result false, and the same result is
	 * posted to m_unzip_handler.
	 */
	public boolean untar(String zipFile, File pathFile) {
		Log.i(LOG_TAG, "untar in:" + zipFile);
		boolean ok = true;
		TarArchiveInputStream tarIs = null;
		try {
			Log.i(LOG_TAG, "untar 1");
			tarIs = new TarArchiveInputStream(new FileInputStream(zipFile));
			Log.i(LOG_TAG, "untar 2");
			// 得到第一个文件
			TarArchiveEntry entry = null;
			Log.i(LOG_TAG, "untar 3");
			while ((entry = tarIs.getNextTarEntry()) != null) {
				Log.i(LOG_TAG, "untar 4");
				// 如果是文件夹
				if (entry.isDirectory()) {
					continue;
				} else {
					Log.i(LOG_TAG, "untar 5");
					// An entry whose canonical path falls outside pathFile, such as "../x", throws
					// and fails the whole extraction. The trailing separator stops "/data/out2"
					// from counting as being inside "/data/out".
					File outFile = new File(pathFile, entry.getName());
					String basePath = pathFile.getCanonicalPath();
					if (!basePath.endsWith(File.separator)) {
						basePath = basePath + File.separator;
					}
					if (!outFile.getCanonicalPath().startsWith(basePath)) {
						throw new IOException("Entry is outside of the target dir: " + entry.getName());
					}
					Log.i(LOG_TAG, "untar 6");
					File dirs = outFile.getParentFile();
					Log.i(LOG_TAG, "untar 7");
					if (!dirs.exists()) {
						Log.i(LOG_TAG, "untar 8");
						dirs.mkdirs();
					}
					Log.i(LOG_TAG, "untar 9");
					OutputStream out = new FileOutputStream(outFile);
					try {
						// Copies only the current entry's bytes, because the tar stream ends each
						// read at the entry boundary.
						IOUtils.copy(tarIs, out);
					} finally {
						out.close();
					}
					Log.i(LOG_TAG, "untar 10");
				}
			}
			tarIs.close();
		} catch (IOException e) {
			ok = false;
		} finally {
			if (tarIs != null) {
				try {
					tarIs.close();
				} catch (IOException e) {
				}
			}
		}
		// On success the archive file is deleted and the target folder path is posted, which leads
		// to loadOffline.
		if (ok) {
			File file = new File(zipFile);
			if (file != null && file.exists()) {
				file.delete();
			}
			Message msg = new Message();
			msg.what = UNZIP_SUCESS;
			msg.obj = pathFile.getAbsolutePath();
			m_unzip_handler.sendMessage(msg);
		} else {
			Message msg = new Message();
			msg.what = UNZIP_FAIL;
			m_unzip_handler.sendMessage(msg);
		}
		return ok;
	}

	/**
	 * Extracts dirPath + ".zip" into dirPath + "/", e.g. "/x/pkg" reads "/x/pkg.zip" into
	 * "/x/pkg/". The result is posted to m_unzip_handler as well as returned.
	 */
	public boolean unzip(String dirPath) {
		try {
			Log.i(LOG_TAG, "start unzip zipPath:" + dirPath);
			boolean ret = Zip.unzip(dirPath + ".zip", dirPath + "/");
			Log.i(LOG_TAG, "end unzip result:" + ret);
			if (ret) {
				Message msg = new Message();
				msg.what = UNZIP_SUCESS;
				msg.obj = dirPath;
				m_unzip_handler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = UNZIP_FAIL;
				m_unzip_handler.sendMessage(msg);
			}
			return ret;
		} catch (Exception e) {
			Log.e(LOG_TAG, "#################################unzip exception:" + e.getMessage());
			e.printStackTrace();
			// On an exception the partly extracted folder is deleted before failure is reported,
			// and false is returned.
			File parentPath = new File(dirPath);
			if (parentPath.exists()) {
				MainActivity.instance().deleteRecursive(parentPath);
			}
			Message msg = new Message();
			msg.what = UNZIP_FAIL;
			m_unzip_handler.sendMessage(msg);
		}
		return false;
	}

	/**
	 * Loads index.html, or index.htm if the first is missing; if neither exists, nothing is loaded
	 * and m_url stays unchanged.
	 */
	public void loadOffline(String dirPath) {
		File indexFile = new File(dirPath + "/index.html");
		Log.i(LOG_TAG, "loadOffline indexFile:" + indexFile.getAbsolutePath());
		boolean find = true;
		if (!indexFile.exists()) {
			indexFile = new File(dirPath + "/index.htm");
			if (!indexFile.exists()) {
				find = false;
			}
		}
		if (find) {
			try {
				m_url = "file://" + indexFile.getAbsolutePath();
				loadUrl("file://" + indexFile.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
