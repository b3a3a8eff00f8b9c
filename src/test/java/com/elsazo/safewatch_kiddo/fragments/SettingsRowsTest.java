/*
 * Tests the settings rows other than contacts: the do-not-disturb, battery-save and necklace
 * modes, SMS, mail and push alerts, ringtone, watch language, full reset and shutdown. Each test
 * opens a watch, works a row's dialog or the switch on the row itself, then checks the value
 * stored on the server and the screen's reloaded info. Push alert choices are kept in preferences
 * and sent with the device registration rather than as a watch setting.
 */
package com.elsazo.safewatch_kiddo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.elsazo.safewatch_kiddo.Preferences;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.items.WatchInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingsRowsTest extends SettingsTestBase {

    @Test
    public void modeAndAlertDialogsSaveTheirSettings() {
        open(LEO);
        Dialog d = tap(12);
        click(d, R.id.btn_day_wed);
        click(d, R.id.btn_day_sun);
        ((TimePicker) d.findViewById(R.id.numberPickerFrom)).setHour(7);
        ((TimePicker) d.findViewById(R.id.numberPickerFrom)).setMinute(5);
        ((TimePicker) d.findViewById(R.id.numberPickerTo)).setHour(21);
        ((TimePicker) d.findViewById(R.id.numberPickerTo)).setMinute(30);
        click(d, R.id.btn_activate);
        // Days run from Monday, so Wednesday and Sunday set positions 2 and 6, giving "0010001";
        // the times are zero-padded.
        waitFor(LEO, "dndMode", "{\"daysActive\":\"0010001\",\"timeActive\":\"07:05-21:30\",\"status\":1}");
        idleUntil(() -> settings.info.getDndMode().getStatus() == 1);

        // The battery-save dialog's OK turns the mode on (1), while the necklace dialog's Cancel
        // below sends it off (0).
        click(tap(11), R.id.btn_ok);
        waitFor(LEO, "batterySaveModeActive", "1");
        click(tap(18), R.id.btn_cancel);
        waitFor(LEO, "necklaceMode", "0");

        d = tap(6);
        click(d, R.id.tb_battery);
        click(d, R.id.tb_watch_removed);
        click(d, R.id.btn_save);
        // The three SMS alerts go as one string of 0 and 1 flags.
        waitFor(LEO, "smsNotifications", "101");

        d = tap(15);
        click(d, R.id.tb_sos);
        click(d, R.id.btn_save);
        // Mail alerts are nine flags; only the SOS one is left on here.
        waitFor(LEO, "mailNotifications", "100000000");
        idleUntil(() -> settings.info.getMailNotifications().equals("100000000"));
        // With no e-mail address saved, the mail row shows an error toast instead of its dialog.
        Utils.setEmailAddress("");
        tap(15);
        assertEquals("!" + str(R.string.no_email), markedToast());
    }

    @Test
    public void rowTogglesSendAtOnce() {
        open(LEO);
        toggle(11);
        waitFor(LEO, "batterySaveModeActive", "1");
        toggle(12);
        // Switching do-not-disturb on from the row, without its dialog, sends no days and an empty
        // time span.
        waitFor(LEO, "dndMode", "{\"daysActive\":\"0000000\",\"timeActive\":\"\",\"status\":1}");
        assertFalse(toggle(18).isChecked());
        waitFor(LEO, "necklaceMode", "0");
        idleUntil(() -> settings.info.getNecklaceMode() == 0 && settings.info.getBatterySaveMode() == 1);
    }

    /** Taps the switch of a row as the list shows it. */
    private static ToggleButton toggle(int rowId) {
        ListView lv = list();
        // Every row's switch uses the same view id, so one lookup serves all rows.
        ToggleButton tb = lv.getAdapter().getView(position(rowId), null, lv).findViewById(R.id.tb_battery_save_mode);
        // The assertion fails for a row that shows no switch.
        assertEquals(View.VISIBLE, tb.getVisibility());
        tb.performClick();
        return tb;
    }

    @Test
    public void pushNotificationsAreStoredAndRegisteredAgain() {
        open(MIA);
        Dialog d = tap(14);
        click(d, R.id.tb_speed_limit);
        click(d, R.id.btn_save);
        // The nine push alert flags are saved in preferences at once, before any network reply.
        assertEquals("111101111", Preferences.getString(settings, "notifications_settings", ""));
        assertEquals(str(R.string.request_send_text), markedToast());
        // The new flags must also appear as the permissions of the latest device registration on
        // the server.
        idleUntil(() -> {
            List<Map<String, String>> calls = server.registrations();
            return !calls.isEmpty() && "111101111".equals(calls.get(calls.size() - 1).get("permissions"));
        });
    }

    @Test
    public void ringtoneIsPreviewedAndSent() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every media source reports a length of 1000 ms, so the players can prepare and play; the
        // listener collects each player that is made.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        open(LEO);
        Dialog d = tap(16);
        click(d, R.id.txt_twinkle);
        assertEquals(1, players.size());
        // Tapping a tune plays one preview before anything is saved.
        assertTrue(players.get(0).isPlaying());
        click(d, R.id.btn_save);
        // The twinkle tune is sent as ringtone 2.
        waitFor(LEO, "ringtone", "2");
        idleUntil(() -> settings.info.getRingtone() == 2);
    }

    @Test
    public void watchLanguageSendsTheChosenCode() {
        open(LEO);
        Dialog d = tap(17);
        ((ListView) d.findViewById(R.id.lv_dialog_languages_list)).performItemClick(null, 2, 2);
        click(d, R.id.btn_save);
        waitFor(LEO, "language", "3");
        idleUntil(() -> settings.info.getLanguage().equals("3"));
    }

    @Test
    public void fullResetReloadsAndShutdownTurnsTheWatchOff() {
        open(MIA);
        WatchInfo before = settings.info;
        click(tap(10), R.id.btn_delete);
        // The progress dialog shows while the reset runs.
        assertTrue(FragmentBaseSettings.getInstance().pd.isShowing());
        // The reload after the reset puts a new WatchInfo on the screen.
        idleUntil(() -> settings.info != before && !FragmentBaseSettings.getInstance().pd.isShowing());
        assertEquals(str(R.string.request_send_text), markedToast());

        click(tap(9), R.id.btn_turn_off);
        // Turning the watch off is seen on the server as online 0.
        waitFor(MIA, "online", "0");

        WatchInfo off = settings.info;
        // A reset on the watch that is now off fails with an error toast, closes the progress
        // dialog and leaves the info unchanged.
        click(tap(10), R.id.btn_delete);
        idleUntil(() -> markedToast().startsWith("!"));
        assertFalse(FragmentBaseSettings.getInstance().pd.isShowing());
        assertEquals(off, settings.info);
    }
}
