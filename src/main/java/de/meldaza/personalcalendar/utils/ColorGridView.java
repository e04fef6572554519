/*
 * Grid of color swatches whose measured height grows to fit every row, so the whole palette shows
 * without scrolling. On API 11 and later the column count comes from getNumColumns. Before that it
 * is derived from the current width using 85-pixel cells.
 */
package de.meldaza.personalcalendar.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

public class ColorGridView extends GridView {
    public ColorGridView(Context context) {
        super(context);
    }

    public ColorGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int EXACT_NUM_COLUMNS = 0;
        if (Build.VERSION.SDK_INT >= 11)
            EXACT_NUM_COLUMNS = getNumColumns();
        else {
            int width = getWidth();
            // Example: a width of 300 gives (300 - 20) / 85 = 3 columns.
            if (width > 0)
                EXACT_NUM_COLUMNS = (width - 20) / 85;
        }

        // While the column count is still zero, for example before the view has a width on older
        // platforms, normal GridView measuring is used.
        if (EXACT_NUM_COLUMNS > 0) {
            ListAdapter mAdapter = getAdapter();
            int count = 0;
            if (mAdapter != null)
                count = mAdapter.getCount();
            // Ceiling division: 23 items in 3 columns give 7 full rows plus one partial row, so 8
            // rows and a height of 10 + 85 * 8 + 10 = 700.
            int EXACT_NUM_ROWS = count / EXACT_NUM_COLUMNS + (count % EXACT_NUM_COLUMNS > 0 ? 1 : 0);

            // Fixed height so that all rows are shown without scrolling
            int height = 10 + 85 * EXACT_NUM_ROWS + 10;
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, height);
            requestLayout();
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public int getNumColumns() {
        return super.getNumColumns();
    }
}
