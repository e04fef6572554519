/*
 * Builds and runs the calendar app's settings screen on the deprecated PreferenceActivity API. It
 * covers the default, visible, synced and colored calendar lists, event categories, color
 * profiles, CSV and ICS import and export, weather location search and OpenPGP encryption set-up.
 * prepareDefaultCalendarList loads mCalendars from CalendarService, and the other calendar lists
 * are built from that map. Checkbox and color edits change the CalendarReference objects in
 * memory, found through mCalendarMap. CalendarService.updateCalendars writes those edits back on
 * pause and before any reload. Color choices from every list go through createColorDialog, whose
 * mode constant picks what is read and where the result goes. The encryption check runs getKeyIds
 * and then testDecryption, and re-enters either one from onActivityResult after OpenPGP user
 * interaction.
 */
package de.meldaza.personalcalendar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarReference;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.model.ColorProfile;
import de.meldaza.personalcalendar.model.Sticker;
import de.meldaza.personalcalendar.utils.CalendarListAdapter;
import de.meldaza.personalcalendar.utils.CalendarListPreference;
import de.meldaza.personalcalendar.utils.CityList;
import de.meldaza.personalcalendar.utils.ColorGridView;
import de.meldaza.personalcalendar.utils.ColorImageAdapter;
import de.meldaza.personalcalendar.utils.ColorPreference;
import de.meldaza.personalcalendar.utils.JSONWeatherParser;
import de.meldaza.personalcalendar.utils.Location;
import de.meldaza.personalcalendar.utils.ObscuredSharedPreferences;
import de.meldaza.personalcalendar.utils.WeatherHttpClient;
import de.meldaza.personalcalendarlib.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

import org.openintents.openpgp.util.OpenPgpApi;
import org.openintents.openpgp.util.OpenPgpServiceConnection;

public class CalendarPreferencesActivity extends PreferenceActivity {

	/**
	 * Name of the shared preferences file for color profiles. It holds "numProfiles", the 0-based
	 * "defaultProfile" and one color per profile element under keys of the form
	 * "cp<profile>_<element>".
	 */
	public static final String PREF_COLOR_PROFILES = "prefColorProfiles";

	/**
	 * Modes for createColorDialog, which decide where the start color is read and where the saved
	 * color goes. Any other value makes the dialog return before it is shown.
	 */
	private final static int EDIT_CATEGORY = 0;
	private final static int EDIT_PROFILE = 1;
	private final static int EDIT_CALENDARCOLOR = 2;
	private final static int CREATE_CALENDARCOLOR = 3;
	private final static int EDIT_MAINCOLOR = 4;
	/**
	 * Request codes for startActivityForResult. onActivityResult switches on these together with
	 * the OpenPGP codes 9913 and 9915.
	 */
	private final static int FILE_EXPLORER = 100;
	private final static int STICKER_EXPLORER = 101;
	/**
	 * Managed dialog id for the city search. It stays apart from START_TIME_DIALOG_ID (0) and
	 * END_TIME_DIALOG_ID (1) because all three share the switch in onCreateDialog.
	 */
	private final static int DIALOG_FIND_CITY = 1000;
	
	/**
	 * Category store: each category name is a key holding its color int, and the same name with a
	 * suffix such as "_asBackground" or "_defaultTitle" holds one of its options.
	 */
	private SharedPreferences mCategorySettings;
	private SharedPreferences mColorProfilesSettings;

	/**
	 * Links each generated row in the visibility, sync and color lists to the calendar it edits.
	 * The shared listeners use it to find the calendar of the clicked row. Keys are the preference
	 * instances themselves.
	 */
	private HashMap<Preference, CalendarReference> mCalendarMap = new HashMap<Preference, CalendarReference>();
	
	/**
	 * Calendars shown on this screen. The map is replaced on each reload, so edits to its
	 * CalendarReference objects must be written with updateCalendars before a reload replaces
	 * them.
	 */
	private TreeMap<Integer, CalendarReference> mCalendars;

	/**
	 * State of the encryption check, kept in fields. OpenPGP user interaction can leave the
	 * activity, and onActivityResult then resumes getKeyIds or testDecryption without arguments.
	 */
	private CalendarReference mPGPCalRef;
	private String mPGPAccountName;
	private String mPGPPasswd;
	/**
	 * Holds the ASCII-armored result of encrypting "Test" in getKeyIds. testDecryption decrypts it
	 * to prove the key and passphrase work.
	 */
	private String mEncText; // For Encryption Test
	
	// Modification flags
	private boolean mCalendarVisibiltyModified = false;
	private boolean mCalendarSynchronizationModified = false;
	private boolean mCalendarColorModified = false;

	// Color chosen for a calendar that is about to be created
	private int mCreateCalendarColor;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The preference hierarchy must be inflated before any findPreference call below, or those
		// calls find nothing.
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);

		// Mode 0 is Context.MODE_PRIVATE.
		mCategorySettings = getSharedPreferences("prefCategories", 0);
		mColorProfilesSettings = getSharedPreferences(PREF_COLOR_PROFILES, 0);

		// Must run before the other calendar lists are built: it is the call that loads
		// mCalendars, and those lists iterate it.
		prepareDefaultCalendarList();

		// Tasks calendar list
		final ArrayList<String> entries = new ArrayList<String>();
		// Entries and values both hold each tasks calendar's toString text, so the stored choice
		// is that text.
		final ListPreference lpTaskCalendars = (ListPreference) findPreference("default_tasksCalendar");
		final ArrayList<CalendarReference> taskCalendars = CalendarService.getTasksCalendars(this);
		Iterator<CalendarReference> iter = taskCalendars.iterator();
		while (iter.hasNext()) {
			CalendarReference calRef = iter.next();
			entries.add(calRef.toString());
		}
		lpTaskCalendars.setEntries((String[])entries.toArray(new String[0]));
		lpTaskCalendars.setEntryValues((String[])entries.toArray(new String[0]));
		
		// The calendar lists below depend on mCalendars, which the call above has just loaded.
		prepareCategoriesPreferenceCategory();
		prepareCalendarsToShowPreferenceCategory();
		prepareCalendarsToSyncPreferenceCategory();
		prepareCalendarsColorPreferenceCategory();
		prepareColorProfilesPreferenceCategory();

		prepareEventsImportExportPreferenceCategory();
		
		final Preference p = findPreference("pref_importSticker");
		OnPreferenceClickListener prefClickListener = new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				importSticker();
				return false;
			}
		};
		p.setOnPreferenceClickListener(prefClickListener);
		
		final Preference p2 = findPreference("pref_deleteSticker");
		OnPreferenceClickListener prefClickListener2 = new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				deleteSticker();
				return false;
			}
		};
		p2.setOnPreferenceClickListener(prefClickListener2);
		
		OnPreferenceChangeListener prefChangeListener = new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is the new checked state, so the contacts color chooser is enabled
				// exactly while the checkbox is on.
				findPreference("pref_contactsEventColor").setEnabled((Boolean)newValue);
				return true;
			}
		};
		findPreference("pref_useContactsEventColor").setOnPreferenceChangeListener(prefChangeListener);
		
		// Enable the color chooser preference only if contacts use a certain color 
		findPreference("pref_contactsEventColor").setEnabled(((CheckBoxPreference)findPreference("pref_useContactsEventColor")).isChecked());
		
		OnPreferenceChangeListener prefColorSyncChangeListener = new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Turning color sync off saves each calendar's current color through
				// saveColorPreference. Turning it on only reports result code 5 to the caller.
				if (!(Boolean)newValue) {
					Iterator<CalendarReference> iter = mCalendars.values().iterator();
					while (iter.hasNext()) {
						CalendarReference calRef = iter.next();
						calRef.saveColorPreference(CalendarPreferencesActivity.this);	
					}
				} else {
					setResult(5);
				}
				return true;
			}
		};
		findPreference("pref_colorSync").setOnPreferenceChangeListener(prefColorSyncChangeListener);

		findPreference("prefScreen_createCalendar").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
		
				// Builds the create-calendar form: a time zone spinner, a color button and a name
				// field, read when OK is pressed.
				LayoutInflater inflater = getLayoutInflater();
				final View mainView = inflater.inflate(R.layout.create_calendar, null);

				ArrayAdapter<CharSequence> adapter = CalendarService.createTimezoneArrayAdapter(CalendarPreferencesActivity.this);
			
				Spinner spTimeZone = (Spinner)mainView.findViewById(R.id.spCalendarTimeZone);
				spTimeZone.setAdapter(adapter);
				// Preselect the device timezone, falling back to UTC
				int pos = adapter.getPosition(TimeZone.getDefault().getID());
				// If the device zone ID is not in the adapter, getPosition returns -1, so the UTC
				// entry is selected instead.
				if (pos<0)
					pos = adapter.getPosition("UTC");
				spTimeZone.setSelection(pos);
				
				final Button btnColor = (Button)mainView.findViewById(R.id.btnCalendarColor);
				// New calendars start with the color red 72, green 176, blue 92. Choosing a color
				// through the CREATE_CALENDARCOLOR dialog overwrites mCreateCalendarColor and
				// repaints this button.
				mCreateCalendarColor = Color.rgb(72, 176, 92);
				btnColor.setBackgroundColor(mCreateCalendarColor);
				btnColor.setOnClickListener(new OnClickListener() {						
					@Override
					public void onClick(View v) {
						createColorDialog(CalendarPreferencesActivity.CREATE_CALENDARCOLOR, null, btnColor);
						setResult(5);
					}
				});
				
				AlertDialog.Builder builder = new AlertDialog.Builder(CalendarPreferencesActivity.this);
				builder.setView(mainView)
				.setTitle(R.string.createCalendar)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						EditText etName = (EditText)mainView.findViewById(R.id.etCalendarName);
						String name = etName.getEditableText().toString();
						Spinner spTimeZone = (Spinner)mainView.findViewById(R.id.spCalendarTimeZone);
						String timezone = spTimeZone.getSelectedItem().toString();
						dialog.dismiss();
						long id = CalendarService.createCalendar(CalendarPreferencesActivity.this, name, timezone, mCreateCalendarColor);

						// The code checks for -1 as the failed-create result. On success, pending
						// in-memory edits are written first, because the reload below replaces
						// mCalendars and would drop them.
						if (id!=-1) {
							CalendarService.updateCalendars(mCalendars, CalendarPreferencesActivity.this);
							// The main activity's service adapter is refreshed only when that
							// static service exists.
							if (PersonalCalendarMain.calendarService!=null) {
								PersonalCalendarMain.calendarService.createCalendarsArrayAdapter();
								mCalendars = PersonalCalendarMain.calendarService.getCalendarReferences();
							}
							
							// prepareDefaultCalendarList reloads mCalendars again, so the lists
							// built after it include the new calendar.
							prepareDefaultCalendarList();
							prepareCalendarsToShowPreferenceCategory();
							prepareCalendarsToSyncPreferenceCategory();
							prepareCalendarsColorPreferenceCategory();

							setResult(5);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();

				alert.show();
				
				return true;
			}
		});
		
		findPreference("prefScreen_deleteCalendar").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Only local calendars are offered for deletion.
				final ArrayList<CalendarReference> entries = new ArrayList<CalendarReference>();

				Iterator<CalendarReference> iter = null;
				try {
					iter = mCalendars.values().iterator();
				} catch (Exception e) {
					PersonalCalendarMain.calendarService.createCalendarsArrayAdapter();
					mCalendars = PersonalCalendarMain.calendarService.getCalendarReferences();
				}
					
				while (iter.hasNext()) {
					CalendarReference calRef = iter.next();
					if (calRef.isLocalCalendar())
						entries.add(calRef);
				}
				
				final CalendarListAdapter adapter = new CalendarListAdapter(CalendarPreferencesActivity.this, R.layout.calendar_row, entries, -1);

				AlertDialog.Builder builder = new AlertDialog.Builder(CalendarPreferencesActivity.this);
				builder.setTitle(R.string.deleteCalendar).
				setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final CalendarReference calRef = (CalendarReference) adapter.getItem(which);
							
						AlertDialog.Builder builder = new AlertDialog.Builder(CalendarPreferencesActivity.this);
						builder.setTitle(calRef.getDisplayName()).setMessage(R.string.confirm_deleteCalendar)
								.setCancelable(false)
								.setNegativeButton(android.R.string.no,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
								})
								.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog2, int id2) {
											// Pending edits are written before the delete, since
											// the reload after it replaces mCalendars.
											CalendarService.updateCalendars(mCalendars, CalendarPreferencesActivity.this);
											CalendarService.deleteCalendar(CalendarPreferencesActivity.this, calRef);
											dialog2.dismiss();
											
											mCalendars = CalendarService.getCalendars(CalendarPreferencesActivity.this, false);
											prepareDefaultCalendarList();
											prepareCalendarsToShowPreferenceCategory();
											prepareCalendarsToSyncPreferenceCategory();
											prepareCalendarsColorPreferenceCategory();

											setResult(5);
											// dialog here is the outer selection dialog captured
											// from the enclosing onClick, so both dialogs close
											// together.
											dialog.dismiss(); // close the selection dialog as well
										}
									});
						 
						AlertDialog alert = builder.create();
						alert.show();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();

				alert.show();
				
				return true;
			}
		});		
		
		// A click shows the managed DIALOG_FIND_CITY dialog; onCreateDialog turns that into a call
		// to showCityDialog.
		Preference weatherPref = findPreference("default_weatherLocation");
		weatherPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
	
				showDialog(DIALOG_FIND_CITY);
				return true;
			}
		});
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String loc = prefs.getString("default_weatherLocation", "");

		// With no stored location, getString returns the empty default, so the summary is empty
		// rather than null.
		if (loc != null)
			weatherPref.setSummary(loc);


		preparePrivacyPrefenceScreen(prefs);
	
		// In a package whose name contains "free", the privacy screen is shown as a paid function
		// and disabled.
		if (getPackageName().contains("free")) {
			PreferenceScreen ps = (PreferenceScreen)findPreference("pref_privacy");
			if (ps!=null) {
				ps.setSummary(R.string.paid_function);
				ps.setEnabled(false);
			}
		}

		final PreferenceScreen privacyScreen = (PreferenceScreen)findPreference("pref_privacy");
		PreferenceCategory categoryCategories = (PreferenceCategory)findPreference("pref_categoryEvents");
		// The privacy screen is not offered in the events category
		categoryCategories.removePreference(privacyScreen);

		// The contact-event reminder screen gets the same paid-function treatment in a "free"
		// package.
		if (getPackageName().contains("free")) {
			PreferenceScreen ps = (PreferenceScreen)findPreference("pref_remindContactEvents");
			if (ps!=null) {
				ps.setSummary(R.string.paid_function);
				ps.setEnabled(false);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Changes made in the visibility, sync and color lists are kept in memory and written back
		// here, and before a calendar create, delete or export reloads the calendars. The flags are
		// never reset, so every later pause writes again.
		if (mCalendarVisibiltyModified || mCalendarSynchronizationModified || mCalendarColorModified) {
			CalendarService.updateCalendars(mCalendars, CalendarPreferencesActivity.this);
		}
	}

	/**
	 * Creates the list for default calendars
	 */
	@SuppressWarnings("deprecation")
	private void prepareDefaultCalendarList() {

		// Reloads mCalendars and offers as default only calendars whose accessLevel is at least
		// 400. Entries and values are both display names, so the stored default is a display name.
		final ArrayList<CalendarReference> calendarEntries = new ArrayList<CalendarReference>();
		final ArrayList<String> entries = new ArrayList<String>();
		final CalendarListPreference lp = (CalendarListPreference) findPreference(
				"default_calendar");
		mCalendars = CalendarService.getCalendars(CalendarPreferencesActivity.this, false);

		Iterator<CalendarReference> iter = mCalendars.values().iterator();
		while (iter.hasNext()) {
			CalendarReference calRef = iter.next();
			if (calRef.accessLevel>=400) {
				calendarEntries.add(calRef);
				entries.add(calRef.getDisplayName());
			}
		}
		
		// The custom list preference first receives the CalendarReference objects, then the
		// matching display-name strings.
		lp.setEntries(calendarEntries);
		lp.setEntries((String[])entries.toArray(new String[0]));
		lp.setEntryValues((String[])entries.toArray(new String[0]));		
	}
	
	/**
	 * Creates and maintains the entries for the calendars to show list
	 */
	@SuppressWarnings("deprecation")
	private void prepareCalendarsToShowPreferenceCategory() {
		
		final PreferenceScreen ps = (PreferenceScreen)findPreference("prefScreen_calendarsToShow");
		// removeAll lets this method run again after a create or delete without duplicating rows.
		ps.removeAll();
		
		OnPreferenceChangeListener prefChangeListener = new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Only the in-memory CalendarReference changes here. The flag makes onPause write
				// it back.
				mCalendarVisibiltyModified = true;
				CalendarReference calRef = mCalendarMap.get(preference);
				calRef.setSelected((Boolean)newValue);
				setResult(5);
				return true;
			}
		};

		Iterator<CalendarReference> iter = mCalendars.values().iterator();
		while (iter.hasNext()) {
			CalendarReference calRef = iter.next();
			// One checkbox per calendar: the title is the display name, the summary is the account
			// name, and the start state comes from isSelected.
			CheckBoxPreference p = new CheckBoxPreference(this);
			ps.addPreference(p);
			p.setTitle(calRef.getDisplayName());
			p.setSummary(calRef.accountName);
			p.setChecked(calRef.isSelected());
			p.setOnPreferenceChangeListener(prefChangeListener);
			mCalendarMap.put(p, calRef);
		}
	}

	/**
	 * Creates and maintains the entries for the calendars to sync list
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void prepareCalendarsToSyncPreferenceCategory() {
		
		final PreferenceScreen ps = (PreferenceScreen)findPreference("prefScreen_calendarsToSync");
		ps.removeAll();
		
		OnPreferenceChangeListener prefChangeListener = new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Same pattern as the visibility list, but the sync flag is changed and the
				// sync-modified flag is set.
				mCalendarSynchronizationModified = true;
				CalendarReference calRef = mCalendarMap.get(preference);
				calRef.setSynced((Boolean)newValue);
				setResult(5);
				return true;
			}
		};

		Iterator<CalendarReference> iter = mCalendars.values().iterator();
		while (iter.hasNext()) {
			CalendarReference calRef = iter.next();
			CheckBoxPreference p = new CheckBoxPreference(this);
			ps.addPreference(p);
			p.setTitle(calRef.getDisplayName());
			p.setSummary(calRef.accountName);
			p.setChecked(calRef.isSynced());
			p.setOnPreferenceChangeListener(prefChangeListener);
			mCalendarMap.put(p, calRef);
		}
	}

	/**
	 * Creates and maintains the entries for the calendar colors list
	 */
	@SuppressWarnings("deprecation")
	private void prepareCalendarsColorPreferenceCategory() {
		
		// Rebuilt from scratch on each call, like the other calendar lists.
		final PreferenceScreen ps = (PreferenceScreen)findPreference("prefScreen_calendarsColor");
		ps.removeAll();
		
		OnPreferenceClickListener preferenceClickListener = new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Result code 5 is set as soon as the color dialog opens, even if it is then
				// cancelled.
				createColorDialog(EDIT_CALENDARCOLOR, (ColorPreference)preference, null);
				setResult(5);
				return true;
			}
		};

		Iterator<CalendarReference> iter = mCalendars.values().iterator();
		while (iter.hasNext()) {
			CalendarReference calRef = iter.next();
			ColorPreference p = new ColorPreference(this);
			ps.addPreference(p);
			p.setTitle(calRef.getDisplayName());
			p.setSummary(calRef.accountName);
			// The swatch shows the calendar's current in-memory color.
			p.setColor(calRef.getColor());
			p.setOnPreferenceClickListener(preferenceClickListener);

			mCalendarMap.put(p, calRef);
		}
	}

	/**
	 * Maintain category entries
	 */
	@SuppressWarnings("deprecation")
	private void prepareCategoriesPreferenceCategory() {
		
		// Unlike the calendar lists, this screen is filled by fillCategoryPreferences, which also
		// refills it after an import.
		final PreferenceScreen ps = (PreferenceScreen)findPreference("prefScreen_categories");
		
		OnPreferenceClickListener preferenceClickListener = new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(final Preference preference) {
				
					final String items[] = getResources().getStringArray(R.array.categories_action);
					AlertDialog.Builder builder = new AlertDialog.Builder(CalendarPreferencesActivity.this);
					builder.setTitle(getResources().getString(R.string.choose_action));
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Positions in R.array.categories_action map to actions: 0 edits the
							// color, 1 renames, 2 edits presets, 3 deletes.
							switch (item) {
							case 0:
								createColorDialog(EDIT_CATEGORY, (ColorPreference)preference, null);
								break;
							case 1:
								createRenameDialog(preference);
								break;
							case 2:
								createPresetDialog(preference);
								break;
							case 3:
								// Deletion goes through the service by category title, and the row
								// is removed from the screen right away.
								PersonalCalendarMain.calendarService.deleteCategory(CalendarPreferencesActivity.this, (String)preference.getTitle());
								ps.removePreference(preference);
								break;
							default:
							}
						}
					});
					AlertDialog alert = builder.create();
				
					alert.show();
					
				return false;
			}
		};
		
		fillCategoryPreferences(ps, preferenceClickListener);
		
		final PreferenceScreen psCategoryExport = (PreferenceScreen)findPreference("prefScreen_categories_export");
		final PreferenceScreen psCategoryImport = (PreferenceScreen)findPreference("prefScreen_categories_import");
		OnPreferenceClickListener onPreferenceClickListener = new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// One listener serves both rows, told apart by preference key. Only a successful
				// import refills the category list, since it can add new names.
				if (preference.getKey().equals("prefScreen_categories_export")) {
					boolean result = PersonalCalendarMain.calendarService.exportCategories(CalendarPreferencesActivity.this);
					if (result) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.categories_exported), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.categories_export_error), Toast.LENGTH_SHORT).show();
					}
				} else if (preference.getKey().equals("prefScreen_categories_import")) {
					boolean result = PersonalCalendarMain.calendarService.importCategories(CalendarPreferencesActivity.this);
					if (result) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.categories_imported), Toast.LENGTH_SHORT).show();
						fillCategoryPreferences(ps, preferenceClickListener);
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.categories_import_error), Toast.LENGTH_SHORT).show();
					}
				}
				return false;
			}
		};
		
		psCategoryExport.setOnPreferenceClickListener(onPreferenceClickListener);
		psCategoryImport.setOnPreferenceClickListener(onPreferenceClickListener);
	}
	
	private void fillCategoryPreferences(PreferenceScreen ps, OnPreferenceClickListener preferenceClickListener) {
		
		// Clears old rows so a refill after an import does not duplicate entries.
		ps.removeAll();
		
		// Every key without an option suffix is taken as a category name. For keys "Work",
		// "Work_asBackground" and "Work_defaultTitle", only "Work" becomes a row.
		Iterator<String> iter = mCategorySettings.getAll().keySet().iterator();
		while (iter.hasNext()) {
			String strCatName = iter.next();
			if (!strCatName.endsWith("_asBackground") &&
				!strCatName.endsWith("_hideEventTitle") &&				
				!strCatName.endsWith("_defaultTitleEnabled") &&
				!strCatName.endsWith("_defaultTitle") &&
				!strCatName.endsWith("_defaultTimeEnabled") &&
				!strCatName.endsWith("_defaultAllDay") &&
				!strCatName.endsWith("_defaultStartTime") &&
				!strCatName.endsWith("_defaultEndTime") &&
				!strCatName.endsWith("_defaultSticker") &&
				!strCatName.endsWith("_defaultStickerProvider")) {
				
				// A missing color falls back to mid grey (127, 127, 127).
				int color = mCategorySettings.getInt(strCatName , Color.parseColor("#7f7f7f"));
				ColorPreference p = new ColorPreference(this);
				ps.addPreference(p);
				p.setTitle(strCatName);
				p.setColor(color);
				p.setOnPreferenceClickListener(preferenceClickListener);
			}
		}

	}
	
	/**
	 * Creates and maintains the entries for the color profiles list
	 */
	@SuppressWarnings("deprecation")
	private void prepareColorProfilesPreferenceCategory() {
		
		final PreferenceScreen ps = (PreferenceScreen)findPreference("prefScreen_colorProfiles");
		// The root adapter is notified after profile titles change, so the parent list shows the
		// new "(active)" marker.
		final BaseAdapter rootAdapter = (BaseAdapter) ps.getRootAdapter();
		
		final String[] strProfileEntries = getResources().getStringArray(R.array.color_profile_elements);
		final String[] strProfileEntriesValue = getResources().getStringArray(R.array.color_profile_elements_values);
		// With no "numProfiles" key the loop below adds no rows. defaultProfile is 0-based and
		// also defaults to 0.
		final int numProfiles = mColorProfilesSettings.getInt("numProfiles", 0);
		final int defaultProfile = mColorProfilesSettings.getInt("defaultProfile", 0);

		OnPreferenceClickListener preferenceClickListener = new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				createColorDialog(EDIT_PROFILE, (ColorPreference)preference, null);
				return true;
			}
		};
		
		OnPreferenceClickListener preferenceCheckBoxClickListener = new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The profile number comes from the intent attached when the row was built.
				// Returning true keeps the preference from starting that intent, so it only
				// carries data.
				int profileNum = preference.getIntent().getIntExtra("profileNum", 0);
				int oldDefault = mColorProfilesSettings.getInt("defaultProfile", 0);
				
				SharedPreferences.Editor editor = mColorProfilesSettings.edit();
				editor.putInt("defaultProfile", profileNum);
				editor.commit();
				
				// Example: if the old default is 0 and profile 2 is clicked, "cps_0" gets the
				// color_profile string plus " 1", and "cps_2" gets it plus " 3" and the active
				// marker.
				String str = getResources().getString(R.string.color_profile) + " " + (oldDefault+1);
				preference.getPreferenceManager().findPreference("cps_" + oldDefault).setTitle(str);
				
				str = getResources().getString(R.string.color_profile) + " " + (profileNum+1);
				preference.getPreferenceManager().findPreference("cps_" + profileNum).setTitle(str + " ("+ getResources().getString(R.string.active)+")");
				
				((CheckBoxPreference)preference).setChecked(true);
				
				// The box is forced checked above because clicking an already checked box would
				// clear it. The adapter refresh shows the new titles, and ColorProfile switches to
				// the chosen profile.
				rootAdapter.notifyDataSetChanged();
				ColorProfile.setColorProfile(profileNum);

				return true;
			}
		};

		OnPreferenceClickListener preferenceScreenClickListener = new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Runs when a profile's sub-screen opens and syncs its checkbox with the stored
				// default, since another profile may have become default meanwhile. Returning
				// false lets the screen still open.
				PreferenceScreen ps = (PreferenceScreen)preference;
				CheckBoxPreference cbPreference = (CheckBoxPreference)ps.getPreference(0);
				int profileNum = cbPreference.getIntent().getIntExtra("profileNum", 0);
								
				if (profileNum==mColorProfilesSettings.getInt("defaultProfile", 0))
					cbPreference.setChecked(true);
				else
					cbPreference.setChecked(false);
				return false;
			}
		};
		
		// i counts from 1 while keys and extras use i-1. Example with numProfiles 4 and
		// defaultProfile 2: the color_profile string plus 1 and 2, then the user_defined string
		// plus 1 (active, key cps_2) and plus 2 (key cps_3).
		for (int i=1; i<=numProfiles; i++) {
			String profileTitle;
			if (i<=2)
				profileTitle = getResources().getString(R.string.color_profile) + " " + i;
			else
				profileTitle = getResources().getString(R.string.user_defined) + " " + (i-2);
			
			PreferenceScreen prefScreen = getPreferenceManager().createPreferenceScreen(this);
			ps.addPreference(prefScreen);
			
			if (i-1==defaultProfile)
				profileTitle = profileTitle + " (" +  getResources().getString(R.string.active) + ")";
			prefScreen.setTitle(profileTitle);
			prefScreen.setKey("cps_" + (i-1));

			CheckBoxPreference cbPreference = new CheckBoxPreference(prefScreen.getContext());
			prefScreen.addPreference(cbPreference);
			cbPreference.setTitle(R.string.standard_color_profiles);
			
			if (i-1==defaultProfile)
				cbPreference.setChecked(true);
			else
				cbPreference.setChecked(false);
			
			// This intent only carries profileNum to the click listeners, which return true and so
			// never start it.
			Intent intent = new Intent();
			intent.setClass(CalendarPreferencesActivity.this, CalendarPreferencesActivity.class);
			intent.putExtra("profileNum", i-1);
			cbPreference.setIntent(intent);

			cbPreference.setOnPreferenceClickListener(preferenceCheckBoxClickListener);
			
			// Only profiles after the first two get editable colors: one row per value in
			// color_profile_elements_values, titled from the same index of color_profile_elements,
			// so both arrays must match in order.
			if (i>2) {
				PreferenceScreen prefEditProfileScreen = getPreferenceManager().createPreferenceScreen(prefScreen.getContext());
				prefEditProfileScreen.setTitle(R.string.edit_color_profiles);
				ColorPreference p2;

				for (int j=0; j< strProfileEntriesValue.length; j++) {
					p2 = new ColorPreference(this);
					prefEditProfileScreen.addPreference(p2);
					p2.setTitle(strProfileEntries[j]);
					
					Intent intent2 = new Intent();
					intent2.setClass(CalendarPreferencesActivity.this, CalendarPreferencesActivity.class);
			
					String element = strProfileEntriesValue[j];
					int profileNum = i - 1;
					intent2.putExtra("profileNum", i - 1);
					intent2.putExtra("element", element);
					// Example: profile 2 with element value e reads key "cp2_e". A missing key
					// shows color 0.
					String property = "cp" + profileNum + "_" + element;
			
					p2.setColor(mColorProfilesSettings.getInt(property, 0));
					
					p2.setIntent(intent2);
					p2.setOnPreferenceClickListener(preferenceClickListener);
				}

				prefScreen.addPreference(prefEditProfileScreen);
			}
			
			prefScreen.setOnPreferenceClickListener(preferenceScreenClickListener);
		}
	}
	
	/**
	 * One color picker for categories, profile elements, existing calendars and the calendar being
	 * created. The mode picks the start color and the save target. preference is null for
	 * CREATE_CALENDARCOLOR, and button is used only in that mode.
	 */
	private void createColorDialog(final int editMode, final ColorPreference preference, final Button button) {
		
		int color = 0;
		final int profileNum;
		final String element;
		Integer[] colorTable = null;
		final String property;

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.color);
		dialog.setTitle(getResources().getString(R.string.choose_color));

		final CheckBox cbAsBackgroundColor = (CheckBox)dialog.findViewById(R.id.cbAsBackgroundColor);
		final CheckBox cbHideEventTitle = (CheckBox)dialog.findViewById(R.id.cbHideEventTitle);
		// Category mode: the color is keyed by the row title. "_asBackground" defaults to false
		// and "_hideEventTitle" to true, and the hide option is usable only while the background
		// option is checked.
		if (editMode==EDIT_CATEGORY) {
			color = mCategorySettings.getInt((String)preference.getTitle() , Color.parseColor("#7f7f7f"));
			boolean colorAsBackground = mCategorySettings.getBoolean((String)preference.getTitle()  + "_asBackground", false);
			boolean hideEventTitle = mCategorySettings.getBoolean((String)preference.getTitle()  + "_hideEventTitle", true);
			property = "";
			profileNum = 0;
			element = "";
			cbAsBackgroundColor.setVisibility(View.VISIBLE);
			cbHideEventTitle.setVisibility(View.VISIBLE);
			cbAsBackgroundColor.setChecked(colorAsBackground);
			cbHideEventTitle.setEnabled(colorAsBackground);
			cbHideEventTitle.setChecked(hideEventTitle);
		} else if (editMode==EDIT_PROFILE) {
			// Profile mode reads the profile number and element from the row's intent and builds
			// the same "cp<n>_<element>" key used when saving.
			Intent intent = preference.getIntent();
			profileNum = intent.getIntExtra("profileNum", 0);
			element = intent.getStringExtra("element");
			property = "cp" + profileNum + "_" + element;
			color = mColorProfilesSettings.getInt(property, 0);
			cbAsBackgroundColor.setVisibility(View.GONE);
			cbHideEventTitle.setVisibility(View.GONE);
		} else if (editMode==EDIT_CALENDARCOLOR) {
			// Calendar mode finds the calendar by display name. If it has its own color table, the
			// grid offers those colors instead of the default palette.
			CalendarReference calRef = CalendarService.getCalendarReferenceByDisplayName((String)preference.getTitle(), mCalendars);
			color = calRef.getColor();
			if (calRef.mHasCalendarColorTable)
				colorTable = calRef.getCalendarColorTable().values().toArray(new Integer[0]);
			property = "";
			profileNum = 0;
			element = "";
			cbAsBackgroundColor.setVisibility(View.GONE);
			cbHideEventTitle.setVisibility(View.GONE);
		} else if (editMode==CREATE_CALENDARCOLOR) {
			// Create mode leaves color at 0, so the sliders start at red, green and blue 0.
			property = "";
			profileNum = 0;
			element = "";
			cbAsBackgroundColor.setVisibility(View.GONE);
			cbHideEventTitle.setVisibility(View.GONE);
		} else if (editMode==EDIT_MAINCOLOR) {
			property = "";
			profileNum = 0;
			element = "";
			cbAsBackgroundColor.setVisibility(View.GONE);
			cbHideEventTitle.setVisibility(View.GONE);
			// Main color mode uses the main color table for the grid.
			colorTable = ColorImageAdapter.mMainColorTable;
		} else {
			// Any other mode returns without showing the dialog.
			return;
		}	
		
		// The individual color scheme option is not offered here
		dialog.findViewById(R.id.cbColorIndividual).setVisibility(View.GONE);

		
		cbAsBackgroundColor.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				cbHideEventTitle.setEnabled(isChecked);
			}
		});

		final SeekBar mSBRed = (SeekBar)dialog.findViewById(R.id.sbRed);
		final SeekBar mSBGreen = (SeekBar)dialog.findViewById(R.id.sbGreen);
		final SeekBar mSBBlue = (SeekBar)dialog.findViewById(R.id.sbBlue);
		final TextView mTVRed = (TextView)dialog.findViewById(R.id.tvColorRed);
		final TextView mTVGreen = (TextView)dialog.findViewById(R.id.tvColorGreen);
		final TextView mTVBlue = (TextView)dialog.findViewById(R.id.tvColorBlue);
		final View mViewColor = dialog.findViewById(R.id.viewColorResult);

		// Loads the start color into text fields, sliders and preview. Setting the texts also
		// triggers the watchers below, which only set the same slider values again.
		updateDialogElements(dialog, color);

	    // register listener for seekbar changes.
		OnSeekBarChangeListener sbListener = new OnSeekBarChangeListener() {
				 
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				
				}
				 
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				 
				}
				 
				@Override
				public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
					
					// Only user drags update the number fields and preview, so the watchers' own
					// setProgress calls do not echo back into the text.
					if (fromUser)  {
						if (seekBar.getId()==R.id.sbRed) {
							mTVRed.setText(String.valueOf(progress));
						}
						if (seekBar.getId()==R.id.sbGreen) {
							mTVGreen.setText(String.valueOf(progress));
						}
						if (seekBar.getId()==R.id.sbBlue) {
							mTVBlue.setText(String.valueOf(progress));
						}
						mViewColor.setBackgroundColor(Color.rgb(mSBRed.getProgress(), mSBGreen.getProgress(), mSBBlue.getProgress()));
					}
						
					// The static flag is set on the first user drag in calendar mode, whatever the
					// calendar. The hint itself appears only for a calendar with a color table and
					// account type "com.google".
					if (editMode==EDIT_CALENDARCOLOR) {
						
						// Show a one-time hint for Google calendars with a fixed color table
						if (!PersonalCalendarMain.mHintCalendarColorShown &&
							fromUser) {
							
							PersonalCalendarMain.mHintCalendarColorShown = true;
							
							CalendarReference calRef = CalendarService.getCalendarReferenceByDisplayName((String)preference.getTitle(), mCalendars);
							if (calRef.mHasCalendarColorTable && calRef.accountType.equalsIgnoreCase("com.google")) {
								PersonalCalendarMain.showHint(
										CalendarPreferencesActivity.this, 
										null, 
										getResources().getString(R.string.hint_calendarsColor), 
										null);
							}
						}
					}
				}	
			};
		mSBRed.setOnSeekBarChangeListener(sbListener);
		mSBGreen.setOnSeekBarChangeListener(sbListener);
		mSBBlue.setOnSeekBarChangeListener(sbListener);
		
		mTVRed.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Non-numeric or empty text gives 0, and values above 255 are capped. Typing "300"
				// moves the red slider to 255; clearing the field moves it to 0.
				int n = 0;
				try {
					n = Integer.valueOf(""+ s);
				} catch (NumberFormatException e) {
				}
				if (n>255) n=255;
				mSBRed.setProgress(n);
				mViewColor.setBackgroundColor(Color.rgb(mSBRed.getProgress(), mSBGreen.getProgress(), mSBBlue.getProgress()));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mTVGreen.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Same parsing and capping as for red, applied to the green slider.
				int n = 0;
				try {
					n = Integer.valueOf(""+ s);
				} catch (NumberFormatException e) {
				}
				if (n>255) n=255;
				mSBGreen.setProgress(n);
				mViewColor.setBackgroundColor(Color.rgb(mSBRed.getProgress(), mSBGreen.getProgress(), mSBBlue.getProgress()));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mTVBlue.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Same parsing and capping as for red, applied to the blue slider.
				int n = 0;
				try {
					n = Integer.valueOf(""+ s);
				} catch (NumberFormatException e) {
				}
				if (n>255) n=255;
				mSBBlue.setProgress(n);
				mViewColor.setBackgroundColor(Color.rgb(mSBRed.getProgress(), mSBGreen.getProgress(), mSBBlue.getProgress()));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		final String savedProperty = property;
		final int savedProfileNum = profileNum;
		
		final Button btnSave = (Button)dialog.findViewById(R.id.btnColorSave);
		btnSave.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The saved color is built from the slider positions, which the text watchers keep
				// in step with typed numbers.
				int color = Color.rgb(mSBRed.getProgress(), mSBGreen.getProgress(), mSBBlue.getProgress());
				
				if (editMode==EDIT_CATEGORY) {
					// Category colors and both display options are saved through the main service.
					PersonalCalendarMain.calendarService.addCategory(
							CalendarPreferencesActivity.this, 
							(String)preference.getTitle(), 
							color, 
							cbAsBackgroundColor.isChecked(), 
							cbHideEventTitle.isChecked());
				} else if (editMode==EDIT_PROFILE) {
					// Writes the single element color, then lets ColorProfile reload that profile
					// from the stored settings.
					final SharedPreferences settings = getSharedPreferences(PREF_COLOR_PROFILES, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt(savedProperty, color);
					editor.commit();
					ColorProfile.updateColorProfile(savedProfileNum, settings);
				} else if (editMode==EDIT_CALENDARCOLOR) {
					// Calendar colors stay in memory until onPause writes them, triggered by the
					// flag set below.
					CalendarReference calRef = mCalendarMap.get(preference);
					calRef.setColor(color);
					mCalendarColorModified = true;
				} else if (editMode==CREATE_CALENDARCOLOR) {
					// The new calendar's color is only kept in the field and painted on the form
					// button. createCalendar reads it when OK is pressed.
					mCreateCalendarColor = color;
					mCalendarColorModified = true;
					button.setBackgroundColor(color);
				}
						
				// Updates the row's swatch in every mode that has a row; create mode has none.
				if (preference!=null)
					preference.setColor(color);
				
				dialog.dismiss();
			}
		});
		
		// Clicking a swatch loads its color into the sliders without saving; Save still has to be
		// pressed.
		ColorGridView gridview = (ColorGridView) dialog.findViewById(R.id.gridView1);
		if (colorTable==null)
			gridview.setAdapter(new ColorImageAdapter(this));
		else
			gridview.setAdapter(new ColorImageAdapter(this, colorTable));
		gridview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				updateDialogElements(dialog, ((ColorImageAdapter)parent.getAdapter()).mThumbIds[position]);
		    }
		});
		
		final Button btnCancel = (Button)dialog.findViewById(R.id.btnColorCancel);
		btnCancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();		
	}


	/**
	 * Splits a packed color into its channels and pushes them to text fields, sliders and preview.
	 * Example: the create default Color.rgb(72, 176, 92) gives texts "72", "176" and "92".
	 */
	private void updateDialogElements(Dialog dialog, int color) {

		final int red = Color.red(color);
		final int green = Color.green(color);
		final int blue = Color.blue(color);

		final TextView mTVRed = (TextView)dialog.findViewById(R.id.tvColorRed);
		final TextView mTVGreen = (TextView)dialog.findViewById(R.id.tvColorGreen);
		final TextView mTVBlue = (TextView)dialog.findViewById(R.id.tvColorBlue);
		mTVRed.setText(String.valueOf(red));
		mTVGreen.setText(String.valueOf(green));
		mTVBlue.setText(String.valueOf(blue));

		final SeekBar mSBRed = (SeekBar)dialog.findViewById(R.id.sbRed);
		final SeekBar mSBGreen = (SeekBar)dialog.findViewById(R.id.sbGreen);
		final SeekBar mSBBlue = (SeekBar)dialog.findViewById(R.id.sbBlue);
		mSBRed.setProgress(red);
		mSBGreen.setProgress(green);
		mSBBlue.setProgress(blue);

		final View mViewColor = dialog.findViewById(R.id.viewColorResult);
		mViewColor.setBackgroundColor(Color.rgb(red, green, blue));
		
	}
	
	/**
	 * Reuses the new-category layout with its color controls hidden. The old name is captured
	 * before the dialog opens so the service can find the entry to rename.
	 */
	private void createRenameDialog(Preference preference) {
		
		final Dialog dialog = new Dialog(this);
		final String oldName = (String)preference.getTitle();
		dialog.setContentView(R.layout.category_new);
		dialog.setTitle(getResources().getString(R.string.rename_category));

		EditText et = (EditText)dialog.findViewById(R.id.etCategoryName);
		et.setText(oldName);
		
		OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int i = v.getId();
				if (i == R.id.btnCategoryCancel) {
					dialog.cancel();
				} else if (i == R.id.btnCategorySave) {
					EditText et = (EditText) dialog.findViewById(R.id.etCategoryName);
					String newName = et.getText().toString();
					// The service renames the category; only the title here changes, and the color
					// stays as stored. The service refuses an empty name, so the entry keeps its
					// name then.
					PersonalCalendarMain.calendarService.renameCategory(CalendarPreferencesActivity.this, oldName, newName);
					if (newName.length() > 0)
						preference.setTitle(newName);
					dialog.dismiss();
				}
			}
		};
		
		dialog.findViewById(R.id.btnCategoryCancel).setOnClickListener(l);
		dialog.findViewById(R.id.btnCategorySave).setOnClickListener(l);
		// For renamed categories the color will always be kept
		dialog.findViewById(R.id.btnCategoryColor).setVisibility(View.GONE);
		dialog.findViewById(R.id.viewCategoryColor).setVisibility(View.GONE);
		
		dialog.show();		
	}

	/**
	 * Edits a category's presets: default title, default time or all-day, and default sticker.
	 * Everything is read from and written to mCategorySettings under keys of the category title
	 * plus a suffix. The time and sticker choices travel through fields shared with the managed
	 * time pickers.
	 */
	private void createPresetDialog(final Preference preference) {
		
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.category_preset);
		dialog.setTitle((String)preference.getTitle());

		boolean defaultTitleEnabled = mCategorySettings.getBoolean(((String)preference.getTitle()+"_defaultTitleEnabled"), false);
		String defaultTitle = mCategorySettings.getString((String)preference.getTitle()+"_defaultTitle", (String)preference.getTitle());
		boolean defaultTimeEnabled = mCategorySettings.getBoolean(((String)preference.getTitle()+"_defaultTimeEnabled"), false);
		boolean defaultAllDay = mCategorySettings.getBoolean(((String)preference.getTitle()+"_defaultAllDay"), false);
		String defaultStartTime = mCategorySettings.getString((String)preference.getTitle() + "_defaultStartTime", "00:00");
		String defaultEndTime = mCategorySettings.getString((String)preference.getTitle() + "_defaultEndTime", "00:00");
		String defaultSticker;

		// The sticker id may be stored as an int, in which case getString throws, so the catch
		// reads the int and turns it into text. "-1" means no sticker.
		try {
			defaultSticker = mCategorySettings.getString(((String)preference.getTitle()+"_defaultSticker"), "-1");
		} catch (Exception e) {
			defaultSticker = String.valueOf(mCategorySettings.getInt(((String)preference.getTitle()+"_defaultSticker"), -1));
		}
		final int defaultStickerProvider = mCategorySettings.getInt(((String)preference.getTitle()+"_defaultStickerProvider"), 0);
		
		// The fields are seeded with the stored values, so saving without touching the sticker
		// keeps it.
		mStickerId = defaultSticker;
		mStickerProvider = defaultStickerProvider;

		// Start from the stored times so that saving keeps them
		try {
			// Example: "08:30" gives hour 8 and minute 30. If a stored value cannot be parsed, the
			// remaining hour and minute fields keep their earlier values.
			String[] startTime = defaultStartTime.split(":");
			mStartHour = Integer.parseInt(startTime[0]);
			mStartMinute = Integer.parseInt(startTime[1]);
			String[] endTime = defaultEndTime.split(":");
			mEndHour = Integer.parseInt(endTime[0]);
			mEndMinute = Integer.parseInt(endTime[1]);
		} catch (Exception e) {
		}

		((CheckBox)dialog.findViewById(R.id.cbDefaultTitle)).setChecked(defaultTitleEnabled);
		((CheckBox)dialog.findViewById(R.id.cbDefaultTime)).setChecked(defaultTimeEnabled);
		
		final CheckBox cbSticker = (CheckBox)dialog.findViewById(R.id.cbDefaultSticker);
		cbSticker.setChecked(!"-1".equals(defaultSticker));
		
		final ImageButton btnSticker = (ImageButton)dialog.findViewById(R.id.btnSticker);
		btnSticker.setEnabled(cbSticker.isChecked());

		((EditText)dialog.findViewById(R.id.etDefaultTitle)).setText(defaultTitle);
		((Button)dialog.findViewById(R.id.btnStartTime)).setText(defaultStartTime);
		((Button)dialog.findViewById(R.id.btnEndTime)).setText(defaultEndTime);
		((CheckBox)dialog.findViewById(R.id.cbAllDay)).setChecked(defaultAllDay);

		// Initial enable states match the stored options: the title field needs its checkbox, and
		// the time buttons need the time option on and all-day off.
		if (!defaultTitleEnabled)
			dialog.findViewById(R.id.etDefaultTitle).setEnabled(false);

		if (!defaultTimeEnabled) {
			dialog.findViewById(R.id.btnStartTime).setEnabled(false);
			dialog.findViewById(R.id.btnEndTime).setEnabled(false);
			dialog.findViewById(R.id.cbAllDay).setEnabled(false);
		} else {
			dialog.findViewById(R.id.btnStartTime).setEnabled(!defaultAllDay);
			dialog.findViewById(R.id.btnEndTime).setEnabled(!defaultAllDay);
		}
		
		cbSticker.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				btnSticker.setEnabled(isChecked);
				// Unchecking resets the id to "-1" so saving stores no sticker. Checking again
				// does not bring back the old id until a sticker is picked.
				if (!isChecked)
					mStickerId = "-1";
			}
		});
		
		Sticker sticker = null;
		// Samsung stickers are looked up by id in the service's map, when that map exists. Other
		// providers build a Sticker from the numeric id, unless the id is "-1".
		if (defaultStickerProvider==CalendarEvent.STICKER_PROVIDER_SAMSUNG) {
			if (CalendarService.mStickerMapSamsung!=null)
				sticker = CalendarService.mStickerMapSamsung.get(defaultSticker);
		} else {
			if (!"-1".equals(defaultSticker))
				sticker = new Sticker(Integer.valueOf(defaultSticker), 0, null, null, null, null);
		}
				
		final Sticker.OnStickerChangedListener stickerChangedListener = new Sticker.OnStickerChangedListener() {
			
			@Override
			public void onStickerChanged(int provider, String stickerId,
					String stickerNameame) {
				
				// The picked sticker is only remembered here; the Save button writes it.
				mStickerId = stickerId;
				mStickerProvider = provider;
			}
		};
		Sticker.updateStickerButton(this, defaultStickerProvider, sticker, btnSticker, stickerChangedListener);
		
		btnSticker.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Sticker.showStickerDialog(
					CalendarPreferencesActivity.this, 
					(ViewGroup)findViewById(R.layout.category_preset), 
					defaultStickerProvider, btnSticker,
					stickerChangedListener);
		}
		});
		
		OnCheckedChangeListener checkBoxListener = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// One listener for three checkboxes: the title box gates the title field, the time
				// box gates both time buttons and all-day, and all-day disables the time buttons.
				if (buttonView.getId()==R.id.cbDefaultTitle) {
					dialog.findViewById(R.id.etDefaultTitle).setEnabled(isChecked);
				} else if (buttonView.getId()==R.id.cbDefaultTime) { 
					dialog.findViewById(R.id.btnStartTime).setEnabled(isChecked);
					dialog.findViewById(R.id.btnEndTime).setEnabled(isChecked);
					dialog.findViewById(R.id.cbAllDay).setEnabled(isChecked);
				} else if (buttonView.getId()==R.id.cbAllDay) {  
					dialog.findViewById(R.id.btnStartTime).setEnabled(!isChecked);
					dialog.findViewById(R.id.btnEndTime).setEnabled(!isChecked);
				}
			}
		};

		((CheckBox)dialog.findViewById(R.id.cbDefaultTitle)).setOnCheckedChangeListener(checkBoxListener);
		((CheckBox)dialog.findViewById(R.id.cbDefaultTime)).setOnCheckedChangeListener(checkBoxListener);
		((CheckBox)dialog.findViewById(R.id.cbAllDay)).setOnCheckedChangeListener(checkBoxListener);

		OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view.getId() == R.id.btnStartTime) {
					// Opens managed time pickers; onCreateDialog builds them from the current hour
					// and minute fields, and onPrepareDialog refreshes them on later shows.
					showDialog(START_TIME_DIALOG_ID);
				} else if (view.getId() == R.id.btnEndTime) {
					showDialog(END_TIME_DIALOG_ID);
				}
		}};			
				
		((Button)dialog.findViewById(R.id.btnStartTime)).setOnClickListener(onClickListener);
		((Button)dialog.findViewById(R.id.btnEndTime)).setOnClickListener(onClickListener);
		
		// the callback received when the user "sets" the time in the dialog
		mStartTimeSetListener =	new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				mStartHour = hourOfDay;
				mStartMinute = minute;
				((Button)dialog.findViewById(R.id.btnStartTime)).setText(String.format("%02d:%02d", hourOfDay, minute));
			}
		};

		// the callback received when the user "sets" the time in the dialog
		mEndTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				mEndHour = hourOfDay;
				mEndMinute = minute;
				((Button)dialog.findViewById(R.id.btnEndTime)).setText(String.format("%02d:%02d", hourOfDay, minute));
			}
		};
		
				OnClickListener l = new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						int i = v.getId();
						if (i == R.id.btnCategoryCancel) {
							dialog.cancel();
						} else if (i == R.id.btnCategorySave) {
							// Saves every preset under the category title, for example
							// "Work_defaultStartTime". Times are formatted as %02d:%02d, so hour
							// 7, minute 5 becomes "07:05". The service is then told to refresh
							// that category.
							SharedPreferences.Editor editor = mCategorySettings.edit();

							editor.putBoolean(((String)preference.getTitle()+"_defaultTitleEnabled"), ((CheckBox)dialog.findViewById(R.id.cbDefaultTitle)).isChecked());
							editor.putString(((String)preference.getTitle()+"_defaultTitle"), ((EditText)dialog.findViewById(R.id.etDefaultTitle)).getText().toString());
							editor.putBoolean(((String)preference.getTitle()+"_defaultTimeEnabled"), ((CheckBox)dialog.findViewById(R.id.cbDefaultTime)).isChecked());
							editor.putBoolean(((String)preference.getTitle()+"_defaultAllDay"), ((CheckBox)dialog.findViewById(R.id.cbAllDay)).isChecked());
							editor.putString(((String)preference.getTitle()+"_defaultStartTime"), String.format("%02d:%02d", mStartHour, mStartMinute));
							editor.putString(((String)preference.getTitle()+"_defaultEndTime"), String.format("%02d:%02d", mEndHour, mEndMinute));
							editor.putString(((String)preference.getTitle()+"_defaultSticker"), mStickerId);
							editor.putInt(((String)preference.getTitle()+"_defaultStickerProvider"), mStickerProvider);
						
							editor.commit();
							PersonalCalendarMain.calendarService.actualizeCategory(CalendarPreferencesActivity.this, (String)preference.getTitle());
							dialog.dismiss();
						}
					}
				};
					
				dialog.findViewById(R.id.btnCategoryCancel).setOnClickListener(l);
				dialog.findViewById(R.id.btnCategorySave).setOnClickListener(l);
		
		dialog.show();		
	}

	// time picker dialog
	private int mStartHour;
	private int mStartMinute;
	private int mEndHour;
	private int mEndMinute;

	/**
	 * "-1" means no default sticker. The provider value is compared with
	 * CalendarEvent.STICKER_PROVIDER_SAMSUNG when the preset dialog opens.
	 */
	private String mStickerId;
	private int mStickerProvider;

	/**
	 * Assigned in createPresetDialog. onCreateDialog passes them to the pickers, so a preset
	 * dialog must have been opened before a time picker is shown.
	 */
	private TimePickerDialog.OnTimeSetListener mStartTimeSetListener, mEndTimeSetListener;
	static final int START_TIME_DIALOG_ID = 0;
	static final int END_TIME_DIALOG_ID = 1;

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		
		// Builds managed dialogs for showDialog. For the city search it shows its own dialog and
		// returns null, so no managed dialog is cached and each click builds a fresh search
		// dialog.
		Dialog dialog = null;

		switch(id) {
			case START_TIME_DIALOG_ID:
				dialog = new TimePickerDialog(
					this, 
					mStartTimeSetListener, 
					mStartHour, 
					mStartMinute, 
					DateFormat.is24HourFormat(this));
				break;

			case END_TIME_DIALOG_ID:
				dialog = new TimePickerDialog(
					this, 
					mEndTimeSetListener, 
					mEndHour, 
					mEndMinute, 
					DateFormat.is24HourFormat(this));
				break;
			
			case DIALOG_FIND_CITY:
				showCityDialog();
				break;
		}
		
		return dialog;
	}	

	@Override
	@Deprecated
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		// Managed time pickers are reused between shows, so each show resets them to the current
		// hour and minute fields.
		switch(id) {
			case START_TIME_DIALOG_ID:

				((TimePickerDialog) dialog).updateTime(mStartHour, mStartMinute);
				break;

			case END_TIME_DIALOG_ID:

				((TimePickerDialog) dialog).updateTime(mEndHour, mEndMinute);
				break;
		}
	}

	/**
	 * Set by showCityDialog and read by JSONFindCityTask.onPostExecute, so results land in the
	 * currently open search dialog.
	 */
	private ListView mCityListView;
	private ProgressBar mProgressBar;
	
	/**
	 * Searches cities off the UI thread. params are the city text, the lowercase language code and
	 * the units setting, in that order.
	 */
	private class JSONFindCityTask extends AsyncTask<String, Void, CityList> {
		
		ArrayAdapter<Location> adapter = null;

		@Override
		protected CityList doInBackground(String...params) {

			String data = ((new WeatherHttpClient()).findCityData(params[0], params[1], params[2]));
			CityList cityList = new CityList();
			try {
				// If parsing fails, the empty CityList made above is returned, so onPostExecute
				// still runs and just shows no rows.
				cityList = JSONWeatherParser.findCity(data);
			} catch (Exception e) {
			}
			return cityList;
		}
	
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(CityList cityList) {
			super.onPostExecute(cityList);
		
			mProgressBar.setVisibility(View.INVISIBLE);
			// A new task has no adapter yet, so its results go into a fresh adapter set on the
			// list. Otherwise the existing adapter is refilled, using addAll where API level 11 or
			// higher provides it.
			if (adapter==null) {
				adapter = new ArrayAdapter<Location>(CalendarPreferencesActivity.this, 
						android.R.layout.simple_list_item_1, cityList.getList());
				mCityListView.setAdapter(adapter);
			} else {
				adapter.clear();
				if (Build.VERSION.SDK_INT>=11) {
					adapter.addAll(cityList.getList());
				} else {
					final List<Location> list = cityList.getList();
					Iterator<Location> iter = list.iterator();
					while(iter.hasNext()) {
						adapter.add(iter.next());
					}
				}
				adapter.notifyDataSetChanged();
			}
			
			// The flag is set to true when a search starts. If it is still true here it is
			// cleared; only when it was already cleared is result code 5 set.
			if (!PersonalCalendarMain.stopReloadThread)
				setResult(5);
			else
				PersonalCalendarMain.stopReloadThread = false;
		}
	}
	
	/**
	 * Builds the city search dialog: the search button starts a JSONFindCityTask, and tapping a
	 * result stores it as the weather location. Any exception during setup is printed and the
	 * dialog is not shown.
	 */
	private void showCityDialog() {

		try {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The locale's language code is passed lowercase along with the stored units setting.
			final String locale = this.getResources().getConfiguration().locale.getLanguage();
			final String units = prefs.getString("default_weatherUnits", "");
		
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.find_city);
			dialog.setTitle(R.string.weatherSetLocation);
	
			mCityListView = (ListView)dialog.findViewById(R.id.lvCities);
			mProgressBar = (ProgressBar)dialog.findViewById(R.id.progressBar1);
			final ProgressBar pb = mProgressBar;
			final EditText etCity = (EditText)dialog.findViewById(R.id.etCityName);
			final ImageButton btnSearch = (ImageButton)dialog.findViewById(R.id.btnSearch);
			btnSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					pb.setVisibility(ProgressBar.VISIBLE);
					String str = etCity.getEditableText().toString();
					PersonalCalendarMain.stopReloadThread = true;
					JSONFindCityTask task = new JSONFindCityTask();
					task.execute(new String[]{str, locale.toLowerCase(), units});
				}
			});
	
			final Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		
			mCityListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> listView, View textView, int arg2, long arg3) {
				
					if (textView != null) {
						// The row's text is stored with "Germany" replaced by "DE", so "Berlin,
						// Germany" would be saved and shown as "Berlin, DE".
						String str = ((TextView) textView).getText().toString()
								.replace("Germany", "DE");
						Preference p = findPreference("default_weatherLocation");
			
						SharedPreferences.Editor edit = prefs.edit();
						edit.putString("default_weatherLocation", str);
						// the cached forecasts are of the old place: both are fetched anew
						edit.putLong("lastForecast", 0L);
						edit.putLong("lastDailyForecast", 0L);
						edit.commit();
						p.setSummary(str);
						dialog.dismiss();
					}
				}
			});
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
    	// Routes results from the file explorer, the sticker explorer and the OpenPGP interaction
    	// intents.
    	switch (requestCode) {
    	
	    	case FILE_EXPLORER:
	    		// When the explorer returns no data intent, nothing is imported. Otherwise the
	    		// "filepath" extra names the CSV file, and the import count is shown.
	    		if (data!=null) {
		    		Bundle extras = data.getExtras();
	   		
		    		extras.getString("filename");
		    		String filepath = extras.getString("filepath");
		    		
		    		File file = new File(filepath);
					int numImports = PersonalCalendarMain.calendarService.importFromCSV(file);
				
					String str = numImports + " " + this.getString(R.string.events_imported);
					Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	    		}
				
	    		break;
	    	case STICKER_EXPLORER:
	    		// The sticker explorer reports how many stickers it imported in the "imports"
	    		// extra.
	    		if (data!=null) {
		    		int imports = data.getExtras().getInt("imports");
					String str = imports + " " + this.getString(R.string.sticker_imported);
					Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	    		}
	    		break;
			// These request codes come back from the OpenPGP user-interaction intents. The
			// matching step is retried once the interaction was completed, not after a cancel.
			case 9913 :
				if (resultCode == RESULT_OK)
					testDecryption();
				break;
			case 9915 :
				if (resultCode == RESULT_OK)
					getKeyIds();
				break;

    	}
    	// super is called for every request code, including ones handled above.
    	super.onActivityResult(requestCode, resultCode, data);
    }

	private void prepareEventsImportExportPreferenceCategory() {

		// Wires the CSV template, CSV import and ICS export rows. Each listener returns false
		// after doing its work.
		final Preference p = findPreference("pref_createCSVTemplate");
		OnPreferenceClickListener prefChangeListener = new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Writes a CSV template through CalendarService and confirms it with a toast.
				CalendarService.createCSVTemplate();
				Toast.makeText(CalendarPreferencesActivity.this, getString(R.string.CSVTemplate_created), Toast.LENGTH_LONG).show();
				return false;
			}
		};
		p.setOnPreferenceClickListener(prefChangeListener);
		
		Preference p2 = findPreference("pref_importCSVTemplateEvents");
		OnPreferenceClickListener prefChangeListener2 = new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Imports events from the CSV template through the main service and shows how many
				// were imported.
				int numImports = PersonalCalendarMain.calendarService.importFromCSVTemplate();
				String str = numImports + " " + getString(R.string.events_imported);

				Toast.makeText(CalendarPreferencesActivity.this, str, Toast.LENGTH_LONG).show();
				return false;
			}
		};
		p2.setOnPreferenceClickListener(prefChangeListener2);

		p2 = findPreference("pref_importCSVEvents");
		OnPreferenceClickListener prefChangeListener3 = new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				importFromCSV();
				return false;
			}
		};
		p2.setOnPreferenceClickListener(prefChangeListener3);

		p2 = findPreference("pref_exportEvents");
		OnPreferenceClickListener prefChangeListener4 = new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Export is offered only when the package name does not contain "free". Otherwise
				// the not-available dialog appears.
				if (getPackageName().contains("free")) {
					PersonalCalendarMain.showFunctionNotAvailableDialog(CalendarPreferencesActivity.this);
				} else {
					exportICS(CalendarPreferencesActivity.this);
					showToast("Events exported");
				}
				return false;
			}
		};
		p2.setOnPreferenceClickListener(prefChangeListener4);
	}

	/**
	 * Writes pending in-memory edits and reloads before exporting, so the export sees the current
	 * visibility, sync and color changes.
	 */
	private void exportICS(Context context) {
		CalendarService.updateCalendars(mCalendars, CalendarPreferencesActivity.this);
		mCalendars = CalendarService.getCalendars(CalendarPreferencesActivity.this, false);
		CalendarService.exportICS(this, mCalendars);
	}
	
	/**
	 * Starts the app's FileExplorer activity by class name within this package, limited to ".csv"
	 * files. The chosen path comes back through onActivityResult as FILE_EXPLORER.
	 */
	public void importFromCSV() {
		Intent intent = new Intent();
		intent.putExtra("filter", ".csv");
		intent.setComponent(new ComponentName(getPackageName(), getPackageName()+".utils.FileExplorer"));
		startActivityForResult(intent, FILE_EXPLORER);
	}
	
	/**
	 * Starts the StickerExplorer activity of this package. Its import count comes back as
	 * STICKER_EXPLORER.
	 */
	private void importSticker() {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(getPackageName(), getPackageName()+".utils.StickerExplorer"));
		startActivityForResult(intent, STICKER_EXPLORER);
	}
	
	private void deleteSticker() {
		// Delegates sticker deletion to CalendarService with this activity as the context.
		CalendarService.deleteSticker(CalendarPreferencesActivity.this);
	}
	
	/**
	 * Sets up the privacy (OpenPGP encryption) preferences.
	 */
	private void preparePrivacyPrefenceScreen(final SharedPreferences prefs) {
		
		// Applies the package check first, then lets the choose-key row open the calendar picker
		// for encryption.
		Preference chooseKey = findPreference("pref_chooseKey");
		
		updatePrivacyProperties(prefs);
		
		chooseKey.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				selectCalendarEncyrptionDialog(prefs);
				return true;
			}
		});
	}
	
	/**
	 * Unless the package name matches the exact name in the code, the key and encryption rows are
	 * disabled and the privacy screen shows the not-available dialog. In the matching package it
	 * changes nothing.
	 */
	private void updatePrivacyProperties(SharedPreferences prefs) {
		
		Preference chooseKey = findPreference("pref_chooseKey");
		if (!getPackageName().equalsIgnoreCase("de.meldaza.personalcalendar")) {
			chooseKey.setEnabled(false);
			findPreference("pref_encryptEvents").setEnabled(false);
			findPreference("pref_privacy").setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					PersonalCalendarMain.showFunctionNotAvailableDialog(CalendarPreferencesActivity.this);
					return true;
				}
			});
		}
	}

	/**
	 * Lets the user pick a calendar to encrypt and enter an OpenPGP account and, optionally, a
	 * passphrase, then starts the check in getKeyIds.
	 */
	public void selectCalendarEncyrptionDialog(final SharedPreferences prefs) {

		PackageManager pm = getPackageManager();
		// Checks whether the OpenKeychain package is installed; if it is not, a hint is shown and
		// the dialog never opens.
		try {
			pm.getPackageInfo("org.sufficientlysecure.keychain", PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			PersonalCalendarMain.showHint(this, getString(R.string.hint), getString(R.string.noOpenkeyChain), null);
			return;
		}
		
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.chooseCalendar);
		dialog.setContentView(R.layout.calendar_filter);

		final ArrayList<CalendarReference> calendarEntries = new ArrayList<CalendarReference>();
		CalendarService.getCalendars(this, false);
	
		// Offers calendars from mCalendars whose accessLevel is at least 400 and that are visible.
		Iterator<CalendarReference> iter = mCalendars.values().iterator();
		while (iter.hasNext()) {
			CalendarReference calRef = iter.next();
			if ((calRef.accessLevel>=400) && calRef.isSelected()) {
				calendarEntries.add(calRef);
			}
		}
		
		CalendarListAdapter adapter = new CalendarListAdapter(this, R.layout.calendar_row, calendarEntries, false);

		ListView listView = (ListView)dialog.findViewById(R.id.lvCalendarItem);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();

				// The chosen calendar is kept in a field because the test steps and their
				// onActivityResult re-entries all need it.
				mPGPCalRef = (CalendarReference) (calendarEntries.get(position));

				AlertDialog.Builder builder = new AlertDialog.Builder(CalendarPreferencesActivity.this);
				LayoutInflater inflater = getLayoutInflater();
			
				final View mainView = inflater.inflate(R.layout.encryption_key, null);
				((TextView)mainView.findViewById(R.id.tvTitle)).setText(getString(R.string.encrypt) + " " + mPGPCalRef.getDisplayName());
				final EditText etKey = (EditText)mainView.findViewById(R.id.etPGPAccount);
				final EditText etPasswd = (EditText)mainView.findViewById(R.id.etPasswort);
				final CheckBox cbStorePasswd = (CheckBox)mainView.findViewById(R.id.cbStorePassword);
				cbStorePasswd.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						etPasswd.setEnabled(isChecked);
					}
				});
				// Prefills the stored account and, when one is stored, the passphrase with its
				// checkbox ticked.
				if (mPGPCalRef.getPGPAccount()!=null) {
					etKey.setText(mPGPCalRef.getPGPAccount());
					cbStorePasswd.setEnabled(true);
					if (mPGPCalRef.getPGPPasswd()!=null) {
						cbStorePasswd.setChecked(true);
						etPasswd.setText(mPGPCalRef.getPGPPasswd());
					}
				}
				builder.setView(mainView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						mPGPAccountName = etKey.getEditableText().toString();
						// The passphrase is kept only when the store box is checked; otherwise it
						// is null and testDecryption sends no passphrase.
						if (cbStorePasswd.isChecked())
							mPGPPasswd = etPasswd.getEditableText().toString();
						else
							mPGPPasswd = null;
						
						getKeyIds();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
	
				AlertDialog alert = builder.create();
				alert.show();			
			}
		});
		
		final Button btn = (Button)dialog.findViewById(R.id.btnOk);
		btn.setText(android.R.string.cancel);
		btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * First encrypts a test text for the entered account. Success hands the armored text to
	 * testDecryption. On failure it asks for key ids instead, which can start user interaction
	 * that returns as request 9915 and runs this method again. Nothing happens while no account
	 * has been entered.
	 */
	public void getKeyIds() {

		if (mPGPAccountName!=null) {
			OpenPgpServiceConnection serviceConnection = CalendarService.getOpenPgpServiceConnection(getApplicationContext());
			final OpenPgpApi api = new OpenPgpApi(this, serviceConnection.getService());
		
			// Generate Encrypted message
			Intent data = new Intent();
			data.setAction("org.openintents.openpgp.action.ENCRYPT");
			data.putExtra("account_name", mPGPAccountName);
			// Restricting user_ids to the entered account makes the test use only that account's
			// key.
			data.putExtra("user_ids", new String[] {mPGPAccountName}); // allow only a single USER_ID to be selected
			data.putExtra("ascii_armor", true);
		
			boolean testFailed = false;
			
			try {
				// The fixed text "Test" is encrypted with ASCII armor so mEncText can hold it as a
				// string.
				InputStream is = new ByteArrayInputStream("Test".getBytes("UTF-8"));
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				Intent result = api.executeApi(data, is, os);
				switch (result.getIntExtra("result_code", 0)) {
					// Result code 1 stores the armored output and goes on to the decryption test.
					case 1: { // success
						if (os != null) {
							try {
								Log.d("OpenPgp API", "result: " + os.toByteArray().length + " str="
										+ os.toString("UTF-8"));
							} catch (UnsupportedEncodingException e) {
							}
						}
		
						mEncText = os.toString("UTF-8");
						testDecryption();
						break;
					}
					// Result code 2 falls through to the key-id request below.
					case 2: { // user interaction required
						testFailed = true;
						break;
					}
					// Result code 0 removes the stored account and passphrase for this calendar
					// from the obscured preferences, shows the failure hint, and also falls
					// through to the key-id request.
					case 0: { // error
						testFailed = true;
						SharedPreferences.Editor editor = ObscuredSharedPreferences.getPrefs(getApplicationContext(), getString(R.string.app_name), Context.MODE_PRIVATE).edit();
						editor.remove("pref_PGPAccount#" + mPGPCalRef.getUniqueName());
						editor.remove("pref_PGPPasswd#" + mPGPCalRef.getUniqueName());
						editor.commit();
						PersonalCalendarMain.showHint(CalendarPreferencesActivity.this, getString(R.string.encryption), getString(R.string.encryptionTestFailed), null);
						break;
					}
				}
			} catch (UnsupportedEncodingException e) {
				// An encoding failure leads to the same cleanup and hint as an error result.
				SharedPreferences.Editor editor = ObscuredSharedPreferences.getPrefs(getApplicationContext(), getString(R.string.app_name), Context.MODE_PRIVATE).edit();
				editor.remove("pref_PGPAccount#" + mPGPCalRef.getUniqueName());
				editor.remove("pref_PGPPasswd#" + mPGPCalRef.getUniqueName());
				editor.commit();
				PersonalCalendarMain.showHint(CalendarPreferencesActivity.this, getString(R.string.encryption), getString(R.string.encryptionTestFailed), null);
			}
			
			// Asks the OpenPGP service for key ids of the account. An error repeats the cleanup
			// and hint, and result code 2 launches the pending intent under request code 9915.
			if (testFailed) {
				data = new Intent();
		
				data.setAction("org.openintents.openpgp.action.GET_KEY_IDS");
		
				data.putExtra("account_name", mPGPAccountName);
				data.putExtra("user_ids", mPGPAccountName); // allow only a single USER_ID
		
				Intent result;
				
				result = api.executeApi(data, null, null);
				
				switch (result.getIntExtra("result_code", 0)) {
					case 0: { // error
		
						SharedPreferences.Editor editor = ObscuredSharedPreferences.getPrefs(getApplicationContext(), getString(R.string.app_name), Context.MODE_PRIVATE).edit();
						editor.remove("pref_PGPAccount#" + mPGPCalRef.getUniqueName());
						editor.remove("pref_PGPPasswd#" + mPGPCalRef.getUniqueName());
						editor.commit();
						PersonalCalendarMain.showHint(CalendarPreferencesActivity.this, getString(R.string.encryption), getString(R.string.encryptionTestFailed), null);
						break;
					}
					case 2: { // user interaction required
						showToast("RESULT_CODE_USER_INTERACTION_REQUIRED");
						final PendingIntent pi = (PendingIntent) result.getParcelableExtra("intent");
						
						try {
							startIntentSenderFromChild(this, pi.getIntentSender(), 9915, null, 0, 0, 0);
						} catch (IntentSender.SendIntentException e) {
							Log.e("", "PGP SendIntentException", e);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Decrypts mEncText to prove the key and passphrase work. On success the calendar is marked
	 * encrypted and the account and passphrase are stored. If user interaction is needed, it
	 * returns as request 9913 and runs this method again. Nothing happens while no account has
	 * been entered.
	 */
	private void testDecryption() {
		
		if (mPGPAccountName!=null) {
			OpenPgpServiceConnection serviceConnection = CalendarService.getOpenPgpServiceConnection(getApplicationContext());
			final OpenPgpApi api = new OpenPgpApi(this, serviceConnection.getService());
		
			Intent data = new Intent();
			data.setAction("org.openintents.openpgp.action.DECRYPT_VERIFY");
			data.putExtra("account_name", mPGPAccountName);
			// The passphrase is sent only when one was kept; otherwise the service may ask for it
			// through user interaction.
			if (mPGPPasswd!=null)
				data.putExtra("passphrase", mPGPPasswd);
			data.putExtra("ascii_armor", true);
		
			try {
				InputStream is = new ByteArrayInputStream(mEncText.getBytes("UTF-8"));
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				Intent result = api.executeApi(data, is, os);
				switch (result.getIntExtra("result_code", 0)) {
					// Result code 0 removes this calendar's stored account and passphrase and
					// shows the failure hint.
					case 0: { // error
		
						SharedPreferences.Editor editor = ObscuredSharedPreferences.getPrefs(getApplicationContext(), getString(R.string.app_name), Context.MODE_PRIVATE).edit();
						editor.remove("pref_PGPAccount#" + mPGPCalRef.getUniqueName());
						editor.remove("pref_PGPPasswd#" + mPGPCalRef.getUniqueName());
						editor.commit();
						PersonalCalendarMain.showHint(CalendarPreferencesActivity.this, getString(R.string.encryption), getString(R.string.encryptionTestFailed), null);
						break;
					}
					case 2: { // user interaction required
 						final PendingIntent pi = (PendingIntent) result.getParcelableExtra("intent");
	
						try {
							startIntentSenderFromChild(this, pi.getIntentSender(), 9913, null, 0, 0, 0);
						} catch (IntentSender.SendIntentException e) {
							Log.e("", "PGP SendIntentException", e);
						}
						break;
					}
					case 1: { // success
						// Result code 1 marks the calendar encrypted with the account and reports
						// result code 5 to the caller.
						mPGPCalRef.setEncrypted(true, mPGPAccountName);
						setResult(5);
						
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CalendarPreferencesActivity.this);
						updatePrivacyProperties(prefs);
						if (os!=null) {
							try {
								Log.d("OpenPgp API", "result: " + os.toByteArray().length+" str=" + os.toString("UTF-8"));
							} catch (UnsupportedEncodingException e) {
							}
						}
		
						// Account and passphrase are stored per calendar under keys ending in its
						// unique name, in the obscured preferences named by the app_name string.
						SharedPreferences.Editor editor = ObscuredSharedPreferences.getPrefs(getApplicationContext(), getString(R.string.app_name), Context.MODE_PRIVATE).edit();
						editor.putString("pref_PGPAccount#" + mPGPCalRef.getUniqueName(), mPGPAccountName);
						editor.putString("pref_PGPPasswd#" + mPGPCalRef.getUniqueName(), mPGPPasswd);
						editor.commit();
					
						PersonalCalendarMain.showHint(CalendarPreferencesActivity.this, getString(R.string.encryption), getString(R.string.encryptionTest), null);
						break;
					}
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Lists visible, encrypted calendars with accessLevel at least 400 from mCalendars and, after
	 * a warning, removes the calendar's key setting and marks it unencrypted.
	 */
	public void selectCalendarDeleteKeyDialog(final SharedPreferences prefs) {

		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.chooseCalendar);
		dialog.setContentView(R.layout.calendar_filter);
		
		final ArrayList<CalendarReference> calendarEntries = new ArrayList<CalendarReference>();
		CalendarService.getCalendars(this, false);
	
		Iterator<CalendarReference> iter = mCalendars.values().iterator();
		while (iter.hasNext()) {
			CalendarReference calRef = iter.next();
			if ((calRef.accessLevel>=400) && calRef.isSelected() && calRef.isEncrypted()) {
				calendarEntries.add(calRef);
			}
		}
		
		final CalendarListAdapter adapter = new CalendarListAdapter(this, R.layout.calendar_row, calendarEntries, false);

		ListView listView = (ListView)dialog.findViewById(R.id.lvCalendarItem);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				
				final CalendarReference calRef = (CalendarReference) (calendarEntries.get(position));

		
				AlertDialog.Builder builder = new AlertDialog.Builder(CalendarPreferencesActivity.this);
				builder.setTitle(R.string.warning).setMessage(R.string.confirmDeleteKey)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
							SharedPreferences.Editor editor = prefs.edit();
							// Putting null into the default SharedPreferences editor removes the
							// "pref_PGPKey#" entry for this calendar.
							editor.putString("pref_PGPKey#" + calRef.getUniqueName(), null);
							editor.commit();
							updatePrivacyProperties(prefs);
							calRef.setEncrypted(false, null);
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		final Button btn = (Button)dialog.findViewById(R.id.btnOk);
		btn.setText(android.R.string.cancel);
		btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Posts the toast to the UI thread, so it may be called from any thread.
	 */
	private void showToast(final String message) {
		
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(CalendarPreferencesActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
}
