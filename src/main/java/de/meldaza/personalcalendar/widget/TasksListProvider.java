/*
 * Supplies the rows of a home-screen task list widget: it reads calendars and tasks for the next
 * four weeks through a CalendarService and builds one RemoteViews row per task. The constructor
 * loads the list at once, and each onDataSetChanged reloads it by calling populateItems again,
 * which rebuilds mTasksList from scratch. getCount and getViewAt both read that list, and
 * getViewAt also reads mToday, the midnight set on the last load. Design, lighten and font size
 * come from the widget intent's extras, and whether finished tasks are shown comes from the
 * default shared preferences.
 */
package de.meldaza.personalcalendar.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.model.ColorProfile;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendarlib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

@SuppressLint("NewApi")
public class TasksListProvider implements RemoteViewsService.RemoteViewsFactory
{
    /**
     * Shared by all instances and formatted with the default locale; they give the short weekday,
     * short month and the day.month.two-digit-year text on each row.
     */
    protected final static SimpleDateFormat mWeekdayFormat  = new SimpleDateFormat("EE");
    protected final static SimpleDateFormat mMonthFormat    = new SimpleDateFormat("MMM");
    protected final static SimpleDateFormat mDateFormatddMMyy   = new SimpleDateFormat("dd.MM.yy");
    private static final String TAG = TasksListProvider.class.getSimpleName();

    private Context              mContext;
    private int                  mAppWidgetId;
    private int                  mDesign;
    private boolean              mLighten;
    private ArrayList<CalendarEvent>  mTasksList = new ArrayList<CalendarEvent>();
    private CalendarService mCalendarService;
    /**
     * Base text size in sp; every row text size is derived from it in getViewAt.
     */
    private float mFontsize = 11;
    private Calendar mToday;
    private boolean mShowFinihedTasks;
     
    public TasksListProvider(Context context, Intent intent) 
    {
        mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // Design 0 picks the plain row layout, and any other value picks the holo layout and
        // allows lightened title colours.
        mDesign = intent.getIntExtra("design", 0);
        mLighten = intent.getBooleanExtra("lighten", false);
        mFontsize = intent.getIntExtra("fontsize", 11);
        mShowFinihedTasks = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("taskView_showFinishedTasks", false);
        // initialize date object for today
        mToday  = Calendar.getInstance();
        // mToday is midnight of the day the factory was created. populateItems resets it to the
        // current day on each refresh.
        mToday.set(Calendar.AM_PM, 0);
        mToday.set(Calendar.HOUR, 0);
        mToday.set(Calendar.HOUR_OF_DAY, 0);
        mToday.set(Calendar.MINUTE, 0);
        mToday.set(Calendar.SECOND, 0);
        mToday.set(Calendar.MILLISECOND, 0);
        // Loading here means getCount already has data before the host first calls
        // onDataSetChanged.
        populateItems();
    }
     
    @Override
    public void onCreate()
    {
    }

    private void populateItems() 
    {
        // The list is cleared before anything is read, so a reload never keeps rows from an
        // earlier load.
        mTasksList.clear();
        if(mCalendarService == null)
        {
            // Both branches clear and re-initialize the service, so every load starts from freshly
            // read calendar data, whether the service is new or reused.
            mCalendarService = new CalendarService();
            mCalendarService.clear();
            mCalendarService.initialize(mContext);
        }
        else
        {
            mCalendarService.clear();
            mCalendarService.initialize(mContext);
        }
        
        // read calendar and task for the next four weeks
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.AM_PM, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long from = calendar.getTimeInMillis();
        // The copy keeps today's midnight, because calendar itself moves four weeks ahead on the
        // next line.
        mToday = (Calendar)calendar.clone();
        calendar.add(Calendar.WEEK_OF_YEAR, 4);
        long to = calendar.getTimeInMillis();
        // The rule window is set one month before to one month after the month of the end date.
        // For example, if the end date falls in March (MONTH 2), the start month becomes 1 and the
        // stop month 3.
        mCalendarService.mRuleStartDate.set(Calendar.MONTH, calendar.get(Calendar.MONTH)-1);
        mCalendarService.mRuleStopDate.set(Calendar.MONTH, calendar.get(Calendar.MONTH)+1);
        mCalendarService.readCalendar(from, to);
        mCalendarService.readTasksSynchron(mContext);
        // sort tasks by date
        TreeMap<Long, CalendarEvent> eventList = new TreeMap<Long, CalendarEvent>();
        Iterator<String> iterTask = mCalendarService.mTaskMap.keySet().iterator();
        CalendarEvent calEvent;
        // The offset keeps TreeMap keys unique when tasks share a start time. Two tasks starting
        // at time T get keys T+100 and T+101 rather than the second one replacing the first. The
        // counter only rises for tasks that are added.
        int i = 100;
        while(iterTask.hasNext())
        {
            try
            {
            calEvent = mCalendarService.mTaskMap.get(iterTask.next());
            if (calEvent != null)
            {
                // Unfinished tasks are always kept, and finished ones only when the preference is
                // on.
                if(!calEvent.taskIsFinished() || mShowFinihedTasks)
                {
                    eventList.put(calEvent.getdtstart()+i++, calEvent);
                }
            }
            }
            catch(ConcurrentModificationException cme)
            {
                // The exception is only logged. The while loop goes on asking hasNext, so the
                // tasks read before it are kept.
                Log.e(TAG, "concurrent modication in tasksView");
            }
        }
        // The TreeMap iterates in ascending key order, so mTasksList ends up sorted by start time.
        Iterator<Map.Entry<Long, CalendarEvent>> iter = eventList.entrySet().iterator();
        while(iter.hasNext())
        {
            mTasksList.add(iter.next().getValue());
        }
    }

    @Override
    public int getCount()
    {
        return mTasksList.size();
    }
 
    @Override
    public void onDataSetChanged()
    {
        populateItems();
    }
     
    @Override
    public void onDestroy()
    {
    }
 
    @Override
    public long getItemId(int position)
    {
        return position;
    }
 
    @Override
    public RemoteViews getLoadingView()
    {
        return null;
    }
 
    @Override
    public RemoteViews getViewAt(int position) 
    {
        int layoutId;
        if(mDesign == 0)
        {
            layoutId = R.layout.task_widget_row;
        }
        else
        {
            layoutId = R.layout.task_widget_row_holo;
        }
        RemoteViews remoteView = new RemoteViews(mContext.getPackageName(), layoutId);
 
        // A position past the end of the list yields an empty row of the chosen layout rather than
        // an exception.
        if (position < mTasksList.size()) 
        {
            CalendarEvent calEvent = mTasksList.get(position);
            remoteView.setTextViewText(R.id.tvWeekDay, mWeekdayFormat.format(calEvent.getDateStart().getTime()));
            remoteView.setTextViewText(R.id.tvDayNumber, String.valueOf(calEvent.getDateStart().get(Calendar.DAY_OF_MONTH)));
            remoteView.setTextViewText(R.id.tvMonth, mMonthFormat.format(calEvent.getDateStart().getTime()));
            remoteView.setTextViewText(R.id.tvTitle, calEvent.getTitle());
            if (mCalendarService != null) 
            {
                // Lightening only applies to the holo design, and only when the lighten extra is
                // set.
                if (mDesign > 0 && mLighten)
                {
                    remoteView.setTextColor(R.id.tvTitle, ColorProfile.lighten(calEvent.getDrawingColor(mCalendarService)));
                } 
                else
                {
                    remoteView.setTextColor(R.id.tvTitle, calEvent.getDrawingColor(mCalendarService));
                }
            }
            // States 0 and 1 are handled the same way. Red means the end is already past. Yellow
            // means it started today or earlier. State 2 is green, and any other state keeps the
            // layout's grey.
            remoteView.setInt(R.id.vState, "setBackgroundColor", Color.rgb(224, 224, 224));
            switch (calEvent.getTaskState()) 
            {
                case 0: 
                    // The end is compared with the current moment, not midnight, so a task that
                    // ended earlier today is already shown red.
                    if (calEvent.getDateEnd().before(Calendar.getInstance())) 
                    {
                        remoteView.setInt(R.id.vState, "setBackgroundColor", Color.rgb(208, 128, 128));
                    }
                    else if (!calEvent.getDateStart().after(mToday))
                    {
                        remoteView.setInt(R.id.vState, "setBackgroundColor", Color.rgb(255, 255, 163));
                    }
                    break;
                case 1:
                    if (calEvent.getDateEnd().before(Calendar.getInstance())) 
                    {
                        remoteView.setInt(R.id.vState, "setBackgroundColor", Color.rgb(208, 128, 128));
                    }
                    else if (!calEvent.getDateStart().after(mToday))
                    {
                        remoteView.setInt(R.id.vState, "setBackgroundColor", Color.rgb(255, 255, 163));
                    }
                    break;
                case 2:
                    remoteView.setInt(R.id.vState, "setBackgroundColor", Color.rgb(128, 208, 128));
                    break;
            } 
            String stateString = calEvent.getTaskState(mContext.getResources());
            // Only tasks longer than one day get their start date appended in brackets after the
            // state text, behind the localized start-date label.
            if(calEvent.getDurationInDays() > 1)
            {
                Calendar endDate = (Calendar)calEvent.getDateEnd().clone();
                endDate.add(Calendar.DAY_OF_YEAR, -1);
                stateString = stateString 
                        + " (" + mContext.getResources().getString(R.string.task_startDate) 
                        + " " + mDateFormatddMMyy.format(calEvent.getDateStart().getTime()) + ")";
            }
            remoteView.setTextViewText(R.id.tvState, stateString);
            remoteView.setTextViewText(R.id.tvDescription, calEvent.getDescription());
            // The left colour bar always shows the calendar's own colour, even when the title uses
            // a lightened drawing colour.
            remoteView.setInt(R.id.vColor, "setBackgroundColor", calEvent.calendarRef.getColor());
            // API level 16 and later get sizes set in sp, truncated to whole numbers. With the
            // default size 11, the title is (int)(11 + 11/3f) = 14, the day number (int)(11 +
            // 22/3f) = 18, weekday and month (int)(11 - 11/6f) = 9, and state and description 11.
            if(Build.VERSION.SDK_INT >= 16)
            {
                remoteView.setTextViewTextSize(R.id.tvTitle, TypedValue.COMPLEX_UNIT_SP, (int)(mFontsize + mFontsize / (float)3));
                remoteView.setTextViewTextSize(R.id.tvState, TypedValue.COMPLEX_UNIT_SP, (int)(mFontsize));
                remoteView.setTextViewTextSize(R.id.tvDescription, TypedValue.COMPLEX_UNIT_SP, (int)(mFontsize));
                remoteView.setTextViewTextSize(R.id.tvDayNumber, TypedValue.COMPLEX_UNIT_SP, (int)(mFontsize + 2 * mFontsize / (float)3));
                remoteView.setTextViewTextSize(R.id.tvWeekDay, TypedValue.COMPLEX_UNIT_SP, (int)(mFontsize - mFontsize / 6f));
                remoteView.setTextViewTextSize(R.id.tvMonth, TypedValue.COMPLEX_UNIT_SP, (int)(mFontsize - mFontsize / 6f));
            }
            else
            {
                // The older path sets the same ratios as unrounded floats through setTextSize, so
                // the title becomes 14.67 instead of 14.
                remoteView.setFloat(R.id.tvTitle, "setTextSize", mFontsize + mFontsize / 3);
                remoteView.setFloat(R.id.tvState, "setTextSize", mFontsize);
                remoteView.setFloat(R.id.tvDescription, "setTextSize", (int)(mFontsize));
                remoteView.setFloat(R.id.tvDayNumber, "setTextSize", mFontsize + 2 * mFontsize / 3);
                remoteView.setFloat(R.id.tvWeekDay, "setTextSize", mFontsize - mFontsize / 6f);
                remoteView.setFloat(R.id.tvMonth, "setTextSize", mFontsize - mFontsize / 6f);
            }
            // add onclick handling, that opens the tasks view when clicked
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            
            // The launch target depends on the package name: the package named here opens
            // PersonalCalendar, and any other package opens its PersonalCalendarFree class.
            if(mContext.getPackageName().equalsIgnoreCase("de.meldaza.personalcalendar"))
            {
                intent.setComponent(new ComponentName(mContext.getPackageName(), mContext.getPackageName() + ".PersonalCalendar"));
            }
            else
            {
                intent.setComponent(new ComponentName(mContext.getPackageName(), mContext.getPackageName() + ".PersonalCalendarFree"));
            }
            // The extra tells the launched activity to open its tasks view.
            intent.putExtra("calendarView", "TasksView");
            // The fill-in intent is attached to the row's root view, so a tap anywhere on the row
            // sends it.
            remoteView.setOnClickFillInIntent(R.id.rl1, intent);
        }
        return remoteView;
    }
 
    @Override
    public int getViewTypeCount() 
    {
        return 5;
    }
 
    @Override
    public boolean hasStableIds()
    {
        // Item ids are list positions, and a reload can change which task sits at a position, so
        // ids are reported as not stable.
        return false;
    }

}
