/*
 * A full-screen list screen that puts an InfoListAsSnippetFragment in R.id.content, and takes back
 * the restored one after recreation rather than adding a second. The new button starts
 * InfoNewActivity. The view-as button opens a light-themed list dialog and passes the chosen index
 * to the fragment's changeViewGroup.
 */
package com.galnovia.yunzhai.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.fragment.InfoListAsSnippetFragment;

/**
 * The info list tab: hosts InfoListAsSnippetFragment, opens a new note, and regroups the list by
 * date, directory or source.
 */
public class InfoListActivity extends BaseFragmentActivity {
	/**
	 * These are the dialog's item labels, and their order fixes the index handed to
	 * changeViewGroup: 0 for the first through 2 for the last.
	 */
	private static final String[] VIEW_GROUPS = new String[] { "按日期", "按目录", "按来源" };

	private InfoListAsSnippetFragment mInfoListFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_info_list);

		FragmentManager fm = getSupportFragmentManager();
		if (savedInstanceState == null) {
			mInfoListFragment = InfoListAsSnippetFragment.newInstance();
			fm.beginTransaction().add(R.id.content, mInfoListFragment).commit();
		} else {
			// Takes back the fragment the framework restored, so the dialog listener below still
			// reaches the live instance.
			mInfoListFragment = (InfoListAsSnippetFragment) fm.findFragmentById(R.id.content);
		}

		findViewById(R.id.btn_new).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(InfoListActivity.this, InfoNewActivity.class));
			}
		});

		findViewById(R.id.btn_viewas).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ContextThemeWrapper gives the dialog the platform light theme, whatever the
				// activity's own theme is.
				new AlertDialog.Builder(new ContextThemeWrapper(InfoListActivity.this,
						android.R.style.Theme_Light))
						.setTitle(R.string.view)
						.setItems(VIEW_GROUPS, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mInfoListFragment.changeViewGroup(which);
							}
						}).show();
			}
		});
	}
}
