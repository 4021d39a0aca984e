package com.galnovia.yunzhai.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.activity.VersionUpdateActivity;
import com.galnovia.yunzhai.service.GalnoviaUpdateService;
import com.galnovia.yunzhai.util.DetachableResultReceiver;

/**
 * A {@link Fragment} that listens for GalnoviaUpdateService results: it offers a new version
 * found by the check, downloads it when accepted, and opens the installer when the download is
 * done.
 */
public class VersionUpdateFragment extends Fragment implements DetachableResultReceiver.IReceiver {
	public static final String TAG = VersionUpdateFragment.class.getSimpleName();

	public DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained, so the receiver handed to the service keeps delivering here across activity
		// recreation.
		setRetainInstance(true);
		mReceiver.setReceiver(this);
	}

	/** {@inheritDoc} */
	public void onReceiveResult(int resultCode, Bundle resultData) {
		final FragmentActivity activity = getActivity();
		// Results are dropped while no activity is attached.
		if (activity == null) {
			return;
		}

		switch (resultCode) {
		case GalnoviaUpdateService.STATUS_VER_CHECK:
			new AlertDialog.Builder(activity)
					.setIcon(R.drawable.ic_launcher)
					.setTitle(new String(resultData.getByteArray("ver_name")))
					.setMessage(new String(resultData.getByteArray("ver_desc")))
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(activity, GalnoviaUpdateService.class);
							intent.putExtra(GalnoviaUpdateService.EXTRA_STATUS_RECEIVER, mReceiver);
							intent.putExtra(GalnoviaUpdateService.EXTRA_VER_TYPE, 2);
							activity.startService(intent);
						}
					})
					.setNegativeButton("取消", null)
					.show();
			break;
		case GalnoviaUpdateService.STATUS_VER_DOWN:
			VersionUpdateActivity.installApp(activity);
			break;
		}
	}
}
