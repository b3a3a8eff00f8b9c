/*
 * Sends push-notification registration and unregistration requests to the server on background
 * AsyncTasks, keyed by the device id stored under the "uuid" preference. FCM registration needs a
 * stored username and at least one watch; it sends every watch id in a JSON body with the device
 * name and an OS and app version string, then sets "fcm_ok" in preferences. Support registration
 * sends the same id in a JSON "UUID" field, and the two unregister methods call
 * ServerUtilities.unRegister for this device, one of them for a single watch.
 */
package com.elsazo.safewatch_kiddo;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.elsazo.safewatch_kiddo.items.WatchNickname;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class used to register and unregister push notifications with the server.
 */
public final class CommonUtilities {

    public static void registerFCM(final Context ctx, final String regID) {
        // Without a stored username nothing is sent, even when a token is available; the case is
        // only logged.
        if (!Preferences.contains(ctx, "Username")) {
            Utils.logData("We might have a FB token, but we have no username... That sucks...");
            return;
        }

        // Checked before the task starts, but the list is fetched again inside the task, so it may
        // have changed by then.
        if (Utils.getAllWatches().size() == 0) {
            // No watches to register PushNotification for
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ArrayList<WatchNickname> watches = Utils.getAllWatches();
                JSONObject data = new JSONObject();
                JSONArray watchIDs = new JSONArray();

                // Falls back to an empty string when no uuid has been saved, and that value is
                // still sent.
                String android_id = Preferences.getString(ctx, "uuid", "");

                // Ids are added in list order; a watch whose id throws is printed and skipped, so
                // the array can be shorter than the list.
                for (int i = 0; i < watches.size(); i++) {
                    try {
                        watchIDs.put(watches.get(i).getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    data.put("watch_id", watchIDs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // The OS string joins the SDK level and app version; SDK 30, for example,
                    // gives "Android 30 (2.6.2.3775574)".
                    ServerUtilities.register(ctx, android_id, Utils.getDeviceName(), "Android " +
                        Build.VERSION.SDK_INT + " (" + BuildConfig.VERSION_NAME + ")",
                        regID, data.toString());
                    Utils.logData("REGISTER FOR NOTIFICATIONS device: " + Utils.getDeviceName());
                    Utils.logData("REGISTER FOR NOTIFICATIONS android id: " + android_id);
                    // Reached only if register returns normally; a SecurityException skips it
                    // silently and leaves the flag as it was.
                    Preferences.putBoolean(ctx, "fcm_ok", true);
                } catch (SecurityException se) {
                }
                return null;
            }
        }.execute(null, null, null);
    }

    public static void registerForSupport(final Context ctx, final String regID) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				JSONObject data = new JSONObject();
				try {
					String android_id = Preferences.getString(ctx, "uuid", "");
					data.put("UUID", android_id);
					if (android_id != null) {
						ServerUtilities.registerForSupport(ctx, android_id, Utils.getDeviceName(), regID, data.toString());
					}

					Utils.logData("REGISTER FOR SUPPORT NOTIFICATIONS device: " + Utils.getDeviceName());
					Utils.logData("REGISTER FOR SUPPORT NOTIFICATIONS android id: " + android_id);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}
		}.execute(null, null, null);
    }

	static void unRegisterAllProper(final Context ctx) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                //Remove all PushNotifications regarding this user and phone on the server
                Utils.logData("unRegisterAllGCM");
                try {
                    String android_id = Preferences.getString(ctx, "uuid", "");
                    Utils.logData("UNREGISTER FOR NOTIFICATIONS: " + android_id);
                    // Runs on a background thread and any failure is only printed, so callers get
                    // no sign of success or failure.
                    ServerUtilities.unRegister(android_id, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(null, null, null);
    }

    public static void unRegisterWatchGCM(final Context ctx, final String watch_id) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                try {
                    // The uuid is read when the task runs, not when it is created.
                    ServerUtilities.unRegister(Preferences.getString(ctx, "uuid", ""), watch_id);
                    Utils.logData("UNREGISTERED " + watch_id + " FROM NOTIFICATIONS");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(null, null, null);
    }
}
