/*
 * Shows a per-category report for one month of the current year, with the number of events, the
 * time in that month, and the time from January through that month. CalendarService.createReport
 * fills two month-indexed lists of category maps once in onCreate. drawReport renders the month
 * held in mCalendar into whichever ViewFlipper child is current. Flings, classified by
 * SwipeGestureDetector, move mCalendar one month back or forward within January to December, flip
 * the ViewFlipper, then call drawReport again.
 */
package de.meldaza.personalcalendar;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.model.Category;
import de.meldaza.personalcalendar.utils.ListViewAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class ReportActivity extends Activity {
	private ViewFlipper mViewFlipper;
	private Calendar mCalendar;
	/**
	 * Index is the Calendar.MONTH value (0 for January), and each map goes from category name to
	 * event count; drawReport reads indices 0 through the shown month.
	 */
	private ArrayList<HashMap<String, Integer>> categoryCountForMonth;
	/**
	 * Same indexing as the counts, mapping category name to a time that drawReport formats as
	 * minutes.
	 */
	private ArrayList<HashMap<String, Integer>> eventTimeForMonth;
	private CalendarService mCalendarService;
	private GestureDetector gestureDetector;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.report);

		mViewFlipper = (ViewFlipper) this.findViewById(R.id.viewFlipperReport);
		gestureDetector = new GestureDetector(this, new SwipeGestureDetector());

		// Returns false so the touched list or scroll view still handles the event itself while
		// the detector also sees it.
		View.OnTouchListener touchlistener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector != null)
					gestureDetector.onTouchEvent(event);

				return false;
			}
		};

		// Both flipper children get the listener on their list and on their "scrollView"-tagged
		// view, so a swipe is detected whichever child is showing; the layout needs at least two
		// children with that tag.
		mViewFlipper.findViewById(R.id.categoryList1).setOnTouchListener(
				touchlistener);
		mViewFlipper.findViewById(R.id.categoryList2).setOnTouchListener(
				touchlistener);
		mViewFlipper.getChildAt(0).findViewWithTag("scrollView")
				.setOnTouchListener(touchlistener);
		mViewFlipper.getChildAt(1).findViewWithTag("scrollView")
				.setOnTouchListener(touchlistener);

		View.OnLongClickListener longclicklistener = new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// Returning false leaves the long click unconsumed.
				return false;
			}
		};

		mViewFlipper.findViewById(R.id.categoryList1).setOnLongClickListener(
				longclicklistener);
		mViewFlipper.findViewById(R.id.categoryList2).setOnLongClickListener(
				longclicklistener);
		mViewFlipper.getChildAt(0).findViewWithTag("scrollView")
				.setOnLongClickListener(longclicklistener);
		mViewFlipper.getChildAt(1).findViewWithTag("scrollView")
				.setOnLongClickListener(longclicklistener);

		categoryCountForMonth = new ArrayList<HashMap<String, Integer>>();
		eventTimeForMonth = new ArrayList<HashMap<String, Integer>>();
		mCalendarService = new CalendarService();
		mCalendarService.initialize(this);
		// Both lists must be filled before drawReport reads them.
		mCalendarService.createReport(categoryCountForMonth, eventTimeForMonth);

		// The report opens on the current month; later only the month field changes, never the
		// year.
		mCalendar = Calendar.getInstance();

		drawReport();
	}

	@Override
	protected void onDestroy() {
		Iterator<HashMap<String, Integer>> iter1 = categoryCountForMonth.iterator();
		while (iter1.hasNext()) {
			iter1.next().clear();
		}
		categoryCountForMonth.clear();

		iter1 = eventTimeForMonth.iterator();
		while (iter1.hasNext()) {
			iter1.next().clear();
		}
		eventTimeForMonth.clear();

		super.onDestroy();
	}

	private void drawReport() {
		// Builds a header row and one row per category, turns each into a view with
		// ListViewAdapter, and appends them to the current child's "categoryList" layout, each
		// followed by a 1-pixel black separator.
		SimpleDateFormat fmt = new SimpleDateFormat("MMMM yyyy");
		SimpleDateFormat fmt2 = new SimpleDateFormat("MMM");
		SimpleDateFormat fmt3 = new SimpleDateFormat("MMMM");
		((TextView) mViewFlipper.getCurrentView().findViewWithTag("Title"))
				.setText(fmt.format(mCalendar.getTime()));
		int month = mCalendar.get(Calendar.MONTH);

		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		// Cloned so that moving to January does not change mCalendar; it only supplies the start
		// of the range label, such as "Jan-Mar".
		Calendar firstMonthOfYear = (Calendar) mCalendar.clone();
		firstMonthOfYear.set(Calendar.MONTH, Calendar.JANUARY);

		// reportColumns needs at least three entries; the third label is reused for the
		// year-to-date column.
		final String[] title = getResources().getStringArray(R.array.reportColumns);
		HashMap<String, String> titleMap = new HashMap<String, String>();
		titleMap.put("First", title[0]);
		titleMap.put("Second", title[1] + "\n"
				+ fmt3.format(mCalendar.getTime()));
		titleMap.put("Third", title[2] + "\n"
				+ fmt3.format(mCalendar.getTime()));
		titleMap.put(
				"Fourth",
				title[2] + "\n" + fmt2.format(firstMonthOfYear.getTime())
						+ "-" + fmt2.format(mCalendar.getTime()));
		list.add(titleMap);

		// Rows come only from the shown month's map, so a category with entries only in earlier
		// months gets no row.
		Iterator<String> iter = categoryCountForMonth.get(month).keySet().iterator();
		while (iter.hasNext()) {
			String catName = iter.next();
			int events = categoryCountForMonth.get(month).get(catName);
			int events_yeartodate = events;
			// Every category in the month's count map must also be a key in that month's time map,
			// or unboxing the missing value throws.
			int hours = eventTimeForMonth.get(month).get(catName);
			int hours_yeartodate = hours;
			// Adds months 0 to month-1 onto the shown month, skipping months without the category;
			// March with counts 3, 1 and 2 gives 6.
			for (int i = 0; i < month; i++) {
				if (categoryCountForMonth.get(i).containsKey(catName)) {
					events_yeartodate += categoryCountForMonth.get(i).get(catName);
				}
				if (eventTimeForMonth.get(i).containsKey(catName)) {
					hours_yeartodate += eventTimeForMonth.get(i).get(catName);
				}
			}
			HashMap<String, String> temp = new HashMap<String, String>();
			temp.put("First", (catName.length() > 0) ? catName: getString(R.string.no_category));
			temp.put("Second", String.valueOf(events));
			
			// The value is minutes: 1565 gives minute 26 and hours 5, then day 1 and minute 2,
			// shown as "1d 2h 5m".
			int minute = hours / 60;
			hours -= 60*minute;
			int day = minute / 24;
			minute -= 24*day;
			String dayStr = "";
			if (day > 0) {
				dayStr = String.valueOf(day) + "d ";
			}
			// The hour part is shown when nonzero or when days are present, so 1440 reads "1d 0h
			// 0m" and 45 reads "45m".
			dayStr += ((minute > 0) || (day > 0)) ? (String.valueOf(minute) + "h ") : "";
			temp.put("Third", dayStr + String.valueOf(hours) + "m");
			
			minute = hours_yeartodate / 60;
			hours_yeartodate -= 60*minute;
			day = minute / 24;
			minute -= 24*day;
			if (day > 0) {
				dayStr = String.valueOf(day) + "d ";
			} else {
				// dayStr is reset here because it still holds the month column's text.
				dayStr = "";
			}
			dayStr += ((minute > 0) || (day > 0)) ? (String.valueOf(minute) + "h ") : "";
			temp.put("Fourth", dayStr + String.valueOf(hours_yeartodate) + "m");
			Category cat = mCalendarService.getCategory(catName);
			if(cat != null)
			{
				// Written as uppercase hex of the color int, for example 0xFFFF0000 becomes
				// "#FFFF0000"; with no matching category the key is left out.
				temp.put("Color", String.format("#%X", cat.getColor()));
			}
			list.add(temp);
		}

		LinearLayout lview = (LinearLayout) mViewFlipper.getCurrentView()
				.findViewWithTag("categoryList");
		// Flipper children are reused, so the rows of the month last drawn here are removed first.
		lview.removeAllViews();
		ListViewAdapter adapter = new ListViewAdapter(this, list, true);
		adapter.setRowLayoutId(R.layout.report_row);
		for (int i = 0; i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, null);
			lview.addView(v);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1);
			View separator = new View(this);
			separator.setBackgroundColor(android.graphics.Color.BLACK);
			separator.setLayoutParams(lp);
			lview.addView(separator);
		}
	}

	/**
	 * Goes back one month and stops at January without wrapping to the previous year; the flip
	 * comes before drawReport so the incoming child receives the new month.
	 */
	private void onRightSwipe() {
		if (mCalendar.get(Calendar.MONTH) > Calendar.JANUARY) {
			mCalendar.add(Calendar.MONTH, -1);
			mViewFlipper.setInAnimation(ReportActivity.this,
					R.anim.view_transition_in_right);
			mViewFlipper.setOutAnimation(ReportActivity.this,
					R.anim.view_transition_out_right);
			mViewFlipper.showNext();
			drawReport();
		}
	}

	/**
	 * Goes forward one month and stops at December.
	 */
	private void onLeftSwipe() {
		if (mCalendar.get(Calendar.MONTH) < Calendar.DECEMBER) {
			mCalendar.add(Calendar.MONTH, 1);
			mViewFlipper.setInAnimation(ReportActivity.this,
					R.anim.view_transition_in_left);
			mViewFlipper.setOutAnimation(ReportActivity.this,
					R.anim.view_transition_out_left);
			mViewFlipper.showPrevious();
			drawReport();
		}
	}

	/**
	 * Vertical counterpart of onRightSwipe, going back one month with bottom animations.
	 */
	private void onBottomSwipe() {
		if (mCalendar.get(Calendar.MONTH) > Calendar.JANUARY) {
			mCalendar.add(Calendar.MONTH, -1);
			mViewFlipper.setInAnimation(ReportActivity.this,
					R.anim.view_transition_in_bottom);
			mViewFlipper.setOutAnimation(ReportActivity.this,
					R.anim.view_transition_out_bottom);
			mViewFlipper.showNext();
			drawReport();
		}
	}

	/**
	 * Vertical counterpart of onLeftSwipe, going forward one month with top animations.
	 */
	private void onTopSwipe() {
		if (mCalendar.get(Calendar.MONTH) < Calendar.DECEMBER) {
			mCalendar.add(Calendar.MONTH, 1);
			mViewFlipper.setInAnimation(ReportActivity.this,
					R.anim.view_transition_in_top);
			mViewFlipper.setOutAnimation(ReportActivity.this,
					R.anim.view_transition_out_top);
			mViewFlipper.showPrevious();
			drawReport();
		}
	}

	private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Distances are in pixels, and the velocity limit is in pixels per second as reported by
		 * onFling.
		 */
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 200;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Any exception is swallowed, so a fling that cannot be classified does nothing.
			try {
				// diffAbsVert holds the horizontal distance and diffAbsHorz the vertical distance;
				// diffVert is positive when the finger moved up and diffHorz when it moved left.
				float diffAbsVert = Math.abs(e1.getX() - e2.getX());
				float diffVert = e1.getY() - e2.getY();
				float diffAbsHorz = Math.abs(e1.getY() - e2.getY());
				float diffHorz = e1.getX() - e2.getX();
				
				// Vertical when horizontal drift is at most 200 and no larger than the vertical
				// distance; from (100,500) to (150,300) the drift is 50 and the rise 200, which
				// exceeds 120, so it is a top swipe if the vertical speed exceeds 200.
				if (diffAbsVert <= SWIPE_MAX_OFF_PATH && (diffAbsVert <= diffAbsHorz)) {
					if (diffVert > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
						onTopSwipe();
					} else if (-diffVert > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
						onBottomSwipe();
					}
				} else if (diffAbsHorz < SWIPE_MAX_OFF_PATH && (diffAbsHorz <= diffAbsVert)) {
					if (diffHorz > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						onLeftSwipe();
					} else if (-diffHorz > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						onRightSwipe();
					}
				}
			} catch (Exception e) {
			}
			// The fling is never reported as consumed, even when it changed the month.
			return false;
		}

	}
}
