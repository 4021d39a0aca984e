package com.galnovia.yunzhai.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A row of tabs from a ScrollableTabsAdapter. As the pager's page change listener it marks the
 * current page's tab selected and scrolls it into view. The tabs share out the width when they
 * fit and scroll when they do not.
 */
public class ScrollableTabs extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
	private final LinearLayout mTabsLayout;
	private int mSelected = 0;

	public ScrollableTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		mTabsLayout = new LinearLayout(context);
		addView(mTabsLayout, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ScrollableTabsAdapter adapter) {
		mTabsLayout.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			mTabsLayout.addView(adapter.getTab(i, mTabsLayout), new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		onPageSelected(mSelected);
	}

	public void onPageSelected(int position) {
		mSelected = position;
		for (int i = 0; i < mTabsLayout.getChildCount(); i++) {
			mTabsLayout.getChildAt(i).setSelected(i == position);
		}
		View tab = mTabsLayout.getChildAt(position);
		if (tab != null) {
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
		}
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageScrollStateChanged(int state) {
	}
}
