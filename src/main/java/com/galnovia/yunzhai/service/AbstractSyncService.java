package com.galnovia.yunzhai.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.galnovia.yunzhai.util.L;

/**
 * Base of the background services: runs doSync for each intent and reports to the
 * ResultReceiver under EXTRA_STATUS_RECEIVER, when there is one, 1 running, 2 error (text under
 * Intent.EXTRA_TEXT) and 3 finished.
 */
public abstract class AbstractSyncService extends IntentService {
	public static final String EXTRA_STATUS_RECEIVER = "com.galnovia.yunzhai.extra.STATUS_RECEIVER";

	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_ERROR = 2;
	public static final int STATUS_FINISHED = 3;

	public AbstractSyncService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
		if (receiver != null) {
			receiver.send(STATUS_RUNNING, Bundle.EMPTY);
		}
		try {
			doSync(intent);
		} catch (Exception e) {
			L.e(this, "doSync failed", e);
			if (receiver != null) {
				final Bundle bundle = new Bundle();
				bundle.putString(Intent.EXTRA_TEXT, e.toString());
				receiver.send(STATUS_ERROR, bundle);
			}
			return;
		}
		if (receiver != null) {
			receiver.send(STATUS_FINISHED, Bundle.EMPTY);
		}
	}

	protected abstract void doSync(Intent intent) throws Exception;
}
