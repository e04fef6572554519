/*
 * Stand-in (test class path only) for the content providers of the device that the app talks to:
 * Android's calendar provider (com.android.calendar, with the Exchange task tables taskGroup and
 * syncTasks that Samsung's calendar provider adds), Android's contacts provider
 * (com.android.contacts), the OpenTasks provider (org.dmfs.tasks) and the personal tasks app's two
 * providers (de.meldaza.personaltasks.tasklists and .tasks). None of them exists on this machine.
 * One SQLite database per authority keeps what is written and answers queries from it, following
 * the real providers' rules for the tables and columns the app uses.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.TimeFormatException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SQLite-backed ContentProvider that serves one authority (see {@link #AUTHORITIES}); register
 * one instance per authority. Each table answers {@code content://<authority>/<table>} and
 * {@code content://<authority>/<table>/<id>}; inserts return {@code content://<authority>/<table>/<id>}.
 * Tables start with the real provider's columns and gain a column when a write brings a new key.
 * <ul>
 * <li>Calendar: calendars, events, reminders, attendees, extendedproperties, colors, taskGroup,
 * syncTasks. Events are read with the calendar columns joined in (and displayColor). The
 * provider's write rules are kept: sync-adapter only tables and columns, required event values,
 * all-day times at UTC midnight, lastDate, colour keys, hasAlarm, the self attendee, and the
 * cascades calendar &rarr; events &rarr; exceptions, reminders, attendees, extended properties.
 * Sync adapters name caller_is_syncadapter=true, account_name and account_type in the URI.</li>
 * <li>Contacts: contacts, raw_contacts, data (read with the contact and raw contact columns
 * joined in), data/emails, data/emails/filter/&lt;text&gt; and contacts/&lt;id&gt;/photo. A raw
 * contact gets its own contact; a name or photo data row sets the contact's display name or
 * photo.</li>
 * <li>OpenTasks: tasklists, tasks (read with the list columns joined in). Personal tasks: one table
 * per authority, tasklists or tasks.</li>
 * </ul>
 * lastDate of a recurring event is its UNTIL plus its length, or NULL for a COUNT or endless rule.
 */
public class ProviderStandIn extends ContentProvider {
	/** Android's calendar provider. */
	public static final String CALENDAR = CalendarContract.AUTHORITY;
	/** Android's contacts provider. */
	public static final String CONTACTS = ContactsContract.AUTHORITY;
	/** The OpenTasks provider. */
	public static final String OPEN_TASKS = "org.dmfs.tasks";
	/** The personal tasks app's task lists. */
	public static final String PERSONAL_TASKLISTS = "de.meldaza.personaltasks.tasklists";
	/** The personal tasks app's tasks. */
	public static final String PERSONAL_TASKS = "de.meldaza.personaltasks.tasks";
	/** Every authority this class serves. */
	public static final String[] AUTHORITIES = { CALENDAR, CONTACTS, OPEN_TASKS, PERSONAL_TASKLISTS, PERSONAL_TASKS };

	/** An attendee row of the calendar's owner sets the event's selfAttendeeStatus. */
	private static final String SELF_STATUS = "UPDATE events SET selfAttendeeStatus=IFNULL(new.attendeeStatus,0) "
			+ "WHERE _id=new.event_id AND new.attendeeEmail=(SELECT ownerAccount FROM calendars WHERE _id=events.calendar_id);";
	private static final List<String> EVENT_CHILDREN = Arrays.asList("reminders", "attendees", "extendedproperties");
	private static final Set<String> TIME_KEYS = new TreeSet<String>(Arrays.asList("dtstart", "dtend", "duration",
			"eventTimezone", "rrule", "rdate", "exrule", "exdate"));
	private static final long DAY = 24L * 60L * 60L * 1000L;
	private static final Pattern UNTIL = Pattern.compile("(?i)UNTIL=([^;]+)");

	private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
	private static final Map<String, String[]> SCHEMA = new HashMap<String, String[]>();
	/** Per "authority/table": pairs of (foreign key column, table) whose columns a query sees too. */
	private static final Map<String, String[]> JOINS = new HashMap<String, String[]>();
	static {
		SCHEMA.put(CALENDAR, new String[] {
			"CREATE TABLE calendars (" + ID + "account_name TEXT, account_type TEXT, _sync_id TEXT, dirty INTEGER, "
				+ "mutators TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER, calendar_color_index TEXT, "
				+ "calendar_access_level INTEGER, visible INTEGER NOT NULL DEFAULT 1, sync_events INTEGER NOT NULL DEFAULT 0, "
				+ "calendar_location TEXT, calendar_timezone TEXT, ownerAccount TEXT, isPrimary INTEGER, "
				+ "canOrganizerRespond INTEGER NOT NULL DEFAULT 1, canModifyTimeZone INTEGER DEFAULT 1, "
				+ "canPartiallyUpdate INTEGER DEFAULT 0, maxReminders INTEGER DEFAULT 5, allowedReminders TEXT DEFAULT '0,1', "
				+ "allowedAvailability TEXT DEFAULT '0,1', allowedAttendeeTypes TEXT DEFAULT '0,1,2', "
				+ "deleted INTEGER NOT NULL DEFAULT 0" + numbered(", cal_sync", " TEXT", 10) + ")",
			"CREATE TABLE events (" + ID + "_sync_id TEXT, dirty INTEGER, mutators TEXT, lastSynced INTEGER DEFAULT 0, "
				+ "calendar_id INTEGER NOT NULL, title TEXT, eventLocation TEXT, description TEXT, eventColor INTEGER, "
				+ "eventColor_index TEXT, eventStatus INTEGER, selfAttendeeStatus INTEGER NOT NULL DEFAULT 0, "
				+ "dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, duration TEXT, allDay INTEGER NOT NULL DEFAULT 0, "
				+ "accessLevel INTEGER NOT NULL DEFAULT 0, availability INTEGER NOT NULL DEFAULT 0, "
				+ "hasAlarm INTEGER NOT NULL DEFAULT 0, hasExtendedProperties INTEGER NOT NULL DEFAULT 0, rrule TEXT, "
				+ "rdate TEXT, exrule TEXT, exdate TEXT, original_id INTEGER, original_sync_id TEXT, "
				+ "originalInstanceTime INTEGER, originalAllDay INTEGER, lastDate INTEGER, "
				+ "hasAttendeeData INTEGER NOT NULL DEFAULT 0, guestsCanModify INTEGER NOT NULL DEFAULT 0, "
				+ "guestsCanInviteOthers INTEGER NOT NULL DEFAULT 1, guestsCanSeeGuests INTEGER NOT NULL DEFAULT 1, "
				+ "organizer TEXT, isOrganizer INTEGER, deleted INTEGER NOT NULL DEFAULT 0, eventEndTimezone TEXT, "
				+ "customAppPackage TEXT, customAppUri TEXT, uid2445 TEXT" + numbered(", sync_data", " TEXT", 10) + ")",
			"CREATE TABLE reminders (" + ID + "event_id INTEGER, minutes INTEGER, method INTEGER NOT NULL DEFAULT 0)",
			"CREATE TABLE attendees (" + ID + "event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT, "
				+ "attendeeStatus INTEGER, attendeeRelationship INTEGER, attendeeType INTEGER, attendeeIdentity TEXT, "
				+ "attendeeIdNamespace TEXT)",
			"CREATE TABLE extendedproperties (" + ID + "event_id INTEGER, name TEXT, value TEXT)",
			"CREATE TABLE colors (" + ID + "account_name TEXT NOT NULL, account_type TEXT NOT NULL, data TEXT, "
				+ "color_type INTEGER NOT NULL, color_index TEXT NOT NULL, color INTEGER NOT NULL)",
			"CREATE TABLE taskGroup (" + ID + "_accountId INTEGER, groupName TEXT, selected INTEGER DEFAULT 1)",
			"CREATE TABLE syncTasks (" + ID + "accountKey INTEGER, groupId INTEGER, subject TEXT, body TEXT, "
				+ "start_date INTEGER, due_date INTEGER, importance INTEGER DEFAULT 1, complete INTEGER DEFAULT 0, "
				+ "deleted INTEGER DEFAULT 0)",
			"CREATE TRIGGER calendar_cleanup AFTER DELETE ON calendars BEGIN "
				+ "DELETE FROM events WHERE calendar_id=old._id; END",
			"CREATE TRIGGER events_cleanup AFTER DELETE ON events BEGIN "
				+ "DELETE FROM attendees WHERE event_id=old._id; DELETE FROM reminders WHERE event_id=old._id; "
				+ "DELETE FROM extendedproperties WHERE event_id=old._id; DELETE FROM events WHERE original_id=old._id; END",
			"CREATE TRIGGER reminders_insert AFTER INSERT ON reminders BEGIN "
				+ "UPDATE events SET hasAlarm=1 WHERE _id=new.event_id; END",
			"CREATE TRIGGER reminders_delete AFTER DELETE ON reminders BEGIN UPDATE events SET "
				+ "hasAlarm=EXISTS(SELECT 1 FROM reminders WHERE event_id=old.event_id) WHERE _id=old.event_id; END",
			"CREATE TRIGGER attendees_insert AFTER INSERT ON attendees BEGIN " + SELF_STATUS + " END",
			"CREATE TRIGGER attendees_update AFTER UPDATE ON attendees BEGIN " + SELF_STATUS + " END" });
		SCHEMA.put(CONTACTS, new String[] {
			"CREATE TABLE contacts (" + ID + "display_name TEXT, display_name_alt TEXT, display_name_source INTEGER "
				+ "DEFAULT 0, phonetic_name TEXT, sort_key TEXT, sort_key_alt TEXT, photo_id INTEGER, photo_file_id INTEGER, "
				+ "photo_uri TEXT, photo_thumb_uri TEXT, lookup TEXT, starred INTEGER NOT NULL DEFAULT 0, "
				+ "pinned INTEGER DEFAULT 0, in_visible_group INTEGER NOT NULL DEFAULT 1, "
				+ "has_phone_number INTEGER NOT NULL DEFAULT 0, times_contacted INTEGER DEFAULT 0, "
				+ "last_time_contacted INTEGER, custom_ringtone TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0, "
				+ "contact_last_updated_timestamp INTEGER)",
			"CREATE TABLE raw_contacts (" + ID + "contact_id INTEGER, account_name TEXT, account_type TEXT, "
				+ "data_set TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0, "
				+ "deleted INTEGER NOT NULL DEFAULT 0, aggregation_mode INTEGER NOT NULL DEFAULT 0, display_name TEXT, "
				+ "display_name_alt TEXT" + numbered(", sync", " TEXT", 4) + ")",
			"CREATE TABLE data (" + ID + "raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT, "
				+ "is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0, "
				+ "data_version INTEGER NOT NULL DEFAULT 0" + numbered(", data", " TEXT", 15)
				+ numbered(", data_sync", " TEXT", 4) + ")" });
		SCHEMA.put(OPEN_TASKS, new String[] {
			"CREATE TABLE tasklists (" + ID + "account_name TEXT, account_type TEXT, list_name TEXT, list_color INTEGER, "
				+ "list_owner TEXT, list_access_level INTEGER DEFAULT 0, visible INTEGER DEFAULT 1, "
				+ "sync_enabled INTEGER DEFAULT 1, _sync_id TEXT, sync_version TEXT, _dirty INTEGER DEFAULT 0)",
			"CREATE TABLE tasks (" + ID + "list_id INTEGER NOT NULL, title TEXT, location TEXT, geo TEXT, url TEXT, "
				+ "organizer TEXT, priority INTEGER DEFAULT 0, classification INTEGER, completed INTEGER, "
				+ "completed_is_allday INTEGER DEFAULT 0, percent_complete INTEGER, status INTEGER DEFAULT 0, "
				+ "task_color INTEGER, dtstart INTEGER, is_allday INTEGER DEFAULT 0, created INTEGER, last_modified INTEGER, "
				+ "tz TEXT, due INTEGER, duration TEXT, rdate TEXT, exdate TEXT, rrule TEXT, parent_id INTEGER, "
				+ "sorting TEXT, pinned INTEGER DEFAULT 0, has_alarms INTEGER DEFAULT 0, has_properties INTEGER DEFAULT 0, "
				+ "original_instance_sync_id TEXT, original_instance_id INTEGER, original_instance_time INTEGER, "
				+ "original_instance_allday INTEGER, _sync_id TEXT, sync_version TEXT, _dirty INTEGER DEFAULT 0, "
				+ "_deleted INTEGER DEFAULT 0, description TEXT, is_new INTEGER DEFAULT 0, is_closed INTEGER DEFAULT 0)" });
		SCHEMA.put(PERSONAL_TASKLISTS, new String[] { "CREATE TABLE tasklists (" + ID + "sync_id TEXT, title TEXT)" });
		SCHEMA.put(PERSONAL_TASKS, new String[] {
			"CREATE TABLE tasks (" + ID + "sync_id TEXT, tasklist TEXT, title TEXT, notes TEXT, due TEXT, "
				+ "completed TEXT, status TEXT, kind TEXT, position TEXT, parent TEXT)" });
		JOINS.put(CALENDAR + "/events", new String[] { "calendar_id", "calendars" });
		JOINS.put(CONTACTS + "/data", new String[] { "contact_id", "contacts", "raw_contact_id", "raw_contacts" });
		JOINS.put(OPEN_TASKS + "/tasks", new String[] { "list_id", "tasklists" });
	}
	/** The database last opened per authority: a new registration closes the one it replaces. */
	private static final Map<String, SQLiteOpenHelper> OPEN = new HashMap<String, SQLiteOpenHelper>();

	private String mAuthority;
	private SQLiteOpenHelper mHelper;
	/** Columns of each table, case-insensitive as in SQLite. */
	private final Map<String, Set<String>> mColumns = new HashMap<String, Set<String>>();

	/** Takes the authority from the provider info, so the instance knows which tables it serves. */
	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		mAuthority = info.authority;
		super.attachInfo(context, info);
	}

	/** Opens (creating if new) this authority's database. */
	@Override
	public boolean onCreate() {
		if (!SCHEMA.containsKey(mAuthority))
			throw new IllegalArgumentException("No stand-in for authority " + mAuthority);
		mHelper = new SQLiteOpenHelper(getContext(), "standin-" + mAuthority + ".db", null, 1) {
			@Override
			public void onConfigure(SQLiteDatabase db) {
				// the events cleanup trigger also removes the exceptions it deletes
				db.execSQL("PRAGMA recursive_triggers=ON");
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : SCHEMA.get(mAuthority))
					db.execSQL(sql);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		synchronized (OPEN) {
			SQLiteOpenHelper replaced = OPEN.put(mAuthority, mHelper);
			if (replaced != null)
				replaced.close();
		}
		return true;
	}

	/** MIME type in the real providers' form: vnd.android.cursor.dir/&lt;table&gt; or .item/. */
	@Override
	public String getType(Uri uri) {
		Target t = target(uri);
		return "vnd.android.cursor." + (t.id ? "item/" : "dir/") + t.table;
	}

	/** Rows of the table (with its joined columns) that match the URI and the selection. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Target t = target(uri);
		StringBuilder sql = new StringBuilder("SELECT ").append(projection == null ? "*" : TextUtils.join(", ", projection))
				.append(" FROM ").append(source(t.table));
		sql.append(" WHERE ").append(where(t, selection, selectionArgs));
		if (!TextUtils.isEmpty(sortOrder))
			sql.append(" ORDER BY ").append(sortOrder);
		Cursor cursor = db().rawQuery(sql.toString(), t.args.toArray(new String[0]));
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/** Inserts a row; returns content://&lt;authority&gt;/&lt;table&gt;/&lt;id&gt;, or null for a child of a missing event. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Target t = target(uri);
		boolean sync = checkWrite(uri, t, values, null);
		ContentValues v = (values == null) ? new ContentValues() : new ContentValues(values);
		SQLiteDatabase db = db();
		if (CALENDAR.equals(mAuthority)) {
			if (EVENT_CHILDREN.contains(t.table)) {
				Long eventId = v.getAsLong("event_id");
				if (eventId == null)
					throw new IllegalArgumentException(t.table + " values must contain a numeric event_id");
				if (first("SELECT _id FROM events WHERE _id=?", eventId) == null)
					return null;
			}
			else if (t.table.equals("events"))
				prepareEventInsert(v);
			prepareRow(t.table, v, v, sync, !sync);
		}
		else if (CONTACTS.equals(mAuthority) && t.table.equals("data") && v.getAsLong("contact_id") == null
				&& v.getAsLong("raw_contact_id") != null) {
			Long contactId = first("SELECT contact_id FROM raw_contacts WHERE _id=?", v.getAsLong("raw_contact_id"));
			if (contactId != null)
				v.put("contact_id", contactId);
		}
		addColumns(t.table, v);
		long id = db.insertOrThrow(t.table, "_id", v);
		if (CALENDAR.equals(mAuthority) && t.table.equals("events") && v.getAsInteger("selfAttendeeStatus") != null) {
			ContentValues self = new ContentValues();
			self.put("event_id", id);
			self.put("attendeeStatus", v.getAsInteger("selfAttendeeStatus"));
			self.put("attendeeType", CalendarContract.Attendees.TYPE_NONE);
			self.put("attendeeRelationship", CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
			self.put("attendeeEmail", owner(v.getAsLong("calendar_id")));
			db.insertOrThrow("attendees", null, self);
		}
		if (CONTACTS.equals(mAuthority))
			aggregate(t.table, id, v);
		notifyChange(uri);
		return ContentUris.withAppendedId(new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
				.authority(mAuthority).appendPath(t.table).build(), id);
	}

	/** Updates the matching rows; returns their count. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Target t = target(uri);
		boolean sync = checkWrite(uri, t, values, selection);
		ContentValues v = new ContentValues(values);
		String where = "_id IN (SELECT _id FROM " + source(t.table) + " WHERE " + where(t, selection, selectionArgs) + ")";
		String[] args = t.args.toArray(new String[0]);
		SQLiteDatabase db = db();
		int count = 0;
		if (CALENDAR.equals(mAuthority) && (t.table.equals("events") || t.table.equals("calendars"))) {
			if (t.table.equals("events")) {
				v.remove("hasAlarm");
				if (v.containsKey("selfAttendeeStatus"))
					throw new IllegalArgumentException("Updating selfAttendeeStatus in Events table is not allowed.");
			}
			// each row is merged with the new values, checked and completed on its own
			List<String> ids = new ArrayList<String>();
			List<ContentValues> rows = new ArrayList<ContentValues>();
			Cursor cursor = db.query(t.table, null, where, args, null, null, null);
			try {
				while (cursor.moveToNext()) {
					ContentValues row = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(cursor, row);
					ids.add(row.getAsString("_id"));
					boolean validate = !sync && t.table.equals("events") && isValidEvent(row);
					row.putAll(v);
					ContentValues out = new ContentValues(v);
					prepareRow(t.table, row, out, sync, validate);
					rows.add(out);
				}
			}
			finally {
				cursor.close();
			}
			for (int i = 0; i < ids.size(); i++) {
				addColumns(t.table, rows.get(i));
				count += db.update(t.table, rows.get(i), "_id=?", new String[] { ids.get(i) });
			}
		}
		else {
			addColumns(t.table, v);
			count = db.update(t.table, v, where, args);
		}
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	/** Deletes the matching rows (and, through the triggers, what hangs on them); returns their count. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Target t = target(uri);
		boolean sync = checkWrite(uri, t, null, selection);
		String where = "_id IN (SELECT _id FROM " + source(t.table) + " WHERE " + where(t, selection, selectionArgs) + ")";
		String[] args = t.args.toArray(new String[0]);
		SQLiteDatabase db = db();
		int count = 0;
		if (CALENDAR.equals(mAuthority) && t.table.equals("events") && !sync) {
			// an app's delete only marks synced events; their sync adapter removes them
			ContentValues mark = new ContentValues();
			mark.put("deleted", 1);
			mark.put("dirty", 1);
			count = db.update("events", mark, where + " AND IFNULL(_sync_id,'')<>''", args);
			where += " AND IFNULL(_sync_id,'')=''";
		}
		count += db.delete(t.table, where, args);
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	/** The table a URI addresses, with the conditions and arguments its path and parameters add. */
	private static class Target {
		String table;
		boolean id;
		final StringBuilder where = new StringBuilder();
		final List<String> args = new ArrayList<String>();

		Target(String table) {
			this.table = table;
		}

		void and(String condition, String... values) {
			where.append(where.length() > 0 ? " AND " : "").append(condition);
			args.addAll(Arrays.asList(values));
		}
	}

	private Target target(Uri uri) {
		List<String> path = uri.getPathSegments();
		if (!mAuthority.equals(uri.getAuthority()) || path.isEmpty() || columns(path.get(0)) == null)
			throw new IllegalArgumentException("Unknown URL " + uri);
		Target t = new Target(path.get(0));
		int idIndex = 1;
		if (CONTACTS.equals(mAuthority) && t.table.equals("data") && path.size() > 1 && path.get(1).equals("emails")) {
			t.and("mimetype=?", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			if (path.size() > 2 && path.get(2).equals("filter")) {
				if (path.size() > 3) {
					String prefix = path.get(3) + "%";
					t.and("(display_name LIKE ? OR display_name_alt LIKE ? OR data1 LIKE ?)", prefix, prefix, prefix);
				}
				idIndex = path.size();
			}
			else
				idIndex = 2;
		}
		else if (CONTACTS.equals(mAuthority) && t.table.equals("contacts") && path.size() > 2
				&& path.get(2).equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
			t.table = "data";
			t.and("_id=(SELECT photo_id FROM contacts WHERE _id=?)", path.get(1));
			idIndex = path.size();
		}
		if (path.size() > idIndex) {
			t.id = true;
			t.and("_id=?", String.valueOf(Long.parseLong(path.get(idIndex))));
		}
		String accountName = uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME);
		String accountType = uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE);
		if (CALENDAR.equals(mAuthority) && accountName != null && accountType != null
				&& Arrays.asList("calendars", "events", "colors").contains(t.table))
			t.and("account_name=? AND account_type=?", accountName, accountType);
		return t;
	}

	/** The URI's conditions and the caller's selection; the selection's arguments join the URI's. */
	private static String where(Target t, String selection, String[] selectionArgs) {
		StringBuilder where = new StringBuilder(t.where);
		if (!TextUtils.isEmpty(selection))
			// doubled parentheses: a selection may close them and add a GROUP BY, as TitleAutoComplete's does
			where.append(where.length() > 0 ? " AND " : "").append("((").append(selection).append("))");
		if (selectionArgs != null)
			t.args.addAll(Arrays.asList(selectionArgs));
		return where.length() > 0 ? where.toString() : "1";
	}

	/** The table, or for a joined table a subquery that adds the columns of the tables it refers to. */
	private synchronized String source(String table) {
		String[] joins = JOINS.get(mAuthority + "/" + table);
		if (joins == null)
			return table;
		Set<String> seen = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		seen.addAll(columns(table));
		StringBuilder select = new StringBuilder("SELECT t.*");
		StringBuilder from = new StringBuilder(" FROM " + table + " t");
		for (int i = 0; i < joins.length; i += 2) {
			String alias = "j" + i;
			from.append(" LEFT JOIN ").append(joins[i + 1]).append(' ').append(alias)
					.append(" ON t.").append(joins[i]).append('=').append(alias).append("._id");
			for (String column : columns(joins[i + 1]))
				if (seen.add(column))
					select.append(", ").append(alias).append('.').append(column).append(" AS ").append(column);
		}
		if (table.equals("events") && seen.add(CalendarContract.Events.DISPLAY_COLOR))
			select.append(", IFNULL(t.eventColor, j0.calendar_color) AS ").append(CalendarContract.Events.DISPLAY_COLOR);
		return "(" + select + from + ")";
	}

	/**
	 * The calendar provider's write rules: sync-adapter only tables and columns, provider-only
	 * columns, the account a sync adapter names, no selection with an id URI. Returns whether the
	 * caller is a sync adapter.
	 */
	private boolean checkWrite(Uri uri, Target t, ContentValues values, String selection) {
		boolean sync = Boolean.parseBoolean(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
		if (!CALENDAR.equals(mAuthority))
			return sync;
		if (t.id && !TextUtils.isEmpty(selection))
			throw new IllegalArgumentException("Selection not permitted for " + uri);
		if (!sync && (t.table.equals("extendedproperties") || t.table.equals("colors")))
			throw new IllegalArgumentException("Only sync adapters may write using " + uri);
		if (values == null)
			return sync;
		if (sync && (uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME) == null
				|| uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE) == null))
			throw new IllegalArgumentException("Sync adapters must specify an account and account type: " + uri);
		for (String key : values.keySet()) {
			if (t.table.equals("events") && Arrays.asList(CalendarContract.Events.PROVIDER_WRITABLE_COLUMNS).contains(key))
				throw new IllegalArgumentException("Only the provider may write to " + key);
			if (!sync && ((t.table.equals("calendars") && Arrays.asList(CalendarContract.Calendars.SYNC_WRITABLE_COLUMNS).contains(key))
					|| (t.table.equals("events") && Arrays.asList(CalendarContract.Events.SYNC_WRITABLE_COLUMNS).contains(key))))
				throw new IllegalArgumentException("Only the sync adapter may write to " + key);
		}
		return sync;
	}

	/** What the calendar provider fills in for a new event before checking it. */
	private void prepareEventInsert(ContentValues v) {
		if (v.getAsLong("dtstart") == null) {
			// a cancelled instance of a synced series needs no times of its own
			Long instance = v.getAsLong("originalInstanceTime");
			Integer status = v.getAsInteger("eventStatus");
			if (v.containsKey("original_sync_id") && instance != null && status != null
					&& status == CalendarContract.Events.STATUS_CANCELED) {
				v.put("dtstart", instance);
				v.put("dtend", instance);
				v.put("eventTimezone", Time.TIMEZONE_UTC);
			}
			else
				throw new RuntimeException("DTSTART field missing from event");
		}
		String owner = owner(v.getAsLong("calendar_id"));
		if (!v.containsKey("organizer") && owner != null)
			v.put("organizer", owner);
		if (v.containsKey("original_sync_id") && !v.containsKey("original_id")) {
			Long originalId = first("SELECT _id FROM events WHERE _sync_id=?", v.getAsString("original_sync_id"));
			if (originalId != null)
				v.put("original_id", originalId);
		}
		else if (v.containsKey("original_id") && !v.containsKey("original_sync_id")) {
			Cursor cursor = db().rawQuery("SELECT _sync_id FROM events WHERE _id=?", new String[] { v.getAsString("original_id") });
			if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0)))
				v.put("original_sync_id", cursor.getString(0));
			cursor.close();
		}
	}

	/**
	 * Completes a calendar or event row to be written: row holds the whole row (old values merged
	 * with new ones), out the values that will be written.
	 */
	private void prepareRow(String table, ContentValues row, ContentValues out, boolean sync, boolean validate) {
		if (table.equals("calendars") && !TextUtils.isEmpty(out.getAsString("calendar_color_index")))
			out.put("calendar_color", color("SELECT color FROM colors WHERE account_name=? AND account_type=? "
					+ "AND color_type=0 AND color_index=?", row.getAsString("account_name"),
					row.getAsString("account_type"), out.getAsString("calendar_color_index")));
		if (!table.equals("events"))
			return;
		if (validate)
			validateEvent(row);
		if (!TextUtils.isEmpty(out.getAsString("eventColor_index")))
			out.put("eventColor", color("SELECT c.color FROM colors c JOIN calendars k ON c.account_name=k.account_name "
					+ "AND c.account_type=k.account_type WHERE k._id=? AND c.color_type=1 AND c.color_index=?",
					row.getAsString("calendar_id"), out.getAsString("eventColor_index")));
		fixAllDayTime(row, out);
		row.putAll(out);
		if (!Collections.disjoint(out.keySet(), TIME_KEYS)) {
			Long lastDate = lastDate(row);
			if (lastDate == null)
				out.putNull("lastDate");
			else
				out.put("lastDate", lastDate);
		}
		if (!sync)
			out.put("dirty", 1);
	}

	private static boolean isValidEvent(ContentValues row) {
		try {
			validateEvent(row);
			return true;
		}
		catch (IllegalArgumentException e) {
			// the provider leaves rows that were already malformed unchecked
			return false;
		}
	}

	private static void validateEvent(ContentValues row) {
		if (TextUtils.isEmpty(row.getAsString("calendar_id")))
			throw new IllegalArgumentException("Event values must include a calendar_id");
		if (TextUtils.isEmpty(row.getAsString("eventTimezone")))
			throw new IllegalArgumentException("Event values must include an eventTimezone");
		boolean hasDtend = row.getAsLong("dtend") != null;
		boolean hasDuration = !TextUtils.isEmpty(row.getAsString("duration"));
		if (row.getAsLong("dtstart") == null)
			throw new IllegalArgumentException("DTSTART cannot be empty.");
		if (!hasDtend && !hasDuration)
			throw new IllegalArgumentException("DTEND and DURATION cannot both be null for an event.");
		if (hasDtend && hasDuration)
			throw new IllegalArgumentException("Cannot have both DTEND and DURATION in an event");
	}

	/** All-day events start and end at UTC midnight and last whole days ("P&lt;seconds&gt;S" becomes "P&lt;days&gt;D"). */
	private static void fixAllDayTime(ContentValues row, ContentValues out) {
		Integer allDay = row.getAsInteger("allDay");
		if (allDay == null || allDay == 0)
			return;
		for (String key : new String[] { "dtstart", "dtend" }) {
			Long time = row.getAsLong(key);
			if (time != null && Math.floorMod(time, DAY) >= 1000)
				out.put(key, Math.floorDiv(time, DAY) * DAY);
		}
		String duration = row.getAsString("duration");
		if (duration != null && duration.length() > 1 && duration.charAt(0) == 'P' && duration.endsWith("S")) {
			int seconds = Integer.parseInt(duration.substring(1, duration.length() - 1));
			out.put("duration", "P" + ((seconds + 86399) / 86400) + "D");
		}
	}

	/** End of the last occurrence: the end for a single event, UNTIL plus the length for a series ending so, else null. */
	private static Long lastDate(ContentValues row) {
		Long start = row.getAsLong("dtstart");
		if (start == null)
			return null;
		Long end = row.getAsLong("dtend");
		long length = (end != null) ? end - start : durationMillis(row.getAsString("duration"));
		String rrule = row.getAsString("rrule");
		if (TextUtils.isEmpty(rrule) && TextUtils.isEmpty(row.getAsString("rdate")))
			return start + length;
		Matcher until = UNTIL.matcher(rrule == null ? "" : rrule);
		if (!until.find())
			return null;
		String tz = row.getAsString("eventTimezone");
		Time time = new Time(TextUtils.isEmpty(tz) ? Time.TIMEZONE_UTC : tz);
		try {
			time.parse(until.group(1));
		}
		catch (TimeFormatException e) {
			return null;
		}
		return time.toMillis(false) + length;
	}

	/** An RFC 5545 duration read as the calendar provider reads it ("P3600S" and "PT1H" alike); null gives 0. */
	private static long durationMillis(String duration) {
		long[] units = { 7 * DAY, DAY, 3600000L, 60000L, 1000L };
		long ms = 0;
		long number = 0;
		int sign = 1;
		for (char c : (duration == null ? "" : duration).toCharArray()) {
			if (c >= '0' && c <= '9')
				number = number * 10 + (c - '0');
			else {
				if ("WDHMS".indexOf(c) >= 0)
					ms += number * units["WDHMS".indexOf(c)];
				else if (c == '-')
					sign = -1;
				number = 0;
			}
		}
		return sign * ms;
	}

	private long color(String sql, String... args) {
		Long color = first(sql, (Object[]) args);
		if (color == null)
			throw new IllegalArgumentException("Color index " + args[args.length - 1] + " does not exist for account.");
		return color;
	}

	private String owner(Long calendarId) {
		Cursor cursor = db().rawQuery("SELECT ownerAccount FROM calendars WHERE _id=?", new String[] { String.valueOf(calendarId) });
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
		finally {
			cursor.close();
		}
	}

	/** A raw contact gets its own contact; a name or photo row sets the contact's name or photo. */
	private void aggregate(String table, long id, ContentValues v) {
		SQLiteDatabase db = db();
		Long contactId = v.getAsLong("contact_id");
		if (table.equals("raw_contacts") && contactId == null) {
			contactId = db.insertOrThrow("contacts", "_id", new ContentValues());
			db.execSQL("UPDATE raw_contacts SET contact_id=? WHERE _id=?", new Object[] { contactId, id });
		}
		else if (table.equals("data") && contactId != null) {
			String mimetype = v.getAsString("mimetype");
			if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
				String given = v.getAsString("data2");
				String family = v.getAsString("data3");
				String name = v.getAsString("data1");
				if (name == null)
					name = TextUtils.join(" ", nonNull(given, family));
				String alternative = (given != null && family != null) ? family + ", " + given : name;
				db.execSQL("UPDATE contacts SET display_name=?, display_name_alt=? WHERE _id=?",
						new Object[] { name, alternative, contactId });
			}
			else if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimetype))
				db.execSQL("UPDATE contacts SET photo_id=? WHERE _id=?", new Object[] { id, contactId });
		}
	}

	private static List<String> nonNull(String... values) {
		List<String> list = new ArrayList<String>();
		for (String value : values)
			if (value != null)
				list.add(value);
		return list;
	}

	/** First column of the first row as a number, or null. */
	private Long first(String sql, Object... args) {
		String[] strings = new String[args.length];
		for (int i = 0; i < args.length; i++)
			strings[i] = (args[i] == null) ? "" : args[i].toString();
		Cursor cursor = db().rawQuery(sql, strings);
		try {
			return (cursor.moveToFirst() && !cursor.isNull(0)) ? cursor.getLong(0) : null;
		}
		finally {
			cursor.close();
		}
	}

	/** Adds a column for each key the table does not have yet, typed by its value. */
	private synchronized void addColumns(String table, ContentValues v) {
		Set<String> known = columns(table);
		for (String key : v.keySet()) {
			if (known.contains(key))
				continue;
			if (!key.matches("[A-Za-z_][A-Za-z0-9_]*"))
				throw new IllegalArgumentException("Invalid column " + key);
			Object value = v.get(key);
			String type = (value instanceof byte[]) ? "BLOB" : (value instanceof Float || value instanceof Double) ? "REAL"
					: (value instanceof Number || value instanceof Boolean) ? "INTEGER" : "TEXT";
			db().execSQL("ALTER TABLE " + table + " ADD COLUMN " + key + " " + type);
			known.add(key);
		}
	}

	/** Columns of a table, or null when the database has no such table. */
	private synchronized Set<String> columns(String table) {
		Set<String> columns = mColumns.get(table);
		if (columns == null) {
			Cursor cursor = db().rawQuery("SELECT name FROM pragma_table_info(?)", new String[] { table });
			while (cursor.moveToNext()) {
				if (columns == null)
					columns = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
				columns.add(cursor.getString(0));
			}
			cursor.close();
			if (columns != null)
				mColumns.put(table, columns);
		}
		return columns;
	}

	private SQLiteDatabase db() {
		return mHelper.getWritableDatabase();
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	/** ", &lt;prefix&gt;1&lt;suffix&gt;" and so on up to count, for the numbered column families. */
	private static String numbered(String prefix, String suffix, int count) {
		StringBuilder columns = new StringBuilder();
		for (int i = 1; i <= count; i++)
			columns.append(prefix).append(i).append(suffix);
		return columns.toString();
	}
}
