/*
 * Runs a two-page sign-up screen. The first page of a ViewFlipper collects the account name,
 * password, email and phone, and the second collects the watch id, watch phone, nickname and
 * security code. Focus listeners raise early alerts, and the Next and Sign Up buttons repeat the
 * checks before flipping pages or posting the registration through MyVolley. Barcode, contact and
 * photo results all return through onActivityResult by request code, and
 * onRequestPermissionsResult resumes the same actions once a permission is granted. The photo flow
 * shares mCapturedImageFile and its two URIs across the chooser, copy, rotate and crop steps, and
 * saves them across recreation.
 */
package com.elsazo.safewatch_kiddo.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.allterco.tcpp.TCAndPP;
import com.elsazo.safewatch_kiddo.CustomToast;
import com.elsazo.safewatch_kiddo.GenericFileProvider;
import com.elsazo.safewatch_kiddo.Preferences;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.ServerErrorCommands;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.items.LocaleHelper;
import com.elsazo.safewatch_kiddo.volley.MyVolley;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import jim.h.common.android.zxinglib.integrator.IntentIntegrator;
import jim.h.common.android.zxinglib.integrator.IntentResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The warning suppression covers platform calls used below such as startActivityForResult,
 * getExternalStoragePublicDirectory and onBackPressed.
 */
@SuppressWarnings("deprecation")
public class RegisterNewUser extends Activity {
    Button btnSignUp, btnNextToStepTwo, btnSecKey;
    EditText etProfileName, etPassword, etConfirmPassword, etWatchId, etWatchNumber, etPhoneNumber,
            etWatchNickname, etSecurityCode, etEmailAddress;
    ImageView ivGoBack, ivGoBackToRegisterUser, ivBarcode, ivSecKey, ivPlus, ivPlusWatchPhone;
    RelativeLayout rlKey, rlTerms;
    ViewFlipper viewFlipper;
    /**
     * Built during construction on the main thread, so the lambdas posted from result callbacks
     * run on the UI thread and may touch views.
     */
    private Handler handler = new Handler();
    CustomToast myToast;
    CheckBox cbTerms;
    TextView txtTermsLink;
    private TCAndPP tcAndPP;
    ImageView addImageWhenRegister;
    RelativeLayout rlSupport, rlSupportWatchRegister;
    ScrollView sv;
    private static final String LOG = "RegisterNewUser";
    /**
     * Captured by the Next button once every first-page check passes, and read later by Sign Up;
     * returning to page one and changing a field only takes effect after Next is pressed again,
     * because that is the only way back to page two.
     */
    private String profileName, profilePassword, confirmPassword, emailAddress, phoneNumber;
    /**
     * Set to true when a registration alert is shown and back to false by that alert's OK button.
     */
    private boolean isAlertShowing = false;
    /**
     * Target file for the current photo: the camera writes into it, a gallery pick is copied into
     * it, and the crop step overwrites it.
     */
    private File mCapturedImageFile = null;
    /**
     * URI the crop step reads from: first the provider URI given to the camera, then replaced by a
     * plain file URI when a gallery image has been copied.
     */
    private Uri mCapturedImageURI = null;
    /**
     * URI the crop step writes to; set equal to the provider URI of mCapturedImageFile, so the
     * crop output lands in that same file.
     */
    private Uri mTargetImageURI = null;
    /**
     * Absolute path of the cropped photo, set only after a successful crop; it stays null when no
     * photo was chosen and is passed to MainActivity after registration.
     */
    private String imagePath;
    private PackageManager pman;


    /**
     * Wraps the base context with the stored language before any resource is resolved, so every
     * getString call here uses that locale; an empty stored language keeps the device locale.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        String lang = Preferences.getLang(newBase.getApplicationContext());
        if(!lang.isEmpty()){
            super.attachBaseContext(LocaleHelper.wrap(newBase, lang));
        }else {
            super.attachBaseContext(newBase);
        }
    }


    /**
     * Resolves the string resource and delegates to the String overload.
     */
    private void registrationAlert(int textRes, EditText editText) {
        registrationAlert(getString(textRes), editText);
    }

    /**
     * Shows a modal alert that can't be dismissed by back or outside taps, so OK is the only exit;
     * OK moves focus back to the offending field and selects its text, so the next keystroke
     * replaces it.
     */
    private void registrationAlert(String alertTextString, EditText editText) {
        AlertDialog alertDialog = new AlertDialog.Builder(RegisterNewUser.this, R.style.DialogTheme)
                .setMessage(alertTextString)
                .setCancelable(false)
                .setPositiveButton(R.string.ok_text, (dialog, id) -> {
                    editText.requestFocus();
                    editText.selectAll();
                    isAlertShowing = false;
                }).create();
        alertDialog.show();
        // The flag is set after show() returns and cleared in the OK handler.
        isAlertShowing = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A recreation while the camera or crop screen is open keeps the capture state for its result.
        if (savedInstanceState != null) {
            mCapturedImageFile = (File) savedInstanceState.getSerializable("capturedImageFile");
            mCapturedImageURI = savedInstanceState.getParcelable("capturedImageURI");
            mTargetImageURI = savedInstanceState.getParcelable("targetImageURI");
        }
        // MyVolley receives this activity as its context before any request below is queued.
        MyVolley.setVolleyContext(this);
        setContentView(R.layout.activity_register_new_user);

        viewFlipper = findViewById(R.id.myViewFlipper);
        // Child 0 holds the account fields and child 1 the watch fields; Next moves to 1 and the
        // page-two back arrow returns to 0.
        viewFlipper.setDisplayedChild(0);

        // The terms flow starts as soon as the screen opens, with the agree button colours set
        // first; Next later checks isNewUserAgreed and restarts the flow if agreement is still
        // missing.
        tcAndPP = new TCAndPP();
        tcAndPP.setColorAgree("#77C498", "#FFFFFF");
        tcAndPP.startTCAndPPOnStartRegister(this,Preferences.getLang(this));

        myToast = new CustomToast();
        pman = this.getPackageManager();

        etProfileName = findViewById(R.id.et_profile_name);
        // Runs only when the field loses focus and holds text; the value is trimmed in place, then
        // at most one alert is raised, with length checked before the pattern.
        etProfileName.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && etProfileName.getText().toString().length() > 0) {
                etProfileName.setText(etProfileName.getText().toString().trim());
                String newUsername = etProfileName.getText().toString();

                // Valid lengths are 4 to 15 inclusive after trimming: "abc" (3) gets the length
                // alert, while "abcd" (4) goes on to the pattern check.
                if (newUsername.length() < 4  || newUsername.length() > 15) {
                    registrationAlert(R.string.username_length, etProfileName);
                }
                else {
                    if (Utils.isValidUsername(etProfileName.getText().toString()) == false)
                    {
                        registrationAlert(R.string.username_wrong, etProfileName);
                    }
                }
            }
        });

        etPassword = findViewById(R.id.et_password);
        // On blur with text present, the password is checked against Utils.isPasswordGoodEnough
        // and the requirements alert is shown if it fails.
        etPassword.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && etPassword.getText().toString().length() > 0) {
                if (Utils.isPasswordGoodEnough(etPassword.getText().toString()) == false) {
                    registrationAlert(R.string.password_requirements, etPassword);
                }
            }
        });

        etConfirmPassword = findViewById(R.id.et_confirm_password);
        // On blur, compares the untrimmed confirm text with the untrimmed password text; the Next
        // button compares trimmed copies instead.
        etConfirmPassword.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && etConfirmPassword.getText().toString().length() > 0) {
                if (!etConfirmPassword.getText().toString().equals(etPassword.getText().toString())) {
                    registrationAlert(R.string.passwords_not_matching, etConfirmPassword);
                }
            }
        });


        etWatchId = findViewById(R.id.et_watch_id);
        etWatchNumber = findViewById(R.id.et_watch_phone_number);
        etPhoneNumber = findViewById(R.id.et_phone);
        // Without a hasFocus check, the number is reformatted both when the field gains focus and
        // when it loses it.
        etPhoneNumber.setOnFocusChangeListener((v, hasFocus) -> {
            String phoneNumber = Utils.getFormattedPhoneNumber(etPhoneNumber.getText().toString().trim());
            etPhoneNumber.setText(phoneNumber);

        });
        etWatchNickname = findViewById(R.id.et_watch_nickname);
        etSecurityCode = findViewById(R.id.et_key);
        etEmailAddress = findViewById(R.id.et_emial);
        etEmailAddress.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && etEmailAddress.getText().toString().length() > 0) {
                if (Utils.isValidEmail(etEmailAddress.getText().toString()) == false) {
                    registrationAlert(R.string.email_not_valid, etEmailAddress);
                }

            }
        });

        btnSignUp = findViewById(R.id.sign_up);
        // Sign Up and the key row stay hidden until sendSecKey gets a successful response, so
        // registration can't be submitted before a security code has been requested.
        btnSignUp.setVisibility(View.INVISIBLE);
        btnNextToStepTwo = findViewById(R.id.btn_next);
        btnSecKey = findViewById(R.id.btn_sec_key);
        rlTerms = findViewById(R.id.rl_terms);
        cbTerms = findViewById(R.id.cb_terms);
        txtTermsLink = findViewById(R.id.txt_terms_link);
        // LinkMovementMethod makes links in the terms text respond to taps.
        txtTermsLink.setMovementMethod(LinkMovementMethod.getInstance());
        ivBarcode = findViewById(R.id.iv_barcode);
        addImageWhenRegister = findViewById(R.id.add_photo_when_register);
        // A photo is only offered through the permission check, which first requires the device to
        // have a camera.
        addImageWhenRegister.setOnClickListener(view -> checkCameraAndStoragePermissions());
        ivGoBack = findViewById(R.id.iv_goBack);
        ivGoBackToRegisterUser = findViewById(R.id.iv_goBack_watch_register);
        ivSecKey = findViewById(R.id.sec_key);
        ivPlus = findViewById(R.id.iv_get_contact);
        ivPlusWatchPhone = findViewById(R.id.iv_get_watch_phone);
        sv = findViewById(R.id.scroll_view);
        rlKey = findViewById(R.id.rl_key);
        rlKey.setVisibility(View.INVISIBLE);

        // Same reformatting as the user phone field, on every focus change of the watch number.
        etWatchNumber.setOnFocusChangeListener((v, hasFocus) -> {
            String watchPhoneNumber = Utils.getFormattedPhoneNumber(etWatchNumber.getText().toString().trim());
            etWatchNumber.setText(watchPhoneNumber);
        });
        rlSupport = findViewById(R.id.rl_support);
        rlSupportWatchRegister = findViewById(R.id.rl_support_watch_register);
        // Both support entries open the same dialog, using "EN" when no "language" preference is
        // stored.
        rlSupportWatchRegister.setOnClickListener(v ->
                Utils.showSupportDialog(RegisterNewUser.this, 0,
                        Preferences.getString(RegisterNewUser.this, "language", "EN")));
        rlSupport.setOnClickListener(v ->
                Utils.showSupportDialog(RegisterNewUser.this, 0,
                        Preferences.getString(RegisterNewUser.this, "language", "EN")));


        // Checks run in a fixed order and only the first failure is reported, so the user fixes
        // one problem per tap; for example, mismatched passwords with an invalid email report only
        // the mismatch. Only when every check passes does the flipper move to page two.
        btnNextToStepTwo.setOnClickListener(v -> {
            profileName = etProfileName.getText().toString().trim();
            profilePassword = etPassword.getText().toString().trim();
            confirmPassword = etConfirmPassword.getText().toString().trim();
            emailAddress = etEmailAddress.getText().toString().trim();
            // The stored phone number is the formatted version, the same form the focus listener
            // writes back into the field.
            phoneNumber = Utils.getFormattedPhoneNumber(etPhoneNumber.getText().toString().trim());


                if (!Utils.isValidUsername(profileName)) {
                    myToast.showToast(RegisterNewUser.this, getResources().getString(R.string.username_wrong), true);
                    // Only the username field is cleared on failure; the other failures leave the
                    // typed text in place.
                    etProfileName.setText("");

                } else if (!profilePassword.equals(confirmPassword)) {
                    myToast.showToast(RegisterNewUser.this, getResources().getString(R.string.passwords_not_matching), true);
                } else if (profilePassword.contains(" ")) {
                    myToast.showToast(RegisterNewUser.this, getResources().getString(R.string.pass_intervals_error), true);
                }else if(!Utils.isPasswordGoodEnough(profilePassword)){
                    // Uses a modal alert rather than a toast, and then focuses and selects the
                    // password field.
                    registrationAlert(R.string.password_requirements, etPassword);
                    etPassword.requestFocus();
                    etPassword.selectAll();
                }
                else if(!tcAndPP.isNewUserAgreed()){
                    // Restarts the terms flow instead of showing an error; the user must agree and
                    // tap Next again.
                    tcAndPP.startTCAndPPOnStartRegister(RegisterNewUser.this,Preferences.getLang(RegisterNewUser.this));
                }
                else if (profileName.equals("") || emailAddress.equals("") || phoneNumber.equals("")) {
                    myToast.showToast(RegisterNewUser.this, getResources().getString(R.string.empty_fields), true);

                } else if (!Utils.isValidEmail(emailAddress)) {
                    myToast.showToast(RegisterNewUser.this, getResources().getString(R.string.email_not_valid), true);

                } else {
                    viewFlipper.setDisplayedChild(1);

                }
        });





        // Reads page two, normalising the watch id with checkWatchIdIsIMEI and formatting the
        // watch number before the empty check, then sends them together with the account values
        // captured by Next; the button itself is passed so it can be disabled while the request
        // runs.
        btnSignUp.setOnClickListener(v -> {

            String watchId = etWatchId.getText().toString().trim();
            watchId = Utils.checkWatchIdIsIMEI(watchId);
            String watchNumber = etWatchNumber.getText().toString().trim();
            watchNumber = Utils.getFormattedPhoneNumber(watchNumber);
            String watchNickname = etWatchNickname.getText().toString().trim();
            String securityCode = etSecurityCode.getText().toString().trim();


            if (watchId.equals("") || watchNumber.equals("") || watchNickname.equals("") || securityCode.equals("")) {
                myToast.showToast(RegisterNewUser.this, getResources().getString(R.string.empty_fields), true);


            } else {
                registerUser(profileName, profilePassword, confirmPassword, watchId, watchNumber, phoneNumber,
                        watchNickname, securityCode, emailAddress, btnSignUp);
            }

        });

        // Leaves registration by starting MainActivity and finishing, as onBackPressed does, but
        // without the custom transition.
        ivGoBack.setOnClickListener(v -> {
            startActivity(new Intent(RegisterNewUser.this, MainActivity.class));
            RegisterNewUser.this.finish();
        });

        ivGoBackToRegisterUser.setOnClickListener(v -> viewFlipper.setDisplayedChild(0));

        // The barcode icon goes through the camera permission check before the scanner opens.
        ivBarcode.setOnClickListener(v -> checkCameraPermissions());

        // The key icon calls sendSecKey directly, without the empty-id and junior-id checks that
        // btnSecKey performs.
        ivSecKey.setOnClickListener(v -> sendSecKey());

        // An empty watch id only shows a toast. A junior id opens a store listing for another app
        // instead of requesting a key: the market: scheme is tried first and, if no activity
        // handles it, the same listing is opened as a web page.
        btnSecKey.setOnClickListener(v -> {
            if (etWatchId.getText().toString().equals("")) {
                myToast.showToast(RegisterNewUser.this, getResources().getString(R.string.empty_fields), true);
            } else {
                if (Utils.isJuniorID(etWatchId.getText().toString())) {

                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.allterco.mykijunior")));
                    } catch (ActivityNotFoundException anfe) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.allterco.mykijunior"));
                        startActivity(browserIntent);
                    }

                } else {
                    sendSecKey();
                }

            }
        });

        //Checks the contacts permission before picking the user's phone number from a contact
        ivPlus.setOnClickListener(v -> {
            // With permission missing, a true rationale result means the user has denied it
            // before, so a dialog explains it; otherwise the permission is requested under code 5,
            // which onRequestPermissionsResult turns back into the contact pick.
            if (ContextCompat.checkSelfPermission(RegisterNewUser.this, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(RegisterNewUser.this,
                        Manifest.permission.READ_CONTACTS)) {
                    Utils.logData("check permission status 2");
                    Utils.openDialogPermissionDisabled(RegisterNewUser.this, "Contacts");
                } else {
                    Utils.logData("check permission status 3");
                    //No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(RegisterNewUser.this,
                            new String[]{Manifest.permission.READ_CONTACTS},
                            5);
                }
            } else {
                Utils.logData("check permission status 4");
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // Request code 201 makes onActivityResult fill both the user phone and email
                // fields from the chosen contact.
                startActivityForResult(intent, 201);
            }
        });

        // Same permission flow as the user-phone picker, but with request code 8 and pick code
        // 202, which fills only the watch phone field.
        ivPlusWatchPhone.setOnClickListener(v -> {

            if (ContextCompat.checkSelfPermission(RegisterNewUser.this, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(RegisterNewUser.this,
                        Manifest.permission.READ_CONTACTS)) {
                    Utils.openDialogPermissionDisabled(RegisterNewUser.this, "Contacts");


                } else {
                    //No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(RegisterNewUser.this,
                            new String[]{Manifest.permission.READ_CONTACTS},
                            8);
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, 202);
            }
        });

    }

    /**
     * Back always goes to MainActivity and finishes, even from page two, rather than returning to
     * page one.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(RegisterNewUser.this, MainActivity.class));
        finish();
        overridePendingTransition(R.anim.from_middle, R.anim.to_middle);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the three capture fields that onCreate reads back, so a photo result that arrives
        // after recreation still finds its file and URIs.
        Utils.saveCaptureState(outState, mCapturedImageFile, mCapturedImageURI, mTargetImageURI);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        String securityCodeData;
        // Each request code matches a launcher in this activity: 200 scanner, 201 and 202 contact
        // picks, 55 photo chooser, 155 crop, plus the barcode integrator's own code.
        switch (requestCode) {
            case 200:
                if (resultCode == Activity.RESULT_OK) {
                    // The scanner result fills the watch id field from the "security_code" extra.
                    securityCodeData = intent.getStringExtra("security_code");

                    // The field update and the sound are posted to the handler; the player
                    // releases itself once the sound completes.
                    handler.post(() -> {
                        MediaPlayer mediaPlayer = MediaPlayer.create(RegisterNewUser.this, R.raw.sound);
                        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                        etWatchId.setText(securityCodeData);
                        etWatchId.requestFocus();
                        mediaPlayer.start();
                    });

                }
                break;

            case 201:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = intent.getData();
                    // Spaces are removed from the contact number before it is shown, so "12 34 56"
                    // becomes "123456"; a null or empty number leaves the field unchanged.
                    String phone = Utils.retrieveContactNumber(uri, RegisterNewUser.this);
                    if (phone != null && !phone.equals("")) {

                        phone = phone.replace(" ", "");
                        etPhoneNumber.setText(phone);
                        etPhoneNumber.requestFocus();
                    }

                    // The same contact also fills the email field when it has a non-empty email.
                    String email = Utils.retrieveContactEmail(uri, RegisterNewUser.this);
                    if (email != null && !email.equals("")) {
                        etEmailAddress.setText(email);
                    }

                }
                break;
            case 202:
                if (resultCode == Activity.RESULT_OK) {

                    // Same number handling as code 201, but it fills the watch phone field and no
                    // email is read.
                    Uri uri2 = intent.getData();
                    String phone2 = Utils.retrieveContactNumber(uri2, RegisterNewUser.this);
                    if (phone2 != null && !phone2.equals("")) {
                        phone2 = phone2.replace(" ", "");
                        etWatchNumber.setText(phone2);
                        etWatchNumber.requestFocus();
                    }

                }
                break;
            // Code 155 is the crop of a chooser result, 55 plus 100 as passed to doCrop.
            case 155:
                if (resultCode == Activity.RESULT_OK) {

                    Utils.logIntentExtras(intent);

                    //The cropped image is saved on the mCapturedImageFile
                    imagePath = mCapturedImageFile.getAbsolutePath();
                    Utils.logData("Saving profile picture: " + imagePath);

                    // The photo path is stored under the current watch id as the preference key.
                    Preferences.putString(this, Utils.getWatchId(), imagePath);

                    InputStream is;
                    try {
                        is = new FileInputStream(mCapturedImageFile);
                    } catch (FileNotFoundException e) {
                        Utils.logData("Failed to parse IS: " + e.getMessage());
                        e.printStackTrace();
                        return;
                    }

                    // The stream is closed right after decoding, and the bitmap goes through
                    // Utils.getCroppedBitmap before it is shown.
                    Bitmap originalBitmap = BitmapFactory.decodeStream(is);
                    try { is.close(); } catch (IOException e) { e.printStackTrace(); }
                    Bitmap convertedBitmap = Utils.getCroppedBitmap(originalBitmap);
                    addImageWhenRegister.setImageBitmap(convertedBitmap);
                    // Broadcasts an "image" action so receivers listening for it can react to the
                    // new photo.
                    sendBroadcast(new Intent("image"));

                } else {
                    //Cropping was cancelled, remove the captured file
                    deleteCapturedImageFile();
                }
                // After the crop result is handled, the capture fields are cleared so the next
                // photo starts with a new file.
                mCapturedImageFile = null;
                mCapturedImageURI = null;
                mTargetImageURI = null;
                break;

            case 55:
                // The gallery returns the picked URI in the intent's data; the camera writes to
                // EXTRA_OUTPUT and returns no data, which selects the else branch.
                if (resultCode == Activity.RESULT_OK) {

                    //Either a picture was picked from the gallery or a picture was taken
                    if (intent != null //From the gallery
                            && intent.getData() != null) //From the camera, we don't get any intent at all
                    {
                        Utils.logData("A file was selected: " + intent.getData());
                        mCapturedImageURI = intent.getData();
                        //Copy the acquired data onto our storage
                        try (InputStream in = getContentResolver().openInputStream(mCapturedImageURI);
                             OutputStream out = new FileOutputStream(mCapturedImageFile)) {
                            // Copies in chunks of up to 2048 bytes: a 5000-byte image could take
                            // reads of 2048, 2048 and 904 bytes before read returns -1. If the
                            // first read returns zero or -1, nothing is written and no crop
                            // starts.
                            byte[] buf = new byte[2048];
                            int len = in.read(buf);
                            if (len > 0) {
                                do {
                                    out.write(buf, 0, len);
                                } while ((len = in.read(buf)) != -1);

                                //We don't know if it was a portrait or a landscape
                                Utils.rotateBitmap(mCapturedImageFile = new File(mCapturedImageFile.getAbsolutePath()));
                                mCapturedImageURI = Uri.fromFile(mCapturedImageFile);
                                // 55 + 100 gives 155, so the crop result arrives in the case
                                // above.
                                doCrop(requestCode + 100);
                            }

                        } catch (Exception e) {
                            Utils.logData("Failed to copy image to " + mCapturedImageFile.getAbsolutePath() + ": " + e.getMessage());
                            e.printStackTrace();
                            //Don't need it anymore
                            deleteCapturedImageFile();
                            return;
                        }
                    } else {
                        Utils.logData("A picture was taken");
                        // The file was created empty before the camera started, so zero length
                        // means the camera wrote nothing and the empty file is removed.
                        if (mCapturedImageFile.length() > 0) {
                            Utils.rotateBitmap(mCapturedImageFile);

                            // Notifies observers of the provider URI that the file content changed
                            // after rotation.
                            getContentResolver().notifyChange(mCapturedImageURI, null);

                            doCrop(requestCode + 100);
                        } else {
                            Utils.logData("mCapturedImageFile size is 0");
                            deleteCapturedImageFile();
                        }
                    }
                } else {
                    //Image was not picked, cleanup
                    deleteCapturedImageFile();
                    mCapturedImageFile = null;
                    mCapturedImageURI = null;
                    mTargetImageURI = null;
                }
                break;

            case IntentIntegrator.REQUEST_CODE:
                // parseActivityResult returns null for results it doesn't own, and getContents is
                // null when the scan was cancelled; either case leaves the fields untouched.
                IntentResult res
                        = IntentIntegrator
                        .parseActivityResult(requestCode, resultCode, intent);

                if (res == null) return;
                final String SecurityCode = res.getContents();
                if (SecurityCode != null) {
                    handler.post(() -> {
                        MediaPlayer mediaPlayer = MediaPlayer.create(RegisterNewUser.this, R.raw.sound);
                        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                        // Unlike code 200, focus moves on to the watch phone field after the id is
                        // filled.
                        etWatchId.setText(SecurityCode);
                        etWatchNumber.requestFocus();
                        mediaPlayer.start();

                    });
                }
                break;

        }
    }


    /**
     * Sends the registration and routes the JSON response. An "isok" of true confirms the terms,
     * stores the username and password, and opens MainActivity with extras asking it to log in and
     * show the photo. Any other response is reduced to an error key, mapped to a localised message
     * and shown as a toast. Both callbacks re-enable the button.
     */
    private void registerUser(String username, String password, String confirm_password, String watchId, String watchNumber,
                              String phoneNumber, String watchNickname, String sec_code, String email, View view) {

        if (view != null) //Avoid double-clicks while waiting a response
            view.setEnabled(false);

        String url = Utils.baseUrl + "user";
        Map<String, String> bodyMap = new HashMap<>();
        bodyMap.put("username", username);
        // Only the password goes through Utils.sanitisePassword; the confirmation is sent as
        // typed.
        bodyMap.put("password", Utils.sanitisePassword(password));
        bodyMap.put("passmatch", confirm_password);
        bodyMap.put("userPhone", phoneNumber);
        bodyMap.put("watchId", watchId);
        bodyMap.put("watchApi", "1");
        bodyMap.put("watchName", watchNickname);
        bodyMap.put("watchPhone", watchNumber);
        bodyMap.put("pinCode", sec_code);
        bodyMap.put("mail", email);




        MyVolley.requestJSONObject(url, response -> {
            if (view != null)
                view.setEnabled(true);
            // A missing "isok" counts as failure.
            boolean userIsCreated = response.optBoolean("isok", false);
            //{"isok":false,"data":{"err":["username already used"]}}

            JSONObject data = response.optJSONObject("data");
            if (userIsCreated) {
                tcAndPP.onConfirmRegistration(this,username);
                myToast.showToast(RegisterNewUser.this, getResources().getString(R.string.account_created), false);
                Preferences.putString(this,"Username", username);
                // The password is handed to Utils after success, alongside the stored username,
                // for the login that MainActivity is asked to start.
                Utils.setUserPassword(password);
                Intent intent = new Intent(RegisterNewUser.this, MainActivity.class);
                intent.putExtra("toastMessage", getResources().getString(R.string.account_created));
                intent.putExtra("logInNow",true);
                // imagePath is null here when no photo was cropped.
                intent.putExtra("imagePathFromRegistration",imagePath);
                startActivity(intent);
                myToast.dismiss();
                finish();
            } else {

                String errorMessage = "";
                try {
                    String errKey;
                    // The error key is taken from the first element of data.err when it is an
                    // array, from data.err when it is a string, or from a top-level "err" when
                    // there is no data object.
                    if (data != null) {
                        JSONArray errorArray = data.optJSONArray("err");
                        if (errorArray != null)
                            errKey = errorArray.getString(0);
                        else
                            errKey = data.optString("err","");
                    } else {
                        errKey = response.optString("err","");
                    }

                    errorMessage = ServerErrorCommands.getServerResponseMessage(this, errKey);
                    // Only this exact key moves the user back to page one, where the username
                    // field is.
                    if (errKey.equals("username already used"))
                        viewFlipper.setDisplayedChild(0);//Go back so that the user knows what's up
                } catch (Exception ignored) {}


                myToast.showToast(RegisterNewUser.this, errorMessage, true);

            }

        }, error -> {
            if (view != null)
                view.setEnabled(true);
            // Network and HTTP errors go to Utils.getErrorResponse, which receives the same toast
            // used above.
            Utils.getErrorResponse(RegisterNewUser.this, error, LOG, myToast,"");
            error.printStackTrace();


        }, bodyMap,false,false);

    }

    /**
     * Requests a security code for the watch id in the field, which is not trimmed here, unlike in
     * Sign Up. A successful response reveals the key input and the Sign Up button; a failure shows
     * a message built from the whole response.
     */
    private void sendSecKey() {

        String watchId = etWatchId.getText().toString();
        watchId = Utils.checkWatchIdIsIMEI(watchId);

        // The normalised id is appended to the URL as the "id" query parameter.
        String url = Utils.baseUrl + "watch/pin?id=" + watchId;
        HashMap<String, String> params = new HashMap<>();


        MyVolley.requestJSONObject(url, response -> {

            boolean isOk = response.optBoolean("isok", false);
            String msg = response.optString("msg", "");

            if (isOk) {

                // The request button is swapped for the key icon, which later calls sendSecKey
                // again without btnSecKey's checks.
                btnSecKey.setVisibility(View.INVISIBLE);
                ivSecKey.setVisibility(View.VISIBLE);
                rlKey.setVisibility(View.VISIBLE);
                etSecurityCode.requestFocus();
                btnSignUp.setVisibility(View.VISIBLE);
                // Even on success the server "msg" is mapped through ServerErrorCommands to get
                // the text shown.
                msg = ServerErrorCommands.getServerResponseMessage(RegisterNewUser.this, msg);
                myToast.showToast(RegisterNewUser.this,
                        msg,
                        false);

            } else {
                String message = ServerErrorCommands.getErrorCommand(this, response);


                myToast.showToast(RegisterNewUser.this,
                        message,
                        true);

            }


        }, error -> {

            Utils.getErrorResponse(RegisterNewUser.this, error, LOG, myToast,"");
            error.printStackTrace();


        }, params,true, false);
    }

    /**
     * The camera permission is checked before the barcode scanner opens: a previous denial shows a
     * dialog, otherwise the permission is requested under code 106, and once it is held
     * ScanBarcodeActivity is started for result 200.
     */
    private void checkCameraPermissions() {


        if (ContextCompat.checkSelfPermission(RegisterNewUser.this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(RegisterNewUser.this,
                    Manifest.permission.CAMERA)) {
                Utils.logData("check permission status 2");
                Utils.openDialogPermissionDisabled(RegisterNewUser.this, "Camera");
            } else {
                Utils.logData("check permission status 3");
                //No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(RegisterNewUser.this,
                        new String[]{Manifest.permission.CAMERA},
                        106);
            }
        } else {

            Intent intent = new Intent(this, ScanBarcodeActivity.class);
            startActivityForResult(intent, 200);

        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, as with an interrupted request, is ignored. Only the first result
        // is checked where a request asks for one permission; the photo request asks for two.
        if (grantResults.length > 0) {

            // Request codes 5, 106, 8 and 100 match the contacts, camera, watch-contact and photo
            // requests, and each one resumes the action that asked for the permission.
            if (requestCode == 5) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Utils.logData("Permission is granted");
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, 201);
                }
            } else if (requestCode == 106) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Utils.logData("Permission is granted");
                    Intent intent = new Intent(this, ScanBarcodeActivity.class);
                    startActivityForResult(intent, 200);
                }
            } else if (requestCode == 8) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Utils.logData("Permission is granted");
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, 202);
                }

            } else if (requestCode == 100) {
                // The photo flow needs both camera and storage; a result such as [GRANTED, DENIED]
                // does nothing, and the user must tap the photo again to be asked once more.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    chooseFileOrTakePicture(55);
                }
            }
        }
    }

    /**
     * Scrolls the ScrollView to its bottom when the field it listens to gains focus.
     */
    private class ScrollDownListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Utils.logData("onFocusChange : " + hasFocus);
            if (hasFocus) {
                // Posting defers the scroll until after the current focus event has been
                // processed.
                sv.post(() -> sv.smoothScrollTo(0, sv.getBottom()));
            }

        }
    }

    /**
     * On a device without a camera, the photo tap does nothing. With both permissions held, the
     * chooser opens; otherwise a denial dialog is shown for the camera first, then storage, and
     * only when neither needs a rationale are both requested together under code 100.
     */
    public void checkCameraAndStoragePermissions() {


        String[] permissions = {Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        //Only allow the user to choose a picture if the device has a camera
        if (pman.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            if (ContextCompat.checkSelfPermission(RegisterNewUser.this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(RegisterNewUser.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                chooseFileOrTakePicture(55);

            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(RegisterNewUser.this, Manifest.permission.CAMERA)
                        || ActivityCompat.shouldShowRequestPermissionRationale(RegisterNewUser.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(RegisterNewUser.this, Manifest.permission.CAMERA)) {
                        Utils.openDialogPermissionDisabled(RegisterNewUser.this, "Camera");
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(RegisterNewUser.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Utils.openDialogPermissionDisabled(RegisterNewUser.this, "Storage");

                    }
                } else {
                    ActivityCompat.requestPermissions(RegisterNewUser.this
                            , permissions
                            , 100);
                }
            }
        }
    }

    /**
     * Prepares an empty JPEG in a Pictures subfolder and opens one chooser that offers both the
     * gallery and the camera, with the result reported under requestCode. If the folder can't be
     * created, it returns before any capture state is set.
     */
    public void chooseFileOrTakePicture(int requestCode) {
        File capturedFileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyKiWatch");
        if (!capturedFileDir.exists()) {
            if (!capturedFileDir.mkdirs()) {
                Utils.logData("Could not create " + capturedFileDir.getAbsolutePath() + " !!!!");
                return;
            } else {
                Utils.logData(capturedFileDir.getAbsolutePath() + " created!!!");
            }
        }

        // The name is IMG_ followed by the current millisecond count, so each tap gets a new file.
        mCapturedImageFile = new File(capturedFileDir.getAbsolutePath() + "/IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
        if (!mCapturedImageFile.exists()) {
            Utils.logData(mCapturedImageFile.getAbsolutePath() + " does not exist, naturally.");
            try {
                mCapturedImageFile.createNewFile();
                Utils.logData(mCapturedImageFile.getAbsolutePath() + " created!");
            } catch (IOException e) {
                Utils.logData("Could not pre-create image mCapturedImageFile. Resulting image will be of a unusable resolution");
                e.printStackTrace();
            }
        }


        // The provider authority is the package name plus ".fileProvider", and it must match the
        // provider the app declares, or no URI can be produced for the file.
        mCapturedImageURI = GenericFileProvider.getUriForFile(getApplicationContext(),
                getPackageName() + ".fileProvider", mCapturedImageFile);
        // Source and target URIs start out equal, so the crop writes its result over the captured
        // file.
        mTargetImageURI = mCapturedImageURI;
        Utils.logData("mCapturedImageURI: " + mCapturedImageURI.toString());


        Intent getCameraImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write to the provider URI; this is why a camera result
        // carries no data.
        getCameraImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);



        //--- Gallery-----------------------------------------------------------------------------
        // Pick image

        Intent getGalleryImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getGalleryImageIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getGalleryImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        getGalleryImageIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(getGalleryImageIntent, "Image Chooser");
        // The camera intent is added as an extra initial option, so gallery apps and the camera
        // appear in the same chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{getCameraImageIntent});
        chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Utils.logData("Starting activity for result with code " + requestCode);
        startActivityForResult(chooserIntent, requestCode);

    }



    /**
     * Starts a square crop with a 512 by 512 aspect from mCapturedImageURI into mTargetImageURI;
     * both must be set first, and the result comes back under the given request code.
     */
    private void doCrop(int requestCode) {
        Utils.logData("Cropping image at " + mCapturedImageURI.getPath());
            Crop.of(mCapturedImageURI, mTargetImageURI).asSquare().withAspect(512, 512).start(this, requestCode);


    }
    /**
     * Expects mCapturedImageFile to be set. A path without a separator is treated as a name in the
     * app's private files and removed with deleteFile; any other path is deleted directly.
     */
    private void deleteCapturedImageFile() {
        if (!mCapturedImageFile.getAbsolutePath().contains("/")) {
            deleteFile(mCapturedImageFile.getAbsolutePath());
        } else {
            mCapturedImageFile.delete();
        }
    }
}
