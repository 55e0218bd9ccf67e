package com.raltenex.ring.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;


/**
 * A hand the user turns around the day ring. The angle is in degrees clockwise from the top,
 * from 0 up to 360, and goes to the listener on every touch.
 */
public class MyClockView extends View {

	private Context context;

	private Bitmap hand = null;

	private float angle = 0;

	private OnAngleChangeListener listener;

	private Paint paint = null;

	private Matrix matrix = new Matrix();

	public interface OnAngleChangeListener {
		void OnAngleChange(float angle);
	}

	public MyClockView(Context _context) {
		super(_context);
		context = _context;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
	}

	/**
	 * The hand image, drawn pointing up from the centre before it is turned.
	 */
	public void init(Bitmap _hand) {
		hand = _hand;
		invalidate();
	}

	public void setOnAngleChangeListener(OnAngleChangeListener _listener) {
		listener = _listener;
	}

	// The same square as RingView, so the hand turns about the ring's centre.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int side = RingView.squareSide(context, widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(side, side);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (hand == null || hand.getHeight() == 0) {
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The hand reaches from the centre to the ring's outer edge.
		float length = Math.min(getWidth(), getHeight()) / 2f;
		matrix.reset();
		matrix.setScale(1f, length / hand.getHeight());
		matrix.postTranslate(cx - hand.getWidth() / 2f, cy - length);
		matrix.postRotate(angle, cx, cy);
		canvas.drawBitmap(hand, matrix, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Keeps the parents from taking the turn for a scroll.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			// Falls through: the touch point also sets the angle.
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - getWidth() / 2f;
			float dy = event.getY() - getHeight() / 2f;
			// atan2(dx, -dy) is 0 at the top and grows clockwise.
			float a = (float) Math.toDegrees(Math.atan2(dx, -dy));
			if (a < 0) {
				a += 360;
			}
			angle = a;
			invalidate();
			if (listener != null) {
				listener.OnAngleChange(angle);
			}
			break;
		}
		return true;
	}
}
