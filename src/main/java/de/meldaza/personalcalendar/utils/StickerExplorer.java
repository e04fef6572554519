/*
 * A file browser for picking PNG and JPG images to import as stickers, starting at the root
 * directory. showDir fills item with row labels and path with label-to-path entries, then rebuilds
 * the adapter. onListItemClick looks the clicked label up in path and either opens the folder or
 * toggles the file in selection, the same list the adapter reads to highlight rows. The OK button
 * passes selection to CalendarService.importSticker, returns the import count in the "imports"
 * extra with result code FILES_SELECTED and finishes.
 */
package de.meldaza.personalcalendar.utils;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendarlib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class StickerExplorer extends ListActivity {
	public static final int FILES_SELECTED = 12;
	private List<String> item = null;
	/**
	 * Maps each row label to its absolute path; images of 100000 bytes or more get no entry, so
	 * they are listed but cannot be opened or selected.
	 */
	private HashMap<String, String> path = null;
	private String root = "/";
	private TextView tvPath;
	private String mPath;
	private String mFilter;
	private StickerImportAdapter fileList;
	/**
	 * Absolute paths of the picked files, handed to each adapter so selected rows stay grey after
	 * the list is rebuilt.
	 */
	private static ArrayList<String> selection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle data = getIntent().getExtras();
		if (data != null) {
			mFilter = data.getString("filter");
		}
		setContentView(R.layout.file_main);

		tvPath = (TextView) findViewById(R.id.path);
		showDir(root);

		selection = new ArrayList<String>();

		Button btnOk = (Button)findViewById(R.id.btnOk);
		btnOk.setVisibility(View.VISIBLE);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int numImports = CalendarService.importSticker(StickerExplorer.this, selection);
				selection.clear();
				Intent data = new Intent();
				data.putExtra("imports", numImports);
				setResult(FILES_SELECTED, data);
				finish();
			}
		});
	}

	private void showDir(String dirPath) {
		mPath  = dirPath;
		tvPath.setText("Location: " + dirPath);

		item = new ArrayList<String>();
		path = new HashMap<String, String>();

		File f = new File(dirPath);
		File[] files = f.listFiles();
		for(int i=0; i < files.length; i++)
		{
			File file = files[i];

			if(file.isDirectory()) {
				item.add(file.getName() + "/");
				path.put(file.getName() + "/", file.getPath());
			} else if (file.getName().toLowerCase().endsWith(".png") || file.getName().toLowerCase().endsWith(".jpg")) {
				item.add(file.getName());
				// only small images get a path and can be selected
				if (file.length() < 100000) {
					path.put(file.getName(), file.getPath());
				}
			}
		}

		// Sorting runs before the root and "../" rows are inserted, so those two always stay at
		// the top.
		Collections.sort(item);

		// Outside the root, row 0 jumps back to the root and row 1 goes to the parent directory.
		if (!dirPath.equals(root))
		{
			item.add(0, root);				
			path.put(root, root);
			item.add(1,"../");
			path.put("../", f.getParent());	
		}

		fileList = new StickerImportAdapter(this, R.layout.sticker_file_row, item, path, selection);
		setListAdapter(fileList);		
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file;

		// The row's visible label is the key into path; no entry means an oversized image, and the
		// click is ignored.
		String strFile = path.get(((TextView)v.findViewById(R.id.rowtext)).getText());
		if (strFile == null)
			return;
		file = new File(strFile);
		if (file.isDirectory())
		{
			if(file.canRead())
				showDir(path.get(((TextView)v.findViewById(R.id.rowtext)).getText()));
			else
			{
				new AlertDialog.Builder(this)
				.setTitle("[" + file.getName() + "] folder can't be read!")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();				
			}
		} else {
			// Toggling a file colours the row grey when selected and white when not, the same
			// colours the adapter uses on redraw.
			if (selection.contains(strFile)) {
				selection.remove(strFile);
				v.setBackgroundColor(Color.rgb(255, 255, 255));
			} else {
				selection.add(strFile);
				v.setBackgroundColor(Color.argb(127, 160, 160, 160));
			}
		}
	}
}
