/*
 * Shows the settings screen from the setting preference XML and looks up its eleven entries by
 * key. Clicks and value changes on them come back to this activity. Clicks open the feedback,
 * version update or about screens, start a background logout, or open an SMS composer with a
 * recommendation text. Value changes are accepted for a fixed list of keys. Back sends a broadcast
 * asking the host to switch to tab 0, rather than finishing this activity.
 */
package com.galnovia.yunzhai.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.ContextThemeWrapper;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.networkapi.ApiContract.ClientContractInfo;
import com.galnovia.yunzhai.networkapi.ApiUserLogout;
import com.galnovia.yunzhai.networkapi.NetworkExecutor;
import com.galnovia.yunzhai.util.L;

public class InfoMoreActivity extends PreferenceActivity implements OnPreferenceChangeListener,
OnPreferenceClickListener{
	Preference mAccountSetting=null;
	ListPreference updateFrequencyListPref=null;
	CheckBoxPreference updateWifiCheckPref=null;
	CheckBoxPreference updateSwitchCheckPref=null;
	Preference mWeiboPref=null;
	Preference mSuggestPref=null;
	Preference mVersionUpdatePref=null;
	Preference mAboutPref=null;
	Preference mAccountLogoutPref=null;
	CheckBoxPreference mInfoListView=null;
	Preference mShareToFriendPref=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);		
		addPreferencesFromResource(R.xml.setting);
		TextView title = (TextView) findViewById(R.id.title_name);
		title.setText(R.string.main_more);
		// Keys set_01 to set_11 must exist in the XML, and the casts must match each entry's
		// declared preference type or this throws.
		mAccountSetting=findPreference("set_01");
		updateFrequencyListPref=(ListPreference)findPreference("set_02");
		updateWifiCheckPref=(CheckBoxPreference)findPreference("set_03");
		updateSwitchCheckPref=(CheckBoxPreference)findPreference("set_04");
		mWeiboPref=findPreference("set_05");
		mSuggestPref=findPreference("set_06");
		mVersionUpdatePref=findPreference("set_07");
		mAboutPref=findPreference("set_08");
		mAccountLogoutPref=findPreference("set_09");
		mInfoListView=(CheckBoxPreference)findPreference("set_10");
		mShareToFriendPref=findPreference("set_11");
		mAccountSetting.setOnPreferenceClickListener(this);
		updateFrequencyListPref.setOnPreferenceChangeListener(this);
		updateWifiCheckPref.setOnPreferenceClickListener(this);
		updateSwitchCheckPref.setOnPreferenceClickListener(this);
		// set_05 gets no click listener here, unlike its neighbours.
		mSuggestPref.setOnPreferenceClickListener(this);
		mVersionUpdatePref.setOnPreferenceClickListener(this);
		mAboutPref.setOnPreferenceClickListener(this);
		mAccountLogoutPref.setOnPreferenceClickListener(this);
		mInfoListView.setOnPreferenceChangeListener(this);
		mShareToFriendPref.setOnPreferenceClickListener(this);
		
		// The summary is set again in onResume, so a name change made while this screen was hidden
		// shows on return.
		mAccountSetting.setSummary(ClientContractInfo.last_user_name);
		mVersionUpdatePref.setSummary(R.string.version_name);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mAccountSetting.setSummary(ClientContractInfo.last_user_name);
		mVersionUpdatePref.setSummary(R.string.version_name);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key=preference.getKey();
		L.d(this,"onPreferenceClick: "+key);
		// These keys count as handled with no action, so the click returns true.
		if(key.equals("set_01")||key.equals("set_02")
				||key.equals("set_03")||key.equals("set_04")
				||key.equals("set_05")
				){
		}else if(key.equals("set_06")){
			Intent intent = new Intent(this,FeedbackActivity.class);
			startActivity(intent);
		}else if(key.equals("set_07")){
			Intent intent = new Intent(this,VersionUpdateActivity.class);
			startActivity(intent);
		}else if(key.equals("set_08")){
			Intent intent = new Intent(this,AboutActivity.class);
			intent.putExtra("title",getResources().getString(R.string.about));
			intent.putExtra("url","file:///android_asset/about.html");
			startActivity(intent);
		}else if(key.equals("set_09")){
			new LogoutTask().execute();			
		}else if(key.equals("set_10")){
		}else if(key.equals("set_11")){
			Intent it = new Intent(Intent.ACTION_VIEW);
		    it.putExtra("sms_body", "我正在使用当下云摘，非常不错，推荐你也用用吧！下载地址：http://www.app-download.example/version/app_android.apk");
		    it.setType("vnd.android-dir/mms-sms");
		    startActivity(it);
		}else{
			// Unknown keys return false.
			return false;
		}
		return true;
	}
	
	/**
	 * Shows a cancelable spinner, runs ApiUserLogout through NetworkExecutor off the main thread,
	 * and gives back its result code, with 0 read as success.
	 */
	private class LogoutTask extends AsyncTask<Void,Integer,Integer>{
		private ProgressDialog mpDialog=null;
		private ApiUserLogout apiUserLogout = null;
		@Override
		protected void onPreExecute() { 
			super.onPreExecute();
	        mpDialog = new ProgressDialog(new ContextThemeWrapper(InfoMoreActivity.this, android.R.style.Theme_Light));
	        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        mpDialog.setCancelable(true);
	        mpDialog.setMessage("正在注销当前用户...");
	        mpDialog.show();
			
	    }

		@Override
		protected void onPostExecute(Integer result) {
			if(mpDialog.isShowing()){
				mpDialog.dismiss();
			}
			// The login state is cleared whatever the result; only success shows a toast.
			// onBackPressed then asks the host to switch tabs.
			if(result==0){
				Toast.makeText(InfoMoreActivity.this, "注销成功",Toast.LENGTH_SHORT).show();
				YunzhaiProApplication.getInstance().setLogin(YunzhaiProApplication.LOGIN_STATE_NO_USER_ACCOUNT);
			}else {
				YunzhaiProApplication.getInstance().setLogin(YunzhaiProApplication.LOGIN_STATE_NO_USER_ACCOUNT);
			}	
			onBackPressed();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			NetworkExecutor executor = NetworkExecutor.newInstance(InfoMoreActivity.this,InfoMoreActivity.this.getContentResolver());
			apiUserLogout = new ApiUserLogout();
			return executor.execute(apiUserLogout);
		}
		
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		L.d("onPreferenceChange",key);
		// Returns true for set_01 to set_10 so the new value is kept, and false for any other key,
		// such as set_11; set_02 and set_10 are the only entries with a change listener here.
		return key.equals("set_01")||key.equals("set_02")||key.equals("set_03")
				||key.equals("set_04")||key.equals("set_05")||key.equals("set_06")
				||key.equals("set_07")||key.equals("set_08")||key.equals("set_09")
				||key.equals("set_10");
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so this broadcast is the only effect of Back.
		Intent intent = new Intent("com.galnovia.yunzhai.action.CHANGE_TAB");
		intent.putExtra("index", 0);
		sendBroadcast(intent);
	}

}
