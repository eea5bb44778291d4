/*
 * Stand-in for the anti-cheat SDK's client (the native SDK is not served by any registry).
 * It finds no cheat tool on this machine, so initialize answers 0; the cookie is a SHA-256 digest
 * of the user id and the seed.
 */
package com.wellbia.xigncode;

import android.app.Activity;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class XigncodeClient {

	private static final String TAG = "Xigncode";
	private static final XigncodeClient instance = new XigncodeClient();

	private String userInfo = "";

	public static XigncodeClient getInstance() {
		return instance;
	}

	public int initialize(Activity activity, String license, String param, XigncodeClientSystem.Callback callback) {
		Log.d(TAG, "initialize " + activity.getClass().getName());
		return 0;
	}

	public void onPause() {
		Log.d(TAG, "onPause");
	}

	public void onResume() {
		Log.d(TAG, "onResume");
	}

	public void cleanup() {
		Log.d(TAG, "cleanup");
	}

	public void setUserInfo(String userInfo) {
		Log.d(TAG, "setUserInfo " + userInfo);
		this.userInfo = userInfo;
	}

	public String getCookie3(String seed) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest((userInfo + ":" + seed).getBytes(StandardCharsets.UTF_8));
			StringBuilder cookie = new StringBuilder();
			for (byte b : digest)
				cookie.append(String.format("%02x", b));
			return cookie.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
