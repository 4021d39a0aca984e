package com.galnovia.yunzhai.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

/**
 * Sets the repeating alarm that OnAlarmReceiver answers with a sync and a report, at the interval
 * that the More tab stores as set_02 (minutes, one of R.array.pref_auto_sync_entryvalues).
 */
public class GalnoviaSyncManager {
	private static final String DEFAULT_MINUTES = "60";

	private final Context mContext;

	public GalnoviaSyncManager(Context context) {
		mContext = context;
	}

	public void setSyncAlarm(long firstTrigger) {
		final String minutes = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
				"set_02", DEFAULT_MINUTES);
		final long interval = Long.parseLong(minutes) * 60 * 1000;

		final PendingIntent operation = PendingIntent.getBroadcast(mContext, 0,
				new Intent(mContext, OnAlarmReceiver.class), 0);
		final AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + firstTrigger, interval, operation);
	}
}
