/*
 * Supplies a tab count and one TextView for each index, given its parent LinearLayout.
 */
package com.galnovia.yunzhai.widget;

import android.widget.LinearLayout;
import android.widget.TextView;

public interface ScrollableTabsAdapter {
	int getCount();

	TextView getTab(int i, LinearLayout parent);
}
