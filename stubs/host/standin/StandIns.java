/*
 * Stand-in setup (test class path only): puts the stand-ins for the device's parts in place, the
 * content providers of ProviderStandIn and the companion apps the app looks for (OpenTasks, the
 * personal tasks app, OpenKeychain), which are not installed on this machine.
 */
package standin;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Registers the stand-ins; tests and the start call {@link #register()} in their setup.
 */
public final class StandIns {
	/** The packages the app checks with Utils.isPackageInstalled or getPackageInfo. */
	private static final String[] PACKAGES = { "org.dmfs.tasks", "de.meldaza.personaltasks", "org.sufficientlysecure.keychain" };

	private StandIns() {
	}

	/**
	 * Registers a ProviderStandIn, with its own database, under each of its authorities and
	 * installs the companion packages in the package manager.
	 */
	public static void register() {
		for (String authority : ProviderStandIn.AUTHORITIES)
			Robolectric.setupContentProvider(ProviderStandIn.class, authority);
		ShadowPackageManager packageManager = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		for (String name : PACKAGES) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = name;
			packageManager.installPackage(info);
		}
	}
}
