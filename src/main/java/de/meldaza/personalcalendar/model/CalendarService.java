package de.meldaza.personalcalendar.model;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Colors;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Reminders;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.utils.CalendarListAdapter;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.utils.StickerAdapter;
import de.meldaza.personalcalendar.utils.Utils;
import de.meldaza.personalcalendar.view.SearchView2;
import de.meldaza.personalcalendarlib.R;

import org.json.JSONObject;
import org.openintents.openpgp.util.OpenPgpApi;
import org.openintents.openpgp.util.OpenPgpServiceConnection;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The app's access to the device's calendars, events, tasks and contact dates. It reads events
 * from CalendarContract and expands their repeat rules itself into three day maps (starting,
 * running through, ending), writes events in the edit modes of the editor, keeps the tasks of all
 * task providers, the categories and stickers, and imports and exports events (iCalendar, CSV).
 * Several instances may exist at once (app, widgets, activities); each keeps its own data.
 */
public class CalendarService {
	private static final String TAG = CalendarService.class.getSimpleName();

	private static final long DAY = 86400000L;
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/** Account of the calendars created by this app (CalendarReference.isLocalCalendar). */
	private static final String LOCAL_ACCOUNT_NAME = "Local calendar";
	private static final String LOCAL_ACCOUNT_TYPE = "LOCAL";
	private static final String LOCAL_OWNER = "phone";

	/**
	 * ExtendedProperties NAMEs of the values this app keeps per event. Stored data depends on
	 * them, so they must not change. Sticker values are "provider:id", task start values two
	 * flags "&lt;noDtStart&gt;&lt;noDtEnd&gt;" (0/1), flags "1" (absent = off).
	 */
	static final String PROP_COLOR = "pcal:color";
	static final String PROP_COLOR_AS_BACKGROUND = "pcal:colorAsBackground";
	static final String PROP_HIDE_TITLE = "pcal:hideTitle";
	static final String PROP_CATEGORY = "pcal:category";
	static final String PROP_STICKER = "pcal:sticker";
	static final String PROP_SHOW_REPEATS = "pcal:showRepeats";
	static final String PROP_TASK_STATE = "pcal:taskState";
	static final String PROP_TASK_START = "pcal:taskStart";
	static final String PROP_TASK_PRIO = "pcal:taskPrio";

	/** Preferences file of the categories: the name holds the colour, the suffixed keys the rest. */
	private static final String PREF_CATEGORIES = "prefCategories";
	private static final String[] CATEGORY_SUFFIXES = { "_asBackground", "_hideEventTitle", "_defaultTitleEnabled",
			"_defaultTitle", "_defaultTimeEnabled", "_defaultAllDay", "_defaultStartTime", "_defaultEndTime",
			"_defaultSticker", "_defaultStickerProvider" };

	/** Folder on the external storage for exports, the CSV template and the category file. */
	private static final String EXPORT_DIR = "PersonalCalendar";
	private static final String CSV_TEMPLATE = "template.csv";
	private static final String CSV_HEADER = "Title,Start date,Start time,End date,End time,All day,Location,Description,Category";

	private static final String PGP_HEADER = "-----BEGIN PGP MESSAGE-----";
	private static final String OPENKEYCHAIN = "org.sufficientlysecure.keychain";
	private static final String PERSONALTASKS = "de.meldaza.personaltasks";
	private static final String OPENTASKS = "org.dmfs.tasks";
	private static final String EVENT_MODIFIED = "de.meldaza.personalcalendar.EVENT_MODIFIED";

	/* ---- state shared by the whole process (callers use these as statics) ---- */

	/** Contact events that double a calendar event of the same day are hidden (pref_filterDoubledContactEvents). */
	public static boolean mFilterDoubledEvents = false;
	/** Invitations already shown in the organizer's local calendar are hidden (pref_hideDoubleInvitations). */
	public static boolean mHideDoubleInvitations = false;
	/** Colours are synced with the calendar provider (pref_colorSync). */
	public static boolean mSyncEventColors = true;
	/** Id of the default calendar, -1 when there is none. */
	public static int mDefaultCalendarId = -1;
	/** Samsung stickers by id; null, as their table is not part of CalendarContract. */
	public static Map<String, Sticker> mStickerMapSamsung = null;
	/** Imported stickers by id (files in the app's "stickers" folder, named "&lt;id&gt;_&lt;name&gt;"). */
	public static Map<String, Sticker> mStickerMapImported = null;
	/** The sticker set the picker of a new event opens with. */
	public static int mDefaultStickerProvider = CalendarEvent.STICKER_PROVIDER_PROPRIETARY;

	private static OpenPgpServiceConnection sPgpConnection;
	private static final HashMap<Long, Bitmap> sPhotoCache = new HashMap<Long, Bitmap>();

	/* ---- per instance ---- */

	/** Context given to initialize(); callers repair it when it is null. */
	public Context context;
	/** Raised by every write; the main activity then broadcasts EVENT_MODIFIED. */
	public boolean mBroadCastEventChange = false;
	/** Start of the span for repeat-rule work of the callers (search range, agenda end); never null. */
	public Calendar mRuleStartDate = Calendar.getInstance();
	/** End of that span; never null. */
	public Calendar mRuleStopDate = Calendar.getInstance();
	/** Days read by the last readCalendar: local midnight of the first day... */
	public long mCalServiceStartDate = 0;
	/** ...and of the day after the last. */
	public long mCalServiceEndDate = 0;
	/** Contact events are drawn in mContactsEventColor (pref_useContactsEventColor). */
	public boolean mUseContactEventsColor = false;
	/** Colour of contact events (pref_contactsEventColor). */
	public int mContactsEventColor = 0xff888888;
	/** All tasks of all providers, keyed "&lt;provider&gt;#&lt;id&gt;". Replaced, not changed, by a read. */
	public Map<String, CalendarEvent> mTaskMap = new HashMap<String, CalendarEvent>();
	/** Category filter: the categories shown. */
	public ArrayList<String> mFilterCategories = new ArrayList<String>();
	/** Category filter: events without a category are shown. */
	public boolean mFilterNoCategory = true;

	private TreeMap<Integer, CalendarReference> mCalendars;
	private CalendarReference mDefaultCalendar;
	private String mDefaultTasksCalendarName;
	private CalendarReference mContactsRef;
	private CalendarReference mGoogleTasksRef;
	private CalendarReference mOpenTasksRef;
	private TreeMap<Integer, CalendarReference> mExchangeTasksRefs;
	private TreeMap<String, Category> mCategories = new TreeMap<String, Category>();
	private ArrayList<CalendarEvent> mContactEvents;
	private TimeZone mLocalTz = TimeZone.getDefault();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/** Raised to drop the results of running background reads. */
	private int mGeneration = 0;
	private int mSearchGeneration = 0;

	/*
	 * Day maps. The key of a day is its calendar date as UTC midnight millis: the local date for
	 * timed events, the UTC date for all-day events (stored at UTC midnight). getEvents(t) takes a
	 * wall-clock time (local time as UTC millis) and so finds the day whose key is t floored to a
	 * day; the getters taking a Calendar use its year, month and day. An event goes into the start
	 * map on its first day, into the between map on each day strictly inside, and into the ending
	 * map on the day its end lies in (the last day for all-day events; for timed events ending at
	 * midnight the day that midnight begins). Each day's list is sorted: all-day first, then by
	 * start. The store keeps the loaded days as ranges of day keys.
	 */
	private Store mStore = new Store();

	/**
	 * Loaded events: the three day maps, the rows by id, the sync ids, the first/last placed
	 * occurrence per repeating event (id to start, id to event), the exception rows by id with
	 * their master, the occurrences replaced by exceptions ("&lt;master id&gt;@&lt;instance
	 * time&gt;" to exception id), and the loaded days (day key ranges [from, to)).
	 */
	private static class Store {
		TreeMap<Long, Long> loaded = new TreeMap<Long, Long>();
		TreeMap<Long, ArrayList<CalendarEvent>> start = new TreeMap<Long, ArrayList<CalendarEvent>>();
		TreeMap<Long, ArrayList<CalendarEvent>> between = new TreeMap<Long, ArrayList<CalendarEvent>>();
		TreeMap<Long, ArrayList<CalendarEvent>> end = new TreeMap<Long, ArrayList<CalendarEvent>>();
		HashMap<Integer, CalendarEvent> ids = new HashMap<Integer, CalendarEvent>();
		HashSet<String> syncIds = new HashSet<String>();
		HashMap<Integer, Long> ruleStartedId = new HashMap<Integer, Long>();
		HashMap<Integer, Long> ruleStoppedId = new HashMap<Integer, Long>();
		HashMap<Integer, CalendarEvent> ruleStartedEvent = new HashMap<Integer, CalendarEvent>();
		HashMap<Integer, CalendarEvent> ruleStoppedEvent = new HashMap<Integer, CalendarEvent>();
		TreeMap<Integer, CalendarEvent> replaced = new TreeMap<Integer, CalendarEvent>();
		HashMap<String, Long> toReplace = new HashMap<String, Long>();
	}

	/**
	 * An empty service; initialize() prepares it.
	 */
	public CalendarService() {
	}

	/* ==== A. lifecycle and preferences ==== */

	/**
	 * Prepares the service: calendars, default calendars, categories (all shown), stickers, the
	 * preference mirrors and a rule span from one year back to one year ahead. No event is read
	 * here; readCalendar loads them.
	 */
	public void initialize(Context ctx) {
		context = ctx;
		mLocalTz = TimeZone.getDefault();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		mFilterDoubledEvents = prefs.getBoolean("pref_filterDoubledContactEvents", false);
		mHideDoubleInvitations = prefs.getBoolean("pref_hideDoubleInvitations", false);
		mSyncEventColors = prefs.getBoolean("pref_colorSync", true);
		mUseContactEventsColor = prefs.getBoolean("pref_useContactsEventColor", false);
		mContactsEventColor = prefs.getInt("pref_contactsEventColor", 0xff888888);

		mCalendars = getCalendars(ctx, true);
		setDefaultCalendar(prefs.getString("default_calendar", null));
		mDefaultTasksCalendarName = prefs.getString("default_tasksCalendar", null);

		loadCategories();
		mFilterCategories = new ArrayList<String>(mCategories.keySet());
		mFilterNoCategory = true;
		loadStickers(ctx);

		mRuleStartDate = midnight(Calendar.getInstance());
		mRuleStartDate.add(Calendar.YEAR, -1);
		mRuleStopDate = midnight(Calendar.getInstance());
		mRuleStopDate.add(Calendar.YEAR, 1);
		Log.d(TAG, "initialize(): " + mCalendars.size() + " calendars");
	}

	/**
	 * Forgets all loaded events, tasks and contact events and drops running background reads.
	 */
	public void clear() {
		mGeneration++;
		mStore = new Store();
		mCalServiceStartDate = 0;
		mCalServiceEndDate = 0;
		mTaskMap = new HashMap<String, CalendarEvent>();
		mContactEvents = null;
	}

	/**
	 * Stops the background reads (reload, tasks, search): their results are dropped.
	 */
	public void stopTasks() {
		mGeneration++;
		mSearchGeneration++;
	}

	/**
	 * Reads the loaded span again, with tasks and contact events, in the background. The result
	 * replaces the loaded data on the UI thread and the main screen is redrawn. A raised
	 * PersonalCalendarMain.stopReloadThread stops the read (and is lowered).
	 */
	public void reloadEvents(Context ctx) {
		final Context c = (ctx != null) ? ctx : context;
		if (c == null)
			return;
		final int generation = ++mGeneration;
		final TreeMap<Long, Long> loaded = new TreeMap<Long, Long>(mStore.loaded);
		new Thread(new Runnable() {
			@Override
			public void run() {
				mLocalTz = TimeZone.getDefault();
				final TreeMap<Integer, CalendarReference> calendars = getCalendars(c, true);
				final ArrayList<CalendarEvent> tasks = collectTasks(c, calendars);
				if (reloadStopped(generation))
					return;
				final ArrayList<CalendarEvent> contacts = showContactEvents(c) ? readContactsEvents(getContactsCalendarReference(), 1, 12) : null;
				final Store store = new Store();
				store.loaded = loaded;
				for (Map.Entry<Long, Long> range : loaded.entrySet())
					load(c, store, calendars, range.getKey(), range.getValue(), null, null, tasks, contacts);
				if (reloadStopped(generation))
					return;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (generation != mGeneration)
							return;
						setCalendars(calendars);
						mStore = store;
						mTaskMap = taskMap(tasks);
						mContactEvents = contacts;
						Log.d(TAG, "reloadEvents(): done");
						if (context instanceof PersonalCalendarMain)
							((PersonalCalendarMain) context).invalidateView();
					}
				});
			}
		}, "reloadEvents").start();
	}

	private boolean reloadStopped(int generation) {
		if (PersonalCalendarMain.stopReloadThread) {
			PersonalCalendarMain.stopReloadThread = false;
			Log.d(TAG, "reloadEvents(): stopped");
			return true;
		}
		return generation != mGeneration;
	}

	/**
	 * Sends EVENT_MODIFIED (widgets re-read) and lowers mBroadCastEventChange.
	 */
	public void broadcastEventModification() {
		mBroadCastEventChange = false;
		if (context != null)
			context.sendBroadcast(new Intent(EVENT_MODIFIED));
	}

	/**
	 * The device's time zone, as used for the day maps.
	 */
	public TimeZone getLocalTimeZone() {
		return mLocalTz;
	}

	/**
	 * Base URI of the calendar provider.
	 */
	public static String getCalendarUriBase() {
		return "content://" + CalendarContract.AUTHORITY;
	}

	private static Calendar midnight(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	private static boolean showContactEvents(Context ctx) {
		return PersonalCalendarMain.mShowContactBirthyDays
				|| PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("default_showContactBirthdays", false);
	}

	/* ==== B. calendars ==== */

	private static final String[] CALENDAR_PROJECTION = { Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.VISIBLE,
			Calendars.SYNC_EVENTS, Calendars.CALENDAR_COLOR, Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE,
			Calendars.OWNER_ACCOUNT, Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CALENDAR_TIME_ZONE };

	/**
	 * All calendars of the device, shown or not, by id. With withColors the colour tables of
	 * their accounts (Colors) are read as well.
	 */
	public static TreeMap<Integer, CalendarReference> getCalendars(Context ctx, boolean withColors) {
		TreeMap<Integer, CalendarReference> result = new TreeMap<Integer, CalendarReference>();
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(Calendars.CONTENT_URI, CALENDAR_PROJECTION, null, null, null);
			while (c != null && c.moveToNext()) {
				CalendarReference ref = new CalendarReference(ctx, c.getInt(0), c.getString(1), c.getInt(2) != 0, c.getInt(3) != 0,
						c.getInt(4), nonNull(c.getString(5)), nonNull(c.getString(6)), nonNull(c.getString(7)), c.getInt(8),
						c.getString(9));
				result.put(ref.id, ref);
				// binds the OpenPGP service ahead of the first save, as binding does not finish at once
				if (ref.isEncrypted())
					getOpenPgpServiceConnection(ctx);
			}
		} catch (Exception e) {
			Log.e(TAG, "getCalendars(): " + e.getMessage());
		} finally {
			if (c != null)
				c.close();
		}
		if (withColors && !result.isEmpty())
			readColors(ctx, result);
		return result;
	}

	private static void readColors(Context ctx, TreeMap<Integer, CalendarReference> calendars) {
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(Colors.CONTENT_URI, new String[] { Colors.ACCOUNT_NAME, Colors.ACCOUNT_TYPE,
					Colors.COLOR_KEY, Colors.COLOR, Colors.COLOR_TYPE }, null, null, null);
			while (c != null && c.moveToNext()) {
				int key;
				try {
					key = Integer.parseInt(c.getString(2));
				} catch (NumberFormatException e) {
					continue;
				}
				for (CalendarReference ref : calendars.values()) {
					if (!ref.accountName.equals(c.getString(0)) || !ref.accountType.equals(c.getString(1)))
						continue;
					if (c.getInt(4) == Colors.TYPE_EVENT) {
						ref.addEventColorToTable(key, c.getInt(3));
						ref.mHasEventsColorTable = true;
					} else {
						ref.addCalendarColorToTable(key, c.getInt(3));
						ref.mHasCalendarColorTable = true;
					}
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "readColors(): " + e.getMessage());
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * The calendars of this instance by id (all of them, shown or not).
	 */
	public TreeMap<Integer, CalendarReference> getCalendarReferences() {
		return mCalendars;
	}

	/**
	 * Reads the calendars again and returns an adapter over all of them.
	 */
	public ArrayAdapter<CalendarReference> createCalendarsArrayAdapter() {
		return createCalendarsArrayAdapter(0);
	}

	/**
	 * Reads the calendars again and returns an adapter over those with at least the given access
	 * level (400 = editable). It is a plain ArrayAdapter over the instances of
	 * getCalendarReference, so getPosition finds them.
	 */
	public ArrayAdapter<CalendarReference> createCalendarsArrayAdapter(int minAccessLevel) {
		setCalendars(getCalendars(context, true));
		ArrayAdapter<CalendarReference> adapter = new ArrayAdapter<CalendarReference>(context, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (CalendarReference ref : mCalendars.values())
			if (ref.accessLevel >= minAccessLevel)
				adapter.add(ref);
		return adapter;
	}

	/**
	 * Adds the calendars with at least the given access level to the adapter.
	 */
	public void createCalendarsArrayAdapter(CalendarListAdapter adapter, int minAccessLevel) {
		for (CalendarReference ref : mCalendars.values())
			if (ref.accessLevel >= minAccessLevel)
				adapter.add(ref);
	}

	/** Replaces the calendar map, pointing loaded events and the default calendar to the new instances. */
	private void setCalendars(TreeMap<Integer, CalendarReference> calendars) {
		mCalendars = calendars;
		for (TreeMap<Long, ArrayList<CalendarEvent>> map : Arrays.asList(mStore.start, mStore.between, mStore.end))
			for (ArrayList<CalendarEvent> list : map.values())
				for (CalendarEvent ev : list) {
					CalendarReference ref = calendars.get(ev.calendarRef.id);
					if (ref != null && ev.calendarRef.getProvider() == 0 && ev.calendarRef.id >= 0)
						ev.calendarRef = ref;
				}
		if (mDefaultCalendar != null) {
			mDefaultCalendar = calendars.get(mDefaultCalendar.id);
			mDefaultCalendarId = (mDefaultCalendar == null) ? -1 : mDefaultCalendar.id;
		}
	}

	/**
	 * The calendar of the id, null if unknown.
	 */
	public CalendarReference getCalendarReference(int id) {
		return (mCalendars == null) ? null : mCalendars.get(id);
	}

	/**
	 * The calendar with the display name, given bare or as "displayName%accountName"; null if
	 * none matches.
	 */
	public static CalendarReference getCalendarReferenceByDisplayName(String name, TreeMap<Integer, CalendarReference> calendars) {
		if (name == null || calendars == null)
			return null;
		String account = null;
		int pos = name.lastIndexOf('%');
		if (pos >= 0) {
			account = name.substring(pos + 1);
			name = name.substring(0, pos);
		}
		for (CalendarReference ref : calendars.values())
			if (ref.getDisplayName().equals(name) && (account == null || account.equals(ref.accountName)))
				return ref;
		return null;
	}

	/**
	 * The calendar whose owner account is the given one (e.g. an organizer's), null if none.
	 */
	public CalendarReference getCalendarReferenceByOwnerAccount(String owner) {
		if (owner == null || mCalendars == null)
			return null;
		for (CalendarReference ref : mCalendars.values())
			if (owner.equalsIgnoreCase(ref.ownerAccount))
				return ref;
		return null;
	}

	/**
	 * A new list of the calendars shown: selected and not filtered.
	 */
	public ArrayList<CalendarReference> getFilteredCalendarReferences() {
		ArrayList<CalendarReference> result = new ArrayList<CalendarReference>();
		if (mCalendars != null)
			for (CalendarReference ref : mCalendars.values())
				if (!ref.isFiltered())
					result.add(ref);
		return result;
	}

	/**
	 * True if a selected calendar is hidden by the calendar filter.
	 */
	public boolean isCalendarFilterActive() {
		if (mCalendars != null)
			for (CalendarReference ref : mCalendars.values())
				if (ref.isSelected() && ref.isFiltered())
					return true;
		return false;
	}

	/**
	 * The default calendar for new events, null if there is none.
	 */
	public CalendarReference getDefaultCalendar() {
		return mDefaultCalendar;
	}

	/**
	 * Sets the default calendar from its preference value (display name, or
	 * "displayName%accountName"). Without a match the first editable shown calendar is taken.
	 */
	public void setDefaultCalendar(String name) {
		mDefaultCalendar = getCalendarReferenceByDisplayName(name, mCalendars);
		if (mDefaultCalendar == null && mCalendars != null) {
			for (CalendarReference ref : mCalendars.values()) {
				if (ref.accessLevel >= Calendars.CAL_ACCESS_OVERRIDE && (mDefaultCalendar == null || ref.isSelected() && !mDefaultCalendar.isSelected()))
					mDefaultCalendar = ref;
			}
		}
		mDefaultCalendarId = (mDefaultCalendar == null) ? -1 : mDefaultCalendar.id;
	}

	/**
	 * Creates a local calendar (account "Local calendar" of type LOCAL, owner "phone"); returns its
	 * id or -1.
	 */
	public static int createCalendar(Context ctx, String name, String timezone, int color) {
		ContentValues values = new ContentValues();
		values.put(Calendars.ACCOUNT_NAME, LOCAL_ACCOUNT_NAME);
		values.put(Calendars.ACCOUNT_TYPE, LOCAL_ACCOUNT_TYPE);
		values.put(Calendars.NAME, name);
		values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
		values.put(Calendars.CALENDAR_COLOR, color);
		values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
		values.put(Calendars.OWNER_ACCOUNT, LOCAL_OWNER);
		values.put(Calendars.CALENDAR_TIME_ZONE, timezone);
		values.put(Calendars.VISIBLE, 1);
		values.put(Calendars.SYNC_EVENTS, 1);
		try {
			Uri uri = ctx.getContentResolver().insert(syncAdapterUri(Calendars.CONTENT_URI, LOCAL_ACCOUNT_NAME, LOCAL_ACCOUNT_TYPE), values);
			return Integer.parseInt(uri.getLastPathSegment());
		} catch (Exception e) {
			Log.e(TAG, "createCalendar(): " + e.getMessage());
			return -1;
		}
	}

	/**
	 * Deletes a calendar with its events.
	 */
	public static void deleteCalendar(Context ctx, CalendarReference calRef) {
		ContentResolver resolver = ctx.getContentResolver();
		String[] args = { String.valueOf(calRef.id) };
		try {
			resolver.delete(syncAdapterUri(Events.CONTENT_URI, calRef.accountName, calRef.accountType), Events.CALENDAR_ID + "=?", args);
			resolver.delete(syncAdapterUri(Calendars.CONTENT_URI, calRef.accountName, calRef.accountType), Calendars._ID + "=?", args);
		} catch (Exception e) {
			Log.e(TAG, "deleteCalendar(): " + e.getMessage());
		}
	}

	/**
	 * Writes what changed in the calendars: shown, synced and, with colour sync on, the colour
	 * (otherwise the colour is kept in the preferences). The flags are lowered.
	 */
	public static void updateCalendars(TreeMap<Integer, CalendarReference> calendars, Context ctx) {
		boolean syncColors = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_colorSync", true);
		for (CalendarReference ref : calendars.values()) {
			ContentValues values = new ContentValues();
			if (ref.mSelectedModified)
				values.put(Calendars.VISIBLE, ref.isSelected() ? 1 : 0);
			if (ref.mSyncedModified)
				values.put(Calendars.SYNC_EVENTS, ref.isSynced() ? 1 : 0);
			if (ref.mColorModified) {
				if (syncColors)
					values.put(Calendars.CALENDAR_COLOR, ref.getColor());
				else
					ref.saveColorPreference(ctx);
			}
			if (values.size() > 0) {
				try {
					ctx.getContentResolver().update(Calendars.CONTENT_URI, values, Calendars._ID + "=?", new String[] { String.valueOf(ref.id) });
				} catch (Exception e) {
					Log.e(TAG, "updateCalendars(): " + e.getMessage());
				}
			}
			ref.mSelectedModified = false;
			ref.mSyncedModified = false;
			ref.mColorModified = false;
		}
	}

	/**
	 * Requests a manual sync of every synced calendar account.
	 */
	public static void refreshCalendars(Context ctx) {
		HashSet<String> done = new HashSet<String>();
		for (CalendarReference ref : getCalendars(ctx, false).values()) {
			if (LOCAL_ACCOUNT_TYPE.equals(ref.accountType) || !done.add(ref.accountName + "#" + ref.accountType))
				continue;
			Bundle extras = new Bundle();
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			ContentResolver.requestSync(new Account(ref.accountName, ref.accountType), CalendarContract.AUTHORITY, extras);
		}
	}

	/**
	 * Adapter over all time zone ids (the device's zone and "UTC" among them).
	 */
	public static ArrayAdapter<CharSequence> createTimezoneArrayAdapter(Context ctx) {
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(ctx, android.R.layout.simple_spinner_item,
				new ArrayList<CharSequence>(Arrays.asList(TimeZone.getAvailableIDs())));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	private static Uri syncAdapterUri(Uri uri, String accountName, String accountType) {
		return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, accountName).appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType).build();
	}

	private static String nonNull(String str) {
		return str == null ? "" : str;
	}

	/* ==== C. reading events, the day maps ==== */

	/**
	 * Loads the events of the days of [start, end) (instants) into this instance's day maps,
	 * with the tasks and, while shown, the contact events of those days. Days already loaded are
	 * kept (views sharing the service do not unload each other) and not read again; beyond about
	 * five years of loaded days the maps start afresh. mCalServiceStartDate/EndDate are set to
	 * local midnight of the first day and of the day after the last.
	 */
	public void readCalendar(long start, long end) {
		if (context == null)
			return;
		mLocalTz = TimeZone.getDefault();
		long from = dayKey(start, false);
		long to = Math.max(dayKey(end - 1, false) + DAY, from + DAY);
		long days = (to - from) / DAY;
		for (Map.Entry<Long, Long> range : mStore.loaded.entrySet())
			days += (range.getValue() - range.getKey()) / DAY;
		if (days > 2000)
			mStore = new Store();
		ArrayList<CalendarEvent> contacts = contactEvents();
		for (long[] gap : addRange(mStore.loaded, from, to))
			load(context, mStore, mCalendars, gap[0], gap[1], null, null, mTaskMap.values(), contacts);
		mCalServiceStartDate = localMidnight(from);
		mCalServiceEndDate = localMidnight(to);
	}

	/** Adds the day range [from, to) to the loaded ranges (merging them) and returns its parts not loaded before. */
	private static ArrayList<long[]> addRange(TreeMap<Long, Long> loaded, long from, long to) {
		ArrayList<long[]> gaps = new ArrayList<long[]>();
		long next = from;
		long mergedFrom = from;
		long mergedTo = to;
		for (Iterator<Map.Entry<Long, Long>> iter = loaded.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<Long, Long> range = iter.next();
			if (range.getValue() < from || range.getKey() > to)
				continue;
			if (range.getKey() > next)
				gaps.add(new long[] { next, range.getKey() });
			next = Math.max(next, range.getValue());
			mergedFrom = Math.min(mergedFrom, range.getKey());
			mergedTo = Math.max(mergedTo, range.getValue());
			iter.remove();
		}
		if (next < to)
			gaps.add(new long[] { next, to });
		loaded.put(mergedFrom, mergedTo);
		return gaps;
	}

	/**
	 * Loads the events of [start, end) into the given collections (see readCalendar), which
	 * stay apart from this instance's own: the day maps {start, between, ending}, rows by id,
	 * sync ids, {first start, last start, first event, last event} per repeating event id,
	 * exception rows with their master, and the replaced occurrences.
	 */
	@SuppressWarnings("unchecked")
	public void readCalendar(long start, long end, TreeMap[] dayMaps, HashMap<Integer, CalendarEvent> ids, HashSet<String> syncIds,
			HashMap[] ruleMaps, TreeMap<Integer, CalendarEvent> replaced, HashMap<String, Long> toReplace) {
		if (context == null)
			return;
		Store store = new Store();
		store.start = dayMaps[0];
		store.between = dayMaps[1];
		store.end = dayMaps[2];
		store.ids = ids;
		store.syncIds = syncIds;
		store.ruleStartedId = ruleMaps[0];
		store.ruleStoppedId = ruleMaps[1];
		store.ruleStartedEvent = ruleMaps[2];
		store.ruleStoppedEvent = ruleMaps[3];
		store.replaced = replaced;
		store.toReplace = toReplace;
		long from = dayKey(start, false);
		long to = Math.max(dayKey(end - 1, false) + DAY, from + DAY);
		load(context, store, mCalendars, from, to, null, null, mTaskMap.values(), contactEvents());
	}

	/**
	 * Loads the Events row of the id (with its exceptions) into the loaded days; if none of its
	 * days is loaded, getFirstInstance still finds it.
	 */
	public void readCalendarEvent(int id) {
		refresh(id);
		if (!mStore.ids.containsKey(id)) {
			ArrayList<CalendarEvent> rows = queryEvents(context, Events._ID + "=?", new String[] { String.valueOf(id) }, mCalendars);
			if (!rows.isEmpty())
				mStore.ids.put(id, rows.get(0));
		}
	}

	/**
	 * Moves the rule span six months back (pre) or ahead.
	 */
	public void extendRules(boolean pre) {
		if (pre)
			mRuleStartDate.add(Calendar.MONTH, -6);
		else
			mRuleStopDate.add(Calendar.MONTH, 6);
	}

	/**
	 * Puts an event read elsewhere (e.g. a contact event) with its occurrences into the loaded
	 * days. persistent says whether it is stored in the calendar provider; countRepeats gives the
	 * occurrences their number in the series (the "(n)" of the title, a contact's age).
	 */
	public void assignRule(CalendarEvent calEvent, boolean persistent, boolean countRepeats) {
		calEvent.persistent = persistent;
		if (calEvent.isContactEvent()) {
			if (mContactEvents == null)
				mContactEvents = new ArrayList<CalendarEvent>();
			if (!mContactEvents.contains(calEvent))
				mContactEvents.add(calEvent);
		}
		for (Map.Entry<Long, Long> range : mStore.loaded.entrySet())
			placeRow(mStore, calEvent, range.getKey(), range.getValue(), countRepeats);
	}

	/** Events of the day starting on it. */
	public Collection<ArrayList<CalendarEvent>> getEventsForDay(Calendar day) {
		return dayEntry(mStore.start, dayKey(day));
	}

	/** Events running through the day (started before, ending after it). */
	public Collection<ArrayList<CalendarEvent>> getBetweenEventsForDay(Calendar day) {
		return dayEntry(mStore.between, dayKey(day));
	}

	/** Events that started before the day and end on it. */
	public Collection<ArrayList<CalendarEvent>> getEndingEventsForDay(Calendar day) {
		return dayEntry(mStore.end, dayKey(day));
	}

	/** Copy of getEventsForDay (new lists, same events). */
	public Collection<ArrayList<CalendarEvent>> getClonedEventsForDay(Calendar day) {
		return copy(getEventsForDay(day));
	}

	/** Copy of getEndingEventsForDay (new lists, same events). */
	public Collection<ArrayList<CalendarEvent>> getClonedEndingEventsForDay(Calendar day) {
		return copy(getEndingEventsForDay(day));
	}

	/**
	 * Copies of the start lists of the given number of days from the day containing the instant
	 * start.
	 */
	public Collection<ArrayList<CalendarEvent>> getClonedEvents(long start, int days) {
		long key = dayKey(start, false);
		return copy(mStore.start.subMap(key, true, key + days * DAY, false).values());
	}

	/**
	 * Events starting on the day of the wall-clock time t (local time as UTC millis).
	 */
	public Collection<ArrayList<CalendarEvent>> getEvents(long t) {
		return dayEntry(mStore.start, Math.floorDiv(t, DAY) * DAY);
	}

	/**
	 * The first loaded occurrence of the event id, or its row; null if not loaded.
	 */
	public CalendarEvent getFirstInstance(int id) {
		CalendarEvent ev = mStore.ruleStartedEvent.get(id);
		return (ev != null) ? ev : mStore.ids.get(id);
	}

	/**
	 * The loaded occurrence matching a search hit (same id and start), null if not loaded.
	 */
	public CalendarEvent getCalendarEventEntry(CalendarEvent hit) {
		for (ArrayList<CalendarEvent> list : dayEntry(mStore.start, dayKey(hit.getdtstart(), hit.allDay)))
			for (CalendarEvent ev : list)
				if (ev.id == hit.id && ev.getdtstart() == hit.getdtstart())
					return ev;
		return null;
	}

	/**
	 * Takes an event out of the day maps before it is saved again: all occurrences of its row
	 * (and of its exceptions), or only this occurrence (always for a task of a task app).
	 */
	public void removeCalendarEvent(final CalendarEvent calEvent, boolean allOccurrences) {
		if (allOccurrences && !isAppTask(calEvent)) {
			removeRow(mStore, calEvent.id);
		} else {
			removeWhere(mStore, new Matcher() {
				@Override
				public boolean matches(CalendarEvent ev) {
					return ev == calEvent;
				}
			});
		}
	}

	private interface Matcher {
		boolean matches(CalendarEvent ev);
	}

	private static Collection<ArrayList<CalendarEvent>> dayEntry(TreeMap<Long, ArrayList<CalendarEvent>> map, long key) {
		return map.subMap(key, true, key, true).values();
	}

	private static Collection<ArrayList<CalendarEvent>> copy(Collection<ArrayList<CalendarEvent>> lists) {
		ArrayList<ArrayList<CalendarEvent>> result = new ArrayList<ArrayList<CalendarEvent>>();
		for (ArrayList<CalendarEvent> list : lists)
			result.add(new ArrayList<CalendarEvent>(list));
		return result;
	}

	/** Day key of an instant: its local date, or for all-day values its UTC date. */
	private long dayKey(long t, boolean allDay) {
		if (!allDay)
			t += mLocalTz.getOffset(t);
		return Math.floorDiv(t, DAY) * DAY;
	}

	/** Day key of the date of a Calendar (year, month and day fields). */
	private static long dayKey(Calendar day) {
		Calendar utc = Calendar.getInstance(UTC);
		utc.clear();
		utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		return utc.getTimeInMillis();
	}

	/** Instant of local midnight of a day key. */
	private long localMidnight(long key) {
		Calendar utc = Calendar.getInstance(UTC);
		utc.setTimeInMillis(key);
		Calendar local = Calendar.getInstance(mLocalTz);
		local.clear();
		local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
		return local.getTimeInMillis();
	}

	/** The contact events while they are shown, read on first use. */
	private ArrayList<CalendarEvent> contactEvents() {
		if (context == null || !showContactEvents(context))
			return null;
		if (mContactEvents == null)
			mContactEvents = readContactsEvents(getContactsCalendarReference(), 1, 12);
		return mContactEvents;
	}

	/**
	 * Reads the events of the shown calendars for the day keys [from, to) into the store and
	 * places them, then the given tasks and contact events. idSelection narrows the rows.
	 */
	private void load(Context ctx, Store store, TreeMap<Integer, CalendarReference> calendars, long from, long to, String idSelection,
			String[] idArgs, Collection<CalendarEvent> tasks, List<CalendarEvent> contacts) {
		ArrayList<String> args = new ArrayList<String>();
		StringBuilder calIds = new StringBuilder();
		for (CalendarReference ref : calendars.values()) {
			if (ref.isSelected()) {
				calIds.append(calIds.length() == 0 ? "?" : ",?");
				args.add(String.valueOf(ref.id));
			}
		}
		if (calIds.length() > 0) {
			String qFrom = String.valueOf(localMidnight(from) - DAY);
			String qTo = String.valueOf(localMidnight(to) + DAY);
			String selection = Events.DELETED + "=0 AND " + Events.CALENDAR_ID + " IN (" + calIds + ") AND ((" + Events.DTSTART + "<? AND ("
					+ Events.RRULE + " IS NOT NULL OR " + Events.DTEND + " IS NULL OR " + Events.DTEND + ">=?)) OR ("
					+ Events.ORIGINAL_INSTANCE_TIME + ">=? AND " + Events.ORIGINAL_INSTANCE_TIME + "<?))";
			args.addAll(Arrays.asList(qTo, qFrom, qFrom, qTo));
			if (idSelection != null) {
				selection += " AND (" + idSelection + ")";
				args.addAll(Arrays.asList(idArgs));
			}
			placeRows(store, queryEvents(ctx, selection, args.toArray(new String[0]), calendars), from, to);
		}
		if (tasks != null)
			for (CalendarEvent task : tasks)
				placeEvent(store, task, from, to);
		if (contacts != null)
			for (CalendarEvent contact : contacts)
				placeRow(store, contact, from, to, true);
		markDoubledContactEvents(store);
	}

	/** Places rows read from the provider: exceptions replace occurrences of their masters. */
	private void placeRows(Store store, ArrayList<CalendarEvent> rows, long from, long to) {
		HashMap<String, Integer> bySyncId = new HashMap<String, Integer>();
		for (CalendarEvent ev : rows) {
			store.ids.put(ev.id, ev);
			if (ev.sync_id != null && ev.sync_id.length() > 0) {
				store.syncIds.add(ev.sync_id);
				bySyncId.put(ev.sync_id, ev.id);
			}
		}
		for (CalendarEvent ev : rows) {
			if (!ev.isExdate())
				continue;
			Integer masterId = (ev.originalId >= 0) ? Integer.valueOf(ev.originalId) : bySyncId.get(ev.originalEvent);
			if (masterId == null)
				continue;
			ev.originalId = masterId;
			store.toReplace.put(masterId + "@" + ev.originalInstanceTime, (long) ev.id);
			CalendarEvent master = store.ids.get(masterId);
			if (master != null) {
				store.replaced.put(ev.id, master);
				if (ev.isCancelled())
					master.addExdate(ev.originalInstanceTime, CalendarEvent.STATUS_CANCELED);
			}
		}
		for (CalendarEvent ev : rows) {
			if (ev.isTask || (ev.isExdate() && ev.isCancelled()))
				continue;
			placeRow(store, ev, from, to, true);
		}
	}

	/** Places an event: a repeating one with each occurrence in the days, any other as it is. */
	private void placeRow(Store store, CalendarEvent ev, long from, long to, boolean countRepeats) {
		if (!ev.getRuleActivated() || ev.ruleFreq.length() == 0) {
			placeEvent(store, ev, from, to);
			return;
		}
		long duration = Math.max(0, ev.getdtend() - ev.getdtstart());
		long qFrom = (ev.allDay ? from : localMidnight(from)) - duration - DAY;
		long qTo = (ev.allDay ? to : localMidnight(to)) + DAY;
		for (long[] occurrence : expandRule(ev, qFrom, qTo)) {
			long t = occurrence[0];
			if (ev.isExcluded(t) || store.toReplace.containsKey(ev.id + "@" + t))
				continue;
			CalendarEvent o = ev.createOccurrence(t, countRepeats ? (int) occurrence[1] : 0);
			if (!placeEvent(store, o, from, to))
				continue;
			Long first = store.ruleStartedId.get(ev.id);
			if (first == null || t < first) {
				store.ruleStartedId.put(ev.id, t);
				store.ruleStartedEvent.put(ev.id, o);
			}
			Long last = store.ruleStoppedId.get(ev.id);
			if (last == null || t > last) {
				store.ruleStoppedId.put(ev.id, t);
				store.ruleStoppedEvent.put(ev.id, o);
			}
		}
	}

	/** Puts one event into the day maps for its days within [from, to); true if any. */
	private boolean placeEvent(Store store, CalendarEvent ev, long from, long to) {
		long first = dayKey(ev.getdtstart(), ev.allDay);
		long last = ev.allDay ? dayKey(ev.getdtend() - 1, true) : dayKey(ev.getdtend(), false);
		if (last < first)
			last = first;
		boolean placed = false;
		if (first >= from && first < to) {
			addToDay(store.start, first, ev);
			placed = true;
		}
		for (long key = Math.max(first + DAY, from); key < last && key < to; key += DAY) {
			addToDay(store.between, key, ev);
			placed = true;
		}
		if (last > first && last >= from && last < to) {
			addToDay(store.end, last, ev);
			placed = true;
		}
		return placed;
	}

	private static final Comparator<CalendarEvent> DAY_ORDER = new Comparator<CalendarEvent>() {
		@Override
		public int compare(CalendarEvent a, CalendarEvent b) {
			if (a.allDay != b.allDay)
				return a.allDay ? -1 : 1;
			return Long.compare(a.getdtstart(), b.getdtstart());
		}
	};

	private static void addToDay(TreeMap<Long, ArrayList<CalendarEvent>> map, long key, CalendarEvent ev) {
		ArrayList<CalendarEvent> list = map.get(key);
		if (list == null) {
			list = new ArrayList<CalendarEvent>();
			map.put(key, list);
		}
		int pos = Collections.binarySearch(list, ev, DAY_ORDER);
		if (pos < 0)
			pos = -pos - 1;
		while (pos < list.size() && DAY_ORDER.compare(list.get(pos), ev) == 0)
			pos++;
		list.add(pos, ev);
	}

	/** Hides contact events whose day has a calendar event with the contact's name in its title. */
	private void markDoubledContactEvents(Store store) {
		if (!mFilterDoubledEvents)
			return;
		for (ArrayList<CalendarEvent> list : store.start.values()) {
			for (CalendarEvent contact : list) {
				if (!contact.isContactEvent())
					continue;
				for (CalendarEvent ev : list)
					if (!ev.isContactEvent() && ev.title.toLowerCase(Locale.getDefault()).contains(contact.title.toLowerCase(Locale.getDefault())))
						contact.visible = false;
			}
		}
	}

	/** Removes every occurrence of the row id and of its exceptions from the store. */
	private void removeRow(Store store, final int id) {
		removeWhere(store, new Matcher() {
			@Override
			public boolean matches(CalendarEvent ev) {
				return (ev.id == id && !isAppTask(ev)) || (ev.isExdate() && ev.originalId == id);
			}
		});
		store.ids.remove(id);
		store.ruleStartedId.remove(id);
		store.ruleStoppedId.remove(id);
		store.ruleStartedEvent.remove(id);
		store.ruleStoppedEvent.remove(id);
		for (Iterator<String> iter = store.toReplace.keySet().iterator(); iter.hasNext();)
			if (iter.next().startsWith(id + "@"))
				iter.remove();
		for (Iterator<CalendarEvent> iter = store.replaced.values().iterator(); iter.hasNext();)
			if (iter.next().id == id)
				iter.remove();
	}

	/** A task of a task app or Exchange: its id is not an Events row id. */
	private static boolean isAppTask(CalendarEvent ev) {
		return ev.isTask && ev.taskProvider != CalendarEvent.TASK_PROVIDER_PROPRIETARY;
	}

	private static void removeWhere(Store store, Matcher matcher) {
		for (TreeMap<Long, ArrayList<CalendarEvent>> map : Arrays.asList(store.start, store.between, store.end)) {
			for (Iterator<ArrayList<CalendarEvent>> lists = map.values().iterator(); lists.hasNext();) {
				ArrayList<CalendarEvent> list = lists.next();
				for (Iterator<CalendarEvent> iter = list.iterator(); iter.hasNext();)
					if (matcher.matches(iter.next()))
						iter.remove();
				if (list.isEmpty())
					lists.remove();
			}
		}
	}

	/** Reads the loaded days again on this thread (after an import). */
	private void reloadDays() {
		Store store = new Store();
		store.loaded = mStore.loaded;
		for (Map.Entry<Long, Long> range : store.loaded.entrySet())
			load(context, store, mCalendars, range.getKey(), range.getValue(), null, null, mTaskMap.values(), mContactEvents);
		mStore = store;
	}

	/** Reads the row id and its exceptions again into the loaded days. */
	private void refresh(int id) {
		removeRow(mStore, id);
		String arg = String.valueOf(id);
		for (Map.Entry<Long, Long> range : mStore.loaded.entrySet())
			load(context, mStore, mCalendars, range.getKey(), range.getValue(), Events._ID + "=? OR " + Events.ORIGINAL_ID + "=?",
					new String[] { arg, arg }, null, null);
	}

	/* ==== rows: Events with their reminders and extended properties ==== */

	/**
	 * Events rows of the selection in the given calendars, each with its reminders and extended
	 * properties; the text of encrypted calendars is decrypted.
	 */
	static ArrayList<CalendarEvent> queryEvents(Context ctx, String selection, String[] args, Map<Integer, CalendarReference> calendars) {
		ArrayList<CalendarEvent> rows = new ArrayList<CalendarEvent>();
		HashMap<Integer, CalendarEvent> byId = new HashMap<Integer, CalendarEvent>();
		ContentResolver resolver = ctx.getContentResolver();
		Cursor c = null;
		try {
			c = resolver.query(Events.CONTENT_URI, CalendarEvent.EVENT_PROJECTION, selection, args, null);
			while (c != null && c.moveToNext()) {
				CalendarReference ref = calendars.get(c.getInt(1));
				if (ref == null)
					continue;
				CalendarEvent ev = CalendarEvent.fromCursor(c, ref);
				rows.add(ev);
				byId.put(ev.id, ev);
			}
		} catch (Exception e) {
			Log.e(TAG, "queryEvents(): " + e.getMessage());
		} finally {
			if (c != null)
				c.close();
		}
		ArrayList<Integer> ids = new ArrayList<Integer>(byId.keySet());
		for (int i = 0; i < ids.size(); i += 500) {
			List<Integer> chunk = ids.subList(i, Math.min(ids.size(), i + 500));
			String in = inClause(chunk.size());
			String[] chunkArgs = new String[chunk.size()];
			for (int j = 0; j < chunkArgs.length; j++)
				chunkArgs[j] = String.valueOf(chunk.get(j));
			try {
				c = resolver.query(Reminders.CONTENT_URI, new String[] { Reminders._ID, Reminders.EVENT_ID, Reminders.MINUTES, Reminders.METHOD },
						Reminders.EVENT_ID + " IN (" + in + ")", chunkArgs, Reminders.MINUTES);
				while (c != null && c.moveToNext())
					byId.get(c.getInt(1)).addReminder(new Reminder(c.getInt(0), c.getInt(1), c.getInt(2), appMethod(c.getInt(3))));
				if (c != null)
					c.close();
				c = resolver.query(ExtendedProperties.CONTENT_URI, new String[] { ExtendedProperties._ID, ExtendedProperties.EVENT_ID,
						ExtendedProperties.NAME, ExtendedProperties.VALUE }, ExtendedProperties.EVENT_ID + " IN (" + in + ")", chunkArgs, null);
				while (c != null && c.moveToNext())
					applyProperty(byId.get(c.getInt(1)), new ExtendedProperty(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3)));
			} catch (Exception e) {
				Log.e(TAG, "queryEvents(): " + e.getMessage());
			} finally {
				if (c != null)
					c.close();
			}
		}
		for (CalendarEvent ev : rows) {
			ev.clearModifiedFlags();
			if (ev.calendarRef.isEncrypted())
				decrypt(ctx, ev);
		}
		return rows;
	}

	private static String inClause(int count) {
		StringBuilder sb = new StringBuilder("?");
		for (int i = 1; i < count; i++)
			sb.append(",?");
		return sb.toString();
	}

	/** Reminder methods: the app's 1 display, 2 SMS, 3 e-mail; the provider's 1 alert, 2 e-mail, 3 SMS. */
	private static int appMethod(int providerMethod) {
		if (providerMethod == Reminders.METHOD_EMAIL)
			return Reminder.EMAIL;
		if (providerMethod == Reminders.METHOD_SMS)
			return Reminder.SMS;
		return Reminder.DISPLAY;
	}

	private static int providerMethod(int appMethod) {
		if (appMethod == Reminder.EMAIL)
			return Reminders.METHOD_EMAIL;
		if (appMethod == Reminder.SMS)
			return Reminders.METHOD_SMS;
		return Reminders.METHOD_ALERT;
	}

	private static void applyProperty(CalendarEvent ev, ExtendedProperty p) {
		if (ev == null || p.name == null)
			return;
		String value = (p.value == null) ? "" : p.value;
		try {
			switch (p.name) {
			case PROP_COLOR:
				ev.colorPropId = p.propertyId;
				ev.setColor(Integer.parseInt(value), true);
				ev.individualColor = true;
				break;
			case PROP_COLOR_AS_BACKGROUND:
				ev.colorAsBackgroundPropId = p.propertyId;
				ev.setColorAsBackground("1".equals(value), true);
				break;
			case PROP_HIDE_TITLE:
				ev.hideEventTitlePropId = p.propertyId;
				ev.setHideEventTitle("1".equals(value));
				break;
			case PROP_CATEGORY:
				ev.categoryPropId = p.propertyId;
				ev.setCategory(value);
				break;
			case PROP_STICKER: {
				ev.stickerPropId = p.propertyId;
				int pos = value.indexOf(':');
				ev.setStickerId(value.substring(pos + 1), Integer.parseInt(value.substring(0, pos)));
				break;
			}
			case PROP_SHOW_REPEATS:
				ev.repeatsPropId = p.propertyId;
				ev.setRuleShowRepeats("1".equals(value));
				break;
			case PROP_TASK_STATE:
				ev.taskStatePropId = p.propertyId;
				ev.isTask = true;
				ev.taskProvider = CalendarEvent.TASK_PROVIDER_PROPRIETARY;
				ev.taskState = Integer.parseInt(value);
				break;
			case PROP_TASK_START:
				ev.taskStartPropId = p.propertyId;
				ev.noDtStart = value.length() > 0 && value.charAt(0) == '1';
				ev.noDtEnd = value.length() > 1 && value.charAt(1) == '1';
				break;
			case PROP_TASK_PRIO:
				ev.taskPrioPropId = p.propertyId;
				ev.setTaskPrio(Integer.parseInt(value));
				break;
			default:
				break;
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "applyProperty(): unreadable " + p.name + "=" + value);
		}
	}

	/** The stored row of the id (a repeating event's master), read from any calendar; null if none. */
	private CalendarEvent queryEvent(int id) {
		ArrayList<CalendarEvent> rows = queryEvents(context, Events._ID + "=?", new String[] { String.valueOf(id) }, mCalendars);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * Inserts the event as a new Events row from start to end, with its reminders and extended
	 * properties; extra adds columns (an exception's ORIGINAL_*). Returns the new id or -1.
	 */
	private int insertRow(CalendarEvent ev, long start, long end, ContentValues extra) {
		if (ev.calendarRef == null || ev.calendarRef.id < 0 || ev.calendarRef.getProvider() != 0)
			ev.calendarRef = getDefaultCalendar();
		if (ev.calendarRef == null)
			return -1;
		ev.dtstart = start;
		ev.dtend = end;
		ev.dateStart = null;
		ev.dateEnd = null;
		ev.colorPropId = ev.colorAsBackgroundPropId = ev.hideEventTitlePropId = ev.categoryPropId = -1;
		ev.stickerPropId = ev.repeatsPropId = ev.taskStatePropId = ev.taskStartPropId = ev.taskPrioPropId = -1;
		ContentValues values = ev.toContentValues(true);
		if (extra != null)
			values.putAll(extra);
		prepareValues(ev, values);
		try {
			Uri uri = context.getContentResolver().insert(Events.CONTENT_URI, values);
			ev.id = Integer.parseInt(uri.getLastPathSegment());
		} catch (Exception e) {
			Log.e(TAG, "insertRow(): " + e.getMessage());
			return -1;
		}
		ev.sync_id = "";
		ev.dtstartOriginal = start;
		ev.dtendOriginal = end;
		ev.allDayOriginal = ev.allDay;
		writeReminders(ev, true);
		writeProperties(ev, true);
		ev.clearModifiedFlags();
		mBroadCastEventChange = true;
		return ev.id;
	}

	/** Adds the colour key of the calendar's colour table and encrypts the text if asked for. */
	private void prepareValues(CalendarEvent ev, ContentValues values) {
		if (values.containsKey(Events.EVENT_COLOR) && ev.calendarRef.mHasEventsColorTable) {
			String key = null;
			for (Map.Entry<Integer, Integer> entry : ev.calendarRef.getEventColorTable().entrySet())
				if (ev.individualColor && (entry.getValue() & 0xffffff) == (ev.getOriginalColor() & 0xffffff))
					key = String.valueOf(entry.getKey());
			values.put(Events.EVENT_COLOR_KEY, key);
		}
		if (ev.getEncrypted() && ev.calendarRef.isEncrypted()) {
			for (String column : new String[] { Events.TITLE, Events.DESCRIPTION, Events.EVENT_LOCATION }) {
				String text = values.getAsString(column);
				if (text != null && text.length() > 0) {
					String encrypted = pgp(context, ev.calendarRef, text, true);
					if (encrypted != null)
						values.put(column, encrypted);
					else
						Log.w(TAG, "prepareValues(): encryption failed, " + column + " kept as it is");
				}
			}
		}
	}

	private void writeReminders(CalendarEvent ev, boolean isNew) {
		if (!isNew && !ev.remindersModified)
			return;
		ContentResolver resolver = context.getContentResolver();
		try {
			if (!isNew)
				resolver.delete(Reminders.CONTENT_URI, Reminders.EVENT_ID + "=?", new String[] { String.valueOf(ev.id) });
			if (ev.hasReminder()) {
				for (Reminder reminder : ev.getReminderList()) {
					ContentValues values = new ContentValues();
					values.put(Reminders.EVENT_ID, ev.id);
					values.put(Reminders.MINUTES, reminder.minutes);
					values.put(Reminders.METHOD, providerMethod(reminder.method));
					resolver.insert(Reminders.CONTENT_URI, values);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "writeReminders(): " + e.getMessage());
		}
	}

	/** Writes the extended properties: all of them for a new row, otherwise those marked modified. */
	private void writeProperties(CalendarEvent ev, boolean isNew) {
		if (isNew || ev.colorModified) {
			ev.colorPropId = writeProperty(ev, ev.colorPropId, PROP_COLOR, ev.individualColor ? String.valueOf(ev.getOriginalColor()) : null);
			ev.colorAsBackgroundPropId = writeProperty(ev, ev.colorAsBackgroundPropId, PROP_COLOR_AS_BACKGROUND,
					ev.individualColor && ev.getColorAsBackground() ? "1" : null);
		}
		if (isNew || ev.hideEventTitleModified)
			ev.hideEventTitlePropId = writeProperty(ev, ev.hideEventTitlePropId, PROP_HIDE_TITLE, ev.getHideEventTitle() ? "1" : null);
		if (isNew || ev.categoryModified) {
			String category = ev.getCategory();
			ev.categoryPropId = writeProperty(ev, ev.categoryPropId, PROP_CATEGORY, category == null || category.length() == 0 ? null : category);
			takeUpCategory(category);
		}
		if (isNew || ev.mStickerModified || ev.mStickerProviderModified)
			ev.stickerPropId = writeProperty(ev, ev.stickerPropId, PROP_STICKER,
					"-1".equals(ev.getStickerId()) ? null : ev.getStickerProvider() + ":" + ev.getStickerId());
		if (isNew || ev.ruleShowRepeatsModified)
			ev.repeatsPropId = writeProperty(ev, ev.repeatsPropId, PROP_SHOW_REPEATS, ev.getRuleShowRepeats() ? "1" : null);
		if (ev.isTask && ev.taskProvider == CalendarEvent.TASK_PROVIDER_PROPRIETARY) {
			ev.taskStatePropId = writeProperty(ev, ev.taskStatePropId, PROP_TASK_STATE, String.valueOf(ev.taskState));
			ev.taskStartPropId = writeProperty(ev, ev.taskStartPropId, PROP_TASK_START, (ev.noDtStart ? "1" : "0") + (ev.noDtEnd ? "1" : "0"));
			if (isNew || ev.taskPrioModified)
				ev.taskPrioPropId = writeProperty(ev, ev.taskPrioPropId, PROP_TASK_PRIO, String.valueOf(ev.getTaskPrio()));
		}
	}

	/**
	 * Makes a category that another screen added (the event editor has a service of its own)
	 * known here, and shown, once an event of this service carries it.
	 */
	private void takeUpCategory(String name) {
		if (name == null || mCategories.containsKey(name) || !context.getSharedPreferences(PREF_CATEGORIES, 0).contains(name))
			return;
		loadCategories();
		mFilterCategories.add(name);
	}

	/** Inserts, updates or (value null) deletes one extended property; returns its row id or -1. */
	private int writeProperty(CalendarEvent ev, int propId, String name, String value) {
		Uri uri = syncAdapterUri(ExtendedProperties.CONTENT_URI, ev.calendarRef.accountName, ev.calendarRef.accountType);
		ContentResolver resolver = context.getContentResolver();
		try {
			if (value == null) {
				if (propId != -1)
					resolver.delete(uri, ExtendedProperties._ID + "=?", new String[] { String.valueOf(propId) });
				return -1;
			}
			ContentValues values = new ContentValues();
			values.put(ExtendedProperties.VALUE, value);
			if (propId != -1) {
				resolver.update(uri, values, ExtendedProperties._ID + "=?", new String[] { String.valueOf(propId) });
				return propId;
			}
			values.put(ExtendedProperties.EVENT_ID, ev.id);
			values.put(ExtendedProperties.NAME, name);
			return Integer.parseInt(resolver.insert(uri, values).getLastPathSegment());
		} catch (Exception e) {
			Log.e(TAG, "writeProperty(" + name + "): " + e.getMessage());
			return propId;
		}
	}

	/* ==== D. writing events ==== */

	/**
	 * Saves a new event (times from getDateStart()/getDateEnd()) with its reminders and
	 * properties and puts it into the loaded days. Google and OpenTasks tasks go to their apps,
	 * calendar tasks (provider 0) into an Events row with task properties.
	 */
	public void insertCalendarEvent(CalendarEvent calEvent) {
		long[] times = newTimes(calEvent);
		if (calEvent.isTask && calEvent.taskProvider != CalendarEvent.TASK_PROVIDER_PROPRIETARY) {
			calEvent.dtstart = times[0];
			calEvent.dtend = times[1];
			writeTask(calEvent, true);
			return;
		}
		if (insertRow(calEvent, times[0], times[1], null) < 0)
			return;
		if (calEvent.isTask)
			putTask(calEvent);
		else
			refresh(calEvent.id);
	}

	/**
	 * Saves a changed event. editMode: -1 the whole row or series (the change of the occurrence's
	 * times is applied to the series), 0 this occurrence only (an exception row), 1 this and the
	 * following occurrences (the old series ends before it, a new one starts here; the editor
	 * shows the series start in this mode, so the change is taken against dtstartOriginal),
	 * 2 detach (the occurrence leaves the series and is saved as a new event). Only the values
	 * whose *Modified flag is raised are written besides the plain fields.
	 */
	public void updateCalendarEvent(CalendarEvent calEvent, int editMode) {
		if (calEvent.isContactEvent())
			return;
		long[] times = newTimes(calEvent);
		if (calEvent.isTask && calEvent.taskProvider != CalendarEvent.TASK_PROVIDER_PROPRIETARY) {
			calEvent.dtstart = times[0];
			calEvent.dtend = times[1];
			writeTask(calEvent, false);
			return;
		}
		if (editMode == 2) {
			deleteCalendarEvent(calEvent, 2);
			calEvent.id = -1;
			insertCalendarEvent(calEvent);
			return;
		}
		CalendarEvent row = queryEvent(calEvent.id);
		if (row == null) {
			Log.w(TAG, "updateCalendarEvent(): no row " + calEvent.id);
			return;
		}
		long occurrence = calEvent.getdtstart();
		long shown = (editMode == 1) ? calEvent.dtstartOriginal : occurrence;
		long delta = times[0] - shown;
		long duration = times[1] - times[0];
		int mode = editMode;
		if (!row.getRuleActivated() || row.isExdate() || (mode == 1 && occurrence <= row.getdtstart()) || mode < -1 || mode > 1)
			mode = -1;

		if (mode == 0) {
			calEvent.calendarRef = row.calendarRef;
			calEvent.setRule("");
			long start = occurrence + delta;
			insertRow(calEvent, start, start + duration, exceptionValues(row, occurrence));
			refresh(row.id);
		} else if (mode == 1) {
			int before = expandRule(row, Long.MIN_VALUE, occurrence).size();
			endSeries(row, occurrence, before);
			if (calEvent.getRuleActivated() && calEvent.ruleCount > 0)
				calEvent.setRule(rulePart(calEvent.rrule, "COUNT", String.valueOf(Math.max(1, calEvent.ruleCount - before))));
			long start = occurrence + delta;
			insertRow(calEvent, start, start + duration, null);
			refresh(row.id);
			refresh(calEvent.id);
		} else {
			long start = row.getRuleActivated() ? row.getdtstart() + delta : times[0];
			if (calEvent.calendarIdModified && calEvent.oldCalendarRef != null) {
				deleteRow(row);
				insertRow(calEvent, start, start + duration, null);
				refresh(row.id);
			} else {
				calEvent.dtstart = start;
				calEvent.dtend = start + duration;
				calEvent.dateStart = null;
				calEvent.dateEnd = null;
				ContentValues values = calEvent.toContentValues(false);
				prepareValues(calEvent, values);
				try {
					context.getContentResolver().update(Events.CONTENT_URI, values, Events._ID + "=?", new String[] { String.valueOf(row.id) });
				} catch (Exception e) {
					Log.e(TAG, "updateCalendarEvent(): " + e.getMessage());
				}
				writeReminders(calEvent, false);
				writeProperties(calEvent, false);
				calEvent.clearModifiedFlags();
			}
			if (calEvent.isTask)
				putTask(calEvent);
			else
				refresh(calEvent.id);
		}
		mBroadCastEventChange = true;
	}

	/**
	 * Deletes an event. editMode -1: the row (a whole series); 0 or 2: this occurrence (a
	 * cancelled exception); 1: this and the following occurrences. OpenTasks tasks are deleted in
	 * their app; Google and Exchange tasks cannot be deleted here.
	 */
	public void deleteCalendarEvent(CalendarEvent calEvent, int editMode) {
		if (calEvent.isContactEvent())
			return;
		if (calEvent.isTask && calEvent.taskProvider != CalendarEvent.TASK_PROVIDER_PROPRIETARY) {
			if (calEvent.taskProvider == CalendarEvent.TASK_PROVIDER_OPENTASKS) {
				OpenTasksService.deleteTask(context, calEvent);
				dropTask(calEvent);
			} else {
				Log.w(TAG, "deleteCalendarEvent(): tasks of provider " + calEvent.taskProvider + " cannot be deleted");
			}
			return;
		}
		CalendarEvent row = queryEvent(calEvent.id);
		if (row == null) {
			removeRow(mStore, calEvent.id);
			return;
		}
		int refreshId = row.id;
		long occurrence = calEvent.getdtstart();
		if (row.isExdate() && editMode != 0 && editMode != 2) {
			CalendarEvent master = (row.originalId >= 0) ? queryEvent(row.originalId) : null;
			if (master == null) {
				deleteRow(row);
			} else {
				refreshId = master.id;
				if (editMode == 1 && row.originalInstanceTime > master.getdtstart())
					endSeries(master, row.originalInstanceTime, expandRule(master, Long.MIN_VALUE, row.originalInstanceTime).size());
				else
					deleteRow(master);
				if (editMode == 1)
					deleteRow(row);
			}
		} else if (row.isExdate()) {
			ContentValues values = new ContentValues();
			values.put(Events.STATUS, Events.STATUS_CANCELED);
			try {
				context.getContentResolver().update(Events.CONTENT_URI, values, Events._ID + "=?", new String[] { String.valueOf(row.id) });
			} catch (Exception e) {
				Log.e(TAG, "deleteCalendarEvent(): " + e.getMessage());
			}
			if (row.originalId >= 0)
				refreshId = row.originalId;
		} else if (!row.getRuleActivated() || editMode == -1 || (editMode == 1 && occurrence <= row.getdtstart())) {
			deleteRow(row);
		} else if (editMode == 1) {
			endSeries(row, occurrence, expandRule(row, Long.MIN_VALUE, occurrence).size());
		} else {
			ContentValues values = exceptionValues(row, occurrence);
			values.put(Events.CALENDAR_ID, row.calendarRef.id);
			values.put(Events.TITLE, row.title);
			values.put(Events.DTSTART, occurrence);
			values.put(Events.DTEND, occurrence + (row.getdtend() - row.getdtstart()));
			values.put(Events.ALL_DAY, row.allDay ? 1 : 0);
			values.put(Events.EVENT_TIMEZONE, row.getEventTimezone().getID());
			values.put(Events.STATUS, Events.STATUS_CANCELED);
			try {
				context.getContentResolver().insert(Events.CONTENT_URI, values);
			} catch (Exception e) {
				Log.e(TAG, "deleteCalendarEvent(): " + e.getMessage());
			}
		}
		if (calEvent.isTask)
			dropTask(calEvent);
		removeRow(mStore, row.id);
		refresh(refreshId);
		mBroadCastEventChange = true;
	}

	/**
	 * Saves a copy of the event on the given day, at the same time of day and with the same
	 * duration.
	 */
	public void copyEvent(CalendarEvent calEvent, Calendar date) {
		CalendarEvent copy = calEvent.createOccurrence(calEvent.getdtstart(), 0);
		Calendar start = Calendar.getInstance(calEvent.allDay ? UTC : calEvent.getEventTimezone());
		start.setTimeInMillis(calEvent.getdtstart());
		start.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		long begin = start.getTimeInMillis();
		if (copy.isContactEvent() || !copy.isEditable())
			copy.calendarRef = getDefaultCalendar();
		copy.id = -1;
		copy.mContact = -1;
		copy.isTask = false;
		copy.organizer = (copy.calendarRef == null) ? "" : copy.calendarRef.ownerAccount;
		if (copy.calendarRef != null && insertRow(copy, begin, begin + (calEvent.getdtend() - calEvent.getdtstart()), null) >= 0)
			refresh(copy.id);
	}

	/** The new times of an edited event: getDateStart()/getDateEnd(), all-day ones at UTC midnight. */
	private static long[] newTimes(CalendarEvent ev) {
		long start = ev.getDateStart().getTimeInMillis();
		long end = ev.getDateEnd().getTimeInMillis();
		if (ev.allDay) {
			start = Math.floorDiv(start, DAY) * DAY;
			end = Math.max(Math.floorDiv(end, DAY) * DAY, start + DAY);
			ev.setEventTimezone("UTC");
		}
		return new long[] { start, Math.max(end, start) };
	}

	/** ORIGINAL_* columns of an exception of the master at the occurrence's start. */
	private static ContentValues exceptionValues(CalendarEvent master, long occurrence) {
		ContentValues values = new ContentValues();
		values.put(Events.ORIGINAL_ID, master.id);
		if (master.sync_id != null && master.sync_id.length() > 0)
			values.put(Events.ORIGINAL_SYNC_ID, master.sync_id);
		values.put(Events.ORIGINAL_INSTANCE_TIME, occurrence);
		values.put(Events.ORIGINAL_ALL_DAY, master.allDay ? 1 : 0);
		return values;
	}

	/**
	 * Ends a series before the occurrence: with COUNT the count becomes the occurrences before it,
	 * otherwise UNTIL is set just before it. Its exceptions from there on are deleted.
	 */
	private void endSeries(CalendarEvent master, long occurrence, int before) {
		String rule = master.rrule;
		if (master.ruleCount > 0) {
			rule = rulePart(rule, "COUNT", String.valueOf(before));
		} else {
			SimpleDateFormat format = new SimpleDateFormat(master.allDay ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'", Locale.US);
			format.setTimeZone(UTC);
			rule = rulePart(rule, "UNTIL", format.format(new java.util.Date(occurrence - (master.allDay ? DAY : 1000))));
		}
		ContentValues values = new ContentValues();
		values.put(Events.RRULE, rule);
		ContentResolver resolver = context.getContentResolver();
		try {
			resolver.update(Events.CONTENT_URI, values, Events._ID + "=?", new String[] { String.valueOf(master.id) });
			resolver.delete(Events.CONTENT_URI, Events.ORIGINAL_ID + "=? AND " + Events.ORIGINAL_INSTANCE_TIME + ">=?",
					new String[] { String.valueOf(master.id), String.valueOf(occurrence) });
		} catch (Exception e) {
			Log.e(TAG, "endSeries(): " + e.getMessage());
		}
	}

	/** The rule with the part key set to value (added if missing). */
	private static String rulePart(String rule, String key, String value) {
		StringBuilder sb = new StringBuilder();
		boolean found = false;
		for (String part : rule.split(";")) {
			if (part.length() == 0)
				continue;
			if (part.toUpperCase(Locale.US).startsWith(key + "=")) {
				part = key + "=" + value;
				found = true;
			}
			sb.append(sb.length() == 0 ? "" : ";").append(part);
		}
		if (!found)
			sb.append(sb.length() == 0 ? "" : ";").append(key).append('=').append(value);
		return sb.toString();
	}

	/** Deletes a row with its exceptions, reminders, properties and attendees. */
	private void deleteRow(CalendarEvent row) {
		ContentResolver resolver = context.getContentResolver();
		String[] args = { String.valueOf(row.id) };
		try {
			resolver.delete(Reminders.CONTENT_URI, Reminders.EVENT_ID + "=?", args);
			resolver.delete(Attendees.CONTENT_URI, Attendees.EVENT_ID + "=?", args);
			resolver.delete(syncAdapterUri(ExtendedProperties.CONTENT_URI, row.calendarRef.accountName, row.calendarRef.accountType),
					ExtendedProperties.EVENT_ID + "=?", args);
			resolver.delete(Events.CONTENT_URI, Events.ORIGINAL_ID + "=?", args);
			resolver.delete(Events.CONTENT_URI, Events._ID + "=?", args);
		} catch (Exception e) {
			Log.e(TAG, "deleteRow(): " + e.getMessage());
		}
	}

	/* ---- attendees ---- */

	/**
	 * The attendees of the event; never null.
	 */
	public ArrayList<Attendee> getAttendees(int eventId) {
		return getAttendees(eventId, null, true);
	}

	/**
	 * The attendees of the event, only the one with the e-mail address when it is not null, and
	 * without the organizer unless withOrganizer; never null.
	 */
	public ArrayList<Attendee> getAttendees(int eventId, String email, boolean withOrganizer) {
		ArrayList<Attendee> result = new ArrayList<Attendee>();
		String selection = Attendees.EVENT_ID + "=?" + (email != null ? " AND " + Attendees.ATTENDEE_EMAIL + "=?" : "");
		String[] args = (email != null) ? new String[] { String.valueOf(eventId), email } : new String[] { String.valueOf(eventId) };
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Attendees.CONTENT_URI, new String[] { Attendees._ID, Attendees.EVENT_ID,
					Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL, Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_RELATIONSHIP,
					Attendees.ATTENDEE_TYPE }, selection, args, null);
			while (c != null && c.moveToNext()) {
				if (!withOrganizer && c.getInt(5) == Attendees.RELATIONSHIP_ORGANIZER)
					continue;
				result.add(new Attendee(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3), c.getInt(4), c.getInt(5), c.getInt(6)));
			}
		} catch (Exception e) {
			Log.e(TAG, "getAttendees(): " + e.getMessage());
		} finally {
			if (c != null)
				c.close();
		}
		return result;
	}

	/**
	 * Saves an attendee of the event: the row with the same e-mail address is updated, otherwise
	 * one is added. first marks the entry of the own account (the organizer); the event is then
	 * marked as having attendee data.
	 */
	public void updateAttendee(Attendee attendee, CalendarEvent calEvent, boolean first) {
		if (calEvent.id < 0)
			return;
		ContentValues values = new ContentValues();
		values.put(Attendees.ATTENDEE_NAME, attendee.attendeeName);
		values.put(Attendees.ATTENDEE_EMAIL, attendee.attendeeEmail);
		values.put(Attendees.ATTENDEE_STATUS, attendee.attendeeStatus);
		values.put(Attendees.ATTENDEE_RELATIONSHIP, attendee.attendeeRelationship);
		values.put(Attendees.ATTENDEE_TYPE, attendee.attendeeType);
		ContentResolver resolver = context.getContentResolver();
		try {
			ArrayList<Attendee> existing = getAttendees(calEvent.id, attendee.attendeeEmail, true);
			if (existing.isEmpty()) {
				values.put(Attendees.EVENT_ID, calEvent.id);
				Uri uri = resolver.insert(Attendees.CONTENT_URI, values);
				attendee.id = Integer.parseInt(uri.getLastPathSegment());
			} else {
				attendee.id = existing.get(0).id;
				resolver.update(Attendees.CONTENT_URI, values, Attendees._ID + "=?", new String[] { String.valueOf(attendee.id) });
			}
			attendee.eventId = calEvent.id;
			if (first) {
				ContentValues event = new ContentValues();
				event.put(Events.HAS_ATTENDEE_DATA, 1);
				resolver.update(Events.CONTENT_URI, event, Events._ID + "=?", new String[] { String.valueOf(calEvent.id) });
			}
		} catch (Exception e) {
			Log.e(TAG, "updateAttendee(): " + e.getMessage());
		}
		mBroadCastEventChange = true;
	}

	/**
	 * Removes the attendee with the e-mail address from the event.
	 */
	public void deleteAttendee(String email, int eventId) {
		try {
			context.getContentResolver().delete(Attendees.CONTENT_URI, Attendees.EVENT_ID + "=? AND " + Attendees.ATTENDEE_EMAIL + "=?",
					new String[] { String.valueOf(eventId), email });
		} catch (Exception e) {
			Log.e(TAG, "deleteAttendee(): " + e.getMessage());
		}
		mBroadCastEventChange = true;
	}

	/* ==== E. tasks ==== */

	/**
	 * Reads the tasks of all task providers in the background; mTaskMap and the day maps get them
	 * on the UI thread and the main screen is redrawn.
	 */
	public void readTasks(final Context ctx) {
		final int generation = mGeneration;
		final TreeMap<Integer, CalendarReference> calendars = mCalendars;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<CalendarEvent> tasks = collectTasks(ctx, calendars);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (generation != mGeneration)
							return;
						applyTasks(tasks);
						if (context instanceof PersonalCalendarMain)
							((PersonalCalendarMain) context).invalidateView();
					}
				});
			}
		}, "readTasks").start();
	}

	/**
	 * Reads the tasks of all task providers into mTaskMap and the day maps on this thread.
	 */
	public void readTasksSynchron(Context ctx) {
		applyTasks(collectTasks(ctx, mCalendars));
	}

	/** Calendar tasks, Exchange tasks and those of the installed task apps. */
	private ArrayList<CalendarEvent> collectTasks(Context ctx, TreeMap<Integer, CalendarReference> calendars) {
		ArrayList<CalendarEvent> tasks = new ArrayList<CalendarEvent>();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(ExtendedProperties.CONTENT_URI, new String[] { ExtendedProperties.EVENT_ID },
					ExtendedProperties.NAME + "=?", new String[] { PROP_TASK_STATE }, null);
			while (c != null && c.moveToNext())
				ids.add(c.getInt(0));
		} catch (Exception e) {
			Log.e(TAG, "collectTasks(): " + e.getMessage());
		} finally {
			if (c != null)
				c.close();
		}
		TreeMap<Integer, CalendarReference> shown = new TreeMap<Integer, CalendarReference>();
		for (CalendarReference ref : calendars.values())
			if (ref.isSelected())
				shown.put(ref.id, ref);
		for (int i = 0; i < ids.size(); i += 500) {
			List<Integer> chunk = ids.subList(i, Math.min(ids.size(), i + 500));
			String[] args = new String[chunk.size()];
			for (int j = 0; j < args.length; j++)
				args[j] = String.valueOf(chunk.get(j));
			tasks.addAll(queryEvents(ctx, Events.DELETED + "=0 AND " + Events._ID + " IN (" + inClause(args.length) + ")", args, shown));
		}
		for (CalendarReference ref : exchangeRefs(ctx).values()) {
			try {
				tasks.addAll(ExchangeTasksService.readTasks(ctx, ref.accountKey, ref.accountKey, ref));
			} catch (Exception e) {
				Log.w(TAG, "collectTasks(): Exchange tasks not readable");
			}
		}
		if (Utils.isPackageInstalled(PERSONALTASKS, ctx))
			tasks.addAll(GoogleTasksService.readTasks(ctx, null, getGoogleTasksCalendarReference()));
		if (Utils.isPackageInstalled(OPENTASKS, ctx))
			tasks.addAll(OpenTasksService.readTasks(ctx, null, getOpenTasksCalendarReference()));
		return tasks;
	}

	private static String taskKey(CalendarEvent task) {
		return task.taskProvider + "#" + task.id;
	}

	private static HashMap<String, CalendarEvent> taskMap(List<CalendarEvent> tasks) {
		HashMap<String, CalendarEvent> map = new HashMap<String, CalendarEvent>();
		for (CalendarEvent task : tasks)
			map.put(taskKey(task), task);
		return map;
	}

	private void applyTasks(ArrayList<CalendarEvent> tasks) {
		removeWhere(mStore, new Matcher() {
			@Override
			public boolean matches(CalendarEvent ev) {
				return ev.isTask;
			}
		});
		mTaskMap = taskMap(tasks);
		for (Map.Entry<Long, Long> range : mStore.loaded.entrySet())
			for (CalendarEvent task : tasks)
				placeEvent(mStore, task, range.getKey(), range.getValue());
	}

	/** Puts a saved task into mTaskMap (a new map) and the day maps, replacing its former entries. */
	private void putTask(CalendarEvent task) {
		dropTask(task);
		HashMap<String, CalendarEvent> map = new HashMap<String, CalendarEvent>(mTaskMap);
		map.put(taskKey(task), task);
		mTaskMap = map;
		for (Map.Entry<Long, Long> range : mStore.loaded.entrySet())
			placeEvent(mStore, task, range.getKey(), range.getValue());
		mBroadCastEventChange = true;
	}

	private void dropTask(final CalendarEvent task) {
		final String key = taskKey(task);
		removeWhere(mStore, new Matcher() {
			@Override
			public boolean matches(CalendarEvent ev) {
				return ev == task || (ev.isTask && taskKey(ev).equals(key));
			}
		});
		HashMap<String, CalendarEvent> map = new HashMap<String, CalendarEvent>(mTaskMap);
		map.remove(key);
		mTaskMap = map;
		mBroadCastEventChange = true;
	}

	/** Saves a task of a task app (Google Tasks, OpenTasks); Exchange tasks have no writer. */
	private void writeTask(CalendarEvent task, boolean isNew) {
		if (task.taskProvider == CalendarEvent.TASK_PROVIDER_GOOGLE) {
			// the personal tasks app finds a task by its sync_id
			if (isNew)
				task.sync_id = UUID.randomUUID().toString();
			GoogleTasksService.updateTask(context, task, isNew);
		} else if (task.taskProvider == CalendarEvent.TASK_PROVIDER_OPENTASKS) {
			OpenTasksService.updateTask(context, task, isNew);
			if (isNew)
				task.sync_id = String.valueOf(task.id);
		} else {
			Log.w(TAG, "writeTask(): tasks of provider " + task.taskProvider + " cannot be written");
			return;
		}
		task.clearModifiedFlags();
		putTask(task);
	}

	/**
	 * The Exchange task account of the id (provider 1), null if unknown.
	 */
	public CalendarReference getCalendarTasksReference(int calendarId) {
		return exchangeRefs(context).get(calendarId);
	}

	/**
	 * The pseudo-calendar of the Google Tasks app (provider 2).
	 */
	public CalendarReference getGoogleTasksCalendarReference() {
		if (mGoogleTasksRef == null)
			mGoogleTasksRef = new CalendarReference(context, -99, "Google Tasks", true, true, Color.DKGRAY, "Google Tasks", 0, "",
					CalendarEvent.TASK_PROVIDER_GOOGLE);
		return mGoogleTasksRef;
	}

	/**
	 * The pseudo-calendar of the OpenTasks app (provider 3).
	 */
	public CalendarReference getOpenTasksCalendarReference() {
		if (mOpenTasksRef == null)
			mOpenTasksRef = new CalendarReference(context, -98, "OpenTasks", true, true, Color.DKGRAY, "OpenTasks", 0, "",
					CalendarEvent.TASK_PROVIDER_OPENTASKS);
		return mOpenTasksRef;
	}

	private TreeMap<Integer, CalendarReference> exchangeRefs(Context ctx) {
		if (mExchangeTasksRefs == null)
			mExchangeTasksRefs = readExchangeTasksRefs(ctx);
		return mExchangeTasksRefs;
	}

	/** One pseudo-calendar (provider 1) per account of the Exchange task groups, by account id. */
	private static TreeMap<Integer, CalendarReference> readExchangeTasksRefs(Context ctx) {
		TreeMap<Integer, CalendarReference> result = new TreeMap<Integer, CalendarReference>();
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(Uri.parse(getCalendarUriBase() + "/taskGroup"), null, null, null, null);
			while (c != null && c.moveToNext()) {
				int account = c.getInt(c.getColumnIndex("_accountId"));
				String name = c.getString(c.getColumnIndex("groupName"));
				if (!result.containsKey(account))
					result.put(account, new CalendarReference(ctx, account, name, true, true, Color.DKGRAY, name, account,
							"com.android.exchange", CalendarEvent.TASK_PROVIDER_EXCHANGE));
			}
		} catch (Exception e) {
			Log.d(TAG, "readExchangeTasksRefs(): no Exchange tasks");
		} finally {
			if (c != null)
				c.close();
		}
		return result;
	}

	/** Calendars that can hold tasks: editable shown calendars, Exchange task accounts, the installed task apps. */
	private static ArrayList<CalendarReference> tasksCalendars(Context ctx, Collection<CalendarReference> calendars,
			Collection<CalendarReference> exchange, CalendarReference google, CalendarReference openTasks) {
		ArrayList<CalendarReference> result = new ArrayList<CalendarReference>();
		for (CalendarReference ref : calendars)
			if (ref.isSelected() && ref.accessLevel >= Calendars.CAL_ACCESS_OVERRIDE)
				result.add(ref);
		result.addAll(exchange);
		if (Utils.isPackageInstalled(PERSONALTASKS, ctx))
			result.add(google);
		if (Utils.isPackageInstalled(OPENTASKS, ctx))
			result.add(openTasks);
		return result;
	}

	/**
	 * The calendars that can hold tasks (for the preference, which stores their toString()).
	 */
	public static ArrayList<CalendarReference> getTasksCalendars(Context ctx) {
		return tasksCalendars(ctx, getCalendars(ctx, false).values(), readExchangeTasksRefs(ctx).values(),
				new CalendarReference(ctx, -99, "Google Tasks", true, true, Color.DKGRAY, "Google Tasks", 0, "", CalendarEvent.TASK_PROVIDER_GOOGLE),
				new CalendarReference(ctx, -98, "OpenTasks", true, true, Color.DKGRAY, "OpenTasks", 0, "", CalendarEvent.TASK_PROVIDER_OPENTASKS));
	}

	/**
	 * Adapter over this instance's task calendars (the instances the get*Reference methods return).
	 */
	public ArrayAdapter<CalendarReference> createTasksCalendarArrayAdapter() {
		ArrayAdapter<CalendarReference> adapter = new ArrayAdapter<CalendarReference>(context, android.R.layout.simple_spinner_item,
				ownTasksCalendars());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	private ArrayList<CalendarReference> ownTasksCalendars() {
		return tasksCalendars(context, mCalendars.values(), exchangeRefs(context).values(), getGoogleTasksCalendarReference(),
				getOpenTasksCalendarReference());
	}

	/**
	 * The calendar for new tasks (preference default_tasksCalendar); the default calendar while
	 * none is set, null if the set one is gone.
	 */
	public CalendarReference getDefaultTasksCalendar() {
		if (mDefaultTasksCalendarName == null)
			return getDefaultCalendar();
		for (CalendarReference ref : ownTasksCalendars())
			if (ref.toString().equals(mDefaultTasksCalendarName))
				return ref;
		return null;
	}

	/**
	 * Sets the calendar for new tasks by its toString() text.
	 */
	public void setDefaultTasksCalendar(String name) {
		mDefaultTasksCalendarName = name;
	}

	/* ==== F. contact dates ==== */

	/**
	 * The birthdays, anniversaries and other dates of the contacts whose month (1-12) lies in
	 * [firstMonth, lastMonth], as yearly all-day events of the given pseudo-calendar. Their ids
	 * are the negative data row ids; with a known year they count their repeats (the age).
	 */
	public ArrayList<CalendarEvent> readContactsEvents(CalendarReference calRef, int firstMonth, int lastMonth) {
		ArrayList<CalendarEvent> result = new ArrayList<CalendarEvent>();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID,
					ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Event.START_DATE,
					ContactsContract.CommonDataKinds.Event.TYPE }, ContactsContract.Data.MIMETYPE + "=?",
					new String[] { ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE }, null);
			while (c != null && c.moveToNext()) {
				int[] date = parseContactDate(c.getString(3));
				if (date == null || date[1] < firstMonth || date[1] > lastMonth)
					continue;
				CalendarEvent ev = new CalendarEvent();
				ev.id = -c.getInt(0);
				ev.calendarRef = calRef;
				ev.title = nonNull(c.getString(2));
				ev.allDay = true;
				ev.setEventTimezone("UTC");
				Calendar utc = Calendar.getInstance(UTC);
				utc.clear();
				utc.set(date[0] > 0 ? date[0] : 2000, date[1] - 1, date[2]);
				ev.dtstart = utc.getTimeInMillis();
				ev.dtend = ev.dtstart + DAY;
				ev.dtstartOriginal = ev.dtstart;
				ev.dtendOriginal = ev.dtend;
				ev.allDayOriginal = true;
				ev.setRule("FREQ=YEARLY");
				ev.setRuleShowRepeats(date[0] > 0);
				int type = c.getInt(4);
				if (type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
					ev.titlePostfix = context.getString(R.string.birthday);
				else if (type == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY)
					ev.titlePostfix = context.getString(R.string.anniversary);
				ev.mContact = c.getLong(1);
				ev.persistent = false;
				ev.organizer = "";
				ev.clearModifiedFlags();
				result.add(ev);
			}
		} catch (Exception e) {
			Log.e(TAG, "readContactsEvents(): " + e.getMessage());
		} finally {
			if (c != null)
				c.close();
		}
		synchronized (sPhotoCache) {
			sPhotoCache.clear();
		}
		return result;
	}

	/** {year (0 if unknown), month 1-12, day} of a contact date: yyyy-MM-dd, --MM-dd or yyyyMMdd. */
	private static int[] parseContactDate(String date) {
		if (date == null)
			return null;
		try {
			if (date.startsWith("--"))
				return new int[] { 0, Integer.parseInt(date.substring(2, 4)), Integer.parseInt(date.substring(5, 7)) };
			if (date.length() >= 10 && date.charAt(4) == '-')
				return new int[] { Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7)),
						Integer.parseInt(date.substring(8, 10)) };
			if (date.length() == 8)
				return new int[] { Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)),
						Integer.parseInt(date.substring(6, 8)) };
		} catch (RuntimeException e) {
			Log.w(TAG, "parseContactDate(): unreadable " + date);
		}
		return null;
	}

	/**
	 * The pseudo-calendar of the contact dates (id -1). Its colour is mContactsEventColor while
	 * mUseContactEventsColor is set, grey otherwise, and follows changes of these fields.
	 */
	public CalendarReference getContactsCalendarReference() {
		if (mContactsRef == null) {
			mContactsRef = new CalendarReference(context, -1, context.getString(R.string.birthday), true, false, 0xff888888,
					"Contacts", 0, "", 0) {
				@Override
				public int getColor() {
					int color = mUseContactEventsColor ? mContactsEventColor : 0xff888888;
					return Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
				}
			};
		}
		return mContactsRef;
	}

	/**
	 * Takes all contact events out of the day maps.
	 */
	public void removeContactEvents() {
		mContactEvents = null;
		removeWhere(mStore, new Matcher() {
			@Override
			public boolean matches(CalendarEvent ev) {
				return ev.isContactEvent();
			}
		});
	}

	/**
	 * The photo of the contact of a contact event, null if it has none. Photos are cached.
	 */
	public Bitmap getContactPhoto(CalendarEvent calEvent) {
		long contact = calEvent.mContact;
		if (contact <= 0 || context == null)
			return null;
		synchronized (sPhotoCache) {
			if (sPhotoCache.containsKey(contact))
				return sPhotoCache.get(contact);
		}
		Bitmap photo = null;
		InputStream is = null;
		try {
			is = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact));
			if (is != null)
				photo = BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			Log.w(TAG, "getContactPhoto(): " + e.getMessage());
		} finally {
			close(is);
		}
		synchronized (sPhotoCache) {
			sPhotoCache.put(contact, photo);
		}
		return photo;
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				Log.w(TAG, "close(): " + e.getMessage());
			}
		}
	}

	/* ==== G. search, report, categories, stickers ==== */

	/**
	 * Searches the shown calendars in the background for events whose title, description or
	 * location contains the term, with their occurrences in [from, to). On the UI thread the hits
	 * are added to result and callback.update() is called; a newer search drops older results.
	 */
	public void searchEvents(final Context ctx, final TreeSet<CalendarEvent> result, final String term, final long from, final long to,
			final SearchView2 callback) {
		final int generation = ++mSearchGeneration;
		final TreeMap<Integer, CalendarReference> calendars = mCalendars;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<CalendarEvent> hits = findEvents(ctx, calendars, term, from, to);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (generation != mSearchGeneration)
							return;
						result.addAll(hits);
						if (callback != null)
							callback.update();
					}
				});
			}
		}, "searchEvents").start();
	}

	private ArrayList<CalendarEvent> findEvents(Context ctx, TreeMap<Integer, CalendarReference> calendars, String term, long from, long to) {
		ArrayList<CalendarEvent> hits = new ArrayList<CalendarEvent>();
		ArrayList<String> args = new ArrayList<String>();
		StringBuilder calIds = new StringBuilder();
		for (CalendarReference ref : calendars.values()) {
			if (ref.isSelected()) {
				calIds.append(calIds.length() == 0 ? "?" : ",?");
				args.add(String.valueOf(ref.id));
			}
		}
		if (calIds.length() == 0)
			return hits;
		String like = "%" + term + "%";
		args.addAll(Arrays.asList(like, like, like));
		ArrayList<CalendarEvent> rows = queryEvents(ctx, Events.DELETED + "=0 AND " + Events.CALENDAR_ID + " IN (" + calIds + ") AND ("
				+ Events.TITLE + " LIKE ? OR " + Events.DESCRIPTION + " LIKE ? OR " + Events.EVENT_LOCATION + " LIKE ?)",
				args.toArray(new String[0]), calendars);
		Store store = new Store();
		placeRows(store, rows, dayKey(from, false), Math.max(dayKey(to - 1, false) + DAY, dayKey(from, false) + DAY));
		for (ArrayList<CalendarEvent> list : store.start.values())
			for (CalendarEvent ev : list)
				if (ev.getdtstart() < to && ev.getdtend() > from)
					hits.add(ev);
		return hits;
	}

	/**
	 * Counts the events of the current year per month and category: count.get(month) and
	 * minutes.get(month) map a category name ("" for none) to the number of events and their
	 * minutes. Tasks and contact events are left out.
	 */
	public void createReport(ArrayList<HashMap<String, Integer>> count, ArrayList<HashMap<String, Integer>> minutes) {
		count.clear();
		minutes.clear();
		for (int i = 0; i < 12; i++) {
			count.add(new HashMap<String, Integer>());
			minutes.add(new HashMap<String, Integer>());
		}
		Calendar year = midnight(Calendar.getInstance());
		year.set(Calendar.DAY_OF_YEAR, 1);
		long start = year.getTimeInMillis();
		year.add(Calendar.YEAR, 1);
		Store store = new Store();
		load(context, store, mCalendars, dayKey(start, false), dayKey(year.getTimeInMillis(), false), null, null, null, null);
		Calendar utc = Calendar.getInstance(UTC);
		for (Map.Entry<Long, ArrayList<CalendarEvent>> day : store.start.entrySet()) {
			utc.setTimeInMillis(day.getKey());
			int month = utc.get(Calendar.MONTH);
			for (CalendarEvent ev : day.getValue()) {
				if (ev.isTask || ev.isContactEvent() || ev.isCancelled())
					continue;
				String category = (ev.getCategory() == null) ? "" : ev.getCategory();
				Integer n = count.get(month).get(category);
				count.get(month).put(category, (n == null ? 0 : n) + 1);
				Integer m = minutes.get(month).get(category);
				minutes.get(month).put(category, (m == null ? 0 : m) + (int) ((ev.getdtend() - ev.getdtstart()) / 60000));
			}
		}
	}

	/* ---- categories ---- */

	private void loadCategories() {
		mCategories = new TreeMap<String, Category>();
		SharedPreferences prefs = context.getSharedPreferences(PREF_CATEGORIES, 0);
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			if (isCategoryName(entry.getKey()) && entry.getValue() instanceof Integer) {
				String name = entry.getKey();
				Category category = new Category(name, (Integer) entry.getValue(), prefs.getBoolean(name + "_asBackground", false),
						prefs.getBoolean(name + "_hideEventTitle", false));
				setPresets(prefs, category);
				mCategories.put(name, category);
			}
		}
	}

	private static boolean isCategoryName(String key) {
		for (String suffix : CATEGORY_SUFFIXES)
			if (key.endsWith(suffix))
				return false;
		return true;
	}

	private static void setPresets(SharedPreferences prefs, Category category) {
		String name = category.name;
		String sticker;
		try {
			sticker = prefs.getString(name + "_defaultSticker", "-1");
		} catch (ClassCastException e) {
			sticker = String.valueOf(prefs.getInt(name + "_defaultSticker", -1));
		}
		category.setPresetValues(prefs.getBoolean(name + "_defaultTitleEnabled", false), prefs.getString(name + "_defaultTitle", name),
				prefs.getBoolean(name + "_defaultTimeEnabled", false), prefs.getBoolean(name + "_defaultAllDay", false),
				prefs.getString(name + "_defaultStartTime", "00:00"), prefs.getString(name + "_defaultEndTime", "00:00"), sticker,
				prefs.getInt(name + "_defaultStickerProvider", 0));
	}

	/**
	 * The categories by name.
	 */
	public Map<String, Category> getCategories() {
		return mCategories;
	}

	/**
	 * The category of the name, null for none.
	 */
	public Category getCategory(String name) {
		return (name == null || name.length() == 0) ? null : mCategories.get(name);
	}

	/**
	 * Adds a category or changes its colour and flags; a new one is shown by the filter.
	 */
	public void addCategory(Context ctx, String name, int color, boolean asBackground, boolean hideEventTitle) {
		ctx.getSharedPreferences(PREF_CATEGORIES, 0).edit().putInt(name, color).putBoolean(name + "_asBackground", asBackground)
				.putBoolean(name + "_hideEventTitle", hideEventTitle).commit();
		Category category = mCategories.get(name);
		if (category == null) {
			category = new Category(name, color, asBackground, hideEventTitle);
			setPresets(ctx.getSharedPreferences(PREF_CATEGORIES, 0), category);
			mCategories.put(name, category);
			if (!mFilterCategories.contains(name))
				mFilterCategories.add(name);
		} else {
			category.setColor(color, asBackground, hideEventTitle);
		}
	}

	/**
	 * Renames a category: its settings, the filter and the events carrying it.
	 */
	public void renameCategory(Context ctx, String oldName, String newName) {
		if (oldName.equals(newName) || newName.length() == 0)
			return;
		SharedPreferences prefs = ctx.getSharedPreferences(PREF_CATEGORIES, 0);
		SharedPreferences.Editor editor = prefs.edit();
		Map<String, ?> all = prefs.getAll();
		for (String suffix : concat("", CATEGORY_SUFFIXES)) {
			Object value = all.get(oldName + suffix);
			if (value == null)
				continue;
			putValue(editor, newName + suffix, value);
			editor.remove(oldName + suffix);
		}
		editor.commit();
		Category category = mCategories.remove(oldName);
		if (category != null) {
			category.name = newName;
			mCategories.put(newName, category);
		}
		int pos = mFilterCategories.indexOf(oldName);
		if (pos >= 0)
			mFilterCategories.set(pos, newName);

		ContentResolver resolver = ctx.getContentResolver();
		Cursor c = null;
		try {
			c = resolver.query(ExtendedProperties.CONTENT_URI, new String[] { ExtendedProperties._ID, ExtendedProperties.EVENT_ID },
					ExtendedProperties.NAME + "=? AND " + ExtendedProperties.VALUE + "=?", new String[] { PROP_CATEGORY, oldName }, null);
			while (c != null && c.moveToNext()) {
				CalendarEvent row = queryEvent(c.getInt(1));
				if (row == null)
					continue;
				ContentValues values = new ContentValues();
				values.put(ExtendedProperties.VALUE, newName);
				resolver.update(syncAdapterUri(ExtendedProperties.CONTENT_URI, row.calendarRef.accountName, row.calendarRef.accountType),
						values, ExtendedProperties._ID + "=?", new String[] { c.getString(0) });
			}
		} catch (Exception e) {
			Log.e(TAG, "renameCategory(): " + e.getMessage());
		} finally {
			if (c != null)
				c.close();
		}
		for (TreeMap<Long, ArrayList<CalendarEvent>> map : Arrays.asList(mStore.start, mStore.between, mStore.end))
			for (ArrayList<CalendarEvent> list : map.values())
				for (CalendarEvent ev : list)
					if (oldName.equals(ev.getCategory())) {
						ev.setCategory(newName);
						ev.categoryModified = false;
					}
		mBroadCastEventChange = true;
	}

	private static String[] concat(String first, String[] rest) {
		String[] result = new String[rest.length + 1];
		result[0] = first;
		System.arraycopy(rest, 0, result, 1, rest.length);
		return result;
	}

	private static void putValue(SharedPreferences.Editor editor, String key, Object value) {
		if (value instanceof Integer)
			editor.putInt(key, (Integer) value);
		else if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Long)
			editor.putLong(key, (Long) value);
		else if (value instanceof Float)
			editor.putFloat(key, (Float) value);
		else
			editor.putString(key, String.valueOf(value));
	}

	/**
	 * Deletes a category and its settings; events keep the name but lose its colour.
	 */
	public void deleteCategory(Context ctx, String name) {
		SharedPreferences.Editor editor = ctx.getSharedPreferences(PREF_CATEGORIES, 0).edit();
		for (String suffix : concat("", CATEGORY_SUFFIXES))
			editor.remove(name + suffix);
		editor.commit();
		mCategories.remove(name);
		mFilterCategories.remove(name);
	}

	/**
	 * Reads the presets of the category again from its settings.
	 */
	public void actualizeCategory(Context ctx, String name) {
		Category category = mCategories.get(name);
		if (category != null)
			setPresets(ctx.getSharedPreferences(PREF_CATEGORIES, 0), category);
	}

	/**
	 * Writes the category settings to PersonalCalendar/categories.json on the external storage.
	 */
	public boolean exportCategories(Context ctx) {
		Writer writer = null;
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, ?> entry : ctx.getSharedPreferences(PREF_CATEGORIES, 0).getAll().entrySet()) {
				JSONObject value = new JSONObject();
				value.put("type", entry.getValue().getClass().getSimpleName());
				value.put("value", entry.getValue());
				json.put(entry.getKey(), value);
			}
			writer = new FileWriter(new File(exportDir(), "categories.json"));
			writer.write(json.toString(1));
			return true;
		} catch (Exception e) {
			Log.e(TAG, "exportCategories(): " + e.getMessage());
			return false;
		} finally {
			close(writer);
		}
	}

	/**
	 * Reads the category settings written by exportCategories and adds them.
	 */
	public boolean importCategories(Context ctx) {
		try {
			JSONObject json = new JSONObject(readFile(new File(exportDir(), "categories.json")));
			SharedPreferences.Editor editor = ctx.getSharedPreferences(PREF_CATEGORIES, 0).edit();
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				JSONObject value = json.getJSONObject(key);
				String type = value.getString("type");
				if (type.equals("Integer"))
					editor.putInt(key, value.getInt("value"));
				else if (type.equals("Boolean"))
					editor.putBoolean(key, value.getBoolean("value"));
				else if (type.equals("Long"))
					editor.putLong(key, value.getLong("value"));
				else
					editor.putString(key, value.getString("value"));
			}
			editor.commit();
		} catch (Exception e) {
			Log.e(TAG, "importCategories(): " + e.getMessage());
			return false;
		}
		loadCategories();
		for (String name : mCategories.keySet())
			if (!mFilterCategories.contains(name))
				mFilterCategories.add(name);
		return true;
	}

	private static File exportDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), EXPORT_DIR);
		dir.mkdirs();
		return dir;
	}

	private static String readFile(File file) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = reader.readLine()) != null)
				sb.append(line).append('\n');
		} finally {
			reader.close();
		}
		return sb.toString();
	}

	/* ---- stickers ---- */

	private static File stickerDir(Context ctx) {
		return ctx.getDir("stickers", Context.MODE_PRIVATE);
	}

	/** Fills mStickerMapImported from the sticker folder. */
	private static void loadStickers(Context ctx) {
		HashMap<String, Sticker> map = new HashMap<String, Sticker>();
		File[] files = stickerDir(ctx).listFiles();
		if (files != null) {
			for (File file : files) {
				int pos = file.getName().indexOf('_');
				try {
					int id = Integer.parseInt(file.getName().substring(0, pos));
					map.put(String.valueOf(id), new Sticker(id, Sticker.OWNER_IMPORTED, file.getName().substring(pos + 1), file.getPath(), null, null));
				} catch (RuntimeException e) {
					Log.w(TAG, "loadStickers(): foreign file " + file.getName());
				}
			}
		}
		mStickerMapImported = map;
	}

	/**
	 * Copies the image files (below 100 kB) into the sticker folder; returns how many.
	 */
	public static int importSticker(Context ctx, ArrayList<String> paths) {
		loadStickers(ctx);
		int next = 0;
		for (Sticker sticker : mStickerMapImported.values())
			next = Math.max(next, sticker.id + 1);
		int count = 0;
		for (String path : paths) {
			File source = new File(path);
			if (!source.isFile() || source.length() >= 100000)
				continue;
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(source);
				out = new FileOutputStream(new File(stickerDir(ctx), next + "_" + source.getName()));
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
				next++;
				count++;
			} catch (IOException e) {
				Log.e(TAG, "importSticker(): " + e.getMessage());
			} finally {
				close(in);
				close(out);
			}
		}
		loadStickers(ctx);
		return count;
	}

	/**
	 * Shows the imported stickers; the one tapped is deleted.
	 */
	public static void deleteSticker(final Context ctx) {
		loadStickers(ctx);
		GridView grid = new GridView(ctx);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setColumnWidth((int) (56 * ctx.getResources().getDisplayMetrics().density));
		grid.setAdapter(new StickerAdapter(ctx, Sticker.OWNER_IMPORTED));
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setTitle(R.string.delete_sticker)
				.setNegativeButton(android.R.string.cancel, null);
		if (mStickerMapImported.isEmpty())
			builder.setMessage(R.string.noSticker);
		else
			builder.setView(grid);
		final AlertDialog dialog = builder.create();
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Sticker sticker = (Sticker) parent.getAdapter().getItem(position);
				if (!new File(sticker.filepath).delete())
					Log.w(TAG, "deleteSticker(): not deleted " + sticker.filepath);
				loadStickers(ctx);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/* ==== H. import, export, encryption ==== */

	/**
	 * Imports the VEVENTs of an iCalendar text into the calendar (exceptions, RECURRENCE-ID,
	 * become exceptions of their imported series) and reports the progress through the handler.
	 * Returns the number of events saved.
	 */
	public int parseICS(String content, CalendarReference calRef, ProgressBar progressBar, Handler handler) {
		ArrayList<ArrayList<String[]>> events = readVEvents(content);
		Collections.sort(events, new Comparator<ArrayList<String[]>>() {
			@Override
			public int compare(ArrayList<String[]> a, ArrayList<String[]> b) {
				return (property(a, "RECURRENCE-ID") == null ? 0 : 1) - (property(b, "RECURRENCE-ID") == null ? 0 : 1);
			}
		});
		HashMap<String, CalendarEvent> byUid = new HashMap<String, CalendarEvent>();
		int count = 0;
		for (int i = 0; i < events.size(); i++) {
			ArrayList<String[]> props = events.get(i);
			CalendarEvent ev = eventFromIcs(props, calRef);
			if (ev != null) {
				String[] uid = property(props, "UID");
				String[] recurrence = property(props, "RECURRENCE-ID");
				CalendarEvent master = (uid == null) ? null : byUid.get(uid[2]);
				ContentValues extra = null;
				if (recurrence != null && master != null)
					extra = exceptionValues(master, CalendarEvent.parseDateTime(recurrence[2], icsZone(recurrence, master.allDay)));
				if (insertRow(ev, ev.getdtstart(), ev.getdtend(), extra) >= 0) {
					count++;
					if (uid != null && recurrence == null)
						byUid.put(uid[2], ev);
				}
			}
			showProgress(progressBar, handler, i + 1, events.size());
		}
		Log.d(TAG, "parseICS(): " + count + " of " + events.size() + " events imported");
		if (count > 0)
			reloadDays();
		return count;
	}

	/**
	 * Imports the calendar parts (text/calendar, also base64 or quoted-printable) of a mail like
	 * parseICS. Returns the number of events saved.
	 */
	public int parseEML(String content, CalendarReference calRef, ProgressBar progressBar, Handler handler) {
		int count = 0;
		for (String calendar : calendarParts(content))
			count += parseICS(calendar, calRef, progressBar, handler);
		return count;
	}

	private static void showProgress(final ProgressBar progressBar, Handler handler, final int done, final int total) {
		if (progressBar == null || handler == null)
			return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressBar.setMax(total);
				progressBar.setProgress(done);
			}
		});
	}

	/** The VEVENTs of an iCalendar text, each a list of {name, parameters, value}; alarm lines get the name "VALARM:&lt;name&gt;". */
	private static ArrayList<ArrayList<String[]>> readVEvents(String content) {
		ArrayList<ArrayList<String[]>> events = new ArrayList<ArrayList<String[]>>();
		String text = content.replace("\r\n", "\n").replace("\r", "\n").replace("\n ", "").replace("\n\t", "");
		ArrayList<String[]> current = null;
		boolean inAlarm = false;
		for (String line : text.split("\n")) {
			int colon = -1;
			boolean quoted = false;
			for (int i = 0; i < line.length() && colon < 0; i++) {
				if (line.charAt(i) == '"')
					quoted = !quoted;
				else if (line.charAt(i) == ':' && !quoted)
					colon = i;
			}
			if (colon < 0)
				continue;
			String head = line.substring(0, colon);
			String value = line.substring(colon + 1);
			int semicolon = head.indexOf(';');
			String name = (semicolon < 0 ? head : head.substring(0, semicolon)).trim().toUpperCase(Locale.US);
			String params = (semicolon < 0) ? "" : head.substring(semicolon + 1);
			if (name.equals("BEGIN") && value.trim().equalsIgnoreCase("VEVENT")) {
				current = new ArrayList<String[]>();
			} else if (name.equals("END") && value.trim().equalsIgnoreCase("VEVENT")) {
				if (current != null)
					events.add(current);
				current = null;
			} else if (current != null && (name.equals("BEGIN") || name.equals("END")) && value.trim().equalsIgnoreCase("VALARM")) {
				inAlarm = name.equals("BEGIN");
			} else if (current != null) {
				current.add(new String[] { inAlarm ? "VALARM:" + name : name, params, value.trim() });
			}
		}
		return events;
	}

	private static String[] property(ArrayList<String[]> props, String name) {
		for (String[] prop : props)
			if (prop[0].equals(name))
				return prop;
		return null;
	}

	private static boolean isDate(String[] prop) {
		return prop[1].toUpperCase(Locale.US).contains("VALUE=DATE") && !prop[1].toUpperCase(Locale.US).contains("VALUE=DATE-TIME")
				|| prop[2].length() == 8;
	}

	/** Zone of a date property: UTC for dates, its TZID if known, else the device's. */
	private static TimeZone icsZone(String[] prop, boolean allDay) {
		if (allDay || isDate(prop))
			return UTC;
		for (String param : prop[1].split(";")) {
			if (param.toUpperCase(Locale.US).startsWith("TZID=")) {
				String id = param.substring(5).replace("\"", "");
				TimeZone tz = TimeZone.getTimeZone(id);
				if (tz.getID().equals(id))
					return tz;
			}
		}
		return TimeZone.getDefault();
	}

	private CalendarEvent eventFromIcs(ArrayList<String[]> props, CalendarReference calRef) {
		String[] dtstart = property(props, "DTSTART");
		if (dtstart == null)
			return null;
		boolean allDay = isDate(dtstart);
		TimeZone tz = icsZone(dtstart, allDay);
		long start = CalendarEvent.parseDateTime(dtstart[2], tz);
		if (start == Long.MIN_VALUE)
			return null;
		long end = allDay ? start + DAY : start;
		String[] dtend = property(props, "DTEND");
		String[] duration = property(props, "DURATION");
		if (dtend != null && CalendarEvent.parseDateTime(dtend[2], icsZone(dtend, allDay)) != Long.MIN_VALUE)
			end = CalendarEvent.parseDateTime(dtend[2], icsZone(dtend, allDay));
		else if (duration != null)
			end = start + CalendarEvent.parseDurationString(duration[2]);

		CalendarEvent ev = new CalendarEvent();
		ev.calendarRef = calRef;
		ev.allDay = allDay;
		ev.setEventTimezone(allDay ? "UTC" : tz.getID());
		ev.dtstart = start;
		ev.dtend = Math.max(start, end);
		ev.organizer = calRef.ownerAccount;
		for (String[] prop : props) {
			String value = prop[2];
			if (prop[0].equals("SUMMARY"))
				ev.title = unescape(value);
			else if (prop[0].equals("DESCRIPTION"))
				ev.setDescription(unescape(value));
			else if (prop[0].equals("LOCATION"))
				ev.setEventLocation(unescape(value));
			else if (prop[0].equals("RRULE"))
				ev.setRule(value);
			else if (prop[0].equals("EXDATE")) {
				for (String date : value.split(",")) {
					long t = CalendarEvent.parseDateTime(date.trim(), icsZone(prop, allDay));
					if (t != Long.MIN_VALUE)
						ev.addExdate(t, CalendarEvent.DELETED_OCCURRENCE);
				}
			} else if (prop[0].equals("STATUS")) {
				if (value.equalsIgnoreCase("CANCELLED"))
					ev.setStatus(Events.STATUS_CANCELED);
				else if (value.equalsIgnoreCase("CONFIRMED"))
					ev.setStatus(Events.STATUS_CONFIRMED);
				else if (value.equalsIgnoreCase("TENTATIVE"))
					ev.setStatus(Events.STATUS_TENTATIVE);
			} else if (prop[0].equals("TRANSP") && value.equalsIgnoreCase("TRANSPARENT")) {
				ev.setAvailability(Events.AVAILABILITY_FREE);
			} else if (prop[0].equals("CLASS")) {
				if (value.equalsIgnoreCase("PRIVATE"))
					ev.accessLevel = Events.ACCESS_PRIVATE;
				else if (value.equalsIgnoreCase("CONFIDENTIAL"))
					ev.accessLevel = Events.ACCESS_CONFIDENTIAL;
				else if (value.equalsIgnoreCase("PUBLIC"))
					ev.accessLevel = Events.ACCESS_PUBLIC;
			} else if (prop[0].equals("CATEGORIES")) {
				ev.setCategory(unescape(value.split("(?<!\\\\),")[0]));
			} else if (prop[0].equals("VALARM:TRIGGER") && value.startsWith("-P")) {
				ev.addReminder(new Reminder((int) (-CalendarEvent.parseDurationString(value) / 60000), Reminder.DISPLAY));
			}
		}
		return ev;
	}

	private static String unescape(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '\\' && i + 1 < text.length()) {
				char next = text.charAt(++i);
				sb.append(next == 'n' || next == 'N' ? '\n' : next);
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r", "").replace("\n", "\\n");
	}

	/** The iCalendar texts of a MIME mail: its text/calendar or application/ics parts, decoded. */
	private static ArrayList<String> calendarParts(String mail) {
		ArrayList<String> result = new ArrayList<String>();
		String text = mail.replace("\r\n", "\n");
		ArrayList<String> parts = new ArrayList<String>();
		parts.add(text);
		java.util.regex.Matcher boundary = java.util.regex.Pattern.compile("boundary=\"?([^\";\\n]+)\"?",
				java.util.regex.Pattern.CASE_INSENSITIVE).matcher(text);
		while (boundary.find()) {
			ArrayList<String> split = new ArrayList<String>();
			for (String part : parts)
				split.addAll(Arrays.asList(part.split(java.util.regex.Pattern.quote("--" + boundary.group(1).trim()))));
			parts = split;
		}
		for (String part : parts) {
			int pos = part.indexOf("\n\n");
			if (pos < 0)
				continue;
			String headers = part.substring(0, pos).toLowerCase(Locale.US);
			String body = part.substring(pos + 2);
			if (!headers.contains("text/calendar") && !headers.contains("application/ics"))
				continue;
			try {
				if (headers.contains("content-transfer-encoding: base64"))
					body = new String(Base64.decode(body.replaceAll("\\s", ""), Base64.DEFAULT), "UTF-8");
				else if (headers.contains("content-transfer-encoding: quoted-printable"))
					body = decodeQuotedPrintable(body);
				result.add(body);
			} catch (Exception e) {
				Log.w(TAG, "calendarParts(): undecodable part");
			}
		}
		if (result.isEmpty() && text.contains("BEGIN:VCALENDAR"))
			result.add(text.substring(text.indexOf("BEGIN:VCALENDAR")));
		return result;
	}

	private static String decodeQuotedPrintable(String text) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String joined = text.replace("=\n", "");
		for (int i = 0; i < joined.length(); i++) {
			char ch = joined.charAt(i);
			if (ch == '=' && i + 2 < joined.length()) {
				out.write(Integer.parseInt(joined.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				out.write(String.valueOf(ch).getBytes("UTF-8"));
			}
		}
		return out.toString("UTF-8");
	}

	/**
	 * Writes the events of the calendars as iCalendar to PersonalCalendar/events.ics on the
	 * external storage.
	 */
	public static void exportICS(Context ctx, TreeMap<Integer, CalendarReference> calendars) {
		StringBuilder sb = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//de.meldaza.personalcalendar//EN\r\n");
		for (CalendarReference ref : calendars.values())
			for (CalendarEvent ev : queryEvents(ctx, Events.DELETED + "=0 AND " + Events.CALENDAR_ID + "=?",
					new String[] { String.valueOf(ref.id) }, calendars))
				appendVEvent(sb, ev);
		sb.append("END:VCALENDAR\r\n");
		Writer writer = null;
		try {
			writer = new FileWriter(new File(exportDir(), "events.ics"));
			writer.write(sb.toString());
		} catch (IOException e) {
			Log.e(TAG, "exportICS(): " + e.getMessage());
		} finally {
			close(writer);
		}
	}

	private static void appendVEvent(StringBuilder sb, CalendarEvent ev) {
		int uid = (ev.isExdate() && ev.originalId >= 0) ? ev.originalId : ev.id;
		sb.append("BEGIN:VEVENT\r\nUID:").append(uid).append('-').append(ev.calendarRef.id).append("@de.meldaza.personalcalendar\r\n");
		sb.append("DTSTAMP").append(icsTime(System.currentTimeMillis(), false)).append("\r\n");
		sb.append("DTSTART").append(icsTime(ev.getdtstart(), ev.allDay)).append("\r\n");
		sb.append("DTEND").append(icsTime(ev.getdtend(), ev.allDay)).append("\r\n");
		if (ev.getRuleActivated()) {
			sb.append("RRULE:").append(ev.rrule).append("\r\n");
			if (ev.hasExdates()) {
				StringBuilder dates = new StringBuilder();
				for (Long date : ev.getExdateList())
					dates.append(dates.length() == 0 ? "" : ",").append(icsTime(date, ev.allDay).substring(ev.allDay ? 12 : 1));
				sb.append(ev.allDay ? "EXDATE;VALUE=DATE:" : "EXDATE:").append(dates).append("\r\n");
			}
		}
		if (ev.isExdate())
			sb.append("RECURRENCE-ID").append(icsTime(ev.originalInstanceTime, ev.allDay)).append("\r\n");
		sb.append("SUMMARY:").append(escape(ev.title)).append("\r\n");
		if (ev.getDescription().length() > 0)
			sb.append("DESCRIPTION:").append(escape(ev.getDescription())).append("\r\n");
		if (ev.getEventLocation().length() > 0)
			sb.append("LOCATION:").append(escape(ev.getEventLocation())).append("\r\n");
		if (ev.isCancelled())
			sb.append("STATUS:CANCELLED\r\n");
		if (ev.getAvailability() == Events.AVAILABILITY_FREE)
			sb.append("TRANSP:TRANSPARENT\r\n");
		if (ev.getCategory() != null && ev.getCategory().length() > 0)
			sb.append("CATEGORIES:").append(escape(ev.getCategory())).append("\r\n");
		if (ev.hasReminder())
			for (Reminder reminder : ev.getReminderList())
				sb.append("BEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER:-PT").append(reminder.minutes).append("M\r\nDESCRIPTION:")
						.append(escape(ev.title)).append("\r\nEND:VALARM\r\n");
		sb.append("END:VEVENT\r\n");
	}

	/** ";VALUE=DATE:yyyyMMdd" for all-day values, ":yyyyMMdd'T'HHmmss'Z'" otherwise. */
	private static String icsTime(long time, boolean allDay) {
		SimpleDateFormat format = new SimpleDateFormat(allDay ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'", Locale.US);
		format.setTimeZone(UTC);
		return (allDay ? ";VALUE=DATE:" : ":") + format.format(new java.util.Date(time));
	}

	/* ---- CSV ---- */

	/**
	 * Writes PersonalCalendar/template.csv on the external storage: the column line and a
	 * commented example line (lines starting with # are skipped on import).
	 */
	public static void createCSVTemplate() {
		Writer writer = null;
		try {
			writer = new FileWriter(new File(exportDir(), CSV_TEMPLATE));
			writer.write(CSV_HEADER + "\n# Example: \"Team meeting\",2025-01-31,10:00,2025-01-31,11:30,no,\"Room 1\",\"Agenda, minutes\",Work\n");
		} catch (IOException e) {
			Log.e(TAG, "createCSVTemplate(): " + e.getMessage());
		} finally {
			close(writer);
		}
	}

	/**
	 * Imports the events of PersonalCalendar/template.csv into the default calendar; returns how
	 * many.
	 */
	public int importFromCSVTemplate() {
		return importFromCSV(new File(exportDir(), CSV_TEMPLATE));
	}

	/**
	 * Imports the events of a CSV file into the default calendar; returns how many. The first line
	 * names the columns (those of the template; also Subject, Start Date, All day event,
	 * Categories). Separator ',' or ';', fields may be quoted; dates yyyy-MM-dd, dd.MM.yyyy or
	 * MM/dd/yyyy, times HH:mm.
	 */
	public int importFromCSV(File file) {
		CalendarReference calRef = getDefaultCalendar();
		String[] lines;
		try {
			lines = readFile(file).replace("\uFEFF", "").split("\n");
		} catch (IOException e) {
			Log.e(TAG, "importFromCSV(): " + e.getMessage());
			return 0;
		}
		if (calRef == null || lines.length < 2)
			return 0;
		char separator = (lines[0].split(";").length > lines[0].split(",").length) ? ';' : ',';
		HashMap<String, Integer> columns = new HashMap<String, Integer>();
		String[] header = splitCsv(lines[0], separator);
		for (int i = 0; i < header.length; i++)
			columns.put(header[i].toLowerCase(Locale.US).replace(" ", ""), i);
		int count = 0;
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			String[] fields = splitCsv(line, separator);
			Calendar start = csvDate(field(fields, columns, "startdate"), field(fields, columns, "starttime"));
			if (start == null)
				continue;
			String endDate = field(fields, columns, "enddate");
			Calendar end = csvDate(endDate.length() > 0 ? endDate : field(fields, columns, "startdate"), field(fields, columns, "endtime"));
			String allDayText = field(fields, columns, "allday") + field(fields, columns, "alldayevent");
			boolean allDay = allDayText.matches("(?i)(true|yes|1|x|ja|wahr).*") || field(fields, columns, "starttime").length() == 0;
			CalendarEvent ev = new CalendarEvent();
			ev.calendarRef = calRef;
			ev.organizer = calRef.ownerAccount;
			ev.title = field(fields, columns, "title") + field(fields, columns, "subject");
			ev.setEventLocation(field(fields, columns, "location"));
			ev.setDescription(field(fields, columns, "description"));
			String category = field(fields, columns, "category") + field(fields, columns, "categories");
			if (category.length() > 0)
				ev.setCategory(category);
			ev.allDay = allDay;
			long begin;
			long finish;
			if (allDay) {
				ev.setEventTimezone("UTC");
				begin = dayKey(start);
				finish = Math.max(dayKey(end == null ? start : end) + DAY, begin + DAY);
			} else {
				ev.setEventTimezone(TimeZone.getDefault().getID());
				begin = start.getTimeInMillis();
				finish = (end == null || end.getTimeInMillis() <= begin) ? begin + 3600000L : end.getTimeInMillis();
			}
			if (insertRow(ev, begin, finish, null) >= 0)
				count++;
		}
		Log.d(TAG, "importFromCSV(): " + count + " events imported");
		if (count > 0)
			reloadDays();
		return count;
	}

	private static String field(String[] fields, HashMap<String, Integer> columns, String name) {
		Integer pos = columns.get(name);
		return (pos == null || pos >= fields.length) ? "" : fields[pos].trim();
	}

	/** Splits a CSV line; fields may be quoted, with "" for a quote inside. */
	private static String[] splitCsv(String line, char separator) {
		ArrayList<String> fields = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (ch == '"') {
				if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					sb.append('"');
					i++;
				} else {
					quoted = !quoted;
				}
			} else if (ch == separator && !quoted) {
				fields.add(sb.toString());
				sb.setLength(0);
			} else if (ch != '\r') {
				sb.append(ch);
			}
		}
		fields.add(sb.toString());
		return fields.toArray(new String[0]);
	}

	/** Date and (optional) time of a CSV line in the device's zone; null if the date is unreadable. */
	private static Calendar csvDate(String date, String time) {
		for (String pattern : new String[] { "yyyy-MM-dd", "dd.MM.yyyy", "MM/dd/yyyy" }) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			try {
				Calendar cal = Calendar.getInstance();
				cal.setTime(format.parse(date));
				for (String timePattern : new String[] { "HH:mm:ss", "HH:mm", "h:mm a" }) {
					try {
						Calendar t = Calendar.getInstance();
						t.setTime(new SimpleDateFormat(timePattern, Locale.US).parse(time));
						cal.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
						cal.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
						break;
					} catch (ParseException e) {
						// next pattern
					}
				}
				return cal;
			} catch (ParseException e) {
				// next pattern
			}
		}
		return null;
	}

	/* ---- OpenPGP ---- */

	/**
	 * The process's connection to the OpenPGP service (OpenKeychain), bound on first use.
	 */
	public static OpenPgpServiceConnection getOpenPgpServiceConnection(Context ctx) {
		if (sPgpConnection == null) {
			sPgpConnection = new OpenPgpServiceConnection(ctx.getApplicationContext(), OPENKEYCHAIN);
			sPgpConnection.bindToService();
		}
		return sPgpConnection;
	}

	/** Encrypts (ASCII armoured, for the calendar's PGP account) or decrypts a text; null on failure. */
	private static String pgp(Context ctx, CalendarReference calRef, String text, boolean encrypt) {
		if (calRef.getPGPAccount() == null || !Utils.isPackageInstalled(OPENKEYCHAIN, ctx))
			return null;
		try {
			OpenPgpApi api = new OpenPgpApi(ctx, getOpenPgpServiceConnection(ctx).getService());
			Intent data = new Intent(encrypt ? "org.openintents.openpgp.action.ENCRYPT" : "org.openintents.openpgp.action.DECRYPT_VERIFY");
			data.putExtra("account_name", calRef.getPGPAccount());
			if (encrypt)
				data.putExtra("user_ids", new String[] { calRef.getPGPAccount() });
			else if (calRef.getPGPPasswd() != null)
				data.putExtra("passphrase", calRef.getPGPPasswd());
			data.putExtra("ascii_armor", true);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			Intent result = api.executeApi(data, new ByteArrayInputStream(text.getBytes("UTF-8")), os);
			if (result != null && result.getIntExtra("result_code", 0) == 1)
				return os.toString("UTF-8");
		} catch (Exception e) {
			Log.w(TAG, "pgp(): " + e.getMessage());
		}
		return null;
	}

	/** Decrypts the armoured texts of an event of an encrypted calendar and marks it encrypted. */
	private static void decrypt(Context ctx, CalendarEvent ev) {
		String title = ev.title.startsWith(PGP_HEADER) ? pgp(ctx, ev.calendarRef, ev.title, false) : null;
		String description = ev.getDescription().startsWith(PGP_HEADER) ? pgp(ctx, ev.calendarRef, ev.getDescription(), false) : null;
		String location = ev.getEventLocation().startsWith(PGP_HEADER) ? pgp(ctx, ev.calendarRef, ev.getEventLocation(), false) : null;
		if (title != null)
			ev.title = title;
		if (description != null)
			ev.setDescription(description);
		if (location != null)
			ev.setEventLocation(location);
		if (title != null || description != null || location != null)
			ev.setEncrypted(true);
	}

	/* ==== repeat rules ==== */

	private static final String[] WEEKDAYS = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

	/**
	 * Starts of the occurrences of a repeating event in [from, to), each with its number in the
	 * series ({start, number}); the event's own start is the first. Handles FREQ (DAILY, WEEKLY,
	 * MONTHLY, YEARLY), INTERVAL, COUNT, UNTIL, BYDAY (with positions), BYMONTHDAY, BYMONTH,
	 * BYSETPOS and WKST in the event's zone. Exclusion dates are not applied (COUNT counts them).
	 */
	static ArrayList<long[]> expandRule(CalendarEvent ev, long from, long to) {
		ArrayList<long[]> result = new ArrayList<long[]>();
		long dtstart = ev.getdtstart();
		long until = untilTime(ev);
		int count = ev.ruleCount;
		if (dtstart >= from && dtstart < to && dtstart <= until)
			result.add(new long[] { dtstart, 1 });
		String freq = ev.ruleFreq;
		if (!freq.equals("DAILY") && !freq.equals("WEEKLY") && !freq.equals("MONTHLY") && !freq.equals("YEARLY"))
			return result;

		TimeZone tz = ev.allDay ? UTC : ev.getEventTimezone();
		Calendar local = Calendar.getInstance(tz);
		local.setTimeInMillis(dtstart);
		int hour = local.get(Calendar.HOUR_OF_DAY);
		int minute = local.get(Calendar.MINUTE);
		int second = local.get(Calendar.SECOND);
		int interval = Math.max(1, ev.ruleInterval);
		int[][] byDay = parseByDay(ev.ruleByWeekDay);
		int[] byMonthDay = parseInts(ev.ruleByMonthDay);
		int[] byMonth = parseInts(ev.ruleByMonth);
		int weekStart = Math.max(0, Arrays.asList(WEEKDAYS).indexOf(ev.ruleWeekStart)) + 1;
		if (ev.ruleWeekStart == null || ev.ruleWeekStart.length() == 0)
			weekStart = Calendar.MONDAY;

		// the period (day, week, month or year) containing the start, as a UTC date
		Calendar period = Calendar.getInstance(UTC);
		period.clear();
		period.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
		int startDay = period.get(Calendar.DAY_OF_MONTH);
		int startMonth = period.get(Calendar.MONTH) + 1;
		int startWeekday = period.get(Calendar.DAY_OF_WEEK);
		if (freq.equals("WEEKLY"))
			period.add(Calendar.DAY_OF_MONTH, -((startWeekday - weekStart + 7) % 7));
		else if (freq.equals("MONTHLY"))
			period.set(Calendar.DAY_OF_MONTH, 1);
		else if (freq.equals("YEARLY"))
			period.set(Calendar.DAY_OF_YEAR, 1);

		int number = 1;
		Calendar day = Calendar.getInstance(UTC);
		for (int p = 0; p < 100000 && period.get(Calendar.YEAR) <= 2200; p++) {
			ArrayList<Long> dates = new ArrayList<Long>();
			int year = period.get(Calendar.YEAR);
			int month = period.get(Calendar.MONTH) + 1;
			if (freq.equals("DAILY")) {
				if (contains(byMonth, month, true) && matchesMonthDay(byMonthDay, period) && matchesWeekday(byDay, period))
					dates.add(period.getTimeInMillis());
			} else if (freq.equals("WEEKLY")) {
				day.setTimeInMillis(period.getTimeInMillis());
				for (int i = 0; i < 7; i++) {
					boolean weekday = (byDay.length == 0) ? day.get(Calendar.DAY_OF_WEEK) == startWeekday : matchesWeekday(byDay, day);
					if (weekday && contains(byMonth, day.get(Calendar.MONTH) + 1, true))
						dates.add(day.getTimeInMillis());
					day.add(Calendar.DAY_OF_MONTH, 1);
				}
			} else if (freq.equals("MONTHLY")) {
				if (contains(byMonth, month, true))
					monthDates(dates, year, month, byDay, byMonthDay, startDay);
			} else {
				if (byMonth.length > 0) {
					for (int m : byMonth)
						monthDates(dates, year, m, byDay, byMonthDay, startDay);
				} else if (byDay.length > 0 && byMonthDay.length == 0) {
					for (int m = 1; m <= 12; m++)
						monthDates(dates, year, m, yearlyOrdinalsRemoved(byDay), byMonthDay, startDay);
					dates = applyYearOrdinals(dates, byDay);
				} else {
					monthDates(dates, year, startMonth, byDay, byMonthDay, startDay);
				}
			}
			Collections.sort(dates);
			if (ev.ruleBySetPos != 0 && !dates.isEmpty()) {
				int pos = ev.ruleBySetPos > 0 ? ev.ruleBySetPos - 1 : dates.size() + ev.ruleBySetPos;
				Long chosen = (pos >= 0 && pos < dates.size()) ? dates.get(pos) : null;
				dates.clear();
				if (chosen != null)
					dates.add(chosen);
			}
			for (long date : dates) {
				day.setTimeInMillis(date);
				local.clear();
				local.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), hour, minute, second);
				long t = local.getTimeInMillis();
				if (t <= dtstart)
					continue;
				if (t > until || (count > 0 && number >= count) || t >= to)
					return result;
				number++;
				if (t >= from)
					result.add(new long[] { t, number });
			}
			if (freq.equals("DAILY"))
				period.add(Calendar.DAY_OF_MONTH, interval);
			else if (freq.equals("WEEKLY"))
				period.add(Calendar.DAY_OF_MONTH, 7 * interval);
			else if (freq.equals("MONTHLY"))
				period.add(Calendar.MONTH, interval);
			else
				period.add(Calendar.YEAR, interval);
		}
		return result;
	}

	/** Last moment of the series: UNTIL (a date means the end of that day in the event's zone). */
	private static long untilTime(CalendarEvent ev) {
		String until = ev.ruleUntil;
		if (until == null || until.length() == 0)
			return Long.MAX_VALUE;
		if (until.length() == 8) {
			long day = CalendarEvent.parseDateTime(until, ev.allDay ? UTC : ev.getEventTimezone());
			if (day != Long.MIN_VALUE) {
				Calendar end = Calendar.getInstance(ev.allDay ? UTC : ev.getEventTimezone());
				end.setTimeInMillis(day);
				end.add(Calendar.DAY_OF_MONTH, 1);
				return end.getTimeInMillis() - 1;
			}
		}
		java.util.Date date = ev.parseUntilString();
		return (date == null) ? Long.MAX_VALUE : date.getTime();
	}

	/** BYDAY entries as {position (0 = every), Calendar weekday}. */
	private static int[][] parseByDay(String byDay) {
		ArrayList<int[]> result = new ArrayList<int[]>();
		if (byDay != null) {
			for (String entry : byDay.split(",")) {
				entry = entry.trim();
				if (entry.length() < 2)
					continue;
				int weekday = Arrays.asList(WEEKDAYS).indexOf(entry.substring(entry.length() - 2));
				if (weekday < 0)
					continue;
				String position = entry.substring(0, entry.length() - 2).replace("+", "");
				try {
					result.add(new int[] { position.length() == 0 ? 0 : Integer.parseInt(position), weekday + 1 });
				} catch (NumberFormatException e) {
					Log.w(TAG, "parseByDay(): unreadable " + entry);
				}
			}
		}
		return result.toArray(new int[0][]);
	}

	private static int[] parseInts(String list) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		if (list != null) {
			for (String entry : list.split(",")) {
				try {
					if (entry.trim().length() > 0)
						result.add(Integer.parseInt(entry.trim().replace("+", "")));
				} catch (NumberFormatException e) {
					Log.w(TAG, "parseInts(): unreadable " + entry);
				}
			}
		}
		int[] array = new int[result.size()];
		for (int i = 0; i < array.length; i++)
			array[i] = result.get(i);
		return array;
	}

	private static boolean contains(int[] values, int value, boolean emptyMatches) {
		if (values.length == 0)
			return emptyMatches;
		for (int v : values)
			if (v == value)
				return true;
		return false;
	}

	private static boolean matchesMonthDay(int[] byMonthDay, Calendar day) {
		if (byMonthDay.length == 0)
			return true;
		int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
		int length = day.getActualMaximum(Calendar.DAY_OF_MONTH);
		return contains(byMonthDay, dayOfMonth, false) || contains(byMonthDay, dayOfMonth - length - 1, false);
	}

	private static boolean matchesWeekday(int[][] byDay, Calendar day) {
		if (byDay.length == 0)
			return true;
		for (int[] entry : byDay)
			if (entry[1] == day.get(Calendar.DAY_OF_WEEK))
				return true;
		return false;
	}

	/**
	 * Adds the dates of a month (1-12) of the rule: the BYDAY weekdays (the n-th, the n-th from
	 * the end, or all), limited to BYMONTHDAY if given; else the BYMONTHDAY days; else the day of
	 * the start.
	 */
	private static void monthDates(ArrayList<Long> dates, int year, int month, int[][] byDay, int[] byMonthDay, int startDay) {
		Calendar day = Calendar.getInstance(UTC);
		day.clear();
		day.set(year, month - 1, 1);
		int length = day.getActualMaximum(Calendar.DAY_OF_MONTH);
		int firstWeekday = day.get(Calendar.DAY_OF_WEEK);
		long first = day.getTimeInMillis();
		TreeSet<Integer> days = new TreeSet<Integer>();
		if (byDay.length > 0) {
			for (int[] entry : byDay) {
				ArrayList<Integer> matching = new ArrayList<Integer>();
				for (int d = 1 + (entry[1] - firstWeekday + 7) % 7; d <= length; d += 7)
					matching.add(d);
				if (entry[0] == 0)
					days.addAll(matching);
				else if (entry[0] > 0 && entry[0] <= matching.size())
					days.add(matching.get(entry[0] - 1));
				else if (entry[0] < 0 && -entry[0] <= matching.size())
					days.add(matching.get(matching.size() + entry[0]));
			}
			if (byMonthDay.length > 0)
				for (Iterator<Integer> iter = days.iterator(); iter.hasNext();) {
					int d = iter.next();
					if (!contains(byMonthDay, d, false) && !contains(byMonthDay, d - length - 1, false))
						iter.remove();
				}
		} else if (byMonthDay.length > 0) {
			for (int d : byMonthDay) {
				int dayOfMonth = d > 0 ? d : length + d + 1;
				if (dayOfMonth >= 1 && dayOfMonth <= length)
					days.add(dayOfMonth);
			}
		} else if (startDay <= length) {
			days.add(startDay);
		}
		for (int d : days)
			dates.add(first + (d - 1) * DAY);
	}

	/** BYDAY without positions, for collecting every matching day of a year. */
	private static int[][] yearlyOrdinalsRemoved(int[][] byDay) {
		int[][] result = new int[byDay.length][];
		for (int i = 0; i < byDay.length; i++)
			result[i] = new int[] { 0, byDay[i][1] };
		return result;
	}

	/** Applies BYDAY positions counted over the whole year (YEARLY without BYMONTH). */
	private static ArrayList<Long> applyYearOrdinals(ArrayList<Long> dates, int[][] byDay) {
		Collections.sort(dates);
		TreeSet<Long> result = new TreeSet<Long>();
		Calendar day = Calendar.getInstance(UTC);
		for (int[] entry : byDay) {
			ArrayList<Long> matching = new ArrayList<Long>();
			for (long date : dates) {
				day.setTimeInMillis(date);
				if (day.get(Calendar.DAY_OF_WEEK) == entry[1])
					matching.add(date);
			}
			if (entry[0] == 0)
				result.addAll(matching);
			else if (entry[0] > 0 && entry[0] <= matching.size())
				result.add(matching.get(entry[0] - 1));
			else if (entry[0] < 0 && -entry[0] <= matching.size())
				result.add(matching.get(matching.size() + entry[0]));
		}
		return new ArrayList<Long>(result);
	}
}
