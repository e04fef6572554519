package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences file for the per-calendar OpenPGP settings (account and passphrase). This plain form
 * keeps the values as the platform stores any preference; its editor removes a key that is put with
 * a null value, which the callers rely on.
 */
public class ObscuredSharedPreferences {
	private final SharedPreferences mPrefs;

	private ObscuredSharedPreferences(SharedPreferences prefs) {
		mPrefs = prefs;
	}

	/**
	 * Opens the preferences file of the given name.
	 */
	public static ObscuredSharedPreferences getPrefs(Context context, String name, int mode) {
		return new ObscuredSharedPreferences(context.getSharedPreferences(name, mode));
	}

	/**
	 * True if the key is stored.
	 */
	public boolean contains(String key) {
		return mPrefs.contains(key);
	}

	/**
	 * The stored string, or defValue when the key is absent.
	 */
	public String getString(String key, String defValue) {
		return mPrefs.getString(key, defValue);
	}

	/**
	 * Editor of the file; putString(key, null) removes the key.
	 */
	public SharedPreferences.Editor edit() {
		return mPrefs.edit();
	}
}
