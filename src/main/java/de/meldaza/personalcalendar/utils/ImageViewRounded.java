package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Rounds the corners of the widget images.
 */
public class ImageViewRounded {

	/**
	 * Returns a copy of the bitmap, scaled to w x h, whose corners are rounded with the given
	 * radius in dp; the corner flags keep the top left, top right, bottom left or bottom right
	 * corner square.
	 */
	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap input, int radius, int w, int h,
			boolean squareTL, boolean squareTR, boolean squareBL, boolean squareBR) {
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		float r = radius * context.getResources().getDisplayMetrics().density;

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xff000000);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, paint);

		// a square corner: fill the rounded-off quarter again
		if (squareTL)
			canvas.drawRect(0, 0, w / 2, h / 2, paint);
		if (squareTR)
			canvas.drawRect(w / 2, 0, w, h / 2, paint);
		if (squareBL)
			canvas.drawRect(0, h / 2, w / 2, h, paint);
		if (squareBR)
			canvas.drawRect(w / 2, h / 2, w, h, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(input, new Rect(0, 0, input.getWidth(), input.getHeight()), new Rect(0, 0, w, h), paint);
		return output;
	}
}
