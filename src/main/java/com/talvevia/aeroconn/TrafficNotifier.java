/*
 * Shows and removes the app's traffic notification, which reports download and upload rates in
 * kB/s and the connection time. One Notification.Builder is created on the first call and kept in
 * a static field, so later calls only change the text and the small icon before posting again.
 * Both methods use R.layout.fragment_traffic as the notification id, which is how
 * cancelNotification removes what showTrafficNotification posted.
 */
package com.talvevia.aeroconn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.talvevia.aeroconn.ui.InfoActivity;

//notification area reporting current status
public class TrafficNotifier {
static void cancelNotification(Context ctx) {
	String ns = Context.NOTIFICATION_SERVICE;
	NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(ns);
	mNotificationManager.cancel(R.layout.fragment_traffic);
}
/**
 * connectedMillis is an elapsed time: 3725000 ms gives 3725 s and the text "1:02:05". Rates are
 * printed with String.valueOf, so 12.5 shows as "12.5".
 */
static void showTrafficNotification(Context ctx, int type, long connectedMillis, double downValue, double upValue) {
	
	//type:
	// 1: down icon
	// 2: up icon
	// anything else: default small icon
	if (ctx==null)
		Log.e("AeroService", "context jest null!!!");
	// For types other than 1 and 2, the icon level is the minute field that Time derives from
	// connectedMillis, read as an epoch time in the default zone.
	Time timedata=new Time();
	timedata.set(connectedMillis);
	int angle = timedata.minute;
	String ts = DateUtils.formatElapsedTime(connectedMillis/1000);
	String down=String.valueOf(downValue);
	String up=String.valueOf(upValue);
	// The title, large icon, tap intent and auto-cancel are set only once and persist across
	// calls.
	if (notificationBuilder==null) {
		notificationBuilder = new Notification.Builder(ctx);
		CharSequence tickerText = ctx.getResources().getString(R.string.app_name);
		notificationBuilder.setContentTitle(tickerText);
		Bitmap largeIcon1 = BitmapFactory.decodeResource(ctx.getResources(),R.drawable.ic_launcher);
		notificationBuilder.setLargeIcon(largeIcon1);
		
		Intent notificationIntent = new Intent(ctx, InfoActivity.class);
		// Tapping opens InfoActivity, and setAutoCancel below removes the notification on that
		// tap.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
		notificationBuilder.setContentIntent(contentIntent);
		notificationBuilder.setVibrate(null);
		notificationBuilder.setAutoCancel(true);
	}
	notificationBuilder.setContentText("⇩ " + down + "kB/s, ⇧ " + up + "kB/s, ⌚ " + ts);
	int icon=R.drawable.small_icon;
	// Example: type 1 with downValue 345.6 rounds to 346, which picks icon_k3 with level 346. A
	// value of 2500 picks icon_m0 with level 2, by integer division.
	if (type<3 && type>0) {
		if (type==1)
			angle=(int)Math.round(downValue);
		else angle=(int)Math.round(upValue);
        if (angle < 100) {icon = R.drawable.icon_k0;
        	}
        else if (angle < 200) {icon = R.drawable.icon_k1;
        	}
        else if (angle < 300) {icon = R.drawable.icon_k2;
        	}
        else if (angle < 400) {icon = R.drawable.icon_k3;
        	}
        else if (angle < 500) {icon = R.drawable.icon_k4;
        	}
        else if (angle < 600) {icon = R.drawable.icon_k5;
        	}
        else if (angle < 700) {icon = R.drawable.icon_k6;
        	}
        else if (angle < 800) {icon = R.drawable.icon_k7;
        	}
        else if (angle < 900) {icon = R.drawable.icon_k8;
        	}
        else if (angle < 1000) {icon = R.drawable.icon_k9;
        	}
        else {angle=angle/1000;
        	icon = R.drawable.icon_m0;
        	}
	}
	// The second argument is the drawable level, which a level-list icon uses to choose its image.
	notificationBuilder.setSmallIcon(icon, angle);
	String ns = Context.NOTIFICATION_SERVICE;
	NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(ns);
	Notification notification = notificationBuilder.build();
	// Posting with the same id replaces the earlier notification rather than adding another one.
	mNotificationManager.notify(R.layout.fragment_traffic, notification);
}
private static Notification.Builder notificationBuilder;
}
