/*
 * Robolectric tests of the tabs screen that opens after login. Each test signs in against the test
 * server from AppTestBase, opens BaseTabsActivity and drives its header buttons, dialogs, pager,
 * map and picture flow, then checks views, stored preferences and the requests the server
 * recorded. The public static helpers open, position, map and powerOff are shared with other
 * tests: open waits for the map marker, map reaches the map through the position fragment, and
 * powerOff waits for the server's state. Several checks read the static BaseTabsActivity.info and
 * compare object identity across idle time to tell whether a poll replaced it.
 */
package com.elsazo.safewatch_kiddo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.elsazo.safewatch_kiddo.AppTestBase;
import com.elsazo.safewatch_kiddo.Preferences;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.fragments.FragmentMapPosition;
import com.elsazo.safewatch_kiddo.items.WatchInfo;
import com.elsazo.safewatch_kiddo.volley.MyVolley;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class TabsTest extends AppTestBase {

    /**
     * JUnit runs this before each test, so each activity a test builds already holds the location
     * grant on the shadow application.
     */
    @Before
    public void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // asked at every start else
    }

    /** The tabs screen as the login starts it, once the watch's info has arrived and the position tab has drawn. */
    public static BaseTabsActivity open(Intent intent) {
        // Takes the activity from openTabs, then idles until the position tab's map exists and
        // carries at least one marker, which shows the watch info has reached the map.
        BaseTabsActivity activity = openTabs(intent).get();
        // Each map call idles the main looper itself, so this condition also lets the map fragment
        // finish its setup.
        idleUntil(() -> map(activity) != null && !map(activity).getMarkers().isEmpty());
        idleFor(1000); // the position tab's first poll answers now, not later with info older than a test's changes
        return activity;
    }

    /**
     * Returns the added FragmentMapPosition, or null once the pager has dropped that tab; the
     * polling test relies on the null after it switches to a distant tab.
     */
    public static FragmentMapPosition position(BaseTabsActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentMapPosition && f.isAdded()) return (FragmentMapPosition) f;
        }
        return null;
    }

    /** The position tab's map, or null before it exists. */
    public static GoogleMap map(BaseTabsActivity activity) {
        // A one-element array lets the getMapAsync lambda store the map, because a lambda may only
        // capture effectively final locals.
        GoogleMap[] map = {null};
        FragmentMapPosition tab = position(activity);
        // Without the fragment's view there is no child map fragment to look up, so null is
        // returned rather than failing on the lookup.
        if (tab == null || tab.getView() == null) return null;
        ((SupportMapFragment) tab.getChildFragmentManager().findFragmentById(R.id.googlemap)).getMapAsync(m -> map[0] = m);
        // getMapAsync delivers through the main looper; idling it runs the callback so map[0] is
        // set before the return, or stays null if the map is not ready yet.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Switches the watch off through the app's own command, as the settings screen sends it. */
    public static void powerOff(String id) {
        // The success and error callbacks do nothing, so the outcome is judged only from the
        // server's stored state below.
        MyVolley.requestJSONObject(Utils.baseUrl + "watch/poweroff?id=" + id, r -> { }, e -> { }, new HashMap<>(), true, true);
        // Waits until the server's "online" setting for this watch reads "0", so later clicks in
        // the test meet a watch that is off.
        idleUntil(() -> "0".equals(server.setting(id, "online")));
    }

    @Test
    public void tabsScreenShowsTheWatchAndPollsOnlyWhileThePositionTabIsShown() {
        BaseTabsActivity activity = open(signIn(USER, PASSWORD));
        assertEquals(MIA, BaseTabsActivity.info.getId());
        assertEquals("Mia", ((TextView) activity.findViewById(R.id.txt_nickname)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_loading).getVisibility());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        int[] icons = {R.drawable.location_2, R.drawable.footprints2, R.drawable.intercom2, R.drawable.health_rewards2, R.drawable.alarms2};
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) assertEquals(icons[i], res(tabs.getTabAt(i).getIcon()));
        // Holds when no alert dialog was ever shown or the latest one is closed.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Keeps the current info object so that a poll can be detected by identity: half a second
        // brings no new one.
        WatchInfo before = BaseTabsActivity.info;
        idleFor(500);
        assertSame(before, BaseTabsActivity.info);
        // Advances the looper's fake clock by five seconds, running the delayed poll posts that
        // fall due within it; the next line waits for the replacement info.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        idleUntil(() -> BaseTabsActivity.info != before);

        ViewPager pager = activity.findViewById(R.id.pager);
        // Jumps straight to tab 3 without scrolling; the selected tab switches to its red icon and
        // tab 0 shows its unselected icon.
        pager.setCurrentItem(3, false);
        assertEquals(R.drawable.health_rewards_red2, res(tabs.getTabAt(3).getIcon()));
        assertEquals(R.drawable.location2, res(tabs.getTabAt(0).getIcon()));
        idleFor(500);
        WatchInfo hidden = BaseTabsActivity.info;
        // Eleven seconds of looper time is more than twice the five seconds that brought a poll
        // above, so an unchanged info object shows that polling stopped while the position tab is
        // hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        idleFor(1000);
        assertSame(hidden, BaseTabsActivity.info);
        // The pager has removed the position fragment, which takes its map with it.
        assertNull(position(activity));
        pager.setCurrentItem(0, false); // shown again: a new map with the marker, and polling again
        idleUntil(() -> map(activity) != null && map(activity).getMarkers().size() == 1 && BaseTabsActivity.info != hidden);
    }

    @Test
    public void chatIntentOpensTheChatTab() {
        // The "type" extra set to "chat" asks the screen to start on the chat tab.
        Intent intent = signIn(USER, PASSWORD).putExtra("type", "chat");
        BaseTabsActivity activity = openTabs(intent).get();
        // Lets the posted tab selection run before the pager is read.
        idleFor(300);
        // The chat tab is at index 2 and shows its selected icon variant.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(R.drawable.intercom_2, res(((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).getIcon()));
    }

    @Test
    public void choosingAWatchStoresItAndReloadsThatWatch() {
        Intent intent = signIn(USER, PASSWORD);
        BaseTabsActivity activity = open(intent);
        // The all-watches button is visible because the account has two watches; the end of the
        // test covers the one-watch case.
        ImageView all = activity.findViewById(R.id.iv_all_watches);
        assertEquals(View.VISIBLE, all.getVisibility());
        all.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lv_all_watches);
        assertEquals(2, list.getAdapter().getCount());
        View mia = list.getAdapter().getView(0, null, list), leo = list.getAdapter().getView(1, null, list);
        assertEquals("Mia", text(mia, R.id.txt_intervals));
        assertEquals("Leo", text(leo, R.id.txt_intervals));
        // The row of the current watch is light gray and the other row white, which marks the
        // current choice.
        assertEquals(activity.getColor(R.color.light_gray), ((ColorDrawable) mia.getBackground()).getColor());
        assertEquals(activity.getColor(R.color.white), ((ColorDrawable) leo.getBackground()).getColor());

        // Choosing the second row closes the dialog, stores LEO under the user name plus
        // "SELECTED_WATCH" and makes it the current watch id.
        list.performItemClick(leo, 1, 1);
        assertFalse(dialog.isShowing());
        assertEquals(LEO, Preferences.getString(activity, USER + "SELECTED_WATCH", ""));
        assertEquals(LEO, Utils.getWatchId());
        // Reloading is asynchronous, so the test waits until both the info object and the nickname
        // text belong to the new watch.
        idleUntil(() -> LEO.equals(BaseTabsActivity.info.getId())
                && "Leo".equals(((TextView) activity.findViewById(R.id.txt_nickname)).getText().toString()));
        // The marker must move to the second watch's position, checked through its latitude.
        idleUntil(() -> map(activity).getMarkers().size() == 1 && map(activity).getMarkers().get(0).getPosition().latitude == 48.8738);

        // an account with one watch has nothing to choose from
        Utils.getAllWatches().remove(1);
        // A freshly built activity sees the shortened list and hides the button as INVISIBLE,
        // which keeps its layout space.
        BaseTabsActivity single = Robolectric.buildActivity(BaseTabsActivity.class, intent).setup().get();
        assertEquals(View.INVISIBLE, single.findViewById(R.id.iv_all_watches).getVisibility());
    }

    @Test
    public void findTheWatchMakesItRingUnlessItIsOff() {
        BaseTabsActivity activity = open(signIn(USER, PASSWORD));
        activity.findViewById(R.id.iv_find_watch).performClick();
        Dialog finder = ShadowDialog.getLatestDialog();
        finder.findViewById(R.id.btn_watch_finder).performClick();
        // The confirmation arrives as a new dialog after the finder, titled with the request-sent
        // text.
        Dialog toast = nextDialog(finder);
        assertEquals(activity.getString(R.string.request_send_text), text(toast, R.id.txt_dialog_title));
        // The server recorded the find request for the current watch's id.
        assertEquals(MIA, server.lastRequest("/api/watch/find").get("id"));

        // Once the watch is off, a click followed by 1.5 seconds of idling opens no dialog, so the
        // latest dialog is still the earlier confirmation.
        powerOff(MIA);
        finder.findViewById(R.id.btn_watch_finder).performClick();
        idleFor(1500);
        assertSame(toast, ShadowDialog.getLatestDialog());
        finder.findViewById(R.id.btn_watch_finder_close).performClick();
        assertFalse(finder.isShowing());
    }

    @Test
    public void requestsMadeWhileTheAccessTokenIsRefreshedAreSentAfterIt() {
        BaseTabsActivity activity = open(signIn(USER, PASSWORD));
        // The token's expiry, in epoch seconds, lies a minute in the past, so the requests that
        // follow must wait for a token refresh.
        Utils.setAccessToken(LoginTest.jwt(System.currentTimeMillis() / 1000 - 60));   // expired while the app is in use
        activity.findViewById(R.id.iv_find_watch).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_watch_finder).performClick();
        activity.findViewById(R.id.iv_log_alarms).performClick();
        // Both requests were made while the refresh was pending; seeing both on the server shows
        // they were held and sent afterwards, not dropped.
        idleUntil(() -> server.lastRequest("/api/watch/find") != null && server.lastRequest("/api/watch/history/events") != null);
    }

    @Test
    public void aFailedTokenRefreshOrOneWithoutATokenFailsTheRequest() throws Exception {
        BaseTabsActivity activity = open(signIn(USER, PASSWORD));
        activity.findViewById(R.id.iv_find_watch).performClick();
        Dialog finder = ShadowDialog.getLatestDialog();
        // Kept so the finally block can restore it and later tests reach the test server directly
        // again.
        ProxySelector normal = ProxySelector.getDefault();
        // Each reply is a three-digit status, a space, then the body: first a refresh failing with
        // 500, then a 200 whose data holds no token.
        for (String reply : new String[]{"500 {\"isok\":false}", "200 {\"isok\":true,\"data\":{}}"}) {
            Utils.setAccessToken(LoginTest.jwt(System.currentTimeMillis() / 1000 - 60));
            // every request goes to a proxy on this machine that gives this reply
            HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            proxy.createContext("/", x -> {
                // For "500 {...}", substring(4) gives the JSON body and substring(0, 3) gives the
                // status 500.
                byte[] body = reply.substring(4).getBytes(StandardCharsets.UTF_8);
                x.sendResponseHeaders(Integer.parseInt(reply.substring(0, 3)), body.length);
                x.getResponseBody().write(body);
                x.close();
            });
            proxy.start();
            // Connections that consult the default proxy selector now reach this server, so the
            // refresh gets the canned reply.
            ProxySelector.setDefault(ProxySelector.of(proxy.getAddress()));
            try {
                Dialog before = ShadowDialog.getLatestDialog();
                finder.findViewById(R.id.btn_watch_finder).performClick();
                // Both kinds of refresh failure end the find request in the server-error dialog.
                assertEquals(str(R.string.utils_server_error), text(nextDialog(before), R.id.txt_dialog_title));
            } finally {
                // Restored before the proxy stops, even when an assertion fails.
                ProxySelector.setDefault(normal);
                proxy.stop(0);
            }
        }
    }

    @Test
    public void eventLogListsTheWatchEventsWithIconsTextsAndTimes() {
        BaseTabsActivity activity = open(signIn(USER, PASSWORD));
        activity.findViewById(R.id.iv_log_alarms).performClick();
        Dialog log = ShadowDialog.getLatestDialog();
        ListView list = log.findViewById(R.id.lv_event_log);
        // The adapter is set only once the events have loaded, so the counts wait for it.
        idleUntil(() -> list.getAdapter() != null);
        assertEquals(4, list.getAdapter().getCount());
        // The first event is from yesterday at 16:20 and shows day, month and time, while the
        // events from today show only the time.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 16);
        yesterday.set(Calendar.MINUTE, 20);
        // Each row holds the expected icon, text and date text; the safe-zone event appends its
        // zone number, here " 1".
        Object[][] rows = {
                {R.drawable.no_battery, activity.getString(R.string.low_battery_text), new SimpleDateFormat("dd MMM HH:mm").format(yesterday.getTime())},
                {R.drawable.passenger_filled, activity.getString(R.string.watch_on_text), "07:40"},
                {R.drawable.drop_zone, activity.getString(R.string.left_safe_zone) + " 1", "08:15"},
                {R.drawable.speedometer_filled, activity.getString(R.string.speed_limit_text), "08:40"}};
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i][0], res(((ImageView) row.findViewById(R.id.iv_item_event_log)).getDrawable()));
            assertEquals(rows[i][1], text(row, R.id.txt_item_log));
            assertEquals(rows[i][2], text(row, R.id.txt_item_date));
        }
        log.findViewById(R.id.btn_watch_event_log_close).performClick();
        assertFalse(log.isShowing());
    }

    /** A camera, its permissions, and the public pictures under the external storage, as on a phone. */
    private static void allowCamera() throws Exception {
        // Makes the public pictures directory resolve under the external storage root that the
        // test uses.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Clearing the cached roots makes FileProvider read them again for this test's storage.
        Field roots = FileProvider.class.getDeclaredField("sCache"); // FileProvider keeps the roots of an earlier test's storage
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Declares a camera feature so the screen offers the camera in its picture chooser.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void writePhoto(File to) throws Exception {
        // Copies chat_photo.jpg from the test classpath into the target file, giving the camera or
        // gallery a real image.
        try (InputStream in = TabsTest.class.getResourceAsStream("/chat_photo.jpg"); FileOutputStream out = new FileOutputStream(to)) {
            in.transferTo(out);
        }
    }

    @Test
    public void galleryPictureIsCroppedAndShownOnTheTabsScreenAndInTheMarker() throws Exception {
        allowCamera();
        BaseTabsActivity activity = open(signIn(USER, PASSWORD));
        activity.findViewById(R.id.iv_camera).performClick();
        // The camera button starts a chooser for a result rather than a single camera intent.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The camera capture is the chooser's first extra intent; a gallery pick returns through
        // the chooser's result.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        writePhoto(picked);
        // Returning a file Uri as the picked picture makes the screen start the crop activity of
        // its crop library.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());

        // Kept so that the marker's replacement can be detected by identity.
        Marker before = map(activity).getMarkers().get(0);
        // A successful crop stores the picture's path in the preference keyed by the watch id MIA,
        // and that file must hold data.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
        File saved = new File(Preferences.getString(activity, MIA, ""));
        assertTrue(saved.length() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_picture).getVisibility());
        // With a picture saved, the picture view replaces the camera button.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_camera).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_picture)).getDrawable());
        // The marker is rebuilt with the picture, so a new Marker object with a bitmap icon
        // appears.
        idleUntil(() -> map(activity).getMarkers().get(0) != before);
        assertNotNull(map(activity).getMarkers().get(0).getIcon().getBitmap());
    }

    @Test
    public void cameraPictureIsCroppedOnlyWhenTheCameraWroteOne() throws Exception {
        allowCamera();
        // The controller is kept so that the activity can be recreated later in the test.
        ActivityController<BaseTabsActivity> tabs = openTabs(signIn(USER, PASSWORD));
        BaseTabsActivity activity = tabs.get();
        // Drops the intents started while the screen opened, so the next started activity is the
        // chooser.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.iv_picture).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // EXTRA_OUTPUT names the file the camera should write, and its last path segment locates
        // it under the pictures directory.
        Uri output = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyKiWatch/" + output.getLastPathSegment());
        // The screen creates that file before the camera runs.
        assertTrue(shot.exists());
        // With null data and an empty file, the file is deleted and no crop is started.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null); // the camera wrote nothing
        assertFalse(shot.exists());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        activity.findViewById(R.id.iv_camera).performClick();
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        output = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyKiWatch/" + output.getLastPathSegment());
        // Writing the photo gives the camera's result real content, so a crop is started.
        writePhoto(shot);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(crop, Activity.RESULT_CANCELED, null); // the crop was cancelled
        // A cancelled crop deletes the shot, stores no path and leaves the camera button visible.
        assertFalse(shot.exists());
        assertEquals("", Preferences.getString(activity, MIA, ""));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_camera).getVisibility());

        activity.findViewById(R.id.iv_camera).performClick();            // the screen is rebuilt while the camera shows
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        output = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePhoto(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyKiWatch/" + output.getLastPathSegment()));
        // The recreated activity gets the camera result for request code 55 directly; it still
        // starts the crop with request code 155, so the pending picture outlives the rebuild.
        BaseTabsActivity rebuilt = tabs.recreate().get();
        rebuilt.onActivityResult(55, Activity.RESULT_OK, null);
        assertEquals(155, shadowOf(rebuilt).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void storedInvalidEmailBringsThePromptThatOpensTheSettings() {
        signIn(USER, PASSWORD);
        // A stored email without "@" is read as invalid when the screen starts.
        Preferences.putString(RuntimeEnvironment.getApplication(), "email", "parent.example.org");
        // MainActivity finds the signed-in user and starts the tabs screen, whose intent is taken
        // from it next.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        BaseTabsActivity activity = Robolectric.buildActivity(BaseTabsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.invalid_email_address), shadowOf(prompt).getMessage().toString());
        // The positive answer opens the settings screen with the flag asking for the account
        // email.
        answer(prompt, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("need_account_email", false));
    }
}
