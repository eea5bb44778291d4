/*
 * Stand-in for the Unity engine's player view (the engine is not part of this project).
 * A plain view that logs each call it gets under the tag "Unity", so a run shows what reached it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

	private static final String TAG = "Unity";

	public UnityPlayer(Activity activity) {
		super(activity);
		setFocusable(true);
		Log.d(TAG, "created for " + activity.getClass().getName());
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.d(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
	}

	public void quit() {
		Log.d(TAG, "quit");
	}

	public void pause() {
		Log.d(TAG, "pause");
	}

	public void resume() {
		Log.d(TAG, "resume");
	}

	public void configurationChanged(Configuration newConfig) {
		Log.d(TAG, "configurationChanged " + newConfig);
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.d(TAG, "windowFocusChanged " + hasFocus);
	}

	public boolean injectEvent(InputEvent event) {
		Log.d(TAG, "injectEvent " + event);
		if (event instanceof KeyEvent)
			return dispatchKeyEvent((KeyEvent) event);
		MotionEvent motion = (MotionEvent) event;
		return motion.isFromSource(InputDevice.SOURCE_CLASS_POINTER)
				? dispatchTouchEvent(motion) : dispatchGenericMotionEvent(motion);
	}
}
