/*
 * Shows one stored file in a WebView, with a title bar, a progress dialog and an SMS share option.
 * onCreate reads cid, fid and title from the arguments and builds the file's content URI.
 * onActivityCreated then either restores saved WebView state or shows the dialog and loads that
 * URI. Between onResume and onPause, a broadcast receiver handles fetch results for the file, and
 * a content observer reloads the page when the URI's data changes. A failed fetch starts
 * RefetchTask, which asks the network layer again for this cid.
 */
package com.galnovia.yunzhai.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.networkapi.ApiContract;
import com.galnovia.yunzhai.networkapi.ApiGetFileList;
import com.galnovia.yunzhai.networkapi.NetworkExecutor;
import com.galnovia.yunzhai.provider.GalnoviaContract;
import com.galnovia.yunzhai.util.L;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PreviewInfoFragment extends Fragment {
	static final int MAXFILESIZE = 8096;
	/**
	 * Created in onCreate and shown only on a fresh load. Both the Cancel button and a back-press
	 * cancel finish the host activity, not just the dialog.
	 */
	private ProgressDialog mpDialog = null;
	private WebView mWebView;
	private ImageView mInfoShare;
	private TextView mInfoTitleView;
	private View mContentView;
	
	/**
	 * Sent to RefetchTask and put into the shared link, while mInfoFid picks the file row and
	 * mInfoFidUri is the URI both loaded and observed.
	 */
	private long mInfoCid;
	private String mInfoFid,mInfoTitle;
	private Uri mInfoFidUri;
	/**
	 * The bundle must carry "cid" as a long plus "fid" and "title" strings, because onCreate reads
	 * all three.
	 */
	public static PreviewInfoFragment newInstance(Bundle args) {
		PreviewInfoFragment f = new PreviewInfoFragment();
		f.setArguments(args);
		return f;
	}

	/**
	 * Handles the com.galnovia.yunzhai.action.OnGetFile broadcast. It is registered in onResume and
	 * unregistered in onPause, so results that arrive while paused are never seen here.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galnovia.yunzhai.action.OnGetFile".equals(action)) {
            	int success = intent.getIntExtra("success", 0);
            	String fid = intent.getStringExtra("fid");
            	long cid = intent.getLongExtra("cid", 0);
            	int cidx = intent.getIntExtra("cidx", 0);
            	String errText = null;
            	L.d(this, "onReceive: fid:"+fid+" cid:"+cid+" cidx:"+cidx);
            	// A result changes the dialog only when its fid matches this fragment, its cidx is
            	// 1 and the dialog is still showing. For example, a success for the same fid with
            	// cidx 2 does nothing.
            	if(success == 1){
            		if(fid!=null && fid.equals(mInfoFid) && cidx==1 && mpDialog.isShowing())
            			mpDialog.dismiss();
            	}else{
            		// Any failure starts a refetch for this fragment's cid, whatever fid the
            		// broadcast named.
            		new RefetchTask().execute();
            		if(fid!=null && fid.equals(mInfoFid) && cidx==1 && mpDialog.isShowing()){
            			errText=intent.getStringExtra("errmsg");
            			if(errText==null)
            				errText="未知错误";
            			// The dialog stays open with the error text, so leaving the page is still
            			// done through Cancel.
            			mpDialog.setMessage("获取信息出错("+errText+")");
            			
            		}
            	}
            }
        }
    };
    /**
     * The Handler is bound to the thread that builds the fragment, so onChange runs there. It
     * reloads the same URI so the page shows data written after the first load. The getActivity
     * check skips changes that arrive after detaching.
     */
    private ContentObserver mFileChangesObserver = new ContentObserver(new Handler()) {
		
		public void onChange(boolean selfChange) {
			if(getActivity()!=null && mInfoFidUri!=null){
				L.d(this, "onChange:" + mInfoFidUri.toString());
				mWebView.loadUrl(mInfoFidUri.toString());	
			}
			
		}
	};
	@Override
	public void onAttach(Activity activity) {
		L.d(this, "onAttach");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		L.d(this, "onCreate");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mInfoCid = getArguments().getLong("cid");
		mInfoFid= getArguments().getString("fid");
		mInfoTitle = getArguments().getString("title");
		mInfoFidUri = GalnoviaContract.FileTable.buildFileUri(mInfoFid);
		// The light theme wrapper gives the dialog that look whatever theme the activity uses.
		mpDialog = new ProgressDialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Light));
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("正在加载页面...");
		mpDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, "取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().finish();
			}
		});
		mpDialog.setCancelable(true);
	    mpDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){  
	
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
		// Inflated with no parent, so the layout's root layout params are not applied against the
		// container.
		mContentView = inflater.inflate(R.layout.fragment_info_detail, null);
		mInfoTitleView = (TextView) mContentView.findViewById(R.id.info_title);
		mInfoTitleView.getPaint().setFakeBoldText(true);
		mInfoShare = (ImageView) mContentView.findViewById(R.id.info_share);
		mInfoShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Context ctx = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Light);
				ListAdapter adapter = new ArrayAdapter<String>(ctx,
						android.R.layout.simple_list_item_1, new String[]{"发短信分享给好友"});
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle("分享");
				builder.setSingleChoiceItems(adapter, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							switch(which){
							case 0:
								Intent it = new Intent(Intent.ACTION_VIEW);
								// The message links to this item through the client's uid and
								// mInfoCid.
								it.putExtra("sms_body", "我通过当下云摘给你分享了一篇精彩文章,链接:http://share.example/view?uid=" + ApiContract.ClientContractInfo.uid + "&cid=" + mInfoCid);
								it.setType("vnd.android-dir/mms-sms");
								startActivity(it);
							default:
							}
						}
					}
				);
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		mWebView = (WebView) mContentView.findViewById(R.id.webview);
		mWebView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		});

		mWebView.setWebChromeClient(new PreviewWebChromeClient());
		mWebView.setWebViewClient(new PreviewWebViewClient());

		WebSettings settings = mWebView.getSettings();
		
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		settings.setBuiltInZoomControls(true);
		// JavaScript stays off. Network images are blocked until onPageFinished unblocks them, so
		// text appears before pictures load.
		settings.setJavaScriptEnabled(false);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setBlockNetworkImage(true);
		settings.setLoadsImagesAutomatically(true);
		return mContentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		L.d(this, "onActivityCreated");
		
		super.onActivityCreated(savedInstanceState);
		mInfoTitleView.setText(mInfoTitle);
		// After recreation the saved history and page are restored, and neither the dialog nor a
		// fresh load is started.
		if (savedInstanceState != null) {
			mWebView.restoreState(savedInstanceState);
		}else{
			L.d(this, "DSML Loading " + mInfoFid);
			mpDialog.show();
			mWebView.loadUrl(mInfoFidUri.toString()); 
		}
	}

	@Override
	public void onResume() {
		L.d(this, "onResume");
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.galnovia.yunzhai.action.OnGetFile");
		// The Handler makes onReceive run on this thread. The null permission means any sender of
		// that action is accepted.
		getActivity().registerReceiver(mReceiver, filter, null, new Handler());
		// Passing false means only changes to exactly this file URI trigger a reload, not changes
		// to its descendants.
		getActivity().getContentResolver().registerContentObserver(mInfoFidUri,false,mFileChangesObserver);
		// Undoes the pause of onPause.
		if (mWebView != null) {
			mWebView.resumeTimers();
			callHiddenWebViewMethod("onResume");
		}
	}
	private void callHiddenWebViewMethod(String name) {
		if (mWebView != null) {
			try {
				// getMethod finds only public methods, looked up by name with no parameters.
				Method method = WebView.class.getMethod(name);
				method.invoke(mWebView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// the method is not available on this platform version; ignore
			}
	    }
	}
	@Override
	public void onPause() {
		L.d(this, "onPause");
		super.onPause();
		if (mWebView != null) {
			// pauseTimers is process-wide and affects every WebView, not just this one; onResume
			// resumes them.
			mWebView.pauseTimers();
			// When the activity is finishing, loading a blank page drops the shown content before
			// the WebView is paused.
			if (getActivity().isFinishing()) {
				mWebView.loadUrl("about:blank");
			}
			callHiddenWebViewMethod("onPause");
		}
		// Must mirror the registrations in onResume, since both are added again on every resume.
		getActivity().unregisterReceiver(mReceiver);
		getActivity().getContentResolver().unregisterContentObserver(mFileChangesObserver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		L.d(this, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// onActivityCreated restores the page from this.
		mWebView.saveState(outState);
	}

	@Override
	public void onStop() {
		L.d(this, "onStop");
		super.onStop();
		// Any load still in progress is halted once the fragment is no longer visible.
		mWebView.stopLoading();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true only after moving back in the WebView's own history, and only when the WebView
	 * is focused. A false result leaves the back press to the caller.
	 */
	public boolean doGoBack() {
		if (mWebView.isFocused() && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}

		return false;
	}

	class PreviewWebChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			L.d(this, "onReceivedTitle: " + title);
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {

		}
	}

	class PreviewWebViewClient extends WebViewClient {
		
		final Activity activity = getActivity();

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			L.d(this, "onPageStarted: " + url);

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			L.d(this, "onPageFinished: " + url);

			super.onPageFinished(view, url);
			// images were blocked while the page loaded
			view.getSettings().setBlockNetworkImage(false);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			L.d(this, "onReceivedError: " + description);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			L.d(this, "shouldOverrideUrlLoading: " + url);

			// Every link is loaded inside this same WebView, and returning true stops the system
			// from handing it to another app.
			view.loadUrl(url);

			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			L.d(this, "onLoadResource: " + url);
		}

	}
	
	/**
	 * onPreExecute takes the ContentResolver on the calling thread, and doInBackground runs one
	 * ApiGetFileList request by cid through NetworkExecutor. There is no onPostExecute, so the
	 * returned code is unused here. Results are seen only as later broadcasts or as changes picked
	 * up by mFileChangesObserver.
	 */
	private class RefetchTask extends AsyncTask<Void, Integer, Integer> {
        private ApiGetFileList apiGetFileList = null;
        private ContentResolver mResolver;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mResolver = getActivity().getContentResolver();
        }

        @Override
        protected Integer doInBackground(Void... params) {
        	NetworkExecutor networkExecutor = NetworkExecutor.newInstance(getActivity(), mResolver);
            apiGetFileList = new ApiGetFileList(ApiGetFileList.GET_FILE_TYPE_CID, mInfoCid, 0, 10);
            return networkExecutor.execute(apiGetFileList);

        }
    }
}
