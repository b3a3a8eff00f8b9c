/*
 * Runs the login screen end to end against a local HTTP test server: first-start consent and
 * language, the rooted-phone question, operator branding, password login, forced password changes,
 * stored-token auto-login, forgotten credentials and support. Each test begins with no in-memory
 * session and uses small helpers to set preferences, type credentials and wait for the next
 * activity, agreeing to the terms whenever that dialog comes first. http talks to the server
 * directly, past the app, to seed accounts, fetch real tokens and check what the server saw.
 * Tokens are stored encrypted through CHandler under the keys the app reads, so auto-login can be
 * set up without a login.
 */
package com.elsazo.safewatch_kiddo.activities;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.elsazo.safewatch_kiddo.AppTestBase;
import com.elsazo.safewatch_kiddo.Preferences;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.items.CHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/** The login screen's jobs, from the app's start against the server stand-in. */
public class LoginTest extends AppTestBase {

    /**
     * Utils keeps these credentials through static setters, so they are cleared before every test;
     * stored preferences are handled by the tests that need them.
     */
    @Before
    public void noSession() {
        Utils.setAccessToken("");
        Utils.setRefreshToken("");
        Utils.setUserPassword("");
    }

    // ---- helpers ----

    static String http(String path, String auth, String form) throws IOException {
        // Paths are relative to the server's base URL, such as "api/user/login", so they must not
        // start with a slash.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        if (auth != null) c.setRequestProperty("Authorization", auth);
        // A non-null form makes the request a POST with a URL-encoded body; "" still sends an
        // empty POST, while null sends a GET.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(UTF_8));
        }
        // Status 400 and above is read from the error stream, so a refused call returns the
        // server's JSON instead of throwing.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    static void pref(String key, boolean value) {
        Preferences.putBoolean(RuntimeEnvironment.getApplication(), key, value);
    }

    static void pref(String key, String value) {
        Preferences.putString(RuntimeEnvironment.getApplication(), key, value);
    }

    static String pref(String key) {
        // Returns null, not "", for a missing key, which lets tests assert that a token was
        // deleted.
        return Preferences.getString(RuntimeEnvironment.getApplication(), key, null);
    }

    /** The login screen with no session stored. */
    static MainActivity loginScreen() {
        // Clearing both the in-memory token and the stored pair keeps the screen from logging in
        // by itself before the test types.
        Utils.setAccessToken("");
        Preferences.deleteKey(RuntimeEnvironment.getApplication(), "accessToken");
        Preferences.deleteKey(RuntimeEnvironment.getApplication(), "refreshToken");
        return main(null);
    }

    static void typeAndEnter(MainActivity a, String user, String password) {
        // Types into the screen's own fields and clicks its button, so the app's input checks and
        // its double-tap guard run as for a user.
        a.etProfileName.setText(user);
        a.etPassword.setText(password);
        a.btnEnter.performClick();
    }

    /** Agrees to the terms when asked and waits for the next screen. */
    static Intent untilStarted(Activity a, Class<?> next) {
        // Either the target activity starts at once or the terms dialog, known by its Agree
        // button, shows first; && binds tighter than ||, so the null check guards the button
        // lookup.
        idleUntil(() -> started(a, next) || openAlert() != null && openAlert().getButton(AlertDialog.BUTTON_POSITIVE).getText().equals("Agree"));
        if (!started(a, next)) {
            answer(openAlert(), AlertDialog.BUTTON_POSITIVE);
            idleUntil(() -> started(a, next));
        }
        // getNextStartedActivity consumes the intent, so a later started() check on the same
        // activity sees the next one.
        return shadowOf(a).getNextStartedActivity();
    }

    /** A JWT as the app reads it (only the expiry counts on the phone); the server knows none of these. */
    static String jwt(long expSeconds) {
        // Builds header.payload.signature with unpadded URL-safe Base64; exp 60 encodes
        // {"sub":"kiddoparent","exp":60}, and the signature part is a fixed string, so the server
        // can verify none of these tokens.
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        return b.encodeToString("{\"alg\":\"HS256\"}".getBytes(UTF_8)) + "."
                + b.encodeToString(("{\"sub\":\"kiddoparent\",\"exp\":" + expSeconds + "}").getBytes(UTF_8)) + ".c2ln";
    }

    static void storeTokens(String access, String refresh) {
        pref("Username", USER);
        // Stored encrypted because the app decrypts what it reads under these keys, as the refresh
        // test checks with decrypt.
        pref("accessToken", CHandler.getInstance().encrypt(access));
        pref("refreshToken", CHandler.getInstance().encrypt(refresh));
    }

    // ---- 1. first start ----

    @Test
    public void firstStartAsksTheNoticeThenTheLanguage() {
        // No first-start flags are set here, unlike in main(), so the consent notice is the first
        // dialog to show.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.pause().resume();                                       // the screen locked while the notice shows
        assertFalse(c.get().isFinishing());
        answer(openAlert(), AlertDialog.BUTTON_POSITIVE);         // the notice, accepted
        assertTrue(Preferences.getBoolean(c.get(), "gdprStep1", false));
        // Accepting the notice opens the language dialog at once.
        Dialog languages = ShadowDialog.getLatestDialog();
        assertTrue(languages.isShowing());
        languages.findViewById(R.id.btn_cancel).performClick();  // cancel stores nothing
        assertFalse(languages.isShowing());
        assertFalse(Preferences.contains(c.get(), "userSelectedLanguage"));

        c.pause().resume();                                       // asked again on the next resume
        languages = ShadowDialog.getLatestDialog();
        ListView list = languages.findViewById(R.id.lv_dialog_languages_list);
        shadowOf(list).performItemClick(1);                       // "BG"
        MainActivity before = c.get();
        // Saving rebuilds the activity so the new locale takes effect, and the controller then
        // returns the new instance.
        languages.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the screen is rebuilt", c.get() != before);
        assertEquals("BG", pref("language"));
        assertTrue(Preferences.getBoolean(c.get(), "userSelectedLanguage", false));
        // The stored name BG becomes the lower-case locale language bg.
        assertEquals("bg", c.get().getResources().getConfiguration().getLocales().get(0).getLanguage());

        // the privacy policy opens the terms library; agreed there, the language is asked on resume
        Preferences.deleteKey(c.get(), "gdprStep1");
        Preferences.deleteKey(c.get(), "userSelectedLanguage");
        // A second screen on the same preferences: the neutral button opens the policy and the
        // positive one agrees there.
        MainActivity policy = Robolectric.buildActivity(MainActivity.class).setup().get();
        answer(openAlert(), AlertDialog.BUTTON_NEUTRAL);
        answer(openAlert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(Preferences.getBoolean(c.get(), "gdprStep1", false));
        // The loading overlay must be hidden again after the policy, or the screen would stay
        // blocked.
        assertEquals(View.GONE, policy.findViewById(R.id.rlLoading).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_languages_list) != null
                && ShadowDialog.getLatestDialog().isShowing());

        Preferences.deleteKey(c.get(), "gdprStep1");               // rejected: the app closes
        MainActivity rejected = Robolectric.buildActivity(MainActivity.class).setup().get();
        answer(openAlert(), AlertDialog.BUTTON_NEGATIVE);
        // A refusal finishes the activity without storing consent, so the notice is asked on the
        // next start.
        assertTrue(rejected.isFinishing());
        assertFalse(Preferences.getBoolean(rejected, "gdprStep1", false));
    }

    @Test
    public void aRootedPhoneIsAskedBeforeTheLoginWorks() {
        // test-keys build tags make the app treat the phone as rooted; the first-start flags are
        // set so the root question is the only dialog.
        ShadowBuild.setTags("test-keys");
        pref("gdprStep1", true);
        pref("userSelectedLanguage", true);
        MainActivity yes = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Until the question is answered the enter button has no listener, so a tap cannot start a
        // login.
        assertFalse("no login until answered", yes.btnEnter.hasOnClickListeners());
        answer(openAlert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(yes.btnEnter.hasOnClickListeners());

        MainActivity never = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The neutral answer stores noRootAsk and enables the login in the same step.
        answer(openAlert(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(never.btnEnter.hasOnClickListeners());
        assertTrue(Preferences.getBoolean(never, "noRootAsk", false));
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Compares the dialog instance: the third screen created no new alert at all.
        assertTrue("never asked again", asked == ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(later.btnEnter.hasOnClickListeners());
    }

    @Test
    public void theOperatorGivesTheLook() {
        // The operator name and numeric code come from these system properties, which the screen
        // reads when it starts.
        ShadowSystemProperties.override("gsm.operator.alpha", "Mtel");
        ShadowSystemProperties.override("gsm.operator.numeric", "28401");
        MainActivity mtel = main(null);
        assertEquals(View.VISIBLE, mtel.iVOperatorLogo.getVisibility());
        // A known operator changes the look: its logo shows, the forgotten-password text turns
        // blue and the name is stored.
        assertEquals(mtel.getColor(R.color.blue), mtel.btnForgottenPassword.getCurrentTextColor());
        assertEquals("Mtel", pref("operator"));

        ShadowSystemProperties.override("gsm.operator.alpha", "");   // no name now: the stored one
        assertEquals(mtel.getColor(R.color.blue), main(null).btnForgottenPassword.getCurrentTextColor());

        // With no stored name, this numeric code alone still shows a logo but keeps the default
        // text colour.
        Preferences.deleteKey(mtel, "operator");
        ShadowSystemProperties.override("gsm.operator.numeric", "29403");   // by network code
        MainActivity a1 = main(null);
        assertEquals(View.VISIBLE, a1.iVOperatorLogo.getVisibility());
        assertTrue(a1.btnForgottenPassword.getCurrentTextColor() != a1.getColor(R.color.blue));

        ShadowSystemProperties.override("gsm.operator.numeric", "20801");
        // A code that matches no branding hides the logo.
        assertEquals(View.GONE, main(null).iVOperatorLogo.getVisibility());
    }

    // ---- 2. and 3. log in ----

    @Test
    public void loginOpensTheTabsOnTheUsersSelectedWatch() {
        // The last chosen watch is stored per user, under the user name followed by
        // SELECTED_WATCH.
        pref(USER + "SELECTED_WATCH", "3000000002");
        MainActivity a = loginScreen();
        typeAndEnter(a, USER, PASSWORD);
        untilStarted(a, BaseTabsActivity.class);
        assertEquals("3000000002", Utils.getWatchId());
        // Index 1 is the second watch in the account's list, the one whose id was stored.
        assertEquals(1, BaseTabsActivity.mSelectedWatch);
        assertTrue(a.isFinishing());
        assertFalse(pref("accessToken").isEmpty());

        pref(USER + "SELECTED_WATCH", "3000000003");               // no longer on the account: the first
        a = loginScreen();
        typeAndEnter(a, USER, PASSWORD);
        untilStarted(a, BaseTabsActivity.class);
        assertEquals("3000000001", Utils.getWatchId());
        // An unknown stored id falls back to the first watch, at index 0.
        assertEquals(0, BaseTabsActivity.mSelectedWatch);
    }

    @Test
    public void loginMistakesAndRefusals() {
        MainActivity a = loginScreen();
        // A user name such as "ab" is refused on the phone: a toast, an emptied field and no login
        // request.
        typeAndEnter(a, "ab", PASSWORD);
        assertEquals(str(R.string.username_wrong), toast());
        assertEquals("", a.etProfileName.getText().toString());
        assertNull("nothing sent", server.lastRequest("/api/user/login"));

        idleFor(1000);                                             // a second tap within 1 s is dropped
        typeAndEnter(a, USER, "Wrong!Pass1");
        idleUntil(() -> toast().equals(str(R.string.unauthorized)));
        // A wrong password comes back as unauthorized and the loading overlay is hidden again.
        assertEquals("the screen is usable again", View.GONE, a.rlLoading.getVisibility());

        // With the server reporting version 1.1 the login sends the user to the app's store page
        // and stops before the terms and the watch list.
        server.setServerVersion("1.1");
        a = loginScreen();
        typeAndEnter(a, USER, PASSWORD);
        // Copied to an effectively final local for the lambda, since a is assigned again.
        MainActivity m = a;
        idleUntil(() -> shadowOf(m).peekNextStartedActivity() != null);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals("market://details?id=com.elsazo.safewatch_kiddo", store.getDataString());
        idleFor(300);
        assertNull("no terms asked", openAlert());
        assertNull("no watch list asked", server.lastRequest("/api/watch"));

        // Back to 1.0 so the later logins go through; emptyparent is an account with no watches.
        server.setServerVersion("1.0");
        a = loginScreen();
        typeAndEnter(a, "emptyparent", "Empty!Parent1");
        Intent back = untilStarted(a, MainActivity.class);             // no watches: logged out
        // The return to the login screen clears the task and drops both the stored and the
        // in-memory access token.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(pref("accessToken"));
        assertEquals("", Utils.getAccessToken());
    }

    /** Registers, through the stand-in's own "user" path, an account whose password is too weak for the app. */
    static void weakAccount() throws IOException {
        // The form carries account, phone, watch, PIN and mail fields; if the answer lacks isok
        // true, the assertion message is the whole response body.
        String r = http("api/user", null, "username=weakparent&password=weakpass&passmatch=weakpass&userPhone=0888777666"
                + "&watchId=3000000003&watchPhone=0888100003&pinCode=1357&watchName=Ava&mail=weak%40example.org");
        assertTrue(r, r.contains("\"isok\":true"));
    }

    static MainActivity weakLogin() {
        // Logs in as that account and waits until the weak-password dialog shows, agreeing to the
        // terms first if they are asked before it.
        MainActivity a = loginScreen();
        typeAndEnter(a, "weakparent", "weakpass");
        idleUntil(() -> openAlert() != null && openAlert().getButton(AlertDialog.BUTTON_POSITIVE).getText().equals("Agree")
                || openAlert() != null && shadowOf(openAlert()).getMessage().toString().equals(str(R.string.utils_password_weak)));
        if (openAlert().getButton(AlertDialog.BUTTON_POSITIVE).getText().equals("Agree")) {
            answer(openAlert(), AlertDialog.BUTTON_POSITIVE);
            idleUntil(() -> openAlert() != null && shadowOf(openAlert()).getMessage().toString().equals(str(R.string.utils_password_weak)));
        }
        return a;
    }

    @Test
    public void aWeakPasswordIsKeptOrReplacedByAStrongOne() throws Exception {
        weakAccount();
        MainActivity keep = weakLogin();
        answer(openAlert(), AlertDialog.BUTTON_POSITIVE);         // keep: logs in again
        untilStarted(keep, BaseTabsActivity.class);
        // Keeping the password still completes the login onto that account's only watch.
        assertEquals("3000000003", Utils.getWatchId());

        // The private static newGoodEnoughPassword is set by reflection to choose the proposed
        // password; set back to null the app makes its own.
        java.lang.reflect.Field next = Utils.class.getDeclaredField("newGoodEnoughPassword");
        next.setAccessible(true);
        next.set(null, "Ab1");                                    // one the server refuses
        MainActivity refused = weakLogin();
        // The first negative answer declines to keep the old password; after a short idle the next
        // dialog offers the new one.
        answer(openAlert(), AlertDialog.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        answer(openAlert(), AlertDialog.BUTTON_NEGATIVE);         // set the new password
        idleUntil(() -> openAlert() != null && str(R.string.error_setting_password).equals(String.valueOf(shadowOf(openAlert()).getMessage())));
        // After the server refuses, the stored password stays the old one and no next screen
        // starts.
        assertEquals("weakpass", Utils.getUserPassword());
        assertNull("the login stops", shadowOf(refused).getNextStartedActivity());

        next.set(null, null);
        MainActivity changed = weakLogin();
        answer(openAlert(), AlertDialog.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Read before answering, since this dialog text holds the proposed password that the
        // server is checked against below.
        String shown = shadowOf(openAlert()).getMessage().toString();
        answer(openAlert(), AlertDialog.BUTTON_NEGATIVE);
        untilStarted(changed, BaseTabsActivity.class);
        // The password sent to /api/user/password passes the app's strength rule, appears in the
        // dialog, fills the password field and logs in at the server with Basic auth.
        String strong = server.lastRequest("/api/user/password").get("password");
        assertTrue(Utils.isPasswordGoodEnough(strong));
        assertTrue(shown.contains(strong));
        assertEquals(strong, changed.etPassword.getText().toString());
        String login = http("api/user/login", "Basic " + Base64.getEncoder().encodeToString(("weakparent:" + strong).getBytes(UTF_8)), "");
        assertTrue(login.contains("\"isok\":true"));
    }

    // ---- 4. auto-login ----

    @Test
    public void storedTokensLogInOrAreRefreshed() throws Exception {
        // A real login at the server gives working tokens to store as if left from an earlier
        // session.
        JSONObject data = new JSONObject(http("api/user/login",
                "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(UTF_8)), "")).getJSONObject("data");
        String refresh = data.getString("refreshToken");
        storeTokens(data.getString("accessToken"), refresh);
        MainActivity valid = main(new Intent().putExtra("type", "chat"));   // as a tapped chat notification starts it
        assertEquals("chat", untilStarted(valid, BaseTabsActivity.class).getStringExtra("type"));
        // A valid access token logs straight in without calling the refresh endpoint, and the
        // notification's type extra reaches the tabs.
        assertNull("no refresh", server.lastRequest("/api/token/refresh"));

        Utils.setAccessToken("");
        // Expiry is in seconds: the current time in ms divided by 1000, minus 60, is a minute in
        // the past.
        storeTokens(jwt(System.currentTimeMillis() / 1000 - 60), refresh);   // expired: refreshed first
        MainActivity expired = main(null);
        untilStarted(expired, BaseTabsActivity.class);
        assertNotNull(server.lastRequest("/api/token/refresh"));
        String stored = CHandler.getInstance().decrypt(pref("accessToken"));
        // The stored token was replaced by the server's: it decrypts to a non-empty value that no
        // longer ends in the test JWT's signature part.
        assertTrue(stored.length() > 0 && !stored.endsWith(".c2ln"));
    }

    @Test
    public void aFailedRefreshOrAnInvalidTokenEndsTheSession() throws Exception {
        // The access token is expired, so a refresh is tried, while the refresh token still has an
        // hour left on the phone.
        storeTokens(jwt(System.currentTimeMillis() / 1000 - 60), jwt(System.currentTimeMillis() / 1000 + 3600));
        ProxySelector normal = ProxySelector.getDefault();
        // A loopback socket that accepts and at once closes each connection, so requests through
        // it fail quickly.
        ServerSocket dead = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread closer = new Thread(() -> {
            while (true) {
                try {
                    dead.accept().close();
                } catch (IOException e) {
                    return;
                }
            }
        });
        // A daemon, so it cannot keep the JVM running; it returns once closing the socket makes
        // accept throw.
        closer.setDaemon(true);
        closer.start();
        // Every URI is routed through this proxy, so each request the app makes fails at the
        // network level.
        Proxy down = new Proxy(Proxy.Type.HTTP, dead.getLocalSocketAddress());
        ProxySelector.setDefault(new ProxySelector() {                      // the network fails
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(down);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            MainActivity a = main(null);
            idleUntil(() -> toast().equals("Your session has expired"));
            // The failed refresh ends the session: both stored tokens are removed and the overlay
            // is hidden.
            assertNull(pref("accessToken"));
            assertNull(pref("refreshToken"));
            assertEquals(View.GONE, a.rlLoading.getVisibility());
        } finally {
            // Restored in finally so a failure here cannot leave later tests without a working
            // network.
            ProxySelector.setDefault(normal);
            dead.close();
        }

        // a token that the server does not know: the JWT_INVALID answer logs out
        Utils.setAccessToken("");
        storeTokens(jwt(System.currentTimeMillis() / 1000 + 3600), jwt(System.currentTimeMillis() / 1000 + 3600));
        MainActivity a = main(null);
        // The server's JWT_INVALID answer sends the app back to a cleared login task and deletes
        // both tokens.
        Intent back = untilStarted(a, MainActivity.class);
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(pref("accessToken"));
        assertNull(pref("refreshToken"));

        // a refresh token that the server does not know logs out too, and the next session refreshes again
        Utils.setAccessToken("");
        storeTokens(jwt(System.currentTimeMillis() / 1000 - 60), jwt(System.currentTimeMillis() / 1000 + 3600));
        untilStarted(main(null), MainActivity.class);
        // A real refresh token from the server then lets the next auto-login refresh and reach the
        // tabs.
        String refresh = new JSONObject(http("api/user/login",
                "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(UTF_8)), "")).getJSONObject("data").getString("refreshToken");
        storeTokens(jwt(System.currentTimeMillis() / 1000 - 60), refresh);
        untilStarted(main(null), BaseTabsActivity.class);
    }

    // ---- 5. forgotten password and user name ----

    @Test
    public void forgottenPasswordAndUserName() {
        MainActivity a = main(null);
        a.btnForgottenPassword.performClick();
        // btn_sMyKi opens the form that asks for the user name and phone number.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sMyKi).performClick();
        Dialog byPhone = ShadowDialog.getLatestDialog();
        byPhone.findViewById(R.id.btn_password_send).performClick();
        // Sending with empty fields is refused on the phone with the empty-fields toast.
        assertEquals(str(R.string.empty_fields), toast());
        ((EditText) byPhone.findViewById(R.id.et_name)).setText(USER);
        ((EditText) byPhone.findViewById(R.id.et_phone_number)).setText("0888123456");
        byPhone.findViewById(R.id.btn_password_send).performClick();
        idleUntil(() -> toast().equals(str(R.string.request_send_text)));
        assertFalse(byPhone.isShowing());
        // On success the dialog closes and the server received the phone number under userPhone.
        assertEquals("0888123456", server.lastRequest("/api/reset/password").get("userPhone"));

        a.btnForgottenPassword.performClick();                              // again at once: wait
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sMyKi).performClick();
        byPhone = ShadowDialog.getLatestDialog();
        ((EditText) byPhone.findViewById(R.id.et_name)).setText(USER);
        ((EditText) byPhone.findViewById(R.id.et_phone_number)).setText("0888123456");
        byPhone.findViewById(R.id.btn_password_send).performClick();
        idleUntil(() -> toast().startsWith("You cant't change password now,wait "));
        // The refusal's seconds count is checked by pattern, not value, since it depends on
        // timing.
        assertTrue(toast().matches(".*wait \\d+ seconds and try again"));

        a.btnForgottenPassword.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sMail).performClick();
        Dialog byMail = ShadowDialog.getLatestDialog();
        ((EditText) byMail.findViewById(R.id.et_email)).setText("parent@example");
        byMail.findViewById(R.id.btn_send).performClick();
        // An address such as parent@example is refused on the phone, and nothing reaches the
        // server.
        assertEquals(str(R.string.email_not_valid), toast());
        assertNull(server.lastRequest("/api/password/reset-request"));
        ((EditText) byMail.findViewById(R.id.et_email)).setText("parent@example.org");
        byMail.findViewById(R.id.btn_send).performClick();
        idleUntil(() -> toast().equals(str(R.string.request_send_text)) && server.lastRequest("/api/password/reset-request") != null);
        assertEquals("parent@example.org", server.lastRequest("/api/password/reset-request").get("email"));

        a.btnForgottenPassword.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_fUsername).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.et_email_u)).setText("parent.example.org");
        name.findViewById(R.id.btn_send).performClick();
        // An address with no @ is refused the same way.
        assertEquals(str(R.string.email_not_valid), toast());
        ((EditText) name.findViewById(R.id.et_email_u)).setText("parent@example.org");
        name.findViewById(R.id.btn_send).performClick();
        idleUntil(() -> server.lastRequest("/api/forgotten/username") != null && toast().equals(str(R.string.request_send_text)));
        // The user-name reminder sends the address under the key mail, while the password reset
        // sends it under email.
        assertEquals("parent@example.org", server.lastRequest("/api/forgotten/username").get("mail"));
    }

    // ---- 6. support ----

    @Test
    public void supportOpensTheChatPageAndClearsItsTip() throws Exception {
        MainActivity a = main(null);
        // With no support flags stored, the screen offers the support tip.
        assertNotNull("the support tip", a.myToolTipView);
        a.rlSupport.performClick();
        // Support opens an alert whose view is a WebView; its last loaded URL is the server's
        // support chat page with api, language and device id.
        WebView page = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.url() + "support/chat?api=0&lang=EN&device_id="));
        // Fetching that path from the server confirms that a support page answers there.
        assertTrue(http(url.substring(server.url().length()), null, null).contains("support"));
        assertFalse(Preferences.getBoolean(a, "support_main", true));
        // Opening support stores support_main as false, so a new screen offers no tip.
        assertNull("the tip is not offered again", main(null).myToolTipView);

        pref("support_message", true);
        MainActivity message = main(null);
        // A stored support_message flag brings the tip back even after support_main was cleared.
        assertNotNull(message.myToolTipView);
        message.rlSupport.performClick();
        // Opening support again clears the support_message flag.
        assertFalse(Preferences.getBoolean(a, "support_message", true));
    }
}
