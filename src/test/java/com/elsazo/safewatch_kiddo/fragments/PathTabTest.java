package com.elsazo.safewatch_kiddo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elsazo.safewatch_kiddo.AppTestBase;
import com.elsazo.safewatch_kiddo.Preferences;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.activities.BaseTabsActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The path tab (tab 1) from the app's start, against the stand-in's seeded history of Mia (api 1). */
public class PathTabTest extends AppTestBase {
    /** The tabs activity, its path fragment and the fragment's stand-in map, as the user reaches them. */
    public static ActivityController<BaseTabsActivity> tabs;
    public static FragmentMapPath path;
    public static GoogleMap map;

    /** Signs in with the given watch selected, opens tab 1 and waits for the history's first drawing. */
    public static FragmentMapPath openPathTab(String watchId) {
        Preferences.putString(RuntimeEnvironment.getApplication(), USER + "SELECTED_WATCH", watchId);
        tabs = openTabs(signIn(USER, PASSWORD));
        ((TabLayout) tabs.get().findViewById(R.id.tabs)).getTabAt(1).select();
        idleFor(100);
        path = null;
        for (Fragment f : tabs.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentMapPath) path = (FragmentMapPath) f;
        }
        map = null;
        ((SupportMapFragment) path.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        idleUntil(() -> map != null && !map.getMarkers().isEmpty());
        return path;
    }

    static <T extends View> T view(int id) {
        return path.getView().findViewById(id);
    }

    static List<String> titles() {
        List<String> t = new ArrayList<>();
        for (Marker m : map.getMarkers()) t.add(m.getTitle());
        return t;
    }

    static int icon(int id) {
        return res(((ImageView) view(id)).getDrawable());
    }

    @Test
    public void todaysPointsAndTheDayList() {
        openPathTab(MIA);
        idleUntil(() -> map.getMarkers().size() == 3);
        assertEquals(List.of("07:48", "08:20", "08:45"), titles());
        assertEquals(R.drawable.small_marker_wifi_pink, map.getMarkers().get(1).getIcon().getResourceId());
        assertEquals(R.drawable.small_marker_gps2, map.getMarkers().get(2).getIcon().getResourceId());
        assertEquals("Today", text(path.getView(), R.id.txt_chosed_day));
        // zone 1 of the seed is active: 0.5 km around its centre
        assertEquals(1, map.getCircles().size());
        assertEquals(500, map.getCircles().get(0).getRadius(), 0.01);
        ListView days = view(R.id.lv_days_moves);
        view(R.id.rl_currnet_day).performClick();
        assertEquals(View.VISIBLE, days.getVisibility());
        assertEquals(3, days.getAdapter().getCount());
        assertEquals(3, days.getCount()); // the list was told of the past days
        assertEquals("Today", days.getAdapter().getItem(0));
        assertEquals(dayLabel(2), days.getAdapter().getItem(2));
        view(R.id.rl_currnet_day).performClick();
        assertEquals(View.GONE, days.getVisibility());
    }

    static String dayLabel(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return new SimpleDateFormat("dd MMMM").format(c.getTime());
    }

    /** Yesterday's seeded points: each type's threshold once under and once over, and a type that the magnet drops. */
    @Test
    public void aChosenDayAndTheMagnetRule() {
        openPathTab(MIA);
        ListView days = view(R.id.lv_days_moves);
        view(R.id.rl_currnet_day).performClick();
        days.performItemClick(null, 1, 1);
        idleUntil(() -> titles().contains("12:10"));
        // kept: the first point, a WIFI point 0.003° on (over 0.002), a GPRS point 0.013° on (over 0.005);
        // dropped: GPS 0.0003° on (under 0.0005), GPRS 0.003° on (under 0.005), WIFI 0.001° on from the kept WIFI, LBS
        assertEquals(List.of("07:55", "10:00", "12:10"), titles());
        assertEquals(R.drawable.small_marker_gprs, map.getMarkers().get(2).getIcon().getResourceId());
        assertEquals(dayLabel(1), text(path.getView(), R.id.txt_chosed_day));
        assertEquals(View.GONE, days.getVisibility());
        view(R.id.rl_magnet).performClick();
        assertEquals(7, map.getMarkers().size());
        assertEquals(R.drawable.magnet_off, icon(R.id.iv_magnet));
        assertFalse(Preferences.getBoolean(path.getActivity(), "Magnet", true));
        view(R.id.rl_magnet).performClick();
        assertEquals(3, map.getMarkers().size());
        assertEquals(R.drawable.magnet_on, icon(R.id.iv_magnet));
    }

    /** Each tap speeds playback up (1000, 500, 250 ms a marker); the fourth stops it and draws all. */
    @Test
    public void playbackAtThreeSpeeds() {
        openPathTab(MIA);
        view(R.id.rl_magnet).performClick();
        view(R.id.rl_currnet_day).performClick();
        ((ListView) view(R.id.lv_days_moves)).performItemClick(null, 1, 1);
        idleUntil(() -> map.getMarkers().size() == 7);
        View play = view(R.id.rl_play);
        play.performClick();
        assertEquals(1, map.getMarkers().size());
        assertTrue(map.getMarkers().get(0).isInfoWindowShown());
        assertEquals(R.drawable.film_21, icon(R.id.iv_play));
        assertEquals(1, after(999));
        assertEquals(2, after(1));
        play.performClick();
        assertEquals(R.drawable.film_22, icon(R.id.iv_play));
        assertEquals(3, after(1000)); // the step already waiting keeps its time
        assertEquals(3, after(499));
        assertEquals(4, after(1));
        play.performClick();
        assertEquals(R.drawable.film_23, icon(R.id.iv_play));
        assertEquals(5, after(500));
        assertEquals(5, after(249));
        assertEquals(6, after(1));
        play.performClick();
        assertEquals(7, map.getMarkers().size());
        assertEquals(R.drawable.film_2, icon(R.id.iv_play));
        assertEquals(7, after(1000));
        // played to the end, it stops by itself and starts again from the first point
        play.performClick();
        assertEquals(7, after(7000));
        assertEquals(R.drawable.film_2, icon(R.id.iv_play));
        play.performClick();
        assertEquals(1, map.getMarkers().size());
    }

    static int after(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return map.getMarkers().size();
    }

    @Test
    public void speedLimitDialogAndToggle() {
        openPathTab(MIA);
        view(R.id.rl_speed_limit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lv_dialog_intervals);
        assertEquals(6, list.getAdapter().getCount());
        // the seed's limit, 50 km/h, is the highlighted row
        int gray = ContextCompat.getColor(path.getActivity(), R.color.light_gray);
        assertEquals(gray, ((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor());
        assertTrue(gray != ((ColorDrawable) list.getAdapter().getView(4, null, list).getBackground()).getColor());
        // OK before a row is chosen only closes the dialog
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        assertNull(server.lastRequest("/api/watch/save-settings"));
        view(R.id.rl_speed_limit).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        ListView rows = again.findViewById(R.id.lv_dialog_intervals);
        rows.performItemClick(null, 4, 4);
        again.findViewById(R.id.btn_ok).performClick();
        idleUntil(() -> !again.isShowing());
        assertEquals("{\"max\":100,\"active\":\"0\"}", server.setting(MIA, "speed_limit"));
        ToggleButton toggle = view(R.id.tb_speed_limit);
        assertFalse(toggle.isChecked());
        toggle.performClick();
        assertFalse(toggle.isEnabled());
        idleUntil(toggle::isEnabled);
        assertEquals("{\"max\":100,\"active\":\"1\"}", server.setting(MIA, "speed_limit"));
        toggle.performClick();
        idleUntil(() -> server.setting(MIA, "speed_limit").contains("\"active\":\"0\""));
        // switched on elsewhere: back on the tab, the toggle follows and nothing is sent
        BaseTabsActivity.info.setSpeed_limit("{\"max\":90,\"active\":\"1\"}");
        tabs.pause().resume();
        idleFor(300);
        assertTrue(toggle.isChecked());
        assertEquals("{\"max\":100,\"active\":\"0\"}", server.setting(MIA, "speed_limit"));
    }

    @Test
    public void safeZoneToggles() {
        openPathTab(MIA);
        ToggleButton zone1 = view(R.id.tb_savezone1), zone2 = view(R.id.tb_savezone2);
        assertTrue(zone1.isChecked());
        assertFalse(zone2.isChecked());
        zone1.performClick();
        idleUntil(() -> server.setting(MIA, "safe_zone_1").endsWith("\"active\":0}"));
        idleUntil(zone1::isEnabled);
        assertTrue(map.getCircles().isEmpty());
        zone1.performClick();
        idleUntil(() -> map.getCircles().size() == 1);
        assertTrue(server.setting(MIA, "safe_zone_1").endsWith("\"active\":1}"));
        // the seed has no zone 2: its toggle sends nothing
        zone2.performClick();
        idleFor(300);
        assertTrue(server.setting(MIA, "safeZone2").isEmpty());
        assertEquals(1, map.getCircles().size());
    }
}
