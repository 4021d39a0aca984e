package com.galnovia.yunzhai.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.activity.BaseFragmentActivity;
import com.galnovia.yunzhai.service.GalnoviaSyncService;
import com.galnovia.yunzhai.util.DetachableResultReceiver;

/**
 * A {@link Fragment} that listens for sync status results and shows a
 * progress dialog while syncing.
 */
public class SyncStatusUpdaterFragment extends Fragment implements DetachableResultReceiver.IReceiver {
	public static final String TAG = SyncStatusUpdaterFragment.class.getSimpleName();

	private boolean mSyncing = false;
	public DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
	BaseFragmentActivity activity = null;
	private ProgressDialog mpDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is retained, so the receiver keeps delivering to this same instance across
		// activity recreation, and onCreate runs only once.
		setRetainInstance(true);
		mReceiver.setReceiver(SyncStatusUpdaterFragment.this);
		// Because onCreate is not repeated, onReceiveResult builds the dialog again for a later
		// activity.
		activity = (BaseFragmentActivity) getActivity();
		createProgressDialog();
	}

	/** The dialog shown while syncing, on the activity now attached. */
	private void createProgressDialog() {
		mpDialog = new ProgressDialog(new ContextThemeWrapper(activity,android.R.style.Theme_Light));
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("正在同步...");
	}

	/** {@inheritDoc} */
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Results are dropped while no activity is attached.
		if (getActivity() == null) {
			return;
		}
		// A recreated activity gets the toast and a dialog of its own.
		if (activity != getActivity()) {
			activity = (BaseFragmentActivity) getActivity();
			createProgressDialog();
		}

		switch (resultCode) {
		case GalnoviaSyncService.STATUS_RUNNING: {
			// mSyncing mirrors the last reported status. The dialog is dismissed only if it is
			// showing, so repeated error or finish codes do no harm.
			mSyncing = true;
			mpDialog.show();
			break;
		}
		case GalnoviaSyncService.STATUS_ERROR: {
			mSyncing = false;

			// The error detail comes from the Intent.EXTRA_TEXT key of the result bundle.
			String errorText = getString(R.string.sync_error, resultData.getString(Intent.EXTRA_TEXT));
			Toast.makeText(activity, errorText, Toast.LENGTH_LONG).show();
			if(mpDialog.isShowing())mpDialog.dismiss();
			break;
		}
		case GalnoviaSyncService.STATUS_FINISHED: {
			mSyncing = false;

			if(mpDialog.isShowing())mpDialog.dismiss();
			break;
		}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}
