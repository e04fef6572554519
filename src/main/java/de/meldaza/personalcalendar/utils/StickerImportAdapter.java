/*
 * Renders the rows of the sticker file browser. Each row shows the label from strings and, for
 * image labels that have an entry in path, a thumbnail decoded from that file. The row background
 * is grey when its path is in the shared selection list and white otherwise, so selection survives
 * view recycling.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.meldaza.personalcalendarlib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StickerImportAdapter extends ArrayAdapter<String> {
	private Context context = null;
	private List<String> strings = null;
	private int resource = 0;
	private HashMap<String, String> path = null;
	private List<String> selection;
	
	public StickerImportAdapter(Context context, int resource,
			List<String> strings, HashMap<String, String> path, List<String> selection) {
		super(context, resource, strings);

		this.context = context;
		this.strings = new ArrayList<String>();
		this.strings = strings;
		this.resource = resource;
		this.path = path;
		this.selection = selection;
	}

	@Override
	@NonNull
	public View getView(int position, View convertView, ViewGroup parent) {
		String strFile;
		Bitmap bm;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(resource, parent, false);

			holder = new ViewHolder();
			holder.tvRow = (TextView) convertView
					.findViewById(R.id.rowtext);
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivSticker);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		strFile = strings.get(position);
		holder.tvRow.setText(strFile);
		// A thumbnail is drawn only for .jpg or .png labels that have a path entry; other rows
		// clear the icon so a recycled view does not show a stale image. The whole file is decoded
		// at full size.
		if (strFile != null && (strFile.toLowerCase().endsWith(".jpg") || strFile.toLowerCase().endsWith(".png")) && path.containsKey(strFile)) {
			bm = BitmapFactory.decodeFile(path.get(strFile));
			holder.ivIcon.setImageBitmap(bm);
		} else {
			holder.ivIcon.setImageDrawable(null);
		}
		// With a null selection the background is left untouched; otherwise it is always reset,
		// since recycled rows may carry the other colour.
		if (selection != null) {
			if (selection.contains(path.get(strFile))) {
				convertView.setBackgroundColor(Color.argb(127, 160, 160, 160));
			} else {
				convertView.setBackgroundColor(Color.rgb(255, 255, 255));
			}
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView ivIcon;
		TextView tvRow;
	}
}
