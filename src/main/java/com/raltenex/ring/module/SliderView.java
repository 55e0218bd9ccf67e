package com.raltenex.ring.module;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.raltenex.ring.R;

/**
 * A list row whose content slides left to reveal the holder (R.id.holder, with its TextView
 * R.id.delete) beside it. SilderListView passes the sideways drags in through
 * onRequireTouchEvent.
 */
public class SliderView extends LinearLayout {

	private Context context;

	private LinearLayout viewContent;

	private View holder;

	private Scroller scroller;

	private int lastX = 0;

	public SliderView(Context _context) {
		super(_context);
		context = _context;
		scroller = new Scroller(context);
		setOrientation(LinearLayout.HORIZONTAL);
		View.inflate(context, R.layout.slider_view, this);
		viewContent = (LinearLayout) findViewById(R.id.view_content);
		holder = findViewById(R.id.holder);
	}

	/**
	 * Puts the row's own view into the content container, replacing any earlier one.
	 */
	public void setContentView(View view) {
		viewContent.removeAllViews();
		viewContent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Closes the row at once.
	 */
	public void shrink() {
		scroller.forceFinished(true);
		if (getScrollX() != 0) {
			scrollTo(0, 0);
		}
	}

	/**
	 * A drag the list hands over. Moving left slides the content up to the holder's width; on
	 * release the row opens if it is past half of that, and closes otherwise.
	 */
	public void onRequireTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int holderWidth = holder.getWidth();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			int newScrollX = getScrollX() + (lastX - x);
			if (newScrollX < 0) {
				newScrollX = 0;
			} else if (newScrollX > holderWidth) {
				newScrollX = holderWidth;
			}
			scrollTo(newScrollX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int dest = 0;
			if (getScrollX() > holderWidth / 2) {
				dest = holderWidth;
			}
			smoothScrollTo(dest);
			break;
		}
		lastX = x;
	}

	private void smoothScrollTo(int destX) {
		int delta = destX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 3);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}
}
