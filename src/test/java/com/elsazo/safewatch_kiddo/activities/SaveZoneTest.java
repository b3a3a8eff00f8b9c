/*
 * Opens a safe zone from the path tab set up by PathTabTest, edits it on SaveZoneActivity's map,
 * and checks what the server stores and what the path tab draws afterwards. editZone() taps a zone
 * row, stops the tabs, builds the edit screen and keeps its map in zoneMap; zoneOnPathTab()
 * restarts the tabs, so the two bracket each edit. For an api 1 watch the OK button saves
 * directly. For api 2 it hands over to PickHourActivity, which adds hours and a ring mode before
 * saving. The PathTabTest fields and BaseTabsActivity.info are static, shared between tests.
 */
package com.elsazo.safewatch_kiddo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.elsazo.safewatch_kiddo.AppTestBase;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.fragments.PathTabTest;
import com.elsazo.safewatch_kiddo.items.WatchInfo;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Circle;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** Editing a safe zone from the path tab: SaveZoneActivity, and PickHourActivity for watches of api 2 and up. */
public class SaveZoneTest extends AppTestBase {
    /**
     * Set by the map callback in editZone(); null until the zone screen's map is ready.
     */
    private GoogleMap zoneMap;

    /** Taps the zone's row on the path tab and opens the screen it starts; returns its map once the circle is drawn. */
    private SaveZoneActivity editZone(int row) {
        PathTabTest.path.getView().findViewById(row).performClick();
        Intent edit = shadowOf(PathTabTest.tabs.get()).getNextStartedActivity();
        // The tabs are stopped while the zone screen is in front, so zoneOnPathTab() can restart
        // them and make them reload.
        PathTabTest.tabs.pause().stop();
        SaveZoneActivity zone = Robolectric.buildActivity(SaveZoneActivity.class, edit).setup().get();
        ((MapFragment) zone.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> zoneMap = m);
        // The map arrives asynchronously and the circle is drawn after it, so the test idles until
        // both exist.
        idleUntil(() -> zoneMap != null && !zoneMap.getCircles().isEmpty());
        assertEquals(1, zoneMap.getCircles().size());
        return zone;
    }

    private double radius() {
        return zoneMap.getCircles().get(0).getRadius();
    }

    private static void press(View button, long millis) {
        // A down event, then the main looper's clock is advanced, then an up event: the button
        // sees a hold of that length, and any repeats it posts while held run in between.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Back on the path tab: the zone that was saved is drawn there. */
    private static Circle zoneOnPathTab() {
        // Restarting and resuming the tabs makes the path tab redraw its zones from the saved
        // settings.
        PathTabTest.tabs.restart().resume();
        idleFor(100);
        assertEquals(1, PathTabTest.map.getCircles().size());
        return PathTabTest.map.getCircles().get(0);
    }

    @Test
    public void api1WatchSavesTheZoneAtOnce() throws Exception {
        PathTabTest.openPathTab(MIA);
        SaveZoneActivity zone = editZone(R.id.rl_savezone1);
        // the seeded zone 1: 0.5 km around 48.8566, 2.3522
        assertEquals(500, radius(), 0.001);
        assertEquals(48.8566, zoneMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(16, zoneMap.getCameraPosition().zoom, 0);
        // held down, − shrinks faster and faster and stops at 50 m; + grows it
        press(zone.findViewById(R.id.btn_minus), 1000);
        // After one second held, the radius has dropped by more than 50 m; three more seconds
        // clamp it at the 50 m floor.
        assertTrue(radius() < 500 - 50);
        press(zone.findViewById(R.id.btn_minus), 3000);
        assertEquals(50, radius(), 0.001);
        // From 50 m, a 100 ms hold on + gives 60.5 m.
        press(zone.findViewById(R.id.btn_plus), 100);
        assertEquals(60.5, radius(), 0.001);
        zone.findViewById(R.id.btn_ok).performClick();
        idleUntil(zone::isFinishing);
        // The 60.5 m radius is stored as 0.061 km, that is whole metres in kilometres, with
        // eternal set and the full-day time; the path tab then redraws it as 61 m.
        JSONObject saved = new JSONObject(server.setting(MIA, "safe_zone_1"));
        assertEquals("00:00-23:59", saved.getString("time"));
        assertEquals(48.8566, saved.getDouble("lat"), 1e-9);
        assertEquals(0.061, saved.getDouble("radius"), 1e-9);
        assertEquals(1, saved.getInt("eternal"));
        assertEquals(1, saved.getInt("active"));
        assertEquals(61, zoneOnPathTab().getRadius(), 1e-6);
    }

    /** Leo (api 2) has no zone 2 and no speed limit: the zone starts at his position, and the hours screen picks the ring mode. */
    @Test
    public void api2WatchPicksTheRingModeAndSaves() throws Exception {
        PathTabTest.openPathTab("3000000002");
        ToggleButton speed = PathTabTest.path.getView().findViewById(R.id.tb_speed_limit);
        // This watch has no speed limit, so toggling it sends no settings request.
        speed.performClick();
        idleFor(200);
        assertNull(server.lastRequest("/api/watch/save-settings"));
        SaveZoneActivity zone = editZone(R.id.rl_savezone2);
        // A missing zone 2 starts at 50 m around the watch's position.
        assertEquals(50, radius(), 0.001);
        assertEquals(48.8738, zoneMap.getCameraPosition().target.latitude, 1e-9);
        zone.findViewById(R.id.btn_ok).performClick();
        // For api 2 the OK button does not save: the screen finishes at once and starts the hours
        // screen with the key "safe_zone_2".
        assertTrue(zone.isFinishing());
        Intent next = shadowOf(zone).getNextStartedActivity();
        assertEquals("safe_zone_2", next.getStringExtra("key"));
        PickHourActivity hours = Robolectric.buildActivity(PickHourActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, hours.findViewById(R.id.rl_chose_ring_mode).getVisibility());
        assertEquals(View.VISIBLE, hours.findViewById(R.id.txt_vibration).getVisibility());
        // zone 2 has no hours yet: the evening default
        TimePicker from = hours.findViewById(R.id.tp_from), to = hours.findViewById(R.id.tp_to);
        assertEquals(19, (int) from.getCurrentHour());
        assertEquals(8, (int) to.getCurrentHour());
        from.setCurrentHour(18);
        from.setCurrentMinute(30);
        to.setCurrentHour(6);
        to.setCurrentMinute(45);
        hours.findViewById(R.id.txt_silent).performClick();
        hours.findViewById(R.id.txt_silent).performClick(); // a second tap clears the choice
        hours.findViewById(R.id.txt_vibration).performClick();
        hours.findViewById(R.id.btn_ok).performClick();
        idleUntil(hours::isFinishing);
        // The setting is read back under "safeZone2", not the key the hours screen was given;
        // vibration is stored as profile 3, the pickers as "18:30-06:45", and the radius as 0.05
        // km.
        JSONObject saved = new JSONObject(server.setting("3000000002", "safeZone2"));
        assertEquals(3, saved.getInt("profile"));
        assertEquals("18:30-06:45", saved.getString("time"));
        assertEquals(0.05, saved.getDouble("radius"), 1e-9);
        assertEquals(2.295, saved.getDouble("lon"), 1e-9);
        assertEquals(1, saved.getInt("active"));
        Circle drawn = zoneOnPathTab();
        assertEquals(50, drawn.getRadius(), 1e-6);
        assertEquals(48.8738, drawn.getCenter().latitude, 1e-9);
        // The path tab then shows zone 2 switched on, with the vibrate icon.
        assertTrue(((ToggleButton) PathTabTest.path.getView().findViewById(R.id.tb_savezone2)).isChecked());
        ImageView mode = PathTabTest.path.getView().findViewById(R.id.iv_zone_mode2);
        assertEquals(View.VISIBLE, mode.getVisibility());
        assertEquals(R.drawable.vibrate, res(mode.getDrawable()));
    }

    /** Without watch info (the app restarted on these screens) both close. */
    @Test
    public void withoutWatchInfoBothScreensClose() {
        WatchInfo kept = BaseTabsActivity.info;
        // info is static and shared, so it is put back in finally and later tests still see the
        // watch.
        BaseTabsActivity.info = null;
        try {
            assertTrue(Robolectric.buildActivity(SaveZoneActivity.class).setup().get().isFinishing());
            assertTrue(Robolectric.buildActivity(PickHourActivity.class).setup().get().isFinishing());
        } finally {
            BaseTabsActivity.info = kept;
        }
    }
}
