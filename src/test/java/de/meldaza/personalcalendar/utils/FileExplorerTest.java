/*
 * Checks that FileExplorer lists only the files that match its "filter" extra and hands back the
 * tapped file's full path. The test creates one .csv and one .txt file in external storage and
 * starts the activity by component name with the ".csv" filter. It reads the list adapter's names,
 * clicks the csv entry and expects the activity to finish with RESULT_OK and a "filepath" extra.
 */
package de.meldaza.personalcalendar.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The CSV import's file choice: FileExplorer, started by component name with the ".csv" filter
 * as CalendarPreferencesActivity starts it, returns the tapped file's path.
 */
@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest {

	@Test
	public void tappedCsvFileIsReturnedWithItsPath() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File dir = Environment.getExternalStorageDirectory();
		// The storage directory is created first, because createNewFile does not create parent
		// directories.
		dir.mkdirs();
		File csv = new File(dir, "events.csv");
		csv.createNewFile();
		new File(dir, "notes.txt").createNewFile();

		Intent intent = new Intent();
		intent.putExtra("filter", ".csv");
		// The component is named by the package name plus ".utils.FileExplorer", so the test also
		// checks that the activity can be reached under that name.
		intent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".utils.FileExplorer"));
		// setup() runs create, start and resume, so the list adapter is filled before it is read.
		FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, intent).setup().get();

		ListAdapter adapter = explorer.getListAdapter();
		List<String> names = new ArrayList<String>();
		// The adapter's items are bare file names, not paths.
		for (int i = 0; i < adapter.getCount(); i++)
			names.add((String) adapter.getItem(i));
		assertTrue(names.toString(), names.contains("events.csv"));
		assertFalse(names.toString(), names.contains("notes.txt"));

		// The click goes to the entry's position in the list, which is its index in names.
		shadowOf(explorer.getListView()).performItemClick(names.indexOf("events.csv"));

		assertTrue(explorer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
		// The result carries the full path, not only the name shown in the list.
		assertEquals(csv.getPath(), shadowOf(explorer).getResultIntent().getStringExtra("filepath"));
	}
}
