/*
 * Handles the on step of the timed mobile data cycle: it turns data on and arms the off alarm for
 * the on period, while AlarmOffReceiver does the reverse and arms this receiver's alarm. Its
 * scheduleAlarm and cancelAlarm are also called by other receivers to start and stop the cycle.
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

public class AlarmOnReceiver extends BroadcastReceiver {
	AlarmOffReceiver alarmOff;

	@SuppressLint("Wakelock")
	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		// Held only for the body of onReceive, so the device stays awake while data is switched
		// and the off alarm is set.
		wl.acquire();

		alarmOff = new AlarmOffReceiver();
		// The value stored in schedOnMinutes is used as the on-period length in minutes, default 30.
		// Zero or less ends the cycle with data untouched.
		AeroService.schedOnMinutes = context.getSharedPreferences(
				"com.talvevia.aeroconn", Context.MODE_PRIVATE).getInt(
				"prefSchedTime2", 30);
		if (AeroService.schedOnMinutes > 0) {
			AeroService.toggleMobileData(context,true);
			alarmOff.scheduleAlarm(context, AeroService.schedOnMinutes); // minutes
		}
		wl.release();
	}

	public void scheduleAlarm(Context context, long delay) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent in = new Intent(context, AlarmOnReceiver.class);
		PendingIntent pintent = PendingIntent.getBroadcast(context, 0, in, 0);
		// Wakes the device at the wall-clock time delay minutes from now; for example, a delay of
		// 45 gives now plus 2,700,000 ms.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ (delay * 1000 * 60), pintent);
	}

	public void cancelAlarm(Context context) {
		// Uses the same target class and request code as scheduleAlarm, so the system matches and
		// cancels that pending alarm.
		Intent intent = new Intent(context, AlarmOnReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}
}
