package de.meldaza.personalcalendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.meldaza.personalcalendar.model.CalendarReference;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Class that handles intent actions if an ics file or eml file is opened by the application.
 */
public class IntentProcessor {
	
	/**
	 * Field that defines that a ICS import is started.
	 */
	private static final int TYPE_ICS = 1;
	
	/**
	 * Field that defines that a EML import is started.
	 */
	private static final int TYPE_EML = 2;
	
	/**
	 * Holds this class name.
	 */
	private static final String TAG = IntentProcessor.class.getSimpleName();
	
	/**
	 * The activity reference.
	 */
	private static Activity mActivity = null;
	
	/**
	 * Processes the intent if a file or email invite is opened with the application.
	 * 
	 * @param activity The activity.
	 * @param intent The intent.
	 * @return <code>true</code> if the intent can be processed.
	 */
	public static boolean processStartIntent(PersonalCalendarMain activity, Intent intent) {
		Log.d(TAG, "processStartIntent entered");
		// Later steps use this static reference, not the parameter: the dialog, the toasts and the
		// casts to PersonalCalendarMain. It must be set before chooseCalendarForImport runs.
		mActivity = activity;
		Uri uri = intent.getData();
		if (uri != null) {
			Log.d(TAG, "uri=" + uri);
			// Only the path suffix decides between ICS and EML here. A path without either suffix,
			// or an ICS or EML path on a content URI, falls through to the MIME-type branch below.
			String filePath = intent.getData().getPath();
			InputStream is;
			
			// Check for ics files.
			if (filePath == null) return false;
			else if (filePath.endsWith(".ics") && !"content".equals(uri.getScheme())) {
				// If the file cannot be opened, the exception is ignored and the method ends up
				// returning false.
				try {
					is = new FileInputStream(new File(filePath));
					chooseCalendarForImport(TYPE_ICS, is);
					return true;
				} catch (FileNotFoundException e) {}
			 
			// Check for eml files.
			} else if (filePath.endsWith(".eml") && !"content".equals(uri.getScheme())) {
				// EML import requires API level 8 (FROYO) or later. Older devices get a toast and
				// the intent counts as not handled.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					try {
						is = new FileInputStream(new File(filePath));
						chooseCalendarForImport(TYPE_EML, is);
						return true;
					} catch (FileNotFoundException e) {}
				} else {
					Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.wrong_version), Toast.LENGTH_SHORT);
					toast.show();
				}
			
			// Check for content scheme
			} else {
				// Without a MIME type the content cannot be classified, so the intent is rejected.
				if (intent.getType() == null) return false;
				else if (intent.getType().equals("text/calendar")) {
					// Only content-scheme URIs are read through the ContentResolver. Any other
					// scheme leaves the intent unhandled.
					if (activity.getIntent().getScheme().equals("content")) {
						try {
							// Opening through the ContentResolver lets data shared by other apps
							// be read without a file path.
							InputStream attachment = activity.getContentResolver().openInputStream(activity.getIntent().getData());
							chooseCalendarForImport(TYPE_ICS, attachment);
							return true;
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
				} else if (intent.getType().equals("message/rfc822")) {
					if (activity.getIntent().getScheme().equals("content")) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
							try {
								InputStream attachment = activity.getContentResolver().openInputStream(activity.getIntent().getData());
								chooseCalendarForImport(TYPE_EML, attachment);
								return true;
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
						} else {
							Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.wrong_version), Toast.LENGTH_SHORT);
							toast.show();
						}
					}
				}
			}
		}
		Log.d(TAG, "processStartIntent finished");
		// Returned both when no URI was given and after any failed or unsupported attempt above.
		return false;
	} // processStartIntent(PersonalCalendarMain, Intent)
	
	/**
	 * Shows a dialog with calendar entries, so you can choose one to import the event into.
	 * 
	 * @param type Type of import.
	 * @param is The input stream.
	 */
	public static void chooseCalendarForImport(int type, final InputStream is) {
		// Relies on mActivity set by processStartIntent. The dialog is attached to that activity.
		final Dialog dialog = new Dialog(mActivity);
		dialog.setContentView(R.layout.calendars);
		dialog.setTitle(mActivity.getResources().getString(R.string.calendar_import_assignment));

		// Do not show the event title.
		View tvEventTitle = dialog.findViewById(R.id.tvEventTitle);
		// The shared calendars layout has an event title that does not apply to an import.
		tvEventTitle.setVisibility(View.GONE);

		// Set the info text.
		TextView info = (TextView) dialog.findViewById(R.id.textView1);
		info.setText(mActivity.getResources().getString(R.string.calendar_import_assignment_info));
				
		// Fill calendar listbox.
		ArrayList<String> entries = new ArrayList<String>();
		TreeMap<Integer, CalendarReference> calendars = PersonalCalendarMain.calendarService.getCalendarReferences();
		Iterator<CalendarReference> iter = calendars.values().iterator();
    	while (iter.hasNext()) {
    		CalendarReference tmpCalRef = iter.next();
    		entries.add(tmpCalRef.getDisplayName());
    	}
    	final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar1);
    	// Visible from the start. The parsers receive it, together with the main handler, to
    	// report progress.
    	progressBar.setVisibility(View.VISIBLE);
		
		final CheckBox cbDeleteCalendar = (CheckBox) dialog.findViewById(R.id.cbDeleteCalendar);

		// Choose the calendar. 
		ArrayAdapter<CalendarReference> adapter = PersonalCalendarMain.calendarService.createCalendarsArrayAdapter();
		final Spinner spCalendars = (Spinner) dialog.findViewById(R.id.spCalendars);
		spCalendars.setAdapter(adapter);
		// The replace option is offered only for local calendars, matching the check in the save
		// handler.
		spCalendars.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Adapter items are CalendarReference objects, so the cast holds for any selected
				// position.
				CalendarReference calRef = (CalendarReference) spCalendars.getItemAtPosition(position);
				if (calRef.isLocalCalendar()) {
					cbDeleteCalendar.setVisibility(View.VISIBLE);
				} else {
					cbDeleteCalendar.setVisibility(View.GONE);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		final Button btnCalendarSave = (Button) dialog.findViewById(R.id.btnCalendarSave);
		btnCalendarSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	CalendarReference calRef = (CalendarReference) spCalendars.getSelectedItem();
		    	// Replacing a local calendar means deleting it, then recreating it with the same
		    	// name, timezone and color. The import then goes into an empty calendar.
		    	if (calRef.isLocalCalendar() && cbDeleteCalendar.isChecked()) {
		    		// Delete old personal calendar import.
		    		CalendarService.deleteCalendar(mActivity, calRef);
		    		int id = CalendarService.createCalendar(mActivity, calRef.getDisplayName(), calRef.getTimezone(), calRef.getColor());
		    		PersonalCalendarMain.calendarService.createCalendarsArrayAdapter();
		    		// The adapter is rebuilt before the new id is looked up. If the lookup returns
		    		// null, the import uses the old reference.
		    		CalendarReference newCalRef = PersonalCalendarMain.calendarService.getCalendarReference(id);
		    		if (newCalRef != null) calRef = newCalRef;
		    	}
		    	// The import runs synchronously inside the click. Reload and dismiss happen only
		    	// after parsing returns. mActivity must be a PersonalCalendarMain for the handler
		    	// cast.
		    	if (type == IntentProcessor.TYPE_ICS) readICS(is, calRef, progressBar, ((PersonalCalendarMain)mActivity).mHandler);
		    	else readEML(is, calRef, progressBar, ((PersonalCalendarMain)mActivity).mHandler);
		    	
		    	// Reload all events
				PersonalCalendarMain.calendarService.createCalendarsArrayAdapter();
				PersonalCalendarMain.calendarService.reloadEvents(mActivity.getApplicationContext());
				dialog.dismiss();
			}
		});
		final Button btnCalendarCancel = (Button) dialog.findViewById(R.id.btnCalendarCancel);
		btnCalendarCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		// Cancel and back close the stream without reading it; dismiss after a save does not.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				try {
					is.close();
				} catch (IOException e) {}
			}
		});
		dialog.show();
	} // chooseCalendarForImport(int, InputStream)
	
	/**
	 * Reads in the content of the ics file and imports its events.  
	 * 
	 * @param is InputStream for reading the ics file.
	 * @param calRef The selected calendar reference to save the data in.
	 * @param progressBar The progressbar reference to update the UI.
	 * @param progressHandler Handler for the progress bar.
	 */
	private static void readICS(InputStream is, CalendarReference calRef, ProgressBar progressBar, Handler progressHandler) {
		try {
			// Info message.
			Toast toast = Toast.makeText(mActivity.getBaseContext(), mActivity.getResources().getString(R.string.wait_import_events), Toast.LENGTH_LONG);
			toast.show();
			
			// Input is decoded as UTF-8 and held entirely in memory before parsing. read() returns
			// 0..65535 or -1, so the char cast does not truncate.
			InputStreamReader fin = new InputStreamReader(is,"UTF-8");
			StringBuffer strContent = new StringBuffer("");
			while (true) {
				int ch = fin.read();
				if (ch == -1)  
					break;
				strContent.append((char) ch);
			}
			// Closing the reader also closes the passed stream, so each stream is read at most
			// once.
			fin.close();
				
			// Parse ics data for importing
			int numImports = PersonalCalendarMain.calendarService.parseICS(strContent.toString(), calRef, progressBar, progressHandler);
			
			// Info message.
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			// The count is prefixed to the localized text, e.g. 3 imports give "3 " plus
			// events_imported. Because the dialog is not cancelable, the user must press Ok, which
			// redraws the main view.
			builder.setMessage(numImports + " " + mActivity.getResources().getString(R.string.events_imported))
				   .setCancelable(false)
				   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Reload view after importing calendar
			    		   ((PersonalCalendarMain) mActivity).invalidateView();
			           }
			   });

			AlertDialog alert = builder.create();	
			alert.show();
			
		} catch (FileNotFoundException e) {
			// On read errors the stack trace is printed and no summary dialog is shown.
			e.printStackTrace();
		} catch (IOException e) {
				e.printStackTrace();
		}
	} // readICS(InputStream, CalendarReference, ProgressBar, Handler)
	
	/**
	 * Reads in the content of the eml file and imports its events.
	 * 
	 * @param is InputStream for reading the eml file.
	 * @param calRef The selected calendar reference to save the data in.
	 * @param progressBar The progressbar reference to update the UI.
	 * @param progressHandler Handler for the progress bar.
	 */
	private static void readEML(InputStream is, CalendarReference calRef, ProgressBar progressBar, Handler progressHandler) {
		// Read errors end the EML import silently, with no message and no summary.
		try {
			// Info message.
			Toast toast = Toast.makeText(mActivity.getApplicationContext(), mActivity.getResources().getString(R.string.wait_import_events), Toast.LENGTH_LONG);
			toast.show();			
				
			InputStreamReader fin = new InputStreamReader(is,"UTF-8");
			StringBuffer strContent = new StringBuffer("");
			while (true) {
				int ch = fin.read();
				if (ch == -1)  
					break;
				strContent.append((char) ch);
			}
			fin.close();
			
			// Parse eml data for importing
			int numImports = PersonalCalendarMain.calendarService.parseEML(strContent.toString(), calRef, progressBar, progressHandler);
			
			// Info message.
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			// Unlike the ICS path, Ok here only closes the dialog and does not redraw the main
			// view.
			builder.setMessage(numImports + " " + mActivity.getResources().getString(R.string.events_imported))
				   .setCancelable(false)
				   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			           }
			   });

			AlertDialog alert = builder.create();
			alert.show();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	} // readEML(InputStream, CalendarReference, ProgressBar, Handler)
}
