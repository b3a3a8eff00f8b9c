/*
 * Builds each row of the settings list from an ItemSettings entry: a label, an icon and, for four
 * setting ids, a toggle whose state comes from the SettingsActivity's shared info object. Flipping
 * a toggle sends the new value at once, through Utils.sendNewSettings or
 * ServerUtilities.sendAutoAnswerCommand, rather than waiting for a save step. Row background
 * colour depends only on position. The third row shows the watch's saved picture, cropped round,
 * instead of its own icon.
 */
package com.elsazo.safewatch_kiddo.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elsazo.safewatch_kiddo.CustomToast;
import com.elsazo.safewatch_kiddo.Preferences;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.ServerUtilities;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.activities.SettingsActivity;
import com.elsazo.safewatch_kiddo.items.Dnd;
import com.elsazo.safewatch_kiddo.items.ItemSettings;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LvSettingsAdapter extends ArrayAdapter<ItemSettings> {

    /**
     * For rows with setting ids 11, 12, 13 or 18 this must be a SettingsActivity, since those
     * branches cast it to read the info object. Any other Activity would throw ClassCastException
     * there.
     */
    private Activity context;
    /**
     * The same list is handed to the ArrayAdapter superclass, and positions index into it
     * directly.
     */
    private List<ItemSettings> objects;

    public LvSettingsAdapter(@NonNull Activity context, int resource, @NonNull List<ItemSettings> objects) {
        super(context, resource, objects);
        this.context = context;
        this.objects = objects;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Whatever view holds focus in the activity loses it each time a row is built.
        View focusedView = context.getCurrentFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is never reused, so every call inflates a fresh row with no listener yet
        // attached to its toggle.
        View view = inflater.inflate(R.layout.item_settings_lv, parent, false);
        // Colours are picked in this order: row 1 is orange, else the last row is mtel_color, else
        // the second-to-last row is orange, and row 2 is repainted light gray further down. With
        // five items, rows 1 and 3 turn orange, row 4 mtel_color and row 2 light gray. With three
        // items, row 2 is also the last row, so it gets mtel_color first and then light gray.
        if (position == 1) {
            view.setBackgroundColor(context.getResources().getColor(R.color.orange));
        } else if (position == objects.size() - 1) {
            view.setBackgroundColor(context.getResources().getColor(R.color.mtel_color));
        } else if (position == objects.size() - 2) {
            view.setBackgroundColor(context.getResources().getColor(R.color.orange));
        }
        TextView textView = view.findViewById(R.id.txt_item_lv);
        ImageView image = view.findViewById(R.id.iv_item_lv);
        ImageView roundImage = view.findViewById(R.id.iv_round_item_lv);
        textView.setText(objects.get(position).getName());

        ToggleButton tbBatterySaveMode = view.findViewById(R.id.tb_battery_save_mode);
        // Ids other than 11, 12, 13 and 18 leave the toggle as the layout defines it and attach no
        // listener.
        int id = objects.get(position).getId();
        switch (id) {
            case 11: // battery save mode
                tbBatterySaveMode.setVisibility(View.VISIBLE);
                // The checked state is set before the listener is attached, so this initial
                // setChecked cannot trigger a send. Any value other than 1 shows as off.
                if (((SettingsActivity) context).info.getBatterySaveMode() == 1) {
                    tbBatterySaveMode.setChecked(true);
                } else {
                    tbBatterySaveMode.setChecked(false);
                }
                // The new value goes out as the string "1" or "0" with the name
                // "battery_save_mode".
                tbBatterySaveMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    String newValue = "0";
                    if (isChecked) newValue = "1";
                    Utils.sendNewSettings(context, "battery_save_mode", newValue);
                });
                break;
            case 12: // do not disturb
                tbBatterySaveMode.setVisibility(View.VISIBLE);
                if (((SettingsActivity) context).info.getDndMode().getStatus() == 1) {
                    tbBatterySaveMode.setChecked(true);
                } else {
                    tbBatterySaveMode.setChecked(false);
                }
                // The listener first writes the new status into the shared Dnd object, so the JSON
                // built next carries the new status along with the existing days and time. The
                // whole object is then sent as one string under "dnd".
                tbBatterySaveMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    ((SettingsActivity) context).info.getDndMode().setStatus(isChecked ? 1 : 0);
                    Dnd dndMode = ((SettingsActivity) context).info.getDndMode();
                    JSONObject object = new JSONObject();
                    // Each put sits in its own try, so a failure on one field is logged while the
                    // remaining fields are still added and sent.
                    try {
                        object.put("dow", dndMode.getDaysActive());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        object.put("time", dndMode.getTimeActive());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        object.put("status", dndMode.getStatus());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Utils.sendNewSettings(context, "dnd", object.toString());
                });
                break;
            case 13:
                tbBatterySaveMode.setVisibility(View.VISIBLE); // auto Answer
                if (((SettingsActivity) context).info.getAutoAnswerModeActive() == 1) {
                    tbBatterySaveMode.setChecked(true);
                } else {
                    tbBatterySaveMode.setChecked(false);
                }
                tbBatterySaveMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    int newValue = 0;
                    if (isChecked) newValue = 1;
                    // Auto answer goes through ServerUtilities with 1 or 0 as an int, unlike the
                    // other toggles, which send strings through Utils.sendNewSettings.
                    ServerUtilities.sendAutoAnswerCommand(context, "LvSettingsAdapter", newValue, new CustomToast());
                });
                break;
            case 18: // Necklace Mode
                tbBatterySaveMode.setVisibility(View.VISIBLE);
                if (((SettingsActivity) context).info.getNecklaceMode() == 1) {
                    tbBatterySaveMode.setChecked(true);
                } else {
                    tbBatterySaveMode.setChecked(false);
                }

                // Necklace mode follows the battery-save pattern, sending "1" or "0" with the name
                // "necklace_mode".
                tbBatterySaveMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    String newValue = "0";
                    if (isChecked) newValue = "1";
                    Utils.sendNewSettings(context, "necklace_mode", newValue);
                });
                break;
            default:
                break;
        }

        // The picture path is stored under the watch id, or else under the watch nickname. An
        // empty string means no picture has been saved.
        String path = Preferences.getString(context, Utils.getWatchId(), "");
        // The nickname is concatenated onto "", so a null nickname becomes the key "null" rather
        // than passing null.
        if (path.length() == 0)
            path = Preferences.getString(context, "" + Utils.getWatchNickname(), "");
        // Row 2 ignores its item's image and shows the watch picture, or the user_male drawable
        // when no path was found under either key.
        if (position == 2) {
            view.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
            if(!path.equals("")) {
                Bitmap bitmap = null;
                try {
                    // The stored path is turned into a file URI. If loading throws, the error is
                    // caught and bitmap stays null, and it is still passed to the cropping step
                    // below.
                    bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse("file:///" + path));
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {

                }
                // Visibility switches to the round image only after cropping succeeds. If cropping
                // throws, the round view is left untouched.
                try {
                    Bitmap croppedBitmap = Utils.getCroppedBitmap(Utils.getQuadradBitmap(bitmap));
                    roundImage.setImageBitmap(croppedBitmap);
                    roundImage.setVisibility(View.VISIBLE);
                    image.setVisibility(View.INVISIBLE);
                    Utils.logData("icon 1");
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {

                }
            } else {
                image.setImageDrawable(context.getResources().getDrawable(R.drawable.user_male));
            }
        } else {
            // Every row other than row 2 shows the drawable resource id stored in its
            // ItemSettings.
            image.setImageResource(objects.get(position).getImage());
        }
        return view;
    }

}
