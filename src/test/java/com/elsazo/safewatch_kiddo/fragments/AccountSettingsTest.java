/*
 * Robolectric tests of the account settings fragment. openAccount signs in, goes from the tabs
 * screen to SettingsActivity and opens the fragment tagged F_ACC_SET; the tests then type into its
 * fields, press its buttons and check toasts, Utils state, preferences and the requests the test
 * server recorded. The settings controller is kept in a field so that scan can pause and resume
 * the activity around the barcode scanner. A scanned value appears in its field after the resume
 * while the matching Utils value is empty, so each scan is used once.
 */
package com.elsazo.safewatch_kiddo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elsazo.safewatch_kiddo.AppTestBase;
import com.elsazo.safewatch_kiddo.Preferences;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.activities.BaseTabsActivity;
import com.elsazo.safewatch_kiddo.activities.ScanBarcodeActivity;
import com.elsazo.safewatch_kiddo.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class AccountSettingsTest extends AppTestBase {

    /**
     * Set by openAccount and used by tests for get, pause and resume of the settings activity.
     */
    private ActivityController<SettingsActivity> settings;

    /** Logs in, opens the settings from the tabs screen and the account screen from its header. */
    private View openAccount() {
        BaseTabsActivity tabs = openTabs(signIn(USER, PASSWORD)).get();
        tabs.findViewById(R.id.iv_settings).performClick();
        // The settings screen is built from the intent that the tabs screen's settings button
        // started.
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(tabs).getNextStartedActivity()).setup();
        settings.get().findViewById(R.id.rl_account_settings).performClick();
        // The account screen is a platform fragment, so it is found through getFragmentManager by
        // its tag.
        return settings.get().getFragmentManager().findFragmentByTag("F_ACC_SET").getView();
    }

    private static void type(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    private void click(View v, int id, int expectedToast) {
        // Waits until the latest toast shows the expected string, so each click is judged by its
        // message.
        v.findViewById(id).performClick();
        idleUntil(() -> str(expectedToast).equals(toast()) && lastToast().isShowing());
    }

    @Test
    public void needAccountEmailShowsTheFragmentAskingForTheEmail() {
        Intent tabsIntent = signIn(USER, PASSWORD);
        // An address without "@" makes the tabs screen show the invalid-email prompt.
        Utils.setEmailAddress("parent-at-example");
        BaseTabsActivity tabs = openTabs(tabsIntent).get();
        answer(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        idleFor(100);
        Intent next = shadowOf(tabs).getNextStartedActivity();
        while (next.getComponent() == null) next = shadowOf(tabs).getNextStartedActivity(); // the permission requests
        // Accepting the prompt starts the settings screen with need_account_email set.
        assertTrue(next.getBooleanExtra("need_account_email", false));
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        View v = activity.getFragmentManager().findFragmentById(R.id.settings_container).getView();
        EditText email = v.findViewById(R.id.et_account_email);
        // The email field takes focus and shows the invalid-address error.
        assertTrue(email.hasFocus());
        assertEquals(str(R.string.invalid_email_address), String.valueOf(email.getError()));
    }

    @Test
    public void emailIsChangedAndAnInvalidOneRefused() {
        View v = openAccount();
        type(v, R.id.et_account_email, "not an email");
        // An invalid address is refused with a toast and the stored address keeps its earlier
        // value.
        click(v, R.id.btn_save_email, R.string.email_not_valid);
        assertEquals("parent@example.org", Utils.getEmailAddress());
        type(v, R.id.et_account_email, "new@example.org");
        click(v, R.id.btn_save_email, R.string.request_send_text);
        // A valid address is sent to the server and then stored in both Utils and the preferences.
        assertEquals("new@example.org", server.lastRequest("/api/user/email").get("email"));
        assertEquals("new@example.org", Utils.getEmailAddress());
        assertEquals("new@example.org", Preferences.getString(settings.get(), "email", ""));
    }

    @Test
    public void passwordChangeRefusesAWeakOneAndTheNewOneLogsIn() {
        View v = openAccount();
        type(v, R.id.et_new_password, "weakpass");
        type(v, R.id.et_confirm_new_password, "weakpass");
        // "weakpass" is refused with the requirements message before any password request is sent.
        click(v, R.id.btn_change_password, R.string.password_requirements);
        assertTrue(server.lastRequest("/api/user/password") == null);
        type(v, R.id.et_new_password, "Stronger2Pass");
        type(v, R.id.et_confirm_new_password, "Stronger2Pass");
        click(v, R.id.btn_change_password, R.string.pass_changed);
        // The accepted password replaces the stored one, and a fresh sign-in with it succeeds.
        assertEquals("Stronger2Pass", Utils.getUserPassword());
        assertNotNull(signIn(USER, "Stronger2Pass"));
    }

    @Test
    public void watchIsAddedWithItsPinAndAnAssignedOneRefused() {
        View v = openAccount();
        type(v, R.id.et_add_watch_id, "3000000003");
        // Asks the server for a security code for the new watch id before adding it.
        click(v, R.id.btn_get_security_code, R.string.security_code_send);
        type(v, R.id.et_security_code, "1357");
        type(v, R.id.et_watch_nickname, "Ada");
        type(v, R.id.et_watch_phone, "+359 88 111");
        click(v, R.id.btn_add_watch, R.string.watch_succsesfully_added);
        assertEquals(Arrays.asList("3000000001", "3000000002", "3000000003"), server.watchesOf(USER));
        // The phone "+359 88 111" is sent as "0035988111": the plus becomes "00" and the spaces
        // are dropped.
        assertEquals("0035988111", server.lastRequest("/api/watch/add").get("phone"));
        idleUntil(() -> Utils.getAllWatches().size() == 3);
        assertEquals("Ada", Utils.getAllWatches().get(2).getNickname());
        // refreshOnBack makes the settings screen ask for a reload when it is left, because the
        // watch list changed.
        assertTrue(settings.get().refreshOnBack);

        type(v, R.id.et_add_watch_id, "3000000002");
        type(v, R.id.et_security_code, "2468");
        type(v, R.id.et_watch_nickname, "Leo");
        type(v, R.id.et_watch_phone, "0888");
        // Adding a watch that the account already has is refused with the already-registered
        // message.
        click(v, R.id.btn_add_watch, R.string.already_registered);
    }

    @Test
    public void watchIsRemovedAndUnregisteredButNotTheLastOne() {
        View v = openAccount();
        type(v, R.id.et_remove_watch_id, "3000000002");
        click(v, R.id.btn_remove_watch, R.string.watch_seccsesfully_removed);
        idleUntil(() -> Utils.getAllWatches().size() == 1);
        // Removing the watch also makes the app unregister it, seen as an "unregister_by_param"
        // call whose value is the watch id.
        idleUntil(() -> server.registrations().stream().anyMatch(r -> "unregister_by_param".equals(r.get("call"))
                && "3000000002".equals(r.get("value"))));
        type(v, R.id.et_remove_watch_id, "3000000001");
        // The only remaining watch cannot be removed, and the server list keeps it.
        click(v, R.id.btn_remove_watch, R.string.last_watch_error);
        assertEquals(Arrays.asList("3000000001"), server.watchesOf(USER));
    }

    @Test
    public void scannedIdsReachTheirFieldsOnce() {
        View v = openAccount();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scan(v, R.id.btn_scan_add_watch, "3000000003");
        assertEquals("3000000003", text(v, R.id.et_add_watch_id));
        assertEquals("", Utils.getNewWatchID());
        // "IMEI3000000002XY" fills the field with the ten digits between "IMEI" and "XY".
        scan(v, R.id.btn_scan_remove_watch, "IMEI3000000002XY");
        assertEquals("3000000002", text(v, R.id.et_remove_watch_id));
        assertEquals("", Utils.getRemoveWatchID());
        type(v, R.id.et_add_watch_id, "");
        type(v, R.id.et_remove_watch_id, "");
        // After the fields are cleared, a pause and resume leaves them empty because the scanned
        // values were already used.
        settings.pause().resume();
        assertEquals("", text(v, R.id.et_add_watch_id) + text(v, R.id.et_remove_watch_id));
    }

    private void scan(View v, int button, String code) {
        v.findViewById(button).performClick();
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        // The intent that the scan button started opens the scanner activity.
        ScanBarcodeActivity scanner = Robolectric.buildActivity(ScanBarcodeActivity.class, intent).setup().get();
        // Pausing settings matches the scanner covering it, so the resume below reads the scanned
        // value as on a phone.
        settings.pause();
        Result result = new Result();
        result.setContents(code);
        result.setBarcodeFormat(BarcodeFormat.CODE128);
        ((ZBarScannerView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0)).onDecoded(result);
        // A decoded result finishes the scanner at once.
        assertTrue(scanner.isFinishing());
        settings.resume();
    }
}
