/*
 * Exercises the position tab through helpers shared with TabsTest. start stores the chosen watch
 * under USER + "SELECTED_WATCH", signs in, opens the tabs activity and keeps the position
 * fragment's view. The small helpers read text, icons and dialogs from that view. Each test covers
 * one feature: the marker and info panel, locate now and its refusal, calling the watch, having
 * the watch call a typed number, the mode badges and their reject buttons, the ring profile, the
 * WiFi safe zone, and recreating the tabs after the static watch info is lost. Dialogs are found
 * through ShadowDialog.getLatestDialog, so checking that a tap opened one means comparing identity
 * with the dialog that was open before.
 */
package com.elsazo.safewatch_kiddo.fragments;

import static com.elsazo.safewatch_kiddo.activities.TabsTest.map;
import static com.elsazo.safewatch_kiddo.activities.TabsTest.open;
import static com.elsazo.safewatch_kiddo.activities.TabsTest.position;
import static com.elsazo.safewatch_kiddo.activities.TabsTest.powerOff;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.elsazo.safewatch_kiddo.AppTestBase;
import com.elsazo.safewatch_kiddo.Preferences;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.activities.BaseTabsActivity;
import com.elsazo.safewatch_kiddo.items.WatchInfo;
import com.elsazo.safewatch_kiddo.items.WifiInfo;
import com.elsazo.safewatch_kiddo.volley.MyVolley;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

public class PositionTabTest extends AppTestBase {
    /**
     * These are set by start, and every helper below reads from tab, so each test must call start
     * before using them.
     */
    private BaseTabsActivity activity;
    private View tab;

    @Before
    public void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Signs in with the watch chosen before and opens the tabs screen on the position tab. */
    private void start(String watch) {
        // The selected watch is stored per user before signing in. This is how a test chooses MIA
        // or LEO.
        Preferences.putString(RuntimeEnvironment.getApplication(), USER + "SELECTED_WATCH", watch);
        activity = open(signIn(USER, PASSWORD));
        tab = position(activity).getView();
    }

    private View view(int id) {
        return tab.findViewById(id);
    }

    private String shown(int id) {
        return text(tab, id);
    }

    private int icon(int id) {
        return res(((ImageView) tab.findViewById(id)).getDrawable());
    }

    /** Clicks and returns the dialog the click opened. */
    private Dialog tap(int id) {
        Dialog before = ShadowDialog.getLatestDialog();
        view(id).performClick();
        // The test fails if the click opened no new dialog, so a caller never gets back a dialog
        // that was already open.
        assertTrue(ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    private static Circle circle(GoogleMap map) {
        // Returns null for zero circles or for several, so the waits on radius below only pass
        // once exactly one circle is drawn.
        return map.getCircles().size() == 1 ? map.getCircles().get(0) : null;
    }

    @Test
    public void markerAndInfoPanelShowTheWatchAndAMapTapTogglesTheDetails() {
        start(MIA);
        GoogleMap map = map(activity);
        Marker marker = map.getMarkers().get(0);
        // The marker sits exactly on the seeded fix, and the camera centres on it at zoom 16.
        assertEquals(48.8584, marker.getPosition().latitude, 0);
        assertEquals(2.2945, marker.getPosition().longitude, 0);
        assertNotNull(marker.getIcon().getBitmap());
        assertTrue(map.getCircles().isEmpty()); // a GPS fix has no circle
        assertEquals(48.8584, map.getCameraPosition().target.latitude, 0);
        assertEquals(16, map.getCameraPosition().zoom, 0);

        // Only characters 11 to 15 of the last date string are shown in the hour field.
        assertEquals(BaseTabsActivity.info.getLastDateInfo().substring(11, 16), shown(R.id.txt_hour));
        assertEquals("7 GPS", shown(R.id.txt_gps));
        assertEquals("80 %", shown(R.id.txt_gprs));
        assertEquals("76%", shown(R.id.txt_battery));
        // The km/h string is joined to the speed with no space.
        assertEquals("4" + activity.getString(R.string.km_h), shown(R.id.txt_speed));
        assertEquals(R.drawable.satellite_sending_signal_filled, icon(R.id.iv_gps));
        assertEquals(R.drawable.high_connection, icon(R.id.iv_gprs));
        assertEquals(R.drawable.full_battery, icon(R.id.iv_battery));
        assertEquals(R.drawable.guru, icon(R.id.iv_speed));
        for (int badge : new int[]{R.id.rl_dnd_mode, R.id.rl_auto_answer_mode, R.id.rl_battery_saving_mode, R.id.rl_sleeping_mode,
                R.id.rl_watch_removed_mode, R.id.rl_wifi_zone, R.id.rl_watch_ring_mode}) {
            assertEquals(View.GONE, view(badge).getVisibility()); // api 1, no mode on
        }

        // A map tap swaps the marker to the small GPS resource icon and hides the ll_background
        // panel. A second tap brings back the bitmap icon and the panel.
        map.getOnMapClickListener().onMapClick(null);
        assertEquals(R.drawable.small_marker_gps2, map.getMarkers().get(0).getIcon().getResourceId());
        assertEquals(View.GONE, view(R.id.ll_background).getVisibility());
        map.getOnMapClickListener().onMapClick(null);
        assertNotNull(map.getMarkers().get(0).getIcon().getBitmap());
        assertEquals(View.VISIBLE, view(R.id.ll_background).getVisibility());
    }

    @Test
    public void locateNowAsksTheWatchAndFreesTheButtonWhenTheCycleEnds() throws Exception {
        start(MIA);
        WatchInfo before = BaseTabsActivity.info;
        // Locate now replaces the hour with the searching text and disables its button.
        view(R.id.rl_center_marker).performClick();
        assertEquals(activity.getString(R.string.searching), shown(R.id.txt_hour));
        assertFalse(view(R.id.rl_center_marker).isEnabled());
        idleUntil(() -> server.lastRequest("/api/watch/cr/") != null);
        assertEquals(MIA, server.lastRequest("/api/watch/cr/").get("id"));
        idleFor(500);
        assertFalse(view(R.id.rl_center_marker).isEnabled());
        // Eight seconds of looper time end the locate cycle and enable the button again. The wait
        // that follows expects BaseTabsActivity.info to have been replaced by a new WatchInfo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(view(R.id.rl_center_marker).isEnabled());
        idleUntil(() -> BaseTabsActivity.info != before);

        powerOff(MIA); // refused: "id not online"
        view(R.id.rl_center_marker).performClick();
        // one task at a time: the poll that the refusal restarts redraws the time soon after
        long end = System.currentTimeMillis() + 15000;
        // The loop runs main-looper tasks one at a time and sleeps when the looper is idle, so
        // request threads can post their replies. It stops once the searching text is gone or
        // after 15 seconds of real time.
        while (shown(R.id.txt_hour).equals(activity.getString(R.string.searching)) && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(20);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // This time the hour field shows everything from character 11 on, not just five
        // characters.
        assertEquals(BaseTabsActivity.info.getLastDateInfo().substring(11), shown(R.id.txt_hour));
        assertTrue(view(R.id.rl_center_marker).isEnabled());
    }

    @Test
    public void callTheWatchDialsItsNumberOnceCallingIsAllowed() {
        start(MIA);
        Dialog confirm = tap(R.id.rl_call_kiddo);
        assertEquals(activity.getString(R.string.confirm_call_to_watch), text(confirm, R.id.txt_dialog_title));
        click(confirm, R.id.btn_call);
        // Without CALL_PHONE the tap only requests that permission with code 102; no call intent
        // is started yet.
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNotEquals(Intent.ACTION_CALL, shadowOf(activity).getNextStartedActivity().getAction()); // only the permission request

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // A grant result of 0 is PERMISSION_GRANTED. Feeding it back for code 102 makes the
        // activity start the call it was holding.
        activity.onRequestPermissionsResult(102, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0888100001", call.getDataString());

        click(tap(R.id.rl_call_kiddo), R.id.btn_call); // allowed now: straight to the call
        assertEquals("tel:0888100001", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theWatchCallsATypedNumberWhichIsRemembered() {
        start(MIA);
        Dialog dialog = tap(R.id.rl_kiddo_call);
        EditText number = dialog.findViewById(R.id.et_phone_number);
        assertEquals("", number.getText().toString());
        // Text with no digits keeps the dialog open and sends nothing.
        number.setText("call me");
        click(dialog, R.id.btn_call);
        assertTrue(dialog.isShowing()); // no digits: nothing sent
        number.setText("+359 88 123-4567");
        click(dialog, R.id.btn_call);
        assertFalse(dialog.isShowing());
        Dialog toast = nextDialog(dialog);
        assertEquals(activity.getString(R.string.request_send_text), text(toast, R.id.txt_dialog_title));
        // Worked example: +359 88 123-4567 becomes 00359881234567. Only the digits are kept and
        // the leading + turns into 00. The same value is stored under USER + "_callNUmber" and
        // fills the field the next time the dialog opens.
        assertEquals("00359881234567", server.lastRequest("/api/watch/call").get("phone"));
        assertEquals("00359881234567", Preferences.getString(activity, USER + "_callNUmber", ""));
        assertEquals("00359881234567", ((EditText) tap(R.id.rl_kiddo_call).findViewById(R.id.et_phone_number)).getText().toString());
    }

    @Test
    public void modeBadgesShowWhatTheWatchIsInAndRejectTurnsModesOff() {
        start(MIA);
        WatchInfo info = BaseTabsActivity.info;
        // Every mode flag is set on the shared info, and then the DATA broadcast, run by idling
        // the looper, makes the tab redraw its badges from it.
        info.setDndModeActive(1);
        info.setAutoAnswerModeActive(1);
        info.setBatterySaveMode(1);
        info.setSleepMode(1);
        info.setWristMode(1);
        activity.sendBroadcast(new Intent("DATA"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.rl_dnd_mode).getVisibility());
        assertEquals(View.GONE, view(R.id.rl_auto_answer_mode).getVisibility()); // do not disturb wins

        // The sleeping and watch-removed dialogs only explain the mode: they have no reject
        // button, and OK just closes them.
        int[][] infoOnly = {{R.id.rl_sleeping_mode, R.string.sleeping_mode_title}, {R.id.rl_watch_removed_mode, R.string.watch_removed_mode_title}};
        for (int[] mode : infoOnly) {
            Dialog dialog = tap(mode[0]);
            assertEquals(activity.getString(mode[1]), text(dialog, R.id.txt_dialog_title));
            assertEquals(View.GONE, dialog.findViewById(R.id.btn_reject).getVisibility());
            click(dialog, R.id.btn_ok);
            assertFalse(dialog.isShowing());
        }

        Dialog dnd = tap(R.id.rl_dnd_mode);
        assertEquals(activity.getString(R.string.do_not_disturb_mode_title), text(dnd, R.id.txt_dialog_title));
        // Rejecting do not disturb sends status 0 to /api/watch/dnd and hides its badge. Auto
        // answer, no longer hidden behind it, then shows.
        click(dnd, R.id.btn_reject);
        idleUntil(() -> view(R.id.rl_dnd_mode).getVisibility() == View.GONE);
        assertEquals("0", server.lastRequest("/api/watch/dnd").get("status"));
        assertEquals(View.VISIBLE, view(R.id.rl_auto_answer_mode).getVisibility());

        Dialog autoAnswer = tap(R.id.rl_auto_answer_mode);
        assertEquals(activity.getString(R.string.auto_answer_mode_title), text(autoAnswer, R.id.txt_dialog_title));
        click(autoAnswer, R.id.btn_reject);
        idleUntil(() -> view(R.id.rl_auto_answer_mode).getVisibility() == View.GONE);
        // Auto answer is turned off through /api/watch/gsmant with status 0.
        assertEquals("0", server.lastRequest("/api/watch/gsmant").get("status"));

        Dialog battery = tap(R.id.rl_battery_saving_mode);
        assertEquals(activity.getString(R.string.low_battery_mode_title), text(battery, R.id.txt_dialog_title));
        // Battery saving is switched off as a saved setting, batterySaveModeActive 0. Its badge is
        // hidden as soon as the confirmation dialog appears.
        click(battery, R.id.btn_reject);
        Dialog toast = nextDialog(battery);
        assertEquals(activity.getString(R.string.request_send_text), text(toast, R.id.txt_dialog_title));
        assertEquals(View.GONE, view(R.id.rl_battery_saving_mode).getVisibility());
        assertEquals("0", server.setting(MIA, "batterySaveModeActive"));
    }

    @Test
    public void ringModeStepsThroughTheProfilesOfTheWatchApi() {
        start(LEO); // api 2, profile 1
        assertEquals(View.VISIBLE, view(R.id.rl_watch_ring_mode).getVisibility());
        assertEquals(R.drawable.sound_vibrate, icon(R.id.iv_watch_ring_mode));
        String[] modes = {activity.getString(R.string.watch_mode_ring), activity.getString(R.string.watch_mode_silent)};
        // The first pass, under api 2, moves profile 1 to 2 and names the ring mode. The second
        // pass runs with the api already switched to 3.
        for (int i = 0; i < 2; i++) {
            Dialog progress = tap(R.id.rl_watch_ring_mode);
            // The progress dialog closes when the reply arrives, and a toast dialog names the new
            // mode.
            Dialog toast = nextDialog(progress);
            assertFalse(progress.isShowing());
            assertEquals(activity.getString(R.string.watch_mode), text(toast, R.id.txt_toast_title));
            assertEquals(modes[i], text(toast, R.id.txt_dialog_title));
            assertEquals(i == 0 ? "2" : "4", server.setting(LEO, "profile"));
            BaseTabsActivity.info.setApi(3); // api 3 goes from ring (2) to silent (4)
        }

        Utils.setWatchId("3000000003"); // not on this account: refused
        Dialog progress = tap(R.id.rl_watch_ring_mode);
        nextDialog(progress);
        assertFalse(progress.isShowing());
        // The refused request leaves the profile at 4.
        assertEquals("4", server.setting(LEO, "profile"));
    }

    @Test
    public void wifiSafeZoneIsChosenFromTheKnownNetworksAndTurnedOff() throws Exception {
        start(LEO); // GPRS position, one known network
        GoogleMap map = map(activity);
        assertEquals("GSM", shown(R.id.txt_gps));
        assertEquals(R.drawable.radio_tower_filled, icon(R.id.iv_gps));
        assertEquals(870, circle(map).getRadius(), 0); // from the GSM signal of 55
        // The GSM circle is filled red. Once the WiFi zone is active it becomes a 35 m blue
        // circle, and it goes back to 870 m when the zone is turned off.
        assertEquals(Color.parseColor("#66D11F1F"), circle(map).getFillColor());
        assertEquals(View.VISIBLE, view(R.id.rl_wifi_zone).getVisibility());
        assertEquals(R.drawable.drop_zone2, icon(R.id.iv_wifi_zone));

        // Adding a second network to info's list makes the picker offer both, in list order.
        BaseTabsActivity.info.getWifiNetworks().add(new WifiInfo("Cafe & Co", "00:11:22:33:44:55"));
        Dialog choose = tap(R.id.rl_wifi_zone);
        NumberPicker picker = choose.findViewById(R.id.np_select_wifi);
        assertEquals("HomeNet,Cafe & Co", String.join(",", picker.getDisplayedValues()));
        // Value 1 picks Cafe & Co, so its MAC is the one sent to /api/watch/safezone/wifi.
        picker.setValue(1);
        click(choose, R.id.btn_left);
        Dialog progress = ShadowDialog.getLatestDialog();
        Dialog on = nextDialog(progress);
        assertFalse(progress.isShowing());
        assertEquals(activity.getString(R.string.wifi_safe_zone_active) + " Cafe & Co", text(on, R.id.txt_mode_description));
        assertEquals("00:11:22:33:44:55", server.lastRequest("/api/watch/safezone/wifi").get("mac"));
        idleUntil(() -> circle(map(activity)) != null && circle(map(activity)).getRadius() == 35);
        assertEquals(Color.parseColor("#662A85C0"), circle(map(activity)).getFillColor());

        Dialog active = tap(R.id.rl_wifi_zone);
        // For a zone that is already active, the dialog joins the text and the network name with
        // no space, unlike the confirmation shown after choosing.
        assertEquals(activity.getString(R.string.wifi_safe_zone_active) + "Cafe & Co", text(active, R.id.txt_mode_description));
        // Rejecting clears safeZoneWifi on the server and brings back the 870 m GSM circle.
        click(active, R.id.btn_reject);
        idleUntil(() -> circle(map(activity)) != null && circle(map(activity)).getRadius() == 870);
        assertEquals("", server.setting(LEO, "safeZoneWifi"));

        // With no known networks the dialog only says the zone is unavailable.
        BaseTabsActivity.info.getWifiNetworks().clear();
        Dialog none = tap(R.id.rl_wifi_zone);
        assertEquals(activity.getString(R.string.wifi_safe_zone_unavailable), text(none, R.id.txt_mode_description));

        BaseTabsActivity.info.getWifiNetworks().add(new WifiInfo("HomeNet", "a4:2b:8c:10:20:30"));
        Dialog chooseAgain = tap(R.id.rl_wifi_zone);
        // The last request map is kept so the identity check after the offline attempt can show
        // that no new request reached the server.
        Map<String, String> sent = server.lastRequest("/api/watch/safezone/wifi");
        offline(() -> {
            click(chooseAgain, R.id.btn_left);
            Dialog progressAgain = ShadowDialog.getLatestDialog();
            // The progress dialog still closes when the request fails.
            idleUntil(() -> !progressAgain.isShowing());
        });
        assertSame(sent, server.lastRequest("/api/watch/safezone/wifi"));
    }

    @Test
    public void tabsBroughtBackWithoutWatchInfoGoToTheStartScreen() {
        ActivityController<BaseTabsActivity> tabs = openTabs(signIn(USER, PASSWORD));
        idleUntil(() -> map(tabs.get()) != null);
        BaseTabsActivity.info = null; // the app's process was gone
        tabs.recreate();
        // The recreated activity finishes without building the position view, so getView stays
        // null.
        assertNull(position(tabs.get()).getView());
        assertTrue(tabs.get().isFinishing());
    }

    /** Runs the action while the app's requests meet a network that is down. */
    private static void offline(Runnable action) throws Exception {
        // The static queue inside MyVolley is read and replaced by reflection. The finally block
        // puts the original queue back and stops the temporary one even if the action throws.
        Field queue = MyVolley.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        Object online = queue.get(null);
        // The lambda is the queue's network. It throws NoConnectionError for every request, so
        // each request fails with a connection error instead of reaching the server.
        RequestQueue down = new RequestQueue(new NoCache(), request -> {
            throw new NoConnectionError();
        });
        down.start();
        queue.set(null, down);
        try {
            action.run();
        } finally {
            queue.set(null, online);
            down.stop();
        }
    }
}
