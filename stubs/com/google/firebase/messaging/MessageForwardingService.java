/*
 * Stand-in for Firebase's Unity messaging bridge service (not in the served firebase-messaging
 * package). It logs the action and extras it is handed; the real one passes them to the engine.
 */
package com.google.firebase.messaging;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class MessageForwardingService extends IntentService {

	public MessageForwardingService() {
		super("MessageForwardingService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("MessageForwarding", intent.getAction() + " " + intent.getExtras() + " " + intent.getData());
	}
}
