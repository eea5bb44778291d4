/*
 * Hosts the Unity player activity and gives the game Java methods for locale, country and time
 * zone lookups, storage sizes, permission checks, toasts and alarm-scheduled local notifications.
 * Lifecycle and input events are passed on to mUnityPlayer and to the XigncodeClient singleton,
 * which onCreate initializes and onDestroy cleans up. A local push is scheduled with AlarmManager
 * as a broadcast to BroadcastD, which calls the static GetPushState; that method reads the static
 * day and night flags set by SetPushState and its siblings. Permission results can set a
 * shared-preferences flag that CheckPermissionState reads back.
 */
package com.garronix.relic.kr.aos;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.google.firebase.messaging.MessageForwardingService;
import com.prime31.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class MainActivity extends UnityPlayerNativeActivity implements XigncodeClientSystem.Callback, ActivityCompat.OnRequestPermissionsResultCallback{

	private final String LOG_TAG="RELIC";

	/**
	 * Shared-preferences file that holds the don't-ask-again flag and the PushDay and PushNight
	 * values.
	 */
	private final String PreferencesName = "Maze";
	/**
	 * Once this key is true, CheckPermissionState stops checking for every permission and reports
	 * them all as OK.
	 */
	private final String CheckDontAskPermission = "CheckDontAskPermission";

	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult handles only this
	 * value.
	 */
	private final int PERMISSION = 1;

	public static String TokenId = "";
	/**
	 * Static so that BroadcastD can read both flags through GetPushState without an activity
	 * instance; both start as true in each new process.
	 */
	public static boolean IsDayTimePushAllow = true;
	public static boolean IsNightTimePushAllow = true;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		
	   // Any player left from an earlier instance is quit and dropped before super.onCreate runs.
	   if (mUnityPlayer != null)
	    {
	    	mUnityPlayer.quit();
	    	mUnityPlayer = null;
	    }
	   super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if(intent != null)
		{
			// A launch URI (deep link) is passed to Adjust so that the open can be attributed;
			// onNewIntent does the same for intents that arrive later.
			Uri data = intent.getData();
			if(data != null){			
				Log.d(LOG_TAG, "Uri data(onCreate) : " + data.toString());
				// Adjust
				Adjust.appWillOpenUrl(data);
			}
		}
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A nonzero result is an error code. It is reported through OnHackDetected as a toast of
        // the reason followed by the code in hex, and then the activity finishes.
        int xignOK = XigncodeClient.getInstance().initialize( this, "Da_cNpNctNt3", "", this );
        Log.d(LOG_TAG, "onCreate OK");
        // 0 means successful initialization
        if( xignOK != 0 )
        {
        	OnHackDetected( xignOK, "InitFail" );
        	runOnUiThread( new Runnable()
        	{
        		public void run()
        		{
        			Toast.makeText( getApplicationContext(), "XIGNCODE InitFail", Toast.LENGTH_SHORT ).show();
        		}
        	});
        	// The toast uses the application context, so it can still show after the activity
        	// finishes.
        	finish();
        }
        else
        {
            Log.d(LOG_TAG, "xigncode OK");
        }

		
	}


	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		// The whole incoming intent, extras and data, goes to the Firebase
		// MessageForwardingService with the c2dm RECEIVE action, so that a notification payload
		// delivered to the running activity reaches the messaging library.
		final Intent serviceIntent = new Intent(this, MessageForwardingService.class);
		serviceIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
		serviceIntent.putExtras(intent);
		serviceIntent.setData(intent.getData());

		String datastring = intent.getDataString();
		if(TextUtils.isEmpty(datastring) == false)
		{
	        Log.d(LOG_TAG, "TestPushDataString : " + datastring);
		}
		
		startService(serviceIntent);

		 // Same deep-link handling as in onCreate, for intents delivered while the activity is
		 // already running.
		 if (intent != null)
		  {
		   Uri uri = intent.getData();
		   if (uri != null)
		   {
		    Log.d(LOG_TAG, "Uri data(onNewIntent) : " + uri.toString());
		    	Adjust.appWillOpenUrl(uri);
	        }
		 }
	}
	
	
	/**
	 * commit() writes synchronously.
	 */
	private void onSaveSharedPreference (String Key, boolean value)
	{
		SharedPreferences pref = getSharedPreferences(PreferencesName, MODE_PRIVATE);
		
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putBoolean(Key, value);
		editor.commit();
	}
	
	private boolean onLoadSharedPreference (String Key)
	{
		// A missing key or a null preferences object gives false, so "not declined" is the
		// default.
		boolean isLoaded = false;
		
		SharedPreferences prefs = getSharedPreferences(PreferencesName, MODE_PRIVATE);
		
		if(prefs == null)
		{
			Log.d(LOG_TAG, "onLoadSharedPreference");
		}else
		{
			isLoaded = prefs.getBoolean(Key, false);
		}
		
		return isLoaded;
	}
	
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode) {
	        // Only the first entry is read, because CheckPermission always
	        // requests a single permission. Empty arrays mean the request was cancelled.
	        case PERMISSION: {
	            // Nothing is saved on a grant, on an empty result, or when the rationale can still
	            // be shown. Only a denial with rationale false counts as don't-ask-again: for
	            // example, the user ticks "don't ask again" and denies, grantResults[0] is DENIED,
	            // the rationale is false, and the flag is saved.
	            if( (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            		||(ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]) == true) )
	            {
	            	// 권한 허용 또는 다시 요청 가능한 경우 아무것도 하지 않음
	            }
	            else
	            {
	            	// 사용자가 "다시 묻지 않음" 으로 거절한 경우 기록
	            	onSaveSharedPreference(CheckDontAskPermission, true);
	            }
	            break;
	        }
	    }
	}
	
	public boolean CheckPermissionState(String strPermission)
	{
		// 권한 확인시 안드로이드 6.0 버전이상에만 적용
		// 안드로이드 6.0 미만 버전에서는 권한 확인이 필요없으므로
		boolean IsOK = true;
		// Below Android M this always returns true. From M on, once the don't-ask flag is set it
		// also returns true without checking, even for a permission that was denied.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// 사용자가 다시 권한 요청안보게할 경우 적용
			if(onLoadSharedPreference(CheckDontAskPermission) == true)
			{
				Log.d(LOG_TAG, "CheckPermissionState : CheckDontAskPermission");
			}
			else
			{
				Log.d(LOG_TAG, "CheckPermissionState" + strPermission);
				// 전달받은 권한 체크
				IsOK = (ContextCompat.checkSelfPermission( this, strPermission) == PackageManager.PERMISSION_GRANTED);
			}
		}
		return IsOK;
	}
	
	public void CheckPermission(String strPermission)
	{
		Log.d(LOG_TAG, "CheckPermission");
		// 전달받은 권한 체크
		if(ContextCompat.checkSelfPermission(this, strPermission) != PackageManager.PERMISSION_GRANTED)
		{
			Log.d(LOG_TAG, "CheckPermission 권한이 없을 경우");
			/*
			if the permission is denied, you 
			call shouldShowRequestPermissionRationale.
			이전에 권한을 요청했던적이 있는지 여부를 확인합니다.
	 			1)최초 권한 요청인경우: shouldShowRequestPermissionRationale = FALSE
	 			2)이전이 권한 요청을 거부했던 적이 있는 경우: shouldShowRequestPermissionRationale = TRUE
	 			3)다시 묻지 않음으로 check한 경우: shouldShowRequestPermissionRationale = FALSE
	 				단, 이 경우에는 무조건 FALSE가 리턴되는 것은 아니다.
			*/
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, strPermission))
			{
				Log.d(LOG_TAG, "CheckPermission 최초 권한 요청인지 혹은 사용자에 의한 재요청인지 확인");

			} else {
				Log.d(LOG_TAG, "CheckPermission 최초로 권한을 요청하는 경우(첫 실행)");
			}

			// 권한 요청을 합니다.
			// 권한 요청시 퍼미션 코드를 지정하면 콜백함수(onRequestPermissionsResult)에서
			// requestCode로 전달됩니다.
			ActivityCompat.requestPermissions(this, new String[]{strPermission}, PERMISSION);

		} else {
			Log.d(LOG_TAG, "CheckPermission 사용 권한이 있음을 확인한 경우");
		}
	}
	
	
	@Override
	protected void onDestroy()
	{
		Log.d(LOG_TAG, "Plugin onDestroy");
		XigncodeClient.getInstance().cleanup();
		// Xigncode is cleaned up first, then the player is quit, and only then does
		// super.onDestroy run.
		mUnityPlayer.quit();
		super.onDestroy();
	}
	// Pause Unity
	@Override public void onPause()
	{	
		Log.d(LOG_TAG, "Plugin onPause");
		super.onPause();
		mUnityPlayer.pause();
		XigncodeClient.getInstance().onPause();
	}
	
	// Resume Unity
	@Override public void onResume()
	{
		Log.d(LOG_TAG, "Plugin onResume");
		super.onResume();
		mUnityPlayer.resume();
		XigncodeClient.getInstance().onResume();
	}
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}
	
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}
	
	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only ACTION_MULTIPLE key events are injected here. Other key events go through super and
		// reach onKeyDown and onKeyUp, which inject them.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Whether an event counts as consumed is whatever injectEvent returns.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent event)  { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onTouchEvent(MotionEvent event)        { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onGenericMotionEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }

	
    public String GetTimeZone()
    {
        // Returns the device's default time zone ID, such as "Asia/Seoul".
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        
        Log.d(LOG_TAG, "GetTimeZone Value"+ tz.getID());
        return tz.getID();
    }
    
    public String GetLanguageCode()
    {
    	String languageCode;
    	// Chinese gets the country appended, so zh_TW gives "zh-TW". The legacy codes iw, in and
    	// ji are mapped to he, id and yi. A null locale gives "en".
    	Locale locale = getResources().getConfiguration().locale;
    	if (locale != null) {
    		languageCode = locale.getLanguage().toLowerCase();
    		if (languageCode.equals("zh")) {
    			languageCode += "-" + locale.getCountry().toUpperCase();
    		} else if (languageCode.equals("iw")) {
    			languageCode = "he";
    		} else if (languageCode.equals("in")) {
    			languageCode = "id";
    		} else if (languageCode.equals("ji")) {
    			languageCode = "yi";
    		}
    	} else {
    		Log.e(LOG_TAG, "[MainActivity.getLanguage()] Failed to get locale.");
    		languageCode = "en";
    	}
    	
    	return languageCode;
    }
    

    public String GetISOCode()
    {
        String ISOCode = "ZZ";
        
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The mobile network's country is tried first, and the locale's country is the fallback. A
        // value longer than two characters becomes "ZZ": network "kr" gives "KR", while an empty
        // network value with locale en_US gives "US". A locale with no country gives "".
        String countryCodeValue = tm.getNetworkCountryIso();
        
        
        
        if(TextUtils.isEmpty(countryCodeValue))
        {
        	Locale locale = getResources().getConfiguration().locale;
        	if (locale != null) 
        	{
        		Log.d(LOG_TAG, "GetISOCode #2" + locale.getCountry().toUpperCase());
        		if(locale.getCountry().length()>2)
        			ISOCode = "ZZ";
        		else
                {
            		ISOCode = locale.getCountry().toUpperCase();
                }
        	}
        	else
        	{
        		Log.d(LOG_TAG, "GetISOCode #3 ZZ");
        	}
        	
        }
        else
        {
            Log.d(LOG_TAG, "GetISOCode #1" + countryCodeValue.toUpperCase());
            if(countryCodeValue.length()>2)
            {
            	ISOCode = "ZZ";
            }
            else
            {
            	ISOCode = countryCodeValue.toUpperCase();
            }
        }
       
        return ISOCode;

    }
    

    
	@Override
	public void OnHackDetected(int code, String reason) {
		Log.d(LOG_TAG, "OnHackDetected");
		// The code becomes eight uppercase hex digits appended directly to the reason: code 255
		// with "InitFail" gives "InitFail000000FF", and -1 gives "FFFFFFFF".
		String result = String.format( "%08X", code );
		final String Info = reason + result;
		runOnUiThread( new Runnable()
    	{
    		public void run()
    		{
    			Toast.makeText( getApplicationContext(), Info, Toast.LENGTH_LONG ).show();
    		}
    	});	
	}

	/**
	 * Callback required by XigncodeClientSystem.Callback; the messages are dropped.
	 */
	@Override
	public void OnLog(String msg) {
	}


	/**
	 * Returns 0 without sending the packet anywhere.
	 */
	@Override
	public int SendPacket(byte[] packet) {
		return 0;
	}
	
	public void SetUserInfo(String szUserIDX)
	{
		Log.d(LOG_TAG, "SetUserInfo OK");
		 XigncodeClient.getInstance().setUserInfo( szUserIDX );
	}
	
	public void GetCookie(final String szSeed)
	{
		// The cookie is not returned to the caller. It is computed on the UI thread and delivered
		// to Unity as a ResponseGetCookie message to the SgtAndroidManager object.
		runOnUiThread( new Runnable()
    	{
    		public void run()
    		{
    			 Log.d(LOG_TAG, "GetCookie OK");
    			 String cookie = XigncodeClient.getInstance().getCookie3( szSeed );
    			 UnityPlayer.UnitySendMessage("SgtAndroidManager", "ResponseGetCookie", cookie );
    		}
    	});

	}
	
	public void ToastMessage(final String szMsg)
	{
		runOnUiThread( new Runnable()
    	{
    		public void run()
    		{
    			Toast.makeText( getApplicationContext(), szMsg, Toast.LENGTH_SHORT ).show();
    		}
    	});
	}
	
	/**
	 * Logs the arguments, then delegates to AddLocalPush unchanged.
	 */
	public void SetLocalPush(int iLocalPushID, String strTitle, String strMsg, long lPushSec)
	{
        Log.d(LOG_TAG, "SetLocalPush id: " + iLocalPushID + "title: " + strTitle + "msg: " + strMsg + " sec: " + lPushSec);

		AddLocalPush(iLocalPushID , strTitle, strMsg, lPushSec);
	}
	
	public void AddLocalPush(int iLocalPushID, String strTitle, String strMsg, long lPushSec)
	{
		
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	     
		Intent intent = new Intent(this, BroadcastD.class);
		intent.putExtra("LocalPushID", iLocalPushID);
		intent.putExtra("Title", strTitle);
		intent.putExtra("Message", strMsg);
		
		// Using the push ID as the request code gives one PendingIntent per ID, and
		// FLAG_UPDATE_CURRENT replaces its extras when the same ID is scheduled again. The alarm
		// below uses RTC_WAKEUP and converts seconds to milliseconds, so 3600 fires 3,600,000 ms
		// from now. BroadcastD uses the ID as the notification ID.
		PendingIntent sender = PendingIntent.getBroadcast(this, iLocalPushID, intent,
		    PendingIntent.FLAG_UPDATE_CURRENT);
	       
		// Noti 설정
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (lPushSec*1000), sender);
		
	       
		Log.d(LOG_TAG, "AddLocalPush : SetAlarm");
	}
	
	public void CancelLocalPush(int iLocalPushID)
	{
		Log.d(LOG_TAG, "CancelLocalPush : " + iLocalPushID);
		
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	     
		Intent intent = new Intent(this, BroadcastD.class);		
		// PendingIntent matching ignores extras, so an intent with no extras but the same
		// component and request code finds the one from AddLocalPush. Both the alarm and the
		// PendingIntent are then cancelled.
		PendingIntent sender = PendingIntent.getBroadcast(this, iLocalPushID, intent,
		    PendingIntent.FLAG_UPDATE_CURRENT);
	       
		if(sender != null)
		{
			am.cancel(sender);
			sender.cancel();
		}
		
	}
	
	/**
	 * Updates the in-memory static flag read by GetPushState and also saves it under PushDay.
	 */
	public void SetDayTimePushState(boolean isDayTimePushAllow)
	{
		IsDayTimePushAllow = isDayTimePushAllow;
		onSaveSharedPreference("PushDay", isDayTimePushAllow);
	}
	
	public void SetNightTimePushState(boolean isNightTimePushAllow)
	{
		IsNightTimePushAllow = isNightTimePushAllow;
		onSaveSharedPreference("PushNight", isNightTimePushAllow);
	}
	
	public void SetPushState(boolean isDayTimePushAllow, boolean isNightTimePushAllow)
	{
		IsDayTimePushAllow = isDayTimePushAllow;
		IsNightTimePushAllow = isNightTimePushAllow;
		Log.d(LOG_TAG, "IsDayTimePushAllow : " + IsDayTimePushAllow);
		Log.d(LOG_TAG, "IsNightTimePushAllow : " + IsNightTimePushAllow);
		
		onSaveSharedPreference("PushDay", isDayTimePushAllow);
		onSaveSharedPreference("PushNight", isNightTimePushAllow);
	}
	
	public static boolean GetPushState()
	{
		boolean isPushAllowed = false;
		
		Log.d("RELIC", "GetPushState IsDayTimePushAllow : " + IsDayTimePushAllow);
		Log.d("RELIC", "GetPushState IsNightTimePushAllow : " + IsNightTimePushAllow);
		
		// If both flags are false, the result is false without reading the clock. Otherwise hours
		// 9 to 19 count as day and hours 20 to 23 and 0 to 8 as night, by the device's local time.
		// For example, hour 21 is night, so IsNightTimePushAllow decides.
		if(IsDayTimePushAllow || IsNightTimePushAllow)
		{
			long DayTimeLimit = 9;
			long NightTimeLimit = 20;
			
			Calendar c = Calendar.getInstance();
			int currentHour = c.get(Calendar.HOUR_OF_DAY);
			
			Log.d("RELIC", "GetPushState  currentHour: " + currentHour);
			// 주간으로 판단되면,
			if(currentHour >= DayTimeLimit && currentHour < NightTimeLimit)
			{
				// 주간 푸시가 허용된 경우,
				if(IsDayTimePushAllow == true)
				{
					Log.d("RELIC", "GetPushState IsDayTimePushAllow : " + currentHour);
					isPushAllowed = true;
				}
				else
				{
					isPushAllowed = false;
				}
			}
			// 야간으로 인식되면,
			else if( (currentHour >= NightTimeLimit && currentHour <= 24)
					 || (currentHour >= 0 && currentHour < DayTimeLimit ) )
			{
				// 야간 푸시가 허용된 경우,
				if(IsNightTimePushAllow == true)
				{
					Log.d("RELIC", "GetPushState IsNightTimePushAllow : " + currentHour);
					isPushAllowed = true;
				}
				else
				{
					isPushAllowed = false;
				}
			}
		}
		else
		{
			isPushAllowed = false;
		}
		
		return isPushAllowed;
	}
	
	
	public long getTotalInternalMemorySize()
	{
		// Both block values are held as long before multiplying, so the product cannot overflow
		// int: 4096-byte blocks × 15,000,000 blocks gives 61,440,000,000.
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}
	
	public long getInternalMemorySize()
	{
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}
	
	/**
	 * Total size of External Storage.
	 * 
	 * @return size in bytes, or -1 if External Storage is not writable.
	 */
	public long getTotalExternalMemorySize()
	{
		// Returns -1 unless isStorage(true) is true, which requires MEDIA_MOUNTED; a read-only
		// mount also gives -1.
		long retValue = -1;
		if (isStorage(true))
		{
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			
			long totalBlocks = stat.getBlockCount();
	        retValue = totalBlocks * blockSize;
			
		}
		return retValue;
	}
	
	
	public long getExternalMemorySize()
	{
		long retValue = -1;
		if (isStorage(true))
		{
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			
	        long blockSize = stat.getBlockSize();
	        long availableBlocks = stat.getAvailableBlocks();
	        retValue = availableBlocks * blockSize;
		}
		return retValue;
	}
	
	/**
	 * Do we have External Storage.
	 * 
	 * @param requireWriteAccess
	 *            True if write access is required
	 * @return {@code true} if we have External Storage.
	 */
	private boolean isStorage(boolean requireWriteAccess)
	{
	    // With requireWriteAccess false, a read-only mount is also accepted; the callers shown
	    // here always pass true.
	    String state = Environment.getExternalStorageState();
		
	    if (Environment.MEDIA_MOUNTED.equals(state))
	    {
	        return true;
	    }
	    else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
	    {
	        return true;
	    }
	    return false;
	}

}
