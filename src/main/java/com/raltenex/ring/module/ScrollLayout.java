package com.raltenex.ring.module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Holds the stacked pages side by side, each one page (this view's width) wide. Child i sits at
 * i*width, and the shown page is chosen by scrolling to it.
 */
public class ScrollLayout extends ViewGroup {

	private Scroller scroller;

	// The page shown, or the one being scrolled to. onLayout scrolls back to it, so it stays
	// shown when the width first becomes known or changes.
	private int currentScreen = 0;

	// Finger paging. When off, no touches are intercepted and the pages' own views get them.
	private boolean isScroll = true;

	private boolean isDragging = false;

	private float lastMotionX, downX, downY;

	private int touchSlop;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setIsScroll(boolean _isScroll) {
		this.isScroll = _isScroll;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Every page is exactly one page in size.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			childHeightSpec = heightMeasureSpec;
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(i * width, 0, i * width + width, child.getMeasuredHeight());
			}
		}
		// A running page animation is left alone. Otherwise the current page is put back in view,
		// e.g. after scrollToScreen was called before the width was known.
		if (scroller.isFinished() && !isDragging) {
			scrollTo(currentScreen * width, 0);
		}
	}

	/**
	 * Scrolls to page whichScreen. A duration of 0 or 1 ms, or a width not yet known, shows the
	 * page at once.
	 */
	public void scrollToScreen(int whichScreen, int duration) {
		int count = getChildCount();
		if (whichScreen > count - 1) {
			whichScreen = count - 1;
		}
		if (whichScreen < 0) {
			whichScreen = 0;
		}
		currentScreen = whichScreen;
		int dest = whichScreen * getWidth();
		scroller.forceFinished(true);
		if (duration <= 1 || getWidth() == 0) {
			scrollTo(dest, 0);
		} else {
			scroller.startScroll(getScrollX(), 0, dest - getScrollX(), 0, duration);
		}
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isScroll) {
			return false;
		}
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			lastMotionX = downX;
			isDragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			float dy = Math.abs(ev.getY() - downY);
			// Only a sideways drag pages; vertical ones stay with the page.
			if (dx > touchSlop && dx > dy) {
				isDragging = true;
				lastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isDragging = false;
			break;
		}
		return isDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isScroll) {
			return false;
		}
		float x = ev.getX();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			lastMotionX = x;
			isDragging = true;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) (lastMotionX - x);
			lastMotionX = x;
			int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
			int newX = Math.max(0, Math.min(maxX, getScrollX() + deltaX));
			scrollTo(newX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isDragging = false;
			// Settles on the page that shows most.
			if (getWidth() > 0) {
				scrollToScreen((getScrollX() + getWidth() / 2) / getWidth(), 300);
			}
			break;
		}
		return true;
	}
}
