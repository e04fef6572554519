/*
 * Shows an error or information screen driven by intent extras and lets the user either close it
 * or send a report by mail. When the "expected" extra is true, the title turns green with the
 * information text and the "message" extra is shown. In every case a mail intent is prepared whose
 * body holds the "Error" extra followed by the app's version name and package name. The email
 * button hands that intent to a chooser and then closes the screen.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.meldaza.personalcalendar.PCalActivity;
import de.meldaza.personalcalendarlib.R;

public class PCalError extends PCalActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.error);

		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		// The intent must carry an extras bundle; it is read three times without a null check.
		boolean expected = getIntent().getExtras().getBoolean("expected");
		if(expected) {
			String message = getIntent().getExtras().getString("message");
			TextView tv = (TextView)findViewById(R.id.tvTitle); 
			tv.setBackgroundColor(Color.parseColor("#40a070"));
			tv.setText(R.string.information);
			tv = (TextView)findViewById(R.id.tvMessage);
			tv.setText(message);
		}
		
		String subject = "PersonalCalendar Error Report";
		String body = "Error Report: \n\n" + getIntent().getExtras().getString("Error") + "\n\n";
		String version = "";
		// If the package lookup fails, version stays empty and the report is sent without a
		// version line.
		try {
			version = " PCal Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " (" + getPackageName() + ")\n";
		} catch (PackageManager.NameNotFoundException ignored) {}
		
		body = body + version + "\n\n";

		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app-support.example"}); 
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The message/rfc822 type limits the chooser to apps that handle mail messages.
		sendIntent.setType("message/rfc822");
		Button okButton = (Button)findViewById(R.id.btnOk);
		Button emailButton = (Button)findViewById(R.id.btnEmail);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(Intent.createChooser(sendIntent, "Title:"));
				finish();
			}
		});
	}
}
