/*
 * Builds editable phone book rows, each with a name field, a number field and a contact-picker
 * icon for one ItemPhoneBook. Text edits are written straight back into both the adapter's list
 * and FragmentBaseSettings.listbook at the row's position, so the two lists must hold matching
 * entries in the same order. Tapping the icon either asks for the contacts permission or opens the
 * system contact picker. Both use a request code built from the row position, which lets the
 * result be matched to a row.
 */
package com.elsazo.safewatch_kiddo.adapters;

import android.app.Activity;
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
import com.elsazo.safewatch_kiddo.activities.SettingsActivity;
import com.elsazo.safewatch_kiddo.fragments.FragmentBaseSettings;
import com.elsazo.safewatch_kiddo.items.ItemPhoneBook;

import java.util.List;

public class PhoneBookAdapter extends ArrayAdapter {

    /**
     * This must be an Activity, and a SettingsActivity for the api check in getView, because both
     * casts depend on it.
     */
    private Context context;
    private List<ItemPhoneBook> list;

    private final String LOG = "PhoneBookAdapter";

    public PhoneBookAdapter(@NonNull Context context, int resource, @NonNull List<ItemPhoneBook> list) {
        super(context, resource, list);
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View focusedView = ((Activity) context).getCurrentFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }
        final ItemPhoneBook item = list.get(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;

        // the first two entries are hidden for API version 2
        if (((SettingsActivity) context).info.getApi() == 2 && (position == 1 || position == 0)) {
            view  = inflater.inflate(R.layout.row_null, null);
            return view;
        }
        view = inflater.inflate(R.layout.item_phone_book, parent, false);

        final EditText name = view.findViewById(R.id.et_name_phone_book);
        final EditText number = view.findViewById(R.id.et_number_phone_book);
        ImageView getContact = view.findViewById(R.id.iv_get_contact_phone_book);

        if (!name.equals("") && !number.equals("")) {
            name.setText(item.getName());
            number.setText(item.getNumber());
        }

        // The listeners are added after the fields are filled, so the initial setText does not
        // echo back into the lists. Position is captured per row, so each edit lands at the index
        // the row was built for.
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                list.get(position).setName(name.getText().toString());
                // The same edit is mirrored into the static listbook, and a listbook shorter than
                // the adapter list would throw IndexOutOfBoundsException here.
                FragmentBaseSettings.listbook.get(position).setName(name.getText().toString());
            }
        });
        number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                list.get(position).setNumber(number.getText().toString());
                FragmentBaseSettings.listbook.get(position).setNumber(number.getText().toString());
            }
        });
        getContact.setOnClickListener(v -> {
            requestPermissionForContacts(position);
        });

        return view;
    }

    /**
     * With permission granted, the picker opens directly. Without it, a dialog is shown if the
     * system says a rationale is due, and otherwise the permission is requested. Both the request
     * and the picker use "6" followed by the position as the request code, so position 4 gives 64
     * and position 12 gives 612.
     */
    private void requestPermissionForContacts(int position) {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, android.Manifest.permission.READ_CONTACTS)) {
                Utils.logData("check permission status 2");
                Utils.openDialogPermissionDisabled(context, "Contacts");
            } else {
                Utils.logData("check permission status 3");
                ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.READ_CONTACTS}, Integer.parseInt("6" + position));
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            ((Activity) context).startActivityForResult(intent, Integer.parseInt("6" + position));
        }
    }
}
