/*
 * The bound ScrollViewGroup invalidates this view when its screen changes, and the dots are
 * redrawn from its child count and current index. Sizes scale with density: a 3 dp radius and 14
 * dp between dot centres.
 */
package com.galnovia.yunzhai.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a dot for each screen of the bound ScrollViewGroup, the current one in white and the
 * others in grey, centred in a row.
 */
public class PageControlView extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private final float mSpacing;
	private ScrollViewGroup mScrollViewGroup;

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mRadius = 3 * density;
		mSpacing = 14 * density;
	}

	public void bindScrollViewGroup(ScrollViewGroup scrollViewGroup) {
		mScrollViewGroup = scrollViewGroup;
		scrollViewGroup.setPageControl(this);
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for one spacing per dot in width and one spacing in height. With no group bound, it
		// asks for zero width.
		int count = mScrollViewGroup == null ? 0 : mScrollViewGroup.getChildCount();
		setMeasuredDimension(resolveSize((int) (count * mSpacing), widthMeasureSpec),
				resolveSize((int) mSpacing, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mScrollViewGroup == null) {
			return;
		}
		int count = mScrollViewGroup.getChildCount();
		// Centres the row, and dot i sits at x + i * spacing. With 3 dots, spacing 14 and width
		// 100, the dots fall at (100 - 28) / 2 = 36, then 50 and 64.
		float x = (getWidth() - (count - 1) * mSpacing) / 2;
		for (int i = 0; i < count; i++) {
			mPaint.setColor(i == mScrollViewGroup.getCurrentScreenIndex() ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(x + i * mSpacing, getHeight() / 2f, mRadius, mPaint);
		}
	}
}
