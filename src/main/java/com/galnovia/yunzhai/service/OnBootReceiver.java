/*
 * On each broadcast, creates a GalnoviaSyncManager and schedules the sync alarm, passing
 * FIRST_TRIGGER as the argument.
 */
package com.galnovia.yunzhai.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 系统启动开机自动启动同步服务的定时器
 */
public class OnBootReceiver extends BroadcastReceiver{
    /**
     * Value handed to setSyncAlarm on every receive.
     */
    private static final long FIRST_TRIGGER = 60000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        GalnoviaSyncManager sync = new GalnoviaSyncManager(context);

        sync.setSyncAlarm(FIRST_TRIGGER);
    }
}
