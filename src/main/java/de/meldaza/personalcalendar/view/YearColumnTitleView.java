package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import de.meldaza.personalcalendarlib.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Title strip above the year columns: one month name per column. In the app it has the twelve
 * columns of the year and scrolls with them; in a widget it has width / 150 columns starting at
 * the current month, as the YearColumnView below it.
 */
public class YearColumnTitleView extends CalendarView {
	private static final String TAG = YearColumnTitleView.class.getSimpleName();

	/** Height of the strip in pixels; the year view subtracts it from its own height and touches. */
	public static float mTitleHeight;

	/** Column width in the year view's units (pixels = units * density). */
	private int mColumnWidth = 200;
	private SimpleDateFormat mMonthFormat = new SimpleDateFormat("MMMM");
	private SimpleDateFormat mMonthFormatShort = new SimpleDateFormat("MMM");
	private float mTextSize;

	public YearColumnTitleView(Context context, AttributeSet attrs) {
		super(context, attrs, 0, false);
		init();
	}

	public YearColumnTitleView(Context context, boolean widgetMode) {
		super(context, null, 0, widgetMode);
		init();
	}

	private void init() {
		Resources res = getResources();
		float fontSize;
		try {
			fontSize = res.getDimension(R.dimen.font_size);
		} catch (Resources.NotFoundException e) {
			fontSize = mDefaultFontSize;
		}
		// the same height as the widget's title strip
		mTitleHeight = (fontSize + 8) * density;
		try {
			mTextSize = res.getDimension(R.dimen.font_size_title);
		} catch (Resources.NotFoundException e) {
			mTextSize = mDefaultFontSize * density;
		}
	}

	/**
	 * Sets the width of a month column in the year view's units and lays the strip out anew.
	 */
	public void setColumnWidth(int columnWidth) {
		mColumnWidth = columnWidth;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mWidgetMode)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else
			setMeasuredDimension((int) (12 * mColumnWidth * density), (int) mTitleHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (h > 0)
			mTitleHeight = h;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int numColumns = mWidgetMode ? Math.max(getWidth() / 150, 1) : 12;
		float columnWidth = mWidgetMode ? (float) getWidth() / numColumns : mColumnWidth * density;
		Calendar month = Calendar.getInstance();
		month.set(Calendar.DAY_OF_MONTH, 1);
		if (numColumns == 12)
			month.set(Calendar.MONTH, Calendar.JANUARY);

		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(false);
		if (!mWidgetMode) {
			paint.setColor(Color.rgb(63, 63, 63));
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		} else if (mHoloWidgetDesign <= 0) {
			paint.setColor(Color.argb(128, 0, 0, 0));
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}

		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		paint.setTextSize(Math.min(mTextSize, getHeight() * 0.7f));
		paint.setTextAlign(Paint.Align.CENTER);
		float baseline = (getHeight() - paint.ascent() - paint.descent()) / 2;
		for (int i = 0; i < numColumns; i++) {
			float left = i * columnWidth;
			if (i > 0) {
				paint.setAntiAlias(false);
				paint.setColor(mHoloWidgetDesign == 3 ? Color.DKGRAY : Color.GRAY);
				canvas.drawLine(left, 0, left, getHeight(), paint);
			}
			String name = mMonthFormat.format(month.getTime());
			if (paint.measureText(name) > columnWidth - 4 * density)
				name = mMonthFormatShort.format(month.getTime());
			paint.setAntiAlias(true);
			paint.setColor(mHoloWidgetDesign == 3 ? Color.BLACK : Color.WHITE);
			canvas.drawText(name, left + columnWidth / 2, baseline, paint);
			month.add(Calendar.MONTH, 1);
		}
		mRedraw = false;
	}
}
