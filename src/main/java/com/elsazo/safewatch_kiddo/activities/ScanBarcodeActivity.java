/*
 * Shows a full-screen camera scanner limited to Code 128 and QR codes, and returns the scanned
 * code to the caller as the "security_code" extra with RESULT_OK. The "mode" extra decides whether
 * the code is also stored through Utils as the watch ID to add or to remove, which
 * SettingsActivity reads in its onResume. The camera runs from onResume until onPause.
 */
package com.elsazo.safewatch_kiddo.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.elsazo.safewatch_kiddo.Utils;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class ScanBarcodeActivity extends Activity implements ZBarScannerView.ResultHandler {
    private static final String LOG_TAG = "ScanBarcodeActivity";
    private ZBarScannerView mScannerView;
    /**
     * The empty default matches neither switch case, so the code is then only returned in the
     * intent.
     */
    private String scanMode = "";

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        mScannerView = new ZBarScannerView(this);
        setContentView(mScannerView);

        if (null != getIntent() && getIntent().hasExtra("mode")) {
            scanMode = getIntent().getStringExtra("mode");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler and camera are set up again on every resume because onPause stops the
        // camera.
        mScannerView.setResultHandler(this);

        boolean isCameraAutoFocus = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);

        mScannerView.setAutoFocus(isCameraAutoFocus);

        mScannerView.startCamera();

        // Only these two formats are decoded.
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.CODE128);
        formats.add(BarcodeFormat.QRCODE);
        mScannerView.setFormats(formats);
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Utils.logData(rawResult.getContents());
        Utils.logData(rawResult.getBarcodeFormat().getName());

        Intent returnIntent = new Intent();
        String securityCode = rawResult.getContents();

        // Payloads of 14 or more characters keep the ten characters at index 4–13. For example,
        // "ABCD0123456789" becomes "0123456789".
        if (securityCode.length() >= 14) {
            securityCode = securityCode.substring(4, 14);
        }

        returnIntent.putExtra("security_code", securityCode);
        // "addNewWatch" and "removeWatch" are the only modes that also store the code.
        switch (scanMode) {
            case "addNewWatch":
                Utils.logData("Saving newWatchID: " + securityCode);
                Utils.setNewWatchID(securityCode);
                break;

            case "removeWatch":
                Utils.logData("Saving removeWatchID: " + securityCode);
                Utils.setRemoveWatchID(securityCode);
                break;

        }
        // The caller gets the possibly shortened code, not the raw scan.
        setResult(Activity.RESULT_OK, returnIntent);
        finish();

        mScannerView.resumeCameraPreview(this);
    }
}
