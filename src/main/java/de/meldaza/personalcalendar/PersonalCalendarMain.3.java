package de.meldaza.personalcalendar;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.utils.SpinnerViewAdapter;
import de.meldaza.personalcalendar.view.AgendaView2;
import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendar.view.DateView;
import de.meldaza.personalcalendar.view.FastView;
import de.meldaza.personalcalendar.view.MonthView;
import de.meldaza.personalcalendar.view.TasksView2;
import de.meldaza.personalcalendar.view.YearColumnView;
import de.meldaza.personalcalendarlib.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

public class PersonalCalendarMain extends PCalActivity {
	
	/**
	 * Maps a list-navigation position to a view mode. The mode is the entry's index in
	 * R.array.views_values plus one, so the entry at index 2 becomes mode 3. It is rebuilt by both
	 * action bar setups.
	 */
	public static ArrayList<Integer> viewIds = new ArrayList<Integer>();
	
	public Handler mHandler;
	
	public static boolean mPaused;
	
	public  static boolean mActive = false;
	
	private static boolean mReloadRequested = false;

	

	public static Calendar date = Calendar.getInstance();

	private static ViewFlipper viewFlipper;

	private static ViewFlipper viewFlipperMonth;


	private static ViewFlipper viewFlipperWeek;

	private static ViewFlipper viewFlipperDay;

	private static ViewFlipper viewFlipperWeekCells;

	private View.OnTouchListener touchListener;
	
	private View.OnLongClickListener longClickListener;

	private static final String TAG = PersonalCalendarMain.class.getSimpleName();
	
	
	private static ViewFlipper viewFlipperYearColumn;

	private PCReceiver mBroadcastReceiver = null;
	
	public static Context mContext;

	private static LinearLayout singleDayView;

	private static AgendaView2 agendaView;
	
	private static TasksView2 tasksView;
	
	private static FastView slider;


	private static SpinnerViewAdapter mSpinnerAdapter;
	
	
	private static TextView mTitleTextView;

	public static CalendarService calendarService;
	
	public int mViewMode;
	
	private boolean mOwnActivityCalled = false;
	
	private boolean mCustomActionBar = false;

	
	public static HashSet<String> mMenuEntries;
	

	/**
	 * From API 11 on, the title goes through setTitleText2. Before that it goes to mTitleTextView,
	 * which may not be set yet, so a null leaves the title unchanged.
	 */
	public void setTitleText(String title) {
		if (Build.VERSION.SDK_INT >= 11)
			setTitleText2(title, true);
		else
		{
			if (mTitleTextView != null)
				mTitleTextView.setText(title);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d(TAG, "onResume() called");
	
		mPaused = false;
		
		//Vor API 11: Termine hier neu laden bzw. CalendarService anlegen
		if (Build.VERSION.SDK_INT < 11) {
			if (calendarService != null) {
				calendarService.reloadEvents(mContext);
			}
			else {
				if (calendarService == null) {
					CalendarView.mServiceInitialized = false;
					calendarService = new CalendarService();
					calendarService.clear();
					calendarService.initialize(this);
				}
			}
		}
		
		if (mHandler == null)
			mHandler = new Handler();
		
		/*
		 * Receiver nach 20 Sekunden anlegen
		 */
		
		mHandler.postDelayed( new Runnable() {
			@Override
			public void run() {
				mBroadcastReceiver = new PCReceiver();	
				mBroadcastReceiver.setContext(PersonalCalendarMain.this);
				IntentFilter filter = new IntentFilter(); 
				filter.addAction(Intent.ACTION_TIME_CHANGED); 
				filter.addAction(Intent.ACTION_DATE_CHANGED);
				filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
				filter.addAction("de.meldaza.personalcalendar.MIDNIGHT_PASSED");		
				filter.addAction("android.intent.action.PROVIDER_CHANGED");
				
				
				if (!isFinishing()) {
					PersonalCalendarMain.this.registerReceiver(mBroadcastReceiver, filter);
									
					Intent launchIntent;
					launchIntent = new Intent();
					launchIntent.setAction("de.meldaza.personaltasks.service.SYNC").setPackage("de.meldaza.personaltasks");
					launchIntent.putExtra("action", "sync");
					PersonalCalendarMain.this.startService(launchIntent);					
				}
			}
		}, 20000);
			
		CalendarView.setToday();
		
	    
	    // Schedules the broadcast that arrives later as MIDNIGHT_PASSED, which the receiver above
	    // listens for.
	    startMidnightBroadcastIntent(this);
	    
	    
		// A pending reload request rebuilds the service if it is gone, otherwise reloads its
		// events. The flag is cleared either way, so one request causes one reload.
		if (mReloadRequested) {
			//CalendarService neu aufbauen
			if (calendarService == null) {
				CalendarView.mServiceInitialized = false;
				calendarService = new CalendarService();
				calendarService.clear();
				calendarService.initialize(this);
			}
			else {
				calendarService.reloadEvents(this);
			}
			
			mReloadRequested = false;
			
		}
		Log.d(TAG, "onResume() finished");

	}
	
	@Override
	protected void onStart() {
		Log.d(TAG, "onStart() called");
		super.onStart();
		mActive = true;
		// Cleared on each start. It is set again by the startActivity overrides below.
		mOwnActivityCalled = false;
	
		
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop() called");
		mActive = false;
		// Sends EVENT_MODIFIED only when the activity is leaving the foreground for something
		// other than an activity it started itself. The change flag is cleared first so the same
		// change is not broadcast twice.
		if (!mOwnActivityCalled && calendarService.mBroadCastEventChange) {
			calendarService.mBroadCastEventChange = false;
			Intent i = new Intent("de.meldaza.personalcalendar.EVENT_MODIFIED");
			sendBroadcast(i);	
		}
		super.onStop();	
	}


	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy() entered");
		// Unlike onStop, this broadcasts pending changes whether or not an own activity was
		// started.
		if (calendarService.mBroadCastEventChange) {
			calendarService.mBroadCastEventChange = false;
			Intent i = new Intent("de.meldaza.personalcalendar.EVENT_MODIFIED");
			sendBroadcast(i);
		}
		calendarService.stopTasks();
		calendarService.clear();

	
		// Resets the selected date to the current time before the service is gone.
		CalendarView.setSelectedDate(System.currentTimeMillis());
		
		Log.d(TAG, "onDestroy() finished");
		
		SharedPreferences.Editor editor = CalendarView.sharedPrefs.edit();
		editor.putBoolean("monthView_showBars", MonthView.mShowTimeBar);
		editor.putBoolean("monthView_showBarsVertical", MonthView.isDrawTimeBarVertical());
		// commit() writes the month-view bar settings synchronously before the activity is
		// destroyed.
		editor.commit();
				
		
		super.onDestroy();
	}

	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Marks that the activity is being left for an activity started from here, so onStop does
		// not broadcast EVENT_MODIFIED.
		mOwnActivityCalled = true;
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void startActivity(Intent intent) {
		mOwnActivityCalled = true;
		super.startActivity(intent);
	}
	
	/**
	 * Shows only the layout for defaultView and sets mViewMode: Month and Combi 1, Week 4,
	 * WeekCells 5, Day 6, YearColumn 7, Agenda 8, Tasks 9. An unknown name changes nothing, so
	 * viewFlipper keeps its previous static value.
	 */
	private void initViews(String defaultView) {
		Log.d(TAG, "initViews entered");
		viewFlipperMonth = (ViewFlipper) findViewById(R.id.viewFlipperMonth);
		viewFlipperWeek = (ViewFlipper) findViewById(R.id.viewFlipperWeek);
		viewFlipperWeekCells = (ViewFlipper) findViewById(R.id.weekCellsViewFlipper);
		viewFlipperDay = (ViewFlipper) findViewById(R.id.dayViewFlipper);
		viewFlipperYearColumn = (ViewFlipper) findViewById(R.id.yearColumnView);
		singleDayView = (LinearLayout) findViewById(R.id.singleDayView);
		agendaView = (AgendaView2) findViewById(R.id.agendaView);
		tasksView = (TasksView2) findViewById(R.id.tasksView);
		slider = (FastView) findViewById(R.id.slider);

		
		
		if (defaultView.equals("MonthView")) {
			findViewById(R.id.combiView1).setVisibility(View.VISIBLE);
			findViewById(R.id.weekView1).setVisibility(View.GONE);
			viewFlipperWeekCells.setVisibility(View.GONE);
			singleDayView.setVisibility(View.GONE);
			agendaView.setVisibility(View.GONE);
			tasksView.setVisibility(View.GONE);
			viewFlipperYearColumn.setVisibility(View.GONE);
			mViewMode = 1;
			viewFlipper = viewFlipperMonth;
		}
		else if (defaultView.equals("WeekView")) {
			findViewById(R.id.combiView1).setVisibility(View.GONE);
			findViewById(R.id.weekView1).setVisibility(View.VISIBLE);
			viewFlipperWeekCells.setVisibility(View.GONE);
			singleDayView.setVisibility(View.GONE);
			agendaView.setVisibility(View.GONE);
			tasksView.setVisibility(View.GONE);
			viewFlipperYearColumn.setVisibility(View.GONE);
			mViewMode = 4;
			viewFlipper = viewFlipperWeek;
		}
		else if (defaultView.equals("WeekCellsView")) {
			findViewById(R.id.combiView1).setVisibility(View.GONE);
			findViewById(R.id.weekView1).setVisibility(View.GONE);
			viewFlipperWeekCells.setVisibility(View.VISIBLE);
			singleDayView.setVisibility(View.GONE);
			agendaView.setVisibility(View.GONE);
			tasksView.setVisibility(View.GONE);
			viewFlipperYearColumn.setVisibility(View.GONE);
			mViewMode = 5;
			viewFlipper = viewFlipperWeekCells;
		}
		else if (defaultView.equals("DayView")) {
			findViewById(R.id.combiView1).setVisibility(View.GONE);
			findViewById(R.id.weekView1).setVisibility(View.GONE);
			viewFlipperWeekCells.setVisibility(View.GONE);
			singleDayView.setVisibility(View.VISIBLE);
			agendaView.setVisibility(View.GONE);
			tasksView.setVisibility(View.GONE);
			viewFlipperYearColumn.setVisibility(View.GONE);
			mViewMode = 6;
			viewFlipper = viewFlipperDay;
			MonthView monthView = (MonthView) singleDayView.findViewWithTag("MonthView");
			// The month view inside the single-day layout shows one row.
			monthView.setActualRowCount(1);
		}
		else if (defaultView.equals("CombiView")) {
			findViewById(R.id.combiView1).setVisibility(View.VISIBLE);
			findViewById(R.id.weekView1).setVisibility(View.GONE);
			viewFlipperWeekCells.setVisibility(View.GONE);
			singleDayView.setVisibility(View.GONE);
			agendaView.setVisibility(View.GONE);
			tasksView.setVisibility(View.GONE);
			viewFlipperYearColumn.setVisibility(View.GONE);
			mViewMode = 1;
			viewFlipper = viewFlipperMonth;
			// CombiView and MonthAgendaView both start as mode 1 on the month flipper, then call
			// onDoubleTap.
			onDoubleTap();
		}
		else if (defaultView.equals("MonthAgendaView")) {
			findViewById(R.id.combiView1).setVisibility(View.GONE);
			findViewById(R.id.weekView1).setVisibility(View.GONE);
			viewFlipperWeekCells.setVisibility(View.GONE);
			singleDayView.setVisibility(View.GONE);
			agendaView.setVisibility(View.GONE);
			tasksView.setVisibility(View.GONE);
			viewFlipperYearColumn.setVisibility(View.GONE);
			mViewMode = 1;
			viewFlipper = viewFlipperMonth;
			onDoubleTap();
		}
		else if (defaultView.equals("AgendaView")) {
			findViewById(R.id.combiView1).setVisibility(View.GONE);
			findViewById(R.id.weekView1).setVisibility(View.GONE);
			viewFlipperWeekCells.setVisibility(View.GONE);
			singleDayView.setVisibility(View.GONE);
			agendaView.setVisibility(View.VISIBLE);
			tasksView.setVisibility(View.GONE);
			viewFlipperYearColumn.setVisibility(View.GONE);
			mViewMode = 8;
			// Agenda and Tasks have no flipper. Code using viewFlipper must handle null in modes 8
			// and 9.
			viewFlipper = null;
			agendaView.fill();
		}
		else if (defaultView.equals("TasksView")) {
			findViewById(R.id.combiView1).setVisibility(View.GONE);
			findViewById(R.id.weekView1).setVisibility(View.GONE);
			viewFlipperWeekCells.setVisibility(View.GONE);
			singleDayView.setVisibility(View.GONE);
			agendaView.setVisibility(View.GONE);
			tasksView.setVisibility(View.VISIBLE);
			viewFlipperYearColumn.setVisibility(View.GONE);
			mViewMode = 9;
			viewFlipper = null;
			tasksView.fill();
		}
		else if (defaultView.equals("YearColumnView")) {
			findViewById(R.id.combiView1).setVisibility(View.GONE);
			findViewById(R.id.weekView1).setVisibility(View.GONE);
			viewFlipperWeekCells.setVisibility(View.GONE);
			singleDayView.setVisibility(View.GONE);
			agendaView.setVisibility(View.GONE);
			tasksView.setVisibility(View.GONE);
			viewFlipperYearColumn.setVisibility(View.VISIBLE);
			YearColumnView view = (YearColumnView) findViewById(R.id.yearColumnView1);
			view.setDate(CalendarView.getSelectedDate());
			view.scrollToDate(CalendarView.getToday());
			mViewMode = 7;
			viewFlipper = viewFlipperYearColumn;
		}
		
		Log.d(TAG, "initViews finished");


	}

	



	private void initListeners() {
		// Forwards touches to the gesture detectors. It returns false so each view still handles
		// the event itself.
		touchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (v instanceof CalendarView) {
					((CalendarView) v).performTouchEvent(event);
					if (((CalendarView)v).gestureDetector != null) 
						((CalendarView)v).gestureDetector.onTouchEvent(event);
				}
				else if (v instanceof ListView) {
					// A list's gestures go to the DateView tagged sibling. This assumes the list's
					// parent is a RelativeLayout that contains one.
					DateView dateView = (DateView) ((RelativeLayout)v.getParent()).findViewWithTag("DateView");
					if (dateView.gestureDetector != null)
						dateView.gestureDetector.onTouchEvent(event);
				}
				
				return false;
			}			
		
		};

		// Each flipper holds two children, and both get the listeners.
		viewFlipperMonth.getChildAt(0).findViewWithTag("MonthView").setOnTouchListener(touchListener);
		viewFlipperMonth.getChildAt(1).findViewWithTag("MonthView").setOnTouchListener(touchListener);
		viewFlipperWeekCells.getChildAt(0).setOnTouchListener(touchListener);
		viewFlipperWeekCells.getChildAt(1).setOnTouchListener(touchListener);
		findViewById(R.id.dateView2).findViewById(R.id.lvEvents).setOnTouchListener(touchListener);
		findViewById(R.id.dateView3).findViewById(R.id.lvEvents).setOnTouchListener(touchListener);
		findViewById(R.id.singleDayView).findViewWithTag("MonthView").setOnTouchListener(touchListener);
		findViewById(R.id.dateView1).findViewById(R.id.lvEvents).setOnTouchListener(touchListener);	
		
		longClickListener = new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (v instanceof CalendarView) {
					((CalendarView) v).performLongClickEvent();
				}
				// Returns false so the long click is not consumed.
				return false;
			}			
		
		};

		viewFlipperMonth.getChildAt(0).findViewWithTag("MonthView").setOnLongClickListener(longClickListener);
		viewFlipperMonth.getChildAt(1).findViewWithTag("MonthView").setOnLongClickListener(longClickListener);
		viewFlipperWeekCells.getChildAt(0).setOnLongClickListener(longClickListener);
		viewFlipperWeekCells.getChildAt(1).setOnLongClickListener(longClickListener);
		findViewById(R.id.dateView2).findViewWithTag("DateView").setOnLongClickListener(longClickListener);
		findViewById(R.id.dateView3).findViewWithTag("DateView").setOnLongClickListener(longClickListener);
		findViewById(R.id.singleDayView).findViewWithTag("MonthView").setOnLongClickListener(longClickListener);
		findViewById(R.id.dateView1).findViewWithTag("DateView").setOnLongClickListener(longClickListener);	

		
		if (slider != null)
			slider.initListener();

	}


	/**
	 * Sets date to midnight today. HOUR_OF_DAY and HOUR are both set to 0 together with AM, so
	 * either field reads back as 00:00.
	 */
	protected void initDate() {
		date = Calendar.getInstance();

		date.set(Calendar.AM_PM, Calendar.AM);
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.HOUR, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
	}
	
	@SuppressLint("NewApi")
	private void setupActionBar(int viewMode) {
		// Cleared first because the list is rebuilt from scratch on every setup.
		viewIds.clear();
		
		if (Build.VERSION.SDK_INT >= 11) {
			ActionBar actionBar = getActionBar();
			actionBar.setTitle("");
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c4cdcf")));
	
			if (Build.VERSION.SDK_INT >= 11) {
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			}
			
			
			// An empty menu set falls back to the month view. If no entry in views_values matches,
			// viewIds stays empty and viewIds.get(0) throws.
			if (mMenuEntries.size() == 0) {
				mMenuEntries.add("MonthView");
			}
				
			String[] views = getResources().getStringArray(R.array.views);
			ArrayList<String> list = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.views_values)));
			ArrayList<String> list2 = new ArrayList<String>();
			
			// Spinner order follows R.array.views_values. The label comes from R.array.views at
			// the same index, so both arrays must stay aligned.
			Iterator<String> iter = list.iterator();
			while (iter.hasNext()) {
				String str = iter.next();
				if (mMenuEntries.contains(str)) {
					list2.add(views[list.indexOf(str)]);
					viewIds.add((list.indexOf(str)+1));
				}
			}
					
			mSpinnerAdapter = new SpinnerViewAdapter(list2, this);

			ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {
				public boolean onNavigationItemSelected(int itemPosition, long itemId) {
					// Changes the view only when the selected mode differs from the current one.
					// setSelectedNavigationItem below can fire this callback for the mode already
					// shown.
					if (mViewMode != viewIds.get(itemPosition))
						changeView(viewIds.get(itemPosition), false);
					return true;
				}
			};
			
			// If the requested mode is not in the menu, the first menu entry is used and mViewMode
			// is updated to match.
			int position = viewIds.indexOf(viewMode);
			if (position == -1) {
				position = 0;
				mViewMode = viewIds.get(0);
			}
			
			actionBar.setListNavigationCallbacks(mSpinnerAdapter, mOnNavigationListener); 
			actionBar.setSelectedNavigationItem(position);
			
			actionBar.setDisplayShowHomeEnabled(false);
		}


		
	}
	
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setupCustomActionBar(int viewMode) {
		viewIds.clear();
		
		final String CustomActionBarBackground = "#7ebbc7";
		final String CustomActionBarTextColor = "#cbe3e8";
		final String CustomActionBarPrimaryColor = "#84abd6";
		final String CustomActionBarSecondaryColor = "#ccdcee";
		final String CustomActionBarSpinnerColor = "#94adb2";
		final String CustomActionBarSpinnerDropDownColor = "#d4dee0";
		
		// Color indices follow this array order: index 4 colors the bar and the custom view, index
		// 5 colors the spinner and tints the divider.
		String[] strColors =  {CustomActionBarBackground, CustomActionBarTextColor, CustomActionBarPrimaryColor, 
				CustomActionBarSecondaryColor, CustomActionBarSpinnerColor, CustomActionBarSpinnerDropDownColor};
		int colors[] = new int[strColors.length];
		for (int i = 0; i < colors.length; i++)
			colors[i] = Color.parseColor(strColors[i]);
		
		
		
		if (Build.VERSION.SDK_INT >= 11) {
			ActionBar actionBar = getActionBar();
			
			// The previous custom view is kept before it is replaced so that its drawing cache can
			// be released afterwards.
			View v = actionBar.getCustomView();
			
			
			LayoutInflater mInflater = LayoutInflater.from(this);
			
			View mCustomView = mInflater.inflate(R.layout.actionbar, null);
			
			
			Spinner spinner = (Spinner) mCustomView.findViewById(R.id.spinner);
			
		
			actionBar.setCustomView(mCustomView);
			actionBar.setDisplayShowCustomEnabled(true);
			// setDisplayOptions replaces all display flags with DISPLAY_SHOW_CUSTOM.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setTitle("");
			actionBar.setBackgroundDrawable(new ColorDrawable(colors[4]));
			
			if (v != null)
				v.destroyDrawingCache();
			
			Drawable d = getResources().getDrawable(R.drawable.actionbar_divider);
			// MULTIPLY tints the divider drawable by colors[5].
			d.setColorFilter(colors[5], PorterDuff.Mode.MULTIPLY);
			mCustomView.findViewById(R.id.actionBarDivider).setBackgroundDrawable(d);
			mCustomView.setBackgroundColor(colors[4]);
			spinner.setBackgroundColor(colors[5]);

				
			// As in setupActionBar, an empty menu set falls back to the month view so that
			// viewIds.get(0) has an entry.
			if (mMenuEntries.size() == 0) {
				mMenuEntries.add("MonthView");
			}
			
			String[] views = getResources().getStringArray(R.array.views);
			ArrayList<String> list = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.views_values)));
			ArrayList<String> list2 = new ArrayList<String>();
			
			Iterator<String> iter = list.iterator();
			while (iter.hasNext()) {
				String str = iter.next();
				if (mMenuEntries.contains(str)) {
					list2.add(views[list.indexOf(str)]);
					viewIds.add((list.indexOf(str)+1));
				}
			}
				
			mSpinnerAdapter = new SpinnerViewAdapter(list2, this);

			// An unknown mode falls back to the first menu entry. The spinner itself is not moved
			// to that position here.
			int position = viewIds.indexOf(viewMode);
			if (position == -1) {
				mViewMode = viewIds.get(0);
			}
			
			spinner.setAdapter(mSpinnerAdapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Changes the view only when the selected mode differs from the current one.
					// Spinners report a selection when the adapter is first set.
					if (mViewMode != viewIds.get(position))
						changeView(viewIds.get(position), false);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
				
			});
			actionBar.setDisplayShowHomeEnabled(false);
					
			// Records that the custom action bar is in use.
			mCustomActionBar = true;
		}


		
	}
	

}
