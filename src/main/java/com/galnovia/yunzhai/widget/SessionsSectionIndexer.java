package com.galnovia.yunzhai.widget;

import android.widget.SectionIndexer;

/**
 * Sections laid end to end: section i holds counts[i] rows and starts where section i - 1 ends.
 * A section or position outside the list gives -1.
 */
public class SessionsSectionIndexer implements SectionIndexer {
	private final String[] mSections;
	private final int[] mCounts;
	private final int[] mPositions;
	private final int mCount;

	public SessionsSectionIndexer(String[] sections, int[] counts) {
		mSections = sections;
		mCounts = counts;
		mPositions = new int[counts.length];
		int position = 0;
		for (int i = 0; i < counts.length; i++) {
			mPositions[i] = position;
			position += counts[i];
		}
		mCount = position;
	}

	public Object[] getSections() {
		return mSections;
	}

	public int getPositionForSection(int section) {
		if (section < 0 || section >= mPositions.length) {
			return -1;
		}
		return mPositions[section];
	}

	public int getSectionForPosition(int position) {
		if (position < 0 || position >= mCount) {
			return -1;
		}
		int section = mPositions.length - 1;
		while (mPositions[section] > position) {
			section--;
		}
		return section;
	}

	/**
	 * Returns the number of rows in the section.
	 */
	public int getPositionItemForSection(int section) {
		return mCounts[section];
	}
}
