/*
 * Fills the sticker picker grid with one square image cell per sticker of a single provider. The
 * constructor builds the sticker list once: either one index for each built-in drawable, or the
 * provider's stickers taken from CalendarService and ordered by id. getCount, getItem, getItemId
 * and getView all read that list by position.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.model.Sticker;
import de.meldaza.personalcalendarlib.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * Grid adapter for the sticker picker. Provider 0 shows the built-in stickers, 1 the Samsung and
 * 2 the imported ones; getItem returns the Sticker of a cell.
 */
public class StickerAdapter extends BaseAdapter {
	/**
	 * Drawables of the built-in stickers. A stored proprietary sticker id is an index into this
	 * array, so the order (ascending resource order) must not change.
	 */
	public static int[] mStickerIds = {
		R.drawable.sticker_01, R.drawable.sticker_02, R.drawable.sticker_03, R.drawable.sticker_04,
		R.drawable.sticker_05, R.drawable.sticker_06, R.drawable.sticker_10, R.drawable.sticker_11,
		R.drawable.sticker_12, R.drawable.sticker_13, R.drawable.sticker_14, R.drawable.sticker_20,
		R.drawable.sticker_21, R.drawable.sticker_22, R.drawable.sticker_23, R.drawable.sticker_24,
		R.drawable.sticker_25, R.drawable.sticker_26, R.drawable.sticker_27, R.drawable.sticker_28,
		R.drawable.sticker_29, R.drawable.sticker_30, R.drawable.sticker_31, R.drawable.sticker_32,
		R.drawable.sticker_33, R.drawable.sticker_34, R.drawable.sticker_35, R.drawable.sticker_36,
		R.drawable.sticker_37, R.drawable.sticker_38, R.drawable.sticker_39, R.drawable.sticker_40,
		R.drawable.sticker_41, R.drawable.sticker_42, R.drawable.sticker_43, R.drawable.sticker_44,
		R.drawable.sticker_45, R.drawable.sticker_46, R.drawable.sticker_47, R.drawable.sticker_48,
		R.drawable.sticker_49, R.drawable.sticker_50, R.drawable.sticker_51, R.drawable.sticker_52,
		R.drawable.sticker_53, R.drawable.sticker_54, R.drawable.sticker_55, R.drawable.sticker_56,
		R.drawable.sticker_57, R.drawable.sticker_58, R.drawable.sticker_59, R.drawable.sticker_60,
		R.drawable.sticker_61, R.drawable.sticker_62, R.drawable.sticker_63, R.drawable.sticker_64,
		R.drawable.sticker_65, R.drawable.sticker_66, R.drawable.sticker_67, R.drawable.sticker_68,
		R.drawable.sticker_69, R.drawable.sticker_70, R.drawable.sticker_71, R.drawable.sticker_72,
		R.drawable.sticker_73, R.drawable.sticker_74, R.drawable.sticker_75, R.drawable.sticker_76,
		R.drawable.sticker_77, R.drawable.sticker_78, R.drawable.sticker_79, R.drawable.sticker_80,
		R.drawable.sticker_81, R.drawable.sticker_82, R.drawable.sticker_83, R.drawable.sticker_84
	};

	private final Context mContext;
	/**
	 * Set once. getView uses it to tell built-in stickers, drawn from mStickerIds, from the
	 * others, which are decoded from their file.
	 */
	private final int mProvider;
	private final ArrayList<Sticker> mStickers = new ArrayList<Sticker>();
	/**
	 * Side of a cell in pixels: 48 dp, e.g. 96 px at density 2.0.
	 */
	private final int mCellSize;

	public StickerAdapter(Context context, int provider) {
		mContext = context;
		mProvider = provider;
		mCellSize = (int) (48 * context.getResources().getDisplayMetrics().density);
		if (provider == Sticker.OWNER_GPL) {
			// Built-in sticker ids are the array indices 0 to mStickerIds.length - 1, which is
			// what lets getView index mStickerIds by id without a range check.
			for (int i = 0; i < mStickerIds.length; i++)
				mStickers.add(new Sticker(i, Sticker.OWNER_GPL, null, null, null, null));
		} else {
			Map<String, Sticker> map = (provider == Sticker.OWNER_SAMSUNG) ? CalendarService.mStickerMapSamsung : CalendarService.mStickerMapImported;
			// A missing map leaves the grid empty (getCount 0) instead of failing.
			if (map != null)
				mStickers.addAll(map.values());
			// Sorting by id gives a fixed grid order whatever order the map yields;
			// Collections.sort is stable, so equal ids keep the map's order.
			Collections.sort(mStickers, new Comparator<Sticker>() {
				@Override
				public int compare(Sticker a, Sticker b) {
					// Compares rather than subtracts, so ids far apart or of opposite sign cannot
					// overflow the result.
					return a.id < b.id ? -1 : (a.id == b.id ? 0 : 1);
				}
			});
		}
	}

	@Override
	public int getCount() {
		return mStickers.size();
	}

	@Override
	public Object getItem(int position) {
		return mStickers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The sticker id rather than the position, so an item click listener receives the id
		// directly.
		return mStickers.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// A recycled cell keeps its size, scale type and padding; any other kind of view passed in
		// is ignored and a new ImageView is built.
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(mCellSize, mCellSize));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Padding is 4 raw pixels, not scaled by density.
			imageView.setPadding(4, 4, 4, 4);
		}
		Sticker sticker = mStickers.get(position);
		if (mProvider == Sticker.OWNER_GPL) {
			imageView.setImageResource(mStickerIds[sticker.id]);
		} else {
			// Decoded from the file on every bind; when the file cannot be decoded BitmapFactory
			// returns null and the cell shows no image.
			imageView.setImageBitmap(BitmapFactory.decodeFile(sticker.filepath));
		}
		return imageView;
	}
}
