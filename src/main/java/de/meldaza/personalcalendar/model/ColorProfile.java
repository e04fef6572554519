/*
 * Keeps color schemes: each profile has two weekday shades plus Saturday, Sunday, today and
 * offside colors, and text colors for Sunday and date/time. The five day colors also carry darker
 * and lighter variants, which their setters derive. All profiles sit in a static list shared by
 * every instance, with mColorProfile as the current one. The first instance built with a Context
 * fills that list from the prefColorProfiles preferences. If those are empty or unreadable, it
 * writes four built-in profiles there instead. updateColorProfile and setColorProfile index into
 * that list, so such an instance must exist first.
 */
package de.meldaza.personalcalendar.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Map;

public class ColorProfile
{

    /**
     * index of the default values
     */
    public static int defaultProfile = 0;

    /**
     * Each day color has _dk and _lt companions that are recomputed only by the matching setter,
     * so writing a public base field directly leaves its companions at their old values.
     */
    public int colorWeekday1;
    public int colorWeekday1_dk;
    public int colorWeekday1_lt;
    public int colorWeekday2;
    public int colorWeekday2_dk;
    public int colorWeekday2_lt;
    private int colorSaturday;
    private int colorSaturday_dk;
    private int colorSaturday_lt;
    private int colorSunday;
    private int colorSunday_dk;
    private int colorSunday_lt;
    private int colorToday;
    private int colorToday_dk;
    private int colorToday_lt;
    /**
     * Has no darker or lighter variant and is set by plain assignment throughout this class.
     */
    public int colorOffside;

    public int textColorSunday;
    public int textColorDateTime;

    /**
     * Read only by loadColorProfiles, which runs only from the Context constructor; the other
     * constructors leave it null.
     */
    private Context mContext;

    public ColorProfile(Context context)
    {
        this.mContext = context;
        // The list is static, so only the first Context-built instance loads it. It is created
        // before loading because loadColorProfiles adds to it and createColorProfiles clears it.
        if (mColorProfiles == null)
        {
            mColorProfiles = new ArrayList<ColorProfile>();
            loadColorProfiles();
        }
        // Takes the built-in scheme for the index in defaultProfile (loaded from preferences on
        // the first call), not that profile's stored colors: index 1 gets the second built-in
        // scheme, any other index the first.
        setProfileColors(defaultProfile);
    }

    /**
     * Fills this instance with a built-in scheme and touches neither the static list nor
     * preferences; createColorProfiles uses it for indexes 0 to 3.
     */
    public ColorProfile(int numProfile)
    {
        setProfileColors(numProfile);
    }

    public ColorProfile(int colorWeekday1,
                        int colorWeekday2,
                        int colorSaturday,
                        int colorSunday,
                        int colorToday,
                        int colorOffside,
                        int txtColorSunday,
                        int colorDateTime)
    {
        // The five day colors go through their setters so their dark and light variants are
        // derived from the stored values.
        setColorWeekday1(colorWeekday1);
        setColorWeekday2(colorWeekday2);
        setColorSaturday(colorSaturday);
        setColorSunday(colorSunday);
        setColorToday(colorToday);
        this.colorOffside = colorOffside;
        this.textColorSunday = txtColorSunday;
        this.textColorDateTime = colorDateTime;

    }

    /**
     * mColorProfiles holds all loaded profiles in index order and is shared by every instance;
     * mColorProfile is the one currently chosen.
     */
    public static ArrayList<ColorProfile> mColorProfiles;
    public static ColorProfile mColorProfile;
    public static final String PREF_COLOR_PROFILES = "prefColorProfiles";

    private void loadColorProfiles()
    {
        // Profile i is stored under "cp" + i + a suffix, e.g. profile 2's Saturday color under
        // "cp2_sat", next to the "defaultProfile" and "numProfiles" keys.
        SharedPreferences settings = mContext.getSharedPreferences(PREF_COLOR_PROFILES, Context.MODE_PRIVATE);
        try
        {
            Map<String, ?> profilesMap = settings.getAll();
            // Any stored key at all counts as a saved set; only a completely empty file goes
            // straight to createColorProfiles.
            if (profilesMap.size() > 0)
            {
                // A missing key makes unboxing throw NullPointerException, and a value of another
                // type throws ClassCastException. Both land in the catch below, where
                // createColorProfiles clears the list, including profiles already added by this
                // loop, and rebuilds the defaults.
                defaultProfile = (Integer) profilesMap.get("defaultProfile");
                int numProfiles = (Integer) profilesMap.get("numProfiles");

                for (int i = 0; i < numProfiles; i++)
                {
                    int colorWeekday1 = (Integer) profilesMap.get("cp" + i + "_wd1");
                    int colorWeekday2 = (Integer) profilesMap.get("cp" + i + "_wd2");
                    int colorSaturday = (Integer) profilesMap.get("cp" + i + "_sat");
                    int colorSunday = (Integer) profilesMap.get("cp" + i + "_sun");
                    int colorToday = (Integer) profilesMap.get("cp" + i + "_act");
                    int colorOffside = (Integer) profilesMap.get("cp" + i + "_off");
                    // The two text colors may be absent while the other keys exist. A missing one
                    // gets a default that is committed at once, so the next load reads it.
                    Integer txtColorSunday = (Integer) profilesMap.get("cp" + i + "_txtSun");
                    if (txtColorSunday == null)
                    {
                        txtColorSunday = Color.RED;
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("cp" + i + "_txtSun", txtColorSunday);
                        editor.commit();
                    }
                    Integer txtColorDateTime = (Integer) profilesMap.get("cp" + i + "_txtDateTime");
                    if (txtColorDateTime == null)
                    {
                        txtColorDateTime = Color.DKGRAY;
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("cp" + i + "_txtDateTime", txtColorDateTime);
                        editor.commit();
                    }

                    ColorProfile colorProfile = new ColorProfile(colorWeekday1,
                            colorWeekday2,
                            colorSaturday,
                            colorSunday,
                            colorToday,
                            colorOffside,
                            txtColorSunday,
                            txtColorDateTime);
                    mColorProfiles.add(colorProfile);
                }

                // A defaultProfile at or beyond numProfiles throws IndexOutOfBoundsException here,
                // which also ends in the catch and the rebuilt defaults.
                mColorProfile = mColorProfiles.get(defaultProfile);
            }
            else
            {
                createColorProfiles(settings);
            }
        }
        catch (Exception e)
        {
            createColorProfiles(settings);
        }
    }

    /**
     * Re-reads one profile from settings into its existing list entry, so the list must already be
     * filled and profileNum must be within it. A missing key reads as 0, which is fully
     * transparent black.
     */
    public static void updateColorProfile(int profileNum, SharedPreferences settings)
    {
        // The day colors go through setters here, so their darker and lighter variants are
        // recomputed.
        mColorProfiles.get(profileNum).setColorWeekday1(settings.getInt("cp" + profileNum + "_wd1", 0));
        mColorProfiles.get(profileNum).setColorWeekday2(settings.getInt("cp" + profileNum + "_wd2", 0));
        mColorProfiles.get(profileNum).setColorSaturday(settings.getInt("cp" + profileNum + "_sat", 0));
        mColorProfiles.get(profileNum).setColorSunday(settings.getInt("cp" + profileNum + "_sun", 0));
        mColorProfiles.get(profileNum).setColorToday(settings.getInt("cp" + profileNum + "_act", 0));
        // The last three colors have no variants and are assigned directly.
        mColorProfiles.get(profileNum).colorOffside = settings.getInt("cp" + profileNum + "_off", 0);
        mColorProfiles.get(profileNum).textColorSunday = settings.getInt("cp" + profileNum + "_txtSun", 0);
        mColorProfiles.get(profileNum).textColorDateTime = settings.getInt("cp" + profileNum + "_txtDateTime", 0);
    }

    private void createColorProfiles(SharedPreferences settings)
    {
        SharedPreferences.Editor editor = settings.edit();
        // Every stored key is removed before the defaults are written, so keys from a larger or
        // broken set do not remain; the in-memory list is emptied as well.
        editor.clear();
        mColorProfiles.clear();
        // Through setProfileColors, index 1 gets the second built-in scheme while 0, 2 and 3 all
        // get the first.
        for (int i = 0; i < 4; i++)
        {
            ColorProfile colorProfile = new ColorProfile(i);
            mColorProfiles.add(colorProfile);
            editor.putInt("cp" + i + "_wd1", colorProfile.getColorWeekday1());
            editor.putInt("cp" + i + "_wd2", colorProfile.getColorWeekday2());
            editor.putInt("cp" + i + "_sat", colorProfile.getColorSaturday());
            editor.putInt("cp" + i + "_sun", colorProfile.getColorSunday());
            editor.putInt("cp" + i + "_act", colorProfile.getColorToday());
            editor.putInt("cp" + i + "_off", colorProfile.colorOffside);
            editor.putInt("cp" + i + "_txtSun", colorProfile.textColorSunday);
            editor.putInt("cp" + i + "_txtDateTime", colorProfile.textColorDateTime);
        }
        // Profile 0 becomes the default both in preferences and in mColorProfile. The static
        // defaultProfile field itself is not changed here.
        editor.putInt("defaultProfile", 0);
        editor.putInt("numProfiles", 4);
        editor.commit();

        mColorProfile = mColorProfiles.get(0);
    }

    /**
     * Only switches the current profile; profileNum must be a valid index into the loaded list or
     * get throws.
     */
    public static void setColorProfile(int profileNum)
    {
        mColorProfile = mColorProfiles.get(profileNum);
    }

    private void setProfileColors(int profileNum)
    {
        // Only 1 has its own case; every other number, negative ones included, falls to the
        // default scheme.
        switch (profileNum)
        {
            case 1:
                setColorWeekday1(Color.rgb(238, 238, 230));
                setColorWeekday2(Color.rgb(233, 240, 233));
                setColorSaturday(Color.rgb(204, 204, 255));
                setColorSunday(Color.rgb(255, 222, 189));
                setColorToday(Color.rgb(255, 255, 153));
                colorOffside = Color.rgb(228, 228, 228);

                this.textColorSunday = Color.RED;
                this.textColorDateTime = Color.DKGRAY;
                break;

            default:
                setColorWeekday1(Color.rgb(250, 250, 250));
                setColorWeekday2(Color.rgb(247, 252, 247));
                setColorSaturday(Color.rgb(227, 235, 241));
                setColorSunday(Color.rgb(234, 235, 214));
                setColorToday(Color.rgb(245, 245, 184));
                colorOffside = Color.rgb(241, 241, 241);

                this.textColorSunday = Color.RED;
                this.textColorDateTime = Color.DKGRAY;
                break;
        }
    }

    /**
     * @return color
     */
    public int getColorWeekday1()
    {
        return colorWeekday1;
    }

    /**
     * @return color
     */
    public int getColorWeekday1Dk()
    {
        return colorWeekday1_dk;
    }

    /**
     * @return color
     */
    public int getColorWeekday1Lt()
    {
        return colorWeekday1_lt;
    }

    /**
     * @param color
     */
    public void setColorWeekday1(int color)
    {
        colorWeekday1 = color;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Lowers brightness by 0.08 for the dark variant, then adds 0.16 to the same array, so the
        // light variant is the base plus 0.08. HSVToColor pins values to range. For rgb(250, 250,
        // 250), brightness 0.98 gives a dark gray near 230, and 1.06 is pinned to 1.0, giving
        // white.
        hsv[2] -= 0.08f;
        colorWeekday1_dk = Color.HSVToColor(hsv);
        hsv[2] += 0.16f;
        colorWeekday1_lt = Color.HSVToColor(hsv);
    }

    /**
     * @return color
     */
    public int getColorWeekday2()
    {
        return colorWeekday2;
    }

    /**
     * @return color
     */
    public int getColorWeekday2Dk()
    {
        return colorWeekday2_dk;
    }

    /**
     * @return color
     */
    public int getColorWeekday2Lt()
    {
        return colorWeekday2_lt;
    }

    /**
     * @param color
     */
    public void setColorWeekday2(int color)
    {
        colorWeekday2 = color;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Same derivation as setColorWeekday1: brightness minus 0.08 for dark, plus 0.08 for
        // light.
        hsv[2] -= 0.08f;
        colorWeekday2_dk = Color.HSVToColor(hsv);
        hsv[2] += 0.16f;
        colorWeekday2_lt = Color.HSVToColor(hsv);
    }

    /**
     * @return color
     */
    public int getColorSaturday()
    {
        return colorSaturday;
    }

    /**
     * @return color
     */
    public int getColorSaturdayDk()
    {
        return colorSaturday_dk;
    }

    /**
     * @return color
     */
    public int getColorSaturdayLt()
    {
        return colorSaturday_lt;
    }

    /**
     * @param color
     */
    public void setColorSaturday(int color)
    {
        colorSaturday = color;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Same brightness steps as the weekday setters; hue and saturation are kept.
        hsv[2] -= 0.08f;
        colorSaturday_dk = Color.HSVToColor(hsv);
        hsv[2] += 0.16f;
        colorSaturday_lt = Color.HSVToColor(hsv);
    }

    /**
     * @return color
     */
    public int getColorSunday()
    {
        return colorSunday;
    }

    /**
     * @return color
     */
    public int getColorSundayDk()
    {
        return colorSunday_dk;
    }

    /**
     * @return color
     */
    public int getColorSundayLt()
    {
        return colorSunday_lt;
    }

    /**
     * @param color
     */
    public void setColorSunday(int color)
    {
        colorSunday = color;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Same brightness steps as the weekday setters; hue and saturation are kept.
        hsv[2] -= 0.08f;
        colorSunday_dk = Color.HSVToColor(hsv);
        hsv[2] += 0.16f;
        colorSunday_lt = Color.HSVToColor(hsv);
    }

    /**
     * @return color
     */
    public int getColorToday()
    {
        return colorToday;
    }

    /**
     * @return color
     */
    public int getColorTodayDk()
    {
        return colorToday_dk;
    }

    /**
     * @return color
     */
    public int getColorTodayLt()
    {
        return colorToday_lt;
    }

    /**
     * @param color
     */
    public void setColorToday(int color)
    {
        colorToday = color;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Same brightness steps as the weekday setters; hue and saturation are kept.
        hsv[2] -= 0.08f;
        colorToday_dk = Color.HSVToColor(hsv);
        hsv[2] += 0.16f;
        colorToday_lt = Color.HSVToColor(hsv);
    }

    /**
     * @param color
     * @return lighter color
     */
    public static int lighten(int color)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Adds 0.30 to brightness and keeps hue and saturation. Brightness 0.5 becomes 0.8, so a
        // mid gray becomes about rgb(204, 204, 204). A color already above 0.7 is pinned at full
        // brightness.
        hsv[2] += 0.30f;
        return Color.HSVToColor(hsv);
    }

    /**
     * @param color color
     * @return -1 (white) / -16777216 (black)
     */
    public static int getAutoColor(int color)
    {
        // Perceived brightness as the root of weighted squared channels. The weights sum to 1, so
        // the result runs from 0 to 255. Below 170 the color counts as dark and gets white. For
        // example, pure red gives sqrt(255² × 0.241) ≈ 125, so white; pure yellow gives sqrt(255²
        // × 0.932) ≈ 246, so black.
        int luminance = (int) Math.sqrt(Color.red(color) * Color.red(color) * .241 + Color.green(color) * Color.green(color) * .691 + Color.blue(color) * Color.blue(color) * .068);
        return luminance < 170 ? Color.WHITE : 0xFF000000;
    }
}
