/*
 * Builds a full-screen screen titled with the main info string and puts one PreviewInfoFragment in
 * R.id.content. The fragment is created on first launch and looked up again after recreation, so
 * the back key always reaches that same fragment first.
 */
package com.galnovia.yunzhai.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.fragment.PreviewInfoFragment;

/**
 * Shows one note: hosts PreviewInfoFragment with the intent's extras (cid, fid, title) as its
 * arguments.
 */
public class InfoDetailActivity extends FragmentActivity {
	private PreviewInfoFragment mPreviewFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_info_detail);
		((TextView) findViewById(R.id.title_name)).setText(R.string.main_info);

		FragmentManager fm = getSupportFragmentManager();
		// With a saved state, the fragment manager has already restored the fragment, and adding
		// another would stack a second copy. The else branch takes it back by container id
		// instead.
		if (savedInstanceState == null) {
			mPreviewFragment = new PreviewInfoFragment();
			mPreviewFragment.setArguments(getIntent().getExtras());
			fm.beginTransaction().add(R.id.content, mPreviewFragment).commit();
		} else {
			mPreviewFragment = (PreviewInfoFragment) fm.findFragmentById(R.id.content);
		}
	}

	@Override
	public void onBackPressed() {
		// The page's own history goes back first.
		if (mPreviewFragment != null && mPreviewFragment.doGoBack()) {
			return;
		}
		super.onBackPressed();
	}
}
