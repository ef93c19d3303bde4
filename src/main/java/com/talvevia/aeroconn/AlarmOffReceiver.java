/*
 * Handles the off step of the timed mobile data cycle and owns the alarm for it. When it fires it
 * turns data off and arms the on alarm for the off period; that receiver turns data on and arms
 * this one again. The two alternate until a period length is zero or both alarms are cancelled.
 */
package com.talvevia.aeroconn;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

public class AlarmOffReceiver extends BroadcastReceiver {


	private AlarmOnReceiver alarmOn;

	@SuppressLint("Wakelock")
	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		// A partial wake lock keeps the CPU running while data is switched and the next alarm is
		// set; it is released at the end.
		wl.acquire();
		if (!AeroService.running) {
			Intent serviceIntent = new Intent(context, AeroService.class);
			serviceIntent.putExtra("isActivity", false);
			context.startService(serviceIntent);
		}
		alarmOn = new AlarmOnReceiver();
		AeroService.schedOffMinutes = context.getSharedPreferences(
				"com.talvevia.aeroconn", Context.MODE_PRIVATE).getInt(
				"prefSchedTime1", 30);
		// With prefSchedTime1 at zero or below, data is left as it is and no on alarm is set,
		// which ends the cycle.
		if (AeroService.schedOffMinutes > 0) {
			AeroService.toggleMobileData(context, false);
			alarmOn.scheduleAlarm(context, AeroService.schedOffMinutes);
		}
		wl.release();
	}

	public void scheduleAlarm(Context context, long delay) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent in = new Intent(context, AlarmOffReceiver.class);
		PendingIntent pintent = PendingIntent.getBroadcast(context, 0, in, 0);
		// delay is in minutes and is a long, so 30 becomes 1,800,000 ms without int overflow; an
		// equal PendingIntent replaces any alarm already set here.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ (delay * 1000 * 60), pintent);
	}

	public void cancelAlarm(Context context) {
		Intent intent = new Intent(context, AlarmOffReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}
}
