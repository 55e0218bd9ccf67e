package com.raltenex.ring.module;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.raltenex.ring.R;
import com.raltenex.ring.common.Utils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The day as a 24-hour ring: 360 degrees are 86400 seconds. Each span is drawn as one coloured
 * arc after the one before it, and the point, steps and step frequency are written inside.
 */
public class RingView extends View {

	private Context context;

	// Marks the present time on the ring; only today's ring gets it.
	private boolean showNow;

	private ArrayList<Integer> colorarr = new ArrayList<Integer>();
	private ArrayList<Integer> anglearr = new ArrayList<Integer>();

	// Where 00:00 sits, in degrees; -90 is the top.
	private int startdegree = -90;

	// Where the first span begins, in seconds of the day like the spans.
	private int startangle = 0;

	private String pointstr = "";
	private String steps = "";
	private String stepsfreq = "";

	private Paint paintarc = null;
	private Paint paintnow = null;
	private Paint paintpoint = null;
	private Paint painttext = null;

	private RectF oval = new RectF();

	public RingView(Context _context, boolean _showNow) {
		super(_context);
		context = _context;
		showNow = _showNow;

		paintarc = new Paint();
		paintarc.setAntiAlias(true);
		paintarc.setStyle(Paint.Style.STROKE);

		paintnow = new Paint();
		paintnow.setAntiAlias(true);
		paintnow.setStyle(Paint.Style.FILL);
		paintnow.setColor(context.getResources().getColor(R.color.color_red));

		paintpoint = new Paint();
		paintpoint.setAntiAlias(true);
		paintpoint.setColor(context.getResources().getColor(R.color.color_black30));
		paintpoint.setTextAlign(Paint.Align.CENTER);

		painttext = new Paint();
		painttext.setAntiAlias(true);
		painttext.setColor(context.getResources().getColor(R.color.color_black30));
	}

	/**
	 * colors and spans go in step, one entry per segment; spans are in seconds.
	 */
	public void setangle(ArrayList<Integer> colors, int startDegrees, ArrayList<Integer> spans, int _startangle, String point, String _steps, String stepFreq) {
		colorarr = new ArrayList<Integer>(colors);
		anglearr = new ArrayList<Integer>(spans);
		startdegree = startDegrees;
		startangle = _startangle;
		pointstr = point;
		steps = _steps;
		stepsfreq = stepFreq;
		invalidate();
	}

	// A square on the smaller side given; 260dp when nothing is given.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int side = squareSide(context, widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(side, side);
	}

	static int squareSide(Context context, int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		boolean hasWidth = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
		boolean hasHeight = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED;
		if (hasWidth && hasHeight) {
			return Math.min(width, height);
		} else if (hasWidth) {
			return width;
		} else if (hasHeight) {
			return height;
		}
		return Utils.dip2px(context, 260);
	}

	@Override
	public void onDraw(Canvas canvas) {
		float side = Math.min(getWidth(), getHeight());
		if (side <= 0) {
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float stroke = side / 12f;
		float radius = side / 2f - stroke / 2f;
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

		// 86400 seconds in 360 degrees: 240 seconds a degree.
		paintarc.setStrokeWidth(stroke);
		float start = startdegree + startangle / 240f;
		int count = Math.min(colorarr.size(), anglearr.size());
		for (int i = 0; i < count; i++) {
			float sweep = anglearr.get(i) / 240f;
			paintarc.setColor(colorarr.get(i));
			canvas.drawArc(oval, start, sweep, false, paintarc);
			start += sweep;
		}

		if (showNow) {
			Calendar c = Calendar.getInstance();
			int now = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
			double nowradian = Math.toRadians(startdegree + now / 240f);
			canvas.drawCircle(cx + (float) (radius * Math.cos(nowradian)), cy + (float) (radius * Math.sin(nowradian)), stroke / 2f, paintnow);
		}

		// The point above the centre, the steps and step frequency below it.
		paintpoint.setTextSize(side / 8f);
		canvas.drawText(pointstr, cx, cy - side / 10f, paintpoint);

		float textsize = side / 18f;
		float gap = textsize / 2f;
		painttext.setTextSize(textsize);
		painttext.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText("步数", cx - gap, cy + side / 8f, painttext);
		canvas.drawText("步频", cx - gap, cy + side / 8f + textsize * 1.6f, painttext);
		painttext.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(steps, cx + gap, cy + side / 8f, painttext);
		canvas.drawText(stepsfreq, cx + gap, cy + side / 8f + textsize * 1.6f, painttext);
	}
}
