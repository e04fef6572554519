/*
 * Holds a named event category with a color, two flags for how that color is shown (as background,
 * and whether the event title is hidden), and preset values for new events: title, start and end
 * time strings, an all-day flag and a sticker with its provider. The name-only constructor leaves
 * color at 0 and both flags false. Presets stay at their Java defaults until setPresetValues runs.
 * toString returns only the name.
 */
package de.meldaza.personalcalendar.model;

public class Category
{
    public String name;
    private boolean asBackground;
    private boolean hideEventTitle;
    private int color;

    private boolean mDefaultTitleEnabled;
    private String mDefaultTitle;
    private boolean mDefaultTimeEnabled;
    private boolean mDefaultAllDay;
    private String mDefaultStartTime;
    private String mDefaultEndTime;
    private String mDefaultSticker;
    private int mDefaultStickerProvider;

    public Category(String name)
    {
        this.name = name;
    }

    public Category(String name, int color, boolean asBackground, boolean hideEventTitle)
    {
        this.name = name;
        this.color = color;
        this.asBackground = asBackground;
        this.hideEventTitle = hideEventTitle;
    }

    public int getColor()
    {
        return color;
    }

    public boolean isBackgroundColor()
    {
        return asBackground;
    }

    public boolean hideEventTitle()
    {
        return hideEventTitle;
    }

    /**
     * Replaces the color and both display flags in one call, the same three values the
     * four-argument constructor sets.
     */
    public void setColor(int color, boolean asBackground, boolean hideEventTitle)
    {
        this.color = color;
        this.asBackground = asBackground;
        this.hideEventTitle = hideEventTitle;
    }

    /**
     * Sets the preset values
     * @param defaultTitleEnabled Default title enabled
     * @param defaultTitle Default title
     * @param defaultTimeEnabled Default start and end time enabled
     * @param defaultAllDay Default "All Day" status
     * @param defaultStartTime Default start time
     * @param defaultEndTime Default end time
     * @param defaultSticker Default sticker
     * @param defaultStickerProvider Provider of the default sticker
     */
    public void setPresetValues(Boolean defaultTitleEnabled, String defaultTitle, Boolean defaultTimeEnabled, Boolean defaultAllDay, String defaultStartTime, String defaultEndTime,
            String defaultSticker, int defaultStickerProvider)
    {
        // The Boolean parameters are unboxed into primitive fields here, so passing null for
        // defaultTitleEnabled, defaultTimeEnabled or defaultAllDay throws a NullPointerException.
        this.mDefaultTitleEnabled = defaultTitleEnabled;
        this.mDefaultTitle = defaultTitle;
        this.mDefaultTimeEnabled = defaultTimeEnabled;
        this.mDefaultAllDay = defaultAllDay;
        this.mDefaultStartTime = defaultStartTime;
        this.mDefaultEndTime = defaultEndTime;
        this.mDefaultSticker = defaultSticker;
        this.mDefaultStickerProvider = defaultStickerProvider;
    }

    public boolean hasDefaultTitle()
    {
        return mDefaultTitleEnabled;
    }

    public String getDefaultTitle()
    {
        return mDefaultTitle;
    }

    public boolean hasDefaultTime()
    {
        return mDefaultTimeEnabled;
    }

    public String getDefaultStartTime()
    {
        return mDefaultStartTime;
    }

    public String getDefaultEndTime()
    {
        return mDefaultEndTime;
    }

    public boolean getDefaultAllDay()
    {
        return mDefaultAllDay;
    }

    public boolean hasDefaultSticker()
    {
        // Only the exact string "-1" means no sticker. Any other value, including null before
        // setPresetValues has run, makes this return true.
        if ("-1".equals(mDefaultSticker))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public String getDefaultSticker()
    {
        return mDefaultSticker;
    }

    public int getDefaultStickerProvider()
    {
        return mDefaultStickerProvider;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
