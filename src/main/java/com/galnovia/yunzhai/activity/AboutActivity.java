package com.galnovia.yunzhai.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galnovia.yunzhai.R;

/**
 * Shows the "title" extra over the page of the "url" extra.
 */
public class AboutActivity extends CommonActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCommonTitle(getIntent().getStringExtra("title"));
		WebView webView = new WebView(this);
		((ViewGroup) findViewById(R.id.content)).addView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
