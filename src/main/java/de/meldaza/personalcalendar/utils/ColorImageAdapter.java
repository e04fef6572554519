/*
 * Supplies colored swatch views for a grid, one for each entry of mThumbIds, a table of ARGB int
 * colors. The constructors choose the table: a built-in 24-color palette, the shared 23-color
 * mMainColorTable, or a clone of the caller's table. When mMaxWidth is set, getView inflates
 * color_row and paints its inner view. Otherwise it builds a fixed-size ColorView with a thin dark
 * gray border. getItem and getItemId carry no data, so callers such as ColorPreference read the
 * color straight from mThumbIds by position.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import de.meldaza.personalcalendarlib.R;

public class ColorImageAdapter extends BaseAdapter {
    private boolean mMaxWidth = false;

    /**
     * Shared palette used for the main color preference. The mainColors constructor uses this
     * array itself, so a change made to it through any adapter affects all of them.
     */
    public static Integer[] mMainColorTable = {
            Color.parseColor("#7ebbc7"), Color.parseColor("#9ec6d8"), Color.parseColor("#01b2ca"), Color.parseColor("#7dcfb6"),
            Color.parseColor("#1d4e89"), Color.parseColor("#d2b29c"), Color.parseColor("#e3868f"), Color.parseColor("#f89356"),
            Color.parseColor("#ead98c"), Color.parseColor("#955252"), Color.parseColor("#c6cbce"), Color.parseColor("#7da1be"),
            Color.parseColor("#4e6e38"), Color.parseColor("#7f803f"), Color.parseColor("#c78d6c"), Color.parseColor("#888689"),
            Color.parseColor("#b390b1"), Color.parseColor("#00b0db"), Color.parseColor("#006982"), Color.parseColor("#b4c800"),
            Color.parseColor("#69b42d"), Color.parseColor("#5a5a5a"), Color.parseColor("#919191")
    };

    /**
     * Public so click handlers can map a grid position to its color. getCount relies on this table
     * being set.
     */
    public Integer[] mThumbIds;

    public ColorImageAdapter(Context c) {
        mContext = c;
        mThumbIds = new Integer[]{
                Color.parseColor("#ff04b5ff"), Color.parseColor("#ffd7b0ff"), Color.parseColor("#ff9ee9ac"), Color.parseColor("#ffffffff"),
                Color.parseColor("#ffffefb1"), Color.parseColor("#ffffd1a3"), Color.parseColor("#ffcaffc6"), Color.parseColor("#ffe9ffac"),
                Color.parseColor("#ffffdada"), Color.parseColor("#fffec9ff"), Color.parseColor("#ffd6d9ff"), Color.parseColor("#ff6bcdff"),
                Color.parseColor("#ff63fffd"), Color.parseColor("#ffffb076"), Color.parseColor("#fffaa9ff"), Color.parseColor("#ff968bd9"),
                Color.parseColor("#ffffacac"), Color.parseColor("#ff92ffa9"), Color.parseColor("#fffffe87"),
                Color.RED, Color.BLACK, Color.DKGRAY, Color.GRAY, Color.LTGRAY
        };
    }

    /**
     * With mainColors false, this builds the same 24-color palette as the one-argument
     * constructor.
     */
    public ColorImageAdapter(Context c, boolean mainColors) {
        mContext = c;
        if(mainColors)
            mThumbIds = mMainColorTable;
        else
            mThumbIds = new Integer[]{
                Color.parseColor("#ff04b5ff"), Color.parseColor("#ffd7b0ff"), Color.parseColor("#ff9ee9ac"), Color.parseColor("#ffffffff"),
                Color.parseColor("#ffffefb1"), Color.parseColor("#ffffd1a3"), Color.parseColor("#ffcaffc6"), Color.parseColor("#ffe9ffac"),
                Color.parseColor("#ffffdada"), Color.parseColor("#fffec9ff"), Color.parseColor("#ffd6d9ff"), Color.parseColor("#ff6bcdff"),
                Color.parseColor("#ff63fffd"), Color.parseColor("#ffffb076"), Color.parseColor("#fffaa9ff"), Color.parseColor("#ff968bd9"),
                Color.parseColor("#ffffacac"), Color.parseColor("#ff92ffa9"), Color.parseColor("#fffffe87"),
                Color.RED, Color.BLACK, Color.DKGRAY, Color.GRAY, Color.LTGRAY
        };

    }

    /**
     * The table is cloned, so later edits to the caller's array do not change the adapter. A null
     * table leaves mThumbIds unset.
     */
    public ColorImageAdapter(Context c, Integer[] colorTable) {
        mContext = c;
        if (colorTable != null)
            mThumbIds = colorTable.clone();
    }

    public ColorImageAdapter(Context c, Integer[] colorTable, boolean maxWidth) {
        mContext = c;
        this.mMaxWidth = maxWidth;
        if (colorTable != null) {
            mThumbIds = colorTable.clone();
        }
    }

    public int getCount() {
        return mThumbIds.length;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // returns a colored view for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        View colorView;
        if (mMaxWidth) {
            ViewHolder holder;

            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // In wide mode each row comes from the color_row layout. The holder caches its colored
            // child, so a recycled row only needs a new background color.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.color_row, null);
                holder = new ViewHolder();
                holder.vColor = convertView.findViewById(R.id.view1);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.vColor.setBackgroundColor(mThumbIds[position]);
            colorView = convertView;
        }
        else {
            if (convertView == null) {  // if it's not recycled, initialize some attributes
                colorView = new ColorView(mContext);
                // Swatches here are 75 pixels square with 8 pixels of padding.
                colorView.setLayoutParams(new AbsListView.LayoutParams(mMaxWidth?parent.getWidth():75, 75));
                colorView.setPadding(8, 8, 8, 8);
            }
            else {
                // In this mode the adapter creates only ColorViews, so a recycled view can be cast
                // back to one.
                colorView = (ColorView)convertView;
            }

            colorView.setBackgroundColor(mThumbIds[position]);
        }

        return colorView;
    }

    /**
     * Plain view whose background is the swatch color, with a border drawn over it in onDraw. The
     * paint is static, so all instances share one Paint, and each construction replaces it with an
     * identical one.
     */
    private static class ColorView extends View {
        private static Paint paint;

        public ColorView(Context context) {
            super(context);
            paint = new Paint();
            paint.setColor(Color.DKGRAY);
            paint.setStyle(Paint.Style.STROKE);
            // A stroke width of 0 draws a one-pixel hairline regardless of scaling.
            paint.setStrokeWidth(0);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The right and bottom edges are inset by one pixel so the border stays inside the
            // view's bounds. The background is drawn before onDraw, so the border appears on top
            // of the fill.
            canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);
            super.onDraw(canvas);
        }
    }

    private class ViewHolder {
        View vColor;
    }

    private Context mContext;
}
