/*
 * Supplies the rows of a view-selection spinner: the closed face shows the selected entry's name
 * plus a title line set through setTitle, and the open list shows each name with an icon picked by
 * its position. Icons are loaded once per constructor call into a static array shared by all
 * instances. Rows are inflated fresh on every call rather than recycled.
 */
package de.meldaza.personalcalendar.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import de.meldaza.personalcalendarlib.R;

import java.util.Arrays;
import java.util.List;

public class SpinnerViewAdapter extends BaseAdapter implements SpinnerAdapter{
	private final List<String> entries;
	private final Activity activity;
	private String mTitle;
	/**
	 * Static, so every instance shares it and each new adapter replaces it with freshly loaded
	 * drawables.
	 */
	private static Drawable[] mIcons;
	/**
	 * Icons by list position: drop-down row i shows icon i, so the entry list may hold at most
	 * these nine items, and positions 1 and 2 show the same icon.
	 */
	private static int[] mIconIds = { R.drawable.sp_month, R.drawable.sp_combi, R.drawable.sp_combi, R.drawable.sp_week_column, R.drawable.sp_week_grid, R.drawable.sp_day, R.drawable.sp_year, R.drawable.sp_agenda, R.drawable.sp_task};

	public SpinnerViewAdapter(String[] entries, Activity activity) {
		this(Arrays.asList(entries), activity);
	}

	public SpinnerViewAdapter(List<String> list, Activity activity) {
		this.entries = list;
		this.activity = activity;
		mTitle = "";
		mIcons = new Drawable[mIconIds.length];
		for (int i = 0; i < mIconIds.length; i++)
			mIcons[i] = activity.getResources().getDrawable(mIconIds[i]);
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View entryView = inflater.inflate(R.layout.custom_spinner_entry, null);
		TextView tvView = (TextView) entryView.findViewById(R.id.tvView);
		TextView tvDate = (TextView) entryView.findViewById(R.id.tvDate);
		ImageView ivIcon = (ImageView) entryView.findViewById(R.id.ivIcon);
		String currentEntry = entries.get(position);
		tvView.setText(currentEntry);
		tvDate.setVisibility(View.GONE);
		ivIcon.setImageDrawable(mIcons[position]);
		return entryView;
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View entryView = inflater.inflate(R.layout.custom_spinner_entry_top, null);
		TextView tvView = (TextView) entryView.findViewById(R.id.tvView);
		TextView tvDate = (TextView) entryView.findViewById(R.id.tvDate);
		String currentEntry = entries.get(position);
		tvView.setText(currentEntry);
		if(parent != null) {
			tvDate.setText(mTitle);
			tvDate.setVisibility(View.VISIBLE);
		}
		return entryView;
	}

	/**
	 * Set a title to display at the current list entry (when the list isn't visible).<br>
	 * From API level 18 on the adapter is always refreshed; below that only if updateImmediatly is true,
	 * otherwise {@link BaseAdapter#notifyDataSetChanged() notifyDataSetChanged} has to be called later.
	 * @param title to set
	 * @param updateImmediatly true to refresh the adapter immediatly
	 */
	public void setTitle(String title, boolean updateImmediatly) {
		mTitle = title;
		View v = getView(0, null, null);
		v.invalidate();
		if (updateImmediatly || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			notifyDataSetChanged();
		}
	}
}
