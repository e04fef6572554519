/*
 * Clock-face time picker of twelve wedges: the inner ring picks the hour, the outer ring picks
 * minutes in steps of five, and repeated taps refine either choice. The touch listener turns each
 * ACTION_DOWN into a segment index, updates four shared fields, redraws and reports through
 * onTimeChanged. onDraw and the getters derive everything from those same fields, which init sets
 * from a time.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import java.util.Calendar;

public class TimeSelector extends View {

	/**
	 * Rotation in degrees of each minute label bitmap; segments 0, 3, 6 and 9 stay level, those
	 * between tilt by 30 or 60.
	 */
	private int textRotation[] = { 0, 300, 330, 0, 30, 60, 0, 300, 330, 0, 30,
			60 };
	/**
	 * Segment 0 sits at three o'clock and indices run clockwise in 30 degree steps; -1 selects
	 * nothing. A segment's hour is (segment + 3) % 12, so segment 9 is hour 0.
	 */
	private int mHourSegment = -1;
	private int mMinuteSegment = -1;
	/**
	 * Selects the second hour set: 12 to 23, or pm in 12-hour mode.
	 */
	private boolean mInnerCircle = false;

	/**
	 * Extra minutes 0 to 4 on top of the minute segment's multiple of five.
	 */
	private int mAddMinutes = 0;
	
	public interface OnTimeChangedListener {
		/**
		 * @param view
		 *            the selector whose time changed
		 * @param hourOfDay
		 *            the selected hour of day
		 * @param minute
		 *            the selected minute
		 */
		void onTimeChanged(TimeSelector view, int hourOfDay, int minute);
	}

	private OnTimeChangedListener mOnTimeChangedListener;

	private boolean mIs24HourView;

	public TimeSelector(Context context) {
		this(context, null, 0);
	}

	public TimeSelector(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimeSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					int width = getWidth();
					int height = getHeight();
					int d = Math.min(width, height);
					// The centre is that of the top-left square of side d that onDraw paints, so
					// touches outside that square fail the radius test.
					float dx = event.getX() - d / 2;
					float dy = event.getY() - d / 2;
					double h = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
					// The centre disk and anything beyond the dial are ignored; a radius below
					// d/3, the hour arc's radius in onDraw, is the hour ring, above it the minute
					// ring.
					if (h > 0.175f * d && h < 0.5 * d) {
						double a = ((Math.atan2(dy, dx) * 180 / Math.PI) + 180);

						// Adding 180 above makes 0 the left side, growing clockwise; +345 shifts
						// by -15 degrees so each segment spans 15 degrees either side of its
						// label, and +7 makes the right side 0. Example: straight right gives a =
						// 180, (525 % 360) / 30 = 5, (5 + 7) % 12 = 0.
						int segment = ((((int) (a + 345) % 360) / 30) + 7) % 12;
						if (h < 0.333f * d) {
							// Tapping the selected hour again swaps hour sets, e.g. between 3 and
							// 15.
							if (mHourSegment == segment)
								mInnerCircle = !mInnerCircle;
							mHourSegment = segment;
						} else {
							// Repeated taps on the selected minute cycle 0 to 4 extra minutes, so
							// 15 becomes 16 up to 19 and back to 15; a different segment starts
							// again at 0.
							if (mMinuteSegment == segment)
								mAddMinutes = (++mAddMinutes) % 5;
							else
								mAddMinutes = 0;
							mMinuteSegment = segment;
						}
						invalidate();
						onTimeChanged();
					}
				}
				}
				return true;
			}
		});
	}

	/**
	 * Inverse of the getters: 14:37 gives hour segment (14 + 9) % 12 = 11 in the second set,
	 * minute segment (7 + 9) % 12 = 4 and 2 extra minutes. No redraw or listener call follows.
	 */
	public void init(int hourOfDay, int minute, boolean is24HourView) {
		mHourSegment = (hourOfDay + 9) % 12;
		mInnerCircle = (hourOfDay > 11);
		mMinuteSegment = (minute / 5 + 9) % 12;
		mAddMinutes = minute % 5;
		mIs24HourView = is24HourView;
	}
	
	public void init(Calendar cal, boolean is24HourView) {
		mHourSegment = (cal.get(Calendar.HOUR_OF_DAY) + 9) % 12;
		mInnerCircle = (cal.get(Calendar.HOUR_OF_DAY) > 11);
		mMinuteSegment = (cal.get(Calendar.MINUTE) / 5 + 9) % 12;
		mAddMinutes = cal.get(Calendar.MINUTE) % 5;
		mIs24HourView = is24HourView;
	}
	
	public int getHourOfDay() {
		return (((mHourSegment + 3) % 12) + (mInnerCircle ? 12 : 0));
	}
	
	public int getMinute() {
		return ((((mMinuteSegment + 3) * 5) % 60) + mAddMinutes);
	}

	public boolean is24HourView() {
		return mIs24HourView;
	}

	public String getTimeString() {
		int h = getHourOfDay();
		String time;
			if (mIs24HourView) {
				time = h + ":"
						+ String.format("%02d", getMinute());
			} else {
				// Hours 0 and 12 both show as 12, so hour 0 reads 12:05 am and hour 13 reads 1:05
				// pm.
				time = ((h == 0 || h == 12) ? 12 : h % 12) + ":"
						+ String.format("%02d", getMinute()) + ((h > 11) ? " pm" : " am");
			}
		
		return time;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		
		int width = getWidth();
		int height = getHeight();
		int d = Math.min(width, height);
		float density = getResources().getDisplayMetrics().density;
		int fontsize = (int)(15*density);
		int bmSize = (int)(80*density);
		
		for (int i = 0; i < 12; ++i) {
			// Each wedge spans 30 degrees centred on i * 30, matching the touch mapping. It is
			// filled and outlined at full size for the minute ring, then again in the box d/6 to
			// 5d/6, radius d/3, which covers its inner part as the hour ring.
			ShapeDrawable arc = new ShapeDrawable(new ArcShape(i * 30 - 15, 30));
			arc.getPaint().setStrokeWidth(3);
			if (mMinuteSegment == i)
				arc.getPaint().setColor(0x907f7f7f);
			else
				arc.getPaint().setColor(0xa0b0efff);
			arc.getPaint().setStyle(Paint.Style.FILL);
			arc.setIntrinsicWidth(d);
			arc.setIntrinsicHeight(d);
			arc.setBounds(0, 0, d, d);
			arc.draw(canvas);
			arc.getPaint().setColor(0xffffffff);
			arc.getPaint().setStyle(Paint.Style.STROKE);
			arc.draw(canvas);

			if (mHourSegment == i)
				arc.getPaint().setColor(0xffafafaf);
			else
				arc.getPaint().setColor(0xffb0e7ff);
			arc.getPaint().setStyle(Paint.Style.FILL);
			arc.setIntrinsicWidth((int) (.6666f * d));
			arc.setIntrinsicHeight((int) (.6666f * d));
			arc.setBounds((int) (d * .16665), (int) (d * .16665),
					(int) (d * .83335), (int) (d * .83335));
			arc.draw(canvas);
			arc.getPaint().setColor(0xffffffff);
			arc.getPaint().setStyle(Paint.Style.STROKE);
			arc.draw(canvas);

			Paint paint = new Paint();
			paint.setAntiAlias(true);

			// Each label goes into its own transparent bitmap so it can be rotated about the
			// bitmap centre, then drawn centred on a point at radius 0.42 d.
			Bitmap bm = Bitmap.createBitmap(bmSize, bmSize, Bitmap.Config.ARGB_4444);
			bm.eraseColor(0x00000000);
			Canvas c = new Canvas(bm);
			int x = (int) (0.42 * d * Math.cos(Math.PI * 2.0 * i * 30 / 360));
			int y = (int) (0.42 * d * Math.sin(Math.PI * 2.0 * i * 30 / 360));
			c.rotate(textRotation[i], bmSize/2, bmSize/2);
			
			if (mMinuteSegment == i) {
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				paint.setColor(0xff000000);
			} else {
				paint.setTypeface(Typeface.DEFAULT);
				paint.setColor(0xff0000ff);
			}
			
			// The selected minute shows its exact value large with small neighbours: value 15 with
			// 2 extra shows 16, 17, 18, and at 4 extra the right neighbour is dropped. Unselected
			// segments show 15 and a small 16.
			if (mAddMinutes > 0 && mMinuteSegment == i) {
				paint.setTextAlign(Paint.Align.RIGHT);
				paint.setTextSize((int)(.55*fontsize));
				c.drawText(String.valueOf(((((i+3)*5) % 60) - 1 + mAddMinutes)), bmSize/2-(int)(fontsize*.7), bmSize/2+fontsize/2, paint);
			}
			
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(fontsize);
			c.drawText(String.valueOf(((((i+3)*5) % 60)+((mMinuteSegment == i)?mAddMinutes:0))), bmSize/2, bmSize/2+fontsize/2, paint);
			
			if (mAddMinutes < 4 || mMinuteSegment != i) {
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setTextSize((int)(.55*fontsize));
				c.drawText(String.valueOf(((((i+3)*5) % 60) + 1+((mMinuteSegment == i)?mAddMinutes:0))), bmSize/2+(int)(fontsize*.7), bmSize/2+fontsize/2, paint);
			}
			canvas.drawBitmap(bm, d / 2 + x - bmSize / 2, d / 2 + y - bmSize / 2,
					paint);
			
			bm = Bitmap.createBitmap(bmSize, bmSize, Bitmap.Config.ARGB_4444);
			c = new Canvas(bm);
			bm.eraseColor(0x00000000);
			// Hours 0 to 11 (1 to 12 in 12-hour mode) sit at 0.28 d in full size, except in
			// 24-hour mode with the second set, when they shrink to 0.6 size at 0.2 d and the 12
			// to 23 labels take the outer place.
			x = (int) (((mInnerCircle&&mIs24HourView)?0.2:0.28) * d * Math.cos(Math.PI * 2.0 * i * 30 / 360));
			y = (int) (((mInnerCircle&&mIs24HourView)?0.2:0.28) * d * Math.sin(Math.PI * 2.0 * i * 30 / 360));

			paint.setTextSize((mInnerCircle&&mIs24HourView?(int)(fontsize*.6):fontsize));
			paint.setTextAlign(Paint.Align.CENTER);

			if (mHourSegment == i && (!mInnerCircle||!mIs24HourView)) {
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				paint.setColor(0xff000000);
			} else {
				paint.setTypeface(Typeface.DEFAULT);
				paint.setColor(0xff0000ff);
			}
			if (mIs24HourView) {
				c.drawText(String.valueOf(((i + 3) % 12)), bmSize/2, bmSize/2+fontsize/2,
						paint);
			}
			else {
				int time = (i+3)%12;
				if (time==0)
					time=12;
				c.drawText(String.valueOf(time), bmSize/2, bmSize/2+fontsize/2,
						paint);
			}
			canvas.drawBitmap(bm, d / 2 + x - bmSize/2, d / 2 + y - bmSize/2,
					paint);
			
			bm = Bitmap.createBitmap((int)(80*density), (int)(80*density), Bitmap.Config.ARGB_4444);
			c = new Canvas(bm);
			bm.eraseColor(0x00000000);
			x = (int) ((mInnerCircle&&mIs24HourView?.28:.2) * d * Math.cos(Math.PI * 2.0 * i * 30 / 360));
			y = (int) ((mInnerCircle&&mIs24HourView?.28:.2) * d * Math.sin(Math.PI * 2.0 * i * 30 / 360));
			paint.setTextSize((mInnerCircle&&mIs24HourView?fontsize:(int)(fontsize*.6)));
			// In 12-hour mode this label is pm, small and light blue unless pm is set on the
			// selected hour.
			if (mHourSegment == i && mInnerCircle) {
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				paint.setColor(0xff000000);
				if (!mIs24HourView)
					paint.setTextSize(fontsize);
			} else {
				paint.setTypeface(Typeface.DEFAULT);
				paint.setColor(mIs24HourView?0xff0000ff:Color.parseColor("#00b0ff"));
			}
			c.drawText(mIs24HourView?String.valueOf(((i + 3) % 12)+12):"pm", bmSize/2, bmSize/2+fontsize/2,
					paint);
			canvas.drawBitmap(bm, d / 2 + x - bmSize/2, d / 2 + y - bmSize/2,
					paint);
		}
		// The white centre disk, diameter 0.3 d, is drawn after the wedges so it covers their tips
		// beneath the time text.
		ShapeDrawable arc = new ShapeDrawable(new ArcShape(0, 360));
		arc.getPaint().setColor(0xffffffff);
		arc.getPaint().setStyle(Paint.Style.FILL);
		arc.setIntrinsicWidth((int) (.3 * d));
		arc.setIntrinsicHeight((int) (.3 * d));
		arc.setBounds((int) (d * .35), (int) (d * .35), (int) (d * .65),
				(int) (d * .65));
		arc.draw(canvas);
		String time = getTimeString();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor("#00b0ff"));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(fontsize);
		canvas.drawText(time, .5f*d, .5f*d+fontsize/2, paint);
	}

	/**
	 * Set the callback to be invoked whenever the hour or minute is
	 * changed.
	 * 
	 * @param onTimeChangedListener
	 *            the callback, may be null.
	 */
	public void setOnTimeChangedListener(
			OnTimeChangedListener onTimeChangedListener) {
		mOnTimeChangedListener = onTimeChangedListener;
	}

	private void onTimeChanged() {
		sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
		if (mOnTimeChangedListener != null) {
			mOnTimeChangedListener.onTimeChanged(this, getHourOfDay(), getMinute());
		}
	}

}
