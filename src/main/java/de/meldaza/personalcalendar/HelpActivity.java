package de.meldaza.personalcalendar;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendarlib.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class HelpActivity extends PCalActivity {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        String strCopyright = getString(R.string.help_copyright);  
        try {
			String versionName = 
					this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			// The first "!Version" in the string is replaced by the package version name; if the
			// package lookup fails, setText is skipped and the view keeps its layout text.
			strCopyright = strCopyright.replaceFirst("!Version", versionName);
			((TextView) findViewById(R.id.tvCopyright)).setText(strCopyright);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
        TextView tvCopyright = ((TextView) findViewById(R.id.tvCopyright));
        tvCopyright.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				Toast toast = Toast.makeText(HelpActivity.this, "Please wait...", Toast.LENGTH_LONG);
				toast.show();

				// re-read the calendar with file logging enabled
        	    Log.fileLog = true;
        	    CalendarView.mServiceInitialized = false;
				// A fresh service is cleared and initialized, then reads the range between its
				// mRuleStartDate and mRuleStopDate.
				CalendarService calendarService = new CalendarService();
				calendarService.clear();
				calendarService.initialize(HelpActivity.this);
				calendarService.readCalendar(
						calendarService.mRuleStartDate.getTimeInMillis(), calendarService.mRuleStopDate.getTimeInMillis());
				Log.fileLog = false;
				
				Toast.makeText(HelpActivity.this, "Log file created", Toast.LENGTH_LONG).show();

				// The collected log text becomes the body of the outgoing mail.
				StringBuffer strContent = readErrorLog();
				startInfoIntent(HelpActivity.this, strContent.toString());
				return true;
			}
        });
    }

	/**
	 * Reads the whole error.log in the data directory as UTF-8, one char at a time. A missing file
	 * gives an empty buffer, and a read error returns whatever was read before it.
	 */
	public static StringBuffer readErrorLog() {
    	File file = new File(PersonalCalendarMain.DATA_DIR + "/error.log");

    	StringBuffer strContent = new StringBuffer("");
    	InputStreamReader in = null;
    	try {
    		in = new InputStreamReader(new FileInputStream (file), "UTF-8");

    		int ch;
    		while( (ch = in.read()) != -1)
    			strContent.append((char)ch);

    	} catch (FileNotFoundException e) {
    	} catch (IOException e) {
    	} finally {
    		// The reader is closed in finally so an exception during reading does not leave the
    		// stream open; close errors are ignored.
    		try { if( in != null ) in.close(); } catch (IOException e) {}
    	}
    	return strContent;
    }
    
	/**
	 * Builds the mail body from content plus the app's default preferences XML and its widget
	 * preferences XML, each added after a dashed separator only if the file exists and is
	 * readable. A read error keeps the lines read so far.
	 */
	public static void startInfoIntent(final Context context, String content) {		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		File file = new File(context.getApplicationInfo().dataDir + "/shared_prefs/", PersonalCalendarMain.PACKAGE_NAME + "_preferences.xml");
		String text = "";
		if(file.exists() && file.canRead()) {
			StringBuilder _text = new StringBuilder();
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null) {
					_text.append(line);
					_text.append('\n');
				}
				br.close();
			} catch (Exception e) {}
			text = _text.toString();
			content += "\n\n-----------------------------------------------\n\n";
			content += text;
		}
		
		file = new File(context.getApplicationInfo().dataDir + "/shared_prefs/", PersonalCalendarMain.PACKAGE_NAME + ".AppWidgetProvider.xml");
		text = "";
		if(file.exists() && file.canRead()) {
			StringBuilder _text = new StringBuilder();
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null) {
					_text.append(line);
					_text.append('\n');
				}
				br.close();
			} catch (Exception e) {}
			text = _text.toString();
			content += "\n\n-----------------------------------------------\n\n";
			content += text;
		}

		String subject = "PersonalCalendar Log file";

		// Fills in the recipient, subject and body of the send intent.
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@calendar-app.example"});  
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);  
		sendIntent.putExtra(Intent.EXTRA_TEXT, content); 

		// A text file named after the package in external storage is attached as a stream only if
		// it exists and is readable.
		file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + PersonalCalendarMain.PACKAGE_NAME + ".txt");
		if(file.exists() && file.canRead()){
			Uri myUri = Uri.fromFile(file);
			sendIntent.putExtra(Intent.EXTRA_STREAM, myUri);				        	
		}
		// The message/rfc822 type makes the chooser offer mail apps.
		sendIntent.setType("message/rfc822");
		context.startActivity(Intent.createChooser(sendIntent, "Title:"));
	}
}
