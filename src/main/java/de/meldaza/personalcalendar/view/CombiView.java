/*
 * Inflates the combi layout into this LinearLayout and finds its month, date and day views by tag.
 * In widget mode, the constructor switches every month view in the flipper, plus the day and date
 * views, into widget mode. Each measure pass flags the visible month view for redraw. Saved state
 * is a Bundle holding the super state and the vertical offset of the day scroll view. Restore
 * applies that offset through a posted Runnable and then hands the inner state to the superclass.
 */
package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendarlib.R;

public class CombiView extends LinearLayout {
	 
	private static final String TAG = CombiView.class.getSimpleName();
	 
	public CombiView(Context context, AttributeSet attrs) {
	    this(context, attrs, false);	
	}
	 
	/**
	 * All other constructors delegate here. The layout must be inflated before the widget block,
	 * because the tag lookups there search the views that the inflate call attached to this
	 * layout.
	 */
	public CombiView(Context context, AttributeSet attrs, boolean widget) {
		super(context, attrs);   
		Log.d(TAG,"inflate CombiView");
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
        if (inflater != null) {
            inflater.inflate(R.layout.combi, this);    
        }    
        if (widget) {
        	// set widgetMode for all subviews!
        	ViewFlipper viewFlipper = (ViewFlipper) findViewWithTag("ViewFlipper");
        	// Each flipper child holds its own month view, so widget mode and the widget date are
        	// set on every page, not only on the one being shown.
        	for ( int i = 0; i < viewFlipper.getChildCount(); i++){
        		MonthView monthView = (MonthView) viewFlipper.getChildAt(i).findViewWithTag("MonthView");
        		monthView.setWidgetMode(true);
        		monthView.initializeWidgetDate();
        	}
        	getDayView().mWidgetMode = true;
        	getDateView().mWidgetMode = true;        	
        }
        Log.d(TAG,"inflating CombiView finished");
	} 
	
	public CombiView(Context context) {
		this(context,null,false);
	}
	
	public CombiView(Context context, boolean widget) {
		this(context,null,widget);
	}
	
	/**
	 * Looks inside the flipper's currently shown child, so the returned month view changes as the
	 * flipper moves between pages.
	 */
	public MonthView getMonthView() {
		ViewFlipper viewFlipper = (ViewFlipper) findViewWithTag("ViewFlipper");
		return (MonthView) viewFlipper.getCurrentView().findViewWithTag("MonthView");
	}
	
	public DateView getDateView() {
		return (DateView) findViewWithTag("DateView");
	}
	
	public DayView getDayView() {
		return (DayView) findViewWithTag("DayView");
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Sets mRedraw on the visible month view before every measure pass, so it is set whenever
		// the size is recomputed.
		getMonthView().mRedraw = true;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	// wraps the super state in a bundle together with the scroll position of the day view
	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle b = new Bundle();
		Parcelable s = super.onSaveInstanceState();
		b.putParcelable("cv_super_state", s);
		// get the position of scroll view
		b.putInt("scrollpos", ((ScrollView) findViewById(R.id.dayScrollView)).getScrollY());
		return b;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// A state that is not a Bundle did not come from onSaveInstanceState above, so it goes
		// straight to the superclass unchanged.
		if(!(state instanceof Bundle)) {
			super.onRestoreInstanceState(state);
		} else {
			Bundle b = (Bundle)state;
		    Parcelable superState = b.getParcelable("cv_super_state");
		    final int scrollpos = b.getInt("scrollpos");
		    // set the position of scroll view
		    final ScrollView scrollView = ((ScrollView) findViewById(R.id.dayScrollView));
		    // The scroll is posted to the scroll view's message queue, so it runs on the UI thread
		    // after this method and the superclass restore below have returned.
		    scrollView.post(new Runnable() {
				
				@Override
				public void run() {
					scrollView.scrollTo(0, scrollpos);					
				}
			});
		    // Restore state of child views
		    super.onRestoreInstanceState(superState);
		}
	}
}
