/*
 * Adapts a list of CalendarReference entries into rows for lists and spinners, showing each
 * calendar's name, color swatch, account and encryption icon. The constructor picks the mode:
 * single selection with one radio button checked, multi-selection with check boxes, or a spinner
 * row with no selection control, optionally with inverted colors. getView builds or recycles a
 * row, caches its child views in a ViewHolder, then fills the row from mCalRef. getDropDownView
 * builds the simpler open-spinner rows. add, getCount and getItem all work on mCalRef, so that
 * list alone decides what is shown.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import de.meldaza.personalcalendar.model.CalendarReference;
import de.meldaza.personalcalendar.model.ColorProfile;
import de.meldaza.personalcalendarlib.R;

import java.util.ArrayList;

public class CalendarListAdapter extends ArrayAdapter {
    private LayoutInflater mInflater;
    private ArrayList<CalendarReference> mCalRef;

    /**
     * Index of the row whose radio button is checked. Every constructor except the first leaves it
     * at -1, so no radio is checked.
     */
    private int mSelectedPos = -1;
    private int mResId;

    private boolean mMultiSelection;
    /**
     * True only when the row layout is calendar_spinner_row, and never in multi-selection mode.
     * Spinner rows hide the account line and have no selection control.
     */
    private boolean isSpinner;

    /**
     * Optional view that is recolored with a row's calendar color when mInversColors is set.
     */
    private View mAssociatedView;
    private boolean mInversColors = false;

    /**
     * The passed list is the same object the adapter reads from, not a copy.
     */
    public CalendarListAdapter(Context context, int resource, ArrayList<CalendarReference> objects, int selectedEntry) {
        super(context, resource, objects);
        mInflater = LayoutInflater.from(context);
        this.mResId = resource;
        this.mCalRef = objects;
        this.mSelectedPos = selectedEntry;
        this.mMultiSelection = false;
        isSpinner = resource == R.layout.calendar_spinner_row;
    }

    public CalendarListAdapter(Context context, int resource, ArrayList<CalendarReference> objects, boolean multiSelection) {
        super(context, resource, objects);
        mInflater = LayoutInflater.from(context);
        this.mResId = resource;
        this.mCalRef = objects;
        this.mMultiSelection = multiSelection;
        isSpinner = false;
    }

    /**
     * Starts with an empty list that is filled through add. Every read goes through mCalRef, so
     * ArrayAdapter's own storage stays unused here.
     */
    public CalendarListAdapter(Context context, int resource, boolean inverseColors, View associatedView) {
        super(context, resource);
        mInflater = LayoutInflater.from(context);
        this.mResId = resource;
        this.mCalRef = new ArrayList<>();
        this.mMultiSelection = false;
        isSpinner = resource == R.layout.calendar_spinner_row;
        this.mInversColors = inverseColors;
        this.mAssociatedView = associatedView;
    }

    public CalendarListAdapter(Context context, int resource) {
        this(context, resource, false, null);
    }

    /**
     * Casts to CalendarReference, so adding any other type throws ClassCastException.
     */
    @Override
    public void add(Object object) {
        mCalRef.add((CalendarReference) object);
    }

    @Override
    public int getCount() {
        return mCalRef.size();
    }

    @Override
    public Object getItem(int position) {
        return mCalRef.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change when entries are inserted or removed.
        return position;
    }

    /**
     * Uses indexOf, so matching relies on CalendarReference.equals and gives -1 when the item is
     * absent.
     */
    public int getPosition(CalendarReference item) {
        return mCalRef.indexOf(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Multi-selection always uses the check-box layout, whatever resource was given to the
            // constructor.
            convertView = mInflater.inflate(this.mMultiSelection ? R.layout.calendar_row_multi : mResId, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.ivPrivacy = (ImageView) convertView.findViewById(R.id.ivPrivacy);
            holder.vColor = convertView.findViewById(R.id.viewColor);
            holder.tvAccount = (TextView) convertView.findViewById(R.id.tvAccount);
            // Only one of cbSelected or rbSelected is looked up, to match the mode. The fill code
            // below must check mMultiSelection before touching either one.
            if (isSpinner) {
                holder.tvAccount.setVisibility(View.GONE);
            }
            else {
                if (this.mMultiSelection)
                    holder.cbSelected = (CheckBox) convertView.findViewById(R.id.cbSelected);
                else
                    holder.rbSelected = (RadioButton) convertView.findViewById(R.id.rbSelected);
            }
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (position > -1) {
            holder.tvName.setText(mCalRef.get(position).getDisplayName());
            // Some row layouts have no privacy icon, hence the null check.
            if(holder.ivPrivacy != null)
                holder.ivPrivacy.setVisibility(mCalRef.get(position).isEncrypted() ? View.VISIBLE : View.GONE);
            holder.vColor.setBackgroundColor(mCalRef.get(position).getColor());
            // Inverse mode paints the whole row in the calendar color and takes the name's text
            // color from ColorProfile.getAutoColor of that same color.
            if (mInversColors) {
                convertView.setBackgroundColor(mCalRef.get(position).getColor());
                holder.tvName.setTextColor(ColorProfile.getAutoColor(mCalRef.get(position).getColor()));
                // The associated view ends up with the color of whichever row was bound here most
                // recently.
                if (mAssociatedView != null) {
                    mAssociatedView.setBackgroundColor(mCalRef.get(position).getColor());
                }
            }
            if (!isSpinner) {
                holder.tvAccount.setText(mCalRef.get(position).accountName);
                // Calendars whose isSelected is false are grayed out and disabled. Both branches
                // set every property, so a recycled row keeps nothing from its previous item.
                if (!mCalRef.get(position).isSelected()) {
                    holder.tvName.setEnabled(false);
                    holder.tvAccount.setEnabled(false);
                    holder.tvName.setTextColor(Color.GRAY);
                    holder.tvAccount.setTextColor(Color.GRAY);
                    if (mMultiSelection)
                        holder.cbSelected.setEnabled(false);
                    else
                        holder.rbSelected.setEnabled(false);
                }
                else {
                    holder.tvName.setEnabled(true);
                    holder.tvAccount.setEnabled(true);
                    holder.tvName.setTextColor(Color.BLACK);
                    holder.tvAccount.setTextColor(Color.BLACK);
                    if (mMultiSelection)
                        holder.cbSelected.setEnabled(true);
                    else
                        holder.rbSelected.setEnabled(true);
                }
                // A checked box means the calendar is not filtered. A radio button is checked only
                // at mSelectedPos.
                if (mMultiSelection) {
                    holder.cbSelected.setChecked(!mCalRef.get(position).isFiltered());
                } else {
                    holder.rbSelected.setChecked(position == mSelectedPos);
                }
            }
        }
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Drop-down rows always use the constructor's resource and show the account line even
            // for spinner layouts. No privacy icon or selection control is bound here.
            convertView = mInflater.inflate(mResId, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.vColor = convertView.findViewById(R.id.viewColor);
            holder.tvAccount = (TextView) convertView.findViewById(R.id.tvAccount);
            holder.tvAccount.setVisibility(View.VISIBLE);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (position > -1) {
            holder.tvName.setText(mCalRef.get(position).getDisplayName());
            holder.vColor.setBackgroundColor(mCalRef.get(position).getColor());
            holder.tvAccount.setText(mCalRef.get(position).accountName);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView tvName;
        TextView tvAccount;
        ImageView ivPrivacy;
        CheckBox cbSelected;
        RadioButton rbSelected;
        View vColor;
    }
}
