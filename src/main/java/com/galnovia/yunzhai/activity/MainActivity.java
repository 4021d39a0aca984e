/*
 * Main screen: a TabActivity that hosts four tab activities and picks one through four radio
 * buttons. Tabs other than home need a logged-in account; without one, UserLoginActivity starts
 * for a result. RESULT_OK then selects the info list, and RESULT_CANCELED returns to home. While
 * the screen is in the foreground, a receiver handles two broadcasts. One switches tabs by index.
 * The other offers to open the system network settings.
 */
package com.galnovia.yunzhai.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.util.L;

public class MainActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener{
	/**
	 * Set in setupIntent during onPostCreate; null until then.
	 */
	private TabHost mHost;
	private Intent mHomeIntent;
	private Intent mInfoListIntent;
	private Intent mMoreIntent;
	private Intent mInfoCategoryIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
	}

	/**
	 * The tabs are built after onCreate has set the content view. The intents must exist before
	 * setupIntent puts them into tab specs.
	 */
	@Override
	protected void onPostCreate(Bundle icicle) {
		super.onPostCreate(icicle);
		
		mHomeIntent = new Intent(this, InfoHomeActivity.class);
		mInfoCategoryIntent = new Intent(this, InfoCategoryActivity.class);
		mInfoListIntent = new Intent(this, InfoListActivity.class);
		mMoreIntent = new Intent(this, InfoMoreActivity.class);

		initRadios();
		setupIntent();
	}
	
	@Override
	protected void onResume() {
		L.d(this, "onResume");
		super.onResume();
		
		// Fullscreen is applied again on every resume.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galnovia.yunzhai.action.CHANGE_TAB");
		intentFilter.addAction("com.galnovia.yunzhai.action.NETWORK_ERROR");
        // Registered here and unregistered in onPause, so broadcasts act only while this screen is
        // resumed; the two calls must stay paired.
        registerReceiver(receiver, intentFilter);
	}
	
	@Override
	protected void onPause() {
		L.d(this, "onPause");
		super.onPause();
		unregisterReceiver(receiver);
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.galnovia.yunzhai.action.CHANGE_TAB".equals(intent.getAction())) {
				L.d(this, "BroadcastReceiver: com.galnovia.yunzhai.action.CHANGE_TAB");
				// Tab indexes follow the addTab order: 0 home, 1 info list, 2 more, 3 category.
				// Index 1 checks radio_button2, whose listener selects info_list_tab, which is
				// also index 1.
				int index = intent.getExtras().getInt("index");
				switch (index) {
				case 0:
					((RadioButton)findViewById(R.id.radio_button0)).setChecked(true);
					break;
				case 1:
					((RadioButton)findViewById(R.id.radio_button2)).setChecked(true);
					break;
				case 2:
					((RadioButton)findViewById(R.id.radio_button3)).setChecked(true);
					break;
				default:
					break;
				}
				// Switches directly by index, apart from the login check the radio listener may
				// run.
				mHost.setCurrentTab(index);
			} else if ("com.galnovia.yunzhai.action.NETWORK_ERROR".equals(intent.getAction())) {
				L.d(this, "BroadcastReceiver: com.galnovia.yunzhai.action.NETWORK_ERROR");
				Context dialogContext = new ContextThemeWrapper(MainActivity.this,android.R.style.Theme_Light);
				AlertDialog.Builder b = new AlertDialog.Builder(dialogContext).setIcon(R.drawable.ic_launcher)
						.setTitle("网络连接不可用").setMessage("没有可用的网络,是否对网络进行设置？");
				b.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// From Honeycomb on, the general settings screen opens; earlier versions
						// open the wireless settings.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
						} else {
							startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
						}
					}
				}).setNeutralButton("否", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).show();
			} else {
				L.d(this, "BroadcastReceiver: unknown");
			}
		}
	};

	/**
	 * All four radios share this activity's onCheckedChanged, which maps each id to a tab tag.
	 */
	private void initRadios() {
		((RadioButton) findViewById(R.id.radio_button0)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.radio_button1)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.radio_button2)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.radio_button3)).setOnCheckedChangeListener(this);
	}

	private void setupIntent() {
		mHost = getTabHost();

		// The order of these calls fixes the tab indexes used by the receiver and
		// onActivityResult.
		mHost.addTab(buildTabSpec("home_tab", R.string.main_home,R.drawable.tab_btn_1_img_n, mHomeIntent));
		mHost.addTab(buildTabSpec("info_list_tab", R.string.main_info,R.drawable.tab_btn_5_img_n, mInfoListIntent));
		mHost.addTab(buildTabSpec("more_tab", R.string.main_more,R.drawable.tab_btn_6_img_n, mMoreIntent));
		mHost.addTab(buildTabSpec("info_category_tab", R.string.main_category,R.drawable.tab_btn_2_img_n, mInfoCategoryIntent));
	}

	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,final Intent content) {
		return mHost.newTabSpec(tag)
				.setIndicator(getString(resLabel),getResources().getDrawable(resIcon)).setContent(content);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked radio acts; the unchecked one also fires with false and is
		// ignored.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.radio_button0:
				mHost.setCurrentTabByTag("home_tab");
				break;
			case R.id.radio_button1:
				// When login is missing, the login screen starts and the current tab stays as it
				// was.
				if (checkLoginState()) {
					mHost.setCurrentTabByTag("info_category_tab");
				}
				break;
			case R.id.radio_button2:
				if (checkLoginState()) {
					mHost.setCurrentTabByTag("info_list_tab");
				}
				break;
			case R.id.radio_button3:
				if (checkLoginState()) {
					mHost.setCurrentTabByTag("more_tab");
				}
				break;
			}
		}

	}

	/**
	 * Returns false and starts UserLoginActivity with request code 0 when no account is present;
	 * the outcome arrives in onActivityResult.
	 */
	private boolean checkLoginState() {
		boolean ret = true;
		if (YunzhaiProApplication.getInstance().isLogin() == YunzhaiProApplication.LOGIN_STATE_NO_USER_ACCOUNT) {
			Intent intent = new Intent(MainActivity.this,UserLoginActivity.class);
			startActivityForResult(intent, 0);
			ret = false;
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.d(this, "onActivityResult: " + resultCode);
		// Only the result code matters. OK selects tab 1 (info list) and its radio, CANCELED
		// selects home, and other codes change nothing. Calling setChecked runs onCheckedChanged
		// again when the state changes.
		switch (resultCode) {
		case RESULT_OK:
			mHost.setCurrentTab(1);
			((RadioButton) findViewById(R.id.radio_button2)).setChecked(true);
			break;
		case RESULT_CANCELED:
			mHost.setCurrentTab(0);
			((RadioButton) findViewById(R.id.radio_button0)).setChecked(true);
			break;
		}
	}

}
