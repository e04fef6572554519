package de.meldaza.personalcalendar.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.meldaza.personalcalendar.model.ColorProfile;
import de.meldaza.personalcalendarlib.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of up to four columns (a table such as the guest list or the report): each map gives the
 * texts under "First" to "Fourth" for the TextViews FirstText to FourthText of the row layout, and
 * may give a row colour "#AARRGGBB" under "Color" for the first column. With a title bar, row 0 is
 * the column titles.
 */
public class ListViewAdapter extends BaseAdapter {

	private static final String[] KEYS = { "First", "Second", "Third", "Fourth" };
	private static final int[] IDS = { R.id.FirstText, R.id.SecondText, R.id.ThirdText, R.id.FourthText };

	private Activity mActivity;
	private ArrayList<HashMap<String, String>> mList;
	private boolean mHasTitlebar;
	private int mRowLayoutId = R.layout.listview_row;

	/**
	 * @param activity the activity whose inflater builds the rows
	 * @param list one map per row
	 * @param hasTitlebar if true, row 0 holds the column titles and is shown in bold on grey
	 */
	public ListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> list, boolean hasTitlebar) {
		mActivity = activity;
		mList = list;
		mHasTitlebar = hasTitlebar;
	}

	/**
	 * Sets the row layout (default listview_row); it needs the TextViews FirstText to FourthText.
	 */
	public void setRowLayoutId(int layoutId) {
		mRowLayoutId = layoutId;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mActivity.getLayoutInflater().inflate(mRowLayoutId, parent, false);
		HashMap<String, String> map = mList.get(position);
		boolean title = mHasTitlebar && position == 0;
		for (int i = 0; i < KEYS.length; i++) {
			TextView tv = (TextView) convertView.findViewById(IDS[i]);
			if (tv == null)
				continue;
			String text = map.get(KEYS[i]);
			tv.setText(text != null ? text : "");
			tv.setTypeface(null, title ? Typeface.BOLD : Typeface.NORMAL);
		}
		convertView.setBackgroundColor(title ? Color.LTGRAY : Color.TRANSPARENT);

		String color = map.get("Color");
		TextView first = (TextView) convertView.findViewById(R.id.FirstText);
		if (color != null && first != null) {
			int c = Color.parseColor(color);
			first.setBackgroundColor(c);
			first.setTextColor(ColorProfile.getAutoColor(c));
		}
		return convertView;
	}
}
