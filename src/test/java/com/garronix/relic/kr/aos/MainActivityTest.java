/*
 * Robolectric tests that launch MainActivity through the manifest's launcher intent and check its
 * window, the UnityPlayer view it shows, permission bookkeeping, device queries, storage sizes and
 * toasts. setUp launches once with no data, and tests that need a data Uri or another locale
 * launch again, replacing the controller and activity fields. Calls reaching UnityPlayer and
 * XigncodeClient are read back from the log under the tags "Unity" and "Xigncode", and the
 * activity's own messages under "RELIC".
 */
package com.garronix.relic.kr.aos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/** Launches the activity that the manifest's MAIN/LAUNCHER intent resolves to, as Android does. */
	@SuppressWarnings("unchecked")
	private ActivityController<MainActivity> launch(Uri data) throws Exception {
		// getLaunchIntentForPackage gives null when no launcher activity is declared, which fails
		// here with NullPointerException; setData(null) leaves the intent without data.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).setData(data);
		// The cast is unchecked, so a launcher class other than MainActivity only fails with
		// ClassCastException where controller.get() is stored.
		Class<MainActivity> cls = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
		// setup() runs create, start, postCreate, resume and visible, so each test begins with a
		// resumed, visible activity.
		controller = Robolectric.buildActivity(cls, intent).setup();
		activity = controller.get();
		return controller;
	}

	/**
	 * Joining with newlines lets a check such as "onCreate OK\nxigncode OK" require two messages
	 * to be adjacent and in that order; a tag with no entries gives an empty string.
	 */
	static String log(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining("\n"));
	}

	@Before
	public void setUp() throws Exception {
		launch(null);
	}

	@Test
	public void startsFullScreenWithUnityPlayerAndAntiCheat() throws Exception {
		// Clearing drops the messages from setUp's launch, so the RELIC checks see only this
		// relaunch.
		ShadowLog.clear();
		launch(Uri.parse("relic://open?x=1"));
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		assertFalse(activity.isFinishing());
		assertTrue(log("RELIC").contains("Uri data(onCreate) : relic://open?x=1"));
		assertTrue(log("RELIC").contains("onCreate OK\nxigncode OK"));
	}

	@Test
	public void lifecycleAndInputReachUnityAndAntiCheat() {
		ShadowLog.clear();
		controller.pause().resume().configurationChange(new Configuration(activity.getResources().getConfiguration()));
		controller.windowFocusChanged(false);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		controller.destroy();
		String unity = log("Unity");
		// Each entry is checked with contains, so the order of these Unity calls is not tested,
		// only that each one arrived.
		for (String call : new String[] {"pause", "resume", "configurationChanged", "windowFocusChanged false",
				"injectEvent KeyEvent { action=ACTION_DOWN, keyCode=29", "injectEvent MotionEvent { action=ACTION_DOWN", "quit"})
			assertTrue(call, unity.contains(call));
		// Unlike the Unity check this is exact: after the clear, XigncodeClient must log onPause,
		// onResume and cleanup in that order and nothing else, so focus, configuration and input
		// events must not reach it.
		assertEquals("onPause\nonResume\ncleanup", log("Xigncode"));
	}

	@Test
	public void newIntentIsForwardedToMessagingService() {
		Uri uri = Uri.parse("relic://push");
		controller.newIntent(new Intent().putExtra("fttbar", "T").setData(uri));
		Intent forwarded = shadowOf(activity).getNextStartedService();
		assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
		assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
		assertEquals("T", forwarded.getStringExtra("fttbar"));
		assertEquals(uri, forwarded.getData());
	}

	@Test
	public void permissionDeniedForGoodIsRemembered() {
		String permission = Manifest.permission.ACCESS_FINE_LOCATION;
		// Before any request the state is false; it turns true both for a granted permission and
		// for one denied without a rationale.
		assertFalse(activity.CheckPermissionState(permission));
		activity.CheckPermission(permission);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertEquals(permission, request.requestedPermissions[0]);

		// An empty result, which Android treats as a cancelled request, must leave the state
		// false.
		activity.onRequestPermissionsResult(1, new String[0], new int[0]);
		assertFalse(activity.CheckPermissionState(permission));
		int[] denied = {PackageManager.PERMISSION_DENIED};
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
		activity.onRequestPermissionsResult(1, new String[] {permission}, denied);
		assertFalse(activity.CheckPermissionState(permission));
		// No rationale after a denial is how Android reports that the user chose not to be asked
		// again, so the denial is remembered and the state becomes true.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
		activity.onRequestPermissionsResult(1, new String[] {permission}, denied);
		assertTrue(activity.CheckPermissionState(permission));
	}

	@Test
	public void grantedPermissionIsNotRequested() {
		String permission = Manifest.permission.CAMERA;
		shadowOf(app).grantPermissions(permission);
		activity.CheckPermission(permission);
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertTrue(activity.CheckPermissionState(permission));
	}

	@Test
	public void deviceInfoForTheGame() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
		assertEquals("Asia/Seoul", activity.GetTimeZone());

		// Each qualifier change is followed by a relaunch, so the activity being asked was created
		// under that locale.
		RuntimeEnvironment.setQualifiers("zh-rTW");
		assertEquals("zh-TW", launch(null).get().GetLanguageCode());
		RuntimeEnvironment.setQualifiers("iw-rIL");
		launch(null);
		assertEquals("he", activity.GetLanguageCode());
		// With no network country set, the code follows the locale region IL.
		assertEquals("IL", activity.GetISOCode());
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setNetworkCountryIso("kr");
		assertEquals("KR", activity.GetISOCode());
		shadowOf(tm).setNetworkCountryIso("kor");
		// A network country that is not two letters, here kor, gives ZZ rather than falling back
		// to the locale's IL.
		assertEquals("ZZ", activity.GetISOCode());
	}

	@Test
	public void storageSizesAreBlocksTimesBlockSize() {
		// The arguments are block count, free blocks and available blocks; the free-size getters
		// are expected to use available blocks (200, 20), not free blocks (300, 30).
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 300, 200);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 50, 30, 20);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The long literal keeps the product from overflowing int, since a million blocks of a few
		// kilobytes passes Integer.MAX_VALUE.
		assertEquals(1000000L * ShadowStatFs.BLOCK_SIZE, activity.getTotalInternalMemorySize());
		assertEquals(200L * ShadowStatFs.BLOCK_SIZE, activity.getInternalMemorySize());
		assertEquals(50L * ShadowStatFs.BLOCK_SIZE, activity.getTotalExternalMemorySize());
		assertEquals(20L * ShadowStatFs.BLOCK_SIZE, activity.getExternalMemorySize());
		// A read-only mount counts as unusable: both external getters give -1 even though stats
		// are registered.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertEquals(-1, activity.getTotalExternalMemorySize());
		assertEquals(-1, activity.getExternalMemorySize());
	}

	@Test
	public void cookieGoesToUnityAndHackDetectionIsToasted() {
		ShadowLog.clear();
		activity.SetUserInfo("user42");
		activity.GetCookie("seed");
		ShadowLooper.idleMainLooper();
		// matches needs the whole Unity log to be this one line, so after the clear no other Unity
		// call may happen; the cookie is any run of lower-case hex digits.
		assertTrue(log("Unity").matches("UnitySendMessage SgtAndroidManager\\.ResponseGetCookie\\([0-9a-f]+\\)"));
		// The toast text is the reason followed by the code as eight upper-case hex digits: 255 is
		// 0xFF, padded to 000000FF.
		activity.OnHackDetected(255, "InitFail");
		ShadowLooper.idleMainLooper();
		assertEquals("InitFail000000FF", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void toastMessageShowsTheGamesText() {
		activity.ToastMessage("Welcome back");
		ShadowLooper.idleMainLooper();
		assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
	}
}
