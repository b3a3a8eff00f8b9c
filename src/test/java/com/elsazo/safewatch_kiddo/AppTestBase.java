package com.elsazo.safewatch_kiddo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.elsazo.safewatch_kiddo.activities.BaseTabsActivity;
import com.elsazo.safewatch_kiddo.activities.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import standin.WatchApiServer;

/**
 * Starts the server stand-in once on the port that the build reserved (or a free one) and points the app at it
 * through the one setting, safewatch.server, before any app class reads it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String USER = "kiddoparent";
    public static final String PASSWORD = "SafeKiddo!2024";

    protected static final WatchApiServer server = startServer();

    private static WatchApiServer startServer() {
        try {
            String url = System.getProperty("safewatch.server");
            int port = url == null ? 0 : Integer.parseInt(url.replaceAll(".*:(\\d+)/?$", "$1"));
            WatchApiServer s = WatchApiServer.start(port);
            System.setProperty("safewatch.server", s.url());
            return s;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void resetServer() {
        server.reset();
    }

    /** Runs the main looper until the condition holds, while Volley's threads talk to the stand-in. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("condition not reached in 15 s", condition.getAsBoolean());
    }

    /** Lets the requests in flight finish. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Logs in through the real login screen, as a parent who has already passed the first-start questions. */
    public static Intent signIn(String user, String password) {
        Preferences.putBoolean(RuntimeEnvironment.getApplication(), "gdprStep1", true);
        Preferences.putBoolean(RuntimeEnvironment.getApplication(), "userSelectedLanguage", true);
        Preferences.putBoolean(RuntimeEnvironment.getApplication(), "noRootAsk", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        ((EditText) activity.findViewById(R.id.et_profile_name)).setText(user);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        ((Button) activity.findViewById(R.id.btn_enter_profile)).performClick();
        idleUntil(() -> nextActivityIs(activity, BaseTabsActivity.class) || termsAsked());
        if (termsAsked()) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idleUntil(() -> nextActivityIs(activity, BaseTabsActivity.class));
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    private static boolean termsAsked() {
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        return terms != null && terms.isShowing();
    }

    private static boolean nextActivityIs(Activity activity, Class<?> type) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
    }
}
