/*
 * Tests the settings screen as a whole: its start from the tabs screen with a WatchInfo extra, the
 * rows shown for each watch api, rebuilding after recreation, and the lack of a WatchInfo. It also
 * covers the map-type and terms headers, the app language, log-out and renaming a watch. Each test
 * uses the base class to open the screen, tap rows by id and wait on the server. Later checks read
 * the row list and the fragment's singleton after the screen has reloaded.
 */
package com.elsazo.safewatch_kiddo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elsazo.safewatch_kiddo.Preferences;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.activities.BaseTabsActivity;
import com.elsazo.safewatch_kiddo.activities.MainActivity;
import com.elsazo.safewatch_kiddo.activities.SettingsActivity;
import com.elsazo.safewatch_kiddo.items.WatchInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class SettingsScreenTest extends SettingsTestBase {

    @Test
    public void opensWithTheTabsWatchInfoAndReloadsItOnResume() throws Exception {
        // the tabs screen saves the watch's picture under the watch id
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mia.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The preference keyed by the watch id holds the picture's path.
        Preferences.putString(RuntimeEnvironment.getApplication(), MIA, picture.getPath());
        open(MIA);
        assertEquals("Mia", fromTabs.getNickname());
        // The screen works on its own WatchInfo, not the instance the tabs passed in.
        assertNotSame(fromTabs, settings.info);
        assertEquals("0888000001", settings.info.getSos_1());
        // The row ids in list order for an api-1 watch.
        assertEquals(Arrays.asList(14, 1, 2, 3, 4, 8, 7, 12, 11, 6, 15, 9, 10), rowIds());
        assertEquals("Mia", FragmentBaseSettings.getInstance().list.get(2).getName());
        View nickname = FragmentBaseSettings.settingsAdapter.getView(2, null, list());
        // The nickname row shows the round image because a picture is saved for this watch.
        assertEquals(View.VISIBLE, nickname.findViewById(R.id.iv_round_item_lv).getVisibility());
        // the list clears the focus when the user starts dragging it
        assertSame(settings, ReflectionHelpers.getField(list(), "mOnScrollListener"));
        // back without a language change leaves the tabs as they are
        while (shadowOf(settings).getNextStartedActivity() != null) ;
        settings.onBackPressed();
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void rowsFollowTheWatchApi() {
        open(LEO);
        // Api 2 adds the ringtone, watch language and necklace rows (16, 17, 18).
        assertEquals(Arrays.asList(14, 1, 2, 3, 4, 8, 7, 12, 11, 6, 15, 16, 17, 18, 9, 10), rowIds());
        controller.pause().stop().destroy();

        // api 3: the watch's info as the tabs hand it on; the reload is refused, as the watch is on no account
        WatchInfo info = new WatchInfo();
        info.setApi(3);
        Utils.setWatchId("3000000003");
        controller = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("watch_info_send", info)).setup();
        settings = controller.get();
        // The reload for the new id must be sent before the screen settles; the pause lets the
        // refused answer arrive.
        idleUntil(() -> "3000000003".equals(server.lastRequest("/api/watch/app-data").get("id")));
        idleFor(300);
        // Api 3 keeps only the watch language row of the three api-2 rows.
        assertEquals(Arrays.asList(14, 1, 2, 3, 4, 8, 7, 12, 11, 6, 15, 17, 9, 10), rowIds());
        // push notifications: no on-wrist or removed alerts for api 3
        Dialog d = tap(14);
        // The on-wrist alert row is hidden for api 3.
        assertEquals(View.GONE, d.findViewById(R.id.rl_watch_on_wrist).getVisibility());
        assertFalse(((ToggleButton) d.findViewById(R.id.tb_watch_removed)).isChecked());
        click(d, R.id.btn_save);
        // The watch-removed alert stays off when saved, as api 3 does not offer it.
        assertEquals("110011111", Preferences.getString(settings, "notifications_settings", ""));
    }

    @Test
    public void turningTheScreenRebuildsItOnce() {
        open(MIA);
        // Android restores the old fragment, which builds no view, and the activity adds the screen's own
        controller.recreate();
        settings = controller.get();
        // The info is replaced once the reload after recreation completes.
        idleUntil(() -> settings.info != fromTabs);
        idleFor(300);
        // The row list matches a first open, so no rows were added twice.
        assertEquals(Arrays.asList(14, 1, 2, 3, 4, 8, 7, 12, 11, 6, 15, 9, 10), rowIds());
    }

    @Test
    public void withoutWatchInfoGoesToTheLoginScreen() {
        Utils.setWatchId(MIA);
        controller = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).create();
        settings = controller.get();
        // Without the extra the screen finishes at once and starts the login activity.
        assertTrue(settings.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mapTypeAndTermsHeaders() {
        open(MIA);
        FragmentBaseSettings f = FragmentBaseSettings.getInstance();
        f.headerMap.findViewById(R.id.iv_map_satelite).performClick();
        // Satellite is stored as map type 2, normal as 1, and 1 is also the default read here.
        assertEquals(2, Preferences.getInt(settings, "map_type", 1));
        f.headerMap.findViewById(R.id.iv_map_normal).performClick();
        assertEquals(1, Preferences.getInt(settings, "map_type", 1));
        String maker = Build.MANUFACTURER;
        // The manufacturer is set to HUAWEI only for the one click and restored in finally, so
        // later tests see the real value.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
        try {
            f.headerMap.findViewById(R.id.iv_map_satelite).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        }
        assertEquals(str(R.string.not_supported_by_huawei), ShadowToast.getTextOfLatestToast());
        // On that maker the satellite map is refused with a toast and the map type stays 1.
        assertEquals(1, Preferences.getInt(settings, "map_type", 1));

        f.headerTC.findViewById(R.id.txt_select_language).performClick();
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Terms"));
        f.headerPP.findViewById(R.id.txt_select_language).performClick();
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Privacy"));
    }

    private static String message(AlertDialog d) {
        // Reads the text an AlertDialog shows in the platform's message view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void languageIsSavedAndTheTabsStartAgainInIt() {
        open(MIA);
        FragmentBaseSettings.getInstance().txtSelectLanguage.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView languages = d.findViewById(R.id.lv_dialog_languages_list);
        // List position 1 is Bulgarian, stored as "BG".
        languages.performItemClick(null, 1, 1);
        click(d, R.id.btn_save);
        waitFor(MIA, "lang", "BG");
        assertEquals("BG", Preferences.getLang(settings));
        // The activity's own configuration switches to the new locale at once.
        assertEquals("BG", settings.getResources().getConfiguration().getLocales().get(0).getLanguage().toUpperCase());
        // the tabs screen hears of it and starts the app again
        assertTrue(tabs.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());

        settings.onBackPressed();
        // After a language change, back starts the tabs screen again instead of only closing.
        assertEquals(BaseTabsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutForgetsTheRootAnswerAndTheSession() {
        open(MIA);
        Dialog d = tap(1);
        click(d, R.id.btn_ok);
        // Logging out also removes the saved answer to the root prompt, not only the token.
        assertFalse(Preferences.contains(settings, "noRootAsk"));
        assertEquals("", Utils.getAccessToken());
        assertTrue(settings.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void watchInfoRenamesTheWatchOnTheTabs() {
        open(MIA);
        Dialog d = tap(3);
        assertEquals(MIA, ((TextView) d.findViewById(R.id.et_watch_id)).getText().toString());
        // An empty nickname is refused on the device: an error toast and no edit request.
        type(d, R.id.et_nickname, "");
        click(d, R.id.btn_save);
        idleFor(300);
        assertEquals("!" + str(R.string.empty_fields), markedToast());
        assertNull(server.lastRequest("/api/watch/edit"));

        d = tap(3);
        // A phone number with a letter is refused, and the saved watch number stays as it was.
        type(d, R.id.et_phone_number, "08881x");
        click(d, R.id.btn_save);
        idleUntil(() -> markedToast().startsWith("!"));
        assertEquals("0888100001", Utils.getWatchPhoneNumber());

        d = tap(3);
        type(d, R.id.et_nickname, "Mila");
        // The spaces around the number are dropped before it is sent and saved.
        type(d, R.id.et_phone_number, " 0888100009 ");
        click(d, R.id.btn_save);
        waitFor(MIA, "nickname", "Mila");
        // The tabs screen's nickname label follows the rename.
        idleUntil(() -> "Mila".equals(BaseTabsActivity.txtNickname.getText().toString()));
        assertEquals("0888100009", server.setting(MIA, "msisdn"));
        assertEquals("0888100009", Utils.getWatchPhoneNumber());
    }
}
