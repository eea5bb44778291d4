/*
 * Turns incoming push messages into a system notification that opens MainActivity, gated by the
 * user's stored day and night push preferences. onMessageReceived logs the message and passes it
 * to SendNotification. SendNotification pulls the title and body out of the data payload, then
 * asks GetPushState whether the current hour is allowed. Only if it is does SendNotification build
 * and post a notification, using one of three builders chosen by the Android API level.
 */
package com.garronix.relic.kr.aos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    final private String LOG_TAG = "RELIC";
    /**
     * Name of the private preferences file that GetPushState reads the "PushDay" and "PushNight"
     * flags from; a missing flag counts as false.
     */
    final private String PreferencesName = "Maze";

    public MyFirebaseMessagingService() {
        Log.d(LOG_TAG, "Create MyFirebaseMessagingService");
    }

    /**
     * Returns true only when the flag for the current time window is set: the day window is hours
     * 9 through 19, and the night window is hours 20 through 23 plus 0 through 8. For example, at
     * hour 21 with PushDay true and PushNight false, the day test fails on the hour, the night
     * test fails on the flag, and the result is false.
     */
    public boolean GetPushState() {
        boolean IsPush = false;

        SharedPreferences SP = getSharedPreferences(PreferencesName, MODE_PRIVATE);

        if (SP != null) {
            boolean IsDayTimePushAllow = SP.getBoolean("PushDay", false);
            boolean IsNightTimePushAllow = SP.getBoolean("PushNight", false);

            Log.d(LOG_TAG, "[MazeLibrary]PushDay: " + IsDayTimePushAllow);
            Log.d(LOG_TAG, "[MazeLibrary]PushNight: " + IsNightTimePushAllow);
            // With both flags off the clock is never read and the result stays false.
            if (IsDayTimePushAllow == true || IsNightTimePushAllow == true) {
                long DayTimeLimit = 9;
                long NightTimeLimit = 20;

                Calendar cal = Calendar.getInstance();


                // HOUR_OF_DAY is 0 to 23, in the device's default time zone.
                int nCurrentHour = cal.get(Calendar.HOUR_OF_DAY);
                Log.d(LOG_TAG, "[MazeLibrary]GetPushState  currentHour: " + nCurrentHour);
                // The bounds are half-open at 9 and 20, so hour 9 falls in the day window and hour
                // 20 in the night window.
                if (nCurrentHour >= DayTimeLimit && nCurrentHour < NightTimeLimit && IsDayTimePushAllow == true) {
                    Log.d(LOG_TAG, "[MazeLibrary]push true GetPushState IsDayTimePushAllow : " + nCurrentHour);
                    IsPush = true;
                } else if (((nCurrentHour >= NightTimeLimit && nCurrentHour <= 24) || (nCurrentHour >= 0 && nCurrentHour < DayTimeLimit)) && IsNightTimePushAllow == true) {
                    Log.d(LOG_TAG, "[MazeLibrary]push true GetPushState IsNightTimePushAllow : " + nCurrentHour);
                    IsPush = true;
                } else {
                    Log.d(LOG_TAG, "[MazeLibrary]push false : " + nCurrentHour);
                }
            }
        }

        return IsPush;
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMsg) {
        super.onMessageReceived(remoteMsg);

        String from = remoteMsg.getFrom();
        Map data = remoteMsg.getData();
        Log.d(LOG_TAG, "[MazeLibrary] From : " + from);

        if (remoteMsg.getData().size() > 0) {
            Log.d(LOG_TAG, "[MazeLibrary] Msg data Payload : " + data);
        }

        if (remoteMsg.getNotification() != null) {
            Log.d(LOG_TAG, "[MazeLibrary] Msg notification Body :" + remoteMsg.getNotification().getBody());
        }

        // Every message reaches SendNotification, with or without a notification payload; the
        // notification body above is only logged, and the displayed text comes solely from the
        // data map.
        SendNotification(remoteMsg);
    }

    private void SendNotification(RemoteMessage remoteMsg) {
        String Title = "";
        String Msg = "";

        // Title and Msg stay empty strings when their keys are absent, so a notification can still
        // be posted with blank text.
        Map localMap = remoteMsg.getData();

        if (localMap != null) {
            Set<String> localSet = localMap.keySet();
            Iterator<String> localIterator = localSet.iterator();

            Log.e(LOG_TAG, "[MazeLibrary] Push Log start");
            while (localIterator.hasNext()) {
                String key = localIterator.next();
                Log.e(LOG_TAG, "[" + key + "=" + localMap.get(key) + "]");

                // compareTo returning 0 means an exact, case-sensitive key match; the value under
                // "fttbar" becomes the title and the value under "alert" becomes the body.
                if (key.compareTo("fttbar") == 0) {
                    Log.e(LOG_TAG, "[MazeLibrary] Dumping Intent fttbar!");
                    Title = localMap.get(key).toString();
                } else if (key.compareTo("alert") == 0) {
                    Log.e(LOG_TAG, "[MazeLibrary] Dumping Intent alert!");
                    Msg = localMap.get(key).toString();
                }

            }
            Log.e(LOG_TAG, "[MazeLibrary] Push Log end");
        }


        // The preference check runs after the payload is parsed; when it returns false the message
        // is dropped with nothing shown and nothing queued.
        boolean IsPush = GetPushState();

        if (IsPush == false) {
            Log.e(LOG_TAG, "[MazeLibrary] IsPush = false");

        } else {
            Log.e(LOG_TAG, "[MazeLibrary] process step 1");
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Log.e(LOG_TAG, "[MazeLibrary] process step 2");

            //클릭시 실행되는 메인 액티비티 정보 전달하기 위한 intent
            Intent notificationIntent = new Intent(this, MainActivity.class);
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task has the
            // activities above it cleared and receives the intent instead of being recreated; the
            // intent carries no payload extras.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            Resources res = getResources();
            // This requires ic_notification to resolve to a BitmapDrawable, or the cast throws.
            Bitmap contactPic = ((BitmapDrawable) res.getDrawable(R.drawable.ic_notification)).getBitmap();
            int largeImageSizeHeight = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
            int largeImageSizeWidth = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
            // The icon is resized to the platform's large-icon dimensions; passing false selects
            // unfiltered scaling.
            contactPic = Bitmap.createScaledBitmap(contactPic, largeImageSizeWidth, largeImageSizeHeight, false);

            String channelId = "default_channel_id";
            String channelDescription = "Default Channel";

            // There are three paths: API 26 and up needs a channel; below API 20 (KITKAT_WATCH)
            // gets a plain notification; API 20 to 25 gets the expandable big-text style without a
            // channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created only on first use; later messages reuse it, so changes to
                // its importance, light or vibration here do not affect an already existing
                // channel.
                if (notificationManager.getNotificationChannel(channelId) == null) {
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setLightColor(Color.GREEN);
                    notificationChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                Notification.Builder notificationBuilder = new Notification.Builder(this, channelId)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(contactPic)
                        .setWhen(System.currentTimeMillis())
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setTicker("Maze");

                // BigTextStyle lets the expanded notification show the whole Msg; the empty
                // summary adds no extra line.
                Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(notificationBuilder);
                bigTextStyle
                        .setBigContentTitle(Title)
                        .bigText(Msg)
                        .setSummaryText("");

                notificationBuilder.setStyle(bigTextStyle).setContentTitle(Title).setContentText(Msg);

                Notification notification = notificationBuilder.build();
                // The fixed id 0 makes each new push replace the previous notification instead of
                // stacking.
                notificationManager.notify(0, notification);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                // On this oldest path there is no big-text style, so a long Msg is shown only in
                // the collapsed single-line form.
                Notification notification = new Notification.Builder(this)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(contactPic)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(Title)
                        .setContentText(Msg)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setTicker("Maze")
                        .build();

                notificationManager.notify(0, notification);
            } else {
                Log.e(LOG_TAG, "[MazeLibrary] process step 3");
                Notification.Builder notificationBuilder = new Notification.Builder(this)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(contactPic)
                        .setWhen(System.currentTimeMillis())
                        .setTicker("Maze");


                Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(notificationBuilder);
                bigTextStyle
                        .setBigContentTitle(Title)
                        .bigText(Msg)
                        .setSummaryText("");

                // Defaults here cover sound and vibration but not the lights that DEFAULT_ALL adds
                // on the API 26 path.
                notificationBuilder.setStyle(bigTextStyle).setContentTitle(Title).setContentText(Msg).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

                Notification notification = notificationBuilder.build();
                notificationManager.notify(0, notification);
                Log.e(LOG_TAG, "[MazeLibrary] process step 4");
            }
        }
    }

}
