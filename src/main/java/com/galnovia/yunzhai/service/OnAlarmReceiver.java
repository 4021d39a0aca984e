/*
 * Each broadcast it receives starts GalnoviaSyncService with no extras and GalnoviaReportService
 * with the keep-alive report type, so one trigger drives both a sync run and a report.
 */
package com.galnovia.yunzhai.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 定时器触发时启动同步服务和上报服务
 */
public class OnAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent syncIntent = new Intent(context, GalnoviaSyncService.class);
        context.startService(syncIntent);
        
        Intent reportIntent = new Intent(context, GalnoviaReportService.class);
        reportIntent.putExtra(GalnoviaReportService.EXTRA_REPORT_TYPE, GalnoviaReportService.REPORT_TYPE_KEEP_ALIVE);
        context.startService(reportIntent);
    }
}
