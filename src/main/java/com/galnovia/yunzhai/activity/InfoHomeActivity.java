/*
 * Builds the full-screen home screen: a strip of four banner images with a page indicator, above a
 * tabbed pager that holds one fragment per news channel. A background task gets the channel list
 * from the network and caches the raw JSON reply in a file. If the network gives nothing it reads
 * that cache, and if that fails too it uses a built-in default. It then hands the result to one
 * adapter that feeds both the tab strip and the pager. On a fresh start two headless fragments are
 * added, one for version checks and one for sync status. The refresh button reloads the visible
 * channel and starts the sync service with the sync fragment's receiver.
 */
package com.galnovia.yunzhai.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.fragment.InfoChannelFragment;
import com.galnovia.yunzhai.fragment.SyncStatusUpdaterFragment;
import com.galnovia.yunzhai.fragment.VersionUpdateFragment;
import com.galnovia.yunzhai.json.NetworkJsonExecutor;
import com.galnovia.yunzhai.json.YunzhaiChannel;
import com.galnovia.yunzhai.service.GalnoviaSyncService;
import com.galnovia.yunzhai.service.GalnoviaUpdateService;
import com.galnovia.yunzhai.util.L;
import com.galnovia.yunzhai.widget.PageControlView;
import com.galnovia.yunzhai.widget.ScrollViewGroup;
import com.galnovia.yunzhai.widget.ScrollableTabs;
import com.galnovia.yunzhai.widget.ScrollableTabsAdapter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class InfoHomeActivity extends BaseFragmentActivity{
	
	private ScrollableTabs mTabs=null;
	private ChannelAdapter mAdapter=null;
	private ViewPager mViewPager=null;
	private ScrollViewGroup viewGroup=null;  
    private PageControlView pageControl=null;  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		L.d(this,"onCreate");
		super.onCreate(savedInstanceState);  
	     requestWindowFeature(Window.FEATURE_NO_TITLE);  
	     getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	     setContentView(R.layout.activity_home);  
	     viewGroup=(ScrollViewGroup)findViewById(R.id.scrollViewGroup);  
         ImageView view1 = new ImageView(this); 
         view1.setImageDrawable(getResources().getDrawable(R.drawable.img01));
         viewGroup.addView(view1);
         ImageView view2 = new ImageView(this);  
         view2.setImageDrawable(getResources().getDrawable(R.drawable.img02));
         viewGroup.addView(view2);
         ImageView view3 = new ImageView(this); 
         view3.setImageDrawable(getResources().getDrawable(R.drawable.img03));
         viewGroup.addView(view3);
         ImageView view4 = new ImageView(this); 
         view4.setImageDrawable(getResources().getDrawable(R.drawable.img04));
         viewGroup.addView(view4);
         // Starts the banner at index 1 of the four images added above; the page control bound
         // next follows this group's scrolling.
         viewGroup.setCurrentScreenIndex(1);
         pageControl = (PageControlView)findViewById(R.id.pageControl);  
         pageControl.bindScrollViewGroup(viewGroup);
		mTabs=(ScrollableTabs)findViewById(R.id.viewpagerheader_session_detail);		
		mViewPager=(ViewPager)findViewById(R.id.viewpager_session_detail);
		mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.viewpager_page_margin));
		mViewPager.setPageMarginDrawable(R.drawable.viewpager_margin);
		// The tab strip listens to page changes, so the highlighted tab follows swipes as well as
		// tab clicks.
		mViewPager.setOnPageChangeListener(mTabs);
		// The adapter starts with no data; getCount gives 0, so the pager stays empty until the
		// fetch task posts its result.
		mAdapter=new ChannelAdapter(this,getSupportFragmentManager());		
		// The fetch runs on every creation, restored or not, and its result arrives on the main
		// thread in onPostExecute.
		new FetchChannelsTask().execute();
		// Headless fragments are added only on a fresh start; after a restore the FragmentManager
		// brings them back by tag, so adding again would duplicate them.
		if(savedInstanceState==null){
			FragmentManager fm=getSupportFragmentManager();
			//检查更新
			mVersionUpdaterFragment=(VersionUpdateFragment)fm.findFragmentByTag(VersionUpdateFragment.TAG);
			if(mVersionUpdaterFragment==null){
				mVersionUpdaterFragment=new VersionUpdateFragment();
				fm.beginTransaction().add(mVersionUpdaterFragment,VersionUpdateFragment.TAG).commit();
			}
			//更新频道数据
			mSyncStatusUpdaterFragment=(SyncStatusUpdaterFragment)fm.findFragmentByTag(SyncStatusUpdaterFragment.TAG);
			if(mSyncStatusUpdaterFragment==null){
				mSyncStatusUpdaterFragment=new SyncStatusUpdaterFragment();
				fm.beginTransaction().add(mSyncStatusUpdaterFragment,SyncStatusUpdaterFragment.TAG).commit();
			}	
			// This must come after mVersionUpdaterFragment is set, because chechUpdate reads its
			// receiver; being inside this branch, a restored screen starts no new version check.
			chechUpdate();
		}else{
			// a turned screen reports the refresh's sync through the retained fragment
			mSyncStatusUpdaterFragment=(SyncStatusUpdaterFragment)getSupportFragmentManager().findFragmentByTag(SyncStatusUpdaterFragment.TAG);
		}
		Button mBtnRefresh =(Button)findViewById(R.id.home_btn_refresh);
		mBtnRefresh.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				refreshCurrentChannel();
				// Without the status fragment or its receiver the sync service is not started, and
				// only the visible channel is reloaded.
				if(mSyncStatusUpdaterFragment!=null&&mSyncStatusUpdaterFragment.mReceiver!=null){
					final Intent intent=new Intent(InfoHomeActivity.this,GalnoviaSyncService.class);
	            	intent.putExtra(GalnoviaSyncService.EXTRA_STATUS_RECEIVER,mSyncStatusUpdaterFragment.mReceiver);
					startService(intent);
				}
			}			
		});		
	}
	
	/**
	 * Runs off the main thread to get the channel list and always hands a value to onPostExecute,
	 * using the default when network and cache both fail.
	 */
	private class FetchChannelsTask extends AsyncTask<String, Integer, YunzhaiChannel>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(YunzhaiChannel result) {
			L.d(this,"onPostExecute");
			super.onPostExecute(result);
			// The same adapter goes to both the tab strip and the pager, so tab positions and
			// pages line up; setData runs first because both read its list.
			if(mAdapter!=null){
				mAdapter.setData(result);
				mTabs.setAdapter(mAdapter);
				mViewPager.setAdapter(mAdapter);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			L.d(this,"onProgressUpdate");
			super.onProgressUpdate(values);
		}
		
		/**
		 * Reads one serialized String from the store directory; a missing file, a read error or an
		 * unknown class only prints the error and returns null.
		 */
		private String loadFromFile(String filename){
			L.d(this,"FetchChannelsTask: loadFromFile");
			String res = null;
			FileInputStream in = null;
			ObjectInputStream is;		
			try {
				in = new FileInputStream(YunzhaiProApplication.getInstance().getStoreDir()+"/"+filename);
				is = new ObjectInputStream(in);
				res = (String) is.readObject();
				is.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				// A failed read leaves the file open; it is closed here.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
			return res;
		}
		
		/**
		 * Writes the string as one serialized object, replacing any earlier file of that name;
		 * gives true only when writing and closing the object stream both succeed.
		 */
		private boolean saveToFile(String filename,String res){ 
			L.d(this,"FetchChannelsTask: saveToFile");
			boolean ret = false;
			FileOutputStream out = null;
			ObjectOutputStream os;
			try {
				out = new FileOutputStream(YunzhaiProApplication.getInstance().getStoreDir()+"/"+filename);
				os=new ObjectOutputStream(out);
				os.writeObject(res);
				os.close();
				ret = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// A failed write leaves the file open; it is closed here.
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
			return ret;
		}
		
		@Override
		protected YunzhaiChannel doInBackground(String... params) {
			L.d(this,"doInBackground");
			YunzhaiChannel yunzhaiChannel = null;
			NetworkJsonExecutor executor = NetworkJsonExecutor.newInstance(InfoHomeActivity.this);
			String respStrJson = executor.doGetChannelList();
			// A network reply is cached even if parsing it yields null; the default below then
			// covers that case.
			if(respStrJson!=null){
				yunzhaiChannel = YunzhaiChannel.loadFromJson(respStrJson);
				saveToFile("channel",respStrJson);
			}else{
				// 网络不可用时读取本地缓存
				respStrJson = loadFromFile("channel");
				// An empty cached string counts as missing, the same as no file.
				if(respStrJson!=null && !respStrJson.equals("")){
					yunzhaiChannel = YunzhaiChannel.loadFromJson(respStrJson);
				}else{
					yunzhaiChannel = null;
				}
			}
			if(yunzhaiChannel==null){
				yunzhaiChannel = YunzhaiChannel.loadDefault();
			}
			return yunzhaiChannel;
		}
		
	}
	
	/**
	 * Serves as both the pager's fragment source and the tab strip's tab source; all of its state
	 * stays null until setData is called.
	 */
	private class ChannelAdapter extends FragmentPagerAdapter implements ScrollableTabsAdapter{
		private Context mContext=null;
		private YunzhaiChannel mYunzhaiChannel = null;
		private List<InfoChannelFragment> mFragmentList = null;
		
		public ChannelAdapter(Context context, FragmentManager fm) {
			super(fm);
			mContext=context;
		}

		public void setData(YunzhaiChannel channel){
			mYunzhaiChannel = channel;
			// ChannelNum is a string parsed with Integer.valueOf, so a value that is not a number
			// throws; mList needs at least that many entries. For example, "5" builds five
			// fragments at positions 0 to 4, each given its Channel under the "channel" argument.
			mFragmentList = new ArrayList<InfoChannelFragment>(Integer.valueOf(mYunzhaiChannel.ChannelNum));
			for(int i =0 ;i<Integer.valueOf(mYunzhaiChannel.ChannelNum);i++){
				YunzhaiChannel.Channel ch = mYunzhaiChannel.mList.get(i);
				Bundle args = new Bundle();
				args.putSerializable("channel", ch);
				InfoChannelFragment newFragment = InfoChannelFragment.newInstance(args);
				mFragmentList.add(i, newFragment);
			}
		}
		
		/**
		 * Zero before any data, so neither view asks for pages or tabs yet.
		 */
		public int getCount() {
			if(mYunzhaiChannel == null){
				L.w(this,"mYunzhaiChannel is null");
				return 0;
			}
			return Integer.valueOf(mYunzhaiChannel.ChannelNum);
		}
		
		/**
		 * Returns null before data; otherwise it inflates a tab_indicator TextView labelled with
		 * the channel name, and tapping it moves the pager to the captured position.
		 */
		public TextView getTab(final int position,LinearLayout root) {
			TextView indicator = null;
			if(mYunzhaiChannel == null){
				L.w(this,"mYunzhaiChannel is null");
			}else{
				indicator=(TextView)getLayoutInflater().inflate(R.layout.tab_indicator, null, false);
				YunzhaiChannel.Channel ch = mYunzhaiChannel.mList.get(position);
				indicator.setText(ch.ChnName);
				indicator.setOnClickListener(new OnClickListener(){
	
					@Override
					public void onClick(View v) {
						mViewPager.setCurrentItem(position);
					}
					
				});
			}
			return indicator;
		}

		@Override
		public Fragment getItem(int i) {
			Fragment f = null;
			if(mYunzhaiChannel == null){
				L.w(this,"mYunzhaiChannel is null");
			}else{
				f = mFragmentList.get(i);
			}
			return f;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A screen restored after a turn shows the pager's restored fragment, not the one built
			// in setData; the list keeps the one shown, so refreshCurrentChannel reaches it.
			Fragment f = (Fragment) super.instantiateItem(container, position);
			mFragmentList.set(position, (InfoChannelFragment) f);
			return f;
		}
		
	}
	
	private VersionUpdateFragment mVersionUpdaterFragment=null;
	/**
	 * Set in both branches of onCreate, unlike mVersionUpdaterFragment, which is set only on a
	 * fresh start.
	 */
	private SyncStatusUpdaterFragment mSyncStatusUpdaterFragment=null;
	
	@Override
	protected void onPause() {
		L.d(this,"onPause");
		super.onPause();	
	}	
	
	@Override
	protected void onResume() {
		L.d(this,"onResume");
		super.onResume();
		// Applies the full-screen flag again on every resume, not only at creation.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}	
	
	/**
	 * Running the fetch again makes setData rebuild every channel fragment and sets the adapter on
	 * both views anew.
	 */
	private void refreshAllChannel(){
		L.d(this,"refreshAllChannel");
		new FetchChannelsTask().execute();
	}
	
	private void refreshCurrentChannel(){
		L.d(this,"refreshCurrentChannel: "+ mViewPager.getCurrentItem());
		// getItem returns null until channel data has arrived, and the check below skips the
		// refresh in that case.
		InfoChannelFragment f = (InfoChannelFragment)mAdapter.getItem(mViewPager.getCurrentItem());
		if(f!=null){
			f.refreshChannel();
		}
	}
	

	/**
	 * Asks GalnoviaUpdateService to check the version, with type 1, sending results to the version
	 * fragment's receiver; that fragment must already be set.
	 */
	private void chechUpdate(){
		//检查新版本
        final Intent updateintent=new Intent(this,GalnoviaUpdateService.class);
    	updateintent.putExtra(GalnoviaUpdateService.EXTRA_STATUS_RECEIVER,mVersionUpdaterFragment.mReceiver);
        updateintent.putExtra(GalnoviaUpdateService.EXTRA_VER_TYPE, 1);
        startService(updateintent);   
	}
	

}
