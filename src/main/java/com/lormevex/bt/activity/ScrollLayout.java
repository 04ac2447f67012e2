/*
 * Lays its children out in a row, each as large as the layout itself, and scrolls so that exactly
 * one child fills the view. setToScreen and a finished swipe both pick the shown child, clamped to
 * the children there are. Layout repeats the scroll, because the width is only known then. Touch
 * handling has two stages: interception starts a drag only when setScrollEnabled(true) was called
 * and the finger has moved past the touch slop. onTouchEvent then turns the release into one step
 * left or right.
 */
package com.lormevex.bt.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds the tab screens side by side, one screen wide each, and shows one of them. A horizontal
 * swipe moves to the neighbouring screen only while setScrollEnabled(true) allows it.
 */
public class ScrollLayout extends ViewGroup {
	/**
	 * Index of the shown child. It is kept apart from the scroll offset so that onLayout can
	 * restore the scroll after the width changes.
	 */
	private int mCurScreen = 0;
	private boolean mScrollEnabled = false;
	private float mDownX;
	/**
	 * Distance in pixels a finger must travel before a move counts as a swipe. Both interception
	 * and the release test compare against it.
	 */
	private final int mTouchSlop;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each child is measured exactly at this layout's measured size, so every screen is one
		// full width. The child offsets in onLayout depend on that.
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
			// Child i spans i*width to (i+1)*width. With width 800, child 4 sits at 3200..4000, so
			// the scroll x for screen n is n*width.
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		// A screen chosen before the first layout is shown here.
		scrollTo(mCurScreen * width, 0);
	}

	public void setToScreen(int whichScreen) {
		// Clamps to 0..childCount-1. With 5 children, 7 becomes 4 and -1 becomes 0. With no
		// children, min gives -1 and max brings it back to 0. Before the first layout getWidth()
		// is 0, so only mCurScreen takes effect until onLayout scrolls again.
		mCurScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		scrollTo(mCurScreen * getWidth(), 0);
	}

	/**
	 * true lets a swipe move between screens, false stops it.
	 */
	public void setScrollEnabled(boolean enabled) {
		mScrollEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
		}
		// Taking the gesture only on a move beyond the slop lets taps still reach the buttons
		// inside the screens. mDownX is recorded even while scrolling is disabled, so it is
		// current when scrolling gets enabled.
		return mScrollEnabled && ev.getAction() == MotionEvent.ACTION_MOVE
				&& Math.abs(ev.getX() - mDownX) > mTouchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mScrollEnabled) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			// A positive dx means the finger moved right, which shows the previous screen, and a
			// negative dx shows the next. For example, with slop 8, dx 200 from screen 2 goes to
			// screen 1. A move within the slop changes nothing.
			float dx = ev.getX() - mDownX;
			if (dx > mTouchSlop) {
				setToScreen(mCurScreen - 1);
			} else if (dx < -mTouchSlop) {
				setToScreen(mCurScreen + 1);
			}
		}
		return true;
	}
}
