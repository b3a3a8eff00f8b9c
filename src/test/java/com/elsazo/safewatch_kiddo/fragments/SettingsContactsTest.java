/*
 * Tests, for three watches, how the settings screen edits contacts: the SOS numbers, the phone
 * book and the whitelist. Each test opens a watch's settings, taps a row to get its dialog, fills
 * fields or picks a device contact, and saves. It then waits for the values to reach the server
 * and for the screen's own WatchInfo to match. The contact picker runs only after contacts
 * permission is granted, so grantContacts always comes before pickContact. The phone book and
 * whitelist go out as pages of comma-separated fields.
 */
package com.elsazo.safewatch_kiddo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.activities.SettingsActivity;
import com.elsazo.safewatch_kiddo.items.WatchInfo;

import org.junit.Test;

/** SOS numbers, the phone book and the whitelist, each with its contact picker. */
public class SettingsContactsTest extends SettingsTestBase {
    /**
     * Id of a watch with api 3 that is on no account until the api-3 test adds it from the account
     * screen.
     */
    private static final String AVA = "3000000003";

    @Test
    public void sosNumbersOfApi1AreSentOneByOne() {
        open(MIA);
        Dialog d = tap(4);
        assertEquals("0888000001", text(d, R.id.et_sos_1));
        click(d, R.id.iv_get_contact_sos3);
        grantContacts(settings);
        pickContact(settings);
        assertEquals("0888777666", text(d, R.id.et_sos_3));
        type(d, R.id.et_sos_2, "+359 888 222");
        click(d, R.id.btn_save);
        waitFor(MIA, "sos_3", "0888777666");
        // The typed "+359 888 222" reaches the server as "00359888222": the leading plus becomes
        // 00 and the spaces are dropped.
        waitFor(MIA, "sos_2", "00359888222");
        // The screen's own info keeps the number as typed, not in the form sent to the server.
        idleUntil(() -> settings.info.getSos_2().equals("+359 888 222"));
    }

    @Test
    public void sosAndFamilyOfApi2SendSosAndPhoneBookPage1() {
        open(LEO);
        Dialog d = tap(4);
        assertEquals("Mom", text(d, R.id.et_name_phone_book));
        click(d, R.id.iv_get_contact_phone_book2);
        grantContacts(settings);
        pickContact(settings);
        assertEquals("Anna", text(d, R.id.et_name_phone_book2));
        click(d, R.id.btn_save);
        // On api 2 the family entries are also the SOS numbers, so picking a contact for phone
        // book entry 2 fills sos_2 as well.
        waitFor(LEO, "sos_2", "0888777666");
        // A page holds five entries as number,name pairs, so ten fields; the three filled entries
        // are followed by four empty fields.
        waitFor(LEO, "phonebook_1", "0888000001,Mom,0888777666,Anna,0888000003,Grandma,,,,");
        idleUntil(() -> settings.info.getPhonebook_1().startsWith("0888000001,Mom,0888777666,Anna,"));
    }

    @Test
    public void phoneBookOfApi1SendsTwoPages() {
        open(MIA);
        Dialog d = tap(8);
        ListView lv = d.findViewById(R.id.lv_dialog_phone_book);
        // The row views are built straight from the adapter, so the pick icon can be clicked
        // without laying out the list.
        lv.getAdapter().getView(2, null, lv).findViewById(R.id.iv_get_contact_phone_book).performClick();
        grantContacts(settings);
        pickContact(settings);
        View row = lv.getAdapter().getView(6, null, lv);
        ((TextView) row.findViewById(R.id.et_name_phone_book)).setText("Ben Li");
        ((TextView) row.findViewById(R.id.et_number_phone_book)).setText("0888555444");
        click(d, R.id.btn_save);
        // Rows 0 to 4 make page 1; the contact picked on row 2 becomes its third pair.
        waitFor(MIA, "phonebook_1", "0888000001,Mom,0888000002,Dad,0888777666,Anna,,,,");
        // Row 6 is the second entry of page 2 (6 - 5 = 1), so two empty fields come before
        // "0888555444,Ben Li".
        waitFor(MIA, "phonebook_2", ",,0888555444,Ben Li,,,,,,");
        idleUntil(() -> settings.info.getPhonebook_2().equals(",,0888555444,Ben Li,,,,,,"));
        // The pause lets any remaining page requests finish, so lastRequest is the final one.
        idleFor(300);
        // The last phone book request names page 2, the highest page api 1 has.
        assertEquals("2", server.lastRequest("/api/watch/phonebook").get("phonebook"));
    }

    @Test
    public void phoneBookOfApi2HidesTheSosRowsAndSendsFourPages() {
        open(LEO);
        Dialog d = tap(8);
        ListView lv = d.findViewById(R.id.lv_dialog_phone_book);
        // On api 2 the first rows hold the SOS numbers and have no name field.
        assertNull(lv.getAdapter().getView(1, null, lv).findViewById(R.id.et_name_phone_book));
        View row = lv.getAdapter().getView(17, null, lv);
        ((TextView) row.findViewById(R.id.et_name_phone_book)).setText("Zoe");
        ((TextView) row.findViewById(R.id.et_number_phone_book)).setText("0888999000");
        click(d, R.id.btn_save);
        // Row 17 is on page 4 (rows 15 to 19) as its third entry, so four empty fields come before
        // it.
        waitFor(LEO, "phonebook_4", ",,,,0888999000,Zoe,,,,");
        idleUntil(() -> settings.info.getPhonebook_4().equals(",,,,0888999000,Zoe,,,,"));
    }

    @Test
    public void phoneBookOfApi3SendsTwoPages() {
        // the api-3 watch joins the account on the account screen; its settings then load its info
        open(MIA);
        settings.findViewById(R.id.rl_account_settings).performClick();
        View v = settings.getFragmentManager().findFragmentByTag("F_ACC_SET").getView();
        ((TextView) v.findViewById(R.id.et_add_watch_id)).setText(AVA);
        ((TextView) v.findViewById(R.id.et_security_code)).setText("1357");
        ((TextView) v.findViewById(R.id.et_watch_nickname)).setText("Ava");
        ((TextView) v.findViewById(R.id.et_watch_phone)).setText("0888100003");
        v.findViewById(R.id.btn_add_watch).performClick();
        idleUntil(() -> server.watchesOf(USER).contains(AVA));
        controller.pause().stop().destroy();
        newFragment();
        Utils.setWatchId(AVA);
        // An empty WatchInfo is passed, so the api of 3 checked next must come from the reload of
        // the watch's data.
        start(new Intent(settings, SettingsActivity.class).putExtra("watch_info_send", new WatchInfo()));
        assertEquals(3, settings.info.getApi());
        Dialog d = tap(8);
        // Api 3 shows ten phone book rows, which is two pages.
        assertEquals(10, ((ListView) d.findViewById(R.id.lv_dialog_phone_book)).getCount());
        click(d, R.id.btn_save);
        // Saving untouched rows still reports success.
        idleUntil(() -> markedToast().equals(str(R.string.request_send_text)));
        assertEquals("2", server.lastRequest("/api/watch/phonebook").get("phonebook"));
        // The untouched second page is stored as ten empty fields.
        assertEquals(",,,,,,,,,", server.setting(AVA, "phonebook_2"));
    }

    @Test
    public void whitelistSendsBothLists() {
        open(MIA);
        Dialog d = tap(7);
        ListView lv = d.findViewById(R.id.lv_dialog_white_list);
        lv.getAdapter().getView(6, null, lv).findViewById(R.id.iv_get_contact_whitelist).performClick();
        grantContacts(settings);
        pickContact(settings);
        ((TextView) lv.getAdapter().getView(2, null, lv).findViewById(R.id.et_white_list_number)).setText("0888333222");
        click(d, R.id.btn_save);
        // The whitelist pages hold five numbers each; row 2 is the third number of list 1.
        waitFor(MIA, "whitelist_1", "0888000001,0888000002,0888333222,,");
        // Row 6 is the second number of list 2, which takes the picked contact.
        waitFor(MIA, "whitelist_2", ",0888777666,,,");
        idleUntil(() -> settings.info.getWhitelist_2().equals(",0888777666,,,"));
    }
}
