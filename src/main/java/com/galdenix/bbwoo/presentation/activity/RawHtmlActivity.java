/*
 * Shows a web page in a WebView under a toolbar. The page comes from the "url" extra and the title
 * resource from the "title" extra, which defaults to the privacy policy string; a progress bar
 * tracks loading.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;

public class RawHtmlActivity extends ToolbarActivity
{

	private ProgressBar mLoadingProgressBar;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_text_view);
		Intent intent = getIntent();
		int title = intent.getIntExtra("title", R.string.privacy_policy);
		toolbarId = R.id.main_toolbar;
		toolbarTitleId = R.id.toolbar_title;
		initToolbar(title);
		mLoadingProgressBar = findViewById(R.id.html_processbar);
		WebView webView = findViewById(R.id.html_web_view);
		// Turns JavaScript on so that scripted pages run in this view.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new ProgressBarChromeClient());
		webView.loadUrl(intent.getStringExtra("url"));
	}

	private class ProgressBarChromeClient extends WebChromeClient
	{
		@Override public void onProgressChanged(WebView view, int newProgress)
		{
			mLoadingProgressBar.setProgress(newProgress);
			// Once hidden at 100 the bar is never made visible again, so later page loads in the
			// same view show no progress.
			if(newProgress == 100)
			{
				// finished loading
				mLoadingProgressBar.setVisibility(View.GONE);
			}
			super.onProgressChanged(view, newProgress);
		}

	}

}
