package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * ViewFlipper holding CalendarViews.
 * The current view is marked for redraw whenever the flipper is measured.
 * 
 */
public class PCalViewFlipper extends ViewFlipper {
	public PCalViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public PCalViewFlipper(Context context) {
		super(context);
	}

	/**
	 * Every child must be a CalendarView, or this cast fails. Its redraw flag is set before
	 * measuring so a size change repaints it.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		((CalendarView) getCurrentView()).mRedraw = true;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
