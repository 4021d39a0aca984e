/*
 * Checks the automatic sync alarm from end to end in Robolectric. A 15-minute interval is chosen
 * in InfoMoreActivity's "set_02" list preference and a boot broadcast is sent. The test then
 * checks that a repeating wakeup alarm is scheduled for one minute ahead with a 15-minute
 * interval. Firing that alarm's PendingIntent must start GalnoviaSyncService and then
 * GalnoviaReportService, in that order, the second with the keep-alive report type.
 */
package com.galnovia.yunzhai.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.ListPreference;

import com.galnovia.yunzhai.activity.InfoMoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SyncAlarmTest {

	@Test
	public void bootSetsTheAlarmWhoseBroadcastStartsSyncAndReport() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// 更多 → 自动同步间隔 → 每15分钟, as the list's dialog stores a choice
		InfoMoreActivity more = Robolectric.buildActivity(InfoMoreActivity.class).setup().get();
		ListPreference interval = (ListPreference) more.findPreference("set_02");
		assertTrue(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "15"));
		// Running the listener alone stores nothing; setValue saves "15" as the preference's
		// value.
		interval.setValue("15");

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling runs the boot receiver before the alarm is inspected.
		ShadowLooper.idleMainLooper();

		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// Robolectric's clock does not move between scheduling and this check, so the first
		// trigger is exactly now plus 60000 ms.
		assertEquals(SystemClock.elapsedRealtime() + 60000L, alarm.getTriggerAtMs());
		// "15" minutes gives 15 × 60 × 1000 = 900000 ms.
		assertEquals(15 * 60 * 1000L, alarm.getIntervalMs());

		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		// Each call to getNextStartedService takes the next started service off the queue, so
		// these checks also fix the order: sync first, then report.
		assertEquals(GalnoviaSyncService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent report = shadowOf(app).getNextStartedService();
		assertEquals(GalnoviaReportService.class.getName(), report.getComponent().getClassName());
		assertEquals(GalnoviaReportService.REPORT_TYPE_KEEP_ALIVE,
				report.getIntExtra(GalnoviaReportService.EXTRA_REPORT_TYPE, -1));
	}
}
