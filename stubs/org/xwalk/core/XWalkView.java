/* Stand-in for Crosswalk (org.xwalk:xwalk_core_library:23.53.589.4): not served by Maven Central, and its Chromium runtime is native; this view hands every page to a platform WebView inside it. */
package org.xwalk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {
	private final WebView m_webView;
	private XWalkResourceClient m_resourceClient;
	private XWalkUIClient m_uiClient;

	public XWalkView(Context context) {
		super(context);
		m_webView = new WebView(context);
		// Crosswalk runs JavaScript by default.
		m_webView.getSettings().setJavaScriptEnabled(true);
		m_webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (m_resourceClient != null)
					m_resourceClient.onLoadStarted(XWalkView.this, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (m_resourceClient != null)
					m_resourceClient.onLoadFinished(XWalkView.this, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return m_resourceClient != null && m_resourceClient.shouldOverrideUrlLoading(XWalkView.this, url);
			}
		});
		addView(m_webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Loads content (as HTML with url as its base) when given, else the url. */
	public void load(String url, String content) {
		if (content != null)
			m_webView.loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
		else
			m_webView.loadUrl(url);
	}

	public void loadUrl(String url) {
		m_webView.loadUrl(url);
	}

	public void reload(int mode) {
		m_webView.reload();
	}

	public void clearCache(boolean includeDiskFiles) {
		m_webView.clearCache(includeDiskFiles);
	}

	/** Pages open new windows in place, as the WebView does without multiple-window support. */
	public void setUIClient(XWalkUIClient client) {
		m_uiClient = client;
	}

	public void setResourceClient(XWalkResourceClient client) {
		m_resourceClient = client;
	}

	public void onDestroy() {
		removeView(m_webView);
		m_webView.destroy();
	}
}
