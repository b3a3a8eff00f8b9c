/*
 * Drives the Firebase messaging service directly with hand-built data messages and checks what
 * follows in the shadow notification manager, the app's broadcast list and the test server's
 * record of notification-server calls. push builds the data map that every message shares, and
 * notification_id doubles as the posted notification's id, so notification(id) finds what a push
 * posted. The chat tests clear or null the chat fragment's static adapter first, because a chat
 * push reloads an open chat. The registration test runs a real login, so the app's own register
 * calls reach the server, then follows token renewal, the removal of one watch and logout.
 */
package com.elsazo.safewatch_kiddo.FCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.elsazo.safewatch_kiddo.AppTestBase;
import com.elsazo.safewatch_kiddo.CommonUtilities;
import com.elsazo.safewatch_kiddo.MyKiAplication;
import com.elsazo.safewatch_kiddo.Preferences;
import com.elsazo.safewatch_kiddo.activities.BaseTabsActivity;
import com.elsazo.safewatch_kiddo.fragments.ChatTest;
import com.elsazo.safewatch_kiddo.fragments.FragmentChat;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PushTest extends AppTestBase {

    private static void push(String type, String id, String... more) {
        Map<String, String> data = new HashMap<>();
        data.put("notifType", type);
        data.put("notification_id", id);
        data.put("description", "Title " + id);
        data.put("body", "Body " + id);
        // Extra keys and values come in pairs; an odd count makes more[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < more.length; i += 2) data.put(more[i], more[i + 1]);
        // A fresh service is set up for each message, and onMessageReceived runs at once on the
        // test thread, so the notification exists when push returns.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("sender", data));
    }

    private static Notification notification(int id) {
        Context app = RuntimeEnvironment.getApplication();
        // Null when no notification with that id was posted; the switch-off test relies on this.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static List<String> broadcasts() {
        // Only the action names are kept, so the order of extras and their content are not
        // compared.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    private static List<Map<String, String>> calls(String call) {
        // Each record is a map whose "call" entry names the endpoint hit; filtering keeps the
        // list's order, so get(0) is the first matching record.
        return server.registrations().stream().filter(r -> call.equals(r.get("call"))).collect(Collectors.toList());
    }

    @Test
    public void chatPushPostsNotificationAndReloadsOpenChat() throws Exception {
        ChatTest.openChat();
        // Cleared after openChat has loaded the chat, so the later count comes only from the
        // reload the pushes trigger.
        FragmentChat.adapter.clear();
        push("chat", "7");
        push("chat", "8");
        assertEquals("Body 7", notification(7).extras.getString(Notification.EXTRA_TEXT));
        // The reload is asynchronous, so the test waits for the adapter to refill instead of
        // asserting at once.
        idleUntil(() -> FragmentChat.adapter.getCount() == 3);
        // each notification, tapped, opens the app on the chat tab
        for (int id : new int[]{7, 8}) {
            PendingIntent tap = notification(id).contentIntent;
            tap.send();
            // getSavedIntent reads back the Intent the notification was built with; its type extra
            // is what the tap hands to the app.
            assertEquals("chat", shadowOf(tap).getSavedIntent().getStringExtra("type"));
        }
    }

    @Test
    public void supportPushSetsFlagAndPostsNotification() {
        // The flag is a static field, so it is set here to make the push be handled as if no
        // support dialog were open.
        MyKiAplication.isSupportDialogOpened = false;
        push("support_chat", "12");
        assertEquals("Title 12", notification(12).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(Preferences.getBoolean(RuntimeEnvironment.getApplication(), "support_message", false));
        assertTrue(broadcasts().contains("support_message"));
    }

    @Test
    public void chatSwitchOffPostsNoChatButOtherTypesPostWithZoneNumber() {
        // With no adapter there is no open chat for a chat push to reload.
        FragmentChat.adapter = null;
        // With the eighth character 0 a chat push is dropped, while zone_out, whose switch is
        // still 1, posts normally.
        Preferences.putString(RuntimeEnvironment.getApplication(), "notifications_settings", "111111101");
        push("chat", "5");
        assertNull(notification(5));
        push("zone_out", "6", "zoneName", "safe_zone_2");
        // The zone name's trailing number is added to the body: body "Body 6" with zone
        // safe_zone_2 yields "Body 6 2".
        assertEquals("Body 6 2", notification(6).extras.getString(Notification.EXTRA_TEXT));
        // The dropped chat push sends no chat broadcast either, so no screen hears of it.
        assertFalse(broadcasts().contains("chat"));
    }

    @Test
    public void registrationNewTokenWatchRemovalAndLogoutReachNotificationServer() {
        // A real login opens the tabs, and that is what registers the device with both the normal
        // and the support notification channel.
        BaseTabsActivity activity = openTabs(signIn(USER, PASSWORD)).get();
        idleUntil(() -> !calls("register").isEmpty() && !calls("register-support").isEmpty());
        Context app = RuntimeEnvironment.getApplication();
        String token = Preferences.getString(app, "fcm_token", "");
        String uuid = Preferences.getString(app, "uuid", "");
        Map<String, String> reg = calls("register").get(0);
        assertFalse(token.isEmpty());
        assertEquals(token, reg.get("register_id"));
        assertEquals(uuid, reg.get("device_id"));
        // The first register carries the stored FCM token and uuid and lists both of the account's
        // watches as JSON in user_data.
        assertEquals("{\"watch_id\":[\"3000000001\",\"3000000002\"]}", reg.get("user_data"));
        assertEquals(token, calls("register-support").get(0).get("register_id"));
        assertEquals(token, Preferences.getString(app, "fcm_tokenSupport", ""));

        // A new token must reach both channels; the wait accepts any register call that carries
        // it, not only the latest one.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fresh-token");
        idleUntil(() -> calls("register").stream().anyMatch(r -> "fresh-token".equals(r.get("register_id")))
                && calls("register-support").stream().anyMatch(r -> "fresh-token".equals(r.get("register_id"))));

        CommonUtilities.unRegisterWatchGCM(activity, "3000000002");
        idleUntil(() -> !calls("unregister_by_param").isEmpty());
        Map<String, String> one = calls("unregister_by_param").get(0);
        // Removing one watch unregisters by parameter: this device, the key watch_id and that
        // watch's number.
        assertEquals(Arrays.asList(uuid, "watch_id", "3000000002"), Arrays.asList(one.get("device_id"), one.get("name"), one.get("value")));

        activity.sendBroadcast(new Intent("logged_out"));
        idleUntil(() -> !calls("unregister").isEmpty());
        assertEquals(uuid, calls("unregister").get(0).get("device_id"));
        // A logged_out broadcast unregisters the whole device, so the record has no value entry.
        assertNull(calls("unregister").get(0).get("value"));
    }
}
