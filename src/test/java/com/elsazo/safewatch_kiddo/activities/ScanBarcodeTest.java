/*
 * Checks the barcode scanner from both sides: the registration screen that asks for a scan, and
 * ScanBarcodeActivity returning the code. scan() feeds a decoded result straight into the scanner
 * view and expects the activity to finish with RESULT_OK and an answer intent. The "mode" extra
 * decides where else the code is kept: as Utils' new-watch ID or remove-watch ID.
 */
package com.elsazo.safewatch_kiddo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.elsazo.safewatch_kiddo.AppTestBase;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/** ScanBarcodeActivity hands the scanned code to the screen that asked for it. */
public class ScanBarcodeTest extends AppTestBase {

    /** Shows the code to the running scanner, as its decoder does, and returns the activity's answer. */
    static Intent scan(ScanBarcodeActivity scanner, String code) {
        Result r = new Result();
        r.setContents(code);
        r.setBarcodeFormat(BarcodeFormat.QRCODE);
        // The scanner view is the first child of the activity's content frame.
        ViewGroup content = scanner.findViewById(android.R.id.content);
        ((ZBarScannerView) content.getChildAt(0)).onDecoded(r);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        return shadowOf(scanner).getResultIntent();
    }

    @Test
    public void aScannedWatchIdFillsTheRegistrationAndPlaysTheSound() {
        RegisterNewUser register = RegisterTest.open(true);
        // The camera counts as denied once, so the first tap shows the settings hint instead of
        // requesting permission.
        shadowOf(register.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        register.ivBarcode.performClick();                                 // the camera was denied once: say where to allow it
        assertEquals(register.getString(R.string.utils_permission_disabled, register.getString(R.string.utils_permission_camera)),
                shadowOf(openAlert()).getMessage().toString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once the permission is granted, the tap starts the scanner for a result with request
        // code 200.
        register.ivBarcode.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(200, asked.requestCode);

        ShadowMediaPlayer[] sound = new ShadowMediaPlayer[1];
        // The create listener captures the shadow of the player created next, so the sound can be
        // checked after the result arrives.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound[0] = shadow);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());   // the sound file's length
        ScanBarcodeActivity scanner = Robolectric.buildActivity(ScanBarcodeActivity.class, asked.intent).setup().get();
        // The 15-character code "860030000000031" yields the characters at indices 4 to 13,
        // "3000000003".
        Intent answer = scan(scanner, "860030000000031");                  // longer than 10: characters 4 to 13
        assertEquals("3000000003", answer.getStringExtra("security_code"));

        shadowOf(register).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        // The registration screen handles the result on the main looper, so it is idled before the
        // field and the sound are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3000000003", register.etWatchId.getText().toString());
        assertTrue(sound[0].isReallyPlaying());
    }

    @Test
    public void theModesKeepTheCodeForAddingOrRemovingAWatch() {
        Intent add = new Intent().putExtra("mode", "addNewWatch");
        // In addNewWatch mode the code is also saved as the new watch ID.
        Intent answer = scan(Robolectric.buildActivity(ScanBarcodeActivity.class, add).setup().get(), "3000000002");
        assertEquals("3000000002", answer.getStringExtra("security_code"));
        assertEquals("3000000002", Utils.getNewWatchID());

        Intent remove = new Intent().putExtra("mode", "removeWatch");
        // removeWatch mode saves the code as the remove ID and leaves the earlier new watch ID
        // untouched.
        scan(Robolectric.buildActivity(ScanBarcodeActivity.class, remove).setup().get(), "3000000001");
        assertEquals("3000000001", Utils.getRemoveWatchID());
        assertEquals("3000000002", Utils.getNewWatchID());
        // 11 to 13 characters are too short for characters 4 to 13: the code stays whole
        assertEquals("WATCH-123456", scan(Robolectric.buildActivity(ScanBarcodeActivity.class, add).setup().get(), "WATCH-123456").getStringExtra("security_code"));
    }
}
