/*
 * Runs the login screen: it gates first use on a personal data notice and a language choice,
 * themes the layout by the mobile operator name, and either logs in from the form or resumes a
 * session from stored tokens. onCreate starts the language step and, after an optional
 * rooted-device prompt, performSetup wires the views and then tries checkAccessToken or an
 * immediate login. A successful login in enterInProfile saves tokens and profile data, may divert
 * to an update, and otherwise hands off to TCAndPP. onActivityResult then publishes the held login
 * data, may run a weak-password flow, and calls getWatchID, which picks a watch, starts
 * BaseTabsActivity and finishes this screen. The fields phone, email and securityToken carry login
 * data between those steps, and timeElapsed is a one-second debounce shared by the two main
 * buttons.
 */
package com.elsazo.safewatch_kiddo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.allterco.tcpp.TCAndPP;
import com.elsazo.safewatch_kiddo.CustomToast;
import com.elsazo.safewatch_kiddo.Preferences;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.ServerErrorCommands;
import com.elsazo.safewatch_kiddo.SystemProperties;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.items.CHandler;
import com.elsazo.safewatch_kiddo.items.ItemLanguages;
import com.elsazo.safewatch_kiddo.items.LocaleHelper;
import com.elsazo.safewatch_kiddo.items.WatchNickname;
import com.elsazo.safewatch_kiddo.volley.MyVolley;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.scottyab.rootbeer.RootBeer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    EditText etProfileName, etPassword;
	Button btnEnter;
	TextView btnCreateProfile, btnForgottenPassword;
	RelativeLayout rlMain;
	ImageView iVOperatorLogo,iVAppLogo;
	ScrollView svFields;
	RelativeLayout rlSupport;
	/**
	 * dialogForgottenPass is reassigned at every step of the forgotten-credentials flow, so it
	 * always names the dialog currently on screen; sendForgottenPassword relies on that to dismiss
	 * the right one. dialogNotice is created only in onResume and read there again on later
	 * resumes.
	 */
	Dialog dialogForgottenPass,dialogLanguages,dialogNotice;
	CustomToast myToast;
	/**
	 * Captured once in onCreate; getWatchID reads its "type" extra to forward it to the tabs
	 * screen.
	 */
	Intent intent;
	View rlLoading;
    private ArrayList<ItemLanguages> listLanguages;
    ToolTipView myToolTipView;
    /**
     * Time in milliseconds of the last accepted press of either the enter or the create-profile
     * button. Both share it, so a press of one blocks the other for one second; zero at start lets
     * the first press through.
     */
    private long timeElapsed;
    /**
     * Record which support tip is on screen, so a click on the tip or on the support area clears
     * the matching preference flag; showNewMessage wins when both are set.
     */
    boolean showTip = false, showNewMessage = false;
    /**
     * Language code highlighted in the language dialog; a row click updates it and Save persists
     * it. The adapter turns an empty value into "EN" the first time it draws a row.
     */
    String selectedLanguage = "";

	/**
	 * Created in onCreate and used by onResume both to open the privacy policy from the notice and
	 * to read whether the terms were agreed.
	 */
	TCAndPP tcAndPP;
    /**
     * Set once the notice dialog has been built in this instance, so later resumes take the
     * check-result branch instead of building it again.
     */
    boolean gdprStep1Asked = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied here, before super, so every resource lookup of this activity,
        // including layouts inflated later, resolves in the stored language; an empty value keeps
        // the system locale.
        String currentLang = Preferences.getLang(newBase.getApplicationContext());
        if(!currentLang.isEmpty()) {
            super.attachBaseContext(LocaleHelper.wrap(newBase, currentLang));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    /**
     * This runs only while no access token is held, and it gates the login screen on the personal
     * data notice. gdprStep1Asked keeps the notice from being built twice in one activity
     * instance. On a later resume once the notice has closed, that is when coming back from the
     * privacy policy screen opened by the neutral button, the else branch decides instead. If the
     * terms were not agreed there, the activity finishes. Otherwise the step is recorded and the
     * language choice follows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(Utils.getAccessToken().length() == 0) {

            if(!Preferences.getBoolean(getApplicationContext(), "gdprStep1", false)) {
                if(!gdprStep1Asked) {
                    gdprStep1Asked = true;
                    // The language dialog may already be up from the selectLanguage call in
                    // onCreate; it is closed so the notice comes first, and accepting the notice
                    // opens the language step again.
                    if(dialogLanguages != null && dialogLanguages.isShowing()) {
                        dialogLanguages.dismiss();
                    }

                    dialogNotice = new AlertDialog.Builder(this)
                            .setTitle("Personal data notice")
                            .setMessage(getString(R.string.gdpr_notice_1, getString(R.string.app_name)))
                            .setPositiveButton(R.string.button_accept, (dialogInterface, i) -> {
                                // Recording the step makes every later resume skip the notice and
                                // go straight to selectLanguage.
                                Preferences.putBoolean(getApplicationContext(), "gdprStep1", true);
                                selectLanguage();
                            })
                            .setNegativeButton(R.string.button_reject, (dialogInterface, i) -> {
                                Utils.logOut(MainActivity.this, "", true);
                                finish();
                            })
                            .setNeutralButton(R.string.privacy_policy, (dialogInterface, i) -> {
                                // The loading overlay stays until the next resume, where the
                                // else-if branch hides it once the notice is no longer showing and
                                // the terms were agreed.
                                showLoading();
                                tcAndPP.startTCAndPPOnStartRegister(MainActivity.this);
                            })
                            .setCancelable(false)
                            .create();
                    dialogNotice.show();
                } else if(!dialogNotice.isShowing()) {
                    if(!tcAndPP.isNewUserAgreed()) {
                        finish();
                    } else {
                        hideLoading();
                        Preferences.putBoolean(getApplicationContext(), "gdprStep1", true);
                        selectLanguage();
                    }
                }
            } else {
                // Notice already accepted: each resume calls selectLanguage, which reopens the
                // language dialog only when no choice was saved and none is showing.
                selectLanguage();
            }
        } else {
            // Holding an access token means a login already happened, so the notice step is marked
            // as done.
            Preferences.putBoolean(getApplicationContext(), "gdprStep1", true);
        }
    }

    /**
     * Static, so other classes can read it without an instance; it is set from the application
     * flags in each onCreate.
     */
    public static boolean isDebuggable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Utils.logData("MainActivity::onCreate();");
		// FLAG_DEBUGGABLE is one bit of the flags mask; a non-zero AND means the build is
		// debuggable.
		isDebuggable = ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );

        // Any password left under this key is removed on every start; this screen takes the
        // password from etPassword instead.
        Preferences.deleteKey(getApplicationContext(), "Password");
		timeElapsed = 0;

		// The slug is set before the instance is created and before onResume can use it.
		TCAndPP.setSlug(this,"mykiwatch_generic");
		tcAndPP = new TCAndPP();

		// MyVolley is given this activity as its context before any request in this class is made.
		MyVolley.setVolleyContext(this);
		intent = getIntent();

		// Runs before setContentView: with a saved choice it only changes the language, because
		// updateTexts returns early while etProfileName is still null; otherwise it opens the
		// language dialog.
		selectLanguage();

		myToast = new CustomToast();

        // The random UUID is written only when the key is absent, so it is created once and kept
        // on later starts.
        if(!Preferences.contains(getApplicationContext(), "uuid")) {
            Preferences.putString(getApplicationContext(), "uuid", UUID.randomUUID().toString());
        }

		setContentView(R.layout.activity_main);

        etProfileName = (EditText) findViewById(R.id.et_profile_name);
        etPassword = (EditText) findViewById(R.id.et_password);
        btnEnter = (Button) findViewById(R.id.btn_enter_profile);
		btnCreateProfile = (TextView) findViewById(R.id.btn_create_profile);
        btnForgottenPassword = (TextView) findViewById(R.id.btn_forgoten_password);
        rlMain = (RelativeLayout) findViewById(R.id.rl_main);
		iVOperatorLogo = (ImageView) findViewById(R.id.img_operator_logo); 
		iVAppLogo = (ImageView) findViewById(R.id.img_app_logo);
		svFields = (ScrollView) findViewById(R.id.sv_fields);
		rlSupport = (RelativeLayout) findViewById(R.id.rl_support);
		rlLoading = findViewById(R.id.rlLoading);
		// Hidden at start; showLoading and hideLoading toggle it around the network requests.
		rlLoading.setVisibility(View.GONE);

		// The rooted-device check is skipped once the user chose never to be asked. performSetup
		// runs only after the user answers, so on a rooted device the screen has no listeners
		// until then; No ends the whole process with exit status 1.
		if (!Preferences.getBoolean(getApplicationContext(), "noRootAsk", false)) {
            RootBeer rootBeer = new RootBeer(getApplicationContext());
			if (rootBeer.isRooted()) {
				Utils.logData("DEVICE IS ROOTED!!!");
				new AlertDialog.Builder(this)
						.setTitle(R.string.device_rooted_title)
						.setMessage(R.string.device_rooted)
						.setPositiveButton(R.string.Yes, (dialog, which) -> performSetup())
						.setNegativeButton(R.string.No, (dialog, which) -> System.exit(1))
						.setNeutralButton(R.string.never_ask, (dialog, which) -> {
                            Preferences.putBoolean(getApplicationContext(), "noRootAsk", true);
                            performSetup();
                        })
						.create()
						.show();
			} else {
                performSetup();
            }
		} else {
            performSetup();
        }

		// A message passed in by the starting intent is shown after setup has been run or deferred
		// to the root dialog.
		if (getIntent() != null && getIntent().hasExtra("toastMessage")) {
			myToast.showToast(this, getIntent().getStringExtra("toastMessage"), false);
		}
	}

	@Override
	protected void onDestroy() {
		Utils.logData("onDestroy()");

        // Toast and language dialog are closed so no window stays attached to the destroyed
        // activity.
        if(myToast != null)
            myToast.dismiss();

        if (dialogLanguages != null && dialogLanguages.isShowing()) {
            dialogLanguages.dismiss();
        }

		super.onDestroy(); 
	}

	/**
	 * Wires the listeners of the login screen, themes it by operator, restores the saved username
	 * and tokens, and finally either logs in at once or checks an existing session. It runs at
	 * most once per onCreate, either directly or from a button of the rooted-device dialog.
	 */
	private void performSetup() {
		// Opening support also retires whichever tip is showing, using the same flags as the
		// tooltip's own click handler.
		rlSupport.setOnClickListener(v -> {
            Utils.showSupportDialog(MainActivity.this, 0, Preferences.getString(MainActivity.this, "language", "EN"));
            if (showNewMessage) {
                Preferences.putBoolean(MainActivity.this, "support_message", false);
            } else if (showTip) {
                Preferences.putBoolean(MainActivity.this, "support_main", false);
            }
            if (myToolTipView != null && myToolTipView.getVisibility() == View.VISIBLE) {
                myToolTipView.remove();
            }
        });

		//hide the bottom buttons while the keyboard is open
        rlMain.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // Example: a root view 2000 px tall with the visible frame ending at r.bottom 1200
            // gives 800, above the 300 px threshold, so the keyboard counts as open; with r.bottom
            // 1950 the 50 px left over counts as closed.
            Rect r = new Rect();
            rlMain.getWindowVisibleDisplayFrame(r);
            int screenHeight = rlMain.getRootView().getHeight();

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            int keypadHeight = screenHeight - r.bottom;

            if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                // keyboard is opened
                btnCreateProfile.setVisibility(View.GONE);
                rlSupport.setVisibility(View.GONE);

                // A visible support tip is removed and its flag cleared here, so opening the
                // keyboard once retires the tip for good.
                if (myToolTipView != null && myToolTipView.getVisibility() == View.VISIBLE) {
                    myToolTipView.remove();
                    Preferences.putBoolean(MainActivity.this, "support_main", false);
                }
            }
            else {
                // keyboard is closed
                btnCreateProfile.setVisibility(View.VISIBLE);
                rlSupport.setVisibility(View.VISIBLE);
            }
        });

		// Keeps the keyboard hidden on entry, so the bottom buttons are visible when the screen
		// opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		try {
			// Operator name and numeric code come from system properties; an empty name falls back
			// to the last stored one. Any exception in this block is swallowed, which skips the
			// remaining theming but lets setup continue below.
			String networkOperator = SystemProperties.read("gsm.operator.alpha");
            String mccMnc = SystemProperties.read("gsm.operator.numeric");

            Utils.logData("Carrier: " + networkOperator + ", mccmnc: "+mccMnc);

			if (!networkOperator.equals("")) {
				Preferences.putString(this, "operator", networkOperator);
			} else {
				networkOperator = Preferences.getString(this, "operator", "");
			}

			// Only the first matching operator branch applies; names are compared ignoring case,
			// one branch by substring, and one branch also matches by the numeric code alone.
			if (networkOperator.equalsIgnoreCase("Mtel") || networkOperator.equalsIgnoreCase("A1 BG")) {
                btnEnter.setBackgroundResource(R.drawable.round_shape_red);
                btnCreateProfile.setBackgroundResource(R.drawable.round_shape_dark_red);
                rlMain.setBackground(getResources().getDrawable(R.drawable.background_mtel));
                btnForgottenPassword.setTextColor(getResources().getColor(R.color.blue));

                iVOperatorLogo.setVisibility(View.VISIBLE);

                // Status bar colouring needs API 21; older devices keep the default bar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();

                    // clear FLAG_TRANSLUCENT_STATUS flag:
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                    // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                    // finally change the color
                    window.setStatusBarColor(getResources().getColor(R.color.ColorPrimaryDarkBlack)); //status bar or the time bar at the top
                }
            } else if (networkOperator.toLowerCase().contains("mtn zambia")) {
                iVOperatorLogo.setImageDrawable(getResources().getDrawable(R.drawable.mtn_logo));
                iVOperatorLogo.setVisibility(View.VISIBLE);
                // The logo is fixed at 90 dp high with 15 dp left and 10 dp top margins, converted
                // to pixels for this screen.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Utils.convertDpToPx(90, this) );
                lp.setMargins(Utils.convertDpToPx(15, this), Utils.convertDpToPx(10, this), 0, 0);
                iVOperatorLogo.setLayoutParams(lp);
                btnEnter.setBackgroundResource(R.drawable.round_shape_gray_login);
                btnCreateProfile.setBackgroundResource(R.drawable.round_shape_gray_login);
                rlMain.setBackground(getResources().getDrawable(R.drawable.background_mtn_zambia));
                btnForgottenPassword.setTextColor(getResources().getColor(R.color.blue));

                iVOperatorLogo.setVisibility(View.VISIBLE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();

                    // clear FLAG_TRANSLUCENT_STATUS flag:
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                    // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                    // finally change the color
                    window.setStatusBarColor(getResources().getColor(R.color.status_bar_mtn_zambia)); //status bar or the time bar at the top
                }
            } else if (networkOperator.equalsIgnoreCase("Vip MK") || (mccMnc.equals("29403"))) {
				iVOperatorLogo.setImageDrawable(getResources().getDrawable(R.drawable.a1_logo));
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Utils.convertDpToPx(100, MainActivity.this));
				lp.setMargins(Utils.convertDpToPx(20, MainActivity.this), 0, 0, 0);
				iVOperatorLogo.setLayoutParams(lp);
				iVOperatorLogo.setVisibility(View.VISIBLE);
			} else if (networkOperator.equalsIgnoreCase("vala") || networkOperator.equalsIgnoreCase("ipko")) {

				btnEnter.setBackgroundResource(R.drawable.round_shape_dark_blue);
				btnCreateProfile.setBackgroundResource(R.drawable.round_shape_red_pink);
				rlMain.setBackground(getResources().getDrawable(R.drawable.background_vala));
				iVOperatorLogo.setVisibility(View.VISIBLE);
				// Here the operator logo takes the full width and the app logo is hidden, unlike
				// in the other branches.
				iVOperatorLogo.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						Utils.convertDpToPx(100, MainActivity.this)));
				
				btnForgottenPassword.setTextColor(getResources().getColor(R.color.light_gray));
				iVOperatorLogo.setImageDrawable(getResources().getDrawable(R.drawable.vala_logo_new));
				iVOperatorLogo.setBackground(getResources().getDrawable(R.drawable.vala_logo_background_color));
				iVAppLogo.setVisibility(View.GONE); 
						
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					getWindow().setStatusBarColor(getResources().getColor(R.color.ColorPrimaryDarkBlack)); //status bar or the time bar at the top
				}
			} else if (networkOperator.equalsIgnoreCase("go mobile")) {

				iVOperatorLogo.setImageDrawable(getResources().getDrawable(R.drawable.go_logo));
				iVOperatorLogo.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Utils.convertDpToPx(90, this) );
                lp.setMargins(Utils.convertDpToPx(15, this), Utils.convertDpToPx(10, this), 0, 0);
                iVOperatorLogo.setLayoutParams(lp);
				btnEnter.setBackgroundResource(R.drawable.round_shape_go_mobile);
				btnCreateProfile.setBackgroundResource(R.drawable.round_shape_go_mobile);
				btnForgottenPassword.setTextColor(getResources().getColor(R.color.go_mobile_btn));
				rlMain.setBackground(getResources().getDrawable(R.drawable.background_go_mobile));

				Window window = this.getWindow();
				// From API 23 a white bar gets dark icons through the light-status-bar flag, OR-ed
				// into the existing flags so other UI flags are kept; API 21 and 22 get a coloured
				// bar instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// white status bar with dark icons (requires API 23+)
					getWindow().setStatusBarColor(Color.WHITE);
					int flags = getWindow().getDecorView().getSystemUiVisibility();
					flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
					getWindow().getDecorView().setSystemUiVisibility(flags);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// colored status bar (API 21-22)
					window.setStatusBarColor(ContextCompat.getColor(this, R.color.go_mobile_btn));
				}

			} else if (networkOperator.equalsIgnoreCase("cosmote gr")) {
				iVOperatorLogo.setImageDrawable(getResources().getDrawable(R.drawable.cosmote_logo));
				iVOperatorLogo.setVisibility(View.VISIBLE);

				btnForgottenPassword.setTextColor(getResources().getColor(R.color.blue_support));
                btnEnter.setBackgroundResource(R.drawable.round_shape_cosmote_green);
				btnCreateProfile.setBackgroundResource(R.drawable.round_shape_cosmote_blue);

				Window window = this.getWindow();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// colored status bar (requires API 21+)
					window.setStatusBarColor(ContextCompat.getColor(this, R.color.cosmote_green));
				}
			}

		} catch (Exception ignored) {}

		// Prefills the last username that enterInProfile stored after a successful login.
		String name = Preferences.getString(this, "Username", "");
		if (!name.equals("")) {
			etProfileName.setText(name);
		}

		btnEnter.setOnClickListener(v -> {
            long now = Calendar.getInstance().getTimeInMillis();
            // 1e3 is 1000 ms: a press within a second of the last accepted press of either main
            // button is ignored. Example: accepted at 10000, a press at 10800 gives 800 < 1000 and
            // returns.
            if (now - timeElapsed < 1e3) return;
            timeElapsed = now;

            String userProfileName = "",password = "";
            try {
                // Both fields are trimmed, so surrounding spaces never reach Utils; only the
                // username is validated here, and an invalid one clears the field.
                userProfileName = etProfileName.getText().toString().trim();
                password = etPassword.getText().toString().trim();
            } catch (Exception e) {
                userProfileName = "";
            }
            if (!Utils.isValidUsername(userProfileName)) {
                myToast.showToast(MainActivity.this, getResources().getString(R.string.username_wrong), true);
                etProfileName.setText("");
            } else {
                // enterInProfile adds no parameters of its own, so the credentials must be set in
                // Utils before it runs.
                Utils.setUserName(userProfileName);
                Utils.setUserPassword(password);
                enterInProfile();
            }
        });

		btnForgottenPassword.setOnClickListener(v -> {
            // The chooser offers three paths; each replaces dialogForgottenPass with its own form,
            // and that form's close button dismisses it and clicks this button again to return to
            // the chooser.
            dialogForgottenPass = new Dialog(MainActivity.this, R.style.DialogTheme);
            dialogForgottenPass.setCancelable(true);
            dialogForgottenPass.setContentView(R.layout.custom_dialog_reset_password_buttons);

            dialogForgottenPass.findViewById(R.id.btn_big_cancel).setOnClickListener(v1 -> dialogForgottenPass.dismiss());

            dialogForgottenPass.findViewById(R.id.btn_sMyKi).setOnClickListener(v12 -> {
                dialogForgottenPass.dismiss();
                dialogForgottenPass = new Dialog(MainActivity.this, R.style.DialogTheme);
                dialogForgottenPass.setCancelable(false);
                dialogForgottenPass.setContentView(R.layout.custom_dialog_forgotten_password);

                // The phone form is not cancelable; it closes through its cancel button, which
                // returns to the chooser, or when sendForgottenPassword gets a reply.
                EditText phoneNum = (EditText) dialogForgottenPass.findViewById(R.id.et_phone_number);
                EditText etName = (EditText) dialogForgottenPass.findViewById(R.id.et_name);

                dialogForgottenPass.findViewById(R.id.btn_password_cancel).setOnClickListener(v123 -> {
                    dialogForgottenPass.dismiss();
                    btnForgottenPassword.performClick();
                });

                dialogForgottenPass.findViewById(R.id.btn_password_send).setOnClickListener(v124 -> {
                    String numberPhone = phoneNum.getText().toString();
                    String userName = etName.getText().toString();
                    // Both fields must be non-empty; the phone number gets no format check.
                    if (numberPhone.equals("") || userName.equals("")) {
                        myToast.showToast(MainActivity.this, getResources().getString(R.string.empty_fields), true);
                    } else {
                        sendForgottenPassword(userName, numberPhone);
                    }

                });

                dialogForgottenPass.show();
            });

            dialogForgottenPass.findViewById(R.id.btn_sMail).setOnClickListener(v13 -> {
                dialogForgottenPass.dismiss();
                dialogForgottenPass = new Dialog(MainActivity.this, R.style.DialogTheme);
                dialogForgottenPass.setCancelable(false);
                dialogForgottenPass.setContentView(R.layout.custom_dialog_forgotten_password_email);

                EditText etEmail = (EditText) dialogForgottenPass.findViewById(R.id.et_email);

                dialogForgottenPass.findViewById(R.id.btn_close).setOnClickListener(v131 -> {
                    dialogForgottenPass.dismiss();
                    btnForgottenPassword.performClick();
                });
                dialogForgottenPass.findViewById(R.id.btn_send).setOnClickListener(v132 -> {
                    if (Utils.isValidEmail(etEmail.getText().toString())) {
                        // Only a valid address closes the form and sends; otherwise the form stays
                        // open and a toast explains why.
                        dialogForgottenPass.dismiss();
                        sendForgottenPasswordToMail(etEmail.getText().toString());
                    } else {
                        myToast.showToast(MainActivity.this, getString(R.string.email_not_valid), true);
                    }
                });

                dialogForgottenPass.show();
            });

            dialogForgottenPass.findViewById(R.id.btn_fUsername).setOnClickListener(v14 -> {
                dialogForgottenPass.dismiss();
                dialogForgottenPass = new Dialog(MainActivity.this, R.style.DialogTheme);
                dialogForgottenPass.setCancelable(false);
                dialogForgottenPass.setContentView(R.layout.custom_dialog_forgotten_username);

                EditText forgottenMail = (EditText) dialogForgottenPass.findViewById(R.id.et_email_u);

                dialogForgottenPass.findViewById(R.id.btn_close).setOnClickListener(v141 -> {
                    dialogForgottenPass.dismiss();
                    btnForgottenPassword.performClick();
                });
                // An invalid address keeps the form open; a valid one starts the request and then
                // closes the form.
                dialogForgottenPass.findViewById(R.id.btn_send).setOnClickListener(v142 -> {
                    String email = forgottenMail.getText().toString();
                    if (!Utils.isValidEmail(email)) {
                        myToast.showToast(MainActivity.this, getResources().getString(R.string.email_not_valid), true);
                    } else {
                        sendForgottenUsername(email);
                        dialogForgottenPass.dismiss();
                    }

                });

                dialogForgottenPass.show();
            });

            dialogForgottenPass.show();

        });

		// Shares the one-second debounce with the enter button, then replaces this screen with
		// registration and finishes it.
		btnCreateProfile.setOnClickListener(v -> {
            long now = Calendar.getInstance().getTimeInMillis();
            if (now - timeElapsed < 1e3) return;
            timeElapsed = now;

            startActivity(new Intent(MainActivity.this, RegisterNewUser.class));
            overridePendingTransition(R.anim.from_middle, R.anim.to_middle);
            MainActivity.this.finish();
        });

        // Shows the support tip if one is pending, before the session check can leave this screen.
        checkForSupportTooltip();
		Utils.registerForSupportNotifications(MainActivity.this);
		// Tokens are read back from preferences through CHandler.getInstance().decrypt, the counterpart of encrypt
		// call used when storing them in enterInProfile. An empty stored value still goes through
		// the same call.
		Utils.setUserName(Preferences.getString(MainActivity.this, "Username", ""));
		Utils.setAccessToken(CHandler.getInstance().decrypt(Preferences.getString(this, "accessToken", "")));
		Utils.setRefreshToken(CHandler.getInstance().decrypt(Preferences.getString(this, "refreshToken", "")));
        // With the logInNow extra set to true the login call runs at once with the credentials
        // Utils holds; otherwise only a stored access token leads anywhere, through
        // checkAccessToken.
        if(getIntent() != null && getIntent().hasExtra("logInNow") && getIntent().getBooleanExtra("logInNow", false)) {
			enterInProfile(false);
        } else {
			checkAccessToken();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		if (requestCode == 88 && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Only request code 88 with its first permission granted registers again; a denial
			// leaves the registration made in performSetup as it is.
			Utils.registerForSupportNotifications(MainActivity.this);
		}
	}

	/**
	 * Resumes a stored session without asking for credentials. An empty token does nothing and the
	 * form stays usable. A token that MyVolley accepts leads straight to getWatchID; otherwise a
	 * refresh is requested, whose success continues to getWatchID and whose failure deletes both
	 * stored tokens so the next start shows the form.
	 */
	private void checkAccessToken() {
		if (Utils.getAccessToken().length() > 0) {
			Utils.logData("We have an accessToken, all right!");
			
			// Profile values saved at the last login are restored into Utils before the requests
			// that follow.
			Utils.setWatchId(Preferences.getString(MainActivity.this, "watchId", ""));
			Utils.setPhoneNumber(Preferences.getString(this, "phoneNumber", ""));
			Utils.setEmailAddress(Preferences.getString(this, "email", ""));

			if (MyVolley.checkAccessToken()) {
				Utils.logData("MA accessToken seems OK");
{
					showLoading();
					getWatchID();
				}
			} else {
				Utils.logData("Well, our accessToken is expired. Will try to refresh it now.");
				try {
					runOnUiThread(() -> {
                        // Without a network the refresh is not attempted, so the expired token
                        // stays in memory and in storage and the form is left as it is.
                        if (Utils.isNetworkAvailable(MainActivity.this)) {
                            showLoading();
                            // The expired access token is cleared in memory before the refresh
                            // request is made.
                            Utils.setAccessToken("");
                            MyVolley.requestTokenRefresh(() -> {
                                Utils.logData("Okay, accessToken refreshed.");
                                getWatchID();
                            }, () -> {
                                Utils.logData("We could not refresh our accessToken. Maybe refreshToken has expired as well?");
                                hideLoading();

                                myToast.showToast(MainActivity.this, "Your session has expired", false);
                                Preferences.deleteKey(MainActivity.this, "accessToken");
                                Preferences.deleteKey(MainActivity.this, "refreshToken");
                            });
                        }
                    });
				} catch (Exception ignored) {}
			}
		}
	}

	private void checkForSupportTooltip() {
        // support_main defaults to true, so the support tip shows until it is retired;
        // support_message defaults to false and, when set, takes priority.
        showTip = Preferences.getBoolean(MainActivity.this, "support_main", true);
        showNewMessage = Preferences.getBoolean(this, "support_message", false);
        if (showNewMessage) {
            showTipMessage(getString(R.string.new_nessage));
        } else if (showTip){
            showTipMessage(getString(R.string.support_tip));
        }
    }

    /**
     * Anchors a tooltip to the support area inside the support_tip layout, 130 dp wide with a 10
     * dp right margin, and keeps the view in myToolTipView so other handlers can remove it.
     */
    private void showTipMessage(String tip) {
        Utils.logData("showTipMessage: "+tip);
        // The text is wrapped in font and small tags and parsed as HTML, so markup in the tip
        // strings is interpreted.
        final ToolTip toolTip = new ToolTip()
                .withText(Html.fromHtml("<font color=\"black\"><small>"+tip+"</small></font>"))
                .withColor(Color.WHITE)
                .withTextColor(Color.BLACK)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);
        ToolTipRelativeLayout relativeLayout = (ToolTipRelativeLayout) findViewById(R.id.support_tip);
        myToolTipView = relativeLayout.showToolTipForView(toolTip, findViewById(R.id.rl_support));
        myToolTipView.getLayoutParams().width = Utils.convertDpToPx(130, MainActivity.this);
        if(myToolTipView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
            ((ViewGroup.MarginLayoutParams) myToolTipView.getLayoutParams()).setMargins(0,0,Utils.convertDpToPx(10, MainActivity.this),0);
        }
        myToolTipView.requestLayout();
        // A tap on the tip clears the flag for whichever message it shows, so it is not shown
        // again on later starts.
        myToolTipView.setOnToolTipViewClickedListener(toolTipView -> {
            if (showNewMessage) {
                Preferences.putBoolean(MainActivity.this, "support_message", false);
            } else if (showTip) {
                Preferences.putBoolean(MainActivity.this, "support_main", false);
            }
        });
    }

	/**
	 * Posts the email and current language to the username-reminder endpoint. A response with isok
	 * true shows a confirmation; otherwise the server's data object is turned into a message, and
	 * a missing data object falls back to an empty error toast. The loading overlay is hidden on
	 * both success and error.
	 */
	private void sendForgottenUsername(String email) {
		String url = Utils.baseUrl + "forgotten/username";
		HashMap<String, String> map = new HashMap<>();
		map.put("mail", email);
        map.put("lang", Preferences.getString(MainActivity.this, "language", "EN"));
		showLoading();

		MyVolley.requestJSONObject(url, response -> {
            Utils.logData("onResponse: "+response.toString());
            if(response.optBoolean("isok", false)) {
                myToast.showToast(MainActivity.this, getResources().getString(R.string.request_send_text), false);
            } else {
                try {
                    Utils.getErrorResponse(MainActivity.this, response.getJSONObject("data").toString(), LOG, myToast, "");
                } catch (JSONException e) {
                    myToast.showToast(MainActivity.this, "", true);
                }
            }
            hideLoading();

        }, error -> {
            hideLoading();
            Utils.logData("Error on sendForgottenUsername: " +error.toString());
            Utils.getErrorResponse(MainActivity.this, error, LOG, myToast, "");
            error.printStackTrace();

        }, map, false, false);

	}

    /**
     * Instance field read by the error handlers; it is initialised with the instance, so its place
     * after the methods that use it does not matter.
     */
    private String LOG = "MainActivity";

    /**
     * The dialog opens when the stored language is empty or the user never saved a choice, so the
     * "EN" default alone never counts as a choice, and it is not opened twice while one is
     * showing. With a saved choice the language is applied and the texts refreshed.
     */
    private void selectLanguage() {
        String myLanguage = Preferences.getString(this, "language", "EN");
        Utils.logData("selected language is "+myLanguage);

        if(myLanguage.equals("") || !(Preferences.contains(this, "userSelectedLanguage"))) {
            if(dialogLanguages == null || !dialogLanguages.isShowing())
                openDialogLanguages();
        } else {
            Utils.changeLanguage(this, myLanguage);
            updateTexts();
        }
    }

    /**
     * Builds a non-cancelable picker over Utils.getLanguages. Tapping a row only changes
     * selectedLanguage; Save writes the flag and language, applies it and recreates the activity
     * so the whole screen is rebuilt. Cancel closes without saving, so the flag stays unset and
     * the next selectLanguage call opens the picker again.
     */
    private void openDialogLanguages() {
        dialogLanguages = new Dialog(MainActivity.this, R.style.DialogTheme);
        dialogLanguages.setContentView(R.layout.custom_dialog_languages);
        dialogLanguages.setCancelable(false);

        ListView listView = (ListView) dialogLanguages.findViewById(R.id.lv_dialog_languages_list);
        listLanguages = Utils.getLanguages(MainActivity.this);
        final LanguagesAdapter adapterLanguages = new LanguagesAdapter(MainActivity.this, R.layout.custom_dialog_languages, listLanguages);
        selectedLanguage = Preferences.getString(MainActivity.this, "language", "");
        listView.setAdapter(adapterLanguages);
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            Utils.logData("item language clicked " + listLanguages.get(i).getName());
            // The redraw requested here runs after this handler returns, so the rows already see
            // the new selectedLanguage when they are drawn.
            adapterLanguages.notifyDataSetChanged();
            selectedLanguage = listLanguages.get(i).getName();
        });

        dialogLanguages.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialogLanguages.dismiss());

        Button btnSave = (Button) dialogLanguages.findViewById(R.id.btn_save);
        btnSave.setText(getResources().getString(R.string.ok_text));
        btnSave.setBackgroundResource(R.drawable.round_shape_white);
        btnSave.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        btnSave.setOnClickListener(v12 -> {
            Preferences.putBoolean(MainActivity.this, "userSelectedLanguage", true);
            Preferences.putString(MainActivity.this, "language", selectedLanguage);
            Utils.changeLanguage(MainActivity.this, selectedLanguage);

            dialogLanguages.dismiss();
            MainActivity.this.recreate();
        });

        dialogLanguages.show();
    }

    /**
     * Refreshes hints and button labels from resources after a language change; before
     * setContentView the views are null and nothing happens. A visible tooltip is removed and
     * shown again so its text is read anew.
     */
    private void updateTexts(){

        //if screen is not created yet
        if(etProfileName == null) {
            return;
        }

        etProfileName.setHint(getResources().getString(R.string.hint_name));
        etPassword.setHint(getResources().getString(R.string.hint_password));

        btnEnter.setText(getResources().getString(R.string.enter_text));
        btnCreateProfile.setText(getResources().getString(R.string.create_profile_text));
        btnForgottenPassword.setText(getResources().getString(R.string.forgotten_password_text));

        if (myToolTipView != null && myToolTipView.getVisibility() == View.VISIBLE) {
            myToolTipView.remove();
            checkForSupportTooltip();
        }
    }

	/**
	 * Draws each language as a row with its icon, highlighting the one equal to selectedLanguage.
	 * Every call inflates a new row without reusing convertView, and clears focus from the
	 * activity's focused view first.
	 */
	private class LanguagesAdapter extends ArrayAdapter{

        Context context;
        List<ItemLanguages> list;

        LanguagesAdapter(Context context, int resource, List<ItemLanguages> list) {
            super(context, resource, list);
            this.context = context;
            this.list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View focusedView = ((Activity)context).getCurrentFocus();
            if(focusedView != null) {
                focusedView.clearFocus();
            }

            // An unset selection counts as "EN", so that row is highlighted when nothing was
            // stored.
            if(selectedLanguage.equals("")) {
                selectedLanguage = "EN";
            }

            ItemLanguages itemLanguages = list.get(position);
            View view = ((LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_languages, parent,false);
            RelativeLayout rlLanguageBackground = view.findViewById(R.id.rl_language_bg);

            if(itemLanguages.getName().equals(selectedLanguage)) {
                rlLanguageBackground.setBackgroundColor(getResources().getColor(R.color.light_gray));
            } else {
                rlLanguageBackground.setBackgroundColor(getResources().getColor(R.color.white));
                
            }

            TextView tvName = view.findViewById(R.id.txt_item_language);
            ImageView iVLogo = view.findViewById(R.id.iv_item_language);

            // Only the code "SQ" is shown under a different label, "AL"; the list item keeps "SQ",
            // so saving still stores "SQ".
            tvName.setText(itemLanguages.getName().equalsIgnoreCase("SQ") ? "AL" : itemLanguages.getName());
            iVLogo.setImageDrawable(itemLanguages.getIvLanguage());

            return view;
        }
    }

	/**
	 * The no-argument form keeps the existing tokens.
	 */
	private void enterInProfile() {
		enterInProfile(false);
	}

	/**
	 * Logs in through user/login; with clearTokens true, tokens in Utils and in preferences are
	 * dropped first, as the weak-password flow does before logging in again. On isok the profile
	 * is saved, tokens go both to storage and to Utils, and phone, email and securityToken are
	 * held in fields for onActivityResult. Any other response or a network error hides loading and
	 * shows the unauthorized message.
	 */
	private void enterInProfile(final boolean clearTokens) {

		if(clearTokens) {
			Utils.logData("Clearing token data!!!!!!");
			Utils.setAccessToken("");
			Utils.setRefreshToken("");
			Preferences.deleteKey(getApplicationContext(), "accessToken");
			Preferences.deleteKey(getApplicationContext(), "refreshToken");
		}

		String url = Utils.baseUrl + "user/login";
		HashMap<String, String> map = new HashMap<>();

		Utils.logData("enterInProfile()");

		showLoading();
		MyVolley.requestJSONObject(url, response -> {
            Utils.logData("enterInProfile() success response: " + response.toString());

            boolean success = response.optBoolean("isok", false);
            if(success) {
                JSONObject data = response.optJSONObject("data");
                String username = data.optString("username", "");
                String serverVersion = data.optString("serverVersion", "");
                securityToken = data.optString("securityToken", "");

                Preferences.putString(getApplicationContext(), "Username", username);
                Preferences.putString(getApplicationContext(), "email", data.optString("mail"));


                Preferences.putString(getApplicationContext(), "phoneNumber", data.optString("phone"));
                // The stored copies go through CHandler.getInstance().encrypt, while Utils receives the raw values
                // from the response.
                Preferences.putString(getApplicationContext(), "accessToken", CHandler.getInstance().encrypt(data.optString("accessToken", "")));
                Preferences.putString(getApplicationContext(), "refreshToken", CHandler.getInstance().encrypt(data.optString("refreshToken", "")));
                Utils.setAccessToken(data.optString("accessToken"));
                Utils.setRefreshToken(data.optString("refreshToken"));
                Utils.logData("accessToken received");
                phone = data.optString("phone", "");
                email = data.optString("mail", "");

                // Only the first two numbers of the version are compared. Example: "1.0.7" gives 1
                // and 0, so no update; "1.2" gives 1 and 2, so update; "2.0" updates on the first
                // number. shouldUpdate is never reset, so once set it stays set for this instance.
                if (!"".equals(serverVersion)) {
                    String[] mProbableVersionCode = serverVersion.split("\\.");
                    if (Integer.parseInt(mProbableVersionCode[0]) > 1) {
                        Utils.goUpdate(MainActivity.this);
                        shouldUpdate = true;
                    } else if (Integer.parseInt(mProbableVersionCode[0]) == 1) {
                        if (Integer.parseInt(mProbableVersionCode[1]) > 0) {
                            Utils.goUpdate(MainActivity.this);
                            shouldUpdate = true;
                        }
                    }
                }

                // Without an update the login continues through TCAndPP with the username and
                // stored language; the loading overlay is not hidden on this path.
                if (!shouldUpdate) {
                    TCAndPP tcAndPP = new TCAndPP();
                    tcAndPP.startOnLogin(MainActivity.this, username, Preferences.getLang(MainActivity.this));
                    Utils.setPhoneNumber(phone);
                }
            } else {
                hideLoading();
                myToast.showToast(this, getString(R.string.unauthorized), false);
            }
        }, error -> {
            hideLoading();
            myToast.showToast(MainActivity.this, getString(R.string.unauthorized), false);
        }, map, false, true);
	}

	/**
	 * Keeps the weak-password prompt to at most once per activity instance, so a later result with
	 * the same password goes straight to getWatchID.
	 */
	private boolean weakPasswordAskedAlready = false;

	/**
	 * Fetches the account's watches, publishes them to Utils and preferences, picks which one to
	 * open and starts BaseTabsActivity. An empty list logs the user out. The first watch is the
	 * default, and a stored per-user selection replaces it when its id is still among the
	 * account's watches.
	 */
	private void getWatchID() {
		Utils.logData("GET WATCH ID!!!!!!!!!!!!!!!!!!!!");

		String url = Utils.baseUrl + "watch";

		showLoading();
		MyVolley.requestJSONObject(url, response -> {

            Utils.logData("OnResponse getWatchId "+response.toString());

		JSONObject watchObject = response.optJSONObject("data");
		JSONArray allW = watchObject.optJSONArray("allw");
			
		if (allW.length() == 0) { //no watches
			hideLoading();
            Utils.logOut(MainActivity.this);
			return;
		}

		ArrayList<WatchNickname> mAllWatchesArray = new ArrayList<>();
		for (int i=0;i<allW.length();i++) {
			WatchNickname watchNickname = new WatchNickname();
			JSONObject jsonObject = allW.optJSONObject(i);
			watchNickname.setId(jsonObject.optString("id"));
			watchNickname.setNickname(jsonObject.optString("nickname"));
			mAllWatchesArray.add(watchNickname);
			Utils.logData("watch " + i + " "+ allW.optJSONObject(i).toString());
		}
		Utils.setAllWatches(mAllWatchesArray);
		Preferences.putString(this, "allWatches", allW.toString());

		String mainWatch;
		try {
			mainWatch = mAllWatchesArray.get(0).getId();
			BaseTabsActivity.mSelectedWatch = 0;
		} catch (Exception e) {
			mainWatch = "";
		}

		//check if the stored selected watch is among the account's watches
		try {    //if there is a selected watch
			// The key is the username followed by SELECTED_WATCH. The loop has no break, so with
			// duplicate ids the last match wins. Example: watches a, b, c and stored "b" give
			// mainWatch "b" and index 1; a stored "z" keeps "a" and index 0.
			String mSelectedWatch = Preferences.getString(MainActivity.this, Utils.getUserName() + "SELECTED_WATCH", "");
			if (!mSelectedWatch.equals("")) {
				for (int i=0;i < mAllWatchesArray.size(); i++) {
					if (mAllWatchesArray.get(i).getId().equals(mSelectedWatch)) {
						mainWatch = mSelectedWatch;
						BaseTabsActivity.mSelectedWatch = i;
					}
				}
			}
		} catch (Exception ignored) {}

		Utils.logData("Main Watch is "+mainWatch);

		String type = "";
		// Only a non-empty id leads on; the extras "type" and "imagePathFromRegistration" are
		// forwarded when present.
		if (!mainWatch.equals("")) {
			Utils.setWatchId(mainWatch);
			Preferences.putString(MainActivity.this, "watchId", mainWatch);

			Intent mIntent = new Intent(MainActivity.this, BaseTabsActivity.class);

			if (MainActivity.this.intent != null && MainActivity.this.intent.getExtras() != null && MainActivity.this.intent.hasExtra("type")) {
				type = MainActivity.this.intent.getExtras().getString("type");
			}
			if (type != null && !type.equals("")) {
				mIntent.putExtra("type", type);
			}

            String imagePathFromRegistration = getIntent().getStringExtra("imagePathFromRegistration");
			if(imagePathFromRegistration != null) {
				mIntent.putExtra("imagePathFromRegistration", imagePathFromRegistration);
            }
            startActivity(mIntent);

			// This screen finishes after starting the tabs screen, so back does not return to the
			// login form.
			try {
				myToast.dismiss();
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

        }, error -> {
            hideLoading();
            Utils.getErrorResponse(MainActivity.this, error, LOG, myToast, "");
            error.printStackTrace();

        }, new HashMap<>(), true, true);
	}

	/**
	 * Set when the server version requires an update; it stops enterInProfile from going on to the
	 * TCAndPP step.
	 */
	private boolean shouldUpdate = false;
	/**
	 * Filled by enterInProfile from the login response and handed to Utils in onActivityResult.
	 */
	private String phone, email, securityToken;
	/**
	 * Posts the second weak-password dialog 250 ms after the first one's second action.
	 */
	Handler mHandler = new Handler();

	/**
	 * Only request code 666 is handled. RESULT_OK publishes the login data kept by enterInProfile
	 * and checks the typed password once; a weak one leads to the weak-password dialog, anything
	 * else to getWatchID. Any other result code only hides the loading overlay.
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == 666) {
			if (resultCode == Activity.RESULT_OK) {

				Utils.setPhoneNumber(phone);
				Utils.setEmailAddress(email);
				Utils.setSecurityToken(securityToken);

                // An empty password is not judged, and neither is a second result in the same
                // instance.
                if(!weakPasswordAskedAlready && Utils.getUserPassword().length() > 0 && !Utils.isPasswordGoodEnough(Utils.getUserPassword())) {
					weakPasswordAskedAlready = true;
					Utils.logData("User's password is NOT OK. Asking them to update it.");

					hideLoading();
					// The first dialog's first action logs in again with tokens cleared; its
					// second action waits 250 ms and shows the dialog again, whose second action
					// sets a generated password on the account.
					Utils.showPasswordWeakDialog(this,
							() -> {
                                enterInProfile(true);
                            },
							() -> mHandler.postDelayed(() -> Utils.showPasswordWeakDialog(this,
									() -> enterInProfile(true),
									() -> {
										// If the change succeeds the password field is filled and
										// the login repeated with cleared tokens; if it fails an
										// alert with a single OK button ends the flow.
										showLoading();
										// Force a new random strong password on the account, then continue with auto-login.
										// If that fails, show an error message and stop the auto-login procedure.
										Utils.changeAccountPassword(MainActivity.this,
												Utils.sanitisePassword(Utils.getNewGoodEnoughPassword()),
												() -> {
													etPassword.setText(Utils.getNewGoodEnoughPassword());
													enterInProfile(true);
												},
												() -> {
													AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
															.setMessage(getString(R.string.error_setting_password))
															.create();
													alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok_text),
															(dialog, which) -> {
																alertDialog.dismiss();
															});
													alertDialog.show();
												});
									},
									false, false), 250),
							true, false);

				} else {
					Utils.logData("User's password is OK");
					getWatchID();
				}
			} else {
				hideLoading();
			}
		}
	}

	private void sendForgottenPasswordToMail(String email) {
		// nextInt(99) adds an id between 0 and 98 to the URL. The lowered language code, "en" by
		// default, goes with the email. Success shows a confirmation; failure only logs, so the
		// overlay disappears without a message.
		String url = Utils.baseUrl + "password/reset-request?id=" + new Random().nextInt(99);
		HashMap<String, String> map = new HashMap<>();
		map.put("email", email);
		map.put("lang", Preferences.getString(this, "language", "en").toLowerCase());

		Utils.logData("Resetting to Email " + email + ", " + url + ", " + map.toString());

		showLoading();
		MyVolley.requestJSONObject(url, response -> {
            hideLoading();
            Utils.logData("ResetPasswordToEmail success: " + response.toString());

            myToast.showToast(MainActivity.this, R.string.request_send_text, false);
        }, error -> {
            hideLoading();
            Utils.logData("ResetPasswordToEmail failed: " + error.getMessage());
        }, map, false, false);
	}

	/**
	 * Posts username and phone to reset/password. The data object supplies err and seconds; if it
	 * is missing both stay empty. Success shows a confirmation, the error "reset flag still on"
	 * shows a wait message using seconds, and any other error is mapped to a message by
	 * ServerErrorCommands. Each outcome closes the current form.
	 */
	private void sendForgottenPassword(String username, String userPhone) {
		String url = Utils.baseUrl + "reset/password";
		HashMap<String, String> map = new HashMap<>();
		map.put("username", username);
		map.put("userPhone", userPhone);
		showLoading();

		MyVolley.requestJSONObject(url, response -> {

            //get reset status
            boolean success = response.optBoolean("isok", false);
            JSONObject data;
            String err = "";
            String seconds = "";
            try {
                data = response.getJSONObject("data");
                err = data.optString("err", "");
                seconds = data.optString("seconds", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(success) {
                myToast.showToast(MainActivity.this, getResources().getString(R.string.request_send_text), false);
            try {
                if (dialogForgottenPass.isShowing()) dialogForgottenPass.dismiss();
            } catch (Exception ignored) {
            }
			}else {
            if(err.equals("reset flag still on")) {
                try {
                    if (dialogForgottenPass.isShowing()) dialogForgottenPass.dismiss();
                } catch (Exception ignored) {
                    // ignored
                }
                myToast.showToast(MainActivity.this, "You cant't change password now," + "wait " + seconds + " seconds" + " and try again", true);
            }else {
            myToast.showToast(MainActivity.this, ServerErrorCommands.getServerResponseMessage(MainActivity.this, err), true);
            try {
                if (dialogForgottenPass.isShowing()) dialogForgottenPass.dismiss();
            } catch (Exception ignored) {
                     }
                  }
            }
            hideLoading();

        }, error -> {
            hideLoading();

            Utils.getErrorResponse(MainActivity.this, error, LOG, myToast, "");
            error.printStackTrace();
        }, map, false, false);
	}

	/**
	 * Both helpers check for null because rlLoading is only assigned after setContentView in
	 * onCreate.
	 */
	private void showLoading() {
		if (rlLoading != null)
			rlLoading.setVisibility(View.VISIBLE);
	}
	public void hideLoading() {
		if (rlLoading != null)
			rlLoading.setVisibility(View.GONE);
	}
}
