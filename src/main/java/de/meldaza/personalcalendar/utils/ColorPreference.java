/*
 * Preference that stores a color as an int and shows it as a colored button in its widget area.
 * Clicking it opens a dialog with red, green and blue seek bars, matching numeric text fields, a
 * result preview and a grid of preset swatches. Clicking a preset changes mColor right away as a
 * preview, and mOldColor keeps the prior value so cancelling can restore it. Only Save writes a
 * color to storage, and it takes that color from the sliders. The key pref_mainColor selects the
 * main color palette for the grid; any other key gets the general one.
 */
package de.meldaza.personalcalendar.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import de.meldaza.personalcalendarlib.R;

/**
 * Displays a standard preference with a right side image view for the desired color to be selected.
 * On clicking the preference, a dialog is created for the user to choose their color.
 */
public class ColorPreference extends Preference {

    private Context mContext;
    private int mColor;    // The current color (or default).

    /**
     * Color in effect when the dialog opened. Cancel, or cancelling the dialog, restores it.
     */
    private int mOldColor;

    public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ColorPreference(Context context) {
        super(context);
        initialize(context);
    }

    private void initialize(Context context)
    {
        setWidgetLayoutResource(R.layout.preference_widget_color);
        mContext = context;
        // Starts from the stored value, or from the default color when nothing is stored yet.
        mColor = getPersistedInt(Color.rgb(0, 105, 130));
        Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                createColorDialog();
                // Returning true marks the click as handled.
                return true;
            }
        };
        setOnPreferenceClickListener(preferenceClickListener);
        setPersistent(true);
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        final View buttonView = (View) view.findViewById(R.id.button);
        // The widget button shows mColor. setColor calls notifyChanged, so this binding runs again
        // with the new color.
        buttonView.setBackgroundColor(mColor);
    }

    /**
     * Sets the current color for this ColorPreference and refreshes its display.
     */
    public void setColor(int color) {
        mColor = color;
        notifyChanged();
    }

    public int getColor() {
        return mColor;
    }

    private void createColorDialog()
    {
        final Dialog dialog = new Dialog(mContext);

        // Saved before any preview change, so Cancel can undo grid clicks.
        mOldColor = mColor;

        dialog.setContentView(R.layout.color);
        dialog.setTitle(mContext.getResources().getString(R.string.choose_color));

        // The shared color layout has options this preference does not use, so they are hidden.
        View cb1 = dialog.findViewById(R.id.cbAsBackgroundColor);
        cb1.setVisibility(View.GONE);

        View cb2 = dialog.findViewById(R.id.cbHideEventTitle);
        cb2.setVisibility(View.GONE);

        View cb3 = dialog.findViewById(R.id.cbColorIndividual);
        cb3.setVisibility(View.GONE);

        final SeekBar mSBRed = (SeekBar)dialog.findViewById(R.id.sbRed);
        final SeekBar mSBGreen = (SeekBar)dialog.findViewById(R.id.sbGreen);
        final SeekBar mSBBlue = (SeekBar)dialog.findViewById(R.id.sbBlue);
        final TextView mTVRed = (TextView)dialog.findViewById(R.id.tvColorRed);
        final TextView mTVGreen = (TextView)dialog.findViewById(R.id.tvColorGreen);
        final TextView mTVBlue = (TextView)dialog.findViewById(R.id.tvColorBlue);
        final View mViewColor = dialog.findViewById(R.id.viewColorResult);

        SeekBar.OnSeekBarChangeListener sbListener = new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {}

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the text. When the text watchers call setProgress, this
                // listener sees fromUser as false, so the two listeners do not keep triggering
                // each other.
                if (fromUser) {
                    if (seekBar.getId() == R.id.sbRed)
                        mTVRed.setText(String.valueOf(progress));
                    if (seekBar.getId() == R.id.sbGreen)
                        mTVGreen.setText(String.valueOf(progress));
                    if (seekBar.getId() == R.id.sbBlue)
                        mTVBlue.setText(String.valueOf(progress));
                    mViewColor.setBackgroundColor(Color.rgb(mSBRed.getProgress(), mSBGreen.getProgress(), mSBBlue.getProgress()));
                }
            }
        };
        mSBRed.setOnSeekBarChangeListener(sbListener);
        mSBGreen.setOnSeekBarChangeListener(sbListener);
        mSBBlue.setOnSeekBarChangeListener(sbListener);

        mTVRed.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty or non-numeric text counts as 0, and values above 255 are cut to 255. For
                // example, typing 300 moves the slider to 255 while the field still shows 300.
                int n = 0;
                try {
                    n = Integer.valueOf(s + "");
                }
                catch(NumberFormatException nfe) {}
                if (n > 255) n = 255;
                mSBRed.setProgress(n);
                mViewColor.setBackgroundColor(Color.rgb(mSBRed.getProgress(), mSBGreen.getProgress(), mSBBlue.getProgress()));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        mTVGreen.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int n = 0;
                try {
                    n = Integer.valueOf(s + "");
                }
                catch(NumberFormatException nfe) {}
                if (n > 255) n = 255;
                mSBGreen.setProgress(n);
                mViewColor.setBackgroundColor(Color.rgb(mSBRed.getProgress(), mSBGreen.getProgress(), mSBBlue.getProgress()));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        mTVBlue.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                int n = 0;
                try {
                    n = Integer.valueOf(s + "");
                }
                catch(NumberFormatException nfe) {}
                if (n > 255) n = 255;
                mSBBlue.setProgress(n);
                mViewColor.setBackgroundColor(Color.rgb(mSBRed.getProgress(), mSBGreen.getProgress(), mSBBlue.getProgress()));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        Button btnSaveColor = (Button) dialog.findViewById(R.id.btnColorSave);
        btnSaveColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved color is built from the three sliders, not from mColor, so it matches
                // the preview. persistInt stores it before setColor refreshes the widget.
                int color = Color.rgb(mSBRed.getProgress(), mSBGreen.getProgress(), mSBBlue.getProgress());
                persistInt(color);
                setColor(color);
                dialog.dismiss();
            }
        });

        final ColorGridView gridview = (ColorGridView) dialog.findViewById(R.id.gridView1);

        // Only the preference keyed pref_mainColor offers mMainColorTable; every other key gets
        // the 24-color palette.
        if (getKey().equals("pref_mainColor"))
            gridview.setAdapter(new ColorImageAdapter(mContext, true));
        else
            gridview.setAdapter(new ColorImageAdapter(mContext));

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // This adapter's getItem returns null, so the color is read from its table by
                // position.
                int color = ((ColorImageAdapter)parent.getAdapter()).mThumbIds[position];
                updateDialogElements(dialog, color);
                // Updates the preference widget at once without persisting it; Save or Cancel
                // decides whether the color stays.
                setColor(color);
            }
        });

        Button btnCancelColor = (Button) dialog.findViewById(R.id.btnColorCancel);
        btnCancelColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing through this button does not fire the cancel listener, so the old
                // color is restored here too.
                setColor(mOldColor);
                dialog.dismiss();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // Covers the back key and any other way of cancelling the dialog instead of using
                // its buttons.
                setColor(mOldColor);
            }
        });
        // Loads the current color into the fields, sliders and preview. Setting the text first
        // triggers the watchers, which already move the sliders.
        updateDialogElements(dialog, mColor);

        dialog.show();
    }

    private void updateDialogElements(Dialog dialog, int color)
    {
        // Color.red, green and blue drop the alpha channel, so the preview and the saved color are
        // always opaque.
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        ((TextView)dialog.findViewById(R.id.tvColorRed)).setText(String.valueOf(red));
        ((TextView)dialog.findViewById(R.id.tvColorGreen)).setText(String.valueOf(green));
        ((TextView)dialog.findViewById(R.id.tvColorBlue)).setText(String.valueOf(blue));

        ((SeekBar)dialog.findViewById(R.id.sbRed)).setProgress(red);
        ((SeekBar)dialog.findViewById(R.id.sbGreen)).setProgress(green);
        ((SeekBar)dialog.findViewById(R.id.sbBlue)).setProgress(blue);

        dialog.findViewById(R.id.viewColorResult).setBackgroundColor(Color.rgb(red, green, blue));
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default value as an int, falling back to the same default color that
        // initialize uses.
        return a.getInt(index, Color.rgb(0, 105, 130));
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the stored value wins and mColor is the fallback. Otherwise the XML
        // default is shown, and setColor does not persist it.
        setColor(restorePersistedValue ? getPersistedInt(mColor) : (Integer) defaultValue);
    }
}
