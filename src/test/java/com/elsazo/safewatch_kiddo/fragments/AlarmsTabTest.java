/*
 * Robolectric tests of FragmentAlarms, reached by selecting tab 4 through MovesTabTest.select. The
 * watch's remind setting is a comma-separated list of three alarms, each written as time, on or
 * off flag, a field kept at 3 and seven day flags starting Monday, as the seeded value and
 * assertions show. Tests read that value from BaseTabsActivity.info and from the server, and drive
 * the rows, their toggles and the edit dialog that ready opens.
 */
package com.elsazo.safewatch_kiddo.fragments;

import static com.elsazo.safewatch_kiddo.fragments.MovesTabTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.elsazo.safewatch_kiddo.AppTestBase;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.activities.BaseTabsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The Alarms tab (tab 4) of Mia's watch, whose seeded remind is 07:30 on Mon-Fri, 16:00 off Sat-Sun, 20:00 on daily. */
public class AlarmsTabTest extends AppTestBase {

    /**
     * Builds a fresh row view from the adapter, so a row read after a change reflects the
     * adapter's current data and not an older on-screen view.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void showsTheThreeAlarmsAndTheRowToggleSwitchesOne() {
        ListView list = select(openTabs(signIn(USER, PASSWORD)).get(), 4, FragmentAlarms.class).findViewById(R.id.lv_alarms);
        assertEquals(3, list.getAdapter().getCount());
        View first = row(list, 0), second = row(list, 1), third = row(list, 2);
        // In "07:30-1-3-1111100" the flag 1 checks the toggle, and the day flags show Monday to
        // Friday and hide Saturday and Sunday.
        assertEquals("07:30", text(first, R.id.txt_alarm_hour));
        assertTrue(((ToggleButton) first.findViewById(R.id.tb_alarm_turned_on)).isChecked());
        assertEquals(View.VISIBLE, first.findViewById(R.id.txt_alarm_fri).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.txt_alarm_sat).getVisibility());
        assertEquals("16:00", text(second, R.id.txt_alarm_hour));
        assertFalse(((ToggleButton) second.findViewById(R.id.tb_alarm_turned_on)).isChecked());
        assertEquals(View.GONE, second.findViewById(R.id.txt_alarm_mon).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.txt_alarm_sun).getVisibility());
        // The third alarm's seven set flags show the all-days label.
        assertEquals(View.VISIBLE, third.findViewById(R.id.txt_all_dais).getVisibility());

        // the toggle's change must outlast the alarms tab's own saves, before and after it
        ready(list, 1);
        // Waits until that save has come back into the info, so the toggle starts from the saved
        // state.
        idleUntil(() -> "07:30-1-3-1111100,16:00-1-3-0000011,20:00-1-3-1111111".equals(BaseTabsActivity.info.getRemind()));
        ToggleButton toggle = row(list, 0).findViewById(R.id.tb_alarm_turned_on);
        // The toggle turns the first alarm's flag to 0, giving "07:30-0-3-1111100"; the toggle
        // stays disabled until the answer arrives.
        toggle.performClick();
        assertFalse(toggle.isEnabled());
        idleUntil(toggle::isEnabled);
        assertEquals("07:30-0-3-1111100,16:00-1-3-0000011,20:00-1-3-1111111", server.setting(MIA, "remind"));
        // The toast text is compared literally, so it depends on the English resources.
        assertEquals("Request sent", toast());
        // Tapping Sunday on the third alarm turns "1111111" into "1111110"; the first alarm must
        // keep the 0 from the toggle.
        ready(list, 2, R.id.btn_day_sun);
        idleUntil(() -> BaseTabsActivity.info.getRemind().endsWith("1111110"));
        assertEquals("07:30-0-3-1111100,16:00-1-3-0000011,20:00-1-3-1111110", server.setting(MIA, "remind"));
    }

    @Test
    public void twoRowsToggledBeforeTheFirstAnswerBothReachTheWatch() throws Exception {
        ListView list = select(openTabs(signIn(USER, PASSWORD)).get(), 4, FragmentAlarms.class).findViewById(R.id.lv_alarms);
        ToggleButton first = row(list, 0).findViewById(R.id.tb_alarm_turned_on), second = row(list, 1).findViewById(R.id.tb_alarm_turned_on);
        // The test starts with no remind request recorded, so the wait below sees only this
        // click's request.
        assertNull(server.lastRequest("/api/watch/remind"));
        first.performClick();
        // the first request reaches the server; its answer waits on the main looper
        for (int i = 0; i < 500 && server.lastRequest("/api/watch/remind") == null; i++) Thread.sleep(20);
        // Clicked while the first request's answer is still waiting on the main looper.
        second.performClick();
        idleUntil(() -> first.isEnabled() && second.isEnabled());
        // Both changes stick: the first alarm goes from on to off and the second from off to on.
        assertEquals("07:30-0-3-1111100,16:00-1-3-0000011,20:00-1-3-1111111", server.setting(MIA, "remind"));
    }

    /** Opens the alarm at position, taps the given day buttons and Ready. */
    private static void ready(ListView list, int position, int... days) {
        // Clicking a row opens its edit dialog, which the day buttons and Ready act on.
        list.performItemClick(row(list, position), position, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int day : days) dialog.findViewById(day).performClick();
        dialog.findViewById(R.id.btn_alarm_ready).performClick();
    }

    @Test
    public void editingAnAlarmSendsItsTimeAndDaysButNotWithoutADay() {
        ListView list = select(openTabs(signIn(USER, PASSWORD)).get(), 4, FragmentAlarms.class).findViewById(R.id.lv_alarms);
        list.performItemClick(row(list, 1), 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker time = dialog.findViewById(R.id.numberPickerHours);
        // The dialog's time picker starts at the alarm's hour, 16.
        assertEquals(16, (int) time.getCurrentHour());
        // Tapping Saturday and Sunday clears the only two days that were set, leaving none.
        dialog.findViewById(R.id.btn_day_sat).performClick();
        dialog.findViewById(R.id.btn_day_sun).performClick();
        dialog.findViewById(R.id.btn_alarm_ready).performClick();
        // With no day chosen, Ready only shows a toast, keeps the dialog open and sends nothing
        // even after idling.
        assertEquals("Choose at least one day.", toast());
        assertTrue(dialog.isShowing());
        idleFor(300);
        assertNull(server.lastRequest("/api/watch/remind"));

        // Adding Monday and the time 06:05 produces "06:05-1-3-1000000": the alarm is on and only
        // its first, Monday, flag is set.
        dialog.findViewById(R.id.btn_day_mon).performClick();
        time.setCurrentHour(6);
        time.setCurrentMinute(5);
        dialog.findViewById(R.id.btn_alarm_ready).performClick();
        assertFalse(dialog.isShowing());
        idleUntil(() -> "07:30-1-3-1111100,06:05-1-3-1000000,20:00-1-3-1111111".equals(BaseTabsActivity.info.getRemind()));
        assertEquals(BaseTabsActivity.info.getRemind(), server.setting(MIA, "remind"));
        View second = row(list, 1);
        assertEquals("06:05", text(second, R.id.txt_alarm_hour));
        assertTrue(((ToggleButton) second.findViewById(R.id.tb_alarm_turned_on)).isChecked());
        assertEquals(View.VISIBLE, second.findViewById(R.id.txt_alarm_mon).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.txt_alarm_sun).getVisibility());
    }

    @Test
    public void anUnreadableRemindShowsThreeOffAlarmsAndASaveResetsTheOthers() {
        BaseTabsActivity tabs = openTabs(signIn(USER, PASSWORD)).get();
        // The first alarm has no day field, which makes the whole value unreadable.
        BaseTabsActivity.info.setRemind("07:30-1-3,16:00-0-3-0000011,20:00-1-3-1111111"); // first alarm without its days
        ListView list = select(tabs, 4, FragmentAlarms.class).findViewById(R.id.lv_alarms);
        for (int i = 0; i < 3; i++) {
            View row = row(list, i);
            // Each of the three rows falls back to 00:00, off and without days.
            assertEquals("00:00", text(row, R.id.txt_alarm_hour));
            assertFalse(((ToggleButton) row.findViewById(R.id.tb_alarm_turned_on)).isChecked());
            assertEquals(View.GONE, row.findViewById(R.id.txt_alarm_tue).getVisibility());
        }
        // Saving the first alarm with Wednesday sets its third day flag, "0010000", and writes the
        // two other alarms as "00:00-0-3-0000000".
        ready(list, 0, R.id.btn_day_wed);
        idleUntil(() -> server.lastRequest("/api/watch/remind") != null && BaseTabsActivity.info.getRemind().startsWith("00:00-1"));
        assertEquals("00:00-1-3-0010000,00:00-0-3-0000000,00:00-0-3-0000000", server.setting(MIA, "remind"));
    }
}
