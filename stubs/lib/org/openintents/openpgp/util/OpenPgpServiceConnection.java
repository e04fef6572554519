/*
 * Stand-in for the connection class of the OpenPGP API library (org.sufficientlysecure:openpgp-api,
 * the service interface of OpenKeychain), which no registry here serves. It binds when the OpenPGP
 * provider app is installed; the service it hands out is that provider's package name, which
 * OpenPgpApi takes.
 */
package org.openintents.openpgp.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Connection to the service of an OpenPGP provider app.
 */
public class OpenPgpServiceConnection {
	private final Context mApplicationContext;
	private final String mProviderPackageName;
	private String mService;

	/**
	 * A connection to the provider with the given package name, e.g.
	 * "org.sufficientlysecure.keychain"; it is bound by {@link #bindToService()}.
	 */
	public OpenPgpServiceConnection(Context context, String providerPackageName) {
		mApplicationContext = context.getApplicationContext();
		mProviderPackageName = providerPackageName;
	}

	/**
	 * The bound service, to be handed to OpenPgpApi; null while not bound.
	 */
	public String getService() {
		return mService;
	}

	/**
	 * Whether the connection is bound.
	 */
	public boolean isBound() {
		return mService != null;
	}

	/**
	 * Binds to the provider's service if the provider is installed; returns whether it is bound.
	 */
	public boolean bindToService() {
		if (mService == null) {
			try {
				mApplicationContext.getPackageManager().getPackageInfo(mProviderPackageName, 0);
				mService = mProviderPackageName;
			}
			catch (PackageManager.NameNotFoundException e) {
				// not installed: stays unbound
			}
		}
		return mService != null;
	}

	/**
	 * Releases the service.
	 */
	public void unbindFromService() {
		mService = null;
	}
}
