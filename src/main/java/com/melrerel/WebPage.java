/*
 * Shows the feedback or more apps page by loading its URL into a web view with JavaScript on. The
 * layout and views used are the ones named after the prefix. A progress bar stays up until a page
 * finishes loading. A load error hides both the bar and the web view and shows the error view
 * instead.
 */
package com.melrerel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * This activity shows the feedback or the more apps page in a web view. The
 * "prefix" extra, "feedback" or "moreapps", names its layout and views.
 * 
 * @see Inbox
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebPage extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		String prefix = getIntent().getStringExtra("prefix");

		// Without the title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		View pageLayout = getLayoutInflater().inflate(MelrerelManager.getResourceId(prefix + "_layout"), null);
		final WebView webView = (WebView) pageLayout.findViewById(MelrerelManager.getResourceId(prefix + "_webview"));
		final View progressBar = pageLayout.findViewById(MelrerelManager.getResourceId(prefix + "_progress_bar"));
		final View errorMessage = pageLayout.findViewById(MelrerelManager.getResourceId(prefix + "_error_message"));

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				progressBar.setVisibility(View.GONE);
				webView.setVisibility(View.GONE);
				errorMessage.setVisibility(View.VISIBLE);
			}
		});
		// Any prefix other than "feedback", including none at all, loads the more apps URL.
		webView.loadUrl("feedback".equals(prefix) ? MelrerelManager.getFeedbackUrl() : MelrerelManager.getMoreAppsUrl());

		setContentView(pageLayout);
	}
}
