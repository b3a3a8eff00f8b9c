/*
 * Builds whitelist rows, each an editable phone number plus a contact-picker icon. Edits replace
 * the string at the row's position in both the adapter's list and
 * FragmentBaseSettings.listWhitelist. The icon follows the phone book flow: it requests the
 * contacts permission, shows a dialog, or opens the system contact picker, with request codes
 * starting with 7 instead of 6.
 */
package com.elsazo.safewatch_kiddo.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.fragments.FragmentBaseSettings;

import java.util.List;

public class WhiteListAdapter extends ArrayAdapter {
    private final String LOG = "PhoneBookAdapter";
    private Context context;
    /**
     * These are the backing strings for the rows, and each entry is written in place through set,
     * never added or removed here.
     */
    private List<String> list;


    public WhiteListAdapter(@NonNull Context context, int resource, @NonNull List<String> list) {
        super(context, resource, list);
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View focusedView = ((Activity) context).getCurrentFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }
        final String item = list.get(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        view = inflater.inflate(R.layout.item_white_list, parent, false);

        final EditText number = view.findViewById(R.id.et_white_list_number);
        ImageView getContact = view.findViewById(R.id.iv_get_contact_whitelist);
        // The number is filled before the watcher is attached, so this setText does not write
        // back.
        number.setText(item);

        number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // set replaces rather than inserts, so the list size never changes here. The
                // static listWhitelist must be at least as long, or this throws
                // IndexOutOfBoundsException.
                list.set(position, s.toString());
                FragmentBaseSettings.listWhitelist.set(position, s.toString());
            }
        });
        getContact.setOnClickListener(v -> {
            requestPermissionForContacts(position);
        });

        return view;
    }
    /**
     * Request codes are "7" plus the position, so position 0 gives 7 and position 5 gives 75.
     */
    private void requestPermissionForContacts(int position) {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, android.Manifest.permission.READ_CONTACTS)) {
                Utils.openDialogPermissionDisabled(context, "Contacts");
            } else {
                ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.READ_CONTACTS}, Integer.parseInt("7" + position));
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            // If no app can handle the pick intent, ActivityNotFoundException is caught and only
            // logged, and no result comes back for that row.
            try {
                ((Activity) context).startActivityForResult(intent, Integer.parseInt("7" + position));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
