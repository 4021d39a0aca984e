/*
 * Results arrive on the handler's thread and go to whichever IReceiver was set last. After
 * setReceiver(null), results are logged and dropped instead of delivered.
 */
package com.galnovia.yunzhai.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/** A ResultReceiver that passes results on while a receiver is set. */
public class DetachableResultReceiver extends ResultReceiver {
	private IReceiver mReceiver;

	public DetachableResultReceiver(Handler handler) {
		super(handler);
	}

	public void setReceiver(IReceiver receiver) {
		mReceiver = receiver;
	}

	public interface IReceiver {
		void onReceiveResult(int resultCode, Bundle resultData);
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (mReceiver != null) {
			mReceiver.onReceiveResult(resultCode, resultData);
		} else {
			L.w(this, "Dropping result on floor for code " + resultCode);
		}
	}
}
