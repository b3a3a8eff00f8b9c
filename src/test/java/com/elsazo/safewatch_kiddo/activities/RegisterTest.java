/*
 * Drives the two-step sign-up screen, RegisterNewUser, the way the app reaches it, and checks what
 * it shows, what it starts and what the server ends up holding. The static helpers are shared with
 * other tests. open() goes through the login screen and answers the terms dialog. stepOne() fills
 * and submits the account fields, askSecurityCode() requests the watch's code, and stepTwo() fills
 * the watch fields and submits. They only work in that order, since step two is reached only once
 * step one passes and the code has been asked for.
 */
package com.elsazo.safewatch_kiddo.activities;

import static com.elsazo.safewatch_kiddo.activities.LoginTest.untilStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;

import com.elsazo.safewatch_kiddo.AppTestBase;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Signing up a parent and a watch through RegisterNewUser, against the server stand-in. */
public class RegisterTest extends AppTestBase {

    /**
     * Runs before each test: both stored tokens are emptied, so the login screen that open()
     * starts from holds no session left by an earlier test.
     */
    @Before
    public void noSession() {
        Utils.setAccessToken("");
        Utils.setRefreshToken("");
    }

    /** Registration as the app opens it: from the login screen's create-profile button. */
    static RegisterNewUser open(boolean agree) {
        MainActivity m = main(null);
        m.btnCreateProfile.performClick();
        // The intent the create-profile button started is replayed into a real activity, so the
        // registration screen gets exactly the extras the login screen gave it.
        RegisterNewUser a = Robolectric.buildActivity(RegisterNewUser.class, shadowOf(m).getNextStartedActivity()).setup().get();
        // The registration screen opens with the terms dialog; agree=false declines it, which the
        // first test uses to see the terms asked again later.
        answer(openAlert(), agree ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
        return a;
    }

    static void stepOne(RegisterNewUser a, String user, String password, String confirm, String mail, String phone) {
        a.etProfileName.setText(user);
        a.etPassword.setText(password);
        a.etConfirmPassword.setText(confirm);
        a.etEmailAddress.setText(mail);
        a.etPhoneNumber.setText(phone);
        // Submitting runs the step-one checks; a failing one leaves the flipper on child 0 and
        // reports through a toast or an alert.
        a.btnNextToStepTwo.performClick();
    }

    static void askSecurityCode(RegisterNewUser a, String watchId) {
        a.etWatchId.setText(watchId);
        a.btnSecKey.performClick();
        // The code request answers asynchronously, so the loop idles until the sign-up button
        // appears; the key row and the sent toast then confirm the request went through.
        idleUntil(() -> a.btnSignUp.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.rlKey.getVisibility());
        assertEquals(str(R.string.security_code_send), toast());
    }

    static void stepTwo(RegisterNewUser a, String watchPhone, String nickname, String pin) {
        a.etWatchNumber.setText(watchPhone);
        a.etWatchNickname.setText(nickname);
        a.etSecurityCode.setText(pin);
        a.btnSignUp.performClick();
    }

    @Test
    public void stepOneShowsEachFailingCheckAndStays() {
        RegisterNewUser a = open(false);
        String good = "Kiddo!Home7";
        // "ab" fails the user-name check, and the field is emptied rather than kept.
        stepOne(a, "ab", good, good, "new@example.org", "0888555111");
        assertEquals(str(R.string.username_wrong), toast());
        assertEquals("", a.etProfileName.getText().toString());
        // Each call below changes one field from the good set, so each message belongs to one
        // check: a confirmation one character longer, a space inside the password, a password
        // lacking the required kinds of characters, an empty mail, and "new@example" with no
        // dotted domain.
        stepOne(a, "newparent", good, good + "x", "new@example.org", "0888555111");
        assertEquals(str(R.string.passwords_not_matching), toast());
        stepOne(a, "newparent", "Kiddo Home7", "Kiddo Home7", "new@example.org", "0888555111");
        assertEquals(str(R.string.pass_intervals_error), toast());
        stepOne(a, "newparent", "weakpass", "weakpass", "new@example.org", "0888555111");
        assertEquals(str(R.string.password_requirements), shadowOf(openAlert()).getMessage().toString());
        // The weak-password alert is closed before the next submit, so the next openAlert()
        // returns the terms dialog.
        answer(openAlert(), AlertDialog.BUTTON_POSITIVE);
        // Because open(false) declined the terms, the first submit that passes every check asks
        // them again instead of moving on.
        stepOne(a, "newparent", good, good, "new@example.org", "0888555111");
        assertEquals("the terms are asked again", "Agree", openAlert().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        answer(openAlert(), AlertDialog.BUTTON_POSITIVE);
        stepOne(a, "newparent", good, good, "", "0888555111");
        assertEquals(str(R.string.empty_fields), toast());
        stepOne(a, "newparent", good, good, "new@example", "0888555111");
        assertEquals(str(R.string.email_not_valid), toast());
        // An invalid mail still leaves the flipper on the first child; only the full good set at
        // the end reaches child 1.
        assertEquals(0, a.viewFlipper.getDisplayedChild());
        stepOne(a, "newparent", good, good, "new@example.org", "0888555111");
        assertEquals(1, a.viewFlipper.getDisplayedChild());
    }

    @Test
    public void stepTwoSignsUpWithAPhotoAndLogsIn() throws Exception {
        RegisterNewUser a = open(true);
        stepOne(a, "newparent", "Kiddo!Home7", "Kiddo!Home7", "new@example.org", "0888555111");
        // With the watch ID empty, asking for the code only gives the empty-fields toast.
        a.btnSecKey.performClick();
        assertEquals(str(R.string.empty_fields), toast());
        a.etWatchId.setText("MKJ40001");                                      // a junior watch: its app
        a.btnSecKey.performClick();
        // No code is requested for this ID; the screen starts a market link instead.
        assertEquals("market://details?id=com.allterco.mykijunior", shadowOf(a).getNextStartedActivity().getDataString());
        askSecurityCode(a, "3000000003");

        // the round picture: gallery (55), then the crop (155); the phone's pictures lie on its external storage
        java.nio.file.Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // The camera feature and the camera and storage permissions are granted up front, so the
        // picture button goes straight to the chooser instead of asking.
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.addImageWhenRegister.performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(55, chooser.requestCode);
        File picked = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // The picked picture is 40 by 30, not square, so the square result checked below shows
            // the crop reshaped it.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(155, crop.requestCode);
        Bundle state = new Bundle();                                          // the screen rebuilt while the crop shows
        // The state is saved while the crop is still pending and restored into a second instance
        // of the screen.
        a.onSaveInstanceState(state);
        RegisterNewUser rebuilt = Robolectric.buildActivity(RegisterNewUser.class, a.getIntent()).setup(state).get();
        // The rebuilt screen asks the terms again on creation, so that dialog is answered before
        // the crop result arrives.
        answer(openAlert(), AlertDialog.BUTTON_POSITIVE);
        // The crop result reaches both the rebuilt screen and the original, and both must then
        // show a square picture of the same width.
        rebuilt.onActivityResult(155, Activity.RESULT_OK, new Intent());
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        Bitmap round = ((BitmapDrawable) a.addImageWhenRegister.getDrawable()).getBitmap();
        assertEquals(round.getWidth(), round.getHeight());
        assertEquals(round.getWidth(), ((BitmapDrawable) rebuilt.addImageWhenRegister.getDrawable()).getBitmap().getWidth());

        // An empty nickname fails step two with the empty-fields toast and signs nothing up.
        stepTwo(a, "0888100003", "", "1357");
        assertEquals(str(R.string.empty_fields), toast());
        stepTwo(a, "0888100003", "Ava", "1357");
        // A successful sign-up returns to the login screen with logInNow set and the saved photo's
        // path, and the server now lists the new watch for "newparent".
        Intent login = untilStarted(a, MainActivity.class);
        assertTrue(login.getBooleanExtra("logInNow", false));
        assertEquals(server.watchesOf("newparent").toString(), "[3000000003]");
        String photo = login.getStringExtra("imagePathFromRegistration");
        assertTrue(new File(photo).length() > 0);

        // Opening the login screen with that intent logs the new account in: it toasts
        // account_created, stores the watch ID and passes the photo path on to the tabs.
        MainActivity m = main(login);
        assertEquals(str(R.string.account_created), toast());
        Intent tabs = untilStarted(m, BaseTabsActivity.class);
        assertEquals("3000000003", Utils.getWatchId());
        assertEquals(photo, tabs.getStringExtra("imagePathFromRegistration"));
        openTabs(tabs);                                                       // a watch with no positions yet
        // Idling a little lets the tabs load their first data for this watch.
        idleFor(300);
    }

    @Test
    public void aRefusalShowsTheServersMessage() {
        RegisterNewUser a = open(true);
        // USER already exists on the server, so sign-up is refused after both steps, and the
        // screen returns to step one with the button usable again.
        stepOne(a, USER, "Kiddo!Home7", "Kiddo!Home7", "new@example.org", "0888555111");
        askSecurityCode(a, "3000000003");
        stepTwo(a, "0888100003", "Ava", "1357");
        idleUntil(() -> toast().equals(str(R.string.username_taken)));
        assertEquals("back to step one", 0, a.viewFlipper.getDisplayedChild());
        assertTrue(a.btnSignUp.isEnabled());

        // Only step one is repeated; the watch ID from before is still in place.
        stepOne(a, "newparent", "Kiddo!Home7", "Kiddo!Home7", "new@example.org", "0888555111");
        // A wrong code keeps the screen on step two.
        stepTwo(a, "0888100003", "Ava", "9999");
        idleUntil(() -> toast().equals(str(R.string.security_code_error)));
        assertEquals(1, a.viewFlipper.getDisplayedChild());
        // The watch ID is checked again at sign-up: a letter O among the digits gives one message,
        // a space another.
        a.etWatchId.setText("30000000O3");
        stepTwo(a, "0888100333", "Nora", "1357");
        idleUntil(() -> toast().equals(str(R.string.barcode_only_digits)));
        a.etWatchId.setText("3000 000003");
        stepTwo(a, "0888100333", "Nora", "1357");
        idleUntil(() -> toast().equals(str(R.string.barcode_intervals_error)));
        // None of the refused attempts registered a watch for the new user.
        assertEquals(null, server.watchesOf("newparent"));
    }

    @Test
    public void thePlusButtonsFillFromAPickedContact() {
        contacts("+359 88 123 4567");
        RegisterNewUser a = open(true);
        a.ivPlus.performClick();                                              // asks for the permission first
        // Without the contacts permission the plus button first requests it with code 5; the grant
        // result then starts the contact picker with code 201.
        assertEquals(5, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        a.onRequestPermissionsResult(5, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(201, pick.requestCode);
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        // The seeded "+359 88 123 4567" comes out as "00359881234567": the leading "+" becomes
        // "00" and the spaces are dropped; the contact's mail fills the mail field too.
        assertEquals("00359881234567", a.etPhoneNumber.getText().toString());
        assertEquals("mia.mom@example.org", a.etEmailAddress.getText().toString());

        a.ivPlusWatchPhone.performClick();
        pick = shadowOf(a).getNextStartedActivityForResult();
        // The watch-phone plus uses code 202 and fills the watch number with the same normalised
        // number, leaving the mail as it was.
        assertEquals(202, pick.requestCode);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals("00359881234567", a.etWatchNumber.getText().toString());
        assertEquals("mia.mom@example.org", a.etEmailAddress.getText().toString());
    }
}
