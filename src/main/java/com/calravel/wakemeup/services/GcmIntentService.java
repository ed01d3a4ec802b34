/*
 * Handles incoming Google Cloud Messaging intents on the IntentService worker thread and turns
 * data messages into local notifications. onHandleIntent classifies each intent with
 * GoogleCloudMessaging and logs send errors and server-side deletions. It passes regular messages
 * to three handlers, each of which checks the "type" extra against a different value, so at most
 * one shows a notification. Every intent is then reported back through
 * GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.calravel.wakemeup.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calravel.wakemeup.R;
import com.calravel.wakemeup.broadcastReceiver.GcmBroadcastReceiver;
import com.calravel.wakemeup.notifications.Notification;

public class GcmIntentService extends IntentService {
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // An intent with no extras skips classification entirely but still reaches
        // completeWakefulIntent below.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                Log.v("calravel", "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                Log.v("calravel",
                        "Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                manageNewMessageNotification(extras);
                manageNewFollowerNotification(extras);
                manageNewLikeNotification(extras);
            }
        }
        // Runs after every branch, including ignored or empty messages, so each intent handed over
        // by GcmBroadcastReceiver is completed.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Needs type NEW_MESSAGE and a user_name; the name fills the placeholder in
     * notif_new_msg_body, and a message without a name is dropped.
     */
    private void manageNewMessageNotification(Bundle extras) {
        if (extras.getString("type") != null && extras.getString("type").equals("NEW_MESSAGE")) {
            String userName = extras.getString("user_name");
            if (userName != null) {
                Context ctx = getApplicationContext();
                Notification notification = new Notification(this);
                notification.showNotifNewMessage(String.format(ctx.getString(R.string.notif_new_msg_body), userName));
            }
        }
    }

    private void manageNewFollowerNotification(Bundle extras) {
        // follower_ID defaults to "0" and an ID of 0 suppresses the notification; a non-numeric ID
        // makes parseInt throw NumberFormatException.
        if (extras.getString("type") != null && extras.getString("type").equals("NEW_FOLLOWER")
                && Integer.parseInt(extras.getString("follower_ID", "0")) != 0) {
            // subscribing is read as an integer flag: missing or "1" gives true, "0" gives false,
            // and non-numeric text throws.
            new Notification(this)
                    .showNotifNewFollower(Integer.parseInt(extras.getString("follower_ID", "0")),
                    extras.getString("follower_name", null),
                    Integer.parseInt(extras.getString("subscribing", "1")) == 1);
        }
    }

    private void manageNewLikeNotification(Bundle extras) {
        if (extras.getString("type") != null && extras.getString("type").equals("NEW_LIKE")) {
            // Only song_name has a non-null default, the empty string; username and user_picture
            // can reach the notification as null.
            new Notification(this)
                    .showNotifNewLike(extras.getString("username", null), extras.getString("song_name", ""),
                    extras.getString("user_picture", null));
        }
    }

}
