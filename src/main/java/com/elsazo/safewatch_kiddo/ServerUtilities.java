/*
 * Registers and unregisters this device for push notifications with the notification server, and
 * sends an auto-answer command for the current watch. Every call goes through
 * MyVolley.requestJSONObject with a parameter map. The registration calls only log replies and
 * ignore errors. The auto-answer call updates shared watch state on success and routes errors to
 * Utils.getErrorResponse.
 */
package com.elsazo.safewatch_kiddo;

import android.content.Context;

import com.elsazo.safewatch_kiddo.activities.BaseTabsActivity;
import com.elsazo.safewatch_kiddo.volley.MyVolley;

import java.util.HashMap;
import java.util.Map;

public final class ServerUtilities {
    private static final String REGISTRATION_URL = Utils.notificationsUrl + "cwa/user/register/";
    private static final String REGISTRATION_SUPPORT_URL = Utils.notificationsUrl + "myki_support/user/register";

    private static final String UNREGISTRATION_URL = Utils.notificationsUrl + "cwa/user/unregister_by_param/";
    private static final String UNREGISTRATION_ALL_URL = Utils.notificationsUrl + "cwa/user/unregister/";

    /**
     * Register this account/device pair within the server.
     */
    static void register(final Context context, final String deviceId, final String deviceName, final String osVersion, final String registrationId, final String userData) {
        // The stored notification settings string, which defaults to nine '1' characters, is sent
        // with position 7 forced to '1'. The string must be at least eight characters long, or
        // setCharAt throws.
        String notification = Preferences.getString(context, "notifications_settings", "111111111");
        final StringBuilder permissions = new StringBuilder(notification);
        permissions.setCharAt(7, '1');

        Map<String, String> params = new HashMap<>();
        params.put("register_id", registrationId);
        params.put("device_id", deviceId);
        // A null device name or OS version is sent as an empty string, not left out.
        params.put("sim", deviceName == null ? "" : deviceName);
        params.put("imsi", osVersion == null ? "" : osVersion);
        params.put("permissions", permissions.toString());
        params.put("user_data", userData);
        params.put("is_huawei", "0");

        MyVolley.requestJSONObject(REGISTRATION_URL, response -> {
            Utils.logData(REGISTRATION_URL + " response: " + response.toString());
        }, error -> {
        }, params, false, false);
    }

    /**
     * Register this account/device pair within the support server.
     */
    static void registerForSupport(final Context context, final String deviceId, final String deviceName, final String registrationId, final String userData) {
        // Registers for support only until one attempt succeeds. The flag is set only in the
        // success callback, so a failed request is sent again on the next call.
        boolean already_registered = Preferences.getBoolean(context, "support_registered", false);

        if(already_registered){
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("register_id", registrationId);
        params.put("device_id", deviceId);
        params.put("sim", deviceName == null ? "" : deviceName);
        params.put("user_data", userData);
        params.put("is_huawei", "0");

        MyVolley.requestJSONObject(REGISTRATION_SUPPORT_URL, response -> {
            Utils.logData(REGISTRATION_SUPPORT_URL + " response: " + response.toString());
            Preferences.putBoolean(context, "support_registered", true);
        }, error -> {
        }, params, false, false);
    }

    /**
     * Unregister this account/device pair within the server.
     */
    static void unRegister(final String deviceId, final String watchId) {
        // A non-empty watchId unregisters only that watch, sent as name "watch_id" plus its value.
        // An empty one calls the unregister-all endpoint with just the device id. watchId must not
        // be null.
        Map<String, String> params = new HashMap<>();
        params.put("device_id", deviceId);
        if (watchId.length() > 0) {
            params.put("value", watchId);
            params.put("name", "watch_id");
        }

        MyVolley.requestJSONObject(watchId.length() > 0 ? UNREGISTRATION_URL : UNREGISTRATION_ALL_URL, response -> {
            Utils.logData("Unregister for " + watchId.length() + " watch" + (watchId.length() != 1 ? "es" : "") + " response: " + response.toString());
        }, error -> {
        }, params, false, false);
    }

    /**
     * Sends the status for the current watch id in the URL query. Only a reply whose "isok" reads
     * as "true" stores the status in BaseTabsActivity.info, so the shared state changes only after
     * the server confirms.
     */
    public static void sendAutoAnswerCommand(Context context,final String errorTag, final int status, final CustomToast toast){
        String server_url_command = Utils.baseUrl + "watch/gsmant?id=" + Utils.getWatchId() + "&status=" + status;

        MyVolley.requestJSONObject(server_url_command, response -> {
            Utils.logData("stopDndMode onResponse: " + response.toString());
            String status_resp = response.optString("isok", "false");
            if (status_resp.equals("true")) {
                BaseTabsActivity.info.setAutoAnswerModeActive(status);
            }

        }, error -> Utils.getErrorResponse(context, error, errorTag, toast, ""), new HashMap<>(), true, true);
    }

}
