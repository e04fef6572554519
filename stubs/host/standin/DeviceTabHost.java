/*
 * Stand-in (test class path only) for the device's TabHost: on a device, addTab puts the tab's
 * indicator into the TabWidget and setCurrentTab shows the tab's content and hides the others.
 * Robolectric's own shadows of TabHost and TabSpec only record the tabs, so no tab shows and the
 * content of a tab other than the first never becomes visible.
 */
package standin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Registered in robolectric.properties: TabHost as the device runs it, its own code unshadowed.
 */
@Implements(TabHost.class)
public class DeviceTabHost extends ShadowViewGroup {

	/** Registered in robolectric.properties: TabSpec as the device runs it. */
	@Implements(TabHost.TabSpec.class)
	public static class DeviceTabSpec {
	}
}
