package de.meldaza.personalcalendar;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarReference;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.utils.CalendarListAdapter;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.utils.SpinnerViewAdapter;
import de.meldaza.personalcalendar.utils.WeatherForWidgetTask;
import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendarlib.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The static calendarService must be set before the static dialogs and filter checks here are
 * used.
 */
public class PersonalCalendarMain extends PCalActivity  {

    private static final String TAG = PersonalCalendarMain.class.getSimpleName();

	public static CalendarService	calendarService=null;
    public static SharedPreferences sharedPrefs = null;
    private static boolean mShowHintYearColumn = true;
	
    private static SpinnerViewAdapter mSpinnerAdapter = null;

    protected void verifyLicenseResponse(){
    	
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void freezeActionBar() {
		ActionBar actionBar = getActionBar();
		// A listener that returns false leaves navigation selections unhandled.
		actionBar.setListNavigationCallbacks(mSpinnerAdapter,new ActionBar.OnNavigationListener() {
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				return false;
		    }
		});
		Toast t = Toast.makeText( getApplicationContext(), "license failure", Toast.LENGTH_LONG);
		t.show();
    }
    
    protected void createReport() {
    	showFunctionNotAvailableDialog(this);
    }
    
    public static void showFunctionNotAvailableDialog(Context context) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	// Not cancelable: only the Ok button closes the dialog.
    	builder.setMessage(R.string.paid_function).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    	       public void onClick(DialogInterface dialog, int id) {
    	      }
    	   });
    	builder.show();
    }
    
    public static void showHint(Context context, String title, String message, final String preference) {
    	try  {
    		final Dialog dialog = new Dialog(context);
    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		dialog.setContentView(R.layout.hint);
    		TextView textView = (TextView) dialog.findViewById(R.id.tvTitle);
    		if (title != null)
    			textView.setText(title);
    		else 
    			textView.setText(context.getString(R.string.hint));
    		textView = (TextView) dialog.findViewById(R.id.tvMessage);
    		textView.setText(message);
    		
    		if (preference == null) {
    			dialog.findViewById(R.id.cbDontShow).setVisibility(View.GONE);
    		}
    		Button button = (Button) dialog.findViewById(R.id.btnOk);
    		button.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				CheckBox checkbox = (CheckBox) dialog.findViewById(R.id.cbDontShow);
    				if (preference != null) {
    					SharedPreferences.Editor editor = CalendarView.sharedPrefs.edit();
    					// The preference stores "keep showing": ticking "don't show" writes false.
    					editor.putBoolean(preference, !checkbox.isChecked());
    					// The year-column hint also updates the in-memory flag, so it takes effect
    					// without rereading preferences.
    					if (preference.equalsIgnoreCase("hint_yearColumn"))
    						mShowHintYearColumn = !checkbox.isChecked();
    					editor.commit();
    				}
    				dialog.dismiss();
    			}
    		});

    		android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
    		DisplayMetrics dm = context.getResources().getDisplayMetrics();
    		// Width is the smaller of screen width minus 100 px and 300 dp. For 720 px at density
    		// 2 that is min(620, 600) = 600.
    		params.width = (int)Math.min(dm.widthPixels - 100, 300 * CalendarView.density);  
    		dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) params); 
    		Drawable d = new ColorDrawable(Color.WHITE);
    		// 215 of 255 leaves the white background slightly translucent.
    		d.setAlpha(215);
    		dialog.getWindow().setBackgroundDrawable(d);
    		dialog.show();
    	} catch (Exception e) {
    		// the hint is optional, failures while showing it are ignored
    	}
    }
    
    public void showChanges() {
    	try {    		    
    		final Dialog dialog = new Dialog(this);
    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		dialog.setContentView(R.layout.changelog);
    		WebView webView = (WebView) dialog.findViewById(R.id.webView);
    		webView.loadDataWithBaseURL(null,"<HTML><BODY>"+getString(R.string.changelog)+"</HTML></BODY>", "text/html", "utf-8", null);
    		Button button = (Button) dialog.findViewById(R.id.btnOk);
    		button.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				dialog.dismiss();
    			}
    		});

    		android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
    		DisplayMetrics dm = getResources().getDisplayMetrics();
    		params.width = (int)Math.min(dm.widthPixels - 100, 300 * CalendarView.density);  
    		// Height is capped the same way: 1280 px at density 2 gives min(1080, 800) = 800.
    		params.height = (int)Math.min(dm.heightPixels - 200, 400 * CalendarView.density);  
    		dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) params); 
    		Drawable d = new ColorDrawable(Color.WHITE);
    		d.setAlpha(215);
    		dialog.getWindow().setBackgroundDrawable(d);
        	dialog.show();
    	} catch (Exception e) {
    		// the changelog is optional, failures while showing it are ignored
    	}
    }

    public static void selectCategoriesDialog(final Context context, int viewMode) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	// Category changes go to a copy, so Cancel discards them. The no-category flag, however,
    	// is written on every click, so Cancel and Back restore the saved value.
    	final ArrayList<String> selection = (ArrayList<String>) calendarService.mFilterCategories.clone();
    	final boolean filterNoCategory = calendarService.mFilterNoCategory;
    	final String[] origCategories = (String[]) calendarService.getCategories().keySet().toArray(new String[0]);
    	// Slot 0 is the "no category" entry, which shifts every real category up by one index.
    	final String[] categories = new String[origCategories.length + 1];
    	boolean[] checked = new boolean[categories.length];
    	checked[0] = calendarService.mFilterNoCategory;
    	categories[0] = context.getString(R.string.no_category);
    	
    	for (int i = 1; i < categories.length; i++) {
    		categories[i] = origCategories[i-1];
    		if (selection.contains(categories[i]))
    			checked[i] = true;
    		else 
    			checked[i] = false;
    	}
    	
    	builder.setTitle(R.string.categories)
    		.setMultiChoiceItems(categories, checked,
    				new DialogInterface.OnMultiChoiceClickListener() {
    					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
    						if (which == 0) {
    							calendarService.mFilterNoCategory = isChecked;
    						} else {
    							if (isChecked) {
    								selection.add(categories[which]);
    							} else if (selection.contains(categories[which])) {
    								selection.remove(categories[which]);
    							}
    						}
    					}
    			})
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    	    		calendarService.mFilterCategories = (ArrayList<String>) selection.clone();
    				((PersonalCalendarMain)context).invalidateView();
    			}
    		})
    		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				calendarService.mFilterNoCategory = filterNoCategory;
    			}
    		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface dialog) {
    				calendarService.mFilterNoCategory = filterNoCategory;
    			}
    		});
    	builder.create();
    	builder.show();

    }

    public static boolean isFiltered() {
    	// Only counts are compared. A differing number of selected categories, or a cleared
    	// no-category flag, counts as filtered.
    	if (calendarService.mFilterCategories.size() != calendarService.getCategories().size() 
    	|| !calendarService.mFilterNoCategory)
    		return true;
    	return false;
    }
    
    public void selectCalendarFilterDialog(final Context context) {
    	final Dialog dialog = new Dialog(context);
    	dialog.setTitle(R.string.calendar_filter);
    	dialog.setContentView(R.layout.calendar_filter);
    	TreeMap<Integer, CalendarReference> map = calendarService.getCalendarReferences();
    	if (map == null) {
    		// Calendar references are built lazily when none exist yet.
    		calendarService.createCalendarsArrayAdapter();
    		map = calendarService.getCalendarReferences();
    	}
		Iterator<Map.Entry<Integer, CalendarReference>> iter = map.entrySet().iterator();
		final ArrayList<CalendarReference>	calendarList = new ArrayList<CalendarReference>();
		// Only selected calendars are listed, and i advances only for them, so checked[i] matches
		// calendarList position i. Trailing slots stay unused.
		final boolean[] checked = new boolean[map.size()];
		for (int i = 0; iter.hasNext();) {
			CalendarReference cr = iter.next().getValue();
			if (cr.isSelected()) {
				calendarList.add(cr);
				if (cr.isFiltered())
					checked[i] = false;
				else 
					checked[i] = true;
				i++;
			}
		}
    	final CalendarListAdapter adapter = new CalendarListAdapter(context, R.layout.calendar_row_multi, calendarList, true);
    	ListView listView = (ListView) dialog.findViewById(R.id.lvCalendarItem);
    	listView.setAdapter(adapter);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			CheckBox cb = (CheckBox)view.findViewById(R.id.cbSelected);
    			checked[position] = !checked[position];
    			cb.setChecked(checked[position]);
    		}
    	});
    	Button button = (Button) dialog.findViewById(R.id.btnOk);
    	button.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			for (int i = 0; i < calendarList.size(); i++) {
    				// A checked row means shown, so filtered is stored as the inverse.
    				calendarList.get(i).setFiltered(context, !checked[i]);
    			}
    			dialog.dismiss();
				invalidateView();
    		}
    	});
    	dialog.show();

    }
    
    private  void processStartIntent(Intent intent) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (action != null) {
    			if (Intent.ACTION_EDIT.equals(action)
    				|| Intent.ACTION_INSERT.equals(action)
    				|| Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
    				Intent newIntent = new Intent();
    				Calendar cal = Calendar.getInstance();
    				if (intent.hasExtra(Events.TITLE)) 
    					newIntent.putExtra(Events.TITLE, intent.getStringExtra(Events.TITLE));
    				// The legacy "beginTime"/"endTime" extras are copied first. DTSTART/DTEND,
    				// when also present, overwrite them.
    				if (intent.hasExtra("beginTime"))
    					newIntent.putExtra(Events.DTSTART, intent.getLongExtra("beginTime", cal.getTimeInMillis()));
    				if (intent.hasExtra("endTime"))
    					newIntent.putExtra(Events.DTEND, intent.getLongExtra("endTime", cal.getTimeInMillis()));
    				if (intent.hasExtra(Events.DTSTART))
    					newIntent.putExtra(Events.DTSTART, intent.getLongExtra(Events.DTSTART, cal.getTimeInMillis()));
    				if (intent.hasExtra(Events.DTEND))
    					newIntent.putExtra(Events.DTEND, intent.getLongExtra(Events.DTEND, cal.getTimeInMillis()));
    				if (intent.hasExtra(Events.ALL_DAY))
    					newIntent.putExtra(Events.ALL_DAY, intent.getBooleanExtra(Events.ALL_DAY, true));
    				if (intent.hasExtra(Events.DESCRIPTION))
    					newIntent.putExtra(Events.DESCRIPTION, intent.getStringExtra(Events.DESCRIPTION));
    				if (intent.hasExtra(Events.EVENT_LOCATION))
    					newIntent.putExtra(Events.EVENT_LOCATION, intent.getStringExtra(Events.EVENT_LOCATION));
    				// No existing event is passed, so the editor starts from the collected extras.
    				this.editEvent(null, null, -1, newIntent);
   				} 	
    			if (Intent.ACTION_VIEW.equals(action)) {
    				long startMillis = intent.getLongExtra("beginTime", 0);
    				long endMillis = intent.getLongExtra("endTime", 0);
    				intent.getIntExtra("attendeeStatus", 0);
    				long id = -1;
    				Uri data = intent.getData();
    				if (data != null) {
    					try {
    						List<String> pathSegments = data.getPathSegments();
    						int size = pathSegments.size();
    						// event id, optionally followed by start and end time
    						if (size > 2 && "EventTime".equals(pathSegments.get(2))) {
    							id = Long.parseLong(pathSegments.get(1));
    							if (size > 4) {
    								startMillis = Long.parseLong(pathSegments.get(3));
    								endMillis = Long.parseLong(pathSegments.get(4));
    							} 
    						} else {
    							id = Long.parseLong(data.getLastPathSegment());
    						}
    					} catch (NumberFormatException e) {
    						// If the id was parsed but a time failed, both times are zeroed rather
    						// than keeping a half-filled range.
    						if (id != -1 && (startMillis == 0 || endMillis == 0)) {
    							startMillis = 0;
    							endMillis = 0;
    						}
    					}
    				}
    				if (id != -1) {
    					// Events are loaded for the requested range first. A single-event read is
    					// the fallback when no instance of the id is found there.
    					CalendarView.readCalendarEvents(startMillis, endMillis, calendarService, this);
    					CalendarEvent calEvent = calendarService.getFirstInstance((int)id);
    					if (calEvent == null) {
    						calendarService.readCalendarEvent((int)id);
    						calEvent = calendarService.getFirstInstance((int)id);
    					}
    					if (calEvent != null) {
    						// A null or empty rrule means a single event, which opens directly in
    						// the editor.
    						if (calEvent.rrule == null || calEvent.rrule != null && calEvent.rrule.length() == 0) 
    							editEvent(calEvent, null, -1);
    						else {
    							// Shifts the lookup key by the event zone's offset at its start.
    							// For UTC+1 in summer that is 3600000 + 3600000 = 7200000 ms.
    							TimeZone tz = calEvent.getDateStart().getTimeZone();
    							long offSet = tz.getRawOffset();
    							if (tz.inDaylightTime(calEvent.getDateStart().getTime()))
    								offSet += tz.getDSTSavings();
    							Collection<ArrayList<CalendarEvent>> col = calendarService.getEvents(startMillis + offSet);
    							Iterator<ArrayList<CalendarEvent>> iter = col.iterator();
    							while (iter.hasNext()) {
    								ArrayList<CalendarEvent> eventList = iter.next();
    								Iterator<CalendarEvent> iter2 = eventList.iterator();
    								while (iter2.hasNext()) {
    									CalendarEvent event = iter2.next();
    									if (event.id == id) {
    										// An instance with an active rule first gets the
    										// edit-mode dialog instead of the plain editor.
    										if (event.getRuleActivated()) {
    											CalendarView.showEditModeDialog(this, event);
    										} else
    											editEvent(event, null, -1);
    									}
    								}
    							}
    						}
    					}
    				}
    			}
    		}
    	}
    }
    
    protected static void checkNextContactEvents(Context context, boolean midnight) {
		
		Log.d(TAG, "checkNextContactEvents() entered");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean remindContactEvents = prefs.getBoolean("default_remindContactEvents", false);
        // Reminders run only when enabled, on API 11 or later, and not in a package whose name
        // contains "free".
        if (!remindContactEvents || Build.VERSION.SDK_INT < 11 || context.getPackageName().contains("free"))
        	return;
        
        // Integer.valueOf throws NumberFormatException if either stored string is not a number.
        int remindDaysInAdvance = Integer.valueOf(prefs.getString("default_remindDaysInAdvance", "1"));
        int remindDelay = Integer.valueOf(prefs.getString("default_remindDelay", "7"));
        boolean playSound = prefs.getBoolean("default_remindPlaySound", true);
        Calendar today = Calendar.getInstance(Locale.getDefault());
        long startDate;
        // Offset of the current instant, including daylight saving, in milliseconds. On a day when
        // daylight saving changes, the value from before the change is applied to both bounds.
        int offset = today.getTimeZone().getOffset(today.getTimeInMillis());
        
        today.set(Calendar.MILLISECOND, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MINUTE, 0);
        // AM_PM and HOUR are cleared as well as HOUR_OF_DAY, so no half-day field can move the
        // result off midnight.
        today.set(Calendar.AM_PM, 0);
        today.set(Calendar.HOUR, 0);
        today.set(Calendar.HOUR_OF_DAY, 0);
        // Local midnight plus the zone offset. In UTC+2 that is the midnight value plus 7200000.
        startDate = today.getTimeInMillis()+offset;
         
        // The window spans remindDaysInAdvance days from today's midnight. The default "1" covers
        // today only.
        today.add(Calendar.DAY_OF_YEAR, remindDaysInAdvance);
        long endDate = today.getTimeInMillis()+offset;
        CalendarService c = new CalendarService();
        c.initialize(context);
        c.mRuleStartDate.setTimeInMillis(startDate);
        c.mRuleStopDate.setTimeInMillis(endDate);
        TreeMap<Long, ArrayList<CalendarEvent>> tmpEventMap = new TreeMap<Long, ArrayList<CalendarEvent>>();
		TreeMap<Long, ArrayList<CalendarEvent>> tmpEventEndMap = new TreeMap<Long, ArrayList<CalendarEvent>>();
		TreeMap<Long, ArrayList<CalendarEvent>> tmpEventBetweenMap = new TreeMap<Long, ArrayList<CalendarEvent>>();
		HashMap<Integer, CalendarEvent> tmpIdSet = new HashMap<Integer, CalendarEvent>();
		HashSet<String> tmpSyncIdSet = new HashSet<String>();
		HashMap<Integer,Long> tmpRuleStartedIdMap = new HashMap<Integer,Long>();
		HashMap<Integer,Long> tmpRuleStoppedIdMap = new HashMap<Integer,Long>();
		HashMap<Integer, CalendarEvent> tmpRuleStartedEventMap = new HashMap<Integer, CalendarEvent>();
		HashMap<Integer, CalendarEvent> tmpRuleStoppedEventMap = new HashMap<Integer, CalendarEvent>();
		HashMap<String, Long> tmpEventToReplaceMap = new HashMap<String,Long>();
		TreeMap<Integer, CalendarEvent> tmpEventReplacedMap = new TreeMap<Integer, CalendarEvent>();
		// A fresh CalendarService and throw-away maps keep this read apart from the shared static
		// calendarService. Only tmpEventMap is read afterwards.
		c.readCalendar(startDate, endDate+1, new TreeMap[] { tmpEventMap, tmpEventBetweenMap, tmpEventEndMap }, tmpIdSet, tmpSyncIdSet, new HashMap[] {tmpRuleStartedIdMap, tmpRuleStoppedIdMap, tmpRuleStartedEventMap, tmpRuleStoppedEventMap}, tmpEventReplacedMap, tmpEventToReplaceMap);
        ArrayList<CalendarEvent> birthdays = new ArrayList<CalendarEvent>();
		// The bounds add the current offset once more on top of startDate and endDate; the upper
		// bound gets +1 because subMap excludes its end key. With offset 3600000, keys from
		// startDate+3600000 up to and including endDate+3600000 are scanned.
		SortedMap<Long,  ArrayList<CalendarEvent>> map = tmpEventMap.subMap(offset+startDate, offset+endDate+1);
		if (map != null && map.size() > 0) {
			Iterator<Long> mapIter = map.keySet().iterator();
			while (mapIter.hasNext()) {
				ArrayList<CalendarEvent> list = map.get(mapIter.next());
				if (list != null) {
					Iterator<CalendarEvent> iter = list.iterator();
					while (iter.hasNext()) {
						CalendarEvent calEvent = iter.next();
						if (calEvent.isContactEvent()) {
							birthdays.add(calEvent);
							Log.d(TAG,"checkNextContactEvents(): add birthday "+calEvent);
						}
					}
				}
			}
		}
		// Called even when no contact events were found, so the notifier also receives an empty
		// list.
		PCalNotifier.updateContactNotification(context, startDate, birthdays, playSound, remindDelay, midnight);	
		Log.d(TAG, "checkNextContactEvents() finished");
    }

    public static void startMidnightBroadcastIntent(Context context) {
    	Log.d(TAG,"startMidnightBroadcastIntent(): set AlarmManager");
    	Calendar cal = Calendar.getInstance();
 		cal.setTimeInMillis(System.currentTimeMillis());
 		cal.set(Calendar.MILLISECOND, 0);
 		cal.set(Calendar.AM_PM, 0);
 		cal.set(Calendar.HOUR_OF_DAY, 0);
   		cal.set(Calendar.HOUR, 0);
 		cal.set(Calendar.MINUTE, 0);
 		cal.set(Calendar.SECOND, 0);
 		// First trigger is the next local midnight. The repeat interval of 86400000 ms counts
 		// elapsed time, not calendar days.
 		cal.add(Calendar.DAY_OF_MONTH, 1);
 		Intent intent = new Intent("de.meldaza.personalcalendar.MIDNIGHT_PASSED");
 		// Request code 0 with FLAG_UPDATE_CURRENT and a fixed action means each call replaces the
 		// earlier alarm instead of adding one.
 		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
 		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
 		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 24*60*60*1000, pendingIntent);
		Log.d(TAG,"startMidnightBroadcastIntent() finished");
    }
    
    public static void updateWeatherForWidget(Context context) {
		 Log.d(TAG, "updateWeatherForWidget() called");
		 WeatherForWidgetTask weatherForWidgetTask = new WeatherForWidgetTask();
		 // Runs asynchronously and returns at once.
		 weatherForWidgetTask.execute(context);
    }
}
