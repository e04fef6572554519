package de.meldaza.personalcalendar.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import de.meldaza.personalcalendar.utils.ObscuredSharedPreferences;
import de.meldaza.personalcalendarlib.R;

import java.util.HashMap;

/**
 * One calendar as shown in the app. Both constructors read the saved color, filter flag and PGP
 * settings from preferences, so a Context is required.
 */
public class CalendarReference
{
    public int id;
    private String displayName;
    private boolean selected;
    private boolean synced;
    private int color;
    public String accountName;
    public String accountType;
    public String ownerAccount;
    public int accountKey;
    public int accessLevel;

    /**
     * Each flag is set only when its setter gets a different value. Nothing in this class clears
     * them.
     */
    public boolean mSelectedModified = false;
    public boolean mSyncedModified = false;
    public boolean mColorModified = false;

    public boolean mHasCalendarColorTable = false;
    public boolean mHasEventsColorTable = false;

    private boolean isFiltered = false;

    /** Timezone */
    private String mTimezone;

    /** Provider of the calendar */
    private int provider = 0;

    private HashMap<Integer, Integer> mEventColorTable = new HashMap<Integer, Integer>();
    private HashMap<Integer, Integer> mCalendarColorTable = new HashMap<Integer, Integer>();

    /** Encryption */
    private boolean mEncrypted = false;
    private String mPGPAccount = null;
    private String mPGPPasswd = null;

    /**
     *
     * @param context Context needed to get preferences
     * @param id Id of the calendar
     * @param displayName Display name of the calendar
     * @param selected Calendar selected
     * @param synced Calendar synced
     * @param color Color of the calendar
     * @param accountName Name of the calendar's account
     * @param accountKey Key to the calendar's account
     * @param accountType Type of account
     * @param provider Provider of the calendar
     */
    public CalendarReference(Context context, int id, String displayName, boolean selected, boolean synced, int color, String accountName, int accountKey, String accountType,
            int provider)
    {
        this.id = id;
        // A null name becomes "unknown". That text also ends up in getUniqueName and so in the
        // filter and PGP preference keys.
        this.displayName = (displayName == null ? "unknown" : displayName);
        this.selected = selected;
        this.synced = synced;
        this.color = color;
        this.accountName = accountName;
        this.accountType = accountType;
        this.accountKey = accountKey;
        // This constructor has no owner account, so the color key restored below is just id + "#".
        ownerAccount = "";
        accessLevel = 700;
        this.provider = provider;
        mTimezone = "UTC";

        // Must run after every field is set: the color key uses id and ownerAccount, and the
        // status key uses displayName and accountName.
        restoreColorPreference(context);
        restoreExtendedStatus(context);
    }

    /**
     *
     * @param context Context needed to get preferences
     * @param id Id of the calendar
     * @param displayName Display name of the calendar
     * @param selected Calendar selected
     * @param synced Calendar synced
     * @param color Color of the calendar
     * @param accountName Name of the calendar's account
     * @param accountType Type of account
     * @param ownerAccount owner account
     * @param accessLevel accessLevel @see Calendars
     * @param timeZone timezone
     */
    public CalendarReference(Context context, int id, String displayName, boolean selected, boolean synced, int color, String accountName, String accountType, String ownerAccount, int accessLevel, String timeZone)
    {
        this.id = id;
        this.displayName = (displayName == null ? "unknown" : displayName);
        this.selected = selected;
        this.synced = synced;
        this.color = color;
        this.accountName = accountName;
        this.accountType = accountType;
        this.ownerAccount = ownerAccount;
        this.accessLevel = accessLevel;
        this.mTimezone = timeZone;

        restoreColorPreference(context);
        restoreExtendedStatus(context);
    }

    public String getTimezone()
    {
        return mTimezone;
    }

    public boolean isLocalCalendar()
    {
        // All three must match exactly. accountType and accountName must be non-null here, because
        // equals is called on them.
        return (accountType.equals("LOCAL") && accountName.equals("Local calendar") && ownerAccount.equals("phone"));
    }

    public boolean isExchangeAccount()
    {
        // The literal is written first so a null accountType gives false.
        return "com.android.exchange".equalsIgnoreCase(accountType);
    }

    public boolean isExtendedExchangeAccount(Context context)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both the global preference and an Exchange account type are needed.
        boolean result = prefs.getBoolean("hasExtendedExchangeSync", false);

        return result && "com.android.exchange".equalsIgnoreCase(accountType);
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public int getColor()
    {
        // Rebuilds the color from its RGB channels, which drops the stored alpha. For example,
        // 0x80FF0000 is returned as 0xFFFF0000.
        return Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
    }

    public void setColor(int color)
    {
        if (color != this.color)
        {
            mColorModified = true;
        }
        this.color = color;
    }

    /**
     * Restores the locally saved color, unless synced colors are used
     * @param ctx ctx
     */
    public void restoreColorPreference(Context ctx)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Synced colors are the default. The saved local color replaces the provider color only if
        // sync is off and a saved key exists.
        boolean useSyncedColor = prefs.getBoolean("pref_colorSync", true);

        if (!useSyncedColor)
        {
            if (prefs.contains(id + "#" + ownerAccount))
            {
                // The key has the form id#ownerAccount, for example "5#phone".
                color = prefs.getInt(id + "#" + ownerAccount, Color.BLUE);
            }
        }
    }

    /**
     * Saves the color in the preferences
     * @param ctx ctx
     */
    public void saveColorPreference(Context ctx)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = prefs.edit();
        // Stores the opaque value from getColor, not the raw field.
        edit.putInt(id + "#" + ownerAccount, getColor());
        edit.commit();
    }

    public void addEventColorToTable(int index, int color)
    {
        mEventColorTable.put(index, color);
    }

    public HashMap<Integer, Integer> getEventColorTable()
    {
        // This is the live map, so changes made by a caller affect this calendar.
        return mEventColorTable;
    }

    public void addCalendarColorToTable(int index, int color)
    {
        mCalendarColorTable.put(index, color);
    }

    public HashMap<Integer, Integer> getCalendarColorTable()
    {
        return mCalendarColorTable;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        if (selected != this.selected)
        {
            mSelectedModified = true;
        }
        this.selected = selected;
    }

    public boolean isSynced()
    {
        return synced;
    }

    public void setSynced(boolean synced)
    {
        if (synced != this.synced)
        {
            mSyncedModified = true;
        }
        this.synced = synced;
    }

    public boolean isFiltered()
    {
        // A deselected calendar always counts as filtered, whatever the saved flag says.
        return isFiltered || !selected;
    }

    /**
     * Sets the filter status and saves it in the preferences
     * @param context Needed for user preferences
     * @param filter filtered
     */
    public void setFiltered(Context context, boolean filter)
    {
        isFiltered = filter;
        // Filter flags are kept in their own private preferences file, keyed by getUniqueName.
        final SharedPreferences settings = context.getSharedPreferences(PREF_CALENDARFILTER, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        String key = getUniqueName();
        edit.putBoolean(key, filter);
        edit.commit();
    }

    public String getUniqueName()
    {
        // The key is built from displayName and accountName. Calendars with the same name in one
        // account share a key, and a rename no longer finds the old entry.
        return displayName + "#" + accountName;
    }

    /**
     * Restores the status of the calendar, which is saved in the user preferences
     *
     * @param context Needed for user preferences
     */
    private void restoreExtendedStatus(Context context)
    {
        final SharedPreferences settings = context.getSharedPreferences(PREF_CALENDARFILTER, Context.MODE_PRIVATE);
        String key = getUniqueName();
        if (settings.contains(key))
        {
            isFiltered = settings.getBoolean(key, false);
        }
        else
        {
            // A calendar with no saved entry is not filtered.
            isFiltered = false;
        }

        // The PGP settings come from ObscuredSharedPreferences, in a file named by the app name
        // resource and opened with the application context.
        ObscuredSharedPreferences prefs =
                ObscuredSharedPreferences.getPrefs(context.getApplicationContext(), context.getString(R.string.app_name), Context.MODE_PRIVATE);
        if (prefs.contains("pref_PGPAccount#" + key))
        {
            String str = prefs.getString("pref_PGPAccount#" + key, null);
            // A missing or empty account leaves encryption off. The passphrase below is loaded
            // independently of it.
            if (str != null && str.length() > 0)
            {
                mEncrypted = true;
                mPGPAccount = str;
            }
        }
        if (prefs.contains("pref_PGPPasswd#" + key))
        {
            String str = prefs.getString("pref_PGPPasswd#" + key, null);
            if (str != null && str.length() > 0)
            {
                mPGPPasswd = str;
            }
        }
    }

    public static final String PREF_CALENDARFILTER = "prefCalendarFilter";

    @Override
    public String toString()
    {
        String result = displayName;
        // Providers 1 to 3 add a task-source suffix. Any other value shows the name alone.
        if (provider == CalendarEvent.TASK_PROVIDER_EXCHANGE)
        {
            result += " (Exchange Tasks)";
        }
        else if (provider == CalendarEvent.TASK_PROVIDER_GOOGLE)
        {
            result += " (Google Tasks)";
        }
        else if (provider == CalendarEvent.TASK_PROVIDER_OPENTASKS)
        {
            result += " (OpenTasks)";
        }

        return result;
    }

    public int getProvider()
    {
        return provider;
    }

    /**
     * Enables the encryption for this calendar.
     * @param encrypt enable
     * @param account PGP account
     */
    public void setEncrypted(boolean encrypt, String account){
        // Changes this object only; nothing is written to preferences here.
        mEncrypted = encrypt;
        mPGPAccount = account;
    }

    public boolean isEncrypted(){
        return mEncrypted;
    }

    public String getPGPAccount(){
        return mPGPAccount;
    }

    public String getPGPPasswd(){
        return mPGPPasswd;
    }
}
