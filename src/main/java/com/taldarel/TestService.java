/*
 * Background IntentService that, for every intent it handles, posts one fixed sample notification.
 * Tapping the notification or any of its three action buttons opens MainActivity. The notification
 * is cancelled when tapped.
 */
package com.taldarel;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

public class TestService extends IntentService{

	String token = null;
	int userId = 0;

	public TestService() {
		super("TestService");
	}

	@SuppressLint("NewApi")
	@Override
	protected void onHandleIntent(Intent intent) {

	   Intent testIntent = new Intent(this, MainActivity.class);
	   // One PendingIntent with request code 0 and no flags is shared by the content tap and all
	   // three actions, so each of them opens MainActivity.
	   PendingIntent pIntent = PendingIntent.getActivity(this, 0, testIntent, 0);
	   
	   Notification n  = new Notification.Builder(this)
	        .setContentTitle("New mail from " + "sender@mail.example")
	        .setContentText("Subject")
	        .setSmallIcon(R.drawable.ic_menu_home)
	        .setContentIntent(pIntent)
	        .setAutoCancel(true)
	        .addAction(R.drawable.ic_menu_home, "Call", pIntent)
	        .addAction(R.drawable.ic_menu_home, "More", pIntent)
	        .addAction(R.drawable.ic_menu_home, "And more", pIntent).build();
	     
	    NotificationManager notificationManager = 
	      (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

	    // Id 0 is fixed, so each new call replaces the previous notification instead of adding
	    // another.
	    notificationManager.notify(0, n); 
	}



	}
