package de.meldaza.personalcalendar.utils;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.meldaza.personalcalendarlib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * File browser for picking one file, e.g. the CSV file to import. The extra "filter" limits the
 * listed files to that ending (".csv"). A tap on a file returns RESULT_OK with the extras
 * "filename" and "filepath"; leaving with back returns no data.
 */
public class FileExplorer extends ListActivity {

	private static final String TAG = FileExplorer.class.getSimpleName();
	private static final String ROOT = "/";

	private List<String> mItems;
	/** Shown name to full path. */
	private HashMap<String, String> mPaths;
	private TextView mTvPath;
	private String mFilter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle data = getIntent().getExtras();
		if (data != null)
			mFilter = data.getString("filter");
		setContentView(R.layout.file_main);
		mTvPath = (TextView) findViewById(R.id.path);
		findViewById(R.id.btnOk).setVisibility(View.GONE);

		File start = Environment.getExternalStorageDirectory();
		showDir(start != null && start.canRead() ? start.getPath() : ROOT);
	}

	/**
	 * Lists a directory: outside the root first the root and "../", then the directories (ending
	 * in "/") and the files that pass the filter, sorted by name.
	 */
	private void showDir(String dirPath) {
		Log.d(TAG, "showDir(): " + dirPath);
		mTvPath.setText("Location: " + dirPath);
		mItems = new ArrayList<String>();
		mPaths = new HashMap<String, String>();

		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					mItems.add(file.getName() + "/");
					mPaths.put(file.getName() + "/", file.getPath());
				} else if (mFilter == null || file.getName().toLowerCase().endsWith(mFilter.toLowerCase())) {
					mItems.add(file.getName());
					mPaths.put(file.getName(), file.getPath());
				}
			}
		}
		Collections.sort(mItems);

		if (!dirPath.equals(ROOT)) {
			mItems.add(0, ROOT);
			mPaths.put(ROOT, ROOT);
			if (dir.getParent() != null) {
				mItems.add(1, "../");
				mPaths.put("../", dir.getParent());
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, R.layout.file_row, R.id.rowtext, mItems));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = new File(mPaths.get(mItems.get(position)));
		if (file.isDirectory()) {
			if (file.canRead()) {
				showDir(file.getPath());
			} else {
				new AlertDialog.Builder(this)
					.setTitle("[" + file.getName() + "] folder can't be read!")
					.setPositiveButton("OK", null).show();
			}
		} else {
			Intent data = new Intent();
			data.putExtra("filename", file.getName());
			data.putExtra("filepath", file.getPath());
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
