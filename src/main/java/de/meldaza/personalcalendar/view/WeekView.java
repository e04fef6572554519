/*
 * Hosts a ViewFlipper inflated from R.layout.week; each of its pages holds a WeekCaptionView and a
 * DayView, found by their tags. In widget mode, the pair on every page is switched to widget mode
 * during construction. The getters return the pair on the page currently shown, so their result
 * changes when the flipper moves.
 */
package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendarlib.R;

/**
 * View, die WeekCaptionView und DayView enthaelt
 *
 */
public class WeekView extends LinearLayout {
    public WeekView(Context context) {
        this(context, null, false, null);
    }

    public WeekView(Context context, boolean widgetMode, CalendarService calendarService) {
        this(context, null, widgetMode, calendarService);
    }

    public WeekView(Context context, AttributeSet attrs) {
        this(context, attrs, false, null);
    }

    public WeekView(Context context, AttributeSet attrs, boolean widgetMode) {
        this(context, attrs, widgetMode, null);
    }

    public WeekView(Context context, AttributeSet attrs, boolean widgetMode, CalendarService calendarService) {
        super(context, attrs);

        LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if( factory != null )
            factory.inflate(R.layout.week, this);

        if( widgetMode ) {
            ViewFlipper viewFlipper = (ViewFlipper)findViewById(R.id.viewFlipperWeek);

            for( int i = 0; i < viewFlipper.getChildCount(); i++ ) {
                DayView dayView = (DayView)viewFlipper.getChildAt(i).findViewWithTag("DayView");
                // Every page is handled, not only the visible one, so pages flipped to later are
                // already in widget mode.
                dayView.mWidgetMode = true;
                dayView.initializeWidgetDate();

                WeekCaptionView weekCaptionView = (WeekCaptionView)viewFlipper.getChildAt(i).findViewWithTag("WeekCaptionView");
                weekCaptionView.mWidgetMode = true;
                weekCaptionView.initializeWidgetDate();
            }
        }
    }

    public WeekCaptionView getWeekCaptionView() {
        ViewFlipper viewFlipper = (ViewFlipper)findViewById(R.id.viewFlipperWeek);
        // findViewWithTag returns null when the current page has no view with that tag, and the
        // cast then passes null on.
        return (WeekCaptionView)viewFlipper.getCurrentView().findViewWithTag("WeekCaptionView");
    }

    public DayView getDayView() {
        ViewFlipper viewFlipper = (ViewFlipper)findViewById(R.id.viewFlipperWeek);
        return (DayView)viewFlipper.getCurrentView().findViewWithTag("DayView");
    }
}
