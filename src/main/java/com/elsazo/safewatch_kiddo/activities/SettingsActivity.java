/*
 * Hosts the settings fragments, adding either the account settings fragment (when
 * "need_account_email" is true) or the base settings fragment into one container. It is also where
 * the barcode scanner and contact picker return. onResume passes a scanned add or remove watch ID
 * to the account fragment, and onActivityResult writes a picked contact into the base fragment's
 * static phone-book or whitelist list. A request code holds the list kind in its first digit (6
 * phone book, 7 whitelist) and the row index in the remaining digits.
 */
package com.elsazo.safewatch_kiddo.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.elsazo.safewatch_kiddo.Preferences;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.fragments.FragmentAccountSettings;
import com.elsazo.safewatch_kiddo.fragments.FragmentBaseSettings;
import com.elsazo.safewatch_kiddo.items.ItemPhoneBook;
import com.elsazo.safewatch_kiddo.items.LocaleHelper;
import com.elsazo.safewatch_kiddo.items.WatchInfo;
import com.elsazo.safewatch_kiddo.volley.MyVolley;

public class SettingsActivity extends FragmentActivity implements AbsListView.OnScrollListener {
    private final String LOG = "SettingsActivity";
    public TextView txtSettings;
    ImageView ivGpBack;
    /**
     * Watch data from the caller's "watch_info_send" extra; null if the extra is absent.
     */
    public WatchInfo info;
    private FragmentAccountSettings fragmentAccountSettings;
	/**
	 * When true, back finishes the current BaseTabsActivity and starts a new one. This class only
	 * reads it.
	 */
	public boolean refreshOnBack = false;

	@Override
	protected void attachBaseContext(Context newBase) {
		String lang = Preferences.getLang(newBase.getApplicationContext());
		if (!lang.isEmpty()) {
			super.attachBaseContext(LocaleHelper.wrap(newBase, lang));
		} else {
			super.attachBaseContext(newBase);
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        MyVolley.setVolleyContext(this);
        info = (WatchInfo) getIntent().getSerializableExtra("watch_info_send");

        // Check intent whether we have need account email or not
        boolean needsAccountEmail = false;
        if ( getIntent().hasExtra("need_account_email") ) {
            needsAccountEmail = getIntent().getBooleanExtra("need_account_email", false);
        }

        txtSettings = findViewById(R.id.txtSettins);
        FragmentManager manager = getFragmentManager();

        FragmentTransaction ft = manager.beginTransaction();
        if ( needsAccountEmail )
            ft.add(R.id.settings_container, FragmentAccountSettings.getInstance(), "F_ACC_SET");
        else
            ft.add(R.id.settings_container, FragmentBaseSettings.getInstance(), "F_BASE_SET");
        ft.commit();

        // Runs the add at once so the fragment is attached before setNeedsEmail and updateTitle
        // run.
        manager.executePendingTransactions();

        // Set needs email account param, if we got it
        if (  needsAccountEmail )
            (FragmentAccountSettings.getInstance()).setNeedsEmail(true);

        ivGpBack = findViewById(R.id.iv_goBack_settings);
        ivGpBack.setOnClickListener((v) -> onBackPressed());
        updateTitle();
    }

    @Override
    protected void onResume() {
        Utils.logData("onResume()");

        // The lookup is by tag, so it is null when the base settings fragment was added, and any
        // scanned ID is then not passed on.
        fragmentAccountSettings = (FragmentAccountSettings) this.getFragmentManager().findFragmentByTag("F_ACC_SET");

        // An add ID takes priority; the remove ID is checked only when no add ID is set. Both are
        // set through Utils by ScanBarcodeActivity.
        if ( Utils.getNewWatchID().length() > 0 ) {
            if ( null != fragmentAccountSettings ) {
                Utils.logData("Setting newWatchID: " + Utils.getNewWatchID());

                fragmentAccountSettings.setWatchIdFromBarcodeScan(Utils.getNewWatchID());
            }
        } else if (Utils.getRemoveWatchID().length() > 0) {
            fragmentAccountSettings = (FragmentAccountSettings) this.getFragmentManager().findFragmentByTag("F_ACC_SET");

            if ( null != fragmentAccountSettings ) {
                Utils.logData("Setting removeWatchID: " + Utils.getRemoveWatchID());

                fragmentAccountSettings.setRemoveWatchIdFromBarcodeScan(Utils.getRemoveWatchID());
            }
        }

        super.onResume();
    }

    @Override
    public void onBackPressed() {
	    // Any exception from finishing the old tabs activity is swallowed, so the restart below
	    // still happens.
	    if ( refreshOnBack ) {
		    try {
			    BaseTabsActivity.activity.finish();
		    }
		    catch ( Exception e ) {}
			// Restart the base tab activity
		    startActivity(new Intent(this, BaseTabsActivity.class));
	    }
        super.onBackPressed();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        // Clears focus from whichever view holds it as soon as the user starts dragging a list.
        if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == i) {
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {	currentFocus.clearFocus(); }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.logData("SettingsActivity::onActivityResult( " + requestCode + ", " + resultCode + ", " + data + " )");

        super.onActivityResult(requestCode, resultCode, data);

        // The test is on the first decimal digit. For example, requestCode 62 starts with "6",
        // substring(1) is "2", and the picked contact replaces row 2 of the phone book.
        if(String.valueOf(requestCode).startsWith(String.valueOf(6)) /*Phonebook number code*/) {
            if(resultCode == Activity.RESULT_OK){
                Uri contactData = data.getData();

                ItemPhoneBook upd = new ItemPhoneBook();
                String number = Utils.retrieveContactNumber(contactData, this);

                // Spaces are stripped from the number; an empty number or name leaves that field
                // of the new entry unset.
                if(number != null && !number.equals(""))
                    upd.setNumber(number.replace(" ", ""));
                String name = Utils.retrieveContactName(contactData, this);
                if(name != null && !name.equals(""))
                    upd.setName(name);

                int key = Integer.parseInt(String.valueOf(requestCode).substring(1));
                try {
                    // An index outside the list throws and is ignored, leaving the list unchanged.
                    FragmentBaseSettings.listbook.set(key, upd);
                    FragmentBaseSettings.phoneBookAdapter.notifyDataSetChanged();
                } catch (Exception e){}

            }
        }
        // Same scheme for the whitelist: 75 replaces row 5. Only a non-empty number is written.
        if(String.valueOf(requestCode).startsWith(String.valueOf(7)) /*Whitelist number code*/) {
            if (resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();

                String  number       = Utils.retrieveContactNumber(contactData, this);
                if ( number != null && !number.equals("") ) {
                    int key = Integer.parseInt(String.valueOf(requestCode).substring(1));
                    try {
                        FragmentBaseSettings.listWhitelist.set(key, number.replace(" ", ""));
                        FragmentBaseSettings.adapterWhiteList.notifyDataSetChanged();
                    } catch ( Exception e ){}
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array does nothing.
        if (grantResults.length > 0) {
            // Both branches open the contact picker with the same request code once permission is
            // granted, so onActivityResult gets the list kind and row back.
            if(String.valueOf(requestCode).startsWith(String.valueOf(6))){
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //resume tasks needing this permission
                    Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(pickContact, requestCode);
                }
            }else if(String.valueOf(requestCode).startsWith(String.valueOf(7))){
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Utils.logData("Permission is granted");
                    //resume tasks needing this permission

                    Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(pickContact, requestCode);
                }
            }
        }
    }

    public void updateTitle() {
        // Resets the header to the settings title; onCreate calls this once at the end.
        txtSettings.setText(R.string.settings_text);
    }
}
