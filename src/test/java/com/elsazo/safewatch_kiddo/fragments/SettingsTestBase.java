package com.elsazo.safewatch_kiddo.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.elsazo.safewatch_kiddo.AppTestBase;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.activities.BaseTabsActivity;
import com.elsazo.safewatch_kiddo.activities.SettingsActivity;
import com.elsazo.safewatch_kiddo.items.ItemSettings;
import com.elsazo.safewatch_kiddo.items.WatchInfo;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Opens the settings screen the way the tabs screen does, and works its rows and dialogs. */
public abstract class SettingsTestBase extends AppTestBase {
    ActivityController<SettingsActivity> controller;
    SettingsActivity settings;
    BaseTabsActivity tabs;
    WatchInfo fromTabs;

    /** Logs in, shows the tabs for the watch, taps their settings button and waits for the reload on resume. */
    SettingsActivity open(String watchId) {
        Intent intent = signIn(USER, PASSWORD);
        Utils.setWatchId(watchId);
        tabs = openTabs(intent).get();
        tabs.findViewById(R.id.iv_settings).performClick();
        return start(shadowOf(tabs).getNextStartedActivity());
    }

    SettingsActivity start(Intent intent) {
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        settings = controller.get();
        fromTabs = (WatchInfo) intent.getSerializableExtra("watch_info_send");
        idleUntil(() -> settings.info != fromTabs);
        return settings;
    }

    /** A new app process: the screen's fragment is made anew. */
    @Before
    public void newFragment() {
        ReflectionHelpers.setStaticField(FragmentBaseSettings.class, "instance", null);
    }

    @After
    public void closeSettings() {
        if (controller != null) controller.pause().stop().destroy();
    }

    static ListView list() {
        return FragmentBaseSettings.getInstance().lv;
    }

    static List<Integer> rowIds() {
        List<Integer> ids = new ArrayList<>();
        for (ItemSettings row : FragmentBaseSettings.getInstance().list) ids.add(row.getId());
        return ids;
    }

    static int position(int rowId) {
        ListView lv = list();
        for (int i = 0; i < lv.getCount(); i++) {
            Object item = lv.getItemAtPosition(i);
            if (item instanceof ItemSettings && ((ItemSettings) item).getId() == rowId) return i;
        }
        throw new AssertionError("no row " + rowId);
    }

    /** Taps a row and returns the dialog it opened. */
    static Dialog tap(int rowId) {
        int i = position(rowId);
        list().performItemClick(null, i, i);
        return ShadowDialog.getLatestDialog();
    }

    static void type(Dialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    /** The text of the toast that shows, "" if none shows; error toasts (that show their title) start with "!". */
    static String markedToast() {
        Dialog d = lastToast();
        if (d == null || !d.isShowing()) return "";
        boolean error = d.findViewById(R.id.txt_toast_title).getVisibility() == android.view.View.VISIBLE;
        return (error ? "!" : "") + toast();
    }

    void waitFor(String watchId, String key, String value) {
        idleUntil(() -> value.equals(server.setting(watchId, key)));
    }

    /** Answers the contacts permission request the screen made last, granting it as the user would. */
    static void grantContacts(Activity a) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.intent.getAction());
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.READ_CONTACTS})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
    }

    /** Picks the one contact, "Anna" with the number "0888 777 666", in the picker the screen opened last. */
    static void pickContact(Activity a) {
        contacts("0888 777 666");
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
    }
}
