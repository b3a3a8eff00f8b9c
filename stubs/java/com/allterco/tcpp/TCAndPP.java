/*
 * Agreements live in the "tcandpp" preferences under keys built from the slug saved by setSlug:
 * "slug/new" for the new user and "slug/user/name" per user, with an empty slug if none was set.
 * Each prefs() call stores the application context statically, so isNewUserAgreed is false until
 * some other method has run. onConfirmRegistration copies only a true new-user answer to the
 * user's key. Either button of the dialog built by ask records its answer before calling back, and
 * startOnLogin's callback reaches the activity through a reflective onActivityResult call.
 */
package com.allterco.tcpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.Button;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stand-in for the maker's terms-and-privacy library, which no registry serves. It shows a short
 * built-in terms or privacy text in a plain AlertDialog (English whatever the language asked) and
 * keeps each agreement in SharedPreferences: for the new user until registration, then under the
 * user name. startOnLogin ends in the caller's onActivityResult with request code 666.
 */
public class TCAndPP {

    private static final int REQUEST_CODE_LOGIN = 666;
    private static final String PREFS = "tcandpp";
    private static final String TERMS = "Terms and conditions\n\nThe app shows the position of the "
            + "watch and lets you call and message it. Use it only for a watch that you may look after.";
    private static final String PRIVACY = "Privacy policy\n\nThe watch's positions, messages and settings "
            + "are sent to the watch's server to run the service. They are not sold or shared with others.";

    private static Context appContext;
    private String agreeColor, agreeTextColor;

    public static void setSlug(Context context, String slug) {
        prefs(context).edit().putString("slug", slug).apply();
    }

    public void setColorAgree(String color, String textColor) {
        agreeColor = color;
        agreeTextColor = textColor;
    }

    public void startTCAndPPOnStartRegister(Activity activity) {
        startTCAndPPOnStartRegister(activity, "");
    }

    /**
     * Asks the new user to agree before registration. When the dialog closes the caller resumes, as
     * it would on coming back from the library's own screen.
     */
    public void startTCAndPPOnStartRegister(Activity activity, String lang) {
        ask(activity, newUserKey(activity), agreed -> {
            if (!activity.isFinishing()) {
                new Instrumentation().callActivityOnResume(activity);
            }
        });
    }

    public boolean isNewUserAgreed() {
        return appContext != null && prefs(appContext).getBoolean(newUserKey(appContext), false);
    }

    public void onConfirmRegistration(Context context, String username) {
        if (prefs(context).getBoolean(newUserKey(context), false)) {
            prefs(context).edit().putBoolean(userKey(context, username), true).apply();
        }
    }

    /**
     * Ends in activity.onActivityResult(666, ...): RESULT_OK once the user has agreed, at once if
     * that was already recorded; RESULT_CANCELED when the user declines.
     */
    public void startOnLogin(Activity activity, String username, String lang) {
        if (prefs(activity).getBoolean(userKey(activity, username), false)) {
            deliverResult(activity, Activity.RESULT_OK);
        } else {
            ask(activity, userKey(activity, username), agreed -> deliverResult(activity, agreed ? Activity.RESULT_OK : Activity.RESULT_CANCELED));
        }
    }

    public void readTC(Activity activity, String username, String lang) {
        show(activity, TERMS);
    }

    public void readPP(Activity activity, String username, String lang) {
        show(activity, PRIVACY);
    }

    private interface Answer {
        void onAnswer(boolean agreed);
    }

    private void ask(Activity activity, String key, Answer answer) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(TERMS + "\n\n" + PRIVACY)
                .setCancelable(false)
                .setPositiveButton("Agree", (d, which) -> {
                    record(activity, key, true);
                    answer.onAnswer(true);
                })
                .setNegativeButton("Decline", (d, which) -> {
                    record(activity, key, false);
                    answer.onAnswer(false);
                })
                .create();
        dialog.setOnShowListener(d -> {
            Button agree = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (agreeColor != null) agree.setBackgroundColor(Color.parseColor(agreeColor));
            if (agreeTextColor != null) agree.setTextColor(Color.parseColor(agreeTextColor));
        });
        dialog.show();
    }

    private void show(Activity activity, String text) {
        new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static void record(Context context, String key, boolean agreed) {
        prefs(context).edit().putBoolean(key, agreed).apply();
    }

    /** Calls the protected Activity.onActivityResult, which the activity overrides. */
    private static void deliverResult(Activity activity, int resultCode) {
        try {
            Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            method.setAccessible(true);
            method.invoke(activity, REQUEST_CODE_LOGIN, resultCode, null);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String newUserKey(Context context) {
        return prefs(context).getString("slug", "") + "/new";
    }

    private static String userKey(Context context, String username) {
        return prefs(context).getString("slug", "") + "/user/" + username;
    }

    private static SharedPreferences prefs(Context context) {
        appContext = context.getApplicationContext();
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
