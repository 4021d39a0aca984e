/*
 * Sets up a full-screen, title-less window with the shared layout. Subclasses fill its title
 * through setCommonTitle, which works only once onCreate has set the content view.
 */
package com.galnovia.yunzhai.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galnovia.yunzhai.R;

/**
 * A screen with a title bar over R.id.content, where subclasses put their fragment.
 */
public class CommonActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the framework throws, so this
		// order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_common);
	}

	public void setCommonTitle(String title) {
		((TextView) findViewById(R.id.title_name)).setText(title);
	}
}
