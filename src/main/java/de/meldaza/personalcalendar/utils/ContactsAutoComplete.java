/*
 * Completes e-mail recipients from the device contacts and lets several of them be entered one
 * after another, joined by a separator. While the user types, performFiltering passes on only the
 * text after the last separator to ContactListAdapter. The adapter queries the contacts provider's
 * e-mail rows on a background thread and builds one row per match showing name, address and photo.
 * When a suggestion is picked, convertToString turns it into "name <address>" and replaceText
 * appends that to the kept earlier text plus a separator. Decoded contact photos are stored in a
 * static cache shared by all instances.
 */
package de.meldaza.personalcalendar.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import de.meldaza.personalcalendarlib.R;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ContactsAutoComplete extends AutoCompleteTextView {
  /**
   * Column order matters because the adapter reads by index: 1 is the display name, 2 the e-mail
   * address and 3 the contact id used for the photo; the _id column at 0 is the key CursorAdapter
   * requires.
   */
  private final static String[] PEOPLE_PROJECTION = new String[] {
    ContactsContract.Data._ID,
    ContactsContract.Contacts.DISPLAY_NAME,
    ContactsContract.CommonDataKinds.Email.ADDRESS,
    ContactsContract.CommonDataKinds.Email.CONTACT_ID,
    ContactsContract.CommonDataKinds.Email.PHOTO_ID
  };
  /**
   * Static, so photos put here by any field or adapter instance stay in the map for the life of
   * the process.
   */
  private static final Map<Uri, Bitmap> mPhotoCache=new HashMap<Uri, Bitmap>();
  
  /**
   * Set on every filtering pass and read by replaceText, so a picked suggestion is appended after
   * the recipients already entered.
   */
  private String previous = ""; // saves the previous string
  private String seperator= ", "; // separator between the entered contacts
  
  /**
   * Kept so the background photo loader can reach a content resolver.
   */
  private Context mContext;
  
  /**
   * All three constructors request a threshold of zero and attach the contacts adapter, so
   * inflation from XML and creation in code get the same setup.
   */
  public ContactsAutoComplete(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mContext=context;
    setThreshold(0);
    setUpContacts();
  }

  public ContactsAutoComplete(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext=context;
    setThreshold(0);
    setUpContacts();
  }

  public ContactsAutoComplete(Context context) {
    super(context);
    mContext=context;
    setThreshold(0);
    setUpContacts();
  }
  
  @Override
  protected void performFiltering(CharSequence text, int keyCode) {
    String fullText=text.toString();
    int sepEnd=fullText.lastIndexOf(getSeperator())<0 ? 0 : fullText.lastIndexOf(getSeperator())+getSeperator().length();
    // keep everything before the last separator and filter only on the text after it
    previous=fullText.substring(0,sepEnd);
    String filterText=fullText.substring(sepEnd).trim();
    // Right after a pick the text ends with the separator, so the filter text is empty and no
    // query runs until the user types again.
    if(!TextUtils.isEmpty(filterText)) {
      super.performFiltering(filterText, keyCode);
    }
  }
  
  @Override
  protected void replaceText(CharSequence text){
    super.replaceText(previous+ text + getSeperator());
  }
  public String getSeperator(){
    return seperator;
  }
  /**
   * Changing the separator mid-entry changes how the existing text is split on the next filtering
   * pass.
   */
  public void setSeperator(String seperator) {
    this.seperator = seperator;
  }
  
  /**
   * Creates the contact adapter and attaches it to this view.
   */
  private void setUpContacts() {
    // Starts without a cursor; the first filter query supplies one.
    ContactListAdapter adapter=new ContactListAdapter(getContext(), null,false);
    setAdapter(adapter);
  }
  
  /**
   * Cursor adapter over e-mail rows of the contacts provider, filtered by name, alternative name
   * or address prefix.
   */
  public static class ContactListAdapter extends CursorAdapter implements Filterable{
    private final ContentResolver mContent;

    public ContactListAdapter(Context context, Cursor cursor,boolean autoRequery) {
      super(context, cursor, autoRequery);
      mContent = context.getContentResolver();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      LayoutInflater inflater = LayoutInflater.from(context);
      // Fills the row right away, and CursorAdapter then calls bindView on the new view, so the
      // contents are set a second time there.
      View view = inflater.inflate(R.layout.contact_row, parent, false);
      ((TextView) view.findViewById(R.id.contact_name)).setText(getCursor().getString(1));
      ((TextView) view.findViewById(R.id.contact_email)).setText(getCursor().getString(2));

      // The contact id from column 3 is appended to the contacts URI; the photo stream is opened
      // for that contact.
      Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,cursor.getLong(3));
      InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactPhotoUri);
      // Contacts without a photo get the default contact picture.
      if(photoDataStream!=null) {
        Bitmap loadedImage=BitmapFactory.decodeStream(photoDataStream); 
        mPhotoCache.put(contactPhotoUri, loadedImage);
        ((ImageView) view.findViewById(R.id.icon)).setImageBitmap(loadedImage);
      } else {
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_contact_picture);
      }
      return view;
    }

    /**
     * Sets name, address and photo on a recycled row the same way newView does, decoding the photo
     * on the calling thread and caching it by contact URI.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      ((TextView) view.findViewById(R.id.contact_name)).setText(getCursor().getString(1));
      ((TextView) view.findViewById(R.id.contact_email)).setText(getCursor().getString(2));

      Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,cursor.getLong(3));
      InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactPhotoUri);
      if(photoDataStream!=null) {
        Bitmap loadedImage=BitmapFactory.decodeStream(photoDataStream); 
        mPhotoCache.put(contactPhotoUri, loadedImage);
        ((ImageView) view.findViewById(R.id.icon)).setImageBitmap(loadedImage);
      } else {
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_contact_picture);
      }
    }

    @Override
    public String convertToString(Cursor cursor) {
      return cursor.getString(1)+" <"+cursor.getString(2)+ ">";
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
      Cursor cur = null; 
      // A filter query provider set from outside takes precedence over the built-in contact
      // search.
      if (getFilterQueryProvider() != null) {
        cur = getFilterQueryProvider().runQuery(constraint);
      } else {
        StringBuilder buffer = null;
        String[] args = null;
        if (constraint != null) {
          CharSequence filter = constraint.toString().trim();

          buffer = new StringBuilder();
          // GLOB is case-sensitive, so every column is upper-cased and matched against an
          // upper-cased pattern, which makes the prefix match ignore case.
          buffer.append("UPPER(");
          buffer.append(ContactsContract.Contacts.DISPLAY_NAME);
          buffer.append(") GLOB ?");
          buffer.append(" OR ");
          buffer.append("UPPER(");
          buffer.append(ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE);
          buffer.append(") GLOB ?");
          buffer.append(" OR ");
          buffer.append("UPPER(");
          buffer.append(ContactsContract.CommonDataKinds.Email.ADDRESS);
          buffer.append(") GLOB ?");
          // Typing "an" gives the pattern "AN*" for all three placeholders, matching names,
          // alternative names or addresses that start with "an" in any case.
          args = new String[] { filter.toString().toUpperCase() + "*", filter.toString().toUpperCase() + "*", filter.toString().toUpperCase() + "*"};
        }

        // With a null constraint there is no selection, so every e-mail row is returned; results
        // are sorted by display name.
        cur = mContent.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PEOPLE_PROJECTION, buffer == null ? null : buffer.toString(), args, ContactsContract.Contacts.DISPLAY_NAME);
      }
      return cur;
    }
  }
  
  /**
   * Decodes a contact photo on a background thread, caches it and shows it once loading finishes.
   */
  private void asyncLoadPhotoAndUpdateView(final Uri contactPhotoUri, final ImageView photoView) {
    new AsyncTask<Void, Void, Bitmap>() {
      @Override
      protected Bitmap doInBackground(Void... params) {
        Bitmap loadedImage = null;
        InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(), contactPhotoUri);
        if(photoDataStream!=null) {
          loadedImage=BitmapFactory.decodeStream(photoDataStream); 
          mPhotoCache.put(contactPhotoUri, loadedImage);
        }
        return loadedImage;
      }

      @Override
      public void onPostExecute(Bitmap bitmap) {
        // The tag is compared by reference, so the view must carry the same Uri instance; a view
        // that was reused for another contact meanwhile keeps its image.
        if(bitmap != null && photoView.getTag() == contactPhotoUri) {
          photoView.setImageBitmap(bitmap);
        }
      }
    }.execute();
  }
 }
