/*
 * Stand-in for the multi-window manager of Samsung's S Pen SDK (com.samsung.spen.lib.multiwindow),
 * which no registry serves. Multi-window is a feature of some Samsung devices; the devices here
 * have none, so it reports no support.
 */
package com.samsung.spen.lib.multiwindow;

import android.app.Activity;
import android.content.Context;

/**
 * Multi-window state of an activity's window on a Samsung device.
 */
public class SMultiWindowManager {

	/**
	 * Manager for the window of the given activity. Only made where
	 * {@link #isMultiWindowSupport(Context)} is true.
	 */
	public SMultiWindowManager(Activity activity) {
	}

	/**
	 * Whether the device offers multi-window: no device here does.
	 */
	public static boolean isMultiWindowSupport(Context context) {
		return false;
	}
}
