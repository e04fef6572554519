package de.meldaza.personalcalendar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.view.AgendaView2;
import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendar.view.DateView;
import de.meldaza.personalcalendar.view.DayView;
import de.meldaza.personalcalendar.view.FastView;
import de.meldaza.personalcalendar.view.MonthView;
import de.meldaza.personalcalendar.view.WeekGridView;
import de.meldaza.personalcalendar.view.YearColumnView;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Main calendar activity. mViewMode picks one of the integer modes 1 to 8: month, month with day
 * pane, month with agenda, week of DayViews, week grid, single day, year column and agenda. The
 * flippers, views and date are static, so they are shared across instances.
 */
public class PersonalCalendarMain extends PCalActivity
{

	public static Calendar date = Calendar.getInstance();

	public static String mBackMode;

    private static int mDefaultView;
	public static boolean mConfirmExit;
	// the current calendar view mode
    public int mViewMode;

	// view stack for back navigation
	private ArrayList<Integer> mViewStack;

	private static final String TAG = PersonalCalendarMain.class.getSimpleName();

	private static LinearLayout singleDayView;

	private static ViewFlipper viewFlipperMonth;
	private static ViewFlipper viewFlipperYearColumn;
	private static ViewFlipper viewFlipperWeek;
	private static ViewFlipper viewFlipperWeekCells;
	private static ViewFlipper viewFlipperDay;
	/**
	 * This is the flipper that the swipe methods act on. They expect it to hold exactly two
	 * children.
	 */
	private static ViewFlipper viewFlipper;
	private static FastView slider;

	/** stores whether the split monthview and dayview is in split or combi mode */
	private boolean combiSplitted = false;

	private boolean mCustomActionBar = false;

	private static AgendaView2 agendaView;

	public static SharedPreferences sharedPrefs;

	public static CalendarService calendarService;

	protected boolean licenceValid = true;

    /**
     * Saves the visibility of the combi layout, the current date, the view mode and the licence state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState() entered");
        // The combi layout is the sibling tagged "LinearLayout" under viewFlipperMonth's parent.
        // Saving its visibility keeps the split state across recreation, and viewFlipperMonth must
        // already be set. These key names must match the ones read on restore.
        outState.putInt("ll_visibility", ((LinearLayout) ((LinearLayout) viewFlipperMonth.getParent()).findViewWithTag("LinearLayout")).getVisibility());
        outState.putLong("date", date.getTimeInMillis());
        outState.putInt("mv_viewMode", mViewMode);
        outState.putBoolean("lv", licenceValid);
        Log.d(TAG, "onSaveInstanceState() finished");
    }


	public void showDate(Calendar cal, int viewMode) {
		// gotoDate runs for every mode. A value outside 1 to 8 updates no view.
		CalendarView.gotoDate(cal);
		switch (viewMode) {
		case 1:
			MonthView monthView1 = (MonthView) viewFlipperMonth.getCurrentView()
					.findViewWithTag("MonthView");
			((MonthView) monthView1).mRedraw = true;
			monthView1.setDate(cal);
			LinearLayout layout1 = (LinearLayout) ((View) viewFlipperMonth.getParent())
					.findViewWithTag("LinearLayout");
			layout1.invalidate();
			monthView1.invalidate();
			break;
		case 2:
			MonthView monthView2c = (MonthView) viewFlipperMonth.getCurrentView()
					.findViewWithTag("MonthView");
			monthView2c.mRedraw = true;
			monthView2c.setDate(cal);
			LinearLayout layout2c = (LinearLayout) ((View) viewFlipperMonth.getParent())
					.findViewWithTag("LinearLayout");
			layout2c.invalidate();
			monthView2c.invalidate();
			monthView2c.getDayView().mRedraw = true;
			monthView2c.getDayView().invalidate();
			final DateView dv = (DateView) monthView2c.getDateView();
			dv.setDate(cal);
			dv.invalidate();
			break;
		case 3:
			MonthView monthView2s = (MonthView) viewFlipperMonth.getCurrentView()
					.findViewWithTag("MonthView");
			monthView2s.mRedraw = true;
			monthView2s.setDate(cal);
			monthView2s.invalidate();
			AgendaView2 agendaView2 = (AgendaView2) ((View) viewFlipperMonth.getParent())
					.findViewWithTag("AgendaView");
			agendaView2.setDate(cal);
			break;
		case 4:
			DayView dayView1 = (DayView) viewFlipperWeek.getCurrentView()
					.findViewWithTag("DayView");
			// The selected date comes from setDate's return value, not directly from cal.
			long d = dayView1.setDate(cal);
			DayView.setSelectedDate(d);
			dayView1.mRedraw = true;
			dayView1.invalidate();
			break;
		case 5:
			WeekGridView weekGridView = ((WeekGridView) viewFlipperWeekCells
					.getCurrentView());
			weekGridView.setDate(cal);
			weekGridView.mRedraw = true;
			weekGridView.invalidate();
			break;
		case 6:
			DayView dayView = (DayView) viewFlipperDay.getCurrentView()
					.findViewWithTag("DayView");
			// returns the date in milliseconds which is rounded to the
			// beginning of the day!
			long d2 = dayView.setDate(cal);
			dayView.mRedraw = true;
			dayView.invalidate();
			MonthView monthView = (MonthView) singleDayView
					.findViewWithTag("MonthView");
			// The month strip and its selected date use d2, the start of the day, so they match
			// the day view.
			monthView.setDate(d2);
			MonthView.setSelectedDate(d2);
			monthView.invalidate();
			DateView dateView = (DateView) viewFlipperDay.getCurrentView()
					.findViewWithTag("DateView");
			dateView.setDate(cal);
			dateView.invalidate();
			singleDayView.invalidate();
			break;
		case 7:
			YearColumnView yearView = (YearColumnView) viewFlipperYearColumn
			.findViewWithTag("CalendarView");
			yearView.setDate(cal);
			yearView.mRedraw = true;
			yearView.invalidate();
			yearView.scrollToDate(CalendarView.getToday());
			break;
		case 8:
			AgendaView2 agendaView = (AgendaView2) findViewById(de.meldaza.personalcalendarlib.R.id.agendaView);
			agendaView.scrollToToday();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed entered");

		// if licence is not valid the back navigation is left to the system
		if (!licenceValid) {
			super.onBackPressed();
			return;
		}

		// first close the slider if opened
		if ((slider != null) && slider.isOpened()) {
			slider.animateClose();
			return;
		}

		boolean askForExit = false;
		// In "start" mode, back always returns to mDefaultView first and only leaves the app from
		// there. Any other value uses mViewStack. mBackMode must be non-null before the first back
		// press, since equals is called on it.
		if (mBackMode.equals("start")) {
			if (mDefaultView == mViewMode) {
				if (mConfirmExit)
					askForExit = true;
				else
					super.onBackPressed();
			} else
				changeView(mDefaultView);
		} else {
			// The top of mViewStack is the view now on screen. With an empty stack, back leaves
			// the app or asks first.
			int size = mViewStack.size();
			if (size > 0) {
				// remove current view out of the stack
				mViewStack.remove(size - 1);

				// go back to last view stack item
				size = mViewStack.size();
				if (size > 0) {
					// The entry just returned to is removed after changeView as well. Each such
					// press drops two entries, and the view now shown is no longer on the stack.
					int view = mViewStack.get(size - 1);
					changeView(view);

					// remove last view out of the stack
                    mViewStack.remove(mViewStack.size() - 1);
				} else {
					// The stack held only the current view, so fall back to the default view and
					// start with an empty stack.
					changeView(mDefaultView);

					// reset view stack
					mViewStack.clear();
				}
			} else {
				if (mConfirmExit)
					askForExit = true;
				else
					super.onBackPressed();
			}

		}
		if (askForExit) {
			// ask for exit
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog is not cancelable, so only its three buttons close it. "No" keeps the app
			// running.
			builder.setTitle(de.meldaza.personalcalendarlib.R.string.app_name)
					.setMessage(de.meldaza.personalcalendarlib.R.string.leave_application)
					.setCancelable(false)
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							}).setNeutralButton(de.meldaza.personalcalendarlib.R.string.ask_again2, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Stores confirm_exit as false with a synchronous commit
									// before finishing.
									SharedPreferences.Editor editor = CalendarView.sharedPrefs.edit();
									editor.putBoolean("confirm_exit", false);
									editor.commit();
									PersonalCalendarMain.this.finish();
								}
							})
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									PersonalCalendarMain.this.finish();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}

		Log.d(TAG, "onBackPressed finished");
	}

	@Override
	public boolean onSearchRequested() {

		Intent i = new Intent(this, SearchActivity.class);
		// Request code 3 marks the search result. The superclass handler still runs, and its value
		// is returned.
		startActivityForResult(i, 3);

		return super.onSearchRequested();
	}

	public void onRightSwipe() {
		onRightSwipe(0);
	}

	public void onRightSwipe(int amount) {
		// The hidden child is prepared before showNext, so it already shows the new date when the
		// animation starts.
		swipeForwards(amount);
		viewFlipper.setInAnimation(this, de.meldaza.personalcalendarlib.R.anim.view_transition_in_right);
		viewFlipper.setOutAnimation(this, de.meldaza.personalcalendarlib.R.anim.view_transition_out_right);
		viewFlipper.showNext();
	}

	public void onLeftSwipe() {
		onLeftSwipe(0);
	}

	public void onLeftSwipe(int amount) {
		swipeBackwards(amount);
		viewFlipper.setInAnimation(this, de.meldaza.personalcalendarlib.R.anim.view_transition_in_left);
		viewFlipper.setOutAnimation(this, de.meldaza.personalcalendarlib.R.anim.view_transition_out_left);
		viewFlipper.showPrevious();
	}

	public void onBottomSwipe() {
		swipeForwards();
		viewFlipper.setInAnimation(this, de.meldaza.personalcalendarlib.R.anim.view_transition_in_bottom);
		viewFlipper.setOutAnimation(this, de.meldaza.personalcalendarlib.R.anim.view_transition_out_bottom);
		viewFlipper.showNext();
	}

	public void onTopSwipe() {
		swipeBackwards();
		viewFlipper.setInAnimation(this, de.meldaza.personalcalendarlib.R.anim.view_transition_in_top);
		viewFlipper.setOutAnimation(this, de.meldaza.personalcalendarlib.R.anim.view_transition_out_top);
		viewFlipper.showPrevious();
	}

	private void swipeForwards() {
		swipeForwards(0);
	}

	/**
	 * Prepares the hidden flipper child for a swipe, always closing the slider first. Only modes 1
	 * to 7 assign view1 and view2. In any other mode both stay null and the final step throws, so
	 * swipes must only reach here in those modes.
	 */
	private void swipeForwards(int amount) {
		int oldState = mViewMode;
		CalendarView view1 = null;
		CalendarView view2 = null;

		closeSlider();

		switch (oldState) {
		// Plain month mode always uses all 6 rows. Split modes 2 and 3 use MonthView.numRows,
		// matching onDoubleTap.
		case 1:
			view1 = (MonthView) ((MonthView) viewFlipper.getChildAt(0)
					.findViewWithTag("MonthView"));
			view2 = (MonthView) viewFlipper.getChildAt(1).findViewWithTag(
					"MonthView");
			((MonthView) view1).setActualRowCount(6);
			((MonthView) view2).setActualRowCount(6);
			break;
		case 2:
		case 3:
			view1 = (MonthView) ((MonthView) viewFlipper.getChildAt(0)
					.findViewWithTag("MonthView"));
			view2 = (MonthView) viewFlipper.getChildAt(1).findViewWithTag(
					"MonthView");
			((MonthView) view1).setActualRowCount(MonthView.numRows);
			((MonthView) view2).setActualRowCount(MonthView.numRows);
			break;
		case 4:
			// dayview
			view1 = (DayView) viewFlipper.getChildAt(0).findViewWithTag(
					"DayView");
			view2 = (DayView) viewFlipper.getChildAt(1).findViewWithTag(
					"DayView");
			// Copy the height and mx/my from the visible day view, so the incoming one opens at
			// the same size and offset.
			if (viewFlipper.getChildAt(0) == viewFlipper.getCurrentView()) {
				((DayView) view2).mViewHeight = ((DayView) view1).mViewHeight;
				((DayView) view2).mx = ((DayView) view1).mx;
				((DayView) view2).my = ((DayView) view1).my;
				((DayView) view1).requestLayout();
			} else {
				((DayView) view1).mViewHeight = ((DayView) view2).mViewHeight;
				((DayView) view1).mx = ((DayView) view2).mx;
				((DayView) view1).my = ((DayView) view2).my;
				((DayView) view1).requestLayout();
			}
			break;
		case 5:
			view1 = (WeekGridView) viewFlipper.getChildAt(0);
			view2 = (WeekGridView) viewFlipper.getChildAt(1);
			break;
		case 6:
			// day view
			view1 = (DayView) viewFlipper.getChildAt(0).findViewWithTag(
					"DayView");
			view2 = (DayView) viewFlipper.getChildAt(1).findViewWithTag(
					"DayView");
			// Only the height is carried over here, and both embedded month strips are reduced to
			// a single row.
			if (viewFlipper.getChildAt(0) == viewFlipper.getCurrentView()) {
				((DayView) view2).mViewHeight = ((DayView) view1).mViewHeight;
			} else {
				((DayView) view1).mViewHeight = ((DayView) view2).mViewHeight;
			}

			((DayView) view1).getMonthView().setActualRowCount(1);
			((DayView) view2).getMonthView().setActualRowCount(1);

			break;
		case 7:
			view1 = (YearColumnView) viewFlipper.getChildAt(0).findViewWithTag(
					"CalendarView");
			view2 = (YearColumnView) viewFlipper.getChildAt(1).findViewWithTag(
					"CalendarView");
			if (viewFlipper.getChildAt(0) == viewFlipper.getCurrentView()) {
				((YearColumnView) view2).mViewHeight = ((YearColumnView) view1).mViewHeight;
			} else {
				((YearColumnView) view1).mViewHeight = ((YearColumnView) view2).mViewHeight;
			}
			break;
		}
		// The flipper is expected to hold exactly two children. Whichever child is not on screen
		// is about to slide in, so it takes the visible view's date and is stepped by amount
		// before showNext runs. A right or bottom swipe therefore calls decrease and moves the
		// date backwards.
		if (viewFlipper.getChildAt(0) == viewFlipper.getCurrentView()) {
			view2.setDate(view1.getDate());
			view2.decrease(amount);
			view2.mRedraw = true;
			view2.invalidate();
		} else {
			view1.setDate(view2.getDate());
			view1.decrease(amount);
			view1.mRedraw = true;
			view1.invalidate();
		}
	}

	private void swipeBackwards() {
		swipeBackwards(0);
	}

	private void swipeBackwards(int amount) {
		int oldState = mViewMode;
		CalendarView view1 = null;
		CalendarView view2 = null;

		closeSlider();

		switch (oldState) {
		case 1:
			view1 = (MonthView) ((MonthView) viewFlipper.getChildAt(0)
					.findViewWithTag("MonthView"));
			view2 = (MonthView) viewFlipper.getChildAt(1).findViewWithTag(
					"MonthView");
			((MonthView) view1).setActualRowCount(6);
			((MonthView) view2).setActualRowCount(6);
			break;
		case 2:
		case 3:
			view1 = (MonthView) ((MonthView) viewFlipper.getChildAt(0)
					.findViewWithTag("MonthView"));
			view2 = (MonthView) viewFlipper.getChildAt(1).findViewWithTag(
					"MonthView");
			((MonthView) view1).setActualRowCount(MonthView.numRows);
			((MonthView) view2).setActualRowCount(MonthView.numRows);
			break;
		case 4:
			// dayview
			view1 = (DayView) viewFlipper.getChildAt(0).findViewWithTag(
					"DayView");
			view2 = (DayView) viewFlipper.getChildAt(1).findViewWithTag(
					"DayView");
			if (viewFlipper.getChildAt(0) == viewFlipper.getCurrentView()) {
				((DayView) view2).mViewHeight = ((DayView) view1).mViewHeight;
				((DayView) view2).mx = ((DayView) view1).mx;
				((DayView) view2).my = ((DayView) view1).my;
				((DayView) view1).requestLayout();
			} else {
				((DayView) view1).mViewHeight = ((DayView) view2).mViewHeight;
				((DayView) view1).mx = ((DayView) view2).mx;
				((DayView) view1).my = ((DayView) view2).my;
				((DayView) view1).requestLayout();
			}
			break;
		case 5:
			view1 = (WeekGridView) viewFlipper.getChildAt(0);
			view2 = (WeekGridView) viewFlipper.getChildAt(1);
			break;
		case 6:
			// day view
			view1 = (DayView) viewFlipper.getChildAt(0).findViewWithTag(
					"DayView");
			view2 = (DayView) viewFlipper.getChildAt(1).findViewWithTag(
					"DayView");
			if (viewFlipper.getChildAt(0) == viewFlipper.getCurrentView()) {
				((DayView) view2).mViewHeight = ((DayView) view1).mViewHeight;
			} else {
				((DayView) view1).mViewHeight = ((DayView) view2).mViewHeight;
			}

			((DayView) view1).getMonthView().setActualRowCount(1);
			((DayView) view2).getMonthView().setActualRowCount(1);

			break;
		case 7:
			view1 = (YearColumnView) viewFlipper.getChildAt(0).findViewWithTag(
					"CalendarView");
			view2 = (YearColumnView) viewFlipper.getChildAt(1).findViewWithTag(
					"CalendarView");
			if (viewFlipper.getChildAt(0) == viewFlipper.getCurrentView()) {
				((YearColumnView) view2).mViewHeight = ((YearColumnView) view1).mViewHeight;
			} else {
				((YearColumnView) view1).mViewHeight = ((YearColumnView) view2).mViewHeight;
			}
			break;
		}
		// Same as swipeForwards, but the hidden child is stepped with increase. So left and top
		// swipes move the date forwards.
		if (viewFlipper.getChildAt(0) == viewFlipper.getCurrentView()) {
			view2.setDate(view1.getDate());
			view2.increase(amount);
			view2.mRedraw = true;
			view2.invalidate();
		} else {
			view1.setDate(view2.getDate());
			view1.increase(amount);
			view1.mRedraw = true;
			view1.invalidate();
		}

	}

	public void onDoubleTap() {

		// handle monthview in month or in combi view
		if ((mViewMode == 1) || (mViewMode == 2) || (mViewMode == 3)) {
			LinearLayout layout = (LinearLayout) ((View) viewFlipperMonth
					.getParent()).findViewWithTag("LinearLayout");

			// combiSplitted is true when the day pane was hidden, so this tap opens it: mode 2
			// with numRows month rows. Otherwise the pane is hidden and the mode returns to 1 with
			// 6 rows. Mode 3 is also switched to 1 or 2 here.
			combiSplitted = (layout.getVisibility() == View.GONE);
			mViewMode = (combiSplitted) ? 2 : 1;

			MonthView monthView = (MonthView) viewFlipperMonth.getCurrentView()
					.findViewWithTag("MonthView");

			if (combiSplitted) {
				monthView.setActualRowCount(MonthView.numRows);
				layout.setVisibility(View.VISIBLE);

			} else {
				layout.setVisibility(View.GONE);
				monthView.setActualRowCount(6);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean performed = false;

		// Touch is forwarded only in modes 7, 2, 6 and 4. Elsewhere false is returned and the
		// event stays unhandled. Mode 6 reports handled even when no DayView is found.
		if (mViewMode == 7) {
			YearColumnView yearView = (YearColumnView) viewFlipper
					.getCurrentView().findViewWithTag("CalendarView");

			if (yearView != null) {
				yearView.performTouchEvent(event);
				performed = true;
			}
		} else if (mViewMode == 2) {
			((DayView) findViewById(de.meldaza.personalcalendarlib.R.id.dayView1))
					.performTouchEvent(event);
			performed = true;
		} else if (mViewMode == 6) {
			DayView dayView = (DayView) viewFlipper.getCurrentView().findViewWithTag("DayView");

			if (dayView != null) {
				dayView.performTouchEvent(event);
			}
			performed = true;
		} else if (mViewMode == 4) {
			((DayView) viewFlipper.getCurrentView().findViewWithTag("DayView"))
					.performTouchEvent(event);
			performed = true;
		}

		return performed;

	}

	/**
	 * resize views if configuration changes
	 */
	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only the views of the current mode get the new orientation. Modes 3 and 8 have no branch
		// here.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			switch (mViewMode) {
			case 1:
				View viewMV1 = (View) viewFlipperMonth.getCurrentView()
						.findViewWithTag("MonthView");
				((CalendarView) viewMV1)
						.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
				break;
			case 2:
				View viewMV2c = (View) ((View) viewFlipperMonth
						.getParent()).findViewWithTag("DayView");
				((CalendarView) viewMV2c)
						.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
				break;
			case 4:
				View viewDV = (View) viewFlipperWeek.getCurrentView()
						.findViewWithTag("DayView");
				((CalendarView) viewDV)
						.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
				break;
			case 5:
				View viewWV = (View) viewFlipperWeekCells.getCurrentView();
				((CalendarView) viewWV)
						.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
				break;
			case 6:
				View viewMV3 = (View) singleDayView.findViewWithTag("MonthView");
				((CalendarView) viewMV3)
						.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
				View viewDV2 = (View) viewFlipperDay.getCurrentView()
						.findViewWithTag("DayView");
				((CalendarView) viewDV2)
						.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
				viewDV2.requestLayout();
				View viewCV2 = (View) viewFlipperDay
						.getCurrentView().findViewWithTag("DateView");
				((CalendarView) viewCV2)
						.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
				break;
			case 7:
				View viewYV = (View) viewFlipperYearColumn.getCurrentView()
						.findViewWithTag("CalendarView");
				((CalendarView) viewYV)
						.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
				break;
			}
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			switch (mViewMode) {
			case 1:
				View viewMV1 = (View) viewFlipperMonth.getCurrentView()
						.findViewWithTag("MonthView");
				((CalendarView) viewMV1)
						.setOrientation(Configuration.ORIENTATION_PORTRAIT);
				break;
			case 2:
				View viewMV2c = (View) ((View) viewFlipperMonth
						.getParent()).findViewWithTag("DayView");
				((CalendarView) viewMV2c)
						.setOrientation(Configuration.ORIENTATION_PORTRAIT);
				break;
			case 4:
				View viewDV = (View) viewFlipperWeek.getCurrentView()
						.findViewWithTag("DayView");
				((CalendarView) viewDV)
						.setOrientation(Configuration.ORIENTATION_PORTRAIT);
				break;
			case 5:
				View viewWV = (View) viewFlipperWeekCells.getCurrentView();
				((CalendarView) viewWV)
						.setOrientation(Configuration.ORIENTATION_PORTRAIT);
				break;
			case 6:
				View viewMV3 = (View) singleDayView.findViewWithTag("MonthView");
				((CalendarView) viewMV3)
						.setOrientation(Configuration.ORIENTATION_PORTRAIT);
				View viewDV2 = (View) viewFlipperDay.getCurrentView()
						.findViewWithTag("DayView");
				((CalendarView) viewDV2)
						.setOrientation(Configuration.ORIENTATION_PORTRAIT);
				viewDV2.requestLayout();
				View viewCV2 = (View) viewFlipperDay
						.getCurrentView().findViewWithTag("DateView");
				((CalendarView) viewCV2)
						.setOrientation(Configuration.ORIENTATION_PORTRAIT);
				break;
			case 7:
				View viewYV = (View) viewFlipperYearColumn.getCurrentView()
						.findViewWithTag("CalendarView");
				((CalendarView) viewYV)
						.setOrientation(Configuration.ORIENTATION_PORTRAIT);
				break;
			}
		}

		// The custom action bar is rebuilt only from API 11, where the action bar APIs exist. This
		// is why the method suppresses NewApi.
		if (mCustomActionBar && Build.VERSION.SDK_INT >= 11) {
			setupCustomActionBar(mViewMode);
		}

		// The slider may not exist. When it does, it is refreshed with the current
		// calendarService.
		if (slider != null) {
			slider.update(this, calendarService);
		}
	}

}
