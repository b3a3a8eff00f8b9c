/*
 * Receives Firebase Cloud Messaging tokens and data messages, and turns the data messages into
 * system notifications and local broadcasts. Tokens arrive through requestToken, which needs an
 * Activity, or through onNewToken. Both store the token under two preference keys and pass it to
 * registration helpers. onMessageReceived reads the data map and picks a path by its notifType
 * value, checking static state in FragmentChat and MyKiAplication before it sends a "chat" or
 * "support_message" broadcast. Every notification goes through sendNotification, which sets up a
 * high-importance channel on Android O and later and posts under the numeric notification id.
 */
package com.elsazo.safewatch_kiddo.FCM;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.elsazo.safewatch_kiddo.CommonUtilities;
import com.elsazo.safewatch_kiddo.MyKiAplication;
import com.elsazo.safewatch_kiddo.Preferences;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.activities.MainActivity;
import com.elsazo.safewatch_kiddo.fragments.FragmentChat;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Objects;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{



    public final static String VENDOR_NAME = "google";

    /**
     * The worker thread only starts the asynchronous token request; the success listener runs
     * later on the Activity's main thread. The context must be an Activity, or the cast throws and
     * the catch ends the thread with nothing stored. Since the listener is bound to the Activity,
     * it is dropped if that Activity stops before the token arrives.
     */
    public static void requestToken(final Context context)
    {
      Thread thr  = new Thread(()->
        {
            try
            {
                Utils.logData("Asking FIREBASE for a token");
                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener((Activity)context, instanceIdResult -> {
                    Utils.logData("FIREBASE gave us a token");
                    Preferences.putString(context, "fcm_token", instanceIdResult.getToken());
                    Preferences.putString(context, "fcm_tokenSupport", instanceIdResult.getToken());
                    CommonUtilities.registerFCM(context, instanceIdResult.getToken());
                    CommonUtilities.registerForSupport(context, instanceIdResult.getToken());
                });
            }
            catch(Exception ex)
            {
            }
        });
        thr.start();

    }


    /**
     * Firebase calls this when the token changes. It writes the same two keys as requestToken, so
     * both paths leave the preferences in the same state.
     */
    @Override
    public void onNewToken(String token)
    {

        Utils.logData("NEW TOKEN FROM FIREBASE!!!!!!");
        // Stored first, so that the helpers register the new token rather than the old one.
        Preferences.putString(this, "fcm_token", token);
        Preferences.putString(this, "fcm_tokenSupport", token);
        // The support registration is asked for again, since it was made with the old token.
        Preferences.putBoolean(this, "support_registered", false);
        Utils.registerInBackground(getApplicationContext());
        Utils.registerForSupportNotifications(getApplicationContext());
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {

        Utils.logData("From: " + remoteMessage.getFrom());
        Utils.logData("data: " + remoteMessage.getData().toString());
        String title = "";
        String description = "";
        String data_args = "";
        String zoneName = "";

        // This preset stands only if reading the map throws, and it then sends the message down
        // the general branch at the end.
        String notificationType = "no=type";
        String notificationId = "";
        // A message with no data entries is only logged, and no notification is posted here.
        if (remoteMessage.getData().size() > 0)
        {
            Utils.logData( "Message data payload: " + remoteMessage.getData());
            Map<String, String> extras = remoteMessage.getData();
            final Context context = getApplicationContext();
            try
            {
                // Keys are mapped crosswise: the "description" entry becomes the title and "body"
                // becomes the text. notification_id gets no default and may stay null.
                notificationId = extras.get("notification_id");
                notificationType = extras.get("notifType");
                if(notificationType == null)
                    notificationType = "custom";

                description = extras.get("body");
                if(description == null)
                    description = "";

                data_args = extras.get("data_args");
                if(data_args == null)
                    data_args = "";

                title = extras.get("description");
                if(title == null)
                    title = "";

                zoneName = extras.get("zoneName");
                if(zoneName == null)
                    zoneName = "";

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            Utils.logData("extras= "+extras.toString()+" description "+description+ " data_args"+data_args+" notificationType="+notificationType);
            Utils.logData("notificationId: " + notificationId);

            Utils.logData("notifiactions 3");

            // For example, body "Child entered" with zoneName "safe_zone_2" is shown as "Child
            // entered 2".
            if(zoneName.equals("safe_zone_1"))
                description+=" 1";
            else if(zoneName.equals("safe_zone_2"))
                description+=" 2";

            if(notificationType.equals("chat"))
            {
                Utils.logData("notifiactions 4");
                // FragmentChat.adapter is static, so a non-null value is taken to mean a chat
                // screen exists to refresh on the "chat" broadcast.
                if(FragmentChat.adapter != null)
                {
                    sendBroadcast(new Intent("chat"));
                    Utils.logData("new message in chat is opened");

                }

                // The eighth character of the settings string (index 7) switches chat
                // notifications. For example, "111111101" yields '0' and suppresses them. A string
                // shorter than eight characters makes charAt throw, so '1' stays and the
                // notification is shown.
                String notifications = Preferences.getString(this, "notifications_settings", "111111111");
                Utils.logData("notifications "+notifications);
                char notification = '1';
                try
                {
                    notification = notifications.charAt(7);
                }
                catch(Exception ex)
                {

                }

                Utils.logData("status chat "+notification);
                if(notification == '1')
                    sendChatNotification(context, notificationId, title, description, true, false);

                Utils.logData("new message in chat");
            }
            else
            if(notificationType.equals("support_chat"))
            {
                Utils.logData("notifiactions 6");
                // While the support dialog is open, nothing is posted, flagged or broadcast.
                // Otherwise the "support_message" flag is stored before the broadcast, so a
                // receiver can read it at once.
                if(!MyKiAplication.isSupportDialogOpened) {
                    sendNotification(context, notificationId, title, description, true, false, null);
                    Preferences.putBoolean(this, "support_message", true);
                    sendBroadcast(new Intent("support_message"));
                }
            }
            else
            {

                Utils.logData("notifiactions 5");
                // The general notification is posted first. If the chat bit is '1',
                // sendChatNotification then posts again with the same id, and the system replaces
                // the first notification with the chat one.
                sendNotification(context, notificationId, title, description, true, false, null);
                if(FragmentChat.adapter != null)
                {
                    sendBroadcast(new Intent("chat"));
                    Utils.logData("new message in chat is opened");
                }

                String notifications = Preferences.getString(this, "notifications_settings", "111111111");
                Utils.logData("notifications " + notifications);
                char notification = '1';
                try
                {
                    notification = notifications.charAt(7);
                }
                catch (Exception ex)
                {

                }

                Utils.logData("status chat " + notification);
                if (notification == '1')
                    sendChatNotification(context, notificationId, title, description, true, false);

                Utils.logData("new message in chat");
            }
        }
        else
        {
            Utils.logData( "No data");
        }
    }

    /**
     * The same drawable is returned on every Android version.
     */
    private static int getNotificationIcon()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
        }
        return R.drawable.logo_notif;
    }

    /**
     * The notification id must be a decimal int string such as "42". A null or non-numeric id
     * makes parseInt throw in both notify attempts, and no notification is posted. The context
     * parameter is not read; this service itself is used as the context.
     */
    private void sendNotification(final Context context, String notificationId,
                                  String title, String message, boolean autoCancel
            ,boolean persistent, String type)
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // MainActivity hands the type on to the tabs, which open the chat tab for "chat".
        if (type != null)
            intent.putExtra("type", type);
        // Each notification id gets its own PendingIntent, and FLAG_ONE_SHOT lets it fire only
        // once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Objects.hashCode(notificationId) /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null)
        {
            String channelIdPassed = "fcm_default_channel";
            // Channels exist only from Android O on. Creating an existing channel again keeps the
            // importance, light and vibration settings it was first made with, so changes here do
            // not reach devices that already have it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                final String channelDescription = "General";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(channelIdPassed, channelDescription, importance);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setShowBadge(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200, 100});

                notificationManager.createNotificationChannel(notificationChannel);
                channelIdPassed = notificationChannel.getId();
            }

            // On Android O and later the channel's sound and vibration govern. The builder's sound
            // and its five one-second vibrate steps apply only on older versions.
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelIdPassed)
                    .setSmallIcon(getNotificationIcon())
                    .setAutoCancel(autoCancel)
                    .setOngoing(persistent)
                    .setContentTitle(title)
                    .setContentIntent(pendingIntent)
                    .setSound(defaultSoundUri)
                    .setContentText(message.replace("\\\"", "\""))
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(message.replace("\\\"", "\"")));
            try
            {
                notificationManager.notify(Integer.parseInt(notificationId), notificationBuilder.build());
            }
            catch(Exception ex)
            {
                // The retry prepares a Looper for the calling thread before notifying again. Any
                // exception there, including from prepare itself, is dropped.
                try
                {
                    Looper.prepare();
                    notificationManager.notify(Integer.parseInt(notificationId), notificationBuilder.build());
                }
                catch (Exception ex2)
                {
                }
            }
        }
    }

    /**
     * This passes type "chat" to sendNotification, so the tap intent carries that extra. All other
     * arguments go through unchanged.
     */
    private void sendChatNotification(final Context context, String notificationId,
                                  String title, String message, boolean autoCancel
            ,boolean persistent)
    {
            sendNotification(context, notificationId, title, message, autoCancel, persistent, "chat");
    }
}
