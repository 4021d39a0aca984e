/*
 * Children are measured to this view's exact size and laid out at i * width, so screen i starts at
 * scroll x i * width. A touch is intercepted once a horizontal move passes the touch slop and
 * outweighs the vertical one. onTouchEvent then drags the content and, on release, snaps with a
 * Scroller that computeScroll drives frame by frame. setScreen keeps mCurrentScreen in range and
 * redraws the bound PageControlView.
 */
package com.galnovia.yunzhai.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side, each one screen (this view's size) wide, and scrolls between
 * them when swiped. A drag snaps to the nearest screen, a fling to the next one in its direction.
 */
public class ScrollViewGroup extends ViewGroup {
	/**
	 * Fling speed in pixels per second, as computeCurrentVelocity(1000) reports it. A release
	 * faster than this moves one screen in the fling's direction.
	 */
	private static final int SNAP_VELOCITY = 600;

	private final Scroller mScroller;
	private final int mTouchSlop;
	private VelocityTracker mVelocityTracker;
	private float mLastMotionX;
	private float mDownY;
	private boolean mDragging;
	private int mCurrentScreen = 0;
	private PageControlView mPageControl;

	public ScrollViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public int getCurrentScreenIndex() {
		return mCurrentScreen;
	}

	/**
	 * Shows the screen at once, without scrolling to it.
	 */
	public void setCurrentScreenIndex(int index) {
		mScroller.forceFinished(true);
		setScreen(index);
		scrollTo(mCurrentScreen * getWidth(), 0);
	}

	void setPageControl(PageControlView pageControl) {
		mPageControl = pageControl;
	}

	private void setScreen(int index) {
		// Clamps to 0..count-1. With no children, the min gives -1 and the max then gives 0.
		mCurrentScreen = Math.max(0, Math.min(index, getChildCount() - 1));
		if (mPageControl != null) {
			mPageControl.invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Runs only while no snap is under way, so a layout pass does not cut short an animated
		// scroll.
		if (mScroller.isFinished()) {
			scrollTo(mCurrentScreen * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mDownY = ev.getY();
			// A down that lands while a snap is animating is taken at once, so the user can catch
			// the moving pages.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mLastMotionX);
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				mDragging = true;
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mLastMotionX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// The clamp keeps a drag from going past the first or the last screen.
			int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
			int x = getScrollX() + (int) (mLastMotionX - ev.getX());
			scrollTo(Math.max(0, Math.min(x, maxX)), 0);
			mLastMotionX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocity = mVelocityTracker.getXVelocity();
			// A positive x velocity is a swipe to the right, which brings in the screen to the
			// left.
			if (velocity > SNAP_VELOCITY) {
				snapToScreen(mCurrentScreen - 1);
			} else if (velocity < -SNAP_VELOCITY) {
				snapToScreen(mCurrentScreen + 1);
			} else if (getWidth() > 0) {
				// Rounds to the nearest screen. With width 480 and scroll 700, (700 + 240) / 480 =
				// 1.
				snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}

	private void snapToScreen(int index) {
		setScreen(index);
		int dx = mCurrentScreen * getWidth() - getScrollX();
		// The duration in milliseconds equals the distance in pixels, so a 480-pixel snap lasts
		// 480 ms.
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx));
		invalidate();
	}
}
