/*
 * Checks for a newer client version as soon as the screen opens, shows the outcome in a dialog,
 * then finishes. The check task stores its request and result code on the activity, and the dialog
 * fragment reads both back from its host when it builds itself, so the dialog is added only after
 * the check ends. Confirming an update starts a download task that fills its request from the
 * version info left in ApiContract, and on success the saved package is checked against the
 * expected MD5 before the system installer opens.
 */
package com.galnovia.yunzhai.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Window;
import android.view.WindowManager;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.networkapi.ApiContract;
import com.galnovia.yunzhai.networkapi.ApiVerCheck;
import com.galnovia.yunzhai.networkapi.ApiVerDown;
import com.galnovia.yunzhai.networkapi.NetworkExecutor;
import com.galnovia.yunzhai.util.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class VersionUpdateActivity extends FragmentActivity {
	/**
	 * Created in onCreate and shared by the check and download tasks, both of which run it on
	 * their background thread.
	 */
	private NetworkExecutor executor = null;
	private ApiVerCheck apiVerCheck = null;
	/**
	 * Code from the check, read by UpdateFragment when it builds its dialog.
	 */
	private int apiResult = 0;
	private VerCheckTask mVerCheckTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		executor = NetworkExecutor.newInstance(VersionUpdateActivity.this,
				getContentResolver());
		// A dialog restored with the screen (after a turn) is dropped before it shows: the check
		// below runs again and shows its own.
		Fragment restored = getSupportFragmentManager().findFragmentByTag("fragment_version_update");
		if (restored != null) {
			getSupportFragmentManager().beginTransaction().remove(restored).commit();
			// Runs the removal now, so no restored dialog reads apiResult, which starts at 0 in
			// the new instance, before the check ends.
			getSupportFragmentManager().executePendingTransactions();
		}
		mVerCheckTask = new VerCheckTask();
		mVerCheckTask.execute();
	}

	@Override
	protected void onDestroy() {
		// A check still running when the screen goes shows no dialog on it.
		mVerCheckTask.cancel(false);
		super.onDestroy();
	}

	private void showUpdateDialog() {
		L.d(this, "showUpdateDialog");
		FragmentManager fm = getSupportFragmentManager();
		// The app name is used as title only by the no-update and error dialogs; the update dialog
		// titles itself with the version name.
		UpdateFragment update = new UpdateFragment(getResources().getString(
				R.string.app_name));
		// The check may end after the screen saved its state (the user left the app); the dialog
		// is then added all the same and shows when the screen comes back.
		fm.beginTransaction().add(update, "fragment_version_update").commitAllowingStateLoss();
	}

	/**
	 * Runs the check off the UI thread; onPostExecute, on the UI thread, stores the code and shows
	 * the dialog.
	 */
	private class VerCheckTask extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			apiVerCheck = new ApiVerCheck();
			return executor.execute(apiVerCheck);
		}

		@Override
		protected void onPostExecute(Integer result) {
			apiResult = result;
			showUpdateDialog();
		}
	}

	public static class UpdateFragment extends DialogFragment {
		NetworkExecutor executor;
		String mTitle;

		/**
		 * Lets the framework recreate the fragment; it leaves mTitle unset.
		 */
		public UpdateFragment() {
		}

		public UpdateFragment(String title) {
			mTitle = title;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			executor = NetworkExecutor.newInstance(this.getActivity(),
					this.getActivity().getContentResolver());
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog showDialog;
			VersionUpdateActivity activity = (VersionUpdateActivity) getActivity();
			// 1: 有新版本, 0: 已是最新版本, 其他: 出错
			if (activity.apiResult == 1) {
				showDialog = toUpdate(
						new String(activity.apiVerCheck.VerName),
						new String(activity.apiVerCheck.VerDesc));
			} else if (activity.apiResult == 0) {
				showDialog = toNothing("当下云摘已经是最新版本。");
			} else {
				showDialog = toNothing(ApiContract.getErrorDescription(activity.apiResult));
			}

			return showDialog;
		}

		private Dialog toUpdate(String verName, String verDesc) {
			return new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.ic_launcher).setTitle(verName)
					.setMessage(verDesc)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						// Starts the download on the host activity, which an inner-class task
						// needs as its outer object; the screen stays open until VerDownTask
						// finishes it.
						public void onClick(DialogInterface dialog, int whichButton) {
							((VersionUpdateActivity) getActivity()).new VerDownTask().execute();
							dismiss();
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Declining closes the dialog and the whole screen.
							dismiss();
							getActivity().finish();
						}
					}).create();
		}

		private Dialog toNothing(String str) {
			return new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.ic_launcher).setTitle(mTitle)
					.setMessage(str)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dismiss();
							getActivity().finish();
						}
					}).create();
		}

	}

	/**
	 * Downloads the package described by the last check. Whatever the result, the activity
	 * finishes; installation is tried only on 0.
	 */
	private class VerDownTask extends AsyncTask<Void, Integer, Integer> {
		private ApiVerDown apiVerDown = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				installApp(VersionUpdateActivity.this);
			}
			VersionUpdateActivity.this.finish();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			apiVerDown = new ApiVerDown();
			// The request covers the whole file from offset 0; the 16 MD5 bytes are copied into
			// FID, so FileMD5 and FID must each hold at least 16 bytes or arraycopy throws.
			apiVerDown.latest_version = ApiContract.ClientVersionInfo.LatestVersion;
			apiVerDown.start_pos = 0;
			apiVerDown.length = ApiContract.ClientVersionInfo.FileLength;
			System.arraycopy(ApiContract.ClientVersionInfo.FileMD5, 0, apiVerDown.FID, 0, 16);
			return executor.execute(apiVerDown);
		}
	}

	public static void installApp(Context context) {
		// A missing package ends quietly, and one whose hash differs is deleted so it is not
		// offered again.
		String saveFileName = YunzhaiProApplication.getInstance().getStoreDir() + "/yunzhai.apk";
		File apkfile = new File(saveFileName);
		if (!apkfile.exists()) {
			return;
		}
		if (!matchesFileMD5(apkfile)) {
			apkfile.delete();
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		context.startActivity(i);
	}

	private static boolean matchesFileMD5(File file) {
		byte[] expected = ApiContract.ClientVersionInfo.FileMD5;
		// No usable expected hash counts as no match.
		if (expected == null || expected.length < 16) {
			return false;
		}
		FileInputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			// Hashes in 8 KB chunks so a large package is never held whole; only the first 16
			// bytes of the expected array, the MD5 length, are compared.
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
			return MessageDigest.isEqual(md.digest(), Arrays.copyOf(expected, 16));
		} catch (NoSuchAlgorithmException e) {
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			// Close errors are ignored; the result is already decided.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
