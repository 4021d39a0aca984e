/*
 * Shows a fullscreen category screen with three swipeable pages, for directories, tags and
 * favorites, each a fragment built for its own content URI. One adapter feeds both the ViewPager
 * and the scrollable tab strip. The strip listens for page changes, so the highlighted tab follows
 * swipes, and tapping a tab moves the pager to that page.
 */
package com.galnovia.yunzhai.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.fragment.InfoCategoryDirFragment;
import com.galnovia.yunzhai.fragment.InfoCategoryFavoriteFragment;
import com.galnovia.yunzhai.fragment.InfoCategoryTagFragment;
import com.galnovia.yunzhai.provider.GalnoviaContract;
import com.galnovia.yunzhai.widget.ScrollableTabs;
import com.galnovia.yunzhai.widget.ScrollableTabsAdapter;

public class InfoCategoryActivity extends BaseFragmentActivity {
	/**
	 * Must match the length of TAB_ITEM_TITLES and the cases in getItem; any larger count would
	 * index past the title array.
	 */
	private static final int TAB_ITEM_NUM = 3;
	private static final int[] TAB_ITEM_TITLES = new int[] {
		    R.string.main_dir, 
		    R.string.main_tag,
			R.string.main_favorite
		};
	
    private CategoryAdapter mAdapter = null;
    private ViewPager mViewPager = null;
    private ScrollableTabs mTabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both window settings come before setContentView, because a window feature can't be
		// requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_category);
		
        TextView tv_title = (TextView)findViewById(R.id.title_name);
        tv_title.setText(R.string.main_category);        
        
        mTabs = (ScrollableTabs) findViewById(R.id.viewpagerheader_session_detail);
        mViewPager = (ViewPager) findViewById(R.id.viewpager_session_detail);
        mViewPager.setPageMargin(getResources().getDimensionPixelSize(
                R.dimen.viewpager_page_margin));
        mViewPager.setPageMarginDrawable(R.drawable.viewpager_margin);
        
        // The same adapter gives the pager its pages and the strip its tabs, so both use the same
        // positions.
        mAdapter = new CategoryAdapter(InfoCategoryActivity.this, getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mTabs.setAdapter(mAdapter);
        // The strip receives page changes, so swiping moves its highlight.
        mViewPager.setOnPageChangeListener(mTabs);	
	}
	
	private class CategoryAdapter extends FragmentPagerAdapter implements
			ScrollableTabsAdapter {

		private Context mContext;

		public CategoryAdapter(Context context, FragmentManager fm) {
			super(fm);
			mContext = context;
		}

		@Override
		public int getCount() {
			return TAB_ITEM_NUM;
		}

		@Override
		public TextView getTab(final int position, LinearLayout root) {
			TextView indicator = (TextView) InfoCategoryActivity.this
					.getLayoutInflater().inflate(R.layout.tab_indicator, null,
							false);
			indicator.setText(TAB_ITEM_TITLES[position]);
			indicator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(position);
				}
			});
			return indicator;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment newFragment = null;
			switch (position) {
			case 0:
				newFragment = InfoCategoryDirFragment.newInstance(GalnoviaContract.DirTable.CONTENT_URI);
				break;
			case 1:
				newFragment = InfoCategoryTagFragment.newInstance(GalnoviaContract.TagTable.CONTENT_URI);
				break;
			case 2:
				newFragment = InfoCategoryFavoriteFragment.newInstance(GalnoviaContract.FavoriteInfoTable.CONTENT_URI);
				break;
			}

			return newFragment;
		}
	}	
}
