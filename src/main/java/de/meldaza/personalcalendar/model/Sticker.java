/*
 * Models one sticker and provides a dialog for picking one, showing the chosen image on an
 * ImageButton. showStickerDialog fills a grid from a StickerAdapter for one provider. Picking an
 * item, or "no sticker", dismisses the dialog and passes the choice to updateStickerButton, which
 * sets the button image and reports the owner, id and name to the listener. The imported and more
 * buttons dismiss the dialog and reopen it for a different provider. The provider decides how the
 * image is found: GPL stickers are indexes into StickerAdapter.mStickerIds, while Samsung and
 * imported stickers are loaded from their file path.
 */
package de.meldaza.personalcalendar.model;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;

import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.utils.StickerAdapter;
import de.meldaza.personalcalendarlib.R;

public class Sticker {
    private static final String TAG = Sticker.class.getSimpleName();

    /**
     * Owner codes name the sticker source; passed as stickerProvider, they choose the grid
     * contents and how updateStickerButton resolves the image.
     */
    public static final int OWNER_GPL=0;
    public static final int OWNER_SAMSUNG=1;
    public static final int OWNER_IMPORTED=2;

    /**
     * The id arrives as a string; "-1" with a null name means no sticker is set.
     */
    public static interface OnStickerChangedListener {
        public void onStickerChanged(int stickerOwner, String stickerId, String stickerName);
    }

    public int id;
    public int owner;
    public String name;
    public String filepath;
    public String group;
    public String recently;

    public Sticker(int id, int owner, String name, String filepath, String group, String recently) {
        this.id=id;
        this.owner=owner;
        this.name=name;
        this.filepath=filepath;
        this.group=group;
        this.recently=recently;
    }

    /**
     * Each call builds and shows a new dialog; switching provider dismisses the current dialog and
     * calls this method again with the other provider.
     */
    public static void showStickerDialog(final Context context, final ViewGroup root, final int stickerProvider, final ImageButton btnSticker, final OnStickerChangedListener listener) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptsView = li.inflate(R.layout.stickers, root);

        GridView gridview = (GridView) promptsView.findViewById(R.id.gridView1);
        gridview.setAdapter(new StickerAdapter(context, stickerProvider));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                context);
        alertDialogBuilder.setView(promptsView);

        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                alertDialog.dismiss();
                // The adapter item is cast to Sticker, so StickerAdapter.getItem must return
                // Sticker objects.
                updateStickerButton(context, stickerProvider, (Sticker)parent.getAdapter().getItem(position), btnSticker, listener);
            }
        });

        ((Button) promptsView.findViewById(R.id.btnNoSticker)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
                // A null sticker resets the button to the default icon and reports "-1".
                updateStickerButton(context, stickerProvider, null, btnSticker, listener);
            }
        });

        ((Button) promptsView.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel closes the dialog without calling updateStickerButton, so the button and
                // listener are left unchanged.
                alertDialog.cancel();
            }
        });

        ((Button) promptsView.findViewById(R.id.btnImported)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
                // From imported this switches to GPL; from GPL or Samsung it switches to imported.
                showStickerDialog(context, root, stickerProvider==OWNER_IMPORTED ? OWNER_GPL:OWNER_IMPORTED , btnSticker, listener);
            }
        });

        // The label names the set the button will switch to, not the one currently shown.
        if(stickerProvider==OWNER_IMPORTED)
            ((Button) promptsView.findViewById(R.id.btnImported)).setText(R.string.standard_stickers);
        else
            ((Button) promptsView.findViewById(R.id.btnImported)).setText(R.string.imported_stickers);

        Button btnMore = (Button) promptsView.findViewById(R.id.btnMore);
        // The more button appears only when the Samsung sticker map holds entries; it opens
        // Samsung from GPL, and GPL from Samsung or imported.
        if(CalendarService.mStickerMapSamsung!=null && CalendarService.mStickerMapSamsung.size()>0) {
            btnMore.setVisibility(View.VISIBLE);
            btnMore.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    alertDialog.dismiss();
                    showStickerDialog(context, root, stickerProvider==OWNER_GPL ? OWNER_SAMSUNG : OWNER_GPL, btnSticker, listener);
                }
            });
        } else {
            btnMore.setVisibility(View.GONE);
        }

        alertDialog.show();
    }

    /**
     * Does nothing, not even notify the listener, when btnSticker is null. A null sticker always
     * reports OWNER_GPL, whatever stickerProvider is; an unknown provider leaves the image
     * unchanged but still notifies the listener.
     */
    public static void updateStickerButton(Context context, int stickerProvider, Sticker sticker, ImageButton btnSticker, OnStickerChangedListener listener) {
        if(btnSticker!=null) {
            if (sticker == null) {
                btnSticker.setImageDrawable(context.getResources().getDrawable(R.drawable.sticker));
                if (listener != null) {
                    listener.onStickerChanged(OWNER_GPL, "-1", null);
                }
            } else {
                switch (stickerProvider) {
                    case OWNER_GPL:
                        // With ten resource ids, id 9 is shown, while id 10 falls back to the
                        // default icon and clears the sticker so the listener gets "-1". A
                        // negative id or a failed resource lookup is caught and logged, and the
                        // listener still receives that id.
                        if (sticker.id < StickerAdapter.mStickerIds.length) {
                            try {
                                btnSticker.setImageResource(StickerAdapter.mStickerIds[sticker.id]);
                            } catch (Exception e) {
                                Log.w(TAG, "Warning: sticker not found (stickerId=" + sticker.id);
                            }
                        } else {
                            btnSticker.setImageDrawable(context.getResources().getDrawable(R.drawable.sticker));
                            sticker = null;
                        }
                        break;
                    case OWNER_SAMSUNG: {
                        // If the file cannot be decoded, the button keeps its previous image, yet
                        // the listener below still reports this sticker.
                        Drawable d = Drawable.createFromPath(sticker.filepath);
                        if (d != null) {
                            btnSticker.setImageDrawable(d);
                        } else {
                            Log.d(null, "updateStickerButton(): filepath not found");
                        }
                        break;
                    }
                    case OWNER_IMPORTED: {
                        Drawable d = Drawable.createFromPath(sticker.filepath);
                        if (d != null) {
                            btnSticker.setImageDrawable(d);
                        } else {
                            Log.d(null, "updateStickerButton(): filepath not found");
                        }
                        break;
                    }
                }
                // Reports the provider that was passed in; only the GPL out-of-range case has
                // cleared the sticker at this point.
                if (listener != null) {
                    listener.onStickerChanged(stickerProvider, sticker==null ? "-1":String.valueOf(sticker.id), sticker==null ? null : sticker.name);
                }
            }
        }
    }

}
