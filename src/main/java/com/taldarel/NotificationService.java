/*
 * IntentService for push messages whose task is "notification": an ordinary data message posts a
 * notification with the message's "title" and "message" extras, which opens MainActivity when
 * tapped. Empty extras, send errors and deleted-message notices post nothing. Every path ends by
 * passing the intent to AndroidGCMReciever.completeWakefulIntent.
 */
package com.taldarel;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class NotificationService extends IntentService {
    /**
     * Fixed id, so a newer message replaces the one before; UpdateColors uses 1.
     */
    public static final int NOTIFICATION_ID = 2;

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                notifyUser(extras.getString("title"), extras.getString("message"));
            }
        }

        AndroidGCMReciever.completeWakefulIntent(intent);
    }

    public void notifyUser(String title, String message) {
        Intent mainIntent = new Intent(this, MainActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(message))
                .setContentText(message)
                .setTicker(title)
                .setContentIntent(pIntent)
                .setAutoCancel(true);

        NotificationManager mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
