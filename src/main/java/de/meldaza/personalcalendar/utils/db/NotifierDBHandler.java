/*
 * Holds the SQLite schema for one table, notifier, in notifier.db, which SQLiteOpenHelper creates
 * on first open through onCreate. When DB_VERSION changes, onUpgrade drops the table and recreates
 * it empty, so all stored rows are lost. The public column and marker constants let callers build
 * queries against the same names the CREATE statement uses.
 */
package de.meldaza.personalcalendar.utils.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotifierDBHandler extends SQLiteOpenHelper {
	public static final String _ID = "_id";
	// Table notifier
	public static final String SQL_DO_NOT_NOTIFY = "__sql_do_not_notify__";
	public static final String SQL_INSERT_OR_REPLACE = "__sql_insert_or_replace__";
	public static final String SQL_IS_SYNC_ADAPTER = "__sql_is_sync_adapter__";
	public static final String TABLE_NAME_NOTIFIER = "notifier";
	public static final String NOTIFIER_EVENTID = "event_id";
	public static final String NOTIFIER_EVENTDATE = "event_date";
	public static final String NOTIFIER_REMINDERDATE = "reminder_date";
	public static final String NOTIFIER_TYPE = "type";
	public static final String NOTIFIER_MESSAGE = "message";
	public static final String NOTIFIER_ICONID = "icon_id";
	public static final String NOTIFIER_FINISHED = "finished";

	private static final String DB_NAME = "notifier.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which
	 * discards every stored row.
	 */
	private static final int DB_VERSION = 1;
	private static final String TAG = NotifierDBHandler.class.getSimpleName();
	/**
	 * event_id is UNIQUE, so a plain insert of a second row for the same event id fails; message,
	 * icon_id and finished are stored as TEXT.
	 */
	private static final String TABLE_NOTIFIER_CREATE = "CREATE TABLE "
			+ TABLE_NAME_NOTIFIER + " (" + _ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + NOTIFIER_EVENTID
			+ " INTEGER UNIQUE, " + NOTIFIER_EVENTDATE + " INTEGER,"
			+ NOTIFIER_REMINDERDATE + " INTEGER," + NOTIFIER_TYPE
			+ " INTEGER, " + NOTIFIER_MESSAGE + " TEXT, " + NOTIFIER_ICONID
			+ " TEXT, " + NOTIFIER_FINISHED + " TEXT" + " );";

	private static final String TABLE_NOTIFIER_DROP = "DROP TABLE IF EXISTS "
			+ TABLE_NAME_NOTIFIER;

	public NotifierDBHandler(Context context) {
		super(context, DB_NAME, null, DB_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_NOTIFIER_CREATE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The table is dropped first so that onCreate's CREATE TABLE, which has no IF NOT EXISTS,
		// does not fail on the old table.
		db.execSQL(TABLE_NOTIFIER_DROP);
		onCreate(db);

	}

}
