package de.meldaza.personalcalendar;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewFlipper;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.view.AgendaView2;
import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendar.view.DateView;
import de.meldaza.personalcalendar.view.DayView;
import de.meldaza.personalcalendar.view.MonthView;
import de.meldaza.personalcalendar.view.TasksView2;
import de.meldaza.personalcalendar.view.WeekGridView;
import de.meldaza.personalcalendar.view.YearColumnView;
import de.meldaza.personalcalendarlib.R;
import java.util.ArrayList;
import java.util.Calendar;

public class PersonalCalendarMain extends PCalActivity {
    /**
     * Shared by all instances. It sets the start date of the go-to-date dialog and is restored
     * from saved state.
     */
    public static Calendar date = Calendar.getInstance();

    @Override
    @Deprecated
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case(10) :
                dialog = new DatePickerDialog(this, mGotoDateSetListener,
                        date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                        date.get(Calendar.DAY_OF_MONTH));
        }
        return dialog;
    }

    // refresh the dialog with the current date
    @Override
    @Deprecated
	protected void onPrepareDialog(int id, Dialog dialog) {
        // The framework keeps the dialog after it is first created, so without this update it
        // would open on the date from its first showing.
        switch(id) {
            case(10) :
                ((DatePickerDialog)dialog).updateDate(date.get(Calendar.YEAR),
                        date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                break;
        }
    }
    public View invalidateView() {
        return invalidateView(mViewMode);
    }
    /**
     * Forces a repaint of the view shown for the given code and returns it. mRedraw is set before
     * invalidate() so the view redraws its content. Code 10 refreshes the search screen and, like
     * an unknown code, returns null.
     */
    public static View invalidateView(int view) {
        Log.d(TAG,"invalidateView(): view="+view);
        switch (view) {
            case (4):
                DayView dayView = (DayView) viewFlipperWeek.getCurrentView().findViewWithTag("DayView");
                dayView.mRedraw = true;
                dayView.invalidate();
                return dayView;
            case (1):
                   MonthView monthView = (MonthView) viewFlipperMonth.getCurrentView().findViewWithTag("MonthView");
                    monthView.mRedraw = true;
                    monthView.invalidate();
                    return monthView;
            case (5):
                WeekGridView wgv= (WeekGridView) viewFlipperWeekCells.getCurrentView();
                wgv.mRedraw = true;
                wgv.invalidate();
                return wgv ;
            case (10):
                SearchActivity.refresh();
                break;
            case (7):
                // This looks up the tag in the whole flipper, not only in its current child.
                YearColumnView yearColumnView = (YearColumnView) viewFlipperYearColumn.findViewWithTag("CalendarView");
                yearColumnView.mRedraw = true;
                yearColumnView.invalidate();
                return yearColumnView ;
            case (8):
                agendaView.fill();
                return agendaView;
            case (9):
                tasksView.fill();
                return tasksView;
            // Code 2 also shows a day detail and date header beside the month, so all three are
            // redrawn. The month view is returned.
            case (2):
                monthView = (MonthView) viewFlipperMonth.getCurrentView().findViewWithTag("MonthView");
                monthView.mRedraw = true;
                monthView.invalidate();
                DayView dv = (DayView) ((View) viewFlipperMonth.getParent()).findViewWithTag("DayView");
                dv.mRedraw = true;
                dv.invalidate();
                DateView dateView = (DateView) ((View) viewFlipperMonth.getParent()).findViewWithTag("DateView");
                dateView.mRedraw = true;
                dateView.invalidate();
                return monthView;
            case (6):
                dayView = (DayView) viewFlipperDay.getCurrentView().findViewWithTag("DayView");
                dayView.mRedraw = true;
                dayView.invalidate();
                DateView dv2 = (DateView) viewFlipperDay.getCurrentView().findViewWithTag("DateView");
                dv2.invalidate();
                singleDayView.invalidate();
                return dayView;
             case (3):
                 monthView = (MonthView) viewFlipperMonth.getCurrentView().findViewWithTag("MonthView");
                     monthView.mRedraw = true;
                     monthView.invalidate();
                     return monthView; }
        Log.d(TAG,"invalidateView() finished");
        return null;
    }

    /**
     * Stays null until the options menu exists, and every menu change checks for that.
     */
    private Menu mOptionsMenu;
    public int mViewMode;
    /**
     * Holds view codes pushed in "last" back mode, and is cleared on reaching mDefaultView.
     */
    private ArrayList<Integer> mViewStack;
    public void changeView(int view) {
        changeView(view, true);
    }
    /**
     * Switches the screen to the given view code. A code not in viewIds falls back to the first
     * entry, and an empty viewIds leaves everything unchanged. With an invalid licence only a
     * toast is shown and mViewMode keeps its old value.
     */
    @SuppressLint("NewApi")
	private void changeView(int view, boolean fillSpinner) {
        int oldView = mViewMode;
        int viewNew;
        Log.d(TAG , "change view from " + oldView + " to " + view);
        if (viewIds.contains(view)) {
            viewNew = view;
        }else if (viewIds.size() != 0) {
            viewNew = viewIds.get(0);
        }else return;
        // The back stack is only kept in "last" mode, and only for real changes. Reaching the
        // default view empties it, so going back never passes through the default.
        if(mBackMode.equals("last") && viewNew != mViewMode) {
            if (viewNew == mDefaultView)
                mViewStack.clear();
            else
                mViewStack.add(viewNew);
        }
        if(!licenceValid) {
            CharSequence text = "license failure";
            int duration = Toast.LENGTH_LONG;
            
            Toast toast = Toast.makeText(getApplicationContext(), text, duration);
            toast.show();
            return;
        }
        int menuBarModeIcon = R.drawable.ic_menu_month_bar;
        int menuBarModeText = R.string.monthView_barMode;
        // Sets the icon and text of the month menu item from the time-bar setting. With no time
        // bar the defaults above apply; a vertical bar uses bartext, and any other bar uses text.
        if (MonthView.mShowTimeBar) {
            if (MonthView.isDrawTimeBarVertical()) {
                menuBarModeIcon = R.drawable.ic_menu_month_bartext;
                menuBarModeText = R.string.monthView_barTextMode;
            }else { menuBarModeIcon = R.drawable.ic_menu_month_text;
            menuBarModeText = R.string.monthView_textMode; } }
        
            switch(viewNew){                      
            case(1): {
                // Errors while setting up the month layout are logged and swallowed, so the menu
                // and navigation below still update. If the error comes before mViewMode is set,
                // the old mode stays.
                try {
                    LinearLayout layout;
                    findViewById(R.id.combiView1).setVisibility(View.VISIBLE);
                    findViewById(R.id.weekView1).setVisibility(View.GONE);
                    viewFlipperWeekCells.setVisibility(View.GONE);
                    singleDayView.setVisibility(View.GONE);
                    viewFlipperYearColumn.setVisibility(View.GONE);
                    findViewById(R.id.agendaView).setVisibility(View.GONE);
                    findViewById(R.id.tasksView).setVisibility(View.GONE);
                    viewFlipper = viewFlipperMonth;
                    layout = (LinearLayout) ((View) viewFlipperMonth.getParent()).findViewWithTag("LinearLayout");
                    layout.setVisibility(View.GONE);
                    if (Build.VERSION.SDK_INT >= 14){
                    AgendaView2 agendaView = (AgendaView2) ((View) viewFlipperMonth.getParent()).findViewWithTag("AgendaView");
                    agendaView.setVisibility(View.GONE); }
                    mViewMode=1;
                    MonthView monthView = (MonthView) viewFlipperMonth.getCurrentView().findViewWithTag("MonthView");
                    // Code 1 always shows 6 rows, while codes 2 and 3 use MonthView.numRows.
                    monthView.setActualRowCount(6);
                    monthView.setDate(CalendarView.getSelectedDate());
                    monthView.invalidate();
                    // redraw the surrounding layout as well
                    ((View) monthView.getParent().getParent()).invalidate(); }
                       catch (Exception e) {  Log.e(TAG, "changeView failed " + e.getMessage() + "\n"+Log.getStackTraceString(e)); }
                // Codes 1, 2 and 3 share the month menu item, and codes 4 to 9 remove it. It is
                // added only when coming from outside this group, because it is already present
                // when moving between 1, 2 and 3; adding it again would put a second copy in the
                // menu.
                if (mOptionsMenu != null
                        && (oldView != 2 && oldView != 3)) {
                    MenuItem mi = mOptionsMenu.add(1,
                            R.id.menu_monthText, 0, menuBarModeText);
                    mi.setIcon(menuBarModeIcon);
                    if (Build.VERSION.SDK_INT >= 11 && !mCustomActionBar ) {
                    	mi.setShowAsAction(2); // SHOW_AS_ACTION_ALWAYS
                    }
                    mi.setAlphabeticShortcut('m');
                }
                break;
            }
            case(2): {
                try {
                    findViewById(R.id.combiView1).setVisibility(View.VISIBLE);
                    findViewById(R.id.weekView1).setVisibility(View.GONE);
                    viewFlipperWeekCells.setVisibility(View.GONE);
                    singleDayView.setVisibility(View.GONE);
                    viewFlipperYearColumn.setVisibility(View.GONE);
                    findViewById(R.id.agendaView).setVisibility(View.GONE);
                    findViewById(R.id.tasksView).setVisibility(View.GONE);
                    viewFlipper = viewFlipperMonth;
                    LinearLayout layout = (LinearLayout) ((View) viewFlipperMonth.getParent()).findViewWithTag("LinearLayout");
                    // Code 2 differs from code 1 only in that this day detail layout is visible.
                    layout.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= 14){
                    AgendaView2 agendaView = (AgendaView2) ((View) viewFlipperMonth.getParent()).findViewWithTag("AgendaView");
                    agendaView.setVisibility(View.GONE); }
                    mViewMode=2;
                    MonthView monthView = (MonthView) viewFlipperMonth.getCurrentView().findViewWithTag("MonthView");
                    monthView.setActualRowCount (MonthView.numRows);
                    monthView.setDate (CalendarView.getSelectedDate());
                    monthView.invalidate();
                    DayView dayView = (DayView) ((View) viewFlipperMonth.getParent()).findViewWithTag("DayView");
                    dayView.mScrollToHour = true;
                    dayView.mRedraw = true;
                    dayView.invalidate();
                    DateView dateView = (DateView) ((View) viewFlipperMonth.getParent()).findViewWithTag("DateView");
                    dateView.mRedraw = true;
                    dateView.invalidate(); }
                       catch (Exception e) {  Log.e(TAG, "changeView failed " + e.getMessage() + "\n"+Log.getStackTraceString(e)); }
                if (mOptionsMenu != null
                        && (oldView != 1 && oldView != 3)) {
                    MenuItem mi = mOptionsMenu.add(1, R.id.menu_monthText, 0, menuBarModeText);
                    mi.setIcon(menuBarModeIcon);
                    if (Build.VERSION.SDK_INT >= 11 && !mCustomActionBar ) {
                        mi.setShowAsAction(2);
                    }
                    mi.setAlphabeticShortcut('m');
                }
                break;
            }
            case(
                    3): {
                try{
                findViewById(R.id.combiView1).setVisibility(View.VISIBLE);
                findViewById(R.id.weekView1).setVisibility(View.GONE);
                viewFlipperWeekCells.setVisibility(View.GONE);
                singleDayView.setVisibility(View.GONE);
                viewFlipperYearColumn.setVisibility(View.GONE);
                findViewById(R.id.agendaView).setVisibility(View.GONE);
                findViewById(R.id.tasksView).setVisibility(View.GONE);
                viewFlipper = viewFlipperMonth;
                LinearLayout layout = (LinearLayout) ((View) viewFlipperMonth.getParent())
                        .findViewWithTag("LinearLayout");
                layout.setVisibility(View.GONE);
                // Unlike codes 1 and 2, this lookup has no SDK check and runs on every platform
                // level.
                AgendaView2 agendaView = (AgendaView2) ((View) viewFlipperMonth.getParent())
                        .findViewWithTag("AgendaView");
                agendaView.setVisibility(View.VISIBLE);
                mViewMode=3;
                MonthView monthView = (MonthView) viewFlipperMonth.getCurrentView().findViewWithTag("MonthView");
                monthView.setActualRowCount (MonthView.numRows);
                monthView.setDate(CalendarView.getSelectedDate());
                monthView.invalidate();
                // The agenda beside the month starts at today, not at the selected date.
                agendaView.setDate(CalendarView.getToday());
            }catch (Exception e) {  Log.e(TAG, "changeView failed " + e.getMessage() + "\n"+Log.getStackTraceString(e)); }
                if (mOptionsMenu != null
                        && (oldView != 1 && oldView != 2)) {
                    MenuItem mi = mOptionsMenu.add(1,
                            R.id.menu_monthText, 0, menuBarModeText);
                    mi.setIcon(menuBarModeIcon);
                    if (Build.VERSION.SDK_INT >= 11 && !mCustomActionBar ) {
                        mi.setShowAsAction(2);
                    }
                    mi.setAlphabeticShortcut('m');
                }
                break;
            }
                // The cases below have no try block, so a failed lookup or cast here ends
                // changeView before the toast and navigation update.
                case (4): {
                    findViewById(R.id.combiView1).setVisibility(View.GONE);
                    findViewById(R.id.weekView1).setVisibility(View.VISIBLE);
                    viewFlipperWeekCells.setVisibility(View.GONE);
                    singleDayView.setVisibility(View.GONE);
                    viewFlipperYearColumn.setVisibility(View.GONE);
                    findViewById(R.id.agendaView).setVisibility(View.GONE);
                    findViewById(R.id.tasksView).setVisibility(View.GONE);
                    viewFlipper = viewFlipperWeek;
                    mViewMode=4;
                    DayView dayView = (DayView) viewFlipperWeek.getCurrentView().findViewWithTag("DayView");
                    dayView.setDate(CalendarView.getSelectedDate());
                    dayView.mScrollToHour = true;
                    dayView.mRedraw = true;
                    dayView.initializeScrollHeight();
                    dayView.invalidate();
                    if (mOptionsMenu != null) mOptionsMenu.removeItem(R.id.menu_monthText);
                    break;
                }
                case (5): {
                    findViewById(R.id.combiView1).setVisibility(View.GONE);
                    findViewById(R.id.weekView1).setVisibility(View.GONE);
                    viewFlipperWeekCells.setVisibility(View.VISIBLE);
                    singleDayView.setVisibility(View.GONE);
                    viewFlipperYearColumn.setVisibility(View.GONE);
                    findViewById(R.id.agendaView).setVisibility(View.GONE);
                    findViewById(R.id.tasksView).setVisibility(View.GONE);
                    viewFlipper = viewFlipperWeekCells;
                    mViewMode=5;
                    WeekGridView wv = (WeekGridView) viewFlipperWeekCells.getCurrentView();
                    wv.setDate(CalendarView.getSelectedDate());
                    wv.invalidate();
                    if (mOptionsMenu != null) mOptionsMenu.removeItem(R.id.menu_monthText);
                    break;
                }
                case (6): {
                    findViewById(R.id.combiView1).setVisibility(View.GONE);
                    findViewById(R.id.weekView1).setVisibility(View.GONE);
                    viewFlipperWeekCells.setVisibility(View.GONE);
                    singleDayView.setVisibility(View.VISIBLE);
                    viewFlipperYearColumn.setVisibility(View.GONE);
                    findViewById(R.id.agendaView).setVisibility(View.GONE);
                    findViewById(R.id.tasksView).setVisibility(View.GONE);
                    viewFlipper = viewFlipperDay;
                    mViewMode=6;
                    DayView dv = (DayView) viewFlipperDay.getCurrentView().findViewWithTag("DayView");
                    dv.mScrollToHour = true;
                    dv.mRedraw = true;
                    dv.invalidate();
                    // setDate returns the time the day view settled on. That time, rather than the
                    // selected date, is passed to the month strip, the shared selected date and
                    // the date header, so all of them show the same day.
                    long newTime = dv.setDate(CalendarView.getSelectedDate());
                    // the month strip above the day shows a single row
                    MonthView mv = (MonthView) singleDayView.findViewWithTag("MonthView").findViewWithTag(
                            "MonthView");
                    mv.setActualRowCount(1);
                    mv.setDate(newTime);
                    MonthView.setSelectedDate(newTime);
                    mv.invalidate();
                    DateView dv2 = (DateView) viewFlipperDay.getCurrentView().findViewWithTag(
                            "DateView");
                    dv2.setDate(newTime);
                    dv2.invalidate();
                    singleDayView.invalidate();
                    if (mOptionsMenu != null) mOptionsMenu.removeItem(R.id.menu_monthText);
                    break;
                }
                case (7): {
                    findViewById(R.id.combiView1).setVisibility(View.GONE);
                    findViewById(R.id.weekView1).setVisibility(View.GONE);
                    viewFlipperWeekCells.setVisibility(View.GONE);
                    singleDayView.setVisibility(View.GONE);
                    viewFlipperYearColumn.setVisibility(View.VISIBLE);
                    findViewById(R.id.agendaView).setVisibility(View.GONE);
                    findViewById(R.id.tasksView).setVisibility(View.GONE);
                    viewFlipper = viewFlipperYearColumn;
                    mViewMode=7;
                    YearColumnView yearColumnView = (YearColumnView) viewFlipperYearColumn.findViewWithTag("CalendarView");
                    yearColumnView.setDate(CalendarView.getSelectedDate());
                    yearColumnView.mRedraw = true;
                    yearColumnView.invalidate();
                    yearColumnView.scrollToDate(CalendarView.getSelectedDate());
                    // The zoom hint is shown while mShowHintYearColumn is set, under the key
                    // "hint_yearColumn".
                    if (mShowHintYearColumn)
                        showHint( this, null, this.getString(R.string.hint_yearColumnsZoom), "hint_yearColumn");
                    if (mOptionsMenu != null) mOptionsMenu.removeItem(R.id.menu_monthText);
                    break;
                }
                case (8): {
                    findViewById(R.id.combiView1).setVisibility(View.GONE);
                    findViewById(R.id.weekView1).setVisibility(View.GONE);
                    viewFlipperWeekCells.setVisibility(View.GONE);
                    singleDayView.setVisibility(View.GONE);
                    viewFlipperYearColumn.setVisibility(View.GONE);
                    findViewById(R.id.agendaView).setVisibility(View.VISIBLE);
                    findViewById(R.id.tasksView).setVisibility(View.GONE);
                    // Agenda and tasks have no flipper, so code that pages through viewFlipper
                    // must allow it to be null in modes 8 and 9.
                    viewFlipper = null;
                    mViewMode=8;
                    AgendaView2 tvInfinite = (AgendaView2) findViewById(R.id.agendaView);
                    tvInfinite.fill();
                    if (mOptionsMenu != null) mOptionsMenu.removeItem(R.id.menu_monthText);
                    break;
                }
                case (9): {
                    findViewById(R.id.combiView1).setVisibility(View.GONE);
                    findViewById(R.id.weekView1).setVisibility(View.GONE);
                    viewFlipperWeekCells.setVisibility(View.GONE);
                    singleDayView.setVisibility(View.GONE);
                    viewFlipperYearColumn.setVisibility(View.GONE);
                    findViewById(R.id.agendaView).setVisibility(View.GONE);
                    findViewById(R.id.tasksView).setVisibility(View.VISIBLE);
                    viewFlipper = null;
                    mViewMode=9;
                    TasksView2 tv = (TasksView2) findViewById(R.id.tasksView);
                    tv.fill();
                    if (mOptionsMenu != null) mOptionsMenu.removeItem(R.id.menu_monthText);
                    break;
                }
            }
        // This runs after every switch, not only the first, so each change of view repeats the
        // filter toast.
        if (isFiltered()) {
        	CharSequence text = "Filter aktiv";
        	int duration = Toast.LENGTH_SHORT;
        	
        	Toast toast = Toast.makeText(getApplicationContext(), text, duration);
        	toast.show();
        }
        // The position selected is the index of viewNew in viewIds, so the navigation list must be
        // in viewIds order. For example, viewIds [1, 4, 8] and viewNew 8 select position 2.
        // Passing false for fillSpinner leaves the selection untouched.
        if (Build.VERSION.SDK_INT >= 11 && fillSpinner) {
            if (!mCustomActionBar)
                getActionBar().setSelectedNavigationItem(viewIds.indexOf(viewNew));
            else {
                Spinner  spinner = (Spinner) getActionBar().getCustomView().findViewById(R.id.spinner);
                spinner.setSelection(viewIds.indexOf(viewNew));
            }
        }
        Log.d(TAG , "change view finished");
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        Log.d(TAG , "onRestoreInstanceState() entered");
        // The day detail layout visibility from code 2 is restored here. Only the mode number is
        // restored, and this method does not call changeView.
        LinearLayout layout = (LinearLayout) ((LinearLayout) viewFlipperMonth.getParent())
                .findViewWithTag("LinearLayout");
        int ll_visibility = inState.getInt("ll_visibility");
        layout.setVisibility(ll_visibility);
        Log.d(TAG , "onRestoreInstanceState: layout restored");
        // If the static date was cleared, it is created again before the saved time is applied.
        if (date == null) {
            initDate();
        }
        long time = inState.getLong("date");
        date.setTimeInMillis(time);
        // Missing keys read as defaults: mViewMode becomes 0, which matches no view code, and a
        // missing "lv" sets licenceValid to false. These keys must match the ones written when the
        // state is saved.
        mViewMode = inState.getInt("mv_viewgotoDateMode");
        licenceValid = inState.getBoolean("lv");
        super.onRestoreInstanceState(inState);
        Log.d(TAG , "onRestoreInstanceState() finished");
    }

    /**
     * These are static so that the static invalidateView can reach them. They always point at the
     * views of the most recently set-up instance.
     */
    private static ViewFlipper viewFlipper;
    private static ViewFlipper viewFlipperWeek;
    private static ViewFlipper viewFlipperWeekCells;
    private static ViewFlipper viewFlipperMonth;
    private static LinearLayout singleDayView;
    private static ViewFlipper viewFlipperDay;
    private static ViewFlipper viewFlipperYearColumn;

    private static AgendaView2 agendaView;
    private static TasksView2 tasksView;

    private static int mDefaultView;
    public static String mBackMode;
    /**
     * Lists the enabled view codes in navigation order; its first entry is the fallback view.
     */
    public static ArrayList<Integer> viewIds = new ArrayList<Integer>();	
    protected boolean licenceValid = true;
    private boolean mCustomActionBar = false;
    private final static String TAG = PersonalCalendarMain.class.getSimpleName();
    private static boolean mShowHintYearColumn = true;
 }
