/*
 * Checks how the ColorProfile constructor loads the colour profiles stored in the
 * PREF_COLOR_PROFILES preferences. Keys have the form "cp<index>_<colour key>", plus "numProfiles"
 * and "defaultProfile". The constructor leaves its results in the static fields mColorProfiles and
 * mColorProfile, so setUp resets the list before every test. One test loads a valid stored set,
 * and the other stores a default index past the stored count and expects four built-in profiles to
 * be rebuilt.
 */
package de.meldaza.personalcalendar.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The colour profiles the views draw with: stored profiles are loaded, a damaged set is rebuilt.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorProfileTest {

	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// The profile list is static; resetting it makes every test start with no profiles loaded.
		ColorProfile.mColorProfiles = null;
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences(ColorProfile.PREF_COLOR_PROFILES, Context.MODE_PRIVATE);
	}

	/**
	 * Stores one profile with every listed colour GRAY and only wd1 set to the given colour, so
	 * the asserts can tell profiles apart by weekday colour. No text-colour keys are written.
	 */
	private void storeProfile(SharedPreferences.Editor editor, int i, int weekday) {
		for (String key : new String[] { "wd2", "sat", "sun", "act", "off" })
			editor.putInt("cp" + i + "_" + key, Color.GRAY);
		editor.putInt("cp" + i + "_wd1", weekday);
	}

	@Test
	public void storedDefaultProfileIsLoadedAndMissingTextColoursAreAdded() {
		SharedPreferences.Editor editor = prefs.edit();
		storeProfile(editor, 0, Color.WHITE);
		storeProfile(editor, 1, Color.BLUE);
		// defaultProfile is a 0-based index: 1 selects the second, BLUE profile.
		editor.putInt("numProfiles", 2).putInt("defaultProfile", 1).commit();

		new ColorProfile(RuntimeEnvironment.getApplication());

		assertEquals(2, ColorProfile.mColorProfiles.size());
		assertEquals(Color.BLUE, ColorProfile.mColorProfile.getColorWeekday1());
		// Missing text colours are filled with defaults (RED for Sunday text) and written back to
		// the preferences, as cp1_txtDateTime now shows.
		assertEquals(Color.RED, ColorProfile.mColorProfile.textColorSunday);
		assertEquals(Color.DKGRAY, prefs.getInt("cp1_txtDateTime", 0));
	}

	@Test
	public void damagedProfilesAreRebuiltToTheFourBuiltIns() {
		SharedPreferences.Editor editor = prefs.edit();
		storeProfile(editor, 0, Color.WHITE);
		// A default index of 3 with only one stored profile counts as damaged. The whole set is
		// replaced by four built-ins, numProfiles is stored as 4, and the default matches built-in
		// profile 0.
		editor.putInt("numProfiles", 1).putInt("defaultProfile", 3).commit();

		new ColorProfile(RuntimeEnvironment.getApplication());

		assertEquals(4, ColorProfile.mColorProfiles.size());
		assertEquals(4, prefs.getInt("numProfiles", 0));
		assertEquals(new ColorProfile(0).getColorWeekday1(), ColorProfile.mColorProfile.getColorWeekday1());
	}
}
