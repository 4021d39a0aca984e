package com.galnovia.yunzhai.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.networkapi.ApiContract;

/**
 * Settings screen showing the current account name and uid, with listeners on the auto-sync and
 * wifi-only preferences.
 */
public class PreferenceSettingActivity extends PreferenceActivity implements
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    public static final String KEY_BACKGROUND_UPDATES = "background_updates";
    public static final String KEY_AUTO_UPDATE_WIFI_ONLY = "auto_update_wifi_only";

    private PreferenceScreen mUserName;
    private PreferenceScreen mUserUid;

    private ListPreference mAutoSyncPreference;
	private CheckBoxPreference mWifiPreference;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		mUserName = (PreferenceScreen) findPreference("user_name");
		mUserUid = (PreferenceScreen) findPreference("user_uid");

		// Summaries are read once from ApiContract.ClientContractInfo at creation and are not
		// refreshed while the screen stays open.
		mUserName.setSummary(ApiContract.ClientContractInfo.last_user_name);
		mUserUid.setSummary(String.valueOf(ApiContract.ClientContractInfo.uid));

		// Register a listener for the wifi preference
		mWifiPreference = (CheckBoxPreference) findPreference(getResources()
				.getString(R.string.pref_auto_sync_wifi_only_key));

		// Register a listener for the background preference
		mAutoSyncPreference = (ListPreference) findPreference(getResources()
				.getString(R.string.pref_auto_sync_key));

		mWifiPreference.setOnPreferenceClickListener(this);
		mWifiPreference.setOnPreferenceChangeListener(this);

		mAutoSyncPreference.setOnPreferenceClickListener(this);
		mAutoSyncPreference.setOnPreferenceChangeListener(this);

		PreferenceManager.getDefaultSharedPreferences(this);
	}

    @Override
    public boolean onPreferenceClick(Preference preference) {
		// Returning false lets the default click handling run, so the checkbox still toggles and
		// the list dialog still opens.
		return false;
	}

	// Decide whether we need to reflect a change in a preference: true lets the new value be
	// stored, under the More tab's keys set_02 and set_03 (the sync alarm reads set_02).
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return true;
	}
}
