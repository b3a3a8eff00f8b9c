/*
 * Account settings screen: shows the user name and phone, edits the e-mail, changes the password,
 * and adds or removes watches through server calls made with MyVolley. Each request handler checks
 * its fields, builds a URL on Utils.baseUrl, and on an answer with "isok" true updates the fields,
 * Utils or Preferences; otherwise it shows the error text from ServerErrorCommands. Adding or
 * removing a watch ends in reloadWatches, which rebuilds the stored watch list and picks another
 * current watch if the old one is gone. The view fields stay null until onCreateView, so the
 * setters called from outside check for null first.
 */
package com.elsazo.safewatch_kiddo.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elsazo.safewatch_kiddo.CommonUtilities;
import com.elsazo.safewatch_kiddo.CustomToast;
import com.elsazo.safewatch_kiddo.Preferences;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.ServerErrorCommands;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.activities.ScanBarcodeActivity;
import com.elsazo.safewatch_kiddo.activities.SettingsActivity;
import com.elsazo.safewatch_kiddo.items.WatchNickname;
import com.elsazo.safewatch_kiddo.volley.MyVolley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the account (user name, e-mail, phone) and lets the user change the e-mail and the
 * password, and add or remove a watch. Watch ids are typed or scanned: ScanBarcodeActivity stores
 * the scanned id in Utils and SettingsActivity hands it back through the setters below.
 */
public class FragmentAccountSettings extends Fragment {

	/**
	 * Tag passed to Utils.getErrorResponse by every failed request in this class.
	 */
	private final String LOG = "FragmentAccountSettings";

	// Request codes for the camera permission of the two scan modes
	private static final int SCAN_ADD = 301, SCAN_REMOVE = 302;

	/**
	 * Static, so getInstance hands back the same fragment, with its needsEmail flag and fields, on
	 * every call after the first.
	 */
	private static FragmentAccountSettings instance;

	public static FragmentAccountSettings getInstance() {
		if (instance == null) instance = new FragmentAccountSettings();
		return instance;
	}

	/**
	 * Set in onAttach and used as the context for toasts, Preferences, permission checks and
	 * starting the scanner.
	 */
	private Activity activity;
	private CustomToast myToast;
	/**
	 * When true the e-mail field is focused and flagged with an error; a successful saveEmail sets
	 * it back to false.
	 */
	private boolean needsEmail = false;
	private EditText etEmail, etPassword, etConfirmPassword, etWatchId, etSecurityCode,
			etWatchNickname, etWatchPhone, etRemoveWatchId;

	public FragmentAccountSettings() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Clears whatever view held focus in the activity before this layout is built, so no field
		// of the previous screen keeps it.
		View focus = activity.getCurrentFocus();
		if (focus != null)
			focus.clearFocus();

		myToast = new CustomToast();
		View v = inflater.inflate(R.layout.fragment_account_settings, container, false);

		((TextView) v.findViewById(R.id.txt_account_user_name)).setText(Utils.getUserName());
		((TextView) v.findViewById(R.id.txt_account_phone)).setText(Utils.getPhoneNumber());
		etEmail = v.findViewById(R.id.et_account_email);
		// Prefilled from the e-mail kept in Utils; saveEmail reads this same field again on click.
		etEmail.setText(Utils.getEmailAddress());
		etPassword = v.findViewById(R.id.et_new_password);
		etConfirmPassword = v.findViewById(R.id.et_confirm_new_password);
		etWatchId = v.findViewById(R.id.et_add_watch_id);
		etSecurityCode = v.findViewById(R.id.et_security_code);
		etWatchNickname = v.findViewById(R.id.et_watch_nickname);
		etWatchPhone = v.findViewById(R.id.et_watch_phone);
		etRemoveWatchId = v.findViewById(R.id.et_remove_watch_id);

		// The handlers read the EditText fields at click time, not when the listeners are set.
		v.findViewById(R.id.btn_save_email).setOnClickListener(view -> saveEmail());
		v.findViewById(R.id.btn_change_password).setOnClickListener(view -> changePassword());
		// The same constant serves as the permission request code and, in scanBarcode, picks the
		// scan mode.
		v.findViewById(R.id.btn_scan_add_watch).setOnClickListener(view -> scanBarcode(SCAN_ADD));
		v.findViewById(R.id.btn_get_security_code).setOnClickListener(view -> getSecurityCode());
		v.findViewById(R.id.btn_add_watch).setOnClickListener(view -> addWatch());
		v.findViewById(R.id.btn_scan_remove_watch).setOnClickListener(view -> scanBarcode(SCAN_REMOVE));
		v.findViewById(R.id.btn_remove_watch).setOnClickListener(view -> removeWatch());

		// Applies a flag that setNeedsEmail may have stored while etEmail was still null.
		showNeedsEmail();
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	/**
	 * SettingsActivity calls this right after adding the fragment, before its view exists, so the
	 * flag is also applied in onCreateView.
	 */
	public void setNeedsEmail(boolean needsEmail) {
		this.needsEmail = needsEmail;
		showNeedsEmail();
	}

	private void showNeedsEmail() {
		// Before the view exists only the flag is kept; onCreateView calls this again once etEmail
		// is set.
		if (needsEmail && etEmail != null) {
			etEmail.requestFocus();
			etEmail.setError(etEmail.getContext().getString(R.string.invalid_email_address));
		}
	}

	// The stored id is cleared so that a scan is handed on only once
	public void setWatchIdFromBarcodeScan(String watchId) {
		Utils.setNewWatchID("");
		// The stored id is cleared even when the field is still null, in which case the scanned id
		// is not shown.
		if (etWatchId != null)
			etWatchId.setText(watchId);
	}

	public void setRemoveWatchIdFromBarcodeScan(String watchId) {
		// Same as for adding, but fills the remove field and clears the stored remove id.
		Utils.setRemoveWatchID("");
		if (etRemoveWatchId != null)
			etRemoveWatchId.setText(watchId);
	}

	private void saveEmail() {
		String email = etEmail.getText().toString().trim();
		// An address that Utils.isValidEmail rejects only shows a toast; no request is sent.
		if (!Utils.isValidEmail(email)) {
			myToast.showToast(activity, R.string.email_not_valid, true);
			return;
		}
		String url = Utils.baseUrl + "user/email?email=" + encode(email);
		MyVolley.requestJSONObject(url, response -> {
			// optBoolean with default false makes a missing "isok" count as a refusal.
			if (response.optBoolean("isok", false)) {
				Utils.setEmailAddress(email);
				// Kept both in Utils for the running app and in Preferences under "email".
				Preferences.putString(activity, "email", email);
				needsEmail = false;
				etEmail.setError(null);
				myToast.showToast(activity, R.string.request_send_text, false);
			} else {
				myToast.showToast(activity, ServerErrorCommands.getErrorCommand(activity, response), true);
			}
		}, error -> Utils.getErrorResponse(activity, error, LOG, myToast, ""), new HashMap<>(), true, true);
	}

	private void changePassword() {
		String password = etPassword.getText().toString().trim();
		// Checks run in order (empty, mismatch, strength) and only the first failing one shows its
		// toast.
		if (password.equals("")) {
			myToast.showToast(activity, R.string.empty_fields, true);
		} else if (!password.equals(etConfirmPassword.getText().toString().trim())) {
			myToast.showToast(activity, R.string.passwords_not_matching, true);
		} else if (!Utils.isPasswordGoodEnough(password)) {
			myToast.showToast(activity, R.string.password_requirements, true);
		} else {
			// Utils.sanitisePassword is applied before sending; the success callback clears both
			// fields, the failure callback only shows an error.
			Utils.changeAccountPassword(activity, Utils.sanitisePassword(password), () -> {
				etPassword.setText("");
				etConfirmPassword.setText("");
				myToast.showToast(activity, R.string.pass_changed, false);
			}, () -> myToast.showToast(activity, R.string.error_setting_password, true));
		}
	}

	// ScanBarcodeActivity saves the id under its mode; SettingsActivity.onResume hands it back
	private void scanBarcode(int requestCode) {
		// Without the camera permission it is requested under requestCode and the method returns;
		// onRequestPermissionsResult calls it again once granted.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
			return;
		}
		Intent intent = new Intent(activity, ScanBarcodeActivity.class);
		// SCAN_ADD gives "addNewWatch"; any other code gives "removeWatch".
		intent.putExtra("mode", requestCode == SCAN_ADD ? "addNewWatch" : "removeWatch");
		startActivity(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only a granted first result restarts the scan; a denial does nothing further.
		if ((requestCode == SCAN_ADD || requestCode == SCAN_REMOVE)
				&& grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			scanBarcode(requestCode);
	}

	// The server sends the security code to the watch, as at registration
	private void getSecurityCode() {
		// The trimmed id goes through Utils.checkWatchIdIsIMEI, and an empty result stops the
		// request.
		String watchId = Utils.checkWatchIdIsIMEI(etWatchId.getText().toString().trim());
		if (watchId.equals("")) {
			myToast.showToast(activity, R.string.empty_fields, true);
			return;
		}
		String url = Utils.baseUrl + "watch/pin?id=" + watchId;
		MyVolley.requestJSONObject(url, response -> {
			if (response.optBoolean("isok", false)) {
				// Focus moves to the security code field, ready for the code the watch receives.
				etSecurityCode.requestFocus();
				showServerMessage(response.optString("msg", ""));
			} else {
				myToast.showToast(activity, ServerErrorCommands.getErrorCommand(activity, response), true);
			}
		}, error -> Utils.getErrorResponse(activity, error, LOG, myToast, ""), new HashMap<>(), true, true);
	}

	private void addWatch() {
		String watchId = Utils.checkWatchIdIsIMEI(etWatchId.getText().toString().trim());
		String pin = etSecurityCode.getText().toString().trim();
		String nickname = etWatchNickname.getText().toString().trim();
		// The phone is formatted before the empty check, so that check applies to the formatted
		// value.
		String phone = Utils.getFormattedPhoneNumber(etWatchPhone.getText().toString().trim());
		// All four values are required; any one empty stops the request.
		if (watchId.equals("") || pin.equals("") || nickname.equals("") || phone.equals("")) {
			myToast.showToast(activity, R.string.empty_fields, true);
			return;
		}
		String url = Utils.baseUrl + "watch/add?id=" + watchId + "&pin=" + encode(pin)
				+ "&nickname=" + encode(nickname) + "&phone=" + encode(phone);
		MyVolley.requestJSONObject(url, response -> {
			if (response.optBoolean("isok", false)) {
				showServerMessage(response.optString("msg", "watch added successfully"));
				// Clearing the form after success leaves it ready for another watch.
				etWatchId.setText("");
				etSecurityCode.setText("");
				etWatchNickname.setText("");
				etWatchPhone.setText("");
				reloadWatches();
			} else {
				myToast.showToast(activity, ServerErrorCommands.getErrorCommand(activity, response), true);
			}
		}, error -> Utils.getErrorResponse(activity, error, LOG, myToast, ""), new HashMap<>(), true, true);
	}

	// The server refuses the account's last watch with "cannot remove last watch"
	private void removeWatch() {
		String watchId = Utils.checkWatchIdIsIMEI(etRemoveWatchId.getText().toString().trim());
		if (watchId.equals("")) {
			myToast.showToast(activity, R.string.empty_fields, true);
			return;
		}
		String url = Utils.baseUrl + "watch/remove?id=" + watchId;
		MyVolley.requestJSONObject(url, response -> {
			if (response.optBoolean("isok", false)) {
				showServerMessage(response.optString("msg", "watch removed successfully"));
				etRemoveWatchId.setText("");
				// After the server accepts, CommonUtilities.unRegisterWatchGCM is called for the
				// removed id before the list is reloaded.
				CommonUtilities.unRegisterWatchGCM(activity, watchId);
				reloadWatches();
			} else {
				myToast.showToast(activity, ServerErrorCommands.getErrorCommand(activity, response), true);
			}
		}, error -> Utils.getErrorResponse(activity, error, LOG, myToast, ""), new HashMap<>(), true, true);
	}

	/**
	 * Reloads the account's watches as MainActivity does. A removed current watch is replaced by
	 * the first one, and the tabs screen restarts on back.
	 */
	private void reloadWatches() {
		((SettingsActivity) activity).refreshOnBack = true;
		// Reads data.allw from the "watch" answer; each entry needs "id" and "nickname".
		MyVolley.requestJSONObject(Utils.baseUrl + "watch", response -> {
			JSONObject data = response.optJSONObject("data");
			JSONArray allW = data == null ? null : data.optJSONArray("allw");
			// A missing or empty list leaves Utils and Preferences unchanged.
			if (allW == null || allW.length() == 0)
				return;
			ArrayList<WatchNickname> watches = new ArrayList<>();
			boolean hasCurrent = false;
			for (int i = 0; i < allW.length(); i++) {
				WatchNickname watch = new WatchNickname();
				watch.setId(allW.optJSONObject(i).optString("id"));
				watch.setNickname(allW.optJSONObject(i).optString("nickname"));
				watches.add(watch);
				// hasCurrent becomes true if any returned id equals the current watch id.
				hasCurrent |= watch.getId().equals(Utils.getWatchId());
			}
			Utils.setAllWatches(watches);
			// The raw array is stored as text under "allWatches".
			Preferences.putString(activity, "allWatches", allW.toString());
			// Example: current watch "A", list now ["B","C"], so "B" becomes current in Utils and
			// under "watchId".
			if (!hasCurrent) {
				Utils.setWatchId(watches.get(0).getId());
				Preferences.putString(activity, "watchId", watches.get(0).getId());
			}
		}, error -> Utils.getErrorResponse(activity, error, LOG, myToast, ""), new HashMap<>(), true, true);
	}

	private void showServerMessage(String msg) {
		// Success messages go through ServerErrorCommands.getServerResponseMessage and are shown
		// with false, as the other success toasts here.
		myToast.showToast(activity, ServerErrorCommands.getServerResponseMessage(activity, msg), false);
	}

	/**
	 * UTF-8 URL-encoding, so "Tom's watch" becomes "Tom%27s+watch"; if the encoding is refused the
	 * text is returned unchanged.
	 */
	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
}
