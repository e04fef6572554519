package de.meldaza.personalcalendar;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;
import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.utils.SpinnerViewAdapter;
import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendar.view.MonthView;
import de.meldaza.personalcalendarlib.R;
import java.util.Calendar;

/**
 * Main activity of the calendar: options menu construction, preparation and item handling.
 */
public class PersonalCalendarMain extends PCalActivity
{
   public static CalendarService calendarService;
   private final static String TAG = PersonalCalendarMain.class.getSimpleName(); 
   private static TextView mTitleTextView;
   private static SpinnerViewAdapter mSpinnerAdapter;
   private boolean mCustomActionBar = false;
   protected boolean licenceValid = true;
   private static int mDefaultView;
   /**
    * The active view mode, as set through changeView by the menu: 1 month, 2 combi, 4 week, 5
    * weekcells, 6 day, 7 year column, 8 agenda, 9 tasks.
    */
   public int mViewMode;
   public Handler mHandler;
   private SharedPreferences.OnSharedPreferenceChangeListener mPreferencesListener;

   public void setTitleText(final String text, final boolean updateImmediatly)
   {
      // From API 11 the title is shown through the spinner adapter in the action bar. Below that,
      // it goes to the title TextView, if one exists.
      if (Build.VERSION.SDK_INT >= 11)
      {
         this.setTitleText2(text, false);
      }
      else
      {
         if (mTitleTextView != null)
         {
            mTitleTextView.setText(text);
         }
      }
   }

   /**
    * This is called only behind the API 11 check in setTitleText.
    */
   @TargetApi(11)  
   private void setTitleText2(final String text, final boolean updateImmediatly)
   {
      mSpinnerAdapter.setTitle(text, updateImmediatly);
   }
   
   /**
    * The event held for pasting is static, so it is shared by all instances and outlives one
    * activity. Pasting leaves it set, so it can be pasted again.
    */
   public static CalendarEvent mEventCopy = null;

   private Menu mOptionsMenu;
   @SuppressLint("NewApi")
   @Override public boolean onCreateOptionsMenu(final Menu menu)
   {

      boolean result = super.onCreateOptionsMenu(menu);
      MenuItem item;
      // The icon and title name the current month drawing: bar when no time bar is shown, bar-text
      // when the time bar is vertical, text otherwise. They match modes 0, 1 and 2 returned by
      // MonthView.switchDrawing.
      int drmIcon = R.drawable.ic_menu_month_bar;
      int drmTitle = R.string.monthView_barMode;
      if (MonthView.mShowTimeBar)
      {
         if (MonthView.isDrawTimeBarVertical())
         {
            drmIcon = R.drawable.ic_menu_month_bartext;
            drmTitle = R.string.monthView_barTextMode;
         }
         else
         {
            drmIcon = R.drawable.ic_menu_month_text;
            drmTitle = R.string.monthView_textMode;
         }
      }
      // The drawing toggle is added only in month (1) and combi (2) modes.
      if ((mViewMode == 1) || (mViewMode == 2))
      {
         item = menu.add(1, R.id.menu_monthText, Menu.NONE, drmTitle);
         item.setIcon(drmIcon);
         item.setAlphabeticShortcut('m');
         if ((Build.VERSION.SDK_INT >= 11) && !mCustomActionBar)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }
      }

      // When the action bar exists (API 11+), search and today get the low orders 1 and 2 and stay
      // in the bar unless a custom action bar is used.
      item = menu.add(0, R.id.menu_search, Build.VERSION.SDK_INT >= 11 ? 1 : 5, R.string.search);
      item.setIcon(android.R.drawable.ic_menu_search);
      if ((Build.VERSION.SDK_INT >= 11) && !mCustomActionBar)
      {
         item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      item.setAlphabeticShortcut('s');

      item = menu.add(0, R.id.menu_today, Build.VERSION.SDK_INT >= 11 ? 2 : Menu.NONE, R.string.today);
      item.setIcon(android.R.drawable.ic_menu_today);
      if ((Build.VERSION.SDK_INT >= 11) && !mCustomActionBar)
      {
         item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      item.setAlphabeticShortcut('t');

      // Without an action bar (below API 11), view switching is done through menu items. Only one
      // of month/combi and one of week/weekcells is visible at a time, chosen by the preferred
      // week view (4 or 5).
      if (Build.VERSION.SDK_INT < 11)
      {
         item = menu.add(1, R.id.menu_month, 1, R.string.month);
         item.setIcon(android.R.drawable.ic_menu_month);
         item.setAlphabeticShortcut('m');
         item.setVisible(true);

         item = menu.add(1, R.id.menu_combi, 1, R.string.menuCombi);
         item.setIcon(android.R.drawable.ic_menu_month);
         item.setAlphabeticShortcut('c');
         item.setVisible(false);

         item = menu.add(1, R.id.menu_week, 2, R.string.week_horz);
         item.setIcon(android.R.drawable.ic_menu_week);
         item.setAlphabeticShortcut('w');
         if (CalendarView.mPreferredWeekView == 4)
         {
            item.setVisible(true);
         }
         else
         {
            item.setVisible(false);
         }

         item = menu.add(1, R.id.menu_weekcells, 2, R.string.weekcells);
         item.setIcon(android.R.drawable.ic_menu_week);
         item.setAlphabeticShortcut('w');
         if (CalendarView.mPreferredWeekView == 5)
         {
            item.setVisible(true);
         }
         else
         {
            item.setVisible(false);
         }

         item = menu.add(1, R.id.menu_day, 2, R.string.day);
         item.setIcon(android.R.drawable.ic_menu_day);
         item.setAlphabeticShortcut('d');

         item = menu.add(1, R.id.menu_year_column, 3, R.string.menu_year_column);
         item.setIcon(R.drawable.ic_menu_year);
         item.setAlphabeticShortcut('y');

         item = menu.add(1, R.id.menu_agenda, 4, R.string.agenda);
         item.setIcon(android.R.drawable.ic_menu_agenda);
         item.setAlphabeticShortcut('a');

         item = menu.add(1, R.id.menu_tasks, 5, R.string.tasks);
         item.setIcon(android.R.drawable.ic_menu_agenda);
         item.setAlphabeticShortcut('j');

      }

      // Paste starts disabled; onPrepareOptionsMenu enables it only while mEventCopy is non-null.
      item = menu.add(1, R.id.menu_pasteEvent, 6, R.string.paste_event);
      item.setAlphabeticShortcut('v');
      item.setEnabled(false);

      item = menu.add(1, R.id.menu_task_new, 7, R.string.new_task);
      item.setIcon(android.R.drawable.ic_menu_agenda);
      item.setAlphabeticShortcut('n');

      item = menu.add(1, R.id.menu_goto, 8, R.string.goto_date);
      item.setAlphabeticShortcut('g');

      item = menu.add(1, R.id.menu_filter, 9, R.string.menu_filter);
      item.setAlphabeticShortcut('f');

      item = menu.add(1, R.id.menu_calendarFilter, 10, R.string.menu_calendarFilter);
      item.setAlphabeticShortcut('c');


      item = menu.add(1, R.id.menu_report, 11, R.string.report);
      item.setIcon(android.R.drawable.ic_menu_report_image);
      item.setAlphabeticShortcut('r');

      item = menu.add(1, R.id.menu_refresh, 12, R.string.refreshCalendars);
      item.setAlphabeticShortcut('r');
      
      item = menu.add(1, R.id.menu_settings, 13, R.string.settings);
      item.setIcon(android.R.drawable.ic_menu_preferences);
      item.setAlphabeticShortcut('p');
      
      item = menu.add(1, R.id.menu_help, 14, R.string.help);
      item.setIcon(android.R.drawable.ic_menu_help);
      item.setAlphabeticShortcut('h');


      // The agenda group 2 repeats the view switches and settings, because group 1 is hidden in
      // agenda mode.
      if (Build.VERSION.SDK_INT < 11)
      {
         item = menu.add(2, R.id.menu_month, 11, R.string.month);
         item.setIcon(android.R.drawable.ic_menu_month);
         item.setAlphabeticShortcut('m');
         item.setVisible(true);

         item = menu.add(2, R.id.menu_combi, 12, R.string.menuCombi);
         item.setIcon(android.R.drawable.ic_menu_month);
         item.setAlphabeticShortcut('c');
         item.setVisible(false);

         item = menu.add(2, R.id.menu_week, 13, R.string.week_horz);
         item.setIcon(android.R.drawable.ic_menu_week);
         item.setAlphabeticShortcut('w');
         if (CalendarView.mPreferredWeekView == 4)
         {
            item.setVisible(true);
         }
         else
         {
            item.setVisible(false);
         }

         item = menu.add(2, R.id.menu_weekcells, 14, R.string.weekcells);
         item.setIcon(android.R.drawable.ic_menu_week);
         item.setAlphabeticShortcut('w');
         if (CalendarView.mPreferredWeekView == 5)
         {
            item.setVisible(true);
         }
         else
         {
            item.setVisible(false);
         }
      }
      item = menu.add(2, R.id.menu_filter, 15, R.string.menu_filter);
      item.setAlphabeticShortcut('f');

      item = menu.add(2, R.id.menu_calendarFilter, 16, R.string.menu_calendarFilter);
      item.setAlphabeticShortcut('c');
      
      item = menu.add(2, R.id.menu_settings, 17, R.string.settings);
      item.setIcon(android.R.drawable.ic_menu_preferences);
      item.setAlphabeticShortcut('p');

      item = menu.add(2, R.id.menu_help, 18, R.string.help);
      item.setIcon(android.R.drawable.ic_menu_help);
      item.setAlphabeticShortcut('h');


      // The tasks group 3 is shown only in tasks mode 9.
      item = menu.add(3, R.id.menu_task_new, 21, R.string.new_task);
      item.setIcon(android.R.drawable.ic_menu_agenda);
      item.setAlphabeticShortcut('n');

      item = menu.add(3, R.id.menu_task_calendar, 22, R.string.pref_calendar);
      item.setIcon(android.R.drawable.ic_menu_month);
      item.setAlphabeticShortcut('c');
      item.setVisible(false);

      item = menu.add(3, R.id.menu_task_sort_order, 23, R.string.tasks_sortOrder);
      item.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
      item.setAlphabeticShortcut('s');

      item = menu.add(3, R.id.menu_settings, 24, R.string.settings);
      item.setIcon(android.R.drawable.ic_menu_preferences);
      item.setAlphabeticShortcut('p');


      // after 15 seconds the licence is marked invalid until the licence response confirms it
      mHandler.postDelayed(new Runnable()
      {
         @Override public void run()
         {
            // The check is skipped once the activity is finishing, so verifyLicenseResponse is not
            // called for a closing activity.
            if (!isFinishing())
            {
               licenceValid = false;
               verifyLicenseResponse();
            }
         }
      }, 15000L);

      if (Build.VERSION.SDK_INT < 11)
      {
         switch (mViewMode)
         {
            case 1:
               menu.findItem(R.id.menu_combi).setVisible(true);
               menu.findItem(R.id.menu_month).setVisible(false);
               break;
            case 2:
               menu.findItem(R.id.menu_combi).setVisible(false);
               menu.findItem(R.id.menu_month).setVisible(true);
               break;
            case 8:
               menu.setGroupVisible(1, false);
               menu.setGroupVisible(2, true);
               menu.setGroupEnabled(1, false);
               menu.setGroupEnabled(2, true);
               break;
            case 9:
               menu.setGroupVisible(1, false);
               menu.setGroupVisible(3, true);
               menu.setGroupEnabled(1, false);
               menu.setGroupEnabled(3, true);
               break;
         }
      }
      else
      {
         switch (mViewMode)
         {
            case 8:
               menu.setGroupVisible(1, false);
               menu.setGroupVisible(2, true);
               menu.setGroupEnabled(1, false);
               menu.setGroupEnabled(2, true);
               break;
            case 9:
               menu.setGroupVisible(1, false);
               menu.setGroupVisible(3, true);
               menu.setGroupEnabled(1, false);
               menu.setGroupEnabled(3, true);
               break;
         }

      }

      mOptionsMenu = menu;
      return result;
   }

   @Override public boolean onPrepareOptionsMenu(Menu menu)
   {
      boolean result;

      // Every prepare pass first resets to the main group 1 and then applies the mode overrides,
      // so switching into or out of agenda (8) or tasks (9) changes the groups without rebuilding
      // the menu.
      menu.setGroupVisible(1, true);
      menu.setGroupVisible(2, false);
      menu.setGroupVisible(3, false);

      // The main group is enabled only while licenceValid holds; the agenda group 2 and the tasks
      // group 3 are re-enabled only by the mode switch below.
      menu.setGroupEnabled(1, licenceValid);
      menu.setGroupEnabled(2, false);
      menu.setGroupEnabled(3, false);

      MenuItem item = menu.findItem(R.id.menu_pasteEvent);
      if (mEventCopy != null)
         item.setEnabled(true);
      else
         item.setEnabled(false);

      if (licenceValid)
      {
         if (Build.VERSION.SDK_INT < 11)
         {
            // Menu.findItem returns one item per id, so these calls reach only one copy of ids
            // that were added to both group 1 and group 2; the other copy keeps the visibility set
            // in onCreateOptionsMenu.
            menu.findItem(R.id.menu_combi).setVisible(false);
            menu.findItem(R.id.menu_month).setVisible(true);
            if (CalendarView.mPreferredWeekView == 4)
            {
               menu.findItem(R.id.menu_weekcells).setVisible(false);
               menu.findItem(R.id.menu_week).setVisible(true);
            }
            else
            {
               menu.findItem(R.id.menu_weekcells).setVisible(true);
               menu.findItem(R.id.menu_week).setVisible(false);
            }

            // Only the view that is not active is offered: month mode 1 shows the combi entry,
            // combi mode 2 shows month, week 4 shows weekcells and weekcells 5 shows week.
            switch (mViewMode)
            {
               case 1:
                  menu.findItem(R.id.menu_month).setVisible(false);
                  menu.findItem(R.id.menu_combi).setVisible(true);
                  break;
               case 2:
                  menu.findItem(R.id.menu_month).setVisible(true);
                  menu.findItem(R.id.menu_combi).setVisible(false);
                  break;
               case 4:
                  menu.findItem(R.id.menu_week).setVisible(false);
                  menu.findItem(R.id.menu_weekcells).setVisible(true);
                  break;
               case 5:
                  menu.findItem(R.id.menu_week).setVisible(true);
                  menu.findItem(R.id.menu_weekcells).setVisible(false);
                  break;
               case 8:
                  menu.setGroupVisible(1, false);
                  menu.setGroupVisible(2, true);
                  menu.setGroupEnabled(1, false);
                  menu.setGroupEnabled(2, true);
                  break;
               case 9:
                  menu.setGroupVisible(1, false);
                  menu.setGroupVisible(3, true);
                  menu.setGroupEnabled(1, false);
                  menu.setGroupEnabled(3, true);
                  break;
            }
         }
         else
         {
            switch (mViewMode)
            {
               case 8:
                  menu.setGroupVisible(1, false);
                  menu.setGroupVisible(2, true);
                  menu.setGroupEnabled(1, false);
                  menu.setGroupEnabled(2, true);
                  break;
               case 9:
                  menu.setGroupVisible(1, false);
                  menu.setGroupVisible(3, true);
                  menu.setGroupEnabled(1, false);
                  menu.setGroupEnabled(3, true);
                  break;
            }
         }
         result = super.onPrepareOptionsMenu(menu);
      }
      else
      {
         // With no valid licence, prepare returns false and super is skipped, so Android does not
         // show the menu at all.
         result = false;
      }
      return result;
   }



   @Override public boolean onOptionsItemSelected(final MenuItem item)
   {
      boolean handled = true;
      Intent i;
      Log.d(TAG, "onOptionsItemSelected entered");
      final int itemId = item.getItemId();
      if (itemId == R.id.menu_settings)
      {
         i = new Intent(getBaseContext(), CalendarPreferencesActivity.class);
         i.setAction(Intent.ACTION_MAIN);
         startActivityForResult(i, 4);
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
         // The listener is kept in a field because SharedPreferences holds its listeners only
         // weakly. It is registered after the settings screen is launched with request code 4.
         prefs.registerOnSharedPreferenceChangeListener(mPreferencesListener);
      }
      else if (itemId == R.id.menu_today)
      {
         // In tasks mode 9 the default view is restored first; showDate then receives mViewMode as
         // read after that switch.
         if (mViewMode == 9)
            changeView(mDefaultView);
         showDate(Calendar.getInstance(), mViewMode);
      }
      else if (itemId == R.id.menu_month)
      {
         Log.d(TAG, "MONTH selected");
         changeView(1);
      }
      else if (itemId == R.id.menu_monthText)
      {
         int mode = MonthView.switchDrawing();
         switch (mode)
         {
            case 0:
               item.setIcon(R.drawable.ic_menu_month_bar);
               item.setTitle(R.string.monthView_barMode);
               break;
            case 1:
               item.setIcon(R.drawable.ic_menu_month_bartext);
               item.setTitle(R.string.monthView_barTextMode);
               break;
            case 2:
               item.setIcon(R.drawable.ic_menu_month_text);
               item.setTitle(R.string.monthView_textMode);
               break;
         }
         invalidateView();
      }
      else if (itemId == R.id.menu_combi)
      {
         changeView(2);
      }
      else if (itemId == R.id.menu_week)
      {
         changeView(4);
      }
      else if (itemId == R.id.menu_weekcells)
      {
         changeView(5);
      }
      else if (itemId == R.id.menu_day)
      {
         changeView(6);
      }
      else if (itemId == R.id.menu_year_column)
      {
         changeView(7);
      }
      else if (itemId == R.id.menu_agenda)
      {
         changeView(8);
      }
      else if (itemId == R.id.menu_agenda_search)
      {
         // Both search entries open SearchActivity with request code 3.
         i = new Intent(this, SearchActivity.class);
         startActivityForResult(i, 3);
      }
      else if (itemId == R.id.menu_tasks)
      {
         changeView(9);
      }
      else if (itemId == R.id.menu_report)
      {
         createReport();
      }
      else if (itemId == R.id.menu_refresh)
      {
         CalendarService.refreshCalendars(this);
      }
      else if (itemId == R.id.menu_filter)
      {
         selectCategoriesDialog(this, mViewMode);
      }
      else if (itemId == R.id.menu_calendarFilter)
      {
         selectCalendarFilterDialog(this);
      }
      else if (itemId == R.id.menu_search)
      {
         i = new Intent(this, SearchActivity.class);
         startActivityForResult(i, 3);
      }
      else if (itemId == R.id.menu_help)
      {
         i = new Intent(this, HelpActivity.class);
         startActivity(i);
      }
      else if (itemId == R.id.menu_task_calendar)
      {
         // If the default view is itself the task list (9), month view 1 is used instead, so this
         // item always leaves the task list.
         if (mDefaultView == 9)
         {
            changeView(1);
         }
         else
         {
            changeView(mDefaultView);
         }
      }
      else if (itemId == R.id.menu_task_new)
      {
         this.createTask(CalendarView.getSelectedDate());
      }
      else if (itemId == R.id.menu_task_sort_order)
      {
         this.setTasksSortOrder();
      }
      else if (itemId == R.id.menu_pasteEvent)
      {
         // The held copy is pasted onto the currently selected date, and the views are redrawn so
         // the new event appears.
         calendarService.copyEvent(mEventCopy, CalendarView.getSelectedDate());
         Toast toast = Toast.makeText(this, R.string.event_pasted, Toast.LENGTH_SHORT);
         toast.show();
         invalidateView();
         updateSlider(this);
      }
      else if (itemId == R.id.menu_goto)
      {
         // Dialog id 10 is the go-to-date dialog.
         showDialog(10);
      }
      else
         handled = super.onOptionsItemSelected(item);
      return handled;
   }
}
