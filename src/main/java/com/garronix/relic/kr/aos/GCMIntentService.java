/*
 * Handles GCM registration and push messages. Registration stores the token in MainActivity's
 * static TokenId field. Each incoming message has its extras logged and is then shown as a
 * notification that reopens MainActivity. Unregistration and errors are only logged.
 */
package com.garronix.relic.kr.aos;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	private final String LOG_TAG = "RELIC";
	
	private static final String GCM_SENDER_ID="YOUR_GCM_SENDER_ID";
	public GCMIntentService() {
		// Passes the sender id to the GCM base class, which uses it when registering the device.
		super(GCM_SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(LOG_TAG, "onRegistered : " + registrationId);

		// Shares the token through a static field on MainActivity rather than through a callback.
		MainActivity.TokenId = registrationId;
	}
	
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(LOG_TAG, "onUnregistered : " + registrationId);
	}
	
	@Override
	protected void onMessage(Context context, Intent intent)
	{
		Log.d(LOG_TAG, "|=================|");
		Bundle extras = intent.getExtras();
		// Logs every extra between two divider lines as its key, its value and the value's runtime
		// class.
		Set<String> keys = extras.keySet();
		for(String key : keys)
		{
			Object value = extras.get(key);
			String logMessage = String.format("|%s : %s (%s)|", key, value.toString(), value.getClass().getName());
			Log.i(LOG_TAG, logMessage);
		}
		Log.d(LOG_TAG,"|=================|");

	    // The title comes from the "fttbar" extra and the body from "alert". getStringExtra
	    // returns null for a key that is absent.
	    String strTitle = intent.getStringExtra("fttbar");
		String strMsg = intent.getStringExtra("alert");
		
		NotificationManager	notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent notificationIntent = new Intent(context, MainActivity.class);
	        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward and removes the
	        // activities above it, rather than stacking a new copy.
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
        Resources res = getResources();
        BitmapDrawable contactPicDrawable = (BitmapDrawable)res.getDrawable(R.drawable.ic_notification);
        Bitmap contactPic = contactPicDrawable.getBitmap();

        // Scales the notification icon bitmap to the platform's large-icon dimensions, converted
        // to whole pixels.
        int height = (int)res.getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int)res.getDimension(android.R.dimen.notification_large_icon_width);
        contactPic = Bitmap.createScaledBitmap(contactPic, width, height, false);
		
		Notification notification = new Notification.Builder(context)
										.setContentIntent(pendingIntent)
										.setSmallIcon(R.drawable.ic_notification)
										.setLargeIcon(contactPic)
										.setWhen(System.currentTimeMillis())
										.setContentTitle(strTitle)
										.setContentText(strMsg)
										.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
										.setTicker("Maze")
										.build();
		
		// With the fixed id 0, each message replaces the previous notification instead of adding
		// another.
		notificationManager.notify(0, notification);
	}
	
	@Override
	protected void onError(Context context, String errorId) {
		Log.d(LOG_TAG, "onError : " + errorId);
	}
}
