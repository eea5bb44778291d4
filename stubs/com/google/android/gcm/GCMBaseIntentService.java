/*
 * Stand-in for the old GCM client library's base service (no registry serves that library).
 * It hands each delivered C2DM intent to the matching callback.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + String.join(",", senderIds));
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		// Here every RECEIVE intent goes to onMessage; the GCM library sends deleted-messages
		// notices to onDeletedMessages instead.
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			onMessage(this, intent);
		} else if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			if (intent.getStringExtra("error") != null)
				onError(this, intent.getStringExtra("error"));
			else if (intent.getStringExtra("unregistered") != null)
				onUnregistered(this, intent.getStringExtra("unregistered"));
			else
				onRegistered(this, intent.getStringExtra("registration_id"));
		}
	}
}
