/*
 * IntentService for push messages delivered through Google Cloud Messaging. Ordinary data messages
 * hand their extras to CustomColors.updateFromBundle, and its result decides whether the user is
 * told with a notification. Empty extras, send errors and deleted-message notices change nothing.
 * Every path ends by passing the intent to AndroidGCMReciever.completeWakefulIntent.
 */
package com.taldarel;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class UpdateColors extends IntentService {
    /**
     * Fixed id, so repeated colour updates replace one notification rather than stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    CustomColors colors;
    
    public UpdateColors() {
        super("UpdateColors");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        
        String messageType = gcm.getMessageType(intent);
        
        // Extras are checked before the message type, so an empty bundle is ignored whatever its
        // type.
        if (!extras.isEmpty()) {
        	if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
        		
        	} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
        		
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	updateColors(extras);
            }
        }
        
        // Placed after all branches so it runs for ignored and failed messages too.
        AndroidGCMReciever.completeWakefulIntent(intent);
    }

    private void updateColors(Bundle dataExtras){
    	colors = new CustomColors(this);
    	// The returned flag decides whether the user is notified; a new CustomColors is built for
    	// each message.
    	Boolean notify = colors.updateFromBundle(dataExtras);
    	if(notify){
    		notifyUser();
    	}
    }

    /**
     * Plays the default notification sound. The vibration pattern waits 500 ms, vibrates 500 ms,
     * pauses 500 ms and vibrates 500 ms. The light blinks blue, 500 ms on and 500 ms off.
     */
    public void notifyUser(){
    	Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

    	NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Colors Updated")
                .setSound(notificationSound)
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText("The app's colors have been updated"))
                .setContentText("The app's colors have been updated")
                .setTicker("Colors Updated")
                .setVibrate(new long[] { 500, 500, 500, 500})
                .setSound(notificationSound)
                .setLights(Color.BLUE, 500, 500);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }
}
