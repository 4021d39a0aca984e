/*
 * Hosts an InfoNewFragment full-screen in the content container. On Back, if the fragment reports
 * unsaved content, it asks whether to save. Yes saves through the fragment and finishes; No
 * finishes without saving; with nothing to save, Back works as usual.
 */
package com.galnovia.yunzhai.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.fragment.InfoNewFragment;

public class InfoNewActivity extends FragmentActivity {

	private InfoNewFragment mInfoNewFragment = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_info_new);
		// The fragment is added only on a fresh start, so it is not added twice; a restored
		// screen keeps the restored one.
		if(savedInstanceState == null){
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			mInfoNewFragment = InfoNewFragment.newInstance();
			ft.add(R.id.content,mInfoNewFragment);
			ft.commit();
		}else{
			// After a restore the fragment is found again by container id, so the unsaved check in
			// onBackPressed still works.
			mInfoNewFragment = (InfoNewFragment) getSupportFragmentManager().findFragmentById(R.id.content);
		}
	}
	
	@Override
	public void onBackPressed() {
		// A null fragment skips the dialog and falls through to the normal Back.
		if(mInfoNewFragment!=null && mInfoNewFragment.isNeedSave()){
			Context dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_Light);
			AlertDialog.Builder b = new AlertDialog.Builder(dialogContext)
			.setIcon(R.drawable.ic_launcher)
			.setTitle("提示")
			.setMessage("信息内容未保存，是否立刻保存？");
			b.setPositiveButton("是", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	                // The save runs before finish, while the fragment is still attached.
	                mInfoNewFragment.doFinalSave();
	  			  	dialog.cancel();
	  			  	finish();
	                }
	            })
	           .setNeutralButton("否", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	dialog.cancel();
	                	finish();
	                    }
	                }).show();    
		}else{
			super.onBackPressed();
		}
	}

}
