/*
 * Measures a sliding drawer as its handle plus top offset plus content along its axis, instead of
 * the full parent size. init reads the orientation and topOffset attributes once at construction,
 * and onMeasure uses both. It measures the handle first, gives the content at most the room left,
 * and sums the parts.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

/**
 * A SlidingDrawer that is as large as its handle plus its content instead of filling its parent,
 * so a drawer with little content takes little room when opened.
 */
public class WrappingSlidingDrawer extends SlidingDrawer {
	private static final String TAG = WrappingSlidingDrawer.class.getSimpleName();

	private boolean mVertical;
	private int mTopOffset;

	public WrappingSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public WrappingSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.orientation}, defStyle, 0);
		// Vertical unless the layout sets horizontal orientation.
		mVertical = a.getInt(0, ORIENTATION_VERTICAL) == ORIENTATION_VERTICAL;
		a.recycle();
		a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.topOffset}, defStyle, 0);
		// Pixel size of topOffset, 0 when not set; it is counted into the size along the drawer
		// axis.
		mTopOffset = a.getDimensionPixelSize(0, 0);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		View handle = getHandle();
		View content = getContent();
		measureChild(handle, widthMeasureSpec, heightMeasureSpec);

		if (mVertical) {
			// Room left for the content. For example, parent height 800, handle 60 and offset 20
			// give 720; a content of 300 then yields a height of 380. Math.max keeps the spec from
			// going negative when handle and offset exceed the parent.
			int available = heightSize - handle.getMeasuredHeight() - mTopOffset;
			content.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max(available, 0), MeasureSpec.AT_MOST));
			heightSize = handle.getMeasuredHeight() + mTopOffset + content.getMeasuredHeight();
			// Across the drawer the wider of handle and content counts, and resolveSize then fits
			// it to the parent's spec.
			widthSize = Math.max(handle.getMeasuredWidth(), content.getMeasuredWidth());
		} else {
			// Horizontal case: the same sum, taken along the width.
			int available = widthSize - handle.getMeasuredWidth() - mTopOffset;
			content.measure(MeasureSpec.makeMeasureSpec(Math.max(available, 0), MeasureSpec.AT_MOST), heightMeasureSpec);
			widthSize = handle.getMeasuredWidth() + mTopOffset + content.getMeasuredWidth();
			heightSize = Math.max(handle.getMeasuredHeight(), content.getMeasuredHeight());
		}
		// along the drawer the size is the wrapped one even under an exact spec
		if (mVertical)
			setMeasuredDimension(resolveSize(widthSize, widthMeasureSpec), heightSize);
		else
			setMeasuredDimension(widthSize, resolveSize(heightSize, heightMeasureSpec));
	}
}
