/*
 * Shows one channel item full screen: a page in a WebView, a back button and a check box that
 * marks the item as a favourite. The item arrives as the "ChannelItem" intent extra and the page
 * address as the "url" extra, and the fragment reads both from its arguments. Marking the item
 * needs a logged-in account; a ShareTask then sends the request off the UI thread. On result 0 it
 * writes a row to the local favourites table and starts GalnoviaSyncService. The fragment shows a
 * spinner dialog from the start of the load until the first page finishes.
 */
package com.galnovia.yunzhai.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.json.YunzhaiChannelItem.ChannelItem;
import com.galnovia.yunzhai.networkapi.ApiCopyInfoItem;
import com.galnovia.yunzhai.networkapi.NetworkExecutor;
import com.galnovia.yunzhai.provider.GalnoviaContract;
import com.galnovia.yunzhai.service.GalnoviaSyncService;
import com.galnovia.yunzhai.util.L;

public class InfoViewActivity extends FragmentActivity {
	private InfoViewFragment mInfoViewFragment = null;
	/**
	 * Read from the intent in onCreate before the check box is set up, because isInfoChecked and
	 * ShareTask both read it.
	 */
	private ChannelItem mChannelItem = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		L.d(this, "onCreate");
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or the framework
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_info_view);
		mChannelItem = (ChannelItem) getIntent().getSerializableExtra(
				"ChannelItem");

		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		CheckBox chkMark = (CheckBox) findViewById(R.id.btn_mark);
		// The initial state is set before the listener is attached, so restoring a marked item
		// does not start a ShareTask.
		chkMark.setChecked(isInfoChecked());
		chkMark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				L.d(this, "onCheckedChanged: " + isChecked);
				if (isChecked) {
					if (YunzhaiProApplication.getInstance().isLogin() == YunzhaiProApplication.LOGIN_STATE_NO_USER_ACCOUNT) {
						Toast.makeText(InfoViewActivity.this,
								"收藏失败。您还未登录，请登陆后收藏。", Toast.LENGTH_SHORT).show();
						buttonView.setChecked(false);
					} else {
						new ShareTask().execute();
					}
				} else {
					// Unchecking is not supported; keep the item marked
					buttonView.setChecked(true);
				}
			}
		});

		// The fragment gets the activity's whole extras bundle, which is where it reads "url" and
		// "ChannelItem". It is added only on a fresh start; a restored one comes back by itself.
		if (savedInstanceState == null) {
			mInfoViewFragment = InfoViewFragment.newInstance(getIntent()
					.getExtras());
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.content, mInfoViewFragment);
			ft.commit();
		}

	}

	/**
	 * Counts rows in the favourites table whose cid equals the item's CID; for CID 42 the
	 * selection is "cid=42". One or more rows gives true, and a null cursor gives false.
	 */
	private boolean isInfoChecked() {
		boolean ret = false;
		Cursor cursor = getContentResolver()
				.query(GalnoviaContract.FavoriteInfoTable.CONTENT_URI,
						null,
						"cid=" + mChannelItem.CID, null, null);
		if (cursor != null) {
			ret = cursor.getCount() > 0;
			cursor.close();
		}
		return ret;
	}

	/**
	 * Runs the copy request on a background thread and reports the executor's integer result back
	 * on the UI thread; the progress type is never used.
	 */
	private class ShareTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			NetworkExecutor executor = NetworkExecutor.newInstance(
					InfoViewActivity.this, getContentResolver());

			// The request carries the item's UID and CID as longs and the author name.
			ApiCopyInfoItem apiCopyInfoItem = new ApiCopyInfoItem(
					Long.valueOf(mChannelItem.UID), Long.valueOf(mChannelItem.CID),
					mChannelItem.UName);
			return executor.execute(apiCopyInfoItem);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only 0 counts as success; any other code shows the failure toast and writes nothing
			// locally.
			if (result == 0) {
				Toast.makeText(InfoViewActivity.this, "收藏成功",
						Toast.LENGTH_SHORT).show();
				// Marks the item locally, so isInfoChecked and the favourites list see it.
				ContentValues cv = new ContentValues();
				cv.put("cid", Long.valueOf(mChannelItem.CID));
				cv.put("title", mChannelItem.Title);
				cv.put("author", mChannelItem.UName);
				cv.put("abstract", mChannelItem.Abstract);
				cv.put("thumbnail", mChannelItem.IconFID);
				cv.put("fid", mChannelItem.FID);
				cv.put("create_term_class", mChannelItem.TermClass);
				cv.put("create_term_type", mChannelItem.TermType);
				cv.put("src_url", mChannelItem.SrcURL);
				// Seconds rather than milliseconds: 12,345 ms becomes 12.
				cv.put("create_date", System.currentTimeMillis() / 1000);
				getContentResolver().insert(GalnoviaContract.FavoriteInfoTable.CONTENT_URI, cv);
				// Started only after the local insert, so the service runs with the new row
				// already in the table.
				Intent intent = new Intent(InfoViewActivity.this,
						GalnoviaSyncService.class);
				startService(intent);
			} else {
				Toast.makeText(InfoViewActivity.this, "收藏失败",Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * A static nested class, so the framework can recreate it with its no-argument constructor;
	 * its arguments survive that recreation.
	 */
	public static class InfoViewFragment extends Fragment {
		private View mContentView;
		private ProgressDialog mpDialog = null;
		private WebView mWebView;
		private String mViewUrl = null;
		private TextView mInfoTitleView;
		private ImageView mInfoShare;
		private ChannelItem mChannelItem = null;

		public static InfoViewFragment newInstance(Bundle args) {
			InfoViewFragment f = new InfoViewFragment();
			f.setArguments(args);
			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The arguments are set by newInstance; a missing "url" leaves mViewUrl null.
			mViewUrl = getArguments().getString("url");
			mChannelItem = (ChannelItem) getArguments().getSerializable(
					"ChannelItem");
			// The theme wrapper gives the dialog a light look whatever the activity's theme is.
			mpDialog = new ProgressDialog(new ContextThemeWrapper(getActivity(),
					android.R.style.Theme_Light));
			mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mpDialog.setMessage("正在加载页面...");
			// Both the Cancel button and a back-press cancel finish the whole activity, so giving
			// up the load also leaves the screen.
			mpDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, "取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getActivity().finish();
						}
					});
			mpDialog.setCancelable(true);
			mpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					getActivity().finish();
				}
			});
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			L.d(this, "onCreateView");

			mContentView = inflater
					.inflate(R.layout.fragment_info_detail, null);
			mInfoTitleView = (TextView) mContentView
					.findViewById(R.id.info_title);
			mInfoTitleView.getPaint().setFakeBoldText(true);
			// The item must be present in the arguments here, since its title is read without a
			// check.
			mInfoTitleView.setText(mChannelItem.Title);
			mInfoShare = (ImageView) mContentView.findViewById(R.id.info_share);
			mInfoShare.setVisibility(View.GONE);

			mWebView = (WebView) mContentView.findViewById(R.id.webview);
			mWebView.setWebChromeClient(new PreviewWebChromeClient());
			mWebView.setWebViewClient(new PreviewWebViewClient());
			WebSettings s = mWebView.getSettings();
			s.setUseWideViewPort(true);
			s.setSavePassword(false);
			s.setSaveFormData(false);
			s.setBuiltInZoomControls(true);
			// Scripts and plugins are off, and neither passwords nor form data are stored.
			s.setJavaScriptEnabled(false);
			s.setPluginState(WebSettings.PluginState.OFF);
			s.setDefaultTextEncodingName("UTF-8");
			// Network images are held back while the first page loads so the text shows first;
			// onPageFinished lifts the block, and automatic image loading then fetches them.
			s.setBlockNetworkImage(true);
			s.setLoadsImagesAutomatically(true);

			return mContentView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The dialog is shown before the load starts and is dismissed by the first
			// onPageFinished, or when the fragment is destroyed.
			mpDialog.show();

			// Loading starts only once the view exists and the dialog is up.
			mWebView.loadUrl(mViewUrl);
		}

		@Override
		public void onDestroy() {
			// The page may still be loading: its dialog goes with the fragment.
			if (mpDialog.isShowing()) {
				mpDialog.dismiss();
			}
			super.onDestroy();
		}

		/**
		 * Only logs the title and progress; it drives nothing on screen.
		 */
		class PreviewWebChromeClient extends WebChromeClient {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				L.d(this, "onReceivedTitle: " + title);
			}

			@Override
			public void onProgressChanged(WebView view, int progress) {
				L.d(this, "onProgressChanged: " + progress);
			}
		}

		class PreviewWebViewClient extends WebViewClient {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				L.d(this, "onPageStarted: " + url);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				L.d(this, "onPageFinished: " + url);
				super.onPageFinished(view, url);
				if (mpDialog.isShowing()) {
					mpDialog.dismiss();
				}
				// Lifting the image block after every finished page lets held-back images load.
				view.getSettings().setBlockNetworkImage(false);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Errors are only logged; the dialog is not dismissed here.
				L.d(this, "onReceivedError: " + description);
			}

			/**
			 * Loading the link in this same view and returning true keeps navigation inside the
			 * WebView rather than handing it to another app.
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				L.d(this, "shouldOverrideUrlLoading: " + url);
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				L.d(this, "onLoadResource: " + url);
			}
		}
	}
}
