package com.garronix.relic.kr.aos;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the local push scheduled by MainActivity.AddLocalPush when its alarm fires, taking title,
 * message and id from the intent extras.
 */
public class BroadcastD extends BroadcastReceiver{

	private final String LOG_TAG="RELIC";
	String INTENT_ACTION = Intent.ACTION_BOOT_COMPLETED;
	
	@Override 
	public void onReceive(Context context, Intent intent) 
	{ 
		{
			String strTitle = intent.getStringExtra("Title");
			String strMsg = intent.getStringExtra("Message");
			// Falls back to id 5 when the extra is missing; posting again with the same id
			// replaces the shown notification.
			int iPushId = intent.getIntExtra("LocalPushID", 5);
			
			// Reads MainActivity's static day and night flags with the current hour, so an alarm
			// outside the allowed window posts nothing.
			boolean IsPush= MainActivity.GetPushState(); 
			if(IsPush == true)
			{
				
		        NotificationManager notificationmanager =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		        
		        // 알림 클릭 시 실행될 액티비티를 지정한다. 
		        // FLAG_UPDATE_CURRENT 를 지정해야한다. extra 정보가 업데이트 되도록... 
				Intent OpenIntent = new Intent(context, MainActivity.class);
		        PendingIntent pendingintent = PendingIntent.getActivity(context, 0, OpenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		        
		        // 알림을 세팅한다 . 
		        Notification.Builder builder = new Notification.Builder(context); 
				builder.setSmallIcon(R.drawable.ic_notification)
				.setTicker("Maze")   // 상태표시줄 한 번만 나오고 사라짐, 기기에 따라 아예 안뜨는 기기도 있음
				.setWhen(System.currentTimeMillis()) 
				.setNumber(1) 
				.setContentTitle(strTitle) 
				.setContentText(strMsg) 
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
				.setContentIntent(pendingintent)
				.setAutoCancel(true);

		        // 위에서 구성된 알림을 실행한다. 
		        // 두 번째 인자는 알림을 구분짓는 id number 이다. 
		        notificationmanager.notify( iPushId, builder.build() );
			}
		}
	} 
}
