/*
 * Tests the Moves tab for the seeded watch MIA. select taps a tab in the TabLayout and polls the
 * fragment manager until a fragment of the requested class has a view. Each test then reads and
 * clicks views inside that view. The tests cover today's and a past day's counters, the heart plus
 * and minus buttons (including a refused request), and the profile and nap dialogs. Values from
 * those dialogs must end up in both the server settings and BaseTabsActivity.info. Days are picked
 * from lv_days_moves, which opens on a tap of rl_currnet_day and closes after a pick.
 */
package com.elsazo.safewatch_kiddo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.elsazo.safewatch_kiddo.AppTestBase;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.activities.BaseTabsActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The Moves tab (tab 3) of Mia's watch, reached by signing in and picking the tab, against the stand-in. */
public class MovesTabTest extends AppTestBase {
    /** Selects the tab at index and returns the fragment's view once it is built. */
    static View select(BaseTabsActivity activity, int index, Class<? extends Fragment> type) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).select();
        // A one-element array lets the lambda below hand the found view back, because a local
        // variable captured by a lambda must be effectively final.
        View[] view = new View[1];
        idleUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // A fragment can be attached before its view exists, so a match without a view
                // keeps the wait going. If several match, the last one in the list wins.
                if (type.isInstance(f) && f.getView() != null) view[0] = f.getView();
            }
            return view[0] != null;
        });
        return view[0];
    }

    @Test
    public void showsTodayThenAPastDayReadOnly() {
        View v = select(openTabs(signIn(USER, PASSWORD)).get(), 3, FragmentMoves.class);
        // 3120 steps, 121 cm: (int)(3120 * 0.00414 * 121) = 1562 m; 24 kg: 24 * 1562 / 1609 = 23 kcal
        assertEquals("3120", text(v, R.id.txt_steps_count));
        assertEquals("1562", text(v, R.id.txt_meters_count));
        assertEquals("23", text(v, R.id.txt_calories_count));
        assertEquals("7", text(v, R.id.txt_sleep_moves_count));
        assertEquals("3", text(v, R.id.txt_heart_count));

        ListView days = v.findViewById(R.id.lv_days_moves);
        // The list is filled asynchronously. Its three entries are Today at index 0 and two past
        // days, with yesterday at index 1.
        idleUntil(() -> days.getAdapter().getCount() == 3);
        assertEquals(3, days.getCount()); // the list was told of the past days
        v.findViewById(R.id.rl_currnet_day).performClick();
        assertEquals(View.VISIBLE, days.getVisibility());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The label is built with the same dd MMMM pattern in the default locale, so it matches
        // whatever date yesterday is when the test runs.
        String label = new SimpleDateFormat("dd MMMM").format(yesterday.getTime());
        assertEquals(label, days.getAdapter().getItem(1));
        // performItemClick with a null view still runs the list's item listener for position 1,
        // which closes the list and loads that day.
        days.performItemClick(null, 1, 1);
        assertEquals(View.GONE, days.getVisibility());
        assertEquals(label, text(v, R.id.txt_chosed_day));
        assertEquals("8450", text(v, R.id.txt_steps_count));
        // Worked example: 8450 * 0.00414 * 121 = 4232.94, truncated to 4232 m. Then 24 * 4232 =
        // 101568, and 101568 / 1609 = 63 kcal by integer division.
        assertEquals(String.valueOf((24 * (int) (8450 * 0.00414 * 121)) / 1609), text(v, R.id.txt_calories_count));
        assertEquals("11", text(v, R.id.txt_sleep_moves_count));
        assertEquals("2", text(v, R.id.txt_heart_count));
        // a past day can't be changed: no hearts buttons, no profile or nap dialog
        assertEquals(View.GONE, v.findViewById(R.id.iv_plus).getVisibility());
        // A click that opened a dialog would change the latest dialog. An identity check against
        // the one open before proves neither click did.
        Dialog before = ShadowDialog.getLatestDialog();
        v.findViewById(R.id.ll_steps).performClick();
        v.findViewById(R.id.rl_sleep_moves).performClick();
        assertSame(before, ShadowDialog.getLatestDialog());

        v.findViewById(R.id.rl_currnet_day).performClick();
        // Picking index 0 brings back today's counters and the heart buttons.
        days.performItemClick(null, 0, 0);
        assertEquals("Today", text(v, R.id.txt_chosed_day));
        assertEquals("3120", text(v, R.id.txt_steps_count));
        assertEquals(View.VISIBLE, v.findViewById(R.id.iv_plus).getVisibility());
    }

    @Test
    public void heartsPlusAndMinusSendTheNewCount() {
        View v = select(openTabs(signIn(USER, PASSWORD)).get(), 3, FragmentMoves.class);
        v.findViewById(R.id.iv_plus).performClick();
        // The seeded count of 3 becomes 4. The test also waits for the button to be enabled again
        // before it taps minus.
        idleUntil(() -> "4".equals(server.setting(MIA, "flowers")) && v.findViewById(R.id.iv_plus).isEnabled());
        assertEquals("4", text(v, R.id.txt_heart_count));
        assertEquals("Heart sent", toast());

        v.findViewById(R.id.iv_minus).performClick();
        idleUntil(() -> "3".equals(server.setting(MIA, "flowers")) && v.findViewById(R.id.iv_minus).isEnabled());
        assertEquals("3", text(v, R.id.txt_heart_count));
        assertEquals("Heart taken back", toast());
        // The shared WatchInfo ends at 3 as well, so it follows each change the server accepted.
        assertEquals(3, BaseTabsActivity.info.getFlowers());
    }

    @Test
    public void aRefusedHeartLeavesTheCount() {
        View v = select(openTabs(signIn(USER, PASSWORD)).get(), 3, FragmentMoves.class);
        View plus = v.findViewById(R.id.iv_plus);
        Utils.setWatchId("3000000003"); // not on this account: refused
        // The refused tap changes nothing. Only the second tap, with MIA selected again, moves the
        // count from 3 to 4, so a final 4 on both server and screen proves the refusal had no
        // effect.
        plus.performClick();
        idleUntil(plus::isEnabled);
        Utils.setWatchId(MIA);
        plus.performClick();
        idleUntil(plus::isEnabled);
        assertEquals("4", server.setting(MIA, "flowers"));
        assertEquals("4", text(v, R.id.txt_heart_count));
    }

    @Test
    public void profileAndWalkTimeAreSaved() {
        View v = select(openTabs(signIn(USER, PASSWORD)).get(), 3, FragmentMoves.class);
        v.findViewById(R.id.ll_steps).performClick();
        Dialog profile = ShadowDialog.getLatestDialog();
        EditText height = profile.findViewById(R.id.et_height);
        // The dialog opens with the saved profile: height 121 and a walk time from hour 8 to hour
        // 12.
        assertEquals("121", height.getText().toString());
        height.setText("130");
        ((EditText) profile.findViewById(R.id.et_weight)).setText(""); // not a number: sent as 0
        TimePicker from = profile.findViewById(R.id.tp_from), to = profile.findViewById(R.id.tp_to);
        assertEquals(8, (int) from.getCurrentHour());
        assertEquals(12, (int) to.getCurrentHour());
        // These times become the first range of walktime, 07:05-18:30. The other two ranges stay
        // at 00:00-00:00.
        from.setCurrentHour(7);
        from.setCurrentMinute(5);
        to.setCurrentHour(18);
        to.setCurrentMinute(30);

        profile.findViewById(R.id.txt_gender).performClick();
        Dialog gender = ShadowDialog.getLatestDialog();
        ((NumberPicker) gender.findViewById(R.id.np_gender)).setValue(0);
        gender.findViewById(R.id.btn_ok).performClick();
        assertEquals("Boy", ((TextView) profile.findViewById(R.id.txt_gender)).getText().toString());

        profile.findViewById(R.id.txt_birtdate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(2017, date.getDatePicker().getYear());
        assertEquals(14, date.getDatePicker().getDayOfMonth());
        // Months are 0-based in updateDate, so 4 is May. The date is saved as 9.5.2016:
        // day.month.year, without zero padding.
        date.updateDate(2016, 4, 9);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through the looper

        profile.findViewById(R.id.btn_ok).performClick();
        assertFalse(profile.isShowing());
        // Weight 0 makes the calories 0 * meters / 1609 = 0, and this is already shown when the OK
        // click returns.
        assertEquals("0", text(v, R.id.txt_calories_count));
        // info takes each value once the server has confirmed it
        idleUntil(() -> "07:05-18:30,00:00-00:00,00:00-00:00".equals(BaseTabsActivity.info.getWalktime())
                && "9.5.2016".equals(BaseTabsActivity.info.getBirthDate()) && "Boy".equals(BaseTabsActivity.info.getGender())
                && BaseTabsActivity.info.getHeight() == 130 && BaseTabsActivity.info.getWeight() == 0);
        // Once info holds the values, the server's settings hold the same strings, with height and
        // weight stored as text.
        assertEquals("07:05-18:30,00:00-00:00,00:00-00:00", server.setting(MIA, "walktime"));
        assertEquals("9.5.2016", server.setting(MIA, "birthDate"));
        assertEquals("Boy", server.setting(MIA, "gender"));
        assertEquals("130", server.setting(MIA, "height"));
        assertEquals("0", server.setting(MIA, "weight"));
    }

    @Test
    public void napTimeIsSaved() {
        View v = select(openTabs(signIn(USER, PASSWORD)).get(), 3, FragmentMoves.class);
        v.findViewById(R.id.rl_sleep_moves).performClick();
        Dialog nap = ShadowDialog.getLatestDialog();
        TimePicker from = nap.findViewById(R.id.tp_from), to = nap.findViewById(R.id.tp_to);
        // The nap dialog opens with the saved range of hour 21 to hour 7. The new range also
        // crosses midnight and is stored as 20:15-06:45.
        assertEquals(21, (int) from.getCurrentHour());
        assertEquals(7, (int) to.getCurrentHour());
        from.setCurrentHour(20);
        from.setCurrentMinute(15);
        to.setCurrentHour(6);
        to.setCurrentMinute(45);
        nap.findViewById(R.id.btn_ok).performClick();
        idleUntil(() -> "20:15-06:45".equals(BaseTabsActivity.info.getSleeptime()));
        assertEquals("20:15-06:45", server.setting(MIA, "sleeptime"));
        assertEquals("Request sent", toast());
    }
}
