package com.elsazo.safewatch_kiddo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.elsazo.safewatch_kiddo.activities.BaseTabsActivity;
import com.elsazo.safewatch_kiddo.activities.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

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
    /** The seeded watches of the account: Mia (api 1) and Leo (api 2). */
    public static final String MIA = "3000000001", LEO = "3000000002";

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

    /** A new app process: the tabs screen's statics as at start, and the manifest's provider started as Android starts it. */
    @Before
    public void freshApp() {
        BaseTabsActivity.info = null;
        BaseTabsActivity.startPosition = 0;
        BaseTabsActivity.mSelectedWatch = 0;
        Robolectric.setupContentProvider(PicassoProvider.class);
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

    /** The login screen for a parent past the first-start questions. */
    public static MainActivity main(Intent intent) {
        Preferences.putBoolean(RuntimeEnvironment.getApplication(), "gdprStep1", true);
        Preferences.putBoolean(RuntimeEnvironment.getApplication(), "userSelectedLanguage", true);
        Preferences.putBoolean(RuntimeEnvironment.getApplication(), "noRootAsk", true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Logs in through the real login screen, as a parent who has already passed the first-start questions. */
    public static Intent signIn(String user, String password) {
        MainActivity activity = main(null);
        ((EditText) activity.findViewById(R.id.et_profile_name)).setText(user);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        ((Button) activity.findViewById(R.id.btn_enter_profile)).performClick();
        idleUntil(() -> started(activity, BaseTabsActivity.class) || openAlert() != null);
        if (openAlert() != null) {
            answer(openAlert(), AlertDialog.BUTTON_POSITIVE);
            idleUntil(() -> started(activity, BaseTabsActivity.class));
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The tabs screen built from the login's intent, once the watch's info has come and its five tabs are set up. */
    public static ActivityController<BaseTabsActivity> openTabs(Intent intent) {
        ActivityController<BaseTabsActivity> tabs = Robolectric.buildActivity(BaseTabsActivity.class, intent).setup();
        idleUntil(() -> BaseTabsActivity.info != null && ((TabLayout) tabs.get().findViewById(R.id.tabs)).getTabCount() == 5);
        return tabs;
    }

    /** The alert dialog shown last, if it still shows. */
    public static AlertDialog openAlert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Presses the alert's button and runs what the click posts. */
    public static void answer(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean started(Activity activity, Class<?> type) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
    }

    /** The app's toast (a CustomToast dialog) if it is the dialog shown last, else null; it may have closed since. */
    public static Dialog lastToast() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.findViewById(R.id.txt_toast_title) != null ? d : null;
    }

    /** The text of the last toast, or "". */
    public static String toast() {
        Dialog d = lastToast();
        return d == null ? "" : text(d, R.id.txt_dialog_title);
    }

    /** Waits for the next dialog (a toast is one) and returns it. */
    public static Dialog nextDialog(Dialog after) {
        idleUntil(() -> ShadowDialog.getLatestDialog() != after);
        return ShadowDialog.getLatestDialog();
    }

    public static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
    }

    public static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static int res(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    /** Starts the phone's contacts with contact 7, "Anna", whose number is the one given. */
    public static void contacts(String number) {
        Contacts.number = number;
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** The phone's contacts: one, 7, "Anna", with a number and the e-mail address mia.mom@example.org. */
    public static class Contacts extends ContentProvider {
        static String number;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.getPath().startsWith("/contacts/")) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = projection[i].equals(ContactsContract.Contacts.DISPLAY_NAME) ? "Anna" : uri.getLastPathSegment();
                }
                c.addRow(row);
            } else if ("7".equals(args[0])) {
                c.addRow(new Object[]{uri.getPath().endsWith("phones") ? number : "mia.mom@example.org"});
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
