/*
 * Base for tabbed activities: on the home activity, back exits only on a second press within two
 * seconds; on any other, back broadcasts a switch to tab 0.
 */
package com.galnovia.yunzhai.activity;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.galnovia.yunzhai.R;

public class BaseFragmentActivity extends FragmentActivity {
	long waitTime = 2000;
	/**
	 * Zero, so the first back press always shows the toast.
	 */
	long touchTime = 0;

	@Override
	public void onBackPressed() {
		if (this instanceof InfoHomeActivity) {
			// Exit only on a second back press within waitTime.
			long currentTime = System.currentTimeMillis();
			if ((currentTime - touchTime) >= waitTime) {
				Toast.makeText(this, R.string.app_exit_on_press, Toast.LENGTH_SHORT)
						.show();
				touchTime = currentTime;
			} else {
				finish();
			}
		} else {
			Intent intent = new Intent("com.galnovia.yunzhai.action.CHANGE_TAB");
			intent.putExtra("index", 0);
			sendBroadcast(intent);
		}
	}
}
