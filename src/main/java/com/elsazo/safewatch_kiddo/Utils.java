/*
 * Static fields hold the signed-in session (tokens, user, selected watch, the account's watch
 * list) for the whole process, next to the helpers the screens call. Server addresses are fixed
 * when the class first loads, from the "safewatch.server" system property, so that property must
 * be set first. Requests go through MyVolley: sendNewSettings and changeAccountPassword change the
 * shared state only when the answer's "isok" is true, and failures become a toast through
 * getErrorResponse. convertJsonToWatchInfo turns the app-data answer into a WatchInfo and also
 * refreshes the shared nickname and phone number, while logOut resets every session field and the
 * stored tokens.
 */
package com.elsazo.safewatch_kiddo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.VolleyError;
import com.elsazo.safewatch_kiddo.FCM.MyFirebaseMessagingService;
import com.elsazo.safewatch_kiddo.activities.BaseTabsActivity;
import com.elsazo.safewatch_kiddo.activities.MainActivity;
import com.elsazo.safewatch_kiddo.activities.SettingsActivity;
import com.elsazo.safewatch_kiddo.items.Dnd;
import com.elsazo.safewatch_kiddo.items.ItemLanguages;
import com.elsazo.safewatch_kiddo.items.Position;
import com.elsazo.safewatch_kiddo.items.RollNumber;
import com.elsazo.safewatch_kiddo.items.Steps;
import com.elsazo.safewatch_kiddo.items.WatchInfo;
import com.elsazo.safewatch_kiddo.items.WatchNickname;
import com.elsazo.safewatch_kiddo.items.WifiInfo;
import com.elsazo.safewatch_kiddo.volley.MyVolley;

import java.io.FileOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's shared state (tokens, user, selected watch) and helpers used by every screen.
 */
public class Utils {

    private static final String LOG = "SafeWatchKiddo";

    /**
     * The one server setting: system property "safewatch.server" (e.g. "http://127.0.0.1:8123/").
     * Without it the maker's addresses are used.
     */
    private static final String server = System.getProperty("safewatch.server", "");
    /**
     * These are static finals, read once when Utils is first loaded, so setting the property later
     * changes nothing. The server value is used as a plain prefix and must end in "/": a server of
     * S/ gives S/api/.
     */
    public static final String baseUrl = server.isEmpty() ? "https://api.vendor.example/" : server + "api/";
    public static final String baseUrlChat = server.isEmpty() ? "https://chat.vendor.example/" : server + "chat/";
    public static final String notificationsUrl = server.isEmpty() ? "https://notifications.vendor.example/" : server + "notifications/";
    public static final String supportUrl = server.isEmpty() ? "https://support.vendor.example/" : server + "support/";

    /**
     * Session fields live only in memory for this process. Each starts as "", and logOut sets each
     * back to "" (allWatches to a new empty list).
     */
    private static String accessToken = "";
    private static String refreshToken = "";
    private static String userName = "";
    private static String userPassword = "";
    private static String emailAddress = "";
    private static String phoneNumber = "";
    private static String securityToken = "";
    /**
     * This is the selected watch's id. Every save-settings request sends it, and
     * convertJsonToWatchInfo compares app-data ids with it.
     */
    private static String watchId = "";
    private static String watchNickname = "";
    private static String watchPhoneNumber = "";
    private static String newWatchID = "";
    private static String removeWatchID = "";
    /**
     * setWatchId looks the nickname up here. A watch selected before this list is filled keeps
     * whatever nickname was set before.
     */
    private static ArrayList<WatchNickname> allWatches = new ArrayList<>();
    // Generated once and kept until it is set on the account or the user logs out, so every
    // caller (the dialog, the request, the password field) gets the same password.
    private static String newGoodEnoughPassword;

    // ---------------------------------------------------------------------------------------------
    // Logging

    public static void logData(String message) {
        // Each message passes through LogDetails before Log.d under the single tag, so all of the
        // app's logs can be filtered by that tag.
        Log.d(LOG, new LogDetails().getDetails(message));
    }

    public static void logIntentExtras(Intent intent) {
        // A null intent and an intent without extras both log the same single line and stop.
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            logData("Intent has no extras");
            return;
        }
        // Values are logged through Bundle.get, so extras of any type appear as their toString
        // text.
        for (String key : extras.keySet()) {
            logData("Intent extra " + key + " = " + extras.get(key));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // State

    public static String getAccessToken() {
        return accessToken;
    }

    public static void setAccessToken(String token) {
        accessToken = token;
    }

    public static String getRefreshToken() {
        return refreshToken;
    }

    public static void setRefreshToken(String token) {
        refreshToken = token;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static String getUserPassword() {
        return userPassword;
    }

    public static void setUserPassword(String password) {
        userPassword = password;
    }

    public static String getEmailAddress() {
        return emailAddress;
    }

    public static void setEmailAddress(String email) {
        emailAddress = email;
    }

    public static String getPhoneNumber() {
        return phoneNumber;
    }

    public static void setPhoneNumber(String phone) {
        phoneNumber = phone;
    }

    public static void setSecurityToken(String token) {
        securityToken = token;
    }

    public static String getWatchId() {
        return watchId;
    }

    /**
     * The nickname follows the selected watch when the account's watch list knows it.
     */
    public static void setWatchId(String id) {
        watchId = id;
        // The loop does not stop at a match, so with duplicate ids the last entry's nickname wins.
        // With no match the previous nickname stays.
        for (WatchNickname watch : allWatches) {
            if (watch.getId().equals(id)) {
                watchNickname = watch.getNickname();
            }
        }
    }

    public static String getWatchNickname() {
        return watchNickname;
    }

    public static void setWatchNickname(String nickname) {
        watchNickname = nickname;
    }

    public static String getWatchPhoneNumber() {
        return watchPhoneNumber;
    }

    public static void setWatchPhoneNumber(String phone) {
        watchPhoneNumber = phone;
    }

    public static String getNewWatchID() {
        return newWatchID;
    }

    public static void setNewWatchID(String id) {
        newWatchID = id;
    }

    public static String getRemoveWatchID() {
        return removeWatchID;
    }

    public static void setRemoveWatchID(String id) {
        removeWatchID = id;
    }

    public static ArrayList<WatchNickname> getAllWatches() {
        return allWatches;
    }

    public static void setAllWatches(ArrayList<WatchNickname> watches) {
        // The list is kept by reference, so later changes the caller makes to it are seen here and
        // by setWatchId.
        allWatches = watches;
    }

    // ---------------------------------------------------------------------------------------------
    // Server answers

    /**
     * Shows the server's message for a failed request (translated by ServerErrorCommands), else
     * defaultMessage, else a general error.
     */
    public static void getErrorResponse(Context context, VolleyError error, String tag, CustomToast toast, String defaultMessage) {
        // Without a network response (no connection, timeout) the body stays "". The JSON parse
        // below rejects that, so the default message or the general error is shown.
        String body = "";
        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
            body = new String(error.networkResponse.data, StandardCharsets.UTF_8);
        }
        logData(tag + " error: " + error + " " + body);
        getErrorResponse(context, body, tag, toast, defaultMessage);
    }

    /**
     * response is a JSON text holding "err" (a string or an array) at its top or under "data".
     */
    public static void getErrorResponse(Context context, String response, String tag, CustomToast toast, String defaultMessage) {
        String message = "";
        try {
            // For example, {"data":{"err":["E1","E2"]}} has no top-level err, so the text comes
            // from data and is "E1". That code is then turned into the user's message by
            // ServerErrorCommands.
            JSONObject json = new JSONObject(response);
            String err = getErrorText(json);
            if (err.isEmpty() && json.optJSONObject("data") != null) {
                err = getErrorText(json.optJSONObject("data"));
            }
            message = ServerErrorCommands.getServerResponseMessage(context, err);
        } catch (JSONException e) {
            logData(tag + ": the error is not JSON");
        }
        // defaultMessage may be "" or null, and both fall through to the general server error
        // string.
        if (message.isEmpty()) {
            message = defaultMessage;
        }
        if (message == null || message.isEmpty()) {
            message = context.getString(R.string.utils_server_error);
        }
        // Without an Activity nothing is shown, and the failure is only in the log written above.
        if (context instanceof Activity) {
            (toast != null ? toast : new CustomToast()).showToast((Activity) context, message, true);
        }
    }

    private static String getErrorText(JSONObject json) {
        // opt returns the raw value. An array gives its first element and a string gives itself,
        // while a number, an object or a missing key gives "".
        Object err = json.opt("err");
        if (err instanceof JSONArray) {
            return ((JSONArray) err).optString(0, "");
        }
        return err instanceof String ? (String) err : "";
    }

    /**
     * Sends one watch setting and, once the server accepts it, copies it into the WatchInfo the
     * screens show.
     */
    public static void sendNewSettings(final Context context, final String key, final String value) {
        String url;
        try {
            // The value is URL-encoded because it can hold JSON, such as the dnd setting. UTF-8 is
            // a charset every Java runtime supports, so the silent return in the catch is not
            // reached in practice.
            url = baseUrl + "watch/save-settings?id=" + getWatchId() + "&key=" + key + "&val=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return;
        }
        final CustomToast toast = new CustomToast();
        MyVolley.requestJSONObject(url, response -> {
            logData("save-settings " + key + " response: " + response);
            Activity activity = context instanceof Activity ? (Activity) context : null;
            // Only an explicit "isok": true counts as accepted. A missing flag is treated as a
            // refusal, and its error command is shown.
            if (response.optBoolean("isok", false)) {
                if (activity != null) {
                    toast.showToast(activity, R.string.request_send_text, false);
                }
                // Local copies change only after the server accepts, so a refused setting never
                // shows on screen. The settings screen's own info and the tabs' shared info are
                // each updated when present.
                if (context instanceof SettingsActivity && ((SettingsActivity) context).info != null) {
                    applySetting(((SettingsActivity) context).info, key, value);
                }
                if (BaseTabsActivity.info != null) {
                    applySetting(BaseTabsActivity.info, key, value);
                }
            } else {
                toast.showToast(activity, ServerErrorCommands.getErrorCommand(context, response), true);
            }
        }, error -> getErrorResponse(context, error, "sendNewSettings", toast, ""), new HashMap<>(), true, true);
    }

    private static void applySetting(WatchInfo info, String key, String value) {
        // Only these five keys are mirrored locally. Any other key is still saved on the server,
        // but the shown WatchInfo keeps its old value.
        switch (key) {
            case "battery_save_mode":
                // A non-number keeps the current mode: "1" gives 1, " 2 " gives 2, and "on" leaves
                // it unchanged.
                info.setBatterySaveMode(toInt(value, info.getBatterySaveMode()));
                break;
            case "dnd":
                try {
                    // The dnd value arrives in the screens' {"dow","time","status"} shape, which
                    // convertJsonToDnd accepts. Both the schedule and its on/off status are
                    // copied, and a value that is not JSON changes nothing.
                    Dnd dnd = convertJsonToDnd(new JSONObject(value));
                    info.setDndMode(dnd);
                    info.setDndModeActive(dnd.getStatus());
                } catch (JSONException e) {
                    logData("dnd value is not JSON: " + value);
                }
                break;
            case "permission_sms_notif":
                info.setSmsNotifications(value);
                break;
            case "permission_mail_notif":
                info.setMailNotifications(value);
                break;
            case "necklace_mode":
                info.setNecklaceMode(toInt(value, info.getNecklaceMode()));
                break;
        }
    }

    private static int toInt(String value, int defaultValue) {
        try {
            // trim() lets padded numbers through. An empty or non-numeric text returns
            // defaultValue.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Reads watch/app-data's "data": keys are WatchInfo's field names. Missing keys keep
     * WatchInfo's defaults, so no String, list or nested object is null. The current watch's
     * nickname and phone number are taken from it too.
     */
    public static WatchInfo convertJsonToWatchInfo(JSONObject data) {
        WatchInfo info = new WatchInfo();
        // A null data gives a WatchInfo with only its defaults and leaves the shared nickname and
        // phone number alone.
        if (data == null) {
            return info;
        }
        // Each field passes its current default as the fallback, so a missing key or a JSON null
        // leaves that default in place.
        info.setId(getString(data, "id", info.getId()));
        info.setSmsNotifications(getString(data, "smsNotifications", info.getSmsNotifications()));
        info.setMailNotifications(getString(data, "mailNotifications", info.getMailNotifications()));
        // optInt also accepts numbers sent as text: "1" gives 1, while "yes" keeps the default.
        info.setDndModeActive(data.optInt("dndModeActive", info.getDndModeActive()));
        info.setRemind(getString(data, "remind", info.getRemind()));
        info.setPhonebook_1(getString(data, "phonebook_1", info.getPhonebook_1()));
        info.setPhonebook_2(getString(data, "phonebook_2", info.getPhonebook_2()));
        info.setPhonebook_3(getString(data, "phonebook_3", info.getPhonebook_3()));
        info.setPhonebook_4(getString(data, "phonebook_4", info.getPhonebook_4()));
        info.setWhitelist_1(getString(data, "whitelist_1", info.getWhitelist_1()));
        info.setWhitelist_2(getString(data, "whitelist_2", info.getWhitelist_2()));
        info.setSossms(data.optInt("sossms", info.getSossms()));
        info.setLowBatterysms(data.optInt("lowBatterysms", info.getLowBatterysms()));
        info.setWatchRemovedsms(data.optInt("watchRemovedsms", info.getWatchRemovedsms()));
        info.setLastDateInfo(getString(data, "lastDateInfo", info.getLastDateInfo()));
        info.setGsmSignalStrength(data.optInt("gsmSignalStrength", info.getGsmSignalStrength()));
        info.setGpsSatelites(data.optInt("gpsSatelites", info.getGpsSatelites()));
        info.setCurrentSpeed(data.optDouble("currentSpeed", info.getCurrentSpeed()));
        info.setWatchBarrety(data.optInt("watchBarrety", info.getWatchBarrety()));
        info.setFlowers(data.optInt("flowers", info.getFlowers()));
        info.setTimezone(data.optInt("timezone", info.getTimezone()));
        info.setSafeZoneWifi(getString(data, "safeZoneWifi", info.getSafeZoneWifi()));
        info.setSafeZone2(getString(data, "safeZone2", info.getSafeZone2()));
        info.setSafe_zone_1(getString(data, "safe_zone_1", info.getSafe_zone_1()));
        info.setSpeed_limit(getString(data, "speed_limit", info.getSpeed_limit()));
        info.setMsisdn(getString(data, "msisdn", info.getMsisdn()));
        info.setLang(getString(data, "lang", info.getLang()));
        info.setOnline(data.optInt("online", info.getOnline()));
        info.setNickname(getString(data, "nickname", info.getNickname()));
        info.setWeight(data.optInt("weight", info.getWeight()));
        info.setHeight(data.optInt("height", info.getHeight()));
        info.setGender(getString(data, "gender", info.getGender()));
        info.setBirthDate(getString(data, "birthDate", info.getBirthDate()));
        info.setWalktime(getString(data, "walktime", info.getWalktime()));
        info.setSilencetime(getString(data, "silencetime", info.getSilencetime()));
        info.setSlave_number(getString(data, "slave_number", info.getSlave_number()));
        info.setLanguage(getString(data, "language", info.getLanguage()));
        info.setMessage(getString(data, "message", info.getMessage()));
        info.setInterval(data.optInt("interval", info.getInterval()));
        info.setPedometer(data.optInt("pedometer", info.getPedometer()));
        info.setSleeptime(getString(data, "sleeptime", info.getSleeptime()));
        info.setCenter_number(getString(data, "center_number", info.getCenter_number()));
        info.setSos_1(getString(data, "sos_1", info.getSos_1()));
        info.setSos_2(getString(data, "sos_2", info.getSos_2()));
        info.setSos_3(getString(data, "sos_3", info.getSos_3()));
        // The first three keys here end in "Active" but go into setters without it, so the JSON
        // names differ from the field names.
        info.setWristMode(data.optInt("wristModeActive", info.getWristMode()));
        info.setBatterySaveMode(data.optInt("batterySaveModeActive", info.getBatterySaveMode()));
        info.setSleepMode(data.optInt("sleepModeActive", info.getSleepMode()));
        info.setAutoAnswerModeActive(data.optInt("autoAnswerModeActive", info.getAutoAnswerModeActive()));
        info.setApi(data.optInt("api", info.getApi()));
        info.setProfile(data.optInt("profile", info.getProfile()));
        info.setRingtone(data.optInt("ringtone", info.getRingtone()));
        info.setNecklaceMode(data.optInt("necklaceMode", info.getNecklaceMode()));

        JSONObject position = data.optJSONObject("currentPosition");
        if (position != null) {
            // Missing position parts default to 0.0, 0.0, type "GPS" and accuracy -1. The accuracy
            // key is read as "accurancy".
            info.setCurrentPosition(new Position(position.optDouble("latitude", 0.0), position.optDouble("longitude", 0.0),
                    getString(position, "type", "GPS"), position.optInt("accurancy", -1)));
        }
        JSONObject steps = data.optJSONObject("steps");
        if (steps != null) {
            // Counts default to 0 when the object exists but lacks a key. Without the object,
            // WatchInfo's default stays.
            info.setSteps(new Steps(steps.optInt("allSteps", 0), steps.optInt("todaySteps", 0)));
        }
        JSONObject rols = data.optJSONObject("rols");
        if (rols != null) {
            info.setRols(new RollNumber(rols.optInt("allRollovers", 0), rols.optInt("todayRollovers", 0)));
        }
        JSONObject dnd = data.optJSONObject("dndMode");
        if (dnd != null) {
            info.setDndMode(convertJsonToDnd(dnd));
        }
        // Unlike the nested objects above, the Wi-Fi list is always replaced: without
        // "wifiNetworks" it becomes empty, and entries that are not objects are skipped.
        ArrayList<WifiInfo> wifiNetworks = new ArrayList<>();
        JSONArray networks = data.optJSONArray("wifiNetworks");
        for (int i = 0; networks != null && i < networks.length(); i++) {
            JSONObject network = networks.optJSONObject(i);
            if (network != null) {
                wifiNetworks.add(new WifiInfo(getString(network, "ssid", ""), getString(network, "mac", "")));
            }
        }
        info.setWifiNetworks(wifiNetworks);

        // An answer without an id, or for the selected watch, refreshes the shared state, and data
        // for another watch leaves it alone. A blank nickname does not erase the stored one, but
        // the phone number is always overwritten with msisdn.
        if (info.getId().isEmpty() || info.getId().equals(watchId)) {
            if (!info.getNickname().isEmpty()) {
                watchNickname = info.getNickname();
            }
            watchPhoneNumber = info.getMsisdn();
        }
        return info;
    }

    /**
     * The app-data shape is {"daysActive","timeActive","status"}; the screens send the same
     * values as {"dow","time","status"}, status as a number or a string.
     */
    private static Dnd convertJsonToDnd(JSONObject json) {
        Dnd dnd = new Dnd();
        // The app-data key wins over the screens' key: {"daysActive":"A","dow":"B"} gives "A".
        // With neither key, Dnd's default stays.
        dnd.setDaysActive(getString(json, "daysActive", getString(json, "dow", dnd.getDaysActive())));
        dnd.setTimeActive(getString(json, "timeActive", getString(json, "time", dnd.getTimeActive())));
        // A status sent as text also works: "1" gives 1, while a non-numeric text keeps the
        // default.
        dnd.setStatus(json.optInt("status", dnd.getStatus()));
        return dnd;
    }

    // A JSON null counts as missing; an object or number is kept as its text.
    private static String getString(JSONObject json, String key, String defaultValue) {
        // isNull is true for a missing key and for JSON null, so both give defaultValue. {"a":5}
        // read at "a" gives "5".
        return json.isNull(key) ? defaultValue : json.optString(key, defaultValue);
    }

    // ---------------------------------------------------------------------------------------------
    // Account

    /**
     * Clears the session and the stored tokens, unregisters this device's notifications and,
     * unless stayOnScreen, goes back to the login screen.
     */
    public static void logOut(Activity activity, String message, boolean stayOnScreen) {
        logData("logOut()");
        // The application context outlives this activity, which may be finished below.
        Context appContext = activity.getApplicationContext();
        CommonUtilities.unRegisterAllProper(appContext);

        accessToken = "";
        refreshToken = "";
        userName = "";
        userPassword = "";
        emailAddress = "";
        phoneNumber = "";
        securityToken = "";
        watchId = "";
        watchNickname = "";
        watchPhoneNumber = "";
        newWatchID = "";
        removeWatchID = "";
        // Clearing the generated password means the next account gets a fresh one.
        newGoodEnoughPassword = null;
        allWatches = new ArrayList<>();
        // Only these stored keys are deleted. Other preferences, such as "language", "uuid" and
        // the stored notification tokens, survive a logout.
        for (String key : new String[]{"accessToken", "refreshToken", "watchId", "phoneNumber", "email", "allWatches"}) {
            Preferences.deleteKey(appContext, key);
        }

        if (!stayOnScreen) {
            Intent intent = new Intent(activity, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK removes every activity of the task, so Back cannot
            // return to a signed-in screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    public static void logOut(Activity activity) {
        logOut(activity, "", false);
    }

    public static boolean isValidEmail(String email) {
        // A null email is rejected before the pattern is applied.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The server's rules: 4 to 15 characters, no whitespace.
     */
    public static boolean isValidUsername(String username) {
        // The whole text must match: "abc" fails, "abcd" passes, and 16 non-space characters fail.
        return username != null && username.matches("\\S{4,15}");
    }

    /**
     * At least 8 characters, with an upper-case letter, a lower-case letter and a digit, and no
     * whitespace.
     */
    public static boolean isPasswordGoodEnough(String password) {
        // For example, "Passw0rd" passes, "password1" fails for lack of an upper-case letter, and
        // "Pass w0rd" fails because of the space.
        return password != null && password.length() >= 8 && !password.matches(".*\\s.*")
                && password.matches(".*[A-Z].*") && password.matches(".*[a-z].*") && password.matches(".*[0-9].*");
    }

    /**
     * The server takes no whitespace in a password.
     */
    public static String sanitisePassword(String password) {
        // Whitespace is removed anywhere in the text, not just at the ends: "My Pass 1" becomes
        // "MyPass1".
        return password.replaceAll("\\s", "");
    }

    public static String getNewGoodEnoughPassword() {
        if (newGoodEnoughPassword == null) {
            // Letters and digits that can't be mistaken for each other when written down.
            String upper = "ABCDEFGHJKLMNPQRSTUVWXYZ";
            String lower = "abcdefghijkmnopqrstuvwxyz";
            String digits = "23456789";
            String all = upper + lower + digits;
            SecureRandom random = new SecureRandom();
            StringBuilder password = new StringBuilder();
            // Nine characters come from the mixed set. Then one upper-case letter, one lower-case
            // letter and one digit are each inserted, giving 12 characters that always pass
            // isPasswordGoodEnough.
            for (int i = 0; i < 9; i++) {
                password.append(all.charAt(random.nextInt(all.length())));
            }
            // nextInt(length + 1) allows insertion at the end as well as the start, so each
            // guaranteed character can land in any position.
            password.insert(random.nextInt(password.length() + 1), upper.charAt(random.nextInt(upper.length())));
            password.insert(random.nextInt(password.length() + 1), lower.charAt(random.nextInt(lower.length())));
            password.insert(random.nextInt(password.length() + 1), digits.charAt(random.nextInt(digits.length())));
            newGoodEnoughPassword = password.toString();
        }
        return newGoodEnoughPassword;
    }

    /**
     * Asks the user to replace a weak password. isFirstStep shows the warning; otherwise the
     * dialog shows the new password getNewGoodEnoughPassword() will set.
     */
    public static void showPasswordWeakDialog(Activity activity, Runnable onKeepPassword, Runnable onChangePassword,
                                              boolean isFirstStep, boolean cancelable) {
        // The second step calls getNewGoodEnoughPassword, which caches its text. The password
        // shown here is therefore the one a later change sends, as long as nothing clears it in
        // between.
        String message = isFirstStep ? activity.getString(R.string.utils_password_weak)
                : activity.getString(R.string.utils_password_new, getNewGoodEnoughPassword());
        // The positive button always means keep, and only the negative label differs between the
        // two steps. Each callback runs as the dialog closes itself.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.utils_password_keep, (dialog, which) -> onKeepPassword.run())
                .setNegativeButton(isFirstStep ? R.string.utils_password_change : R.string.utils_password_set,
                        (dialog, which) -> onChangePassword.run())
                .setCancelable(cancelable)
                .show();
    }

    /**
     * Sets the account's password; on success it becomes the password used to log in.
     */
    public static void changeAccountPassword(Context context, final String password, Runnable onSuccess, Runnable onFailure) {
        String url;
        try {
            // The password is URL-encoded in the query string, so characters such as "&" or "+"
            // arrive as typed.
            url = baseUrl + "user/password?password=" + URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            onFailure.run();
            return;
        }
        MyVolley.requestJSONObject(url, response -> {
            logData("change password response: " + response);
            // The login password changes only after the server confirms. onSuccess runs before the
            // generated password is cleared, so it can still read getNewGoodEnoughPassword and get
            // the one just set.
            if (response.optBoolean("isok", false)) {
                setUserPassword(password);
                onSuccess.run();
                newGoodEnoughPassword = null;
            } else {
                onFailure.run();
            }
        }, error -> {
            // Network failures and refusals both end in onFailure, so the caller cannot tell them
            // apart.
            logData("change password failed: " + error);
            onFailure.run();
        }, new HashMap<>(), true, true);
    }

    // ---------------------------------------------------------------------------------------------
    // Watch ids and phone numbers

    /**
     * A 15-digit IMEI becomes the watch id: its digits 5 to 14, as the barcode scanner reads them.
     */
    public static String checkWatchIdIsIMEI(String id) {
        String trimmed = id.trim();
        // Only exactly 15 digits count: "123456789012345" gives "5678901234". With 14 or 16
        // digits, or any letter, the id is returned trimmed but otherwise unchanged.
        if (trimmed.matches("\\d{15}")) {
            return trimmed.substring(4, 14);
        }
        return trimmed;
    }

    /**
     * This app's watch ids are digits only; any other id belongs to the junior watch app.
     */
    public static boolean isJuniorID(String id) {
        String trimmed = id.trim();
        // For example, "12345" is not junior, "AB12" is, and "" or spaces alone are not.
        return !trimmed.isEmpty() && !trimmed.matches("\\d+");
    }

    /**
     * Keeps only the digits, a leading "+" becoming "00": "+359 88-123" gives "0035988123".
     */
    public static String getFormattedPhoneNumber(String number) {
        if (number == null) {
            return "";
        }
        String trimmed = number.trim();
        String digits = trimmed.replaceAll("[^0-9]", "");
        // A bare "+" with no digits returns "" rather than "00".
        if (trimmed.startsWith("+") && !digits.isEmpty()) {
            return "00" + digits;
        }
        return digits;
    }

    // ---------------------------------------------------------------------------------------------
    // Contacts (uri: a contact picked from ContactsContract.Contacts.CONTENT_URI)

    public static String retrieveContactNumber(Uri contactUri, Context context) {
        return retrieveContactData(contactUri, context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER);
    }

    public static String retrieveContactEmail(Uri contactUri, Context context) {
        return retrieveContactData(contactUri, context, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS);
    }

    public static String retrieveContactName(Uri contactUri, Context context) {
        String name = "";
        try (Cursor cursor = context.getContentResolver().query(contactUri,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            // A missing display name, a null cursor and any exception all give "".
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            logData("retrieveContactName failed: " + e.getMessage());
        }
        return name;
    }

    /**
     * Two lookups: first the picked contact's _ID, then the first row of the data table (phone or
     * email) whose contact id equals it. No sort order is requested, so a contact with several
     * numbers gives whichever row the provider lists first.
     */
    private static String retrieveContactData(Uri contactUri, Context context, Uri dataUri, String contactIdColumn, String valueColumn) {
        String value = "";
        try (Cursor contact = context.getContentResolver().query(contactUri,
                new String[]{ContactsContract.Contacts._ID}, null, null, null)) {
            if (contact == null || !contact.moveToFirst()) {
                // Returning inside try-with-resources still closes the cursor, and a contact that
                // cannot be found gives "".
                return value;
            }
            String contactId = contact.getString(0);
            try (Cursor data = context.getContentResolver().query(dataUri, new String[]{valueColumn},
                    contactIdColumn + " = ?", new String[]{contactId}, null)) {
                if (data != null && data.moveToFirst() && !data.isNull(0)) {
                    value = data.getString(0);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and "" is returned, including a SecurityException when the
            // contacts permission is missing.
            logData("retrieveContactData failed: " + e.getMessage());
        }
        return value;
    }

    // ---------------------------------------------------------------------------------------------
    // Pictures

    /**
     * A round picture: the bitmap's centre in a circle as wide as its shorter side.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        // For a 200×100 bitmap, size is 100 and the bitmap is drawn at x = -50, y = 0, so its
        // middle 100 columns fall in the circle.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // ARGB_8888 has an alpha channel, so the area outside the circle can stay transparent.
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps the photo only where the circle already painted opaque pixels, so the
        // circle must be drawn before the bitmap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    /**
     * The bitmap's centred square.
     */
    public static Bitmap getQuadradBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // For 200×100, the square starts at x = 50, y = 0 and is 100×100. An already square bitmap
        // yields the whole picture.
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    /**
     * Keeps a screen's picture capture state (the file and the crop's source and target) across a
     * recreation while the camera or crop screen is open; the screen reads it back in onCreate.
     */
    public static void saveCaptureState(Bundle outState, File file, Uri captured, Uri target) {
        // The screen must read back these same keys. The File is stored as a Serializable and the
        // Uris as Parcelables.
        outState.putSerializable("capturedImageFile", file);
        outState.putParcelable("capturedImageURI", captured);
        outState.putParcelable("targetImageURI", target);
    }

    /**
     * Turns a photo upright by its EXIF orientation, rewriting the file.
     */
    public static void rotateBitmap(File file) {
        try {
            int orientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = 0;
            // Only the three pure rotations are handled. Normal and mirrored orientations leave
            // degrees at 0, and the file is left untouched.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
            if (degrees == 0) {
                return;
            }
            // The whole picture is decoded at full size before rotating, and a file that cannot be
            // decoded is left as it is.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap == null) {
                return;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Passing the matrix makes createBitmap return a rotated copy, and filter true smooths
            // it.
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The file is overwritten in place as JPEG at quality 100, whatever its format was
            // before.
            try (FileOutputStream out = new FileOutputStream(file)) {
                rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            logData("Rotated " + file.getAbsolutePath() + " by " + degrees);
        } catch (IOException e) {
            logData("Could not rotate " + file.getAbsolutePath() + ": " + e.getMessage());
        }
    }

    public static int convertDpToPx(int dp, Context context) {
        // The result is rounded to the nearest pixel: 16 dp at density 2.625 is 42 px, and at 1.5
        // it is 24 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static Character[] toCharacterArray(String text) {
        // null gives null and "" gives an empty array. Otherwise each char is boxed into its own
        // Character.
        if (text == null) {
            return null;
        }
        Character[] characters = new Character[text.length()];
        for (int i = 0; i < text.length(); i++) {
            characters[i] = text.charAt(i);
        }
        return characters;
    }

    // ---------------------------------------------------------------------------------------------
    // Dialogs

    /**
     * Tells the user a permission is off and offers the app's settings page; for "Location" also
     * "never ask" (the "location_ask" preference).
     */
    public static void openDialogPermissionDisabled(Context context, String permission) {
        // A dialog needs an Activity window, so any other context shows nothing.
        if (!(context instanceof Activity)) {
            return;
        }
        final Activity activity = (Activity) context;
        int nameId;
        switch (permission) {
            case "Location":
                nameId = R.string.utils_permission_location;
                break;
            case "Camera":
                nameId = R.string.utils_permission_camera;
                break;
            case "Storage":
                nameId = R.string.utils_permission_storage;
                break;
            case "Contacts":
                nameId = R.string.utils_permission_contacts;
                break;
            // Any name other than the four above is described as the phone permission.
            default:
                nameId = R.string.utils_permission_phone;
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.utils_permission_disabled, activity.getString(nameId)))
                .setPositiveButton(R.string.utils_open_settings, (dialog, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton(R.string.cancel_text, null);
        if (permission.equals("Location")) {
            // Only Location gets the never-ask button. It stores false under "location_ask", and
            // the dialog then closes.
            builder.setNeutralButton(R.string.never_ask, (dialog, which) -> Preferences.putBoolean(activity, "location_ask", false));
        }
        builder.show();
    }

    /**
     * The maker's support chat for this device, watch api and language, in a dialog.
     */
    public static void showSupportDialog(Activity activity, int api, String language) {
        String url;
        try {
            // The device id comes from the stored "uuid" preference and is "" if it was never
            // saved. The id and the language are URL-encoded, while api is a plain number.
            url = supportUrl + "chat?api=" + api + "&lang=" + URLEncoder.encode(language, "UTF-8")
                    + "&device_id=" + URLEncoder.encode(Preferences.getString(activity, "uuid", ""), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return;
        }
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient makes this WebView load followed links itself instead of handing
        // them to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(webView)
                .setPositiveButton(R.string.utils_close, null)
                .create();
        // The flag is set before show and cleared on any dismiss, by Close or by Back, so it is
        // true only while the dialog is up.
        dialog.setOnDismissListener(d -> MyKiAplication.isSupportDialogOpened = false);
        MyKiAplication.isSupportDialogOpened = true;
        dialog.show();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the lack of an active network both count as offline.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Retry runs the request once the network is back, else shows this dialog again.
     */
    public static void showNoNetworkDialog(final Context context, final Runnable retry) {
        // A finishing activity cannot show a dialog, so here the missing network is only logged
        // and retry never runs.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            logData("No network");
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(R.string.utils_no_network)
                .setPositiveButton(R.string.utils_retry, (dialog, which) -> {
                    // Each press checks again. Back online runs retry once, while still offline
                    // opens a fresh copy of this dialog, and this repeats until the user cancels.
                    if (isNetworkAvailable(context)) {
                        retry.run();
                    } else {
                        showNoNetworkDialog(context, retry);
                    }
                })
                .setNegativeButton(R.string.cancel_text, null)
                .show();
    }

    /**
     * Opens this app's store page, or its web page where no store app is installed.
     */
    public static void goUpdate(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // The market: scheme is handled by an installed store app. Without one, startActivity
            // throws ActivityNotFoundException and the web page opens instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Push notifications

    /**
     * An activity asks Firebase for the token (MyFirebaseMessagingService.requestToken stores it and
     * registers it); any other context registers the stored "fcm_token".
     */
    public static void registerInBackground(Context context) {
        // From an activity a token is requested anew and the stored one is not read. Elsewhere, an
        // empty stored token means nothing is registered.
        if (context instanceof Activity) {
            MyFirebaseMessagingService.requestToken(context);
            return;
        }
        String token = Preferences.getString(context, "fcm_token", "");
        if (!token.isEmpty()) {
            CommonUtilities.registerFCM(context, token);
        }
    }

    public static void registerForSupportNotifications(Context context) {
        // The activity path is the same requestToken call as in registerInBackground. Only other
        // contexts read the separate "fcm_tokenSupport" token.
        if (context instanceof Activity) {
            MyFirebaseMessagingService.requestToken(context);
            return;
        }
        String token = Preferences.getString(context, "fcm_tokenSupport", "");
        if (!token.isEmpty()) {
            CommonUtilities.registerForSupport(context, token);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Device and languages

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The maker is not repeated when the model already starts with it, ignoring case. For
        // maker "Acme", model "acme A1" gives "acme A1", and model "A1" gives "Acme A1".
        if (model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static boolean isHuawei() {
        // Only the manufacturer string is compared, ignoring case, and the model plays no part.
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Switches the context's resources to the app language (a name such as "EN" or "SQ").
     */
    public static void changeLanguage(Context context, String language) {
        if (language == null || language.isEmpty()) {
            return;
        }
        // The name is lower-cased for the Locale, so "SQ" becomes "sq". Setting the default as
        // well makes later Locale.getDefault() calls, such as the one in Preferences.getLang,
        // return this language.
        Locale locale = new Locale(language.toLowerCase(Locale.ROOT));
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        // Only this context's Resources are updated, and other contexts keep their language until
        // they are changed the same way.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * The app's languages; the name is the stored language and the locale's language.
     */
    public static ArrayList<ItemLanguages> getLanguages(Context context) {
        // Every code here is 0, so only the name and the flag of these items carry meaning.
        return languages(context, new int[]{0, 0, 0, 0, 0});
    }

    /**
     * The watch's languages; the code is what watch/lz sends.
     */
    public static ArrayList<ItemLanguages> getWatchLanguagesForApi2(Context context) {
        // Codes follow the list order: EN 1, BG 2, MK 3, SQ 4, EL 5.
        return languages(context, new int[]{1, 2, 3, 4, 5});
    }

    public static ArrayList<ItemLanguages> getWatchLanguagesForApi3(Context context) {
        // Api 3 watches get exactly the api 2 list, codes included.
        return getWatchLanguagesForApi2(context);
    }

    private static ArrayList<ItemLanguages> languages(Context context, int[] codes) {
        // Names, flags and codes are parallel arrays read by the same index. Each must keep this
        // order, and codes needs at least five entries.
        String[] names = {"EN", "BG", "MK", "SQ", "EL"};
        int[] flags = {R.drawable.flag_en, R.drawable.flag_bg, R.drawable.flag_mk, R.drawable.flag_sq, R.drawable.flag_el};
        ArrayList<ItemLanguages> list = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            list.add(new ItemLanguages(names[i], codes[i], context.getResources().getDrawable(flags[i])));
        }
        return list;
    }
}
